/*
 * Collects the service logs into a zip archive and can upload it to the CPC. execute parses the
 * arguments, runs a full dump so the current state lands in the log, deletes archives older than
 * 28 days, and zips the log folder's plain files. It sends the archive when the call came from the
 * server or carried a number. The log folder is the parent directory of the configured service log
 * pattern and holds both the logs and the archives, and the archive path is returned as the
 * result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

public class GetLogsCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(GetLogsCommand.class.getName());

    public interface Params {
        String SERVER_INITIATED = "server";
    }

    private static final String ZIP_EXT = ".zip";
    /**
     * Index 0 is the optional number prefix and 1 is the GUID. The #### pattern keeps grouping
     * separators out of the GUID. Index 2 is the shortened computer name and 3 is the timestamp
     * from DATE_FORMAT.
     */
    private static final String ZIP_FILENAME_FORMAT = "{0}cl_{1,number,####}_{2}_{3}.zip";
    private static final String DATE_FORMAT = "yyyy_MMdd_HHmm";

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        boolean fromServer = false;
        Long ticket = null;
        // "server" marks a server-initiated call, and any other argument must parse as a long,
        // with the last one winning if several do. A non-numeric argument stops with a usage error
        // before any dump or file work.
        for (String arg : args) {
            if (LangUtils.equals(arg, Params.SERVER_INITIATED)) {
                fromServer = true;
            } else {
                try {
                    ticket = Long.parseLong(arg);
                } catch (NumberFormatException e) {
                    result.setUsageError();
                    return;
                }
            }
        }

        DumpCommand.executeDirect(app, "all");
        log.info("GetLogs:: Retrieve logs; ticket=" + ticket + ", fromServer=" + fromServer);

        // cleanup the old files first
        cleanup();

        File zipFile;
        try {
            zipFile = zip(ticket, result);
            // zip returns null after writing its own error when the folder cannot be created, so
            // nothing more is set here.
            if (zipFile == null || !result.isSuccess()) {
                return;
            }
        } catch (IOException e) {
            log.warn("GetLogs:: Unable to zip logs. " + e.getMessage(), e);
            result.setSystemError("Failed to zip logs, " + e.getMessage());
            return;
        }

        // A call with no arguments only builds the archive locally.
        if (fromServer || ticket != null) {
            sendToCPC(zipFile, ticket, result);
        }

        // The path is set after any send attempt, whether or not the CPC was reachable.
        result.setResult(zipFile.getAbsolutePath()); // convenience
    }

    private void sendToCPC(File zipFile, Long ticket, CommandResult result) throws Exception {
        PeerController pc = app.getPeer();
        // The connection is requested first and only then checked. A CPC that is still absent or
        // disconnected yields CPC_UNAVAILABLE.
        pc.connectCPC(true); // connect to the CPC
        RemotePeer cpc = pc.getCPC();
        if (cpc != null && cpc.isConnected()) {
            log.info("GetLogs:: Sending logs to CPC. file=" + zipFile);
            CPCLogCopier copier = new CPCLogCopier();
            copier.sendCopy(cpc, zipFile, null, ticket, result);
            log.info("GetLogs:: Logs sent to CPC. file=" + zipFile);
        } else {
            log.warn("GetLogs:: Unable to send log files to CPC.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }
    }

    private File zip(final Long ticket, final CommandResult result) throws IOException {
        // Get list of log files from the app log folder
        File logFolder = getLogFolder();
        File[] logFiles = logFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File child) {
                String name = child.getName();
                boolean file = child.isFile();
                // Earlier archives share this folder and lock files end in lck, so both are left
                // out, along with hidden files and directories.
                boolean zipFile = file && name.endsWith(ZIP_EXT);
                boolean lockFile = file && name.endsWith("lck");
                return file && !child.isHidden() && !zipFile && !lockFile;
            }
        });

        // Make a zip file within the log folder
        File zipFile = getZipFile(ticket);
        // ensure the zipFolder exists
        if (!zipFile.getParentFile().exists()) {
        	final boolean created = FileUtility.mkdirs(zipFile.getParentFile());
        	if (!created) {
        		String msg = "GetLogs:: Unable to create ZIP folder within logs; zipFolder=" + zipFile.getParent();
        		log.warn(msg);
        		result.setError(CPErrors.Global.SYSTEM);
        		result.setResult(msg);
        		return null;
        	}
        }

        // The file returned by FileUtility.zip, not zipFile itself, is what gets logged and handed
        // back.
        File zippedFile = FileUtility.zip(logFiles, zipFile);

        log.info("GetLogs:: Logs zipped to " + zippedFile);
        return zippedFile;
    }

    private File getZipFile(final Long ticket) {
    	// A number of 42 gives the prefix 42_, so the name starts 42_cl_; without a number it
    	// starts cl_.
    	final String prefix = ticket != null ? ticket + "_" : "";
    	String computerName = app.getMyComputer().getName().toLowerCase();
    	// The name is cut to ten characters before stripping, so it can end up shorter. For
    	// example, Lab-PC #7 becomes lab-pc #7, then labpc 7, then labpc_7.
    	if (computerName.length() > 10) {
    		computerName = computerName.substring(0,10).trim();
    	}
    	computerName = computerName.replaceAll("[^a-zA-Z0-9 ]", "");
    	computerName = computerName.replaceAll("[\\s]+", "_");
        final String datetime = Time.getCurrentTimeString(DATE_FORMAT);
        final String filename = MessageFormat.format(ZIP_FILENAME_FORMAT, prefix, Long.valueOf(app.getMyGuid()), computerName, datetime);
        final File logFolder = getLogFolder();
        return new File(logFolder, filename);
    }

    private void cleanup() {
    	File logFolder = getLogFolder();
    	File[] oldFiles = logFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File child) {
				boolean zipFile = child.isFile() && child.getName().endsWith(ZIP_EXT);
				long lastModified = child.lastModified();
				long duration = Time.getNowInMillis() - lastModified;
				// The 1000L keeps the product in long arithmetic, because 28 days is 2,419,200,000
				// ms, which is beyond the int range.
				boolean old = duration > (1000L * 60 * 60 * 24 * 28); // 28 days
				return zipFile && old;
			}
		});

    	if (LangUtils.hasElements(oldFiles)) {
    		for (File file : oldFiles) {
    			final String fileInfo = "file=" + file + ", lastModified=" + new Date(file.lastModified());
    			final boolean deleted = file.delete();
    			if (deleted) {
    				log.info("GetLogs:: DELETED file; " + fileInfo);
    			} else {
    				log.warn("GetLogs::  Failed to delete file; " + fileInfo);
    			}
    		}
    	}
    }

    private File getLogFolder() {
		final String serviceLog = app.getConfig().serviceLog.getPattern();
		return new File(serviceLog).getParentFile();
	}
}
