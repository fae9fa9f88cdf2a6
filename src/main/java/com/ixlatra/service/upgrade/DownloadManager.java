/*
 * Downloads patch files into a patch directory on a background worker and reports the outcome to
 * an IDownloadHandler. start stores the patch list and either starts the worker or wakes it. Each
 * doWork pass fetches the files in order, stops at the first failure, and on any success stops the
 * worker and calls filesDownloaded. When nothing was fetched it calls downloadFailed and waits up
 * to an hour; if nothing wakes it, it asks the handler to restart and stops. Each file is fetched
 * under a .tmp name, checked against its MD5 and only then renamed into place.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.net.WGet;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Level;

public class DownloadManager extends AWorker {

	private static final Logger log = LoggerFactory.getLogger(DownloadManager.class.getName());

	private static final String NAME = DownloadManager.class.getSimpleName();

	/**
	 * Suffix for partly fetched files; the constructor deletes any left in patchDir.
	 */
	private static final String TMP = ".tmp";
	private static final String HOST_PARAM = "[host]";
	/**
	 * Regex form of HOST_PARAM for replaceAll, with the brackets escaped.
	 */
	private static final String HOST_PARAM_REGEX = "\\[host\\]";

	private final IDownloadHandler handler;
	private final File patchDir;
	private Collection<PatchFile> patchFiles;
	/**
	 * Set by removeUpgrades so that the next doWork pass skips downloading once; that pass clears
	 * it again.
	 */
	private boolean	patchProblem;

	public DownloadManager(IDownloadHandler handler, File patchDir) {
		super("DwldMgr");
		this.handler = handler;
		this.patchDir = patchDir;

		// cleanup any old downloads - first time
		FileUtility.deleteFiles(this.patchDir, ".*\\" + TMP);
	}

	public synchronized void start(Collection<PatchFile> patchFiles) {
		// Replaces the list for the next pass; getPatchFiles copies it, so a later start does not
		// change a pass already running.
		this.patchFiles = patchFiles;

		if (!super.isRunning()) {
			super.start();
		} else {
			log.info(msg("DownloadManager already running, wakeup..."));
			// Marks the wakeup so that a pass waiting after a failure does not treat the end of
			// its wait as a timeout and call restartDownload.
			awoken = true;
			super.wakeup();
		}
	}

	@Override
	public synchronized void stop() {
		// Set for the same reason as in start, so a waiting pass ends without asking the handler
		// to restart.
		awoken = true;
		super.stop();
		SystemOut.info(DownloadManager.class, "stop", "DownloadManager stopped.");
	}

	/**
	 * Remove any downloaded patch files newer than the currentVersion and skip the next download attempt.
	 *
	 * @param currentVersion
	 *            the current version of the software to determine what patch files are new and thus should be removed from the working directory
	 */
	public synchronized void removeUpgrades(long currentVersion) {
		// The next pass then skips downloading, reports failure and clears the flag.
		patchProblem = true;

		File[] files = patchDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					long version = PatchListBuilder.getVersionNumber(file.getName());
					// Only files whose parsed version is above currentVersion are removed; with
					// currentVersion 5, a file parsed as 6 is deleted and one parsed as 5 is kept.
					if (version > currentVersion) {
						file.delete();
					}
				}
			}
		}
	}

	private synchronized Collection<PatchFile> getPatchFiles() {
		return (this.patchFiles != null) ? new ArrayList<PatchFile>(this.patchFiles) : new ArrayList<PatchFile>();
	}

	private boolean	awoken = false;

	@Override
	protected void doWork() throws Exception {
		// Cleared at the start of each pass, so only a start or stop during this pass's wait
		// counts.
		awoken = false;
		boolean havePatchesToApply = false;
		if (!patchProblem) {
			Collection<PatchFile> patchFiles = getPatchFiles();

			boolean downloadedFiles = downloadPatches(patchFiles);
			if (downloadedFiles) {
				havePatchesToApply = true;
			}
		} else { // prepare for next
			patchProblem = false;
		}

		// Wait only if we failed to download something
		if (!havePatchesToApply) {
			// A skipped pass or an empty patch list also lands here and counts as a failure.
			handler.downloadFailed();
			HistoryLogger.warning(NAME + ".error.retry");
			// retry in 1 hour
			synchronized (this) {
				try {
					long waitTime = 60 * 60 * 1000L; // 1 hour
					wait(waitTime);
					// if retry after the wait, then also tell the control to resume/retry downloads as retry is specified
					if (!awoken) {
						handler.restartDownload();
						stop();
					}
				} catch (InterruptedException e) {
					log.warn(msg("Exception waiting in download manager " + e), e);
				} finally {
					awoken = false;
				}
			}
		} else {
			// Any successful file counts: the worker stops, then the handler is told that files
			// are ready.
			stop();
			handler.filesDownloaded();
		}
	}

	/**
	 * Returns true if at least the first file was fetched or was already valid. With three files
	 * where the second fails, the first stays, the loop ends and true is returned, and the third
	 * is never tried.
	 */
	public boolean downloadPatches(Collection patchFiles) {
		boolean downloadedFiles = false;
		for (Iterator iter = patchFiles.iterator(); iter.hasNext();) {
			PatchFile patchFile = (PatchFile) iter.next();
			boolean downloadPatch = downloadPatch(patchFile);
			if (!downloadPatch) {
				// failure abort
				break;
			}
			downloadedFiles = true;
		}
		return downloadedFiles;
	}

	@Override
	protected boolean handleException(Throwable e) {
		// problem - just log and continue
		log.warn(msg("Unexpected Exception running download manager! " + e), e);
		return true;
	}

	private boolean downloadPatch(PatchFile patchFile) {
		String urlString = patchFile.getUrl();
		try {
			MD5Value md5 = new MD5Value(patchFile.getMd5Bytes());

			// A [host] placeholder in the URL is replaced by the host the handler chooses for this
			// attempt.
			if (urlString.contains(HOST_PARAM)) {
				// determine which host to use and replace the HOST_PARAM
				String downloadHost = handler.getDownloadHost();
				log.info(msg("Substituting HOST_PARAM=" + HOST_PARAM +
						" with downloadHost=" + downloadHost +
						", urlString=" + urlString));
				urlString = urlString.replaceAll(HOST_PARAM_REGEX, downloadHost);
			}

			// The local name is the text after the last slash in the URL's file part, joined onto
			// patchDir.
			File file = new File(patchDir + "/" + getFilename(new URL(urlString)));
			if (file.exists()) {
				// An existing file with a matching MD5 counts as fetched; one that does not match
				// is deleted and fetched again.
				if (confirmMD5(file, md5)) {
					log.debug(msg("Valid patch file already exists...skipping download - file=" + file));
					return true;
				} else {
					log.info(msg("MD5 checksum failed for existing downloaded patch...deleting - file=" + file));
					file.delete();
				}
			}

			File tmpFile = new File(file + TMP);

			if (patchFile.isUseMessaging()) {
				RemotePeer transferPeer = handler.getTransferPeer();

				// For messaging transfers the source path is the URL text after the first
				// "installs"; a URL ending in installs/p/x.jar gives /p/x.jar.
				int ind = urlString.indexOf("installs");
				String srcPath = urlString.substring(ind + "installs".length());

				// download via messaging
				log.info(msg("Transferring patch at " + srcPath));
				// The transfer is passed 15 minutes expressed in milliseconds.
				FileTransferService.getInstance().transfer(transferPeer, "installs", srcPath, tmpFile.getPath(), 15 * 60 * 1000L,
						Level.DEBUG);
			} else {
				// The guid is added as a new query string, or appended to an existing one with &.
				if (urlString.contains("?")) {
					urlString = urlString + "&guid=" + handler.getMyGuid();
				} else {
					urlString = urlString + "?guid=" + handler.getMyGuid();
				}

				// download the file
				log.info(msg("Downloading patch from " + urlString));
				// The file WGet returns replaces tmpFile, so the MD5 check runs on that file.
				tmpFile = WGet.download(new URL(urlString), tmpFile);
			}

			// confirm file integrity
			if (confirmMD5(tmpFile, md5)) {
				// Only a file whose MD5 matches moves from its .tmp name to its final name.
				tmpFile.renameTo(file);

				HistoryLogger.info(NAME + ".complete", ver(patchFile));

				// we have at least one good file
				return true;
			} else {
				tmpFile.delete();
				HistoryLogger.warning(NAME + ".error.verification", ver(patchFile));
				// we have a bad file
			}
		} catch (MalformedURLException e) {
			// Each failure is logged and, where its kind is known, recorded in history; the method
			// then returns false so downloadPatches stops.
			log.warn(msg("Malformed patch url=" + urlString + ", " + e), e);
			HistoryLogger.warning(NAME + ".error.invalidUrl", ver(patchFile), urlString);
		} catch (IOException e) {
			log.warn(msg("Unable to download patch. url=" + urlString + ", " + e), e);
			HistoryLogger.warning(NAME + ".error.connectionLost", ver(patchFile));
		} catch (Throwable e) {
			log.warn(msg("Unknown exception downloading patches! url=" + urlString + ", " + e), e);
		}

		return false;
	}

	private String ver(PatchFile patchFile) {
		return Long.toString(patchFile.getVersion());
	}

	private String getFilename(URL url) {
		String file = url.getFile();
		// The result keeps the leading slash; a file part /p/x.jar gives /x.jar.
		return file.substring(file.lastIndexOf('/'));
	}

	/**
	 * Any failure to read the file counts as a mismatch.
	 */
	private boolean confirmMD5(File file, MD5Value expectedMd5) {
		try {
			MD5Value calculatedMd5 = FileUtility.generateFileChecksum(file);
			boolean equals = calculatedMd5.equals(expectedMd5);
			if (!equals) {
				log.warn(msg("MD5 confirmation FAILED! expectedMd5=" + expectedMd5 + ", calculatedMd5=" + calculatedMd5 + ", file.length=" + file.length()
						+ ", file=" + file));
			}
			return equals;
		} catch (IOException e) {
			log.warn(msg("Exception generating patch file checksum! - file=" + file + ", " + e), e);
			return false;
		}
	}

	public String msg(String s) {
		return "DOWNLOAD:: " + s + "; " + this;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DownloadManager[");
		buffer.append("patchDir = ").append(patchDir);
		buffer.append(", patchFiles = ").append(patchFiles);
		buffer.append(", patchProblem = ").append(patchProblem);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Supplies the guid, transfer peer and host used while downloading, and receives the outcome.
	 * filesDownloaded follows a success, downloadFailed follows a failed pass, and restartDownload
	 * follows an hour-long wait that nothing woke.
	 */
	public interface IDownloadHandler {

		public long getMyGuid();

		public RemotePeer getTransferPeer();

		public String getDownloadHost();

		public void filesDownloaded();

		public void downloadFailed();

		public void restartDownload();

	}

}
