/*
 * BlockManifest maps consecutive block numbers to fixed-size records, where record n holds block
 * initialBlockNumber + n and stores an 8-byte bdf position and a 1-byte state. New blocks are
 * appended strictly in sequence: fillRecord loads the shared writeRecordBuffer, then
 * addBlockRecord(long) checks the number and writes that buffer at the end. addExistingBlockRecord
 * is more tolerant: it fills gaps with removed records and counts and skips numbers at or below
 * the last one. Removal overwrites both fields with -2 in place, so record numbers never shift.
 * Reduction marks records with a keep state, then removeReductionBlocks removes the rest.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.AllocatedRecordFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/*
BMF = BlockManifest
BlockManifest holds one fixed-size record per block number.
*/
public class BlockManifest extends AllocatedRecordFile implements IBlockManifest
{

	// -------------------------------------------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------------------------------------------

	private final static Logger log = LoggerFactory.getLogger(BlockManifest.class.getName());
	private final static String CSV_EXT = ".csv";

	// blockRecord.
	// Each record holds the bdfPosition and the state of a block.
	// state is also used to mark BMF records as part of the reduction process.
	//
	
	private static final int BDF_POSITION_SIZE = 8;
	private static final int STATE_SIZE = 1;
	
	/**
	 * Each record is 9 bytes: the bdf position at offset 0 and the state byte at offset 8.
	 */
	public static final int RECORD_SIZE = BDF_POSITION_SIZE + STATE_SIZE;

	private static final int BDF_POS_COL = 0;
	private static final int STATE_COL = BDF_POS_COL + BDF_POSITION_SIZE;

	// bmf file header
	//
	public static final int BMF_HEADER_SIZE = 256;
	/**
	 * Passed to AllocatedRecordFile as its allocation size by the public constructor.
	 */
	private static final int ALLOCATE_SIZE = 90000;

	// Upper limit on the number of records, to catch runaway block numbers before the
	//   index file grows very large.
	static final long MAX_NUMBER_OF_RECORDS = 165000000L;		// 165M records, about 1.5GB bmf file size


	// -------------------------------------------------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------------------------------------------------

	private final long initialBlockNumber; 
	/**
	 * Told the block number after each successful removeBlockForRecordNumber; it may be null, and
	 * then nothing is notified.
	 */
	private IBlockManifestHandler handler;

	// num records skipped. recover from corrupt manifest
	private long numSkipped;




	// -------------------------------------------------------------------------------------------------------------
	// Constructors/Factory Methods
	// -------------------------------------------------------------------------------------------------------------

	public BlockManifest(String path, long initialBlockNumber)
	{
		this(path, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
	}

	protected BlockManifest(String path, int allocateSize, int recordSize, long initialBlockNumber)
	{
		super(path, recordSize, allocateSize, BMF_HEADER_SIZE);
		this.initialBlockNumber = initialBlockNumber;
	}

	@Override
	protected void cleanup() 
	{
		super.cleanup();
		// Resets the skip counter whenever the base class cleans up, so toString reports only
		// skips since then.
		numSkipped = 0L;
	}

	// -------------------------------------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------------------------------------

	public long getNumSkipped() {return numSkipped;}

	public final long getInitialBlockNumber() {return initialBlockNumber;}

	public void setModifiedHandler(IBlockManifestHandler handler) {this.handler = handler;}

	public synchronized void reset() 
		throws IOException
	{
		init();
	}

	@Override
	protected void init() 
		throws IOException
	{ 
		super.init(); 
	}

	public synchronized void addBlockRecord(BlockRecord blockRecord)
		throws IOException
	{
		
		// legacy support.
		// add block number=0 if needed
		long blockNumber = blockRecord.getBlockNumber();
		// With initialBlockNumber 0, an empty manifest that first receives block 1 gets a removed
		// block 0 inserted as record 0. That lets block 1 land at record 1, where next-block
		// checking expects it. This runs before fillRecord because the nested add refills
		// writeRecordBuffer.
		if (blockNumber == 1L  
		  && !containsBlock(0L)
		  && getInitialBlockNumber() == 0) {
			addBlockRecord(newRemovedRecord(0L));
			log.info("Block number 0 added. " + this);
		}

		// Order matters: addBlockRecord(long) writes whatever writeRecordBuffer holds, so the
		// buffer must be filled first.
		fillRecord(blockRecord);
		addBlockRecord(blockNumber);
	}

	protected void fillRecord(BlockRecord blockRecord) 
	{
		// add record to end of bmf
		//
		writeRecordBuffer.clear();
		writeRecordBuffer.putLong(blockRecord.getBdfPosition());    // position in bdf
		writeRecordBuffer.put(blockRecord.getState());              // state
		// Flip so the following write reads exactly the 9 bytes just put, starting at position 0.
		writeRecordBuffer.flip();
	}

	public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException 
	{
		try {
			// fillGap throws SkipInvalid for a number at or below the last block; the record is
			// then dropped without writing, and the skip is counted in numSkipped.
			fillGap(blockRecord); 
			addBlockRecord(blockRecord); 
		}
		catch(SkipInvalid ignore) {}
	}



	
	/**
	 * Checked exception used only to abandon an add inside addExistingBlockRecord; it never
	 * escapes this class.
	 */
	private static final class SkipInvalid extends Exception
	{
		private static final long serialVersionUID = 6572713627074243121L;
	}

	

	private final void fillGap(BlockRecord blockRecord)
		throws SkipInvalid, IOException
	{
		long blockNumber = blockRecord.getBlockNumber();
		
		// corrupted manifest record
		// Block numbers that are not after the last block number are skipped,
		//  gaps are filled with removed records.
		//
		long lastBlockNumber = getLastBlockNum();
		// Example: with the last block at 10, an existing record for block 10 or 7 is logged and
		// skipped instead of failing the load.
		if (blockNumber <= lastBlockNumber)
		{
			log.warn("BMF-ERROR: INVALID EXISTING BLOCK NUMBER!!! Skipping! " + blockRecord
				+ ", lastBlockNumber=" + lastBlockNumber
				+ ", " + this);
			numSkipped++;
			throw new SkipInvalid();
		}

		// Example: last block 10 and block 14 gives diff 4. The loop adds removed records 11, 12
		// and 13, and the caller then appends 14.
		long diff = blockNumber - lastBlockNumber;
		if (diff > 1)	// block numbers skip, fill the gap
		{
			// Counts existing records plus the gap. It throws a runtime exception rather than
			// SkipInvalid, so it propagates out of addExistingBlockRecord.
			if (getNumRecords() + diff >= MAX_NUMBER_OF_RECORDS) {
				throw new BlockManifestRuntimeException("BMF-ERROR: MAX NUMBER OF RECORDS EXCEEDED!!! - blockNumber=" + blockNumber 
					+ ", lastBlockNumber=" + lastBlockNumber
					+ ", diff=" + diff 
					+ ", " + this); 
			}

			if (log.isTraceEnabled()) {
				log.trace("Filling block record gap - blockNumber=" + blockNumber 
					+ ", lastBlockNumber=" + lastBlockNumber
					+ ", diff=" + diff 
					+ ", " + this); 
			}

			// add missing block numbers
			//  in memory it goes lastBlockNumber+1 to blockNumber-1
			for (long i = 1; i < diff; ++i) {
				long removedBlockNumber = lastBlockNumber + i;
				addBlockRecord(newRemovedRecord(removedBlockNumber));
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	// Internal Methods
	// -------------------------------------------------------------------------------------------------------------

	protected BlockRecord newRemovedRecord(long blockNumber) 
		throws IOException
	{
		return BlockRecord.newRemovedBlock(blockNumber);
	}

	/**
	 * Sole path for appending a record. Three checks run in order: not below initialBlockNumber, 0
	 * only as the very first record, and exactly the next block number. Only then is the prepared
	 * buffer written.
	 */
	protected final void addBlockRecord(long blockNumber)
		throws IOException
	{

		// make sure block number is valid
		//
		if (blockNumber < initialBlockNumber)
		{
			throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER!!! TOO SMALL! - blockNumber=" + blockNumber 
				+ ", " + this);
		}

		// Allow this.
		// blockNumber=0 is allowed only as the first record (legacy support).
		//
		if (blockNumber < 1)
		{
			// allow 0 only if there are no records yet
			if (blockNumber != 0 || getNumRecords() != 0)
			{
				throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER!!! - blockNumber=" + blockNumber 
					+ ", " + this);
			}
			log.info("Allowing blockNumber=0 for legacy support. " + this);
		}

		// check for out of sequence block
		//
		if (blockNumber != getNextBlockNum())
		{
			throw new BlockManifestRuntimeException("BMF-ERROR: BLOCK OUT OF ORDER, INVALID!!! - blockNumber=" + blockNumber
				+ ", nextBlockNum=" + getNextBlockNum()
				+ ", " + this);
		}

		// Reaching here means blockNumber equals getNextBlockNum, so the new record number equals
		// the block number minus initialBlockNumber.
		super.writeRecordAtEnd();
	}

	public final synchronized boolean removeBlock(long blockNumber) 
		throws IOException
	{
		long recordNum = getRecordNumberFromBlockNumber(blockNumber);
		return removeBlockForRecordNumber(recordNum);
	}

	public final synchronized boolean removeBlockForRecordNumber(long recordNumber) 
		throws IOException
	{
		// remove returns false for a record number outside the file, and then no handler call is
		// made.
		boolean removed = remove(recordNumber);
		if (removed && handler != null) {
			handler.blockRemoved(getBlockNumberFromRecordNumber(recordNumber));
		}
		return removed;
	}


	protected boolean remove(long recordNum)
		throws IOException
	{
		if (recordNum >= 0 && recordNum < numRecords)
		{
			long recordPosition = getRecordPosition(recordNum);
			if (recordPosition > -1L)
			{
				writeRecordBuffer.clear();
				// -2 in both fields marks the record removed. The record stays in place, so later
				// block-to-record arithmetic is unaffected.
				writeRecordBuffer.putLong(-2L);					// Change bdf position to invalid = -2
				writeRecordBuffer.put((byte)-2);				// Change state to invalid
				writeRecordBuffer.flip();

				super.writeRecordAtPosition(recordPosition);
				return true;
			}
		}
		return false;
	}

	protected synchronized boolean setStateForRecordNumber(long recordNum, byte state)
		throws IOException
	{
		if (recordNum >= 0 && recordNum < numRecords)
		{
			long recordPosition = getRecordPosition(recordNum);
			if (recordPosition > -1L)
			{
				// Writes only the state byte at offset 8; the bdf position is left as it was.
				super.write(recordPosition + STATE_COL, state);
				return true;
			}
		}
		return false;
	}

	protected synchronized byte getStateForRecordNumber(long recordNum)
		throws IOException
	{
		if (recordNum >= 0 && recordNum < numRecords)
		{
			long recordPosition = getRecordPosition(recordNum);
			if (recordPosition > -1L)
			{
				return super.get(recordPosition + STATE_COL);
			}
		}
		// return something that is > -2.
		return 0;
	}


	synchronized boolean setBdfPostionForRecordNumber(long recordNum, long bdfPosition) 
		throws IOException
	{
		// Negative positions are refused here, since -2 is the value remove uses to mark a record
		// as removed.
		if (bdfPosition < 0L)
		{
			throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=" + bdfPosition 
				+ ", " + this);
		}

		if (recordNum >= 0 && recordNum < numRecords)
		{
			long recordPosition = getRecordPosition(recordNum);
			if (recordPosition > -1L)
			{
				super.writeLong(recordPosition + BDF_POS_COL, bdfPosition);
				return true;
			}
		}
		return false;
	}

	public final synchronized boolean containsBlock(long blockNumber) 
		throws IOException
	{
		return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber));
	}

	public BlockRecord getBlockRecordIndex(long blockNum) 
		throws IOException
	{
		// get the record number from the block number
		long recordNum = getRecordNumberFromBlockNumber(blockNum);
		if (recordNum >= 0 && recordNum < numRecords)
		{
			BlockRecord blockRecord = getBlockRecordForRecordNum(recordNum);
			// Guards against getBlockRecordForRecordNum returning a record for some other block
			// number.
			if (blockNum != blockRecord.getBlockNumber()) {
				throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED block record!"
						+ " blockNum=" + blockNum
						+ ", " + blockRecord
						+ ", " + this);
			}
			return blockRecord;
		}

		if (log.isTraceEnabled()) {
			log.trace("BlockNumber NOT FOUND, invalid record number"
					+ " blockNum=" + blockNum
					+ ", recordNum=" + recordNum
					+ ", " + this);
		}
		// Reached for block numbers below initialBlockNumber or past the last record.
		return null;
	}

	public final synchronized BlockRecord getBlockRecord(long blockNum) 
		throws IOException
	{
		return getBlockRecordIndex(blockNum);
	}

	public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) 
		throws IOException
	{
		if (recordNum >= 0 && recordNum < numRecords)
		{
			ByteBuffer record = getRecord(recordNum);
			long bdfPos = record.getLong();
			byte state = record.get();
			long blockNumber = getBlockNumberFromRecordNumber(recordNum); 
			return new BlockRecord(blockNumber, bdfPos, state);
		}
			
		throw new BlockManifestRuntimeException("BMF-ERROR: INVALID RECORD NUMBER recordNum=" + recordNum 
			+ ", " + this);
	}

	public final synchronized long verify(boolean deep, ProgressControl control)
		throws IOException
	{
		return BlockManifestVerify.verify(this, control);
	}

	public final synchronized void truncateAfterBlockNumber(long blockNumber) 
		throws IOException
	{
		// Keeps blockNumber itself. Example: with initialBlockNumber 100, truncating after 105
		// cuts from record 6, leaving blocks 100 to 105.
		super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber + 1));
	}

	// Gets the last block number added to the bmf file.
	// Removed records stay in the block manifest (just marked -2 in the data fields).
	// The next block number is really what you want to use when adding new blocks.
	// Returns initialBlockNumber - 1 if manifest is empty.
	public final synchronized long getLastBlockNum()
		throws IOException
	{
		// Example: with initialBlockNumber 100 and 3 records this gives 102; an empty manifest
		// gives 99.
		return initialBlockNumber + getNumRecords() - 1;
	}

	// Gets the next block number used by the block manifest.
	public final synchronized long getNextBlockNum()
		throws IOException
	{
		long lastBlockNum = getLastBlockNum();
		// A negative last block number, such as -1 for an empty manifest starting at 0, makes the
		// next block 0.
		if (lastBlockNum < 0)
			return 0;
		return lastBlockNum + 1;
	}

	protected final long getBlockNumberFromRecordNumber(long recordNumber)
	{
		return initialBlockNumber + recordNumber;
	}

	protected final long getRecordNumberFromBlockNumber(long blockNumber)
	{
		return blockNumber - initialBlockNumber;
	}

	public final synchronized long getNumberOfNonRemovedRecords() 
		throws IOException
	{
		// Reads every record one by one, so cost grows with the file size.
		int total = 0;
		for (long recordNum = 0; recordNum < numRecords; recordNum++)
		{
			BlockRecord block = getBlockRecordForRecordNum(recordNum);
			if (!block.isRemoved())
				total++;
		}
		return total;
	}

	public final synchronized byte[] generateChecksum() 
		throws IOException
	{
		return generateChecksum(getNumRecords());
	}


	private byte[] generateChecksum(long numRecords) 
		throws IOException
	{
		MD5 md5 = new MD5();
		populateChecksum(numRecords, md5);
		return md5.getValue();
	}

	public final void populateChecksum(MD5 md5)
		throws IOException
	{
		long numRecords = getNumRecords();
		populateChecksum(numRecords, md5);
	}

	private void populateChecksum(long numRecords, MD5 md5)
		throws IOException
	{
		for (long recordNum = 0; recordNum < numRecords; recordNum++)
		{
			ByteBuffer record = getRecord(recordNum);
			// Each record's backing array is fed in record order, so the digest changes if any
			// record or their order changes.
			md5.update(record.array());
		}
	}

	public final synchronized void dumpBMF(long timestamp)
		throws IOException
	{
		dumpBMF("." + timestamp + CSV_EXT);
	}

	public final synchronized void dumpBMF(String ext)
		throws IOException
	{
		// The file name is the manifest path with ext appended. Example: timestamp 1234 gives the
		// path followed by ".1234.csv".
		FileOutputStream out = new FileOutputStream(getPath() + ext);
		try {
			dumpBMF(null, out);
			out.flush();
		}
		finally {
			out.close();
		}
	}

	// put output to log - helpful for tracing, warning lots of output !!!
	public final synchronized void dumpBMFToLog()
		throws IOException
	{
		dumpBMF(log, null);
	}

	public final synchronized void dumpBMF(Logger logger, OutputStream out)
		throws IOException
	{
		log.info("Staring dumping BMF");
		Stopwatch st = new Stopwatch();
		long numRecords = getNumRecords();
		dumpHeader(logger, out);
		for (long i = 0; i < numRecords; ++i) {
			// Logs progress every 100000 records, including at record 0.
			if ((i % 100000) == 0) {
				log.info("... dumping BMF: " + i + "/" + numRecords);
			}
			dumpRecord(logger, out, i);
		}
		log.info("DONE dumping BMF " + st);
	}

	public void dumpHeader(Logger log, OutputStream out) 
		throws IOException
	{
		dump(log, out, "blockNumber,bdfPosition,state");
	}

	private void dumpRecord(Logger log, OutputStream out, long recordNum)
		throws IOException
	{
		BlockRecord block = getBlockRecordForRecordNum(recordNum);
		dump(log, out, block.toBMFRecordString());
	}

	protected final void dump(Logger log, OutputStream out, String line) 
		throws IOException
	{
		if (log != null) {
			log.info(line);
		}
		if (out != null) {
			// Writes one line per call, ending with "\n", using the platform default charset.
			out.write((line + "\n").getBytes());
		}
	}

	public synchronized void markAsKeep(long blockNumber, byte keepState) 
		throws IOException
	{
		long recordNum = getRecordNumberFromBlockNumber(blockNumber);
		// An out-of-range block number is ignored, because the false result of
		// setStateForRecordNumber is discarded.
		setStateForRecordNumber(recordNum, keepState);
	}

	public final synchronized long removeReductionBlocks(byte keepState, ProgressControl control) 
		throws IOException
	{
		long numRemoved = 0;
		long numRecords = getNumRecords();
		File path = getPath();
		Stopwatch st = new Stopwatch();
		log.info("Start marking BMF for reduction. numRecords=" + numRecords + ", keepState=" + keepState + "; " + path);
		
		for (long recordNum = 0; recordNum < numRecords; recordNum++)
		{
			// Counts one increment per record, whether or not the record is removed.
			control.increment();
			byte state = getStateForRecordNumber(recordNum);
			// State -2 means already removed, so those records are not counted again. Example:
			// with keepState 3, states 0 and 1 are removed and 3 is kept. This calls remove
			// directly, so the handler is not notified.
			if (state > -2 && state != keepState) {
				remove(recordNum);
				numRemoved++;
			}
			if ((recordNum % 100000) == 0 && recordNum > 0) {
				log.info("... marking BMF for reduction "
						+ recordNum + "/" + numRecords
						+ ", numRemoved=" + numRemoved 
						+ ", keepState=" + keepState
						+ "; " + path);
			}
		}
		
		log.info("DONE marking BMF for reduction. "
				+ "time(ms)=" + st.stop()
				+ ", numRemoved=" + numRemoved
				+ ", numRecords=" + numRecords 
				+ ", keepState=" + keepState 
				+ "; " + path);
		return numRemoved;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		buffer.append(", initialBlockNumber = ").append(initialBlockNumber);
		if (numSkipped > 0) 
			buffer.append(", numSkipped = ").append(numSkipped);
		// Closes the bracketed text, appending after the base class's toString output.
		buffer.append("]");
		return buffer.toString();
	}


	public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) 
		throws IOException
	{
		// allow tests to create unnatural manifests
		SystemProperties.getRequired("TESTING ONLY");
		fillRecord(blockRecord);
		// Writes the buffer that fillRecord just filled, at the record slot given by recordNum.
		super.writeRecordForRecordNumber(recordNum);
	}

}
