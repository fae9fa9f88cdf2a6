package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.RecordFile;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a transaction log file, which is a binary file consisting of Transaction objects.
 */
public class TransactionLog extends RecordFile {

    private static final Logger log = LoggerFactory.getLogger(TransactionLog.class.getName());

    /**
     * Each record is fixed at 53 bytes: 1 type byte, a 16-byte tx checksum, an 8-byte timestamp, a
     * 16-byte file id and 12 bytes for the transaction's own fields. Changing any size moves every
     * later column and makes existing log files unreadable.
     */
    private static final int TX_TYPE_SIZE = 1;
    private static final int TX_MD5_SIZE = 16;
    private static final int TIMESTAMP_SIZE = 8;
    private static final int FILE_ID_SIZE = 16;
    public static final int CUSTOM_SIZE = 12;
    public static final int TX_RECORD_SIZE = TX_TYPE_SIZE + TX_MD5_SIZE + TIMESTAMP_SIZE + FILE_ID_SIZE + CUSTOM_SIZE;

    /**
     * Column offsets within a record are type 0, checksum 1, timestamp 17, file id 25 and custom
     * 41, with custom ending at byte 53.
     */
    private static final int TX_TYPE_COL = 0;
    private static final int TX_MD5_COL = TX_TYPE_COL + TX_TYPE_SIZE;
    private static final int TIMESTAMP_COL = TX_MD5_COL + TX_MD5_SIZE;
    private static final int FILE_ID_COL = TIMESTAMP_COL + TIMESTAMP_SIZE;
    static final int CUSTOM_COL = FILE_ID_COL + FILE_ID_SIZE;

    private static final String CSV_EXT = ".csv";

    /**
     * Cache of the newest non-removed transaction. Null means it must be found again by scanning,
     * so it is reset whenever the file is initialized or truncated.
     */
    private ITransaction lastTransaction;

    /**
     * Constructor.
     * 
     * @param path the path to the transaction log file.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public TransactionLog(String path) throws FileNotFoundException, IOException {
        super(path, TX_RECORD_SIZE);
    }

    /**
     * @see com.renrilin.io.RecordFile#init()
     */
    @Override
    protected void init() throws IOException {
        super.init();
        resetLastTx();
    }

    /**
     * Determines the number of records contained in this TL.
     */
    public synchronized long getNumRecords() {
        return super.getNumRecords();
    }

    /**
     * Cleans up this TL.
     */
    @Override
    protected void cleanup() {
        super.cleanup();
    }

    /**
     * Clears this TL, removing all records.
     */
    @Override
    public synchronized void clear() throws IOException {
        super.clear();
    }

    /**
     * Truncates this TL to the specified size, removing records.
     */
    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        resetLastTx();
    }

    /**
     * Resets this transaction log's reference to the last transaction.
     */
    public synchronized void resetLastTx() {
        lastTransaction = null;
    }

    /**
     * @return the last, non-removed transaction in this TL. <code>null</code> if there are no non-removed transactions
     *         in this TL.
     */
    public synchronized ITransaction getLastTransaction() throws IOException {
        // When no non-removed record exists the cache stays null, so every call repeats the full
        // backward scan.
        if (lastTransaction == null) {
            try {
                // use numRecords-1 because first record index is 0
                for (long recordNum = getNumRecords() - 1; recordNum >= 0; --recordNum) {
                    long position = getRecordPosition(recordNum);
                    ITransaction tx = getTransactionAtPosition(position);
                    if (!tx.isRemoved()) {
                        lastTransaction = tx;
                        break;
                    }
                }
            } catch (UnknownTransactionException e) {
                // An unreadable type code discards the whole log. The method then returns null
                // because the cache was never set.
                DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
                log.warn(d.getMessage(), d);
                clear();
            }
        }
        return lastTransaction;
    }

    /**
     * Commits the specified transaction to this TL. In addition, the transactions txChecksum is computed and set on the
     * transaction based on the checksum of the last transaction in the TL (see
     * {@link #generateTxChecksum(ITransaction, MD5Value)}).
     * 
     * @param tx
     * @throws IOException
     */
    public synchronized void commitTransaction(ITransaction tx) throws IOException {
        // compute and set tx checksum
        ITransaction lastTransaction = getLastTransaction();
        // The first transaction of an empty log is hashed without a predecessor, so each checksum
        // depends on the whole chain back to that first record.
        MD5Value txChecksum = generateTxChecksum(tx, (lastTransaction != null) ? lastTransaction.getTxChecksum() : null);
        // Set before writing because the checksum is stored in the record at column 1, where the
        // checksum search reads it back.
        tx.setTxChecksum(txChecksum);

        // add new transaction
        addTransaction(tx);
    }

    /**
     * Generates the checksum for a transaction. The checksum is a function of the previous transactions's checksum
     * (MD5(lastTxChecksum + txType + timestamp + fileId)).
     * 
     * @param tx
     * @param lastTxChecksum
     * @return a new tx checksum object.
     */
    public static MD5Value generateTxChecksum(ITransaction tx, MD5Value lastTxChecksum) {
        // The order and choice of inputs are part of the checksum. Changing either stops new
        // checksums from matching those already stored in logs.
        MD5 md5 = new MD5();
        if (lastTxChecksum != null) {
            md5.update(lastTxChecksum);
        }
        md5.update(tx.getTxType());
        // Only the low 32 bits of the timestamp are hashed, so timestamps that differ only above
        // those bits contribute identically.
        md5.update((int) tx.getTimestamp());
        md5.update(tx.getFileId());
        return new MD5Value(md5.getValue());
    }

    /**
     * Appends a transaction to the end of this TL file.
     * 
     * @param tx
     * @throws IOException
     */
    private synchronized void addTransaction(ITransaction tx) throws IOException {
        long position = getEmptyPosition();
        writeTransaction(tx, position);
        // The cache is updated only after the write returns, so a failed write leaves the previous
        // last transaction in place.
        lastTransaction = tx;
    }

    /**
     * Writes a transaction to this TL file.
     * 
     * @param tx
     * @param position
     * @throws IOException
     */
    private synchronized void writeTransaction(ITransaction tx, long position) throws IOException {
        ByteBuffer byteBuffer = tx.toByteBuffer();
        // The record must be exactly recordSize bytes from the buffer's position. Anything else is
        // rejected before writing, so the fixed-size layout cannot shift.
        if (byteBuffer.remaining() != recordSize) {
            throw new DebugRuntimeException("Invalid record size! tx=" + tx + ", byteBuffer=" + byteBuffer + ", "
                    + TransactionLog.this);
        }
        super.write(byteBuffer, position);
    }

    /**
     * Retrieves the file position of the transaction in this log with the specified tx checksum.
     * 
     * @param txChecksumToFind the tx checksum to find.
     * @return the position of the record in the file.
     * @throws IOException
     */
    private long getRecordPositionForTxChecksum(MD5Value txChecksumToFind) throws IOException {
        // Scans newest to oldest, reading only the 16 checksum bytes of each record, and removed
        // records are included. Returns -1 when nothing matches, including on an empty log. The
        // method is not synchronized itself, so callers must hold the lock.
        byte[] checksumToFind = txChecksumToFind.array();
        ByteBuffer buf = ByteBuffer.allocate(TX_MD5_SIZE);

        // use numRecords-1 because first record index is 0
        for (long recordNum = getNumRecords() - 1; recordNum >= 0; --recordNum) {
            // Resets the reused buffer so each read fills all 16 bytes from index 0.
            buf.clear();
            long position = getRecordPosition(recordNum);

            get(buf, position + TX_MD5_COL);

            if (ByteArray.equals(buf.array(), checksumToFind)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Retrieves all transactions in this log.
     * 
     * @return the retrieved transactions, never <code>null</code>.
     * @throws IOException
     */
    public synchronized ArrayList<Transaction> getTransactions() throws IOException {
        // Collected oldest first, with removed records skipped.
        ArrayList<Transaction> txs = new ArrayList<Transaction>();

        try {
            long numRecords = getNumRecords();
            for (long recordNum = 0; recordNum < numRecords; ++recordNum) {
                long position = getRecordPosition(recordNum);
                Transaction tx = getTransactionAtPosition(position);
                if (!tx.isRemoved()) {
                    txs.add(tx);
                }
            }
        } catch (UnknownTransactionException e) {
            // Any unknown type empties both the log and the result, so callers get nothing rather
            // than a partial list.
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            log.warn(d.getMessage(), d);
            clear();
            txs.clear();
        }

        return txs;
    }

    /**
     * Gets the transaction at the given position in this file.
     * 
     * @param position
     * @return a transaction, never <code>null</code>.
     * @throws UnknownTransactionException
     * @throws IOException
     */
    private Transaction getTransactionAtPosition(long position) throws UnknownTransactionException, IOException {
        return newInstance(getRecordAtPosition(position));
    }

    /**
     * Retrieves the first transaction in this log that matches the specified tx checksum.
     * 
     * @param txChecksumToFind the tx checksum to find.
     * @return the first transaction in this log that matches; or <code>null</code> if this log contains no transaction
     *         with matching tx checksum.
     */
    public synchronized ITransaction getMatchingTransaction(MD5Value txChecksumToFind) throws IOException {
        // Because the search runs from the end, the newest record wins when checksums are
        // duplicated, and that record may be a removed one.
        long pos = getRecordPositionForTxChecksum(txChecksumToFind);
        if (pos > -1) {
            try {
                return getTransactionAtPosition(pos);
            } catch (UnknownTransactionException e) {
                // The log is cleared and null is returned.
                DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
                log.warn(d.getMessage(), d);
                clear();
            }
        }

        return null;
    }

    /**
     * Rolls back transactions in this log after a specified point.
     * 
     * @param lastTxChecksum the last valid transaction checksum; all subsequent transactions will be rolled back.
     * @param rollbackHandler the rollback handler to be called initially and when rolling back each transaction.
     * @param batchSize the maximum number of transactions to rollback at one time.
     * @throws Exception
     */
    public synchronized void rollbackTransactionsAfterTxChecksum(MD5Value lastTxChecksum,
            IRollbackHandler rollbackHandler, int batchSize) throws Exception {
        int defaultSize = 100;
        ArrayList<ITransaction> txs = new ArrayList<ITransaction>(defaultSize);
        try {
            long position = getRecordPositionForTxChecksum(lastTxChecksum);
            if (position > -1) {
                long dataSize = super.getDataSize();
                // Counts every record after the match, removed ones included. For example, 10
                // records (dataSize 530) with the match at position 212 (record 4) give 318 / 53 -
                // 1 = 5, which are records 5 to 9.
                long numToRollback = ((dataSize - position) / getRecordSize()) - 1;
                // init is skipped when the checksum is not found, but the final rollback call
                // below still happens, with an empty list.
                rollbackHandler.init(numToRollback);

                // get the position of the next tx
                while ((position += getRecordSize()) < dataSize) {
                    Transaction tx = getTransactionAtPosition(position);
                    if (!tx.isRemoved()) {
                        txs.add(tx);

                        // With a batchSize of 0 or less, every transaction is handed over in its
                        // own batch.
                        if (txs.size() >= batchSize) {
                            rollbackHandler.rollback(txs, false);
                            txs = new ArrayList<ITransaction>(defaultSize);
                        }
                    }
                }
            }
        } catch (UnknownTransactionException e) {
            // Batches already handed over stay delivered. Only the pending batch is dropped, and
            // the handler still receives a final empty call.
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            log.warn(d.getMessage(), d);
            clear();
            txs = new ArrayList<ITransaction>(defaultSize);
        }

        // last list
        rollbackHandler.rollback(txs, true);
    }

    /**
     * The checksum of this TL is the tx checksum the last transaction in this TL or, if this TL is empty, the checksum
     * of an empty MD5.
     * 
     * @return the MD5 checksum of this TL, never <code>null</code>.
     */
    public synchronized MD5Value getChecksum() throws IOException {
        ITransaction lastTx = getLastTransaction();
        // An empty log, or one holding only removed records, yields the digest of no input.
        return (lastTx != null) ? lastTx.getTxChecksum() : new MD5Value(new MD5().getValue());
    }

    /**
     * Dump a TL with extension to file.
     * 
     * @param timestamp of the form ".<timestamp>.csv"
     */
    public synchronized void dumpTL(long timestamp) {
        // For example, timestamp 5 writes to the log path followed by ".5.csv".
        dumpTL("." + timestamp + CSV_EXT);
    }

    /**
     * Dump a TL with extension to file. This will overwrite the file if it exists.
     * 
     * @param ext the file extension of the form ".<ext>"
     */
    public synchronized void dumpTL(String ext) {
        // Any existing file is overwritten. I/O errors, on close too, are only printed, not rethrown.
        try (FileOutputStream out = new FileOutputStream(getPath() + ext)) {
            dumpTL(null, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Iterates through the TL and dumps elements to the given log at info level and/or writes them to the given output
     * stream.
     * 
     * @param log if non-null dump messages to this log.
     * @param out if non-null writes messages to this output stream.
     * @throws IOException
     */
    public synchronized void dumpTL(Logger log, OutputStream out) throws IOException {
        // Dumps every record in file order, removed ones included.
        try {
            dumpHeader(log, out);
            for (long i = 0; i < getNumRecords(); ++i) {
                dumpRecord(log, out, i);
            }
        } catch (UnknownTransactionException e) {
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            // Qualified because the parameter named log shadows the static logger and may be null.
            TransactionLog.log.warn(d.getMessage(), d);
            clear();
        }
    }

    /**
     * Dumps (prints) the column header row of the TL to given log and/or output stream.
     */
    private void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "txType,txMd5,timestamp,fileId,sourceLastMod,sourceLen,sourceMD5,fileType");
    }

    /**
     * Dumps a TL record to given log and/or output stream.
     * 
     * @param log the given log
     * @param out the given output streams
     * @param recordNum the record number of the TL
     * @throws IOException
     * @throws UnknownTransactionException
     */
    private void dumpRecord(Logger log, OutputStream out, long recordNum) throws UnknownTransactionException, IOException {
        Transaction tx = getTransactionAtPosition(getRecordPosition(recordNum));
        dump(log, out, tx.toTLRecordString());
    }

    /**
     * Writes the given string to the given log and/or output stream.
     * 
     * @param log the given log
     * @param out the given output streams
     * @param line the string to dump/print
     * @throws IOException
     */
    private void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            // Encoded with the platform default charset, one line per record, each ending in "\n".
            out.write((line + "\n").getBytes());
        }
    }

    /**
     * Instantiates a transaction object of the correct type using a byte buffer.
     * 
     * @param buf the buffer containing the transaction bytes
     * @return an instance of the correct transaction
     * @throws UnknownTransactionException
     */
    private Transaction newInstance(ByteBuffer buf) throws UnknownTransactionException {
        // The type is read from byte 0 and the buffer is then rewound, so each constructor parses
        // the whole record from the start.
        byte txType = buf.get();
        buf.rewind();
        // These codes are stored in existing files, so a code must never be renumbered or reused.
        switch (txType) {
            case 0: {
                return new VersionAdded(buf);
            }
            case 1: {
                return new FileTruncated(buf);
            }
            case 2: {
                return new VersionReductionPoint(buf);
            }
            case 3: {
                return new VersionReductionCompleted(buf);
            }
            case 4: {
                return new ManifestValidated(buf);
            }
            case 5: {
                return new BlockRemoved(buf);
            }
            case 6: {
                return new MissingParent(buf);
            }
            case 7: {
                return new VersionRemoved(buf);
            }
            case 8: {
                return new CorruptionDetected(buf);
            }
            case 9: {
                return new VersionReductionStarted(buf);
            }
            case 10: {
                return new FileRemoved(buf);
            }
            case 11: {
                return new FileRefresh(buf);
            }
        }
        // Callers respond to this by clearing the entire log.
        throw new UnknownTransactionException("Unknown txType=" + txType);
    }

    /**
     * This class represents an exception when an unknown transaction type is encountered.
     */
    public final static class UnknownTransactionException extends Exception {

        private static final long serialVersionUID = 1646636239187654220L;

        public UnknownTransactionException(String s) {
            super(s);
        }
    }

    /**
     * This interface provides hooks for a handling a rollback operation.
     */
    public interface IRollbackHandler {

        /**
         * This method is called before a rollback operation is to be performed.
         * 
         * @param numToRevert the number of transactions that will be rolled back.
         * @throws Exception
         */
        public void init(long numToRevert) throws Exception;

        /**
         * This method is called to perform the rollback of one or more transactions. The list of transactions is in
         * the order they appear in the log.
         * 
         * @param txs a list of transactions to rollback.
         * @param lastBatch true if this is the last batch of transactions
         * @throws Exception
         */
        public void rollback(List<ITransaction> txs, boolean lastBatch) throws Exception;
    }
}
