/*
 * Pulls a file or a directory tree from a remote peer into a local destination through blocking
 * request/response exchanges. execute first fetches a listing of the source path. It then either
 * transfers that one file, or walks the listing depth-first: it creates local directories, fetches
 * sub-listings and transfers files, and with the Delete option it removes local entries the source
 * lacks. Each request goes through a requester stored in a volatile field, so stop acts on
 * whichever exchange is current. Counts and timing accumulate in one FileTransferResult created
 * per execute call.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileListingRequestMessage;
import com.ixlatra.common.filetransfer.message.FileListingResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FileTransfer {
	private final static Logger log = Logger.getLogger(FileTransfer.class.getName());

	private final byte protocolVersion;
	private final long transferId;
	private final RemotePeer peer;

	private final String moduleName;
	private final String srcPath;
	private final File dstPath;

	/**
	 * Wait time set on every requester before it blocks; a null response is then treated as a
	 * timeout.
	 */
	private final long dataWaitTime;
	/**
	 * Log level for routine progress such as listings, skipped files, completed files and
	 * deletions; problems are still logged at warn.
	 */
	private final Level level;

	private final Set<FileTransferOption> options = EnumSet.noneOf(FileTransferOption.class);

	private FileTransferResult result;

	/**
	 * Replaced before each request and read by stop, so a stop call from another thread sees the
	 * latest requester.
	 */
	private volatile BlockingRequester requester;

	// package private constructor
	FileTransfer(byte protocolVersion, long transferId, RemotePeer peer, String moduleName, String srcPath, File dstPath,
			long dataWaitTime, Level level, FileTransferOption... options) {
		this.protocolVersion = protocolVersion;
		this.transferId = transferId;
		this.peer = peer;
		this.moduleName = moduleName;
		this.srcPath = srcPath;
		this.dstPath = dstPath;
		this.dataWaitTime = dataWaitTime;
		this.level = level;
		// Null entries are dropped, and the EnumSet ignores duplicates.
		for (FileTransferOption o : options) {
			if (o != null) {
				this.options.add(o);
			}
		}
	}

	private boolean isOption(FileTransferOption o) {
		return options.contains(o);
	}

	// Package private, this method is not intended to be invoked directly by the client.
	// Client returns from this method when the transfer is complete or when stop()
	// is invoked.
	FileTransferResult execute() throws FileTransferException {
		log.info(msg("START. moduleName=" + moduleName + ", srcPath=" + srcPath + ", dstPath=" + dstPath + ", dataWaitTime="
				+ dataWaitTime + ", options=" + options));

		// Must exist before getFileListing runs, because that method adds each listing to it.
		this.result = new FileTransferResult(transferId);

		// retrieve listing of requested path
		FileListing listing = getFileListing(srcPath);
		FileItem requested = listing.getRequested();

		// determine if we are transferring file or directory contents
		if (!dstPath.isDirectory() && requested.isDirectory()) {
			// Can't transfer a directory to a file
			throw new FileTransferException(srcPath, FileTransferErrorCode.SRC_MUST_BE_A_FILE);
		}

		// By this point a directory source has a directory destination. A file source may land
		// inside a destination directory or on the destination path itself, as getOutputFile
		// decides.
		if (requested.isDirectory()) {
			processListing(listing);
		} else {
			// transfer single file
			transferFile(requested);
		}
		// Source bytes divided by the stopwatch's elapsed time via MathUtils.getRate, truncated to
		// a long.
		long overallRateInSec = (long) MathUtils.getRate(result.getNumSrcBytes(), result.getSt().getElapsed());
		log.info(msg(result.getSt() + ", DONE. overallRateInSec=" + Formatter.getFileSizeString(overallRateInSec) + "/s , srcPath="
				+ srcPath + ", dstPath=" + dstPath + ", result=" + result));
		return result;
	}

	public void stop() {
		// Before any request has been made there is nothing to stop, and the call does nothing.
		if (requester != null) {
			log.info(msg("STOP. " + result));
			requester.stop();
		}
	}

	private void processListing(FileListing listing) throws FileTransferException {
		// process contents of the listing. for files, transfer them; for
		// directories, retrieve listing and process their contents
		ArrayList<FileItem> children = listing.getChildren();
		for (FileItem child : children) {
			if (child.isDirectory()) {
				File outputFile = getOutputFile(child);
				// A child whose path climbs out of the destination, such as ../x, is skipped and
				// counted as failed instead of ending the transfer.
				if (!isWithinDestination(outputFile)) {
					log.warn(msg("Skipping directory outside of destination. " + child + ", outputFile=" + outputFile));
					result.numFailed();
					continue;
				}
				// mkdir creates only one level; the parent exists because the recursion runs
				// top-down from dstPath. Its result is ignored, and the timestamp is set only if
				// the directory exists afterwards.
				outputFile.mkdir();
				if (outputFile.exists()) {
					outputFile.setLastModified(child.getLastModified());
				}
				FileListing subListing = getFileListing(child.getPath());
				processListing(subListing);
			} else {
				transferFile(child);
			}
		}
		// Deletion for a directory runs only after all of its children are processed, and it
		// repeats at each level of the recursion.
		if (listing.getRequested().isDirectory()) {
			boolean delete = isOption(FileTransferOption.Delete);
			if (delete) {
				deleteMissing(listing);
			}
		}
	}

	private void deleteMissing(FileListing listing) {
		assert (listing.getRequested().isDirectory());
		// If the directory itself lies outside the destination, nothing beneath it is deleted.
		if (!isWithinDestination(getOutputFile(listing.getRequested()))) {
			log.warn(msg("Not deleting outside of destination. " + listing.getRequested()));
			return;
		}
		Set<File> srcSet = getSrcSet(listing);
		Set<File> dstSet = getDstSet(listing);
		Iterator<File> iterator = dstSet.iterator();
		while (iterator.hasNext()) {
			File dstFile = iterator.next();
			// Membership uses File.equals, which compares path strings, so a local entry survives
			// only when the path from listFiles matches the one getOutputFile builds.
			if (srcSet.contains(dstFile)) {
				iterator.remove();
			}
		}
		// What remains is local entries with no source counterpart; for example, source children a
		// and b with local a, b and c leave only c.
		for (File toDelete : dstSet) {
			log.log(level, msg("Deleting local file. " + toDelete));
			FileUtility.deleteAll(toDelete);
		}
	}

	private Set<File> getSrcSet(FileListing listing) {
		ArrayList<FileItem> children = listing.getChildren();
		Set<File> srcSet = new HashSet<File>(children.size());
		for (FileItem child : children) {
			srcSet.add(getOutputFile(child));
		}
		return srcSet;
	}

	private Set<File> getDstSet(FileListing listing) {
		Set<File> dstSet = new HashSet<File>();
		FileItem requested = listing.getRequested();
		File outputFile = getOutputFile(requested);
		File[] listFiles = outputFile.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, which gives
		// an empty set and so no deletions.
		if ((listFiles != null) && (listFiles.length > 0)) {
			for (File child : listFiles) {
				dstSet.add(child);
			}
		}
		return dstSet;
	}

	private FileListing getFileListing(String srcPath) throws FileTransferException {
		Stopwatch st = new Stopwatch();
		FileListingRequestMessage request = new FileListingRequestMessage(protocolVersion, transferId, moduleName, srcPath);
		BlockingRequester<FileListingRequestMessage, FileListingResponseMessage> requester = new BlockingRequester<FileListingRequestMessage, FileListingResponseMessage>(
				peer, request);
		this.requester = requester;
		requester.setWaitTime(dataWaitTime);
		FileListingResponseMessage response = requester.sendAndBlock();
		// A null reply is treated as a timeout, and an unsuccessful reply is rethrown with its
		// error set; either one ends the whole transfer.
		if (response == null) {
			log.warn(msg("getFileListing(): Messaging response timed out... " + peer));
			throw new FileTransferException(srcPath, FileTransferErrorCode.MESSAGE_ERROR);
		}
		if (!response.isSuccess()) {
			throw new FileTransferException(srcPath, response.errorSet());
		}
		FileListing l = response.getFileListing();
		log.log(level, msg(st + ", " + l));
		// Every listing fetched, top level and nested, is recorded in the result.
		result.add(l);
		return l;
	}

	private void transferFile(FileItem srcFile) throws FileTransferException {
		File outputFile = getOutputFile(srcFile);

		if (!isWithinDestination(outputFile)) {
			log.warn(msg("Skipping file outside of destination. " + srcFile + ", outputFile=" + outputFile));
			result.numFailed();
			return;
		}

		// skip files that already exist locally with the same length and modification time
		if (outputFile.exists() && (outputFile.length() == srcFile.getLength())
				&& (outputFile.lastModified() == srcFile.getLastModified())) {
			log.log(level, msg("Skipping existing file. " + outputFile));
			result.numSkipped();
			return;
		}

		Stopwatch st = new Stopwatch();
		if (log.isTraceEnabled()) {
			log.trace(msg("Starting file transfer. " + srcFile + ", outputFile=" + outputFile));
		}

		boolean compressed = isOption(FileTransferOption.Compress);

		FileTransferRequestMessage request = new FileTransferRequestMessage(protocolVersion, transferId, moduleName, srcFile,
				compressed);
		FileTransferBlockingRequestor requester = new FileTransferBlockingRequestor(peer, request, outputFile, result);
		this.requester = requester;
		requester.setWaitTime(dataWaitTime);
		FileTransferResponseMessage response = (FileTransferResponseMessage) requester.sendAndBlock();
		if (response == null) {
			log.warn(msg("transferFile(): Messaging response timed out... " + peer));
			throw new FileTransferException(srcFile.getPath(), FileTransferErrorCode.MESSAGE_ERROR);
		}
		if (!response.isSuccess()) {
			throw new FileTransferException(srcFile.getPath(), response.errorSet());
		}
		// A successful reply that is not completed counts as a failure but lets the transfer
		// continue, unlike a timeout or an error reply, which throw.
		boolean completed = response.isCompleted();
		if (completed) {
			result.numCompleted();
			log.log(level, msg(st + ", transfered: " + srcFile + ", outputFile=" + outputFile));
		} else {
			result.numFailed();
			log.warn(msg(st + ", FAIL: " + srcFile + ", outputFile=" + outputFile));
		}
	}

	private File getOutputFile(FileItem srcFile) {
		String path = srcFile.getPath();
		// A DevNullFile path also passes isWithinDestination unconditionally.
		if (FileTransferService.DevNullFile.isDevNull(path)) {
			FileTransferService.DevNullFile nullFile = new FileTransferService.DevNullFile(dstPath + "/" + path);
			log.info("DEV NullFile. " + nullFile + ", len=" + nullFile.length());
			return nullFile;
		}

		File outputFile;

		// determine what the output file should be
		if (dstPath.isDirectory()) {
			// find the path relative to the source directory and put it
			// beneath the destination directory
			outputFile = new File(dstPath + "/" + path);
		} else {
			// assume that the destination file is to be used directly
			outputFile = dstPath;
		}
		// For example, dstPath /data/out and item path a/b.txt give /data/out/a/b.txt; with a
		// non-directory dstPath, every item maps to dstPath itself.
		return outputFile;
	}

	private boolean isWithinDestination(File outputFile) {
		if ((outputFile instanceof FileTransferService.DevNullFile) || !dstPath.isDirectory()) {
			return true;
		}
		try {
			String base = dstPath.getCanonicalPath();
			String target = outputFile.getCanonicalPath();
			// The separator is appended so that a base of /data/out does not accept /data/outer/f;
			// canonical forms fold ".." segments before the comparison.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside the destination.
			return false;
		}
	}

	private String msg(String s) {
		// Prefixes each log line with the transfer id and the peer guid, so lines from different
		// transfers can be told apart.
		return "FT::Client-tid=" + transferId + ", guid=" + peer.getGuid() + "; " + s;
	}
}
