/*
 * Describes one pending backup entry: a backup file, whether it is new, a state (save, metadata
 * only, deleted, removed or refresh), and the source length and modified time. Factory methods
 * choose the state and zero the fields that do not apply to it. toBytes writes the entry as a
 * one-byte flag, a one-byte state code, two longs and then the backup file. getCompareKey builds a
 * 20-byte key from inverted modified-time bits, a coarse length byte and the file id.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class FileTodoIndex implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(FileTodoIndex.class.getName());

	private static final long serialVersionUID = 3227544482911791999L;

	// Bytes written by toBytes before the backup file.
	static final int TODO_DATA_LEN = 18;
	/**
	 * Three time bytes plus one length byte leave 16 bytes for the file id.
	 */
	static final int COMPARE_KEY_LEN = 20;

	/**
	 * Selects bits 20 through 40 of the modified time, 21 bits that split into three 7-bit groups.
	 */
	private static final long hex000001FFFFF00000 = 0x000001FFFFF00000L;

	// Key bytes are kept within 0x7f because java bytes are signed.

	private static final byte hex7f = 0x7f;
	/**
	 * Selects length bits 17 through 23.
	 */
	private static final int hex00FE0000 = 0x00FE0000;

	/**
	 * Each code is written as a single byte by toBytes and read back through fromState.
	 */
	public enum State {
		NORMAL(0),
		DELETED(1),
		REMOVED(2),
		REFRESH(3),
		METADATA(4);

		private byte state;

		private State(int state) {
			this.state = (byte) state;
		}

		public byte state() {
			return state;
		}

		public static State fromState(byte state) {

			if (state == NORMAL.state()) {
				return NORMAL;
			} else if (state == DELETED.state()) {
				return DELETED;
			} else if (state == REMOVED.state()) {
				return REMOVED;
			} else if (state == REFRESH.state()) {
				return REFRESH;
			} else if (state == METADATA.state()) {
				return METADATA;
			}

			// An unknown code is not rejected; it is logged and treated as NORMAL.
			log.warn("Invalid FileTodoIndex.State! state=" + state);

			return NORMAL;
		}
	}

	public static FileTodoIndex newIndex(BackupFile bFile, boolean newFile, long sourceLen, long sourceLastMod,
										 boolean metadataOnly) {
		return new FileTodoIndex(bFile, newFile, metadataOnly ? State.METADATA : State.NORMAL, sourceLen, sourceLastMod);
	}

	public static FileTodoIndex newDeletedIndex(BackupFile bFile, long sourceLastMod) {
		return new FileTodoIndex(bFile, false, State.DELETED, 0, sourceLastMod);
	}

	public static FileTodoIndex newRemovedIndex(BackupFile bFile) {
		return new FileTodoIndex(bFile, false, State.REMOVED, 0, 0);
	}

	public static FileTodoIndex newRefreshIndex(BackupFile bFile, long sourceLen) {
		// A refresh entry's modified time is the moment it was created, not the source file's
		// time.
		return new FileTodoIndex(bFile, false, State.REFRESH, sourceLen, System.currentTimeMillis());
	}

	/**
	 * Only to be used by tests.
	 */
	public static FileTodoIndex newTestIndex(BackupFile bFile, boolean newFile, State state, long sourceLen,
											 long sourceLastMod) {
		return new FileTodoIndex(bFile, newFile, state, sourceLen, sourceLastMod);
	}

	private final boolean newFile;

	private final State state;

	// Modified time of the source file.
	private final long sourceLastMod;
	// Length of the source file; 0 for anything that is not a file.
	private final long sourceLength;

	private final BackupFile backupFile;

	FileTodoIndex(BackupFile backupFile, boolean newFile, State state, long sourceLength, long sourceLastMod) {
		this.backupFile = backupFile;
		this.newFile = newFile;
		this.state = state;

		// Anything that is not a file gets length 0, so its key length byte is always 0.
		this.sourceLength = backupFile.isFile() ? sourceLength : 0;
		this.sourceLastMod = sourceLastMod;
	}

	public void toBytes(ByteBuffer buf) {
		buf.put(com.renrilin.io.Byte.fromBoolean(newFile));
		buf.put(state.state());
		buf.putLong(sourceLength);
		buf.putLong(sourceLastMod);
		backupFile.toBytes(buf);
	}

	public BackupFile getBackupFile() {
		return backupFile;
	}

	public FileId getFileId() {
		return backupFile.getFileId();
	}

	public boolean isDirectory() {
		return backupFile.isDirectory();
	}

	public boolean isNewFile() {
		return newFile;
	}

	public boolean isStateSave() {
		return state == State.NORMAL;
	}

	public boolean isStateMetadataOnly() {
		return state == State.METADATA;
	}

	public boolean isStateDeleted() {
		return state == State.DELETED;
	}

	public boolean isStateRemoved() {
		return state == State.REMOVED;
	}

	public boolean isStateRefresh() {
		return state == State.REFRESH;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	public long getSourceLastMod() {
		return sourceLastMod;
	}

	public ByteArray getCompareKey() {
		return getCompareKey(sourceLastMod, sourceLength, getFileId());
	}

	/*
	 * Key layout: three bytes of inverted modified time bits (most significant first), one byte of length bits, then the
	 * file id.
	 */
	public static ByteArray getCompareKey(long sourceLastMod, long sourceLength, FileId id) {

		ByteBuffer buf = ByteBuffer.allocate(COMPARE_KEY_LEN);
		// With sourceLastMod 0x100000, only bit 20 is set, so the shifted value is 1.
		long tmpSourceLastMod = (sourceLastMod & hex000001FFFFF00000) >> 20;

		// Split the modified time bits into 7-bit groups, inverted.
		byte clockMS = (byte) (hex7f ^ (tmpSourceLastMod & hex7f));
		// Continuing that example, clockMS is 0x7f ^ 1 = 0x7e; the next two bytes come out as
		// 0x7f. A later time therefore gives smaller bytes.
		tmpSourceLastMod >>= 7;
		byte cloclSec = (byte) (hex7f ^ (tmpSourceLastMod & hex7f));
		tmpSourceLastMod >>= 7;
		// After two 7-bit shifts only 7 bits remain, so no extra mask is needed here.
		byte date = (byte) (hex7f ^ (tmpSourceLastMod));

		buf.put(date);
		buf.put(cloclSec);
		buf.put(clockMS);
		byte mod;

		// Length bits 17-23, capped at 0x7f.
		if (sourceLength == 0) {
			mod = (byte) 0;
		} else if (sourceLength >= hex00FE0000) {
			mod = hex7f;
		} else {
			// A length of 0x20000 gives 1; any non-zero length below 0x20000 gives 0, the same as
			// an empty file.
			mod = (byte) ((sourceLength & hex00FE0000) >> 17);
		}

		buf.put(mod);
		// The id array must be at most 16 bytes or the buffer overflows; a shorter id leaves
		// trailing zero bytes.
		buf.put(id.array());
		return new ByteArray(buf.array());
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("FileTodoIndex[");
		buffer.append("backupFile=").append(backupFile);
		buffer.append(", newFile=").append(newFile);
		buffer.append(", state=").append(state);
		buffer.append(", sourceLength=").append(sourceLength);
		buffer.append(", sourceLastMod=").append(sourceLastMod);
		buffer.append("]");
		return buffer.toString();
	}

}
