/*
 * Writes localized history messages to a dedicated log4j logger backed by a rolling file, and
 * mirrors each one in English, with a prefix, to the class's own log. init loads the resource
 * bundles first and then builds the "HistoryEventLog" logger. If that setup throws, historyLog
 * stays null and messages still reach the ordinary log. info and warning resolve a key through
 * getString, which looks up a format in the default-locale bundle and fills it with MessageFormat.
 * Until reinitBundle has run, getString returns null for every key, even for "!" literals.
 */
package com.ixlatra.service.history;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.C42RollingFileAppender;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.SimpleLayout;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HistoryLogger
{
    private static final Logger log = Logger.getLogger(HistoryLogger.class.getName());

    public static final String DATE_FORMAT = "MM/dd/yy hh:mma";

    private static final String BUNDLE_NAME = "txt";

    /**
     * English bundle used for the mirrored text, so the ordinary log reads the same whatever the
     * default locale is.
     */
    private static ResourceBundle BASE_RESOURCE_BUNDLE;

    private static ResourceBundle RESOURCE_BUNDLE;

    private static final String PREFIX = "HISTORY:: ";

    /**
     * A key starting with this is used as literal text: "!Test 1" yields "Test 1" with no bundle
     * lookup or formatting.
     */
    public static final String QUOTE = "!";

    public static final String EMPTY = "";

    /**
     * Stays null until init succeeds, and is set back to null when setup fails; info and warning
     * check for null before writing.
     */
    private static Logger historyLog;

    public static void init(FileHandlerParams logFileParams) throws IOException
    {
        // Runs before the try block, so a missing bundle propagates from init as
        // MissingResourceException rather than being caught below.
        reinitBundle();

        try {
            historyLog = Logger.getLogger("HistoryEventLog");
            historyLog.setLevel(logFileParams.getLevel());
            // Keeps history entries out of the root appenders; the ordinary log receives them only
            // through the explicit prefixed calls in info and warning.
            historyLog.setAdditivity(false); // disable log4j parent logger
            // Lets init be called again without attaching a second appender and writing each line
            // twice.
            historyLog.removeAllAppenders(); // remove any that are already hooked up.

            // Setup the log file appender and layout
            Layout layout = new SimpleLayout(Locale.getDefault());

            C42RollingFileAppender appender = new C42RollingFileAppender(layout, logFileParams.getPattern(), logFileParams.isAppend());
            appender.setMaxBackupIndex(logFileParams.getCount());
            appender.setMaximumFileSize(logFileParams.getLimit());
            appender.setEncoding("UTF8");
            historyLog.addAppender(appender);
        } catch (Throwable e) {
            DebugException de = new DebugException("Unable to initialize BackupFilesLogger, " + e.toString(), e);
            log.warn(de.toString(), de);
            // Any Throwable, errors included, leaves history writing off; messages then go only to
            // the ordinary log.
            historyLog = null;
        }
    }

    /**
     * Closes the appenders but leaves them attached and historyLog set, so calling init again is
     * what reopens the file.
     */
    public static void close()
    {
        if (historyLog != null) {
            Enumeration appenders = historyLog.getAllAppenders();
            while (appenders.hasMoreElements()) {
                Appender appender = (Appender) appenders.nextElement();
                log.info("Closing HistoryLogger Appender; " + appender.getName());
                appender.close();
            }
        }
    }

    public static void reinitBundle()
    {
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        BASE_RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);
    }

    /**
     * Picks between the base file and its ".0" rotation. When both exist, the newer one wins and a
     * tie goes to ".0": base modified at 100 and ".0" at 200 returns ".0". When neither exists,
     * the base File is returned.
     */
    public static File getFile(String fullHistoryFilename)
    {
        File historyFile0 = new File(fullHistoryFilename);
        File historyFile1 = new File(fullHistoryFilename + ".0");
        if (historyFile0.exists() && historyFile1.exists()) {
            if (historyFile0.lastModified() > historyFile1.lastModified()) {
                return historyFile0;
            } else {
                return historyFile1;
            }
        } else if (historyFile0.exists()) {
            return historyFile0;
        } else if (historyFile1.exists()) {
            return historyFile1;
        } else {
            return historyFile0;
        }
    }

    /**
     * Only the localized text decides whether anything is logged; the English text for the
     * ordinary log is looked up separately in BASE_RESOURCE_BUNDLE.
     */
    public static void info(String name, Object... objects)
    {
        String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.info(msg);
            }
            log.info(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static void warning(String name, Object... objects)
    {
        String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.warn(msg);
            }
            log.warn(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static String getString(String key, Object... objects)
    {
        return getString(key, RESOURCE_BUNDLE, objects);
    }

    /**
     * Returns null for a null bundle, an empty key or a key not in the bundle. With no objects the
     * resource text is returned raw; with objects, "Copied {0} files" and 5 give "Copied 5 files".
     */
    public static String getString(String key, ResourceBundle bundle, Object... objects)
    {
        if (bundle != null && LangUtils.hasValue(key)) {
            try {
                if (key.startsWith(QUOTE)) {
                    return key.substring(1);
                }

                String format = bundle.getString(key);
                if (objects.length < 1) {
                    return format;
                } else {
                    return MessageFormat.format(format, objects);
                }
            } catch (MissingResourceException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Gets a singular or "plural" (whatever number of strings match the
     * differences of files) string.
     *
     * @param key is the prefix of the resource bundle keys to choose from. The
     * suffixes will be appended to this key, so is should not include them.
     * @return String
     */
    public static String getPluralString(String key, long files)
    {
        // ChoiceFormat picks the last limit not above the count, and values below 0 use the first
        // entry: 0 or negative gives ".none", 1 gives ".one", and 2 or more gives ".many".
        double[] limits = { 0, 1, 2 };
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        MessageFormat messageFormat = new MessageFormat("{0}");
        // MessageFormat re-formats a choice result containing "{" with the same arguments, so a
        // ".many" text "{0} files" with 3 becomes "3 files".
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    /**
     * Manual check: console logging, then two "!" literals written to history.log; it still needs
     * the "txt" bundle to load.
     */
    public static void main(String[] args)
    {
        try {
            Layout42.configureConsoleOnly(Level.DEBUG);

            HistoryLogger.init(new FileHandlerParams("history.log", 1000000, 1, true));
            HistoryLogger.info("!Test 1");
            HistoryLogger.warning("!Test 2");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
