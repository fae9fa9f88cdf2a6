/*
 * Checks one BlockRecord against fixed limits and throws BadBlock for the first check it fails.
 * Removed records return at once. Otherwise the block number and state are checked, then source
 * length and type for a SourceBlock, then backup length and data file position for a BackupBlock.
 * BadBlock carries one flag per check, set through setters that return the exception itself, so
 * callers can read which check failed.
 */
package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

public class BlockConfirmation {
	private static final Logger log = LoggerFactory.getLogger(BlockConfirmation.class.getName());
	/**
	 * Both limits are inclusive. Lengths must lie in 1..MAX_BLOCK_LEN and positions in
	 * 0..MAX_BLOCK_POS.
	 */
	public static final int MAX_BLOCK_LEN = 5 * 1048576;
	public static final long MAX_BLOCK_POS = 0x4000000000000L;
	
	public static void confirmBlock(BlockRecord block, long recordNum, File path) throws IOException, BadBlock {
		if (block.isRemoved()) {
			return;
		}

		long blockNumber = block.getBlockNumber();
		// Block 0 is accepted only at record 0. For example, block 0 at record 5, or block -2 at
		// any record, throws with badBlockNum set.
		if (blockNumber < 1) {
			// special case, the first record is allowed to have block number 0
			if (blockNumber != 0 || recordNum != 0) {
				if (log.isTraceEnabled()) {
					log.trace("confirmBlock: WARNING> NEGATIVE block! " + block + "; " + path);
				}
				throw new BadBlock().setBadBlockNum(true);
			}
			log.info("confirmBlock: Skipping blockNumber 0 because it is the first record. " + path);
		}

		byte state = block.getState();
		// Only states 0, 1 and 2 pass. A value such as -3 sets badState.
		if (state < 0 || state > 2) {
			if (log.isTraceEnabled()) {
				log.trace("confirmBlock: WARNING> INVALID state! " + block + "; " + path);
			}
			throw new BadBlock().setBadState(true);
		}

		// The two instanceof tests are independent, so a record of both types goes through both
		// groups of checks.
		if (block instanceof SourceBlock) {
			SourceBlock sb = (SourceBlock) block;
			long srcLength = sb.getSourceLength();
			if (srcLength < 1 || srcLength > MAX_BLOCK_LEN) {
				if (log.isTraceEnabled()) {
					log.trace("confirmBlock: WARNING> INVALID block length block! " + block + "; " + path);
				}
				throw new BadBlock().setBadSourceLen(true);
			}

			byte type = sb.getType();
			// Type -1 and above pass; only values below -1 are rejected.
			if (type < -1) {
				if (log.isTraceEnabled()) {
					log.trace("confirmBlock: WARNING> INVALID type! " + block + "; " + path);
				}
				throw new BadBlock().setBadType(true);
			}
		}

		if (block instanceof BackupBlock) {
			BackupBlock bb = (BackupBlock)block;
			long backupLength = bb.getBackupLength();
			if (backupLength < 1 || backupLength > MAX_BLOCK_LEN) {
				if (log.isTraceEnabled()) {
					log.trace("confirmBlock: WARNING> INVALID block backup length! " + block);
				}
				throw new BadBlock().setBadBackupLen(true);
			}

			long backupPos = bb.getBdfPosition();
			if (backupPos < 0 || backupPos > MAX_BLOCK_POS) {
				if (log.isTraceEnabled()) {
					log.trace("confirmBlock: WARNING> INVALID data file position! " + block);
				}
				throw new BadBlock().setBadBackupPos(true);
			}
		}
	}

	/**
	 * confirmBlock sets exactly one flag per throw and never sets badBlockNumSequence. toString
	 * prints all seven flags.
	 */
	public static final class BadBlock extends Exception {
		private static final long serialVersionUID = 820706446851730397L;
		private boolean badBlockNum;
		private boolean badState;
		private boolean badType;
		private boolean badSourceLen;
		private boolean badBackupLen;
		private boolean badBackupPos;
		private boolean badBlockNumSequence;

		public boolean isBadBlockNum() {
			return badBlockNum;
		}

		public BadBlock setBadBlockNum(boolean badBlockNum) {
			this.badBlockNum = badBlockNum;
			return this;
		}

		public BadBlock setBadState(boolean badState) {
			this.badState = badState;
			return this;
		}

		public boolean isBadState() {
			return badState;
		}

		public boolean isBadType() {
			return badType;
		}

		public BadBlock setBadType(boolean badType) {
			this.badType = badType;
			return this;
		}

		public boolean isBadSourceLen() {
			return badSourceLen;
		}

		public BadBlock setBadSourceLen(boolean badSourceLen) {
			this.badSourceLen = badSourceLen;
			return this;
		}

		public boolean isBadBackupLen() {
			return badBackupLen;
		}

		public BadBlock setBadBackupLen(boolean badBackupLen) {
			this.badBackupLen = badBackupLen;
			return this;
		}

		public boolean isBadBackupPos() {
			return badBackupPos;
		}

		public BadBlock setBadBackupPos(boolean badBackupPos) {
			this.badBackupPos = badBackupPos;
			return this;
		}

		public boolean isBadBlockNumSequence() {
			return badBlockNumSequence;
		}

		public BadBlock setBadBlockNumSequence(boolean badBlockNumSequence) {
			this.badBlockNumSequence = badBlockNumSequence;
			return this;
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("BadBlock[");
			buffer.append("badBlockNum = ").append(this.badBlockNum);
			buffer.append(", badState = ").append(this.badState);
			buffer.append(", badType = ").append(this.badType);
			buffer.append(", badSourceLen = ").append(this.badSourceLen);
			buffer.append(", badBackupLen = ").append(this.badBackupLen);
			buffer.append(", badBackupPos = ").append(this.badBackupPos);
			buffer.append(", badBlockNumSequence = ").append(this.badBlockNumSequence);
			buffer.append("]");
			return buffer.toString();
		}
	}
}
