/*
 * Receives one file from a remote peer on the requesting side and writes it to outputFile. The
 * constructor prepares and opens the output file. receiveMessage is then fed data blocks and
 * finally a FileTransferResponseMessage; it verifies and writes each block under lock and signals
 * the waiting thread. await keeps waiting while signals come from data blocks, so the wait time
 * applies to each gap between messages. cleanup closes the file and then either deletes it, if the
 * transfer was stopped, or stamps it with the source's modification time.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferDataMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

/**
 * A requestor for file transfer. It writes the data blocks received to the
 * specified file.
 */
public class FileTransferBlockingRequestor extends BlockingRequester<FileTransferRequestMessage, ResponseMessage> {
	private static final Logger log = LoggerFactory.getLogger(FileTransferBlockingRequestor.class.getName());

	private final Stopwatch st = new Stopwatch();
	/**
	 * Set after each written block and cleared by await, which lets await tell a data signal from
	 * the final or failure signal.
	 */
	private boolean receivingData;
	private final File outputFile;
	private final boolean devNullMode;

	private final FileHandle handle;
	private final FileTransferResult result;
	/**
	 * Set by stop or by any failure in receiveMessage. Once it is set, later messages are ignored
	 * and cleanup deletes the output file.
	 */
	private boolean stopped;
	private final Duration duration = new Duration();
	private final Duration waitDuration = new Duration();
	private final Duration writeDuration = new Duration();
	/**
	 * Restarted after each block, so waitDuration measures the gaps between blocks.
	 */
	private long waitStartTime = System.currentTimeMillis();

	public FileTransferBlockingRequestor(RemotePeer recipient, FileTransferRequestMessage request, File outputFile, FileTransferResult result)
	throws FileTransferException {
		super(recipient, request);
		this.outputFile = outputFile;
		// Both conditions are needed. In dev-null mode, blocks are still checksummed and counted
		// but not written.
		this.devNullMode = SystemProperties.isDevEnv() && (outputFile instanceof FileTransferService.DevNullFile);
		if (devNullMode) {
			log.info("Dev null mode. "+outputFile);
		}
		this.result = result;
		try {
			FileUtility.ensurePath(outputFile);
			// An existing file is deleted first; a failed delete is only logged, and opening goes
			// ahead.
			if (this.outputFile.exists()) {
				// always overwrite an existing output file
				log.info(msg("Output file exists, deleting."));
				if (!outputFile.delete()) {
					log.info(msg("Failed to delete output file."));
				}
			}
			handle = new FileHandle(outputFile);
			handle.open(false, true);
		} catch (Exception e) {
			log.warn(msg("Exception opening output file. "+e), e);
			// Any failure while preparing the file is reported as DST_IO_ERROR against the source
			// path.
			throw new FileTransferException(requestMessage.getSourceFile().getPath(), FileTransferErrorCode.DST_IO_ERROR);
		}
	}

	@Override
	protected boolean await() throws InterruptedException {
		boolean signaled = false;
		boolean repeat = true;
		while (repeat) {
			repeat = false;
			signaled = lock.await(waitTime, TimeUnit.MILLISECONDS);
			if (signaled && receivingData) {
				receivingData = false;
				repeat = true;
			}
		}
		return signaled;
	}

	@Override
	public void stop() {
		super.stop();
		this.stopped = true;
	}

	@Override
	public void receiveMessage(ResponseMessage responseMessage) {
		if (stopped) {
			log.info(msg("Stopped, ignore message."));
			return;
		}
		try {
			lock.lock();

			if (responseMessage instanceof FileTransferResponseMessage) {
				// done, last message
				receivingData = false;
				super.receiveMessage(responseMessage);

				st.stop();
				duration.addTimeAndBytes(st.getElapsed(), outputFile.length());
				if (log.isDebugEnabled()) {
					log.debug(msg("Completed file receive."));
				}

			} else {
				final FileTransferDataMessage dataMsg = (FileTransferDataMessage) responseMessage;
				final int weakChecksum = dataMsg.getWeakChecksum();
				final boolean compressed = dataMsg.isCompressed();
				final ByteBuffer dataBuffer = dataMsg.getDataBuffer();
				// Read from the wire buffer before inflating, so numIOBytes counts transferred
				// bytes while numSrcBytes below counts file bytes.
				final int numMsgBytes = dataBuffer.remaining(); // before it can be wiped out by uncompression.
				waitDuration.addTimeAndBytes(System.currentTimeMillis()-waitStartTime, numMsgBytes);
				result.numIOBytes(numMsgBytes);

				final ByteBuffer writeBuffer;
				if (compressed) {
					writeBuffer = CompressUtility.inflate(dataBuffer);
				} else {
					writeBuffer = dataBuffer;
				}

				// calculate checksum over the uncompressed data
				final int calculated = RollingChecksum.calculate(writeBuffer);

				// A mismatch throws into the catch below, which stops the transfer so that cleanup
				// deletes the partial file.
				if (weakChecksum != calculated) {
					throw new Exception("Weak checksum FAILED!");
				}
				// if compressed, the src bytes are the inflated buffer.
				final int numSrcBytes = writeBuffer.remaining();
				result.numSrcBytes(numSrcBytes);

				final FileChannel channel = handle.getFileChannel();
				if (channel == null) {
					throw new Exception("Channel CLOSED!");
				}

				if (!devNullMode) {

					final long start = System.currentTimeMillis();
					int totalBytesWritten = 0;
					int bytesWritten = 0;
					do {
						// The loop ends when the buffer is drained or a write returns 0, so a
						// stalled channel cannot spin forever; the check below then catches the
						// short write.
						bytesWritten = channel.write(writeBuffer);
						totalBytesWritten += bytesWritten;
					} while (writeBuffer.hasRemaining() && bytesWritten > 0);
					writeDuration.addTimeAndBytes(System.currentTimeMillis()-start, numSrcBytes);

					// make sure the buffer we loaded was written out.
					if (totalBytesWritten != numSrcBytes) {
						throw new DebugRuntimeException(msg("Bytes written DOES NOT MATCH num in buffer - numSrcBytes="+numSrcBytes+", totalBytesWritten="+totalBytesWritten));
					}
				}

				// Marks this signal as a data arrival, so await keeps waiting for the next
				// message.
				receivingData = true;
				lock.signalAll();
				waitStartTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			log.warn(msg("Exception receiving data, stopping file transfer & deleting output file! "+e), e);
			// Signals with receivingData false, so a waiting await returns instead of timing out.
			stopped = true;
			receivingData = false;
			lock.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		FileHandle.close(handle);
		if (stopped) {
			// clean up partial file
			log.info(msg("Stopped so deleting output file."));
			outputFile.delete();
		} else {
			// set the file date to the original
			if (outputFile.exists()) {
				FileItem srcFile = requestMessage.getSourceFile();
				// Copies the source's modification time onto the received file; a failure is only
				// logged.
				final boolean setLastModified = outputFile.setLastModified(srcFile.getLastModified());
				if (!setLastModified) {
					log.info(msg("Failed to set last mod date. srcFile="+srcFile));
				}
			}
		}
	}

	/**
	 * Log text holding the transfer id, the peer guid, the STOPPED flag, the output file and the
	 * three timing totals.
	 */
	private String msg(String s) {
		return "FT::C-"+requestMessage.getTransferId()+", guid="+recipient.getGuid()+"; "+(stopped?"STOPPED":"")+"; "+s+"; "+outputFile+", "+st+", duration="+duration+", waitDuration="+waitDuration+", writeDuration="+writeDuration;
	}
}
