package com.renrilin.backup.save;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import gnu.trove.list.array.TLongArrayList;

import java.util.Arrays;

/**
 * Encodes a new block list as plain blocks plus ranges copied from an old list. Block values must
 * be non-negative, because a negative value decodes as a range start.
 */
public final class BlockListUtility {

	private static final Logger log = LoggerFactory.getLogger(BlockListUtility.class.getName());

	/*
	 * A range instruction is only written when more than this many consecutive blocks match; shorter matches are written
	 * as plain blocks.
	 */
	private static final int MIN_RANGE_SIZE = 2;

	public static final long[] buildInstructions(long[] oldBlockList, long[] newBlockList)
		throws com.renrilin.io.ControlException {
		return buildInstructions(null, oldBlockList, newBlockList);
	}

	/*
	 * Compares the contents in the new block list to the old block list and builds a list of instructions so the new block
	 * list may be reconstructed from the old block list. A non-negative instruction is a block; a negative instruction is
	 * the start of a range (-oldIndex - 1) followed by the range length.
	 */
	public static final long[] buildInstructions(Control control, long[] oldBlockList, long[] newBlockList)
		throws com.renrilin.io.ControlException {

		// The same array is returned. Decoding it needs no old blocks, as long as it holds no
		// negative values.
		if (oldBlockList == null) {
			// Optimization: There are no old blocks, so the new blocks ARE instructions. No need to analyze anything.
			return newBlockList;
		}

		// Worked example: old [10,20,30,40] and new [5,20,30,40,7] give [5, -2, 3, 7]: block 5,
		// then 3 blocks from old index 1, then block 7.
		InstructionBuilder ib = new InstructionBuilder(control, oldBlockList, newBlockList);
		return ib.buildInstructions();
	}

	/*
	 * Builds a block list given the old block list and an encoded list of instructions from buildInstructions.
	 */
	public static final long[] buildBlockList(long[] oldBlockList, long[] instructions)
		throws com.renrilin.io.ControlException {
		return buildBlockList(null, oldBlockList, instructions);
	}

	/*
	 * Builds a block list given the old block list and an encoded list of instructions from buildInstructions.
	 */
	public static final long[] buildBlockList(Control control, long[] oldBlockList, long[] instructions)
		throws com.renrilin.io.ControlException {
		BlockListBuilder ib = new BlockListBuilder(control, oldBlockList, instructions);
		return ib.buildBlockList();
	}

	// =========================================================================
	// Instruction builder
	// =========================================================================

	private final static class InstructionBuilder {

		private final Control control;
		private final long[] oldBlockList;
		private final long[] newBlockList;
		private final TLongArrayList instructions = new TLongArrayList();

		// newIndex - index into new block list
		// oldIndex - index into old block list where the current match starts
		// oldStart - index into new block list where the current match starts
		// matchCount - number of consecutive blocks that match between old block list starting at oldIndex and
		// new block list starting at oldStart
		int newIndex = 0;
		int oldIndex = 0;
		int oldStart = -1;
		int matchCount = 0;

		public InstructionBuilder(Control control, long[] oldBlockList, long[] newBlockList) {
			this.control = control;
			this.oldBlockList = oldBlockList;
			this.newBlockList = newBlockList;
		}

		// Processes each block in newBlockList and attempts to extend a match against the old block list. When the match
		// can no longer be extended, the matched blocks are written as a range or as plain blocks.
		private final long[] buildInstructions() throws com.renrilin.io.ControlException {

			int i = 1;
			while (newIndex < newBlockList.length) {

				if (oldStart == -1) {
					// We aren't matching. Set the start index.
					oldStart = newIndex;
				}

				// When a match breaks, the pending match is written first. The block that broke it
				// is then retried as the start of a new match, through the newIndex decrement in
				// writeInstructions.
				if (match() == false) {
					// There was no match. Write out the instruction.
					writeInstructions();
				}
				if (control != null && i++ % 1000 == 0) { // Check for control every so often.
					control.check();
				}
				// keep scanning, continue
				newIndex++;
			}

			// We matched until the end. Write out the final instruction.
			writeInstructions();

			return instructions.toArray();
		}

		/*
		 * Looks for newBlockList[oldStart..newIndex] in oldBlockList, starting the search at oldIndex.
		 *
		 * Whenever it finds a match, it will set oldIndex to the start of that match and return true.
		 *
		 * The first match found is used and extended for as many consecutive blocks as possible, rather than searching all
		 * the possible ranges for the best one.
		 */
		private final boolean match() throws com.renrilin.io.ControlException {

			// 1. Find the length of the match from new index to old index we're interested in. Do this once, so we don't
			// recalc it in the inner for loop.
			int length = newIndex - oldStart + 1;

			int i = 1;
			// 2. Loop through from oldIndex, until there are not enough blocks to match our full new length.
			for (int index = oldIndex; oldBlockList.length - index >= length; index++) {

				// 3. Look for a match against the new blocks starting at oldStart.
				if (matchOldAndNew(index, oldStart, length)) {
					// A longer run may be found further on than the shorter one, so the start is
					// updated rather than kept.
					oldIndex = index;
					matchCount = length;
					return true;
				}

				if (control != null && i++ % 1000 == 0) { // Check for control every so often.
					control.check();
				}

			}
			// 4. No match found.
			return false;
		}

		/*
		 * Compares oldBlockList starting at oldIndex with newBlockList starting at newIndex for numBlocks blocks.
		 */
		private final boolean matchOldAndNew(int oldIndex, int newIndex, int numBlocks) {

			for (int i = 0; i < numBlocks; i++) {

				if (oldBlockList[oldIndex + i] != newBlockList[newIndex + i]) {
					return false;
				}
			}
			return true;
		}

		/*
		 * Writes out the instructions. This also resets our instruction build data back to default (ie, prepares for
		 * matching the next range.)
		 */
		private final void writeInstructions() {

			if (matchCount > 0) {
				// A run of 1 or 2 is cheaper as plain blocks, since a range always costs 2 longs.
				// A run of 3 saves one long.
				if (matchCount > MIN_RANGE_SIZE) { // Block Range
					writeRange();
				} else { // Block
					writeBlocks();
				}
				// At the final call this leaves newIndex at length - 1, which is harmless because
				// the loop has ended.
				newIndex--; // Back up 1, since we advance at the end of the while loop.
			} else if (newIndex < newBlockList.length) { // Block
				instructions.add(newBlockList[newIndex]);
			}

			reset();
		}

		private final void reset() {
			oldIndex = 0;
			oldStart = -1;
			matchCount = 0;
		}

		private final void writeBlocks() {

			for (int i = 0; i < matchCount; i++) {
				instructions.add(newBlockList[oldStart + i]); // Block
			}
		}

		private final void writeRange() {

			// Subtracting 1 keeps index 0 negative: 0 becomes -1 and 5 becomes -6.
			instructions.add(-oldIndex - 1); // Range start index
			instructions.add(matchCount); // Range length

			// debug, make sure it will unwrap properly
			if (oldIndex + matchCount > oldBlockList.length) {
				String msg =
					"Range instruction goes beyond length of list! - oldIndex=" + oldIndex + ", matchCount=" + matchCount
						+ ", oldBlockList=" + LangUtils.toString(oldBlockList) + ", newBlockList"
						+ LangUtils.toString(newBlockList) + ", newIndex=" + newIndex + ", matchStart=" + oldStart
						+ ", instructions=" + instructions;
				log.warn(msg, new com.renrilin.exception.DebugException(msg));
			}
		}

	}

	// ========================================================================
	// Block list builder
	// ========================================================================

	/*
	 * Rebuilds a block list from an old block list and the instructions made by buildInstructions.
	 */
	private final static class BlockListBuilder {

		private final Control control;
		private final long[] instructions;
		private final TLongArrayList blockList = new TLongArrayList();
		private final TLongArrayList oldBlocks;

		public BlockListBuilder(Control control, long[] oldBlockList, long[] instructions) {
			this.control = control;
			this.instructions = instructions;
			this.oldBlocks = oldBlockList == null ? new TLongArrayList() : new TLongArrayList(oldBlockList);
		}

		/*
		 * Applies each instruction in turn, copying plain blocks and expanding ranges from the old blocks.
		 */
		private final long[] buildBlockList() throws com.renrilin.io.ControlException {

			int oldStartIndex;
			// runCount = number of old blocks in a range.
			int runCount;

			int i = 0;
			while (i < instructions.length) {

				long instruction = instructions[i];
				if (instruction < 0) { // Block range
					// Inverse of the range encoding: -6 decodes to 5. The following instruction is
					// always the range length.
					oldStartIndex = (int) (-(instruction + 1));
					// This advances the instruction, as our loop will increment one more time.
					runCount = (int) instructions[++i];

					// Rethrown with the full instruction context, because an out-of-range index
					// means the instructions don't belong to this old list.
					try {
						addRange(oldStartIndex, runCount);
					} catch (RuntimeException e) {
						throw new DebugRuntimeException("DEBUG BlockListUtility.buildBlockList(): instructions.length="
							+ instructions.length + ", i=" + i + ", instruction=" + instruction + ", oldStartIndex="
							+ oldStartIndex + ", runCount=" + runCount + ", oldBlocks=" + oldBlocks + ", instructions="
							+ Arrays.toString(instructions) + ", blockList=" + blockList, e);
					}

				} else { // Block
					blockList.add(instruction);
				}
				// Uses the instruction index, so a check can be skipped when that index is
				// consumed as a range length.
				if (control != null && i % 1000 == 0) { // Check for control every so often.
					control.check();
				}
				// advance
				i++;
			}

			return blockList.toArray();
		}

		private final void addRange(int oldStartIndex, int runCount) {

			int i = 0;
			try {
				while (i < runCount) {
					blockList.add(oldBlocks.get(oldStartIndex + i));
					i++;
				}
			} catch (RuntimeException e) {
				throw new DebugRuntimeException("DEBUG BlockListUtility.addRange(): startIndex=" + oldStartIndex
					+ ", num=" + runCount + ", i=" + i, e);
			}

		}
	}
}
