/*
 * Command-line tool that opens the manifest pair cpfmf and cphdf in one computer's directory and
 * either dumps it or repairs it through FileManifest. The directory name must parse as a long,
 * which is used in log messages. dump and repair each check the directory and both files, open the
 * manifest, skip it if it did not lock, and close it in finally. Inside that try, any Throwable is
 * logged as a warning and not rethrown. main sets console logging to the given level and, with a
 * third hex argument, dumps only that file's entry and history.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;

import org.apache.log4j.Level;

public class DumpFileManifest {
	private static final Logger log = LoggerFactory.getLogger(DumpFileManifest.class.getName());

	/**
	 * When set, dump prints only this entry and its history instead of the whole manifest.
	 */
	private FileId fileId;
	
	public void dump(File computerDir, boolean details) {
		if (!computerDir.isDirectory()) {
			log.warn("Not a directory! " + computerDir);
			return;
		}
		// This parse sits outside the try, so a non-numeric directory name throws
		// NumberFormatException to the caller instead of being logged.
		long guid = Long.valueOf(computerDir.getName());
		String fmfPath = computerDir + "/" + "cpfmf";
		String hdfPath = computerDir + "/" + "cphdf";
		if (!new File(fmfPath).exists() || !new File(hdfPath).exists()) {
			log.warn("fmf or hdf missing!");
			return;
		}
		try {
			FileManifest fmf= new FileManifest(fmfPath, hdfPath);
			log.info("DUMPING fmf=" + fmf);
			try {
				fmf.open();
				// Returning here still runs the finally block, so an unlocked manifest is closed
				// too.
				if (!fmf.isLocked()) {
					log.warn(guid + ": Skipping FMF that failed to lock " + fmf);
					return;
				}
				if (fileId!=null) {
					FileManifest.FileManifestEntry entry = fmf.getEntry(fileId);
					System.out.println(entry.toFMFRecordString(null));
					FileHistory fh = fmf.getFileHistory(entry.getFileHistoryPointer());
					fh.dump(System.out);
				} else {
					// The current time and the details flag go to dumpFMF for a dump of the whole
					// manifest.
					fmf.dumpFMF(System.currentTimeMillis(), details, null);
				}
			} finally {
				fmf.close();
			}
			log.info("DONE");
		} catch (Throwable e) {
			// don't let this bring down our parent process
			DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
			log.warn(d.getMessage(),d);
		}
	}
	
	public void repair(File computerDir) {
		if (!computerDir.isDirectory()) {
			log.warn("Not a directory! " + computerDir);
			return;
		}
		long guid = Long.valueOf(computerDir.getName());
		String fmfPath = computerDir + "/" + "cpfmf";
		String hdfPath = computerDir + "/" + "cphdf";
		if (!new File(fmfPath).exists() || !new File(hdfPath).exists()) {
			log.warn("fmf or hdf missing!");
			return;
		}
		try {
			FileManifest fmf= new FileManifest(fmfPath, hdfPath);
			try {
				fmf.open();
				if (!fmf.isLocked()) {
					log.warn(guid + ": Skipping FMF that failed to lock " + fmf);
					return;
				}
				fmf.repair(null);
			} finally {
				fmf.close();
			}
		} catch (Throwable e) {
			// don't let this bring down our parent process
			DebugException d = new DebugException("Exception dumping file manifest for " + computerDir + ", " + e, e);
			log.warn(d.getMessage(),d);
		}
	}
	
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: java " + DumpFileManifest.class.getName() + " <computerDir> <logLevel>");
			// The usage message exits with status 0.
			System.exit(0);
		}
		// log4j's Level.toLevel returns DEBUG for a name it does not recognize.
		Level lvl = Level.toLevel(args[1]);
		Layout42.configureConsoleOnly(lvl);
		File computerDir = new File(args[0]);
		
		DumpFileManifest d = new DumpFileManifest();
		if (args.length>2) {
			// The optional third argument is hex, decoded into the FileId that limits the dump to
			// one entry.
			FileId fileId = new FileId(ByteArray.fromHex(args[2]));
			d.fileId = fileId;
		}
		// main always calls dump with details off, and it never calls repair.
		d.dump(computerDir, false);
	}
}
