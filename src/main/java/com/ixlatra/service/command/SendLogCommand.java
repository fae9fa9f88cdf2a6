/*
 * Picks a log file from the log directory and checks that its canonical path stays inside that
 * directory. It then compresses the file to a gzip named from the current time, placed beside it,
 * and sends that copy to the CPC peer through CPCLogCopier. The CPC connection is requested before
 * any file work, so a missing peer ends the command early with a CPC-unavailable error. The
 * temporary gzip is deleted whether or not the send succeeds.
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
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Gzips one log file and sends it to the CPC peer. With no single argument, it sends service.log
 * after a full dump.
 */
public class SendLogCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(SendLogCommand.class.getName());

    /**
     * Date pattern for the temporary gzip name, so each send gets a name built from the current
     * time.
     */
    private static final String FORMAT = "yyyy_MM_dd_HHmmss";
    private static final String GZIP = ".gz";

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final String logName;
        // Exactly one argument names the file; any other argument count sends service.log.
        if (args.length == 1) {
            logName = args[0];
        } else {
            logName = "service.log";

            // Only perform a dump if we're not getting
            // a previous log file
            DumpCommand.executeDirect(app, "all");
        }

        final PeerController pc = app.getPeer();
        // The connection is requested before getCPC is read. A null peer stops the command with a
        // CPC-unavailable error.
        pc.connectCPC(true);
        final RemotePeer cpc = pc.getCPC();
        if (cpc == null) {
            log.warn("SendLog:: Unable to send log file, CPC peer doesn't exist yet. Likely because we are deauthorized.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }

        final String parent = app.getConfig().getLogDirectory();
        File logFile = new File(parent + "/" + logName);
        // Falls back to the first rotated file, for example service.log.0 when service.log itself
        // is absent.
        if (!logFile.exists()) {
            logFile = new File(parent + "/" + logName + ".0");
        }
        // Rejects names that resolve outside the log directory, such as ../other.txt, with a usage
        // error before anything is read.
        if (!isInsideDirectory(new File(parent + "/"), logFile)) {
            log.warn("SendLog:: Log file is not in the log directory " + logName);
            result.setUsageError();
            return;
        }
        if (logFile.exists()) {
            File gzip = null;
            try {

                final long logTimestamp = System.currentTimeMillis();
                final String filename = Time.getTimeString(new Date(logTimestamp), FORMAT) + GZIP;
                gzip = new File(logFile.getParentFile(), filename);
                // Removes any existing file with the same name before compressing into it.
                gzip.delete();
                FileUtility.gzip(logFile, gzip);

                CPCLogCopier copier = new CPCLogCopier();
                // The copy is sent under the original log file name, and the result is passed
                // along to the copier.
                copier.sendCopy(cpc, gzip, logFile.getName(), null, result);
            } finally {
                // Runs even if compressing or sending throws, so the temporary archive does not
                // stay in the log directory.
                if (gzip != null) {
                    gzip.delete();
                }
            }

        } else {
            // A missing file is only logged, and the result carries no error.
            log.info("SendLog:: Log file doesn't exist " + logName);
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments, and adds a trailing separator so that a
     * file in logs2 is not counted as inside logs.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        final String base = dir.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
}
