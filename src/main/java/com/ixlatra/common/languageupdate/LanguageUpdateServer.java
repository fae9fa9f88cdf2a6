/*
 * Publishes a languages directory as the "languages" transfer module and reports a language
 * version read from txt.properties in that directory. The constructor creates the directory if it
 * is absent, registers the module with .svn excluded, and does a first version read, so any
 * failure stops construction. After that, getLanguageVersion re-reads the file only when its
 * modification time has changed and otherwise returns the cached value.
 */
package com.ixlatra.common.languageupdate;

import com.ixlatra.common.filetransfer.FileTransferService;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

public class LanguageUpdateServer {
    private static final Logger log = LoggerFactory.getLogger(LanguageUpdateServer.class.getName());

    // the properties file name - constant for now
    private static final String DEFAULT_TXT_PROPS = "txt.properties";

    // ignore '.svn' directories and files
    private static final String[] EXCLUDES = new String[] { ".svn" };

    // the language properties file
    private final File txtProps;

    /**
     * Modification time of txtProps at the last read; 0 means it has not been read yet.
     */
    private long txtPropsLastMod;

    /**
     * Null until a file holding the key has been read.
     */
    private String languageVersion;

    public LanguageUpdateServer(String languagesDir) throws FileNotFoundException, Exception {
        // create the directory if it does not yet exist
        File dir = new File(languagesDir);
        if (!dir.exists()) {
            boolean success = FileUtility.mkdirs(dir);
            if (!success) {
                throw new FileNotFoundException("LANG:: LanguageUpdateServer: unable to make directory. dir=" + dir);
            }
        }

        FileTransferService.Module m = FileTransferService.getInstance().addModule(//
                        "languages", // module id
                        dir // dir on disk
        );

        m.setExcludePatterns(EXCLUDES);

        // Built from the given string and not the File above, so it points at the same directory.
        txtProps = new File(languagesDir + "/" + DEFAULT_TXT_PROPS);

        // read the properties file to get the language version
        try {
            updateLanguageVersion();
        } catch (Exception e) {
            throw new Exception("LANG:: LanguageUpdateServer: Exception getting language version! " + e, e);
        }

        log.info("LANG:: LanguageUpdateServer initialized. languagesDir=" + languagesDir + ", txtProps=" + txtProps
                        + ", languageVersion=" + languageVersion);
    }

    /**
     * Never throws. A failed re-read is logged as a warning, and the last known version is
     * returned, or null if none was ever read.
     */
    public String getLanguageVersion() {
        // handle the exception here rather than passing it on
        try {
            updateLanguageVersion();
        } catch (Exception e) {
            DebugException d = new DebugException("LANG:: LanguageUpdateServer: Exception getting language version! "
                            + e, e);
            log.warn(d.getMessage(), d);
        }
        return languageVersion;
    }

    private void updateLanguageVersion() throws Exception {
        // A missing file leaves both the cached version and the timestamp untouched, so the first
        // read happens whenever the file appears.
        if (!txtProps.exists()) {
            log.debug("LANG:: LanguageUpdateServer: SKIP - no files");
            return;
        }

        // only update language version if the file changes
        if (txtPropsLastMod == 0 || txtPropsLastMod != txtProps.lastModified()) {
            // The timestamp is stored before loading, so if the load fails, later calls do not
            // retry until the file changes again.
            txtPropsLastMod = txtProps.lastModified();

            Properties props = new Properties();
            FileInputStream in = new FileInputStream(txtProps);
            try {
                props.load(in);
                // Yields null if the file lacks the key, which then replaces any earlier version.
                languageVersion = props.getProperty(".languageVersion");
                log.info("LANG:: LanguageUpdateServer: language version updated. languageVersion=" + languageVersion);
            } finally {
                in.close();
            }
        }
    }
}
