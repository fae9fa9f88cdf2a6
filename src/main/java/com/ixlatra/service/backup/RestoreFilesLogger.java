/*
 * Writes restore progress lines to a dedicated log4j logger named "RestoreFilesLog" that rolls its
 * files over by size. init must run first to build that logger and its appender. Until then, or
 * after init fails, restoreFilesLog is null and every info or warning call does nothing. Each
 * logged line starts with a destination or target id, then a space, then either the message or a
 * source path. close shuts the appenders but leaves the logger reference set.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.C42RollingFileAppender;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleLayout;
import com.renrilin.utils.LangUtils;

import java.util.Enumeration;
import java.util.Locale;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;

public class RestoreFilesLogger {

    private static final Logger log = Logger.getLogger(RestoreFilesLogger.class.getName());

    /**
     * Null until init succeeds, and reset to null when init throws; the null check in each logging
     * method depends on this.
     */
    private static Logger restoreFilesLog;

    public static void init( FileHandlerParams logFileParams ) {
        try {
            restoreFilesLog = Logger.getLogger("RestoreFilesLog");
            restoreFilesLog.setLevel( logFileParams.getLevel() );
            // Turning off additivity keeps restore lines out of the parent loggers' output.
            // Removing the existing appenders lets init be called again without each line being
            // written twice.
            restoreFilesLog.setAdditivity(false);
            restoreFilesLog.removeAllAppenders();

            Layout layout = new SimpleLayout( Locale.ENGLISH );
            C42RollingFileAppender appender = new C42RollingFileAppender( layout, logFileParams.getPattern(), logFileParams.isAppend() );
            appender.setMaxBackupIndex( logFileParams.getCount() ); // number of backup files
            appender.setMaximumFileSize( logFileParams.getLimit() );
            appender.setEncoding("UTF8");

            restoreFilesLog.addAppender( appender );

        } catch ( Throwable e ) {
            DebugException de = new DebugException("Unable to initialize RestoreFilesLogger, " + e.toString(), e);
            log.warn( de.toString(), de );
            restoreFilesLog = null;
        }
    }

    public static void close() {
        if ( restoreFilesLog != null ) {
            Enumeration appenders = restoreFilesLog.getAllAppenders();
            while ( appenders.hasMoreElements() ) {
                Appender appender = (Appender) appenders.nextElement();
                log.info("Closing RestoreFilesLogger Appender; " + appender.getName());
                appender.close();
            }
        }
    }

    /**
     * Messages that LangUtils.hasValue rejects are skipped; for example, destinationGuid 42 with
     * "done" is written as "42 done".
     */
    public static void info( long destinationGuid, String msg ) {
        if ( LangUtils.hasValue( msg ) && restoreFilesLog != null ) {
            restoreFilesLog.info(destinationGuid + " " + msg);
        }
    }

    public static void info( AFileVersionEvent event ) {
        if ( event != null && restoreFilesLog != null ) {
            // The line is the backup entity's target id, a space and the source path of the
            // event's file.
            String msg = event.getBackupEntity().getTargetId() + " " + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.info( msg );
        }
    }

    public static void warning( long destinationGuid, String msg ) {
        if ( LangUtils.hasValue( msg ) && restoreFilesLog != null ) {
            restoreFilesLog.warn(destinationGuid + " " + msg);
        }
    }

    public static void warning( AFileVersionEvent event ) {
        if ( event != null && restoreFilesLog != null ) {
            String msg = event.getBackupEntity().getTargetId() + " " + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.warn( msg );
        }
    }
}
