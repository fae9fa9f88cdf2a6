/*
 * Transfers a log archive from one peer to another in chunks and rebuilds it on the receiving
 * side. sendCopy streams the file as CPCLogCopyMessage chunks followed by one
 * CPCLogCopyDoneMessage, all stamped with one timestamp. The receiver appends each chunk to a file
 * under logsDir/<peer guid>/. On the done message it can gunzip the file under a timestamped name,
 * then notifies the listener. Every received name must resolve inside that peer's directory before
 * any file is touched.
 */
package com.ixlatra.common;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

public class CPCLogCopier {
    private static final Logger log = LoggerFactory.getLogger(CPCLogCopier.class.getName());
    private static final String FORMAT = "yyyy_MM_dd_HHmmss";

    private String logsDir;
    private CPCLogCopierDone listener = null;

    public CPCLogCopier() {
    }

    public CPCLogCopier(String logsDir, CPCLogCopierDone listener) {
        this.logsDir = logsDir;
        this.listener = listener;
    }

    /**
     * Failures are reported through result: a null, disconnected or dropped peer sets
     * CPC_UNAVAILABLE, and a missing file sets a system error with nothing sent. Other I/O or send
     * exceptions propagate.
     */
    public void sendCopy(final RemotePeer cpc, final File file, final String extractName, final Long ticket, final CommandResult result)
        throws Exception {
        if ((cpc != null) && cpc.isConnected()) {
            if (!file.exists()) {
                log.warn("Unable to send log zip archive, file doesn't exist. file=" + file.getAbsolutePath());
                result.setSystemError("Unable to send logs, zip archive doesn't exist. file=" + file.getAbsolutePath());
                return;
            }

            FileHandle handle = null;
            try {
                // Chunks are 2 * 128 * 1024 = 262144 bytes, so a 600 KiB file goes out as 256, 256
                // and 88 KiB. The whole backing array is sent with buf.limit() marking the valid
                // bytes, since the last chunk fills it only partly.
                final ByteBuffer buf = ByteBuffer.allocate(2 * 128 * 1024);
                handle = new FileHandle(file);
                handle.open(false);
                final FileChannel channel = handle.getFileChannel();
                final long len = channel.size();
                final long logTimestamp = System.currentTimeMillis();
                while (channel.position() < len) {
                    buf.clear();

                    channel.read(buf);
                    buf.flip();

                    cpc.sendMessage(new CPCLogCopyMessage(file.getName(), logTimestamp, buf.array(), buf.limit()));
                }
                cpc.sendMessage(new CPCLogCopyDoneMessage(file.getName(), logTimestamp, extractName, ticket));
            } catch (final PeerUnavailableException e) {
                log.debug("Peer unavailable when sending log copy.");
                result.setError(CPErrors.Global.CPC_UNAVAILABLE);
                return;
            } finally {
                FileHandle.close(handle);
            }
        } else {
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
        }
    }

    /**
     * Path for the extracted file: logsDir/guid/, then the time in yyyy_MM_dd_HHmmss, then the
     * name. Without logsDir the path is relative.
     */
    private String getOutputFilename(long guid, long timestamp, String name) {
        return (logsDir != null ? logsDir + "/" : "") + guid + "/" + Time.getTimeString(new Date(timestamp), FORMAT) + name;
    }

    private String getOutputFilename(long guid, String name) {
        return (logsDir != null ? logsDir + "/" : "") + guid + "/" + name;
    }

    /**
     * True only when path canonically resolves strictly below the peer's directory. A name whose
     * ".." climbs out is refused, and so is the directory itself; an IOException while resolving
     * also refuses.
     */
    private boolean isInPeerDir(long guid, String path) {
        try {
            final String base = new File(getOutputFilename(guid, "")).getCanonicalPath();
            final String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Chunks are appended at the current file length, so they must arrive in order, and a leftover
     * file of the same name is extended rather than replaced. Write errors are logged and dropped.
     */
    public void receiveMessage(CPCLogCopyMessage message) {
        final RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer != null) {
            final String gzipName = getOutputFilename(remotePeer.getGuid(), message.getFilename());
            if (!isInPeerDir(remotePeer.getGuid(), gzipName)) {
                log.warn("Invalid log copy filename, message=" + message);
                return;
            }
            final File gzip = new File(gzipName);

            FileHandle handle = null;
            try {
                FileUtility.ensurePath(gzip);
                handle = new FileHandle(gzip);
                handle.open(false, true);
                final FileChannel channel = handle.getFileChannel();
                final ByteBuffer buf = ByteBuffer.wrap(message.getData());
                buf.limit(message.getLimit());
                // Append the chunk to the end of the file
                channel.position(gzip.length());
                channel.write(buf);
            } catch (final Exception e) {
                log.warn("Exception writing log copy " + e + ", " + gzip, e);
            } finally {
                FileHandle.close(handle);
            }
        } else {
            log.warn("Remote peer is null when receiving CPC log copy message=" + message);
        }
    }

    public void receiveMessage(CPCLogCopyDoneMessage message) {
        log.info("Finished receiving client logs. " + message);
        final RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer != null) {
            final String gzipName = getOutputFilename(remotePeer.getGuid(), message.getFilename());
            if (!isInPeerDir(remotePeer.getGuid(), gzipName)) {
                log.warn("Invalid log copy filename, message=" + message);
                return;
            }
            // The listener gets the gzip path when no extract name is given. Otherwise it gets the
            // extracted path, even when the gzip was missing or unzipping failed.
            String filename = gzipName;

            // Extract the gzip archive if an extract name was given
            if (LangUtils.hasValue(message.getExtractName())) {
                final String output = getOutputFilename(remotePeer.getGuid(), message.getLogTimestamp(), "-" + message.getExtractName());
                if (!isInPeerDir(remotePeer.getGuid(), output)) {
                    log.warn("Invalid log copy extract name, message=" + message);
                    return;
                }
                filename = output;
                final File gzip = new File(gzipName);
                try {
                    if (gzip.exists()) {
                        FileUtility.gunzip(gzip, new File(output));
                        // The archive is deleted only after a gunzip that did not throw.
                        gzip.delete();
                        log.info("Done receiving log file: " + output);
                    }
                } catch (final Exception e) {
                    log.warn("Exception unzipping log copy " + e + ", " + gzip, e);
                }
            }

            if (listener != null) {
                listener.handleLogCopierDone(filename, remotePeer.getGuid(), message.getTicket());
            }
        } else {
            log.warn("Remote peer is null when receiving CPC log copy DONE message=" + message);
        }
    }

    /**
     * Called once per accepted done message with the resulting path, the sender's guid and the
     * sender's ticket.
     */
    public interface CPCLogCopierDone {

        public void handleLogCopierDone(String filename, long guid, Long ticket);
    }

}
