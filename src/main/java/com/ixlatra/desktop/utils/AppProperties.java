/*
 * Three layers answer getProperty: first the constructor's argument properties, then the values
 * read from the conf file, then the defaults set through setDefault. The defaults live in the
 * Properties defaults table, so store does not write them. Subclasses supply the settings name and
 * the app name used in the stored header and the log. They may also override loadDefaults, which
 * runs inside this constructor before the file is read, so subclass fields are not yet initialised
 * there.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.CpdFolders;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Application settings kept in the user's conf file (see CpdFolders.getConfFile). Defaults set
 * with setDefault answer for keys the file does not hold and are never stored; the properties given
 * to the constructor (the command line) override the file for this run.
 */
public abstract class AppProperties extends Properties {
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(AppProperties.class.getName());

    private final String fileName;

    private final Properties argProps;

    public AppProperties(Properties argProps) {
        // The empty Properties passed up becomes the defaults table that setDefault fills.
        super(new Properties());
        this.argProps = argProps != null ? argProps : new Properties();
        loadDefaults();
        // CpdFolders.init runs before getConfFile is asked for the path.
        CpdFolders.init();
        this.fileName = CpdFolders.getConfFile();
        File file = new File(fileName);
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                load(in);
            } catch (IOException e) {
                // A missing file leaves only arguments and defaults; a read error is logged, not
                // thrown.
                log.warn("Unable to read " + fileName + ", " + e.toString());
            } finally {
                close(in);
            }
        }
    }

    @Override
    public String getProperty(String key) {
        String value = argProps.getProperty(key);
        // Argument values win over file and default values, and they are never stored.
        return value != null ? value : super.getProperty(key);
    }

    /**
     * The name of the settings, e.g. "ui".
     */
    protected abstract String getDefaultName();

    protected abstract String getAppName();

    protected void loadDefaults() {
    }

    public void setDefault(String key, String value) {
        defaults.setProperty(key, value);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Writes only the file's own entries; argument values and defaults are left out. A write
     * failure is logged, not thrown.
     */
    public synchronized void store() {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            store(out, getAppName() + " " + getDefaultName());
        } catch (IOException e) {
            log.warn("Unable to write " + fileName + ", " + e.toString());
        } finally {
            close(out);
        }
    }

    public void log() {
        StringBuilder sb = new StringBuilder(getDefaultName() + " properties (" + fileName + "):");
        // The sorted union of file, default and argument keys, each printed with the value
        // getProperty resolves for it.
        TreeSet<String> keys = new TreeSet<String>(stringPropertyNames());
        keys.addAll(argProps.stringPropertyNames());
        for (String key : keys) {
            sb.append("\n  ").append(key).append("=").append(getProperty(key));
        }
        log.info(sb.toString());
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
