/*
 * Keeps a record file pre-filled with blank slots (every byte 0xFF), growing it by allocateSize
 * bytes at a time. numSlots counts the slots in the contents, and numRecords counts the leading
 * run of non-empty slots. Opening, truncating and each write add a block once numRecords reaches
 * numSlots. The record count is written into the header by fillHeader and read back from position
 * 0 on init, where it only sets the starting point of a scan of the slots.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AllocatedRecordFile extends RecordFile {
  private static final Logger log = LoggerFactory.getLogger(AllocatedRecordFile.class.getName());

  private static final long HEADER_SIZE = 8L;
  protected static final byte EMPTY_BYTE = (byte) 0xFF;

  private final byte[] emptyRecord;
  private final int allocateSize;
  private long numSlots;

  public AllocatedRecordFile(String path, int recordSize, int allocateSize, int headerSize) {
    super(path, recordSize, headerSize);
    // The header must hold the 8-byte record count. allocateSize must be a whole multiple of
    // recordSize, e.g. recordSize 16 and allocateSize 4096 give 256 slots per block.
    if (headerSize < HEADER_SIZE) throw new DebugRuntimeException("INVALID headerSize=" + headerSize + ", Must be at least " + HEADER_SIZE + 
        " bytes!" + ", path=" + path);
    if (allocateSize < recordSize || allocateSize % recordSize != 0) throw new DebugRuntimeException("INVALID allocateSize=" + allocateSize + ", recordSize=" + recordSize + ", path=" + path);
    this.allocateSize = allocateSize;
    this.emptyRecord = getEmptyRecord();
  }

  protected byte[] getEmptyRecord() {
    final byte[] empty = new byte[recordSize];
    for (int i = 0; i < empty.length; i++) {
      empty[i] = EMPTY_BYTE;
    }
    return empty;
  }

  @Override
  public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
    final IDataFile dataFile = super.open();
    allocate(true);
    return dataFile;
  }

  @Override
  protected void cleanup() {
    super.cleanup();
    try {
      // The header is saved after super.cleanup only while the file is still open. A failure is
      // logged, not thrown.
      if (isOpen()) saveHeader();
    }
    catch (IOException e) {
      log.warn("Exception writing numRecords to header! " + e + ", " + this);
    }
  }

  private long readNumRecordsFromHeader() throws IOException {
    return getLong(0L);
  }

  @Override
  protected synchronized void fillHeader() {
    super.fillHeader();
    headerBuffer.putLong(numRecords);
  }

  @Override
  protected void init() throws IOException {
    super.init();
    initNumSlots();
    initNumRecords();
  }

  private void initNumSlots() throws IOException {
    numSlots = getContentsSize() / recordSize;
  }

  /**
   * The stored count is only a hint. Outside 0..numSlots it becomes 0. The code scans back from
   * the hint to the last filled slot, then forward to the first empty one. Example: numSlots 10,
   * slots 0-5 filled, hint 8: the back scan stops at 5, the forward scan stops at 6, so numRecords
   * is 6 and the header is rewritten.
   */
  private void initNumRecords() throws IOException {
    long fromHeader = readNumRecordsFromHeader();
    
    long i;
    if (numSlots != 0) {
      if (fromHeader < 0 || fromHeader > numSlots) fromHeader = 0;
      
      for (i = fromHeader - 1; i >= 0; i--) {
        final ByteBuffer record = getRecord(i);
        if (!isEmpty(record)) break;
      }
      // If every slot below the hint is empty, or the hint is 0, the back scan ends at -1, so the
      // forward scan starts at slot 0.
      if (i < 0) i = 0;
      
      for (; i < numSlots; i++) {
        final ByteBuffer record = getRecord(i);
        if (isEmpty(record)) break;
      }
      numRecords = i;
    }
    else {
      numRecords = 0;
    }

    if (fromHeader != numRecords) {
      saveHeader();
    }
  }

  public int getAllocateSize() {
    return allocateSize;
  }

  public final long getNumSlots() {
    return numSlots;
  }

  /**
   * Runs only when every slot holds a record. It writes allocateSize/recordSize blank records from
   * numRecords on. With init, a full init recounts slots and records. Otherwise numRecords is set
   * back to its count before the blank writes, numSlots is recomputed and the header is saved.
   */
  private void allocate(final boolean init) throws IOException {
    if (numSlots == getNumRecords()) {
      final long start = System.currentTimeMillis();
      final int numAdditionalSlots = allocateSize / recordSize;
      final long startRecNum = getNumRecords();
      final long endRecNum = startRecNum + numAdditionalSlots;
      for (long recordNum = startRecNum; recordNum < endRecNum; recordNum++) {
        writeEmpty(recordNum);
      }
      if (init) {
        init();
      }
      else {
        confirmContentsSize();
        numRecords = startRecNum;
        initNumSlots();
        saveHeader();
      }
      log.info("Done allocating space. time(ms)=" + (System.currentTimeMillis() - start) + ", numAdditionalSlots=" + numAdditionalSlots + ", " + this);
    }
  }

  private void writeEmpty(final long recordNum) throws IOException {
    writeRecordBuffer.clear();
    writeRecordBuffer.put(emptyRecord);
    writeRecordBuffer.flip();
    writeRecordForRecordNumber(recordNum);
  }

  @Override
  public synchronized void truncate(final long size) throws IOException {
    super.truncate(size);
    allocate(true);
  }

  @Override
  public synchronized void write(final ByteBuffer src, final long position) throws IOException {
    super.write(src, position);
    // A write that fills the last slot triggers the next block.
    if (numSlots == getNumRecords()) allocate(false);
  }

  protected boolean isEmpty(final ByteBuffer record) {
    // Null counts as empty. Otherwise the remaining length must be one record and the buffer's
    // backing array must equal the 0xFF pattern.
    return (record == null) || (record.remaining() == recordSize && ByteArray.equals(emptyRecord, record.array()));
  }

  protected synchronized boolean containsRecordNumber(final long recordNum) throws IOException {
    // Out-of-range numbers return false without reading.
    if (recordNum < 0 || recordNum > numRecords) return false;
    final ByteBuffer record = getRecord(recordNum);
    return !isEmpty(record);
  }

  @Override
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(super.toString());
    buffer.append(", allocateSize = ").append(allocateSize);
    buffer.append(", numSlots = ").append(numSlots);
    buffer.append("]");
    return buffer.toString();
  }
}
