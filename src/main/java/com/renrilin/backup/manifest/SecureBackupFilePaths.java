/*
 * Keeps a data file of variable-length entries, each a 16-byte file id, a 2-byte length and that
 * many encrypted path bytes. It appends entries and scans them to find the ids whose decrypted
 * path matches a regex. A scan can run in batches through a FileVersionSetBatch: the batch's last
 * file id says where to resume, its batch size caps the matches, and its done flag reports whether
 * the scan reached the end. A creation timestamp set by the caller keeps the data current for one
 * hour, and clear resets it along with the file.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SecureBackupFilePaths extends DataFile {
	private static final Logger log = LoggerFactory.getLogger(SecureBackupFilePaths.class.getName());
	
	// Each entry: 16-byte file id, 2-byte path length, then the encrypted path bytes.
	private static final int FILE_ID_SIZE = 16;
	private static final int PATH_LEN_SIZE = 2; 
	
	/**
	 * Each entry takes 18 + path length bytes, so this is also the stride between entries before
	 * the path bytes are added.
	 */
	public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PATH_LEN_SIZE;
	
	private static final int FILE_ID_POS = 0;
	private static final int PATH_LEN_POS = FILE_ID_SIZE;
	/**
	 * The encrypted path begins 18 bytes past the start of its entry.
	 */
	public static final int PATH_POS = FIXED_PORTION_SIZE;
	
	/**
	 * Stays 0 until set; at 0, isCurrent returns false.
	 */
	private long createdTimestamp;
	
	public SecureBackupFilePaths(String path) throws FileNotFoundException, IOException {
		super(path);
	}

	@Override
	public synchronized SecureBackupFilePaths open() throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			super.open();
		}
		return this;
	}
	
	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}
	
	public synchronized boolean isCurrent() {
		// Current for less than 3,600,000 ms (one hour): a timestamp set 30 minutes ago gives
		// true, and after clear the value 0 gives false.
		return System.currentTimeMillis() - createdTimestamp < (60 * 60 * 1000);
	}
	
	@Override
	public synchronized void clear() throws IOException {
		super.clear();
		createdTimestamp = 0;
	}

	/**
	 * Returns matching ids in file order. Done is set to true up front and switched to false only
	 * when the batch fills and the loop stops early.
	 */
	public synchronized List<FileId> getFileIdsBySourcePath(String regex, boolean fileNameOnly, ICipherPair cipher, FileVersionSetBatch batch) throws IOException {
		if (batch != null) {
			batch.setDone(true);
		}
		List<FileId> matches = new ArrayList<FileId>();
		// A batch with a last file id resumes after that entry.
		FileId skipUntil = (batch != null) ? batch.getLastFileId() : null;
		Pattern pattern = Pattern.compile(regex);
		checkOpen();
		Stopwatch st = new Stopwatch();
		long dataSize = getDataSize();
		log.debug("Start related source regex search...dataSize=" + dataSize + ", " + this);
		try {
			ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
			short pathLen;
			// Moves to the next entry: with pathLen 40, the next entry starts 58 bytes later.
			for (long entryPos = 0; entryPos < dataSize; entryPos += (FIXED_PORTION_SIZE + pathLen)) {
				fixedBuf.clear();
				super.get(fixedBuf, entryPos);
				fixedBuf.flip();
				FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
				// The length is read after the id, matching the order in which writePathData
				// writes them.
				pathLen = fixedBuf.getShort();
				if (pathLen < 0) {
					throw new DebugException("getFileIdsBySourcePath(): pathLen is NEGATIVE pathLen=" + pathLen + ", entryPos=" + entryPos);
				}
				// Skips every entry up to and including the one whose id equals the batch's last
				// id; if that id is never found, all entries are skipped and the list comes back
				// empty.
				if (skipUntil != null) {
					if (skipUntil.equals(fileId)) {
						skipUntil = null;
					}
					continue;
				}
				// Entries with a null id are passed over and never matched.
				if (!MD5Value.isNull(fileId)) {
					byte[] encPathBytes = new byte[pathLen];
					super.get(encPathBytes, entryPos + PATH_POS);
					String sourcePath = Utf8.newString(cipher.decrypt(encPathBytes));
					// With fileNameOnly, "/a/b/c.txt" is tested as "c.txt"; matches() requires the
					// whole input to match the pattern.
					String input = fileNameOnly ? new File(sourcePath).getName() : sourcePath;
					if (pattern.matcher(input).matches()) {
						matches.add(fileId);
						// With a batch size of 100, the scan stops right after the 100th match and
						// leaves done as false.
						if ((batch != null) && (matches.size() >= batch.getBatchSize())) {
							batch.setDone(false);
							break;
						}
					}
				}
			}
			log.debug("Done w/ related source regex search. time(ms)=" + st.stop() + ", " + this);
			return matches;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			clear();
			throw new RuntimeException("Unexpected Exception w/ related source regex search! CLEARED! " + this + ", " + e, e);
		}
	}
	
	/**
	 * Writes the id and then places the length at the current data size, which is the position
	 * just past that id, followed by the path bytes. This yields the entry layout the scan reads
	 * back.
	 */
	public synchronized void writePathData(BackupFilePathData data) throws IOException {
		super.write(ByteBuffer.wrap(data.getFileId().array()));
		byte[] encPathBytes = data.getEncPathBytes();
		super.writeShort(super.getDataSize(), (short)encPathBytes.length);
		super.write(ByteBuffer.wrap(encPathBytes));
	}
	
	/**
	 * Carries a file id and a path that is already encrypted, ready for writePathData.
	 */
	public static class BackupFilePathData implements Serializable {
		private static final long serialVersionUID = -8907235597750979326L;
		
		private FileId fileId;
		private byte[] encPathBytes;
		public BackupFilePathData(FileId fileId, byte[] encPathBytes) {
			this.fileId = fileId;
			this.encPathBytes = encPathBytes;
		}
		public FileId getFileId() {
			return fileId;
		}
		public byte[] getEncPathBytes() {
			return encPathBytes;
		}
	}
}
