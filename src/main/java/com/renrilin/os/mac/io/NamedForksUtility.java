/*
 * Wraps the native Mac fork calls, loaded through jniwrapper from the inherited library, to list,
 * create, open, read, write and close the named forks of a file. getNamedForks returns NamedFork
 * values that carry the file's FSRef, the fork name and its logical size. A fork must be opened
 * before it is read, written or closed, because those calls pass the reference number that
 * openFork stores in the NamedFork. Native error codes are logged, not thrown.
 */
package com.renrilin.os.mac.io;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.LangUtils;
import com.jniwrapper.Function;
import com.jniwrapper.Int16;
import com.jniwrapper.Int64;
import com.jniwrapper.Int8;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UnicodeString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

public class NamedForksUtility extends AMacFileUtility {

	private static final Logger log = LoggerFactory.getLogger(NamedForksUtility.class.getName());

	/**
	 * Created eagerly when the class loads; getInstance returns this object, while the static test
	 * helpers build their own through the private constructor.
	 */
	private static final NamedForksUtility instance = new NamedForksUtility();

	private NamedForksUtility() {
	}

	public static NamedForksUtility getInstance() {
		return instance;
	}

	/**
	 * Returns an empty list when no FSRef is found for the file. Otherwise it calls FSIterateForks
	 * repeatedly with a single iterator record and adds a NamedFork for each call that yields a
	 * non-empty name. The loop ends after the first call whose error code is not zero.
	 */
	public List<NamedFork> getNamedForks(File file) {
		List<NamedFork> namedForks = new ArrayList<NamedFork>();
		FSRef fsRef = getFSRef(file);
		if (fsRef == null) {
			return namedForks;
		}
		Function fsIterateForks = library.getFunction("FSIterateForks");
		Int16 osErr = new Int16();
		// Created once outside the loop and passed by the same pointer on every call, so the
		// iteration position carries over from one call to the next.
		CatPositionRec forkIterartor = new CatPositionRec();
		Pointer forkIterartorPtr = new Pointer(forkIterartor);
		do {
			// Fresh output buffers on each pass keep values from one fork out of the next entry.
			HFSUniStr255 forkName255 = new HFSUniStr255();
			Int64 forkSize = new Int64();
			Int64 forkPhysicalSize = new Int64();
			fsIterateForks.invoke(osErr, new Parameter[] { new Pointer(fsRef), forkIterartorPtr, new Pointer(forkName255), new Pointer(forkSize),
					new Pointer(forkPhysicalSize) });
			if (osErr.getValue() != -1417) { // why do we get this error?
				String forkName = forkName255.getUnicodeString();
				log.debug("osErr=" + osErr + ", forkName=" + forkName + ", forkSize=" + forkSize.getValue() + ", forkName255.len=" + forkName255.length());
				log.debug("namedFork.length=" + forkName.length());
				if (LangUtils.hasValue(forkName)) {
					// Every NamedFork shares this one FSRef object, and its length is the logical
					// size, not forkPhysicalSize.
					namedForks.add(new NamedFork(fsRef, forkName, forkSize.getValue()));
				}
			}
		} while (osErr.getValue() == 0);
		return namedForks;
	}

	/**
	 * The name length passed is the Java char count, that is, UTF-16 code units. The result code
	 * is only logged, so the caller gets no signal of failure.
	 */
	public void createFork(NamedFork namedFork) {
		Function fsCreateFork = library.getFunction("FSCreateFork");
		Int16 osErr = new Int16();
		String forkName = namedFork.getForkName();
		fsCreateFork.invoke(osErr, new Parameter[] { new Pointer(namedFork.getFsRef()), new UInt32(forkName.length()), new Pointer(new UnicodeString(forkName)) });
		log.debug("osErr=" + osErr);
	}

	/**
	 * On success, stores the returned reference number in namedFork for the later read, write and
	 * close calls. On failure the number is left unchanged, which is 0 for a fresh NamedFork.
	 */
	public void openFork(NamedFork namedFork, boolean readOnly) {
		Function fsOpenFork = library.getFunction("FSOpenFork");
		Int16 osErr = new Int16();
		Int16 forkRefNum = new Int16();
		String forkName = namedFork.getForkName();
		fsOpenFork.invoke(osErr, new Parameter[] { new Pointer(namedFork.getFsRef()), new UInt32(forkName.length()), new Pointer(new UnicodeString(forkName)), new Int8(readOnly ? FileAccessPermission.fsRdPerm : FileAccessPermission.fsRdWrPerm),
				new Pointer(forkRefNum) });
		log.debug("osErr=" + osErr + ", forkRefNum=" + forkRefNum);
		if (osErr.getValue() == 0) {
			namedFork.setOpenForkRefNum((short) forkRefNum.getValue());
		}
	}

	/**
	 * Reads the whole fork from offset 0 in one call, into a buffer sized by the length recorded
	 * when the fork was listed. A short read discards everything: for length 100 and actualCount
	 * 60, the result is an empty array, not the 60 bytes.
	 */
	public byte[] readFork(NamedFork namedFork) {
		Function fsReadFork = library.getFunction("FSReadFork");
		Int16 osErr = new Int16();
		PrimitiveArray data = new PrimitiveArray(new byte[(int) namedFork.getLength()]);
		UInt32 actualCount = new UInt32();
		fsReadFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()), new UInt16(PositionMode.fsFromStart), new Int64(0), new UInt32(namedFork.getLength()), new Pointer(data), new Pointer(actualCount) });
		log.debug("osErr=" + osErr + ", actualCount=" + actualCount);
		if (actualCount.getValue() != namedFork.getLength()) {
			log.warn("Error reading named fork data! - namedFork=" + namedFork);
			return new byte[0];
		}
		return data.getBytes();
	}

	/**
	 * Writes the whole array from offset 0 on the opened fork. A short write is logged as a
	 * warning but not reported to the caller.
	 */
	public void writeFork(NamedFork namedFork, byte[] data) {
		Function fsWriteFork = library.getFunction("FSWriteFork");
		Int16 osErr = new Int16();
		UInt32 actualCount = new UInt32();
		int requestCount = data.length;
		fsWriteFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()), new UInt16(PositionMode.fsFromStart), new Int64(0), new UInt32(requestCount), new Pointer(new PrimitiveArray(data)), new Pointer(actualCount) });
		log.debug("osErr=" + osErr + ", actualCount=" + actualCount);
		if (actualCount.getValue() != requestCount) {
			log.warn("Error writing named fork data! - namedFork=" + namedFork);
		}
	}

	public void closeFork(NamedFork namedFork) {
		Function fsReadFork = library.getFunction("FSCloseFork");
		Int16 osErr = new Int16();
		fsReadFork.invoke(osErr, new Parameter[] { new Int16(namedFork.getOpenForkRefNum()) });
		log.debug("osErr=" + osErr);
	}

	/**
	 * Positioning modes passed to the read and write calls; only fsFromStart is used here.
	 */
	private interface PositionMode {
		public static final int fsAtMark = 0,
				fsFromStart = 1,
				fsFromLEOF = 2,
				fsFromMark = 3;
	}

	/**
	 * Permission bytes for FSOpenFork; only fsRdPerm and fsRdWrPerm are used here.
	 */
	private interface FileAccessPermission {
		public static final byte fsCurPerm = 0x00,
				fsRdPerm = 0x01,
                fsWrPerm = 0x02,
                fsRdWrPerm = 0x03,
                fsRdWrShPerm = 0x04,
                fsRdDenyPerm = 0x10,
                fsWrDenyPerm = 0x20;
	}

	/**
	 * Iterator record for FSIterateForks: the initialize field, which starts at 0, followed by an
	 * array of six short values.
	 */
	private static class CatPositionRec extends Structure {

		private final LongInt initialize = new LongInt(0);
		private final PrimitiveArray priv = new PrimitiveArray(new ShortInt(), 6);

		public CatPositionRec() {
			super.init(new Parameter[] { initialize, priv });
		}

	}

	/**
	 * openForkRefNum is the only mutable field and stays 0 until openFork succeeds. The open,
	 * read, write and close calls all depend on it.
	 */
	public static class NamedFork {
		private final FSRef fsRef;
		private final String forkName;
		private final long length;
		private short openForkRefNum;

		public NamedFork(FSRef fsRef, String forkName, long length) {
			this.fsRef = fsRef;
			this.forkName = forkName;
			this.length = length;
		}

		public FSRef getFsRef() {
			return fsRef;
		}

		public String getForkName() {
			return forkName;
		}

		public long getLength() {
			return length;
		}

		public short getOpenForkRefNum() {
			return openForkRefNum;
		}

		public void setOpenForkRefNum(short openForkRefNum) {
			this.openForkRefNum = openForkRefNum;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("NamedFork[");
			buffer.append("fsRef = ").append(fsRef);
			buffer.append(", forkName = ").append(forkName);
			buffer.append(", length = ").append(length);
			buffer.append(", openForkRefNum = ").append(openForkRefNum);
			buffer.append("]");
			return buffer.toString();
		}

	}

	/**
	 * Sets up console logging at TRACE and adds the test library path, then runs the create-fork
	 * test on a fixed temp path.
	 */
	public static void main(String[] args) throws Exception {
		Layout42.configureConsoleOnly(Level.TRACE);
		TestLibPath.addTestDir();
		testCreateFork(new File("/tmp/test.txt"));
	}

	/**
	 * Creates a fork named test with a recorded length of 0 and lists the forks. It then opens the
	 * fork read-write and writes the 9 bytes of test data.
	 */
	static void testCreateFork(File file) throws Exception {
		NamedForksUtility util = new NamedForksUtility();
		FSRef fsRef = util.getFSRef(file);
		NamedFork testFork = new NamedFork(fsRef, "test", 0);
		util.createFork(testFork);
		List<NamedForksUtility.NamedFork> namedForks = util.getNamedForks(file);
		log.info("orig: namedForks=" + namedForks);
		util.openFork(testFork, false);
		util.writeFork(testFork, "test data".getBytes());
		util.closeFork(testFork);
	}

	static void testGetForks(File file) throws Exception {
		NamedForksUtility util = new NamedForksUtility();
		List<NamedForksUtility.NamedFork> namedForks = util.getNamedForks(file);
		log.info("orig: namedForks=" + namedForks);
	}

	/**
	 * Copies a file, then writes the bytes of the original's first listed fork into the copy's
	 * first listed fork. get(0) throws IndexOutOfBoundsException if either file lists no forks.
	 */
	static void testCopy() throws Exception {
		File orig = new File("/tmp/test.txt alias");
		File copy = new File("/tmp/copy-test.txt alias");
		FileUtility.copyFile(orig, copy);

		NamedForksUtility util = new NamedForksUtility();
		List<NamedForksUtility.NamedFork> namedForks = util.getNamedForks(orig);
		log.info("orig: namedForks=" + namedForks);
		NamedForksUtility.NamedFork namedFork = namedForks.get(0);
		util.openFork(namedFork, true);
		byte[] data = util.readFork(namedFork);
		util.closeFork(namedFork);

		namedForks = util.getNamedForks(copy);
		log.info("copy: namedForks=" + namedForks);
		namedFork = namedForks.get(0);
		util.openFork(namedFork, false);
		util.writeFork(namedFork, data);
		util.closeFork(namedFork);
	}

	/**
	 * Copies the data, then copies the resource fork through the ..namedfork/rsrc path suffix,
	 * with no native fork calls.
	 */
	static void testRegularCopy() throws Exception {
		FileUtility.copyFile(new File("/tmp/test.txt"), new File("/tmp/copy-test.txt"));
		FileUtility.copyFile(new File("/tmp/test.txt/..namedfork/rsrc"), new File("/tmp/copy-test.txt/..namedfork/rsrc"));
	}

}
