package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/*
    FileTodoSet is built of 4 separate files:
    1) actual FTS file
    2) stats header in actual FTS file
    3) Key Index
    4) FileId index
    
    Corrupt indexes may be rebuilt from the actual FTS and stats.
    
    Only one thread may access the FTS at a time. Concurrent access via multiple threads is NOT allowed.
    All file todos are produced in lexicographical order (by the key index).
*/
public final class FileTodoSet extends DataFile
{
    /**
     * Only one thread may use a set at a time; most methods are unsynchronized and share the
     * fixedBuf, writeBuffer and statsBuffer scratch buffers.
     */
    private static final Logger log = LoggerFactory.getLogger(FileTodoSet.class.getName());

    private final BplusTreeIndexFile keyIndex;
    private final BplusTreeIndexFile fileIdIndex;

    // newFile + state + sourceLength + sourceLastMod + fileId + parentFileId + type + pathLen
    private static final int FIXED_PORTION_SIZE = 53;
    /**
     * A record is deleted by overwriting its first (newFile) byte with this marker. The bytes stay
     * in the file, and reads and index rebuilds skip such records.
     */
    private static final byte REMOVED = (byte)-1;
    
    private static final String KEY_INDEX_EXT = "x";
    private static final String ID_INDEX_EXT = "i";
    /**
     * pathLen is stored as a short, so this is the largest length it can hold.
     */
    private static final short MAX_ENC_PATH_LEN = 32767;
    
    // performance
    private ByteBuffer writeBuffer = ByteBuffer.allocate(4 * 1024);
    private final ByteBuffer statsBuffer = ByteBuffer.allocate(StatsHeader.TOTAL_LEN);
    /**
     * Fixed record prefix is 1 newFile + 1 state + 8 length + 8 lastMod + 16 fileId + 16
     * parentFileId + 1 type + 2 pathLen = 53 bytes. The UTF-8 path bytes follow it.
     */
    private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

    /**
     * In-memory copies of the stats header. Every change is written straight back through
     * saveStats.
     */
    private int numTodos;
    private long numBytes;
    private long lastCommitTs;

    /**
     * When true, the next public access rebuilds both indexes by scanning the data file (see
     * buildIndexes).
     */
    private boolean reindex;

    public FileTodoSet(String pathname)
    {
        super(pathname);
        keyIndex = new BplusTreeIndexFile(super.getPath() + KEY_INDEX_EXT, 20);
        fileIdIndex = new BplusTreeIndexFile(super.getPath() + ID_INDEX_EXT, 16);
    }

    @Override
    public final synchronized FileTodoSet open() throws FileNotFoundException, FileLockException, IOException
    {
        // An index that fails to open, or contradicts the data file, does not fail the open. The
        // indexes are cleared or flagged and rebuilt lazily.
        if (!isOpen())
        {
            super.open();
            openCompareKeyIndex();
            openFileIdIndex();
        }
        return this;
    }
    
    private final void openCompareKeyIndex() throws IOException
    {
        try
        {
            keyIndex.open();
        }
        catch (Exception e)
        {
            log.warn("Exception while opening FTS.Key index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }
        
        // An empty data file with indexed keys means the index is stale. A file with records past
        // the header but an empty index means the index must be rebuilt.
        if (length() == 0 && keyIndex.firstKey() != null)
        {
            log.info("File is empty but the FTS.Key index has a key! Clearing indexes..." + this);
            clearIndexes();
        }
        else if (length() > StatsHeader.TOTAL_LEN && keyIndex.firstKey() == null)
        {
            log.trace("File has length but no FTS.Key first key, re-build indexes! " + this);
            reindex = true;
        }
    }
    
    private final void openFileIdIndex() throws IOException
    {
        try
        {
            fileIdIndex.open();
        }
        catch (Exception e)
        {
            log.warn("Exception while opening FTS.FileId! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }
        
        if (length() == 0 && fileIdIndex.firstKey() != null)
        {
            log.info("File is empty but the FTS.FileId has a key! Clearing indexes..." + this);
            clearIndexes();
        }
        else if (length() > StatsHeader.TOTAL_LEN && fileIdIndex.firstKey() == null)
        {
            log.trace("File has length but no FTS.FileId first key, re-build indexes! " + this);
            reindex = true;
        }
    }
    
    @Override
    public void truncate(long pos) throws IOException
    {
        super.truncate(pos);
    }

    @Override
    protected void init() throws IOException
    {
        super.init();
        // A new file gets a zeroed header first, so records always start at offset 12.
        if (super.getDataSize() == 0)
        {
            setStats(0, 0L);
        }
        assert super.getDataSize() >= StatsHeader.TOTAL_LEN : "Incomplete stats header! " + this;
        loadStats();
    }
    
    @Override
    protected void cleanup()
    {
        super.cleanup();
        keyIndex.close();
        fileIdIndex.close();
    }
    
    @Override
    public synchronized void clear() throws IOException
    {
        // Data and indexes are cleared together. clearIndexes sets reindex, so the next access
        // recomputes the stats from the emptied file.
        if (isOpen())
        {
            super.clear();
            clearIndexes();
        }
        else     // if closed then the stats cannot even be reset. so just delete all
        {
            log.debug("FileTodoSet is closed when clearing so delete the files. " + this);
            delete();
            keyIndex.delete();
            fileIdIndex.delete();
        }
    }
    
    private void clearIndexes() throws IOException
    {
        reindex = true;
        keyIndex.clear();
        fileIdIndex.clear();
    }
    
    @Override
    public boolean delete()
    {
        // Each delete is run separately so all three files are attempted even if one fails.
        boolean f = super.delete();
        boolean k = keyIndex.delete();
        boolean i = fileIdIndex.delete();
        return (f && k && i);
    }

    /**
     * add the passed in fileTodoIndex to this file todo set
     * 
     * @param fileTodoIndex
     *        file todo index to add
     * @throws IOException
     *         if an I/O error occurs.
     * @return the passed in file todo index if an equal one already exists, otherwise the
     *         replaced existing file todo index, or null if there was none.
     */
    public final FileTodoIndex addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException
    {
        buildIndexes();
        FileId fileId = fileTodoIndex.getFileId();
        ByteArray key = fileTodoIndex.getCompareKey();
        FileTodoIndex existing = getFileTodoIndexByFileId(fileId);
        if (existing != null)
        {
            // see if the old and the existing file todos are considered equal
            if (fileTodoIndex.getSourceLength() == existing.getSourceLength() && 
                (fileTodoIndex.isDirectory() ||
                 fileTodoIndex.getSourceLastMod() == existing.getSourceLastMod()) &&
                key.equals(existing.getCompareKey()))
            {
                return fileTodoIndex;
            }
            // the key has changed, so remove the existing so it can be re-added
            removeFileTodoIndex(fileId);
        }
        // Write new FileTodoIndex
        writeBuffer.clear();
        
        try
        {
            fileTodoIndex.toBytes(writeBuffer);
        }
        catch (BufferOverflowException e)
        {
            // Retries once at double capacity and keeps the larger buffer for later writes. A
            // record still too big after that throws.
            log.warn("Doubling FTS write buffer - current writeBuffer=" + writeBuffer + ", fileTodoIndex=" + fileTodoIndex);
            writeBuffer = ByteBuffer.allocate(writeBuffer.capacity() * 2);
            fileTodoIndex.toBytes(writeBuffer);
        }

        writeBuffer.flip();
        // Records are only ever appended at the end of the data, never written in place. Both
        // indexes map to this offset.
        long position = getDataSize();
        assert (position  >= StatsHeader.TOTAL_LEN) : "FTS index position not beyond the stats header! " + this;
        super.write(writeBuffer, position);

        // add index values
        boolean commit = shouldCommit();
        keyIndex.set(key, position, commit);
        fileIdIndex.set(fileId, position, commit);
        adjustStats(1, fileTodoIndex.getSourceLength());
        return existing;
    }
    
    // commit the indexes at most once every 2 seconds
    private final boolean shouldCommit()
    {
        boolean commit = false;
        
        // lastCommitTs starts at 0, so the first call always commits.
        long now = System.currentTimeMillis();
        if (now - lastCommitTs > 2000L)
        {
            lastCommitTs = now;
            commit = true;
        }
        
        return commit;
    }

    public final void commit() throws IOException
    {
        keyIndex.commit();
        fileIdIndex.commit();
    }
    
    /**
     * @return the file todo following the previous one in key order (the first one if previous is null),
     *         or null if there is none
     * @throws IOException
     */
    public final FileTodoIndex getNextFileTodo(FileTodoIndex previous) throws IOException
    {
        buildIndexes();
        FileTodoIndex todo;
        while (true)
        {
            ByteArray key;
            // Continues from the key after previous's compare key, so iteration follows key order.
            if (previous != null)
            {
                ByteArray prevKey = previous.getCompareKey();
                key = keyIndex.nextKey(prevKey);
            }
            else
            {
                key = keyIndex.firstKey();
            }
            
            if (key == null)
            {
                todo = null;
                break;
            }
            else
            {
                long position = keyIndex.getPosition(key);
                if (position > -1L)
                {
                    todo = getFileTodoIndexAtPosition(position);
                    // A key pointing at a record marked removed is dropped from the key index, and
                    // the loop moves to the next key.
                    if (todo != null)
                    {
                        break;
                    }
                    else
                    {
                        // remove the key if the todo doesn't exist anymore
                        keyIndex.removeKey(key);
                    }
                }
                else
                {
                    todo = null;
                    break;
                }
            }
        }
        return todo;
    }

    /**
     * remove the file todo specified by the fileId from this file todo set
     * @param fileId file id to remove
     * @return true if the fileId was in the file id index
     * @throws IOException if an I/O error occurs.
     */
    public final boolean removeFileTodoIndex(FileId fileId) throws IOException
    {
        buildIndexes();
        boolean removed = false;
        long position = fileIdIndex.getPosition(fileId);
        if (position > -1L)
        {
            // The compare key is rebuilt from the stored length and lastMod, because the caller
            // supplies only the fileId.
            boolean commit = shouldCommit();
            // mark the new file as removed
            fixedBuf.clear();
            super.get(fixedBuf, position);
            fixedBuf.flip();
            byte newFileByte = fixedBuf.get();

            // Must check if already removed before removing from index and adjusting stats!
            // If the record is already removed, then no point continuing!
            if (newFileByte != REMOVED)
            {
                fixedBuf.get();
                long sourceLength = fixedBuf.getLong();
                long sourceLastMod = fixedBuf.getLong();
                super.write(position, REMOVED);

                // remove from compare key index
                ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
                keyIndex.removeKey(key, commit);

                adjustStats(-1, -sourceLength);
            }
            else
            {
                log.warn("Already removed! fileId=" + fileId + ", " + this);
            }

            // remove from fileId index
            fileIdIndex.removeKey(fileId, commit);

            removed = true;
        }
        return removed;
    }

    public final boolean containsFileTodoIndex(FileId fileId) throws IOException
    {
        buildIndexes();
        long position = fileIdIndex.getPosition(fileId);
        return (position > -1L);
    }

    public final FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException
    {
        buildIndexes();
        return getFileTodoIndexByFileId(fileId);
    }
    
    private final FileTodoIndex getFileTodoIndexByFileId(FileId fileId) throws IOException
    {
        FileTodoIndex value = null;
        long position = fileIdIndex.getPosition(fileId);
        if (position > -1L)
        {
            value = getFileTodoIndexAtPosition(position);
        }
        return value;
    }

    private final FileTodoIndex getFileTodoIndexAtPosition(long position) throws IOException
    {
        try
        {
            fixedBuf.clear();
            super.get(fixedBuf, position);
            fixedBuf.flip();
            
            byte newFileByte = fixedBuf.get();
            // an entry was removed, so ignore this
            if (newFileByte == REMOVED)
            {
                return null;
            }
            boolean newFile = com.renrilin.io.Byte.toBoolean(newFileByte);
            FileTodoIndex.State state = FileTodoIndex.State.fromState(fixedBuf.get());
            
            long sourceLength = fixedBuf.getLong();
            long sourceLastMod = fixedBuf.getLong();
            FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            byte type = fixedBuf.get();

            short pathLen = fixedBuf.getShort();
            // A length outside 0..32767 means a corrupt record. It is reported as a DebugException
            // and lands in the catch-all below.
            if (pathLen < 0 || pathLen > MAX_ENC_PATH_LEN)
            {
                throw new DebugException("getFileTodoIndexAtPosition(): pathLen is INVALID pathLen=" + pathLen + ", position=" + position);
            }
            byte[] pathBytes = new byte[pathLen];

            // use the method that does not change the position
            super.get(pathBytes, position + FIXED_PORTION_SIZE);
            BackupFile backupFile = new BackupFile(fileId, parentFileId, type, Utf8.newString(pathBytes));
            return new FileTodoIndex(backupFile, newFile, state, sourceLength, sourceLastMod);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            clear();
            throw new RuntimeException("Unexpected Exception getting file todo index at position=" + position + ". FTS CLEARED! " + this + ", " + e, e);
        }
    }
    
    /*
     * Replaces this FTS and its indexes with copies of the other FTS files, then reopens
     * and takes over the other's stats.
     */
    public final void copyFromAnother(FileTodoSet another) throws IOException
    {
        File other = another.getPath();
        // Does nothing if the other set's data file does not exist.
        if (other.exists())
        {
            close();
            File thisOne = getPath();
            thisOne.delete();
            FileUtility.copyFile(other, thisOne);
            keyIndex.copyFromAnother(another.keyIndex);
            fileIdIndex.copyFromAnother(another.fileIdIndex);
            open();
            // The stats come from the other set's in-memory counts and overwrite the header in the
            // copied file.
            setStats(another.getNumTodos(), another.getNumSourceBytes());
        }
    }

    /** returns number of todos in this save set */
    public final int getNumTodos()
    {
        return numTodos;
    }

    /** returns number of source bytes in this save set */
    public final long getNumSourceBytes()
    {
        return numBytes;
    }

    private final void setStats(int numTodos, long numBytes) throws IOException
    {
        this.numTodos = numTodos;
        this.numBytes = numBytes;
        saveStats();
    }

    private final void adjustStats(int todoAdj, long bytesAdj) throws IOException
    {
        this.numTodos = this.numTodos + todoAdj;
        this.numBytes = this.numBytes + bytesAdj;
        saveStats();
    }
    
    private final void loadStats() throws IOException
    {
        statsBuffer.clear();
        super.get(statsBuffer, StatsHeader.NUM_TODOS_POS);
        statsBuffer.flip();
        this.numTodos = statsBuffer.getInt();
        this.numBytes = statsBuffer.getLong();
    }
    
    private final void saveStats() throws IOException
    {
        statsBuffer.clear();
        statsBuffer.putInt(this.numTodos);
        statsBuffer.putLong(this.numBytes);
        statsBuffer.flip();
        super.write(statsBuffer, StatsHeader.NUM_TODOS_POS);
    }
    
    public final class FileIdIterator implements IOIterator<FileId>
    {
        private final IOIterator<ByteArray> keyIter;
        
        public FileIdIterator(IOIterator<ByteArray> keyIter)
        {
            this.keyIter = keyIter;
        }

        public final boolean hasNext() throws IOException
        {
            return keyIter.hasNext();
        }
        
        public final FileId next() throws IOException
        {
            ByteArray key = keyIter.next();
            return new FileId(key.array());
        }
        
        /**
         * Only delegates to the index iterator. The data file, the key index and the stats are not
         * touched here.
         */
        public final void remove() throws IOException
        {
            keyIter.remove();
        }
    }
    
    /** Used to get the set of file todos in arbitrary order */
    public final IOIterator<FileId> fileIdIterator() throws IOException
    {
        buildIndexes();
        return new FileIdIterator(fileIdIndex.keyIterator());
    }
    
    public final int sizeOfKeyIndex() throws IOException
    {
        buildIndexes();
        return keyIndex.getNumberOfKeys();
    }
    
    public final int sizeOfFileIdIndex() throws IOException
    {
        buildIndexes();
        return fileIdIndex.getNumberOfKeys();
    }
    
    private final void buildIndexes() throws IOException
    {
        if (reindex)
        {
            // A rebuild needs the data file open.
            super.checkOpen();
            Stopwatch st = new Stopwatch();
            clearIndexes();
            long dataSize = getDataSize();
            log.debug("Start building FTS Index...dataSize=" + dataSize);
            try
            {
                int numTodos = 0;
                long numBytes = 0L;

                ByteBuffer fb = fixedBuf;
                short pathLen;
                // Walks the records back to back from offset 12, advancing by 53 + pathLen.
                // Removed records are still stepped over.
                for (long entryPos = StatsHeader.TOTAL_LEN; entryPos < getDataSize(); entryPos += (FIXED_PORTION_SIZE + pathLen))
                {
                    fb.clear();
                    super.get(fb, entryPos);

                    fb.flip();
                    byte newFile = fb.get();
                    fb.get();   // state
                    long sourceLength = fb.getLong();
                    long sourceLastMod = fb.getLong();
                    FileId fileId = new FileId(MD5Value.getMD5Bytes(fb));
                    
                    // skip the parent file id
                    fb.position(fb.position() + 16);
                    
                    fb.get();   // type
                    pathLen = fb.getShort();
                    if (pathLen < 0)
                    {
                        throw new DebugException("buildIndex(): pathLen is NEGATIVE pathLen=" + pathLen +
                                                 ", entryPos=" + entryPos);
                    }

                    // only add to index if the file is not marked for removal
                    if (newFile != REMOVED)
                    {
                        // add index values
                        ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
                        boolean commit = shouldCommit();
                        keyIndex.set(key, entryPos, commit);
                        fileIdIndex.set(fileId, entryPos, commit);
                        numTodos++;
                        numBytes += sourceLength;
                    }
                }
                
                // A final commit is needed because per-record commits are throttled.
                commit();
                // The header is recomputed from live records only, replacing whatever it held.
                setStats(numTodos, numBytes);
                reindex = false;
                log.debug("Done building FTS Index! time(ms)=" + st.stop() + ", " + this);
            }
            catch (IOException e)
            {
                // reindex stays true after an I/O failure, so the next access retries the rebuild.
                clearIndexes();
                throw e;
            }
            catch (Exception e)
            {
                clear();
                throw new RuntimeException("Unexpected Exception building FTS Index!  FTS CLEARED! " + this + ", " + e, e);
            }
        }
    }

    private interface StatsHeader 
    {
        int NUM_TODOS_SIZE = 4;
        int NUM_BYTES_SIZE = 8;

        // positions
        int NUM_TODOS_POS = 0;
        int NUM_BYTES_POS = NUM_TODOS_POS + NUM_TODOS_SIZE;

        /**
         * 0 + 4 + 8 = 12 bytes; records start at this offset.
         */
        int TOTAL_LEN = NUM_BYTES_POS + NUM_BYTES_SIZE;
    }

    /*
     * change of names to FileId and its index
     */
    public static void renameFiles(String oldName, String newName)
    {
        File old = new File(oldName);
        if (old.exists())
        {
            File fts = new File(newName);
            if (!fts.exists())
            {
                // rename main FTS
                log.info("Renaming FTS from " + old + " to " + fts);
                old.renameTo(fts);
                
                // rename file id index
                File oldIdIndex = new File(old + ID_INDEX_EXT);
                File idIndex = new File(fts + ID_INDEX_EXT);
                oldIdIndex.renameTo(idIndex);
                
                // rename compare key
                File oldKeyIndex = new File(old + KEY_INDEX_EXT);
                File keyIndex = new File(fts + KEY_INDEX_EXT);
                oldKeyIndex.renameTo(keyIndex);
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", numTodos = ").append(numTodos);
        buffer.append(", numBytes = ").append(numBytes);
        buffer.append(", lastCommitTs = ").append(lastCommitTs);
        buffer.append("]");
        return (buffer.toString());
    }
}
