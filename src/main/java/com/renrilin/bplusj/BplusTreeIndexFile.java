package com.renrilin.bplusj;

import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import net.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue;
import net.sourceforge.BplusJ.BplusJ.BplusTreeException;
import net.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing;
import net.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import net.sourceforge.BplusJ.BplusJ.BufferFileException;

/**
 * A <code>BplusTreeIndexFile</code> represents an on-disk B+Tree index file. The index file maps
 * {@link ByteArray} keys to long values. It is used to map keys to file positions. The index file
 * is backed by a {@link BplusTreeLong}. This class is not thread-safe, it assumes the caller is
 * providing thread safety.
 * 
 */
// TEST insure proper behavior of implementation of BplusTree when file is deleted
public final class BplusTreeIndexFile {

    /**
     * Every warning here embeds toString(), which shows the path and key length.
     */
    private static final Logger log = LoggerFactory.getLogger(BplusTreeIndexFile.class.getName());

    /**
     * Only used when a new file is initialized. An existing file is opened without it.
     */
    private static final int NODE_SIZE = 32;

    /**
     * Applied on every init(), for both new and existing files.
     */
    private static final int NUM_NODES_IN_FIFO_CACHE = 1000;

    private String indexPath;
    private int keyLength;
    private BplusTreeLong index;
    private boolean recover;
    /**
     * Set while handleException runs. A nested call only logs a warning and returns without
     * throwing.
     */
    private boolean handlingException;

    /**
     * Constructs an <code>BplusTreeIndexFile</code> that stores the B+Tree index in
     * <code>path</code> -- the caller needs to ensure the file no longer exists for a new
     * index. The index will map keys to long values. Caller must call {@link #open()} before using
     * the index file.
     * 
     * @param path the path of the index file
     * @param keyLength the length of all keys in the index
     */
    public BplusTreeIndexFile(String path, int keyLength) {
        this.indexPath = path;
        this.keyLength = keyLength;
    }

    /**
     * Gets the complete path for the index file.
     * 
     * @return the index file path
     */
    public String getPath() {
        return indexPath;
    }

    /**
     * Opens the index file, initializing resources as necessary.
     * 
     * @throws IOException
     */
    public void open() throws IOException {
        try {
            init();

            // Handle recovery if necessary
            if (recover) {
                // The flag is cleared only after recovery succeeds. If recovery fails,
                // handleException runs instead and the flag stays set.
                recover(true);
                this.recover = false;
            }
        } catch (Throwable e) {
            // Open failures go through handleException. A corrupt file may be wiped and
            // BplusTreeCleared thrown; if the file is missing, open() returns normally.
            handleException("Exception opening", e);
        }
    }

    /**
     * Initializes the index, reusing the existing file content if there is any.
     * 
     * @throws Exception
     */
    protected void init() throws Exception {

        if (!isOpen()) {

            if (log.isTraceEnabled()) {
                log.trace("BplusTreeIndexFile: init() " + this);
            }

            File file = new File(indexPath);

            // "rw" mode creates the file when absent, so by the next line it exists and only its
            // length decides.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            boolean treeReady = false;

            try {
                // A file no longer than the header prefix is treated as new, not parsed. This includes
                // the zero-length file left by writeEmpty().
                if (file.exists() && (file.length() > net.sourceforge.BplusJ.BplusJ.BplusTreeLong.HEADERPREFIX.length)) {
                    index = net.sourceforge.BplusJ.BplusJ.BplusTreeLong.setupFromExistingStream(raf);
                } else {
                    index = net.sourceforge.BplusJ.BplusJ.BplusTreeLong.initializeInStream(raf, keyLength, NODE_SIZE);
                }
                treeReady = true;
            } finally {
                if (!treeReady) {
                    try {
                        raf.close();
                    } catch (IOException closeEx) {
                        log.warn("Exception closing index file " + this + ", " + closeEx, closeEx);
                    }
                }
            }

            index.setFootPrintLimit(NUM_NODES_IN_FIFO_CACHE);

        } else {
            if (log.isTraceEnabled()) {
                log.trace("BplusTreeIndexFile already open. " + this);
            }
        }
    }

    public boolean isOpen() {
        return this.index != null ? this.index.isOpen() : false;
    }

    /**
     * Closes this index. Does a commit and closes the underlying in-memory B+Tree. Ignores
     * Throwables encountered during clean up.
     */
    public void close() {

        // The field is nulled before commit and shutdown. If either throws, the instance still
        // reads as closed and a repeated close() does nothing.
        BplusTreeLong indexRef = index;

        if (indexRef != null) {
            index = null;

            if (indexRef.isOpen()) {

                if (log.isTraceEnabled()) {
                    log.trace("BplusTreeIndexFile: close() " + this);
                }

                // TODO what about all the objects currently created and pointing to this index? They
                // may throw NPEs...

                try {
                    indexRef.commit();
                } catch (StackOverflowError e) {
                    log.warn("StackOverflowError calling Commit() while closing! " + this + ", " + e);
                } catch (Throwable e) {
                    Throwable t = new DebugException("Exception calling Commit() while closing " + this + ", " + e, e);
                    log.warn(t.getMessage(), t);
                }

                // Shutdown is attempted even when the commit failed.
                try {
                    indexRef.shutdown();
                } catch (Throwable e) {
                    Throwable t = new DebugException("Exception calling Shutdown() while closing " + this + ", " + e, e);
                    log.warn(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Gets this <code>BplusTreeIndexFile</code>'s underlying {@link BplusTreeLong} index.
     * 
     * @return the <code>Long</code> keyed <code>BplusTreeLong</code>
     * @throws DataFileClosedException if the index is closed
     */
    private BplusTreeLong getIndex() throws DataFileClosedException {
        if (this.index != null) {
            return this.index;
        } else {
            throw new DataFileClosedException("BplusTreeIndexFile is closed! " + this);
        }
    }

    /**
     * Gets the length in bytes of this index.
     * 
     * @return the length in bytes
     */
    public long length() {
        // Reads the file on disk, so uncommitted changes are not counted. A missing file gives 0.
        File file = new File(indexPath);
        return file.length();
    }

    /**
     * Resets stored index content. Calling <code>clear()</code> is the same as calling
     * {@link #reset()}.
     * 
     * @throws IOException
     */
    public void clear() throws IOException {
        try {
            reset();
        } catch (Throwable e) {
            handleException("Exception clearing", e);
        }
    }

    /**
     * Resets stored index content.
     * 
     * @throws Exception
     */
    private void reset() throws Exception {
        // delete() closes the index first, and init() then builds an empty tree in a new file.
        this.delete();
        this.init();
    }

    /**
     * Deletes the index file (at the time of calling).
     */
    public boolean delete() {
        boolean ok = false;
        File idx = new File(indexPath);

        // Closed before deleting so the open RandomAccessFile no longer holds the file.
        this.close();

        try {
            // A file that is already missing counts as successfully deleted.
            ok = idx.exists() ? idx.delete() : true;
        } catch (Throwable e) {
            // unexpected I/O errors
            log.warn("Exception deleting files! " + this + ", " + e, e);
            ok = false;
        }

        // If deletion fails, the file is truncated to zero bytes so the next init() starts an
        // empty tree. The method still returns false.
        if (!ok) {
            log.warn("Failed to delete files.  Writing empty content.");
            if (idx.exists()) {
                writeEmpty(indexPath);
            }
        }

        return ok;
    }

    private void writeEmpty(String path) {
        try {
            FileUtility.writeBytes(path, new byte[0]);
        } catch (Throwable e) {
            log.warn("Exception writing empty content - path=" + path + ", " + e, e);
        }
    }

    /**
     * Removes a key from the index and commits the change.
     * 
     * @param key
     * @throws IOException
     */
    public void removeKey(ByteArray key) throws IOException {
        removeKey(key, true);
    }

    /**
     * Remove a key from the index. If <code>commit</code> is <code>true</code> then the index will
     * be committed. Setting <code>commit</code> to <code>false</code> is useful when iterating over
     * the keys and removing multiple keys.
     * 
     * @param key
     * @param commit
     * @throws IOException
     */
    public void removeKey(ByteArray key, boolean commit) throws IOException {
        try {
            getIndex().removeKey(key);
            // With commit false, the caller must call commit() later or the removal may be lost.
            if (commit) getIndex().commit();
        } catch (Throwable e) {
            handleException("Exception removing key", e);
        }
    }

    /**
     * Gets the first key of this index. This is useful for iterating over the keys in the index
     * using the {@link #nextKey(ByteArray)} method.
     * 
     * @return the first <code>ByteArray</code> key in the index
     * @throws IOException
     */
    public ByteArray firstKey() throws IOException {
        ByteArray key = null;
        try {
            // The key-walking loops treat null as the end. Null is also returned when
            // handleException swallows an error.
            key = getIndex().firstKey();
        } catch (Throwable e) {
            handleException("Exception getting first", e);
        }
        return key;
    }

    /**
     * Used to iterate over keys in the index. Caller passes in the current key and this method will
     * return the next key if possible.
     * 
     * @param afterThisKey the key to get the next key from
     * @return the next key
     * @throws IOException
     */
    public ByteArray nextKey(ByteArray afterThisKey) throws IOException {
        ByteArray key = null;
        try {
            key = getIndex().nextKey(afterThisKey);
        } catch (Throwable e) {
            handleException("Exception getting next", e);
        }
        return key;
    }

    /**
     * Checks whether a key is present in this index
     * 
     * @param key
     * @return
     * @throws IOException
     */
    public boolean containsKey(ByteArray key) throws IOException {
        boolean contains = false;
        try {
            contains = getIndex().containsKey(key);
        } catch (Throwable e) {
            handleException("Exception in containsKey", e);
        }
        return contains;
    }

    /**
     * Recover the index. If <code>correctErrors</code> is <code>true</code> then any keys that are
     * found not working will be deleted from the index. Otherwise the nature of the error is
     * printed only.
     * 
     * @param correctErrors
     * @throws IOException
     */
    public void recover(boolean correctErrors) throws IOException {
        try {
            getIndex().recover(correctErrors);
        } catch (Throwable e) {
            handleException("Exception recovering", e);
        }
    }

    // //////////////////////////////////
    // ITERATOR METHODS
    // //////////////////////////////////

    /**
     * Creates an iterator over the keys in this index.
     * 
     * @return
     */
    public IOIterator<ByteArray> keyIterator() {
        return new KeyIterator();
    }

    /**
     * Creates an iterator over the values in this index.
     * 
     * @return
     */
    public IOIterator<Long> valueIterator() {
        return new ValueIterator(new KeyIterator());
    }

    /**
     * Gets the number of keys in the index
     * 
     * @return number of keys in the index
     * @throws IOException
     */
    public int getNumberOfKeys() throws IOException {

        // Walks every key, so the cost grows with the index size. A swallowed error ends the count
        // early.
        int numKeys = 0;

        ByteArray key = firstKey();

        while (key != null) {
            numKeys++;
            key = nextKey(key);
        }

        return numKeys;
    }

    /**
     * Get all keys from index
     * 
     * @return
     * @throws IOException
     */
    public Collection<ByteArray> getKeys() throws IOException {

        // Loop through keys until iterator returns null

        List<ByteArray> keys = new ArrayList<ByteArray>();

        for (ByteArray key = firstKey(); key != null; key = nextKey(key)) {
            keys.add(key);
        }

        return keys;
    }

    /**
     * Returns a collection of all of the values in the index
     * 
     * @return Collection of all values in this index
     * @throws IOException if there is an I/O error while getting the key
     */
    public Collection<Object> getValues() throws IOException {

        ArrayList<Object> values = new ArrayList<Object>();

        for (ByteArray key = firstKey(); key != null; key = nextKey(key)) {
            // A key that disappears between nextKey and the lookup adds -1.
            Object value = getPosition(key);
            values.add(value);
        }

        return values;
    }

    // //////////////////////////////////
    // UTILITY METHODS
    // //////////////////////////////////

    /**
     * Handle exceptions. Reset file when necessary.
     * 
     * @param msg
     * @param e
     * @throws IOException
     */
    protected void handleException(String msg, Throwable e) throws IOException {

        // Handling rules: a missing key is ignored and a bad key value is logged. In both cases
        // the caller returns its default.
        if (!handlingException) {

            try {

                handlingException = true;

                msg += " " + this + ", " + e;

                boolean reset = false;

                // These two checks come before the BplusTreeException branch, so they are never
                // treated as corruption.
                if (e instanceof BplusTreeKeyMissing) {
                    return;
                }

                if (e instanceof BplusTreeBadKeyValue) {
                    log.warn(msg, e);
                    return;
                }

                // Buffer-file errors, B+Tree errors and stack overflows are treated as corruption.
                // The file is wiped and rebuilt empty.
                if (e instanceof BufferFileException) {
                    reset = true;
                }

                else if (e instanceof BplusTreeException) {
                    reset = true;
                }

                else if (e instanceof StackOverflowError) {
                    reset = true;
                }

                if (reset) {
                    log.warn("RESETTING BPlus file! " + msg);
                    try {
                        reset();
                    } catch (Exception e1) {
                        log.warn("Exception resetting BPlus file! " + this + ", " + e1, e1);
                    }

                    // Thrown even if the reset itself failed, so callers always learn the content
                    // is gone.
                    throw new BplusTreeCleared("" + getPath(), e);
                }

                else {

                    // Any other error is rethrown while the file exists. Once it is missing,
                    // callers get their default value: null, false or -1.
                    if (new File(indexPath).exists()) {
                        // Throw an exception to allow the client to choose how to handle this
                        // condition.
                        throw new DataFileIOException(msg, e);
                    } else {
                        // The file is missing.
                        // NOTE: For the time being we do not consider the missing file
                        // to be an error. The caller returns its default value and it is
                        // up to its caller to determine if this is an error.
                    }

                }

            } finally {
                // Cleared even when an exception is thrown, so the next failure is handled
                // normally.
                handlingException = false;
            }

        } else {
            log.warn("Already handling exception in BPlusTree!");
        }

    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode()).append("[ ");
        buffer.append("path = ").append(indexPath);
        buffer.append(", keyLength = ").append(keyLength);
        buffer.append("]");

        return buffer.toString();

    }

    /**
     * The iterator walks keys through firstKey()/nextKey() and holds no tree state, so it sees
     * changes made during iteration.
     */
    public class KeyIterator implements IOIterator<ByteArray> {

        private boolean hasFirst;
        private ByteArray key;

        /**
         * Each call advances the cursor, and next() only returns the current key. Calling
         * hasNext() twice skips a key.
         */
        public boolean hasNext() throws IOException {

            // hasFirst separates the first call from the state reached after the last key, when
            // key is null again.
            if ((key == null) && !hasFirst) {
                key = BplusTreeIndexFile.this.firstKey();
                hasFirst = true;
            } else {
                key = BplusTreeIndexFile.this.nextKey(key);
            }

            return (key != null);

        }

        public ByteArray next() throws IOException {
            if (key != null) {
                return key;
            } else {
                throw new NoSuchElementException("next(): No key " + this);
            }
        }

        public void remove() throws IOException {

            if (key != null) {
                // Removes the current key and commits immediately.
                BplusTreeIndexFile.this.removeKey(key);
            } else {
                throw new IllegalStateException("remove(): No key " + this);
            }

        }

    }

    public class ValueIterator implements IOIterator<Long> {

        private final KeyIterator keyIterator;

        public ValueIterator(KeyIterator keyIterator) {
            this.keyIterator = keyIterator;
        }

        public boolean hasNext() throws IOException {
            return keyIterator.hasNext();
        }

        public Long next() throws IOException {
            ByteArray key = keyIterator.next();
            // Returns -1 when the key vanished after hasNext().
            return BplusTreeIndexFile.this.getPosition(key);
        }

        public void remove() throws IOException {
            keyIterator.remove();
        }

    }

    /**
     * Make a copy of another index. Deletes whatever content currently exists in this index.
     * 
     * @param another
     * @throws IOException
     * @see com.renrilin.io.FileUtility#copyFile
     */
    public void copyFromAnother(BplusTreeIndexFile another) throws IOException {

        // Only the other file's bytes on disk are copied. If it is missing, this index is left
        // untouched.
        File otherIndex = new File(another.getPath());
        if (otherIndex.exists()) {

            // This index is closed by delete() and stays closed after the copy, so open() must be
            // called before use.
            delete();

            File index = new File(getPath());

            FileUtility.copyFile(otherIndex, index);

        } else {
            // TODO log that there is no index for the other bplus tree...
        }
    }

    /**
     * Gets the file position for the <code>key</code>.
     * 
     * @param key the key
     * @return the file position, or -1 if the key is missing
     * @throws IOException if an I/O error occurs
     */
    public long getPosition(ByteArray key) throws IOException {
        // -1 means a missing key. It is also returned when handleException swallows an error.
        long pos = -1;
        try {
            pos = getIndex().get(key);
        } catch (BplusTreeKeyMissing e) {
            // Do not handle exception here, the key is missing.
        } catch (Throwable e) {
            handleException("Exception getting", e);
        }
        return pos;
    }

    /**
     * See {@link #set(ByteArray, long, boolean)}. The write is committed.
     * 
     * @param key the key
     * @param pos the file position for the key
     * @throws IOException if an I/O error occurs
     */
    public void set(ByteArray key, long pos) throws IOException {
        set(key, pos, true);
    }

    /**
     * Set an entity in the Btree file. You must explicitly commit writes if you call this method
     * with <code>commit</code> equal to <code>false</code>.
     * 
     * @param key the key to set
     * @param pos file position to set (this is the value in the B+Tree key->file position tree)
     * @param commit indicates whether the write should be committed
     * @throws IOException if an I/O error occurs
     */
    public void set(ByteArray key, long pos, boolean commit) throws IOException {
        try {
            getIndex().set(key, pos);
            // With commit false, commit() must be called before close() or the write may be lost.
            if (commit) getIndex().commit();
        } catch (Throwable e) {
            handleException("Exception setting", e);
        }
    }

    /**
     * Commit writes to the B+Tree file. NOTE: this method is exposed to cause explicit commits to
     * occur. You MUST call this method after doing a {@link #set(ByteArray, long, boolean)} with
     * <code>commit</code> equal to <code>false</code> before closing the B+Tree file or changes may
     * be lost.
     */
    public void commit() throws IOException {
        try {
            // When closed this does nothing, rather than failing in getIndex().
            if (isOpen()) getIndex().commit();
        } catch (Throwable e) {
            handleException("Exception committing", e);
        }
    }

    /**
     * Aborts the uncommitted changes of the underlying B+Tree.
     */
    public void abort() throws IOException {
        try {
            // On a closed index, getIndex() throws here. That becomes a DataFileIOException while
            // the file exists.
            getIndex().abort();
        } catch (Throwable e) {
            handleException("Exception aborting", e);
        }
    }

}
