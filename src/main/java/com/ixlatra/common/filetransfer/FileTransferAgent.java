/*
 * Serves the sending side of file transfer by answering listing and transfer requests from remote
 * peers against named modules of the FileTransferService. Each receiveMessage overload copies what
 * it needs out of the request and enqueues an AFileTransferWork on the service, so file-system
 * work and replies run later through the service's queue rather than inside the receiving call.
 * Requested paths are joined to the module directory by getLocalFile and must pass
 * isInsideDirectory before they are used. A transfer request is answered by sendFile and sendBlock
 * with a stream of FileTransferDataMessage blocks, followed by one FileTransferResponseMessage. An
 * unexpected failure in either kind of work closes the session.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileListingRequestMessage;
import com.ixlatra.common.filetransfer.message.FileListingResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferDataMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.filetransfer.message.IFileTransferMessage;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.FileHandle;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Main messaging interface for file transfer.
 */
public class FileTransferAgent implements IPeerAgent {
	private static final Logger log = Logger.getLogger(FileTransferAgent.class.getName());

	private final FileTransferService service;
	/**
	 * Registered with the session in startUp as the receiver for IFileTransferMessage types.
	 */
	private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);
	/**
	 * Gets the byte count of each block in sendBlock, and its string form ends every log line
	 * built by msg.
	 */
	private final Counter counter = new Counter(1000L, 10);
	/**
	 * Callback told of each file whose send ran to the end of sendFile.
	 */
	public interface IHandler {
		public void fileSent(File file);
	}
	/**
	 * Optional, set through setHandler; when it is null, sendFile skips the notification.
	 */
	private IHandler handler;

	/**
	 * Instantiate an agent by supplying the service it acts for.
	 *
	 * @param fileTransferService the service this agent acts for
	 */
	FileTransferAgent(FileTransferService fileTransferService) {
		service = fileTransferService;
	}

	@Override
	public void startUp(Session session) throws AgentStartUpException {
		try {
			// Any Throwable, runtime errors included, is wrapped in AgentStartUpException, so
			// start-up failures surface as one type.
			session.setMessageReceiver(proxy, IFileTransferMessage.class);
		} catch (Throwable e) {
			throw new AgentStartUpException("FileTransferAgent.startUp exception! " + session + ", " + e, e);
		}
	}

	@Override
	public void tearDown(Session session) throws AgentTearDownException {}

	public void setHandler(IHandler handler) {
		this.handler = handler;
	}

	/**
	 * Answers a listing request with the requested item and, for a directory, its direct children.
	 * The message fields are read now because the work itself runs later.
	 */
	public void receiveMessage(final FileListingRequestMessage message) {
		final RemotePeer peer = message.getRemotePeer();
		final Session session = message.getSession();
		final long transferId = message.getTransferId();
		final String moduleName = message.getModuleName();
		final String sourcePath = message.getSourcePath();
		service.enqueueTransferWork(new AFileTransferWork("FileListingRequest", session, transferId) {
			@Override
			public void performWork() {
				try {
					final FileListingResponseMessage response = new FileListingResponseMessage(service.getProtocolVersion(), transferId);
					final FileTransferService.Module module = service.getModule(moduleName);
					if (module != null) {
						final File moduleDir = module.getDirectory();

						final File localFile = getLocalFile(moduleDir, sourcePath);
						// Both the containment check and existence must hold, so a sourcePath like
						// ../other that resolves outside the module is reported as FILE_NOT_FOUND,
						// the same as a missing file.
						final boolean exists = isInsideDirectory(moduleDir, localFile) && localFile.exists();
						if (exists) {
							final FileItem requested = getFileItem(moduleDir, localFile);
							final FileListing fileListing = new FileListing(moduleName, requested);

							// if this is a directory, add the children one-level down.
							if (requested.isDirectory()) {
								// listFiles can return null, for example on an I/O error, and that
								// just yields a listing with no children; excluded children are
								// left out. Only one level is listed.
								final File[] children = localFile.listFiles();
								if (children != null && children.length > 0) {
									for (File child : children) {
										if (!module.isExcluded(child)) {
											fileListing.addChild(getFileItem(moduleDir, child));
										}
									}
								}
							}
							response.setFileListing(fileListing);

						} else {
							log.warn(msg(transferId, peer, "Src File NOT found for localFile="+localFile+", moduleName="+moduleName+", sourcePath="+sourcePath));
							response.addError(FileTransferErrorCode.FILE_NOT_FOUND);
						}
					} else {
						log.warn(msg(transferId, peer, "Module NOT found for moduleName="+moduleName));
						response.addError(FileTransferErrorCode.MODULE_NOT_FOUND);
					}
					// A reply goes out on every branch, with problems recorded as error codes on
					// the response rather than thrown.
					message.reply(response);

				} catch (Throwable e) {
					// The session is closed in both cases; MessageException is logged with only
					// its text, while other failures also get a stack trace.
					if (e instanceof MessageException) {
						log.warn(msg(transferId, peer, "MessageException in file listing. sourcePath= "+sourcePath+", e="+e));
					} else {
						DebugException d = new DebugException(msg(transferId, peer, "Exception in file listing...closing. sourcePath= "+sourcePath+", e="+e), e);
						log.warn(d.getMessage(), d);
					}
					message.getSession().close();
				}
			}
		});
	}

	/**
	 * Builds the module-relative path by cutting the module directory's absolute path off the
	 * front. Example: module /data/mod and file /data/mod/sub/a.txt give /sub/a.txt, and the
	 * module directory itself gives an empty path.
	 */
	private FileItem getFileItem(final File moduleDirectory, final File srcFile) {
		final String dirPath = moduleDirectory.getAbsolutePath();
		final String srcPath = srcFile.getAbsolutePath();
		final String relPath = srcPath.substring(dirPath.length());
		return new FileItem(relPath, srcFile.isDirectory(), srcFile.lastModified(), srcFile.length());
	}

	/**
	 * Streams one regular file from a module back to the requester. It then sends a
	 * FileTransferResponseMessage whose completed flag tells whether the whole file went out.
	 */
	public void receiveMessage(final FileTransferRequestMessage message) {
		final RemotePeer peer = message.getRemotePeer();
		final Session session = message.getSession();
		final long transferId = message.getTransferId();
		final String moduleName = message.getModuleName();
		final FileItem sourceFile = message.getSourceFile();

		service.enqueueTransferWork(new AFileTransferWork("FileTransferRequest", session, transferId) {
			@Override
			public void performWork() {
				try {
					boolean completed = false;
					final FileTransferResponseMessage response = new FileTransferResponseMessage(service.getProtocolVersion(), transferId);
					final FileTransferService.Module module = service.getModule(moduleName);
					if (module != null) {
						final File moduleDir = module.getDirectory();

						final File localFile = getLocalFile(moduleDir, sourceFile.getPath());
						final boolean exists = isInsideDirectory(moduleDir, localFile) && localFile.exists();
						if (exists) {
							// Directories and other non-regular files are refused with NOT_A_FILE.
							if (localFile.isFile()) {
								// Send file back to recipient
								try {
									completed = sendFile(message, peer, module, sourceFile, localFile);
								} catch (IOException e) {
									log.warn(msg(transferId, peer, "IOException transferring file - srcFile="+localFile+", "+e));
									response.addError(FileTransferErrorCode.IO_EXCEPTION);
								}
							} else {
								log.warn(msg(transferId, peer, "Src File NOT a normal file - srcFile="+localFile));
								response.addError(FileTransferErrorCode.NOT_A_FILE);
							}
						} else {
							log.warn(msg(transferId, peer, "Src File NOT found for srcFile="+localFile));
							response.addError(FileTransferErrorCode.FILE_NOT_FOUND);
						}
					} else {
						log.warn(msg(transferId, peer, "Module NOT found for moduleName="+moduleName));
						response.addError(FileTransferErrorCode.MODULE_NOT_FOUND);
					}
					// completed stays false on every error path, so the response tells a refused
					// or partial send apart from a full one.
					response.setCompleted(completed);
					message.reply(response);

				} catch (Throwable e) {
					if (e instanceof MessageException) {
						log.warn(msg(transferId, peer, "MessageException in file transfer. sourceFile= "+sourceFile+", e="+e));
					} else {
						DebugException d = new DebugException(msg(transferId, peer, "Exception in file transfer...closing. sourceFile= "+sourceFile+", e="+e), e);
						log.warn(d.getMessage(), d);
					}
					message.getSession().close();
				}
			}
		});
	}

	/**
	 * Warning: this method will call the message send which can fail.
	 *
	 * @return true if the whole file was sent
	 */
	private boolean sendFile(final FileTransferRequestMessage message,
			final RemotePeer peer,
			final FileTransferService.Module module,
			final FileItem sourceFile,
			final File localFile)
			throws IOException, MessageException {

		final long transferId = message.getTransferId();
		final boolean compressed = message.isCompressed();
		boolean completed = false;
		// Stays null in dev-null mode, where nothing is opened; the finally block passes it to
		// FileHandle.close in either case.
		FileHandle handle = null;
		try {
			final ThrottlerManager.ThrottlerInstance throttler = module.getThrottler();
			// Falls back to DEBUG when the module sets no log level.
			final Level level = module.getLevel() != null ? module.getLevel() : Level.DEBUG;
			final Stopwatch st = new Stopwatch();

			final boolean siteLocal = peer.getSession().isSiteLocal();
			// The block size is chosen by the module, depending on whether the peer's session is
			// site-local.
			final int blockSize = module.getBlockSize(siteLocal);

			if (log.isEnabledFor(level)) {
				log.log(level, msg(transferId, peer, "Starting file transfer. "+(compressed?"compressed, ":"")+sourceFile+", "+localFile+", throttler="+throttler+", siteLocal="+siteLocal+", blockSize="+blockSize));
			}

			Duration duration = new Duration();
			Duration readDuration = new Duration();
			Duration sendDuration = new Duration();

			final long overallStart = System.currentTimeMillis();
			// One blockSize buffer is reused for every block, so sendBlock must be done with it
			// before the next read clears it.
			ByteBuffer buf = ByteBuffer.allocate(blockSize);
			long len = 0;

			// Both a dev environment and a DevNullFile are needed; a DevNullFile outside dev goes
			// through the normal file path.
			final boolean devNullMode = SystemProperties.isDevEnv() && (localFile instanceof FileTransferService.DevNullFile);
			if (!devNullMode) {
				handle = new FileHandle(localFile);
				handle.open(false);
				final FileChannel channel = handle.getFileChannel();
				// The size is taken once, at open. The loop reads until the channel position
				// reaches it, so bytes appended later are not sent.
				len = channel.size();
				int readZero = 0;
				while (channel.position() < len) {
					buf.clear();
					final long start = System.currentTimeMillis();
					int numRead = channel.read(buf); // read equal to or less than what's in the buffer
					readDuration.addTimeAndBytes(System.currentTimeMillis()-start, numRead);
					// A -1 ends the loop early, but the send is still marked completed below.
					if (numRead == -1) {
						// no more bytes... we are done.
						log.info(msg(transferId, peer, "Read -1 from channel, ending transfer. "+st+", "+sourceFile+", "+localFile));
						break;
					}
					// readZero is never reset, so it counts zero-byte reads over the whole file.
					// The tenth one throws, after nine 100 ms pauses.
					if (numRead == 0) {
						// count 'em.
						readZero++;
						// abort after too many
						if (readZero >= 10) {
							throw new DebugRuntimeException("Read zero more than 10 times, aborting send");
						}
						// pause briefly
						log.warn(msg(transferId, peer, "Read zero bytes, delay 100. #readZero="+readZero));
						ThreadUtils.delay(100);
						// continue reading
						continue;
					}
					// make it ready for consumption
					buf.flip();
					// send the block
					sendBlock(message, throttler, sendDuration, numRead, buf);
				}

			} else {
				// Sends whole blocks until the running total reaches len, so the count rounds up:
				// len 10 with blockSize 4 sends three 4-byte blocks.
				len = localFile.length();
				log.info("Sending DevNull file "+localFile+", len="+len);
				long total = 0;
				while (total < len) {
					sendBlock(message, throttler, sendDuration, blockSize, buf);
					total += blockSize;
					// rewind puts the position back to 0 so the same buffer can be sent again.
					buf.rewind();
				}
			}

			// Complete
			completed = true;
			// The overall duration records len, the size read at the start, even when the loop
			// ended early on -1.
			duration.addTimeAndBytes(System.currentTimeMillis()-overallStart, len);
			if (log.isEnabledFor(level)) {
				log.log(level, msg(transferId, peer, "Completed file transfer. "+st+", "+sourceFile+", "+localFile+", duration="+duration+", readDuration="+readDuration+", sendDuration="+sendDuration));
			}
			// The handler is told only of sends that reach this point; any exception above skips
			// it.
			if (handler != null) {
				this.handler.fileSent(localFile);
			}
		} finally {
			// Runs on both success and failure so the file is not left open.
			com.renrilin.io.FileHandle.close(handle);
		}
		return completed;
	}

	/**
	 * Sends one block: it counts the block, checksums the uncompressed bytes, optionally deflates
	 * them, replies with a FileTransferDataMessage and then throttles. The checksum is taken
	 * before deflating because the requester checks it against the inflated data.
	 */
	private void sendBlock(final FileTransferRequestMessage message, final ThrottlerManager.ThrottlerInstance throttler,
			Duration sendDuration, int numRead, ByteBuffer buf) throws CompressionIOException, MessageException {

		final long requestId = message.getRequestId();
		final long transferId = message.getTransferId();
		final boolean compressed = message.isCompressed();
		// keep track of bytes pushed and rtm duration
		counter.add(numRead, System.currentTimeMillis());

		// calculate checksum
		final int weakChecksum = RollingChecksum.calculate(buf);

		// compress if needed.
		final ByteBuffer sendBuf;
		if (compressed) {
			sendBuf = CompressUtility.deflate(buf);
		} else {
			sendBuf = buf;
		}
		// send it across
		long start = System.currentTimeMillis();
		message.reply(new FileTransferDataMessage(service.getProtocolVersion(), requestId, transferId, compressed, weakChecksum, sendBuf));
		// sendDuration counts the uncompressed numRead bytes, not the deflated size.
		sendDuration.addTimeAndBytes(System.currentTimeMillis()-start, numRead);

		// throttle
		if (throttler != null) {
			// Throttling comes after the block is sent, which paces the next block.
			throttler.throttle();
		}
	}

	/**
	 * Log prefix: transfer 7 gives "FT::Server-tid=7, guid=<peer guid>; <text>; <counter>".
	 */
	private String msg(final long transferId, final RemotePeer peer, final String s) {
		return "FT::Server-tid="+transferId+", guid="+peer.getGuid()+"; "+s+"; "+counter;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the test. The
	 * separator is appended so that /data/mod does not match /data/module2/x, and the directory
	 * itself counts as inside. An IOException during canonicalisation makes the answer false.
	 */
	private static boolean isInsideDirectory(final File dir, final File file) {
		try {
			final String dirPath = dir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.equals(dirPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Joins with '/' on every platform, so module dir mod and path sub/a.txt give mod/sub/a.txt.
	 * Paths that DevNullFile.isDevNull recognises become DevNullFile instances instead of plain
	 * File objects.
	 */
	private static File getLocalFile(final File moduleDir, final String sourcePath) {
		final String absPath = moduleDir.getPath()+'/'+sourcePath;
		if (FileTransferService.DevNullFile.isDevNull(sourcePath)) {
			final FileTransferService.DevNullFile nullFile = new FileTransferService.DevNullFile(absPath);
			log.info("DEV NullFile. "+nullFile+", len="+nullFile.length());
			return nullFile;
		} else {
			return new File(absPath);
		}
	}

}
