/*
 * Writes one line per backed-up or removed file, plus free-form info and warning lines, to a
 * separate log4j logger with its own rolling file. init must run first: until it succeeds the
 * logger reference is null, and every logging method then does nothing. A failed init sets the
 * reference back to null. Each line starts with a destination or target guid.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.save.delta.DeltaBlockStats;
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

/**
 * A static class that logs backup file activity to its own rolling log file.
 */
public class BackupFilesLogger {

    private static final Logger log = Logger.getLogger( BackupFilesLogger.class.getName() );

    /**
     * Null before init and after a failed init, which turns every logging method into a no-op;
     * close does not reset it.
     */
    private static Logger backupFilesLog;

    public static void init(FileHandlerParams logFileParams) {
        try {
            backupFilesLog = Logger.getLogger( "BackupFilesLog" );
            backupFilesLog.setLevel( logFileParams.getLevel() );
            // With additivity off, these lines stay out of the parent loggers' appenders and land
            // only in this file.
            backupFilesLog.setAdditivity( false );

            // Removing existing appenders first means a repeated init replaces the file appender
            // instead of adding a second one that would duplicate every line.
            backupFilesLog.removeAllAppenders();
            final Layout layout = new SimpleLayout( Locale.ENGLISH );
            final C42RollingFileAppender appender = new C42RollingFileAppender( layout, logFileParams.getPattern(),
                    logFileParams.isAppend() );
            // Pattern, append mode, backup count and size limit all come from the given params.
            appender.setMaxBackupIndex( logFileParams.getCount() );
            appender.setMaximumFileSize( logFileParams.getLimit() );
            appender.setEncoding( "UTF8" );
            backupFilesLog.addAppender( appender );
        } catch (Throwable e) {
            DebugException de = new DebugException( "Unable to initialize BackupFilesLogger, " + e.toString(), e );
            log.warn( de.toString(), de );
            backupFilesLog = null;
        }
    }

    public static void close() {
        if ( backupFilesLog != null ) {
            // Each appender is closed but stays attached, and the logger reference stays set; only
            // a new init replaces them.
            Enumeration appenders = backupFilesLog.getAllAppenders();
            while ( appenders.hasMoreElements() ) {
                Appender appender = (Appender) appenders.nextElement();
                log.info( "Closing BackupFilesLogger Appender; " + appender.getName() );
                appender.close();
            }
        }
    }

    public static void info(long destinationGuid, String msg) {
        // Messages that LangUtils.hasValue rejects are dropped.
        if ( backupFilesLog != null && LangUtils.hasValue( msg ) ) {
            backupFilesLog.info( "" + destinationGuid + " " + msg );
        }
    }

    /**
     * Use this method to log file backup done events (FileVersion).
     */
    public static void info(FileBackupDoneEvent event) {
        if ( backupFilesLog != null && event != null ) {
            long guid = event.getBackupEntity().getTargetId();
            IBackupFile backupFile = event.getFileVersion().getBackupFile();
            Version version = event.getFileVersion().getVersion();
            logFile( guid, backupFile, version, event );
        }
    }

    /**
     * Use this method to log delete file backup done events (BackupFile).
     */
    public static void info(FileRemoveDoneEvent event) {
        if ( backupFilesLog != null && event != null ) {
            long guid = event.getBackupEntity().getTargetId();
            IBackupFile backupFile = event.getBackupFile();
            // A null version makes logFile print "removed" in place of a size.
            Version version = null;
            logFile( guid, backupFile, version, event );
        }
    }

    private static void logFile(long guid, IBackupFile backupFile, Version version, ABackupEntityEvent event) {
        if ( backupFilesLog != null ) {
            String details = null;
            if ( event instanceof FileBackupDoneEvent ) {
                // Only a FileBackupDoneEvent carries delta stats, and null stats add nothing to
                // the line.
                DeltaBlockStats st = ((FileBackupDoneEvent) event).getDeltaStats();
                if ( st != null ) {
                    details = " " + st.toOutputString();
                }
            }

            // The line holds guid, file id, file type and source path. A non-directory adds a
            // parenthesized part: "deleted" for a deleted version, "removed" when there is no
            // version, and the source length otherwise. Delta stats come last. For example, guid
            // 5, file id 12, path /a/b.txt and length 300 give "5 12 <type> /a/b.txt (300)".
            String msg = "" + guid + " " + backupFile.getFileId() + " " + backupFile.getFileType() + " " + backupFile.getSourcePath() + 
            (backupFile.isDirectory() ? "" : " (" + (version != null ? (version.isDeleted() ? "deleted" : version.getSourceLength()) : "removed") + ")") +
            (details != null ? details : "");
            backupFilesLog.info( msg );
        }
    }

    public static void warning(long destinationGuid, String msg) {
        if ( backupFilesLog != null && LangUtils.hasValue( msg ) ) {
            backupFilesLog.warn( "" + destinationGuid + " " + msg );
        }
    }
}
