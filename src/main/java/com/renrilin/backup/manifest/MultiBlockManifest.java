/*
 * Presents one logical block manifest that is split across several sub-manifests. Each
 * sub-manifest lives in its own folder under the manifest path, and the folder is named by a
 * prefix plus the 19-digit block number where that sub-manifest starts. The pointers array holds
 * one Pointer per folder, sorted from the latest start to the earliest, and is guarded by
 * pointerMonitor. New records go to the latest sub-manifest, and another sub-manifest is started
 * when a record-count or block-gap limit is reached. Lookups by block number pick the sub-manifest
 * whose start is the greatest one not above that number, while overall record numbers are counted
 * from the earliest sub-manifest onward. open() only sets a flag, and each sub-manifest is opened
 * lazily on first use.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOUtil;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class will house multiple BlockManifest(s) objects. This class manages the blockmanifest and hides that detail
 * from users of this class.
 */
public abstract class MultiBlockManifest<T extends IBlockManifest> implements IBlockManifest
{
    private static final Logger log = LoggerFactory.getLogger(MultiBlockManifest.class.getName());
    /**
     * In temp mode this is put in front of the folder prefix. Because FolderFilter matches the
     * whole folder name, a temp instance sees only "~" folders and a normal instance sees only
     * folders without it.
     */
    private static final String TEMP_PREFIX = "~";
    private static final char PAD = '0';
    /**
     * Applies only to records added as existing ones: a gap larger than this between the new block
     * number and the latest sub-manifest's last block number starts another sub-manifest.
     */
    private static final int MAX_BLOCK_NUMBER_GAP = 10000;
    private final long id;
    private final String prefix;
    private final int prefixLen;
    private final String folderPattern;
    private final File manifestPath;
    /**
     * Kept so that sub-manifests created later by startAnotherBlockManifest or resetInitialPointer
     * get the same handler as the ones present when setModifiedHandler ran.
     */
    private IBlockManifestHandler handler;
    private final boolean tempMode;
    /**
     * Sorted descending by starting block number, so index 0 is the latest and the last index is
     * the earliest. The array is never edited in place: each change builds a new sorted array
     * under pointerMonitor, so a copy taken earlier stays a stable snapshot.
     */
    private Pointer[] pointers;
    /**
     * Lock for the pointers array. It is separate from the instance monitor that the synchronized
     * methods use, so unsynchronized readers such as close() and length() can still take a
     * consistent copy.
     */
    private final PointerMonitor pointerMonitor = new PointerMonitor();
    /**
     * Gate for Pointer.open: sub-manifests are opened only while this flag is true, and close()
     * clears it before closing them.
     */
    private boolean open;

    public MultiBlockManifest(String manifestPath, long id) {
        this(manifestPath, false, id);
    }
    
    /**
     * Building an instance already touches the disk. initPointers deletes folders that fail
     * isFolderValid and creates a block-0 folder when none are left. newPointer is called from
     * here, so subclass overrides run before the subclass constructor body.
     */
    public MultiBlockManifest(String manifestPath, boolean tempMode, long id) {
       this.id = id;
       this.tempMode = tempMode;
       this.manifestPath = new File(manifestPath);
        prefix = (tempMode ? TEMP_PREFIX : "") + "cpbf";
        prefixLen = prefix.length();
        // For example, a normal instance accepts a folder named "cpbf" followed by exactly 19
        // digits, and a temp instance accepts "~cpbf" followed by 19 digits.
        folderPattern = prefix + "\\d{19}";
        initPointers();
    }
    
    protected long getId() {
        return id;
    }

    /**
     * Rebuilds the pointers array from the folders on disk. The new pointers are not opened here;
     * that happens lazily through Pointer.open once open() has set the flag.
     */
    private void initPointers()
    {
        List<Pointer> list = new ArrayList<Pointer>();
        List<File> folders = getValidFolders();
        if (folders.size() > 0)
        {
            for (File folder : folders)
            {
                String name = folder.getName();
                try
                {
                    // Strips the prefix and parses the 19 digits, so "cpbf0000000000000012345"
                    // gives block number 12345. Nineteen digits can exceed Long.MAX_VALUE, which
                    // is how the NumberFormatException below can arise even though the filter only
                    // lets digits through.
                    long blockNumber = Long.valueOf(name.substring(prefixLen));
                    Pointer pointer = newPointer(blockNumber, folder.getPath());
                    list.add(pointer);
                }
                catch (NumberFormatException e)
                {
                    // A folder whose number cannot be parsed is skipped and left on disk, and it
                    // gets no pointer.
                    log.warn("Invalid block number for " + " folder " + folder + ", e=" + e + ", " + this);
                }
            }
        }
        else
        {
            // With no valid folder, a fresh sub-manifest starting at block 0 is created and
            // tagged, so the array always holds at least one pointer after this method.
            String folder = makeFolder(0L);
            Pointer pointer = newPointer(0L, folder);
            pointer.tagFolder(id);
            list.add(pointer);
        }
        setPointersArray(list);
    }

    /**
     * Returns a copy of the pointers array. This array is sorted in reverse order by block number. So, to retrieve
     * the latest block, the index is 0. Typically, yuu would call getOpenCopyOfPointers().
     * 
     * @return
     */
    protected final Pointer[] getCopyOfPointers()
    {
        // Only the array is copied; the Pointer objects are shared, so opening or closing one
        // through the copy affects the live instance.
        synchronized (pointerMonitor)
        {
           Pointer[] copy = new MultiBlockManifest.Pointer[pointers.length];
            System.arraycopy(pointers, 0, copy, 0, pointers.length);
            return copy;
        }
    }

    /**
     * Returns a copy of the pointers array and opens all the pointers.
     * 
     * @return
     * @throws IOException
     */
    protected final Pointer[] getOpenCopyOfPointers() throws IOException
    {
        // The copy is taken under the lock, but each open happens outside it. Pointer.open does
        // nothing while this manifest is closed, so the returned pointers are not guaranteed to be
        // open.
        Pointer[] copy = getCopyOfPointers();
        for (Pointer pointer : copy)
        {
            pointer.open();
        }
        return copy;
    }

    /**
     * Creates a new pointer.
     * 
     * @param blockNumber
     * @param folder
     * @return
     */
    protected abstract Pointer newPointer(long blockNumber, String folder);

    /**
     * Sorts the pointers and sets the pointers array.
     * 
     * @param list
     */
    private void setPointersArray(List<Pointer> list)
    {
        synchronized (pointerMonitor)
        {
            // compareTo orders by ascending block number, so the reversed sort gives a descending
            // array. For example, starts 0, 5000 and 200 become [5000, 200, 0].
            Collections.sort(list, Collections.reverseOrder());
            pointers = list.toArray(new MultiBlockManifest.Pointer[list.size()]);
        }
    }

    /**
     * Appends a pointer. This method will sort the pointers then set the pointers array.
     * 
     * @param newPointer
     */
    private void appendPointer(Pointer newPointer)
    {
        synchronized (pointerMonitor)
        {
            // Copies the current array plus the new pointer and re-sorts, so a new pointer with
            // the highest start becomes index 0, the latest.
            List<Pointer> list = new ArrayList<Pointer>(pointers.length + 1);
            for (int i = 0; i < pointers.length; i++)
            {
                list.add(pointers[i]);
            }
            list.add(newPointer);
            setPointersArray(list);
        }
    }

    /**
     * Removes a pointer from the pointers array.
     * 
     * @param pointerToRemove
     */
    private void removePointer(Pointer pointerToRemove)
    {
        synchronized (pointerMonitor)
        {
            List<Pointer> list = new ArrayList<Pointer>(pointers.length - 1);
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                // Removal matches by block number, not by identity, so every pointer sharing that
                // start is dropped.
                if (pointer.blockNumber != pointerToRemove.blockNumber)
                {
                    list.add(pointer);
                }
            }
            setPointersArray(list);
        }
    }

    /**
     * Returns a list of the block manifest folders.
     * 
     * @return
     */
    private List<File> getValidFolders()
    {
       List<File> validFolders = new ArrayList<File>();
        // listFiles returns null when the path is not a readable directory; that case is treated
        // like an empty directory, which makes initPointers create a block-0 folder.
        File[] folders = manifestPath.listFiles(new FolderFilter());
        if (folders != null && folders.length > 0)
        {
            for (int i = 0; i < folders.length; i++)
            {
               File folder = folders[i];
                if (isFolderValid(folder))
                {
                    validFolders.add(folder);
                }
                else
                {
                    // Folders that fail validation are deleted with everything in them during the
                    // scan, before any block number is parsed.
                    log.warn("Missing file(s) in folder! Removing folder! " + folder + ", " + this);
                    FileUtility.deleteAll(folder);
                }
            }
        }
        return validFolders;
    }

    /**
     * A folder counts as valid only if it holds a file named "cpbmf". Subclasses may override this
     * check, and it decides which folders survive every rescan.
     */
    protected boolean isFolderValid(File folder)
    {
       String path = folder.getPath();
       File bmfFile = new File(path + "/" + "cpbmf");
        return bmfFile.exists();
    }

    /**
     * Starts another block archive.
     * 
     * @throws IOException
     */
    protected final void startAnotherBlockManifest(long startingBlockNumber) throws IOException
    {
        // The order matters: the folder must exist before the sub-manifest is built in it, the
        // handler and tag go on before the pointer is published, and appendPointer makes it index
        // 0 so later adds target it. The open at the end is a no-op while this manifest is closed.
        String folder = makeFolder(startingBlockNumber);
        log.info("Starting another block manifest. " + folder + "; " + this);
        Pointer newPointer = newPointer(startingBlockNumber, folder);
        newPointer.blockManifest.setModifiedHandler(handler);
        newPointer.tagFolder(id);
        appendPointer(newPointer);
        newPointer.open();
    }

    /**
     * Removes a block manifest. This will close, delete, and remove the pointer.
     * 
     * @param pointer
     * @throws IOException 
     */
    protected final void removeBlockManifest(Pointer pointer) throws IOException
    {
        // Pointer.delete closes the sub-manifest before deleting its files and folder, and only
        // then is it dropped from the array.
        pointer.delete();
        removePointer(pointer);
        // If the last pointer was removed, the disk is rescanned, which creates a block-0 folder
        // when nothing valid remains, and the open flag is set so callers keep a usable manifest.
        if (getNumberOfPointers() == 0)
        {
            initPointers();
            open();
        }
    }

    /**
     * Returns earliest pointer. This pointer may or may not be opened.
     */
    protected final Pointer getEarliestPointer()
    {
        // The earliest pointer is the last element because the array is sorted descending.
        synchronized (pointerMonitor)
        {
            int len = pointers.length;
            return (len > 0) ? pointers[len - 1] : null;
        }
    }

    /**
     * Returns the latest pointer, and ensures that the pointer is opened.
     * 
     */
    protected final Pointer getOpenLatestPointer() throws IOException
    {
        // The pointer is read under the lock but opened after releasing it, so a slow open does
        // not block other threads that only read the array.
        Pointer result = null;
        synchronized (pointerMonitor)
        {
            int len = pointers.length;
            result = len > 0 ? pointers[0] : null;
        }
        if (result != null) result.open();
        return result;
    }
    
    /**
     * Returns a pointer given the block number, and ensures that the pointer is opened.
     * 
     */
    protected final Pointer getOpenPointer(long blockNumber) throws IOException
    {
        Pointer result = null;
        synchronized (pointerMonitor)
        {
            // Because the array is descending, the first pointer whose start is at or below
            // blockNumber is the one covering it. With starts [5000, 200, 0], block 350 resolves
            // to 200. A number below the earliest start finds nothing and gives null.
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                if (blockNumber >= pointer.blockNumber)
                {
                    result = pointer;
                    break;
                }
            }
        }
        if (result != null) result.open();
        return result;
    }

    /**
     * This code will destroy the existing BMF and create a brand new one starting on the initial block number
     * specified in the argument.
     */
    public final synchronized void resetInitialPointer(long initialBlockNumber) throws IOException
    {
        // _getNumRecords opens every sub-manifest to count their records, and any record at all
        // makes the reset illegal.
        if (_getNumRecords() > 0)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: resetInitialPointer(): INVALID!! RECORDS EXIST!! " + this);
        }
        // When the start already matches, nothing is deleted or recreated.
        if (initialBlockNumber == getInitialBlockNumber())
        {
            log.info("Same initial block number, skip resetting initial pointer. " + this);
            return;
        }
        log.info("Resetting initial pointer! - initialBlockNumber=" + initialBlockNumber);
        // Deletes every sub-manifest and its folder, but leaves the pointers array as it was;
        // reloadPointers below replaces the array.
        deletePointers();
        String folder = makeFolder(initialBlockNumber);
        Pointer newPointer = newPointer(initialBlockNumber, folder);
        newPointer.blockManifest.setModifiedHandler(handler);
        // The new pointer is never added to the array. It is opened and closed once, and then
        // reloadPointers finds its folder on disk. If isFolderValid rejects the folder at that
        // point, it is deleted and a block-0 folder is created instead.
        newPointer.open();
        newPointer.close();
        // Unlike startAnotherBlockManifest, this path does not call tagFolder, so the new folder
        // carries no id file.
        reloadPointers();
    }

    /**
     * Returns the initial block number for the earliest pointer.
     * 
     * @return
     */
    public final synchronized long getInitialBlockNumber()
    {
        // This only reads the array; no sub-manifest is opened.
        Pointer pointer = getEarliestPointer();
        if (pointer == null)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: getInitialBlockNum(): UNEXPECTED! Earliest pointer is NULL! " + this);
        }
        return pointer.blockNumber;
    }

    /**
     * Closes and reloads the pointers.
     * @throws IOException 
     */
    public final synchronized void reloadPointers() throws IOException
    {
        // Order: close() clears the flag and closes the old pointers, the rescan builds new ones,
        // and open() sets the flag again. The new pointers are opened on first use.
        close();
        initPointers();
        open();
    }

    /**
     * Applies the handler to every current sub-manifest and stores it for sub-manifests created
     * later.
     */
    public void setModifiedHandler(IBlockManifestHandler handler)
    {
        this.handler = handler;
        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            pointer.blockManifest.setModifiedHandler(handler);
        }
    }

    /**
     * No file is opened here; each sub-manifest opens on first access through Pointer.open, which
     * checks this flag.
     */
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException
    {
        open = true;
        return this;
    }

    /**
     * Clearing the flag first means that a Pointer.open racing with this close cannot reopen a
     * sub-manifest.
     */
    public void close()
    {
        open = false;
        Pointer[] copy = getCopyOfPointers();
        for (int i = 0; i < copy.length; i++)
        {
           Pointer pointer = copy[i];
            pointer.close();
        }
    }

    /**
     * Only the latest sub-manifest is checked, and it is opened first if needed. An IOException
     * from that open is reported as the manifest being closed.
     */
    public void checkOpen() throws DataFileClosedException
    {
        try
        {
           Pointer latestPointer = getOpenLatestPointer();
            if (latestPointer != null)
            {
                latestPointer.blockManifest.checkOpen();
            }
        }
        catch (IOException e)
        {
            throw new DataFileClosedException("IOException during checkOpen()! " + e + ", " + this);
        }
    }

    /**
     * After deleting, the rescan finds no valid folders unless some survived, so the manifest
     * usually restarts with a single empty block-0 sub-manifest.
     */
    public synchronized void clear() throws IOException
    {
        delete();
        reloadPointers();
    }

    public synchronized boolean delete()
    {
        return deletePointers();
    }

    /**
     * Deletes the files of every pointer without changing the array. Callers such as clear() and
     * resetInitialPointer reload afterwards.
     */
    protected boolean deletePointers()
    {
        boolean ok = true;
        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                // delete() is written first so the && does not skip it: every pointer is deleted
                // even after an earlier failure, and ok ends false if any delete failed.
                ok = pointer.delete() && ok;
            }
        }
        return ok;
    }

    /**
     * Logical AND across the sub-manifests; it is true when the array is empty, and after the
     * first false the short-circuit stops calling exists() on the rest. canWrite and isLocked
     * follow the same pattern.
     */
    public boolean exists()
    {
        boolean exists = true;
       Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            exists = exists && pointer.blockManifest.exists();
        }
        return exists;
    }

    public final File getPath()
    {
        return manifestPath;
    }

    /**
     * Calls reset on all the block manifests.
     */
    public synchronized void reset() throws IOException
    {
       Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            pointer.blockManifest.reset();
        }
    }

    /**
     * Sums the lengths reported by each sub-manifest without opening any of them.
     */
    public long length()
    {
        long length = 0;
       Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            length += pointer.blockManifest.length();
        }
        return length;
    }

    public final boolean canWrite()
    {
        boolean canWrite = true;
       Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            canWrite = canWrite && pointer.blockManifest.canWrite();
        }
        return canWrite;
    }

    /**
     * Removes records from the newest end, walking from the latest sub-manifest toward the
     * earliest. Each sub-manifest is given the whole remaining count, and the count it had before
     * truncation is added to numRemoved. Example: latest has 30 records, the next has 100, and 50
     * are to be removed. The latest gets 50, empties and is removed, and numRemoved becomes 30.
     * The next gets 20, numRemoved becomes 130, and the loop stops.
     */
    public synchronized void truncateRecords(long numberToRemove) throws IOException
    {
        long numRemoved = 0;
        Pointer[] copy = getOpenCopyOfPointers();
        for (int i = 0; i < copy.length; i++)
        {
           Pointer pointer = copy[i];
            long numRecords = pointer.blockManifest.getNumRecords();
           long numToRemoveInThisFile = numberToRemove - numRemoved;
            pointer.blockManifest.truncateRecords(numToRemoveInThisFile);
            // A sub-manifest left empty is removed unless it starts at block 0, so the block-0
            // sub-manifest survives even when empty.
            if (pointer.blockNumber > 0 && pointer.blockManifest.getNumRecords() == 0)
            {
                removeBlockManifest(pointer);
            }
            numRemoved += numRecords;
            if (numRemoved >= numberToRemove)
            {
                break;
            }
        }
    }

    /**
     * With starts [5000, 200, 0] and blockNumber 300, the 5000 sub-manifest is removed entirely.
     * The 200 one is truncated after 300 if it holds that block, and the 0 one is truncated only
     * if its containsBlock reports block 300.
     */
    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            if (pointer.blockNumber > blockNumber)
            {
                removeBlockManifest(pointer);
            }
            else if (pointer.blockManifest.containsBlock(blockNumber))
            {
                pointer.blockManifest.truncateAfterBlockNumber(blockNumber);
            }
        }
    }

    public boolean isLocked()
    {
        boolean locked = true;
        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            locked = locked && pointer.blockManifest.isLocked();
        }
        return locked;
    }

    /**
     * A block below the earliest start has no pointer, so it is logged and reported as absent.
     */
    public synchronized boolean containsBlock(long blockNumber) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            return pointer.blockManifest.containsBlock(blockNumber);
        }
        else
        {
            logNullPointer("containsBlock(): blockNumber=" + blockNumber);
        }
        return false;
    }

    /**
     * Computes an MD5 checksum for the entire block manifest.
     */
    public synchronized byte[] generateChecksum() throws IOException
    {
        // The digest covers the sub-manifests in ascending start order, as populateChecksum feeds
        // them, so the same records split differently across folders may give a different
        // checksum.
        MD5 md5 = new MD5();
        populateChecksum(md5);
        return md5.getValue();
    }

    public void populateChecksum(MD5 md5) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        // Iterates from the end of the descending array, which means from the earliest
        // sub-manifest to the latest.
        for (int i = pointers.length - 1; i >= 0; i--)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.populateChecksum(md5);
        }
    }

    /**
     * Dumps every block manifest of this BMF.
     */
    public void dumpBMF(long timestamp) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.dumpBMF(timestamp);
        }
    }

    public void dumpBMF(String ext) throws IOException
    {
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            pointer.blockManifest.dumpBMF(ext);
        }
    }

    /**
     * Only the latest sub-manifest's header is written; nothing is written if there is no pointer.
     */
    public final void dumpHeader(Logger log, OutputStream out) throws IOException
    {
        Pointer pointer = getOpenLatestPointer();
        if (pointer != null)
        {
            pointer.blockManifest.dumpHeader(log, out);
        }
    }

    public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException
    {
        addBlockRecord(blockRecord, false);
    }

    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException
    {
        addBlockRecord(blockRecord, true);
    }

    /**
     * Adds a BlockRecord to the latest pointer, starting another pointer first when needed.
     * 
     * @throws IOException
     */
    private void addBlockRecord(BlockRecord blockRecord, boolean existing) throws IOException
    {
        // Records may only be appended at or above the start of the latest sub-manifest; a smaller
        // block number throws instead of going to an earlier one.
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Latest pointer is NULL during addBlockRecord()!" +
                                                    " blockRecord=" + blockRecord + ", " + this);
        }
        else if (blockRecord.getBlockNumber() < pointer.blockNumber)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER! Block number is smaller than latest block archive!" +
                                                    " blockRecord=" + blockRecord + ", pointer=" + pointer + ", " + this);
        }
        // When a limit is hit, a new sub-manifest starting at this record's block number is
        // created. The public add method is then called again, which re-reads the latest pointer,
        // now the new one, and applies the checks once more.
        if (shouldStartAnotherPointer(pointer, blockRecord, existing))
        {
            startAnotherBlockManifest(blockRecord.getBlockNumber());
            if (existing)
            {
                addExistingBlockRecord(blockRecord);
            }
            else
            {
                addBlockRecord(blockRecord);
            }
        }
        else
        {
            if (existing)
            {
                pointer.blockManifest.addExistingBlockRecord(blockRecord);
            }
            else
            {
                pointer.blockManifest.addBlockRecord(blockRecord);
            }
        }
    }

    /**
     * Returns true if another pointer should be started before adding the record. This method assumes the pointer is
     * open.
     */
    protected boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing) throws IOException
    {
        // An existing record starts a new sub-manifest on a block-number gap, and a new record
        // starts one on a record count; each check reads only the sub-manifest passed in.
        boolean reachedLimit;
        if (existing)
        {
            long blockNumber = blockRecord.getBlockNumber();
            long lastBlockNumber = pointer.blockManifest.getLastBlockNum();
            long gap = blockNumber - lastBlockNumber;
            // Example: last block 20000 and new block 30001 give a gap of 10001, which exceeds the
            // limit. New block 30000 gives a gap of exactly 10000 and stays in the same
            // sub-manifest.
            reachedLimit = gap > MAX_BLOCK_NUMBER_GAP;
            if (reachedLimit)
            {
                log.info("MAX GAP REACHED. Starting another BMF. blockNumber=" + blockNumber + 
                         ", lastBlockNumber=" + lastBlockNumber + ", gap=" + gap +
                         ", pointer=" + pointer + ", blockRecord=" + blockRecord + ", " + this);
            }
        }
        else
        {
            // A sub-manifest stops taking new records once it holds 165000000 records.
            reachedLimit = pointer.blockManifest.getNumRecords() >= 165000000L;
            if (reachedLimit)
            {
                log.info("Max number of BMF records reached. Starting another BMF. pointer=" + pointer +
                         ", blockRecord=" + blockRecord + ", " + this);
            }
        }
        return reachedLimit;
    }

    public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            return pointer.blockManifest.getBlockRecordIndex(blockNumber);
        }
        else
        {
            logNullPointer("getBlockRecordIndex(): blockNumber=" + blockNumber);
        }
        return null;
    }

    public synchronized BlockRecord getBlockRecord(long blockNumber) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            return pointer.blockManifest.getBlockRecord(blockNumber);
        }
        else
        {
            logNullPointer("getBlockRecord(): blockNumber=" + blockNumber);
        }
        return null;
    }

    /**
     * This method will determine which pointer (BlockManifest file) and record number within that pointer given an
     * overall record number. This method assumes that the pointers are open.
     */
    protected final RecordLocator findRecordNumber(long overallRecordNum) throws IOException
    {
        // Maps an overall record number by accumulating record counts from the earliest
        // sub-manifest. Each pointer is opened along the way while the lock is held.
        long start = 0;
        synchronized (pointerMonitor)
        {
            // walk pointers backwards in order to get to the greatest record number in all pointers
            for (int i = pointers.length - 1; i >= 0; i--)
            {
                Pointer pointer = pointers[i];
                pointer.open();
                long numRecords = pointer.blockManifest.getNumRecords();
                // Example: the earliest holds 100 records and the next holds 50. Overall 120 is
                // not below 100, so start becomes 100; 120 is below 150, so the result is the
                // second sub-manifest, local record 20.
                if (overallRecordNum < (start + numRecords))
                {
                   long recordNum = overallRecordNum - start;
                    return new RecordLocator(pointer, recordNum);
                }
                else
                {
                    start += numRecords;
                }
            }
        }
        // Reached when overallRecordNum is at or beyond the total record count.
        throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to locate record num! overallRecordNum=" + overallRecordNum);
    }

    public synchronized BlockRecord getBlockRecordForRecordNum(long overallRecordNum) throws IOException
    {
       // Any number past the last record throws a runtime exception rather than returning null.
       RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBlockRecordForRecordNum(recordLocator.recordNumberInPointer);
    }

    public synchronized long getLastBlockNum() throws IOException
    {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: getLastBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        return pointer.blockManifest.getLastBlockNum();
    }

    public synchronized long getNextBlockNum() throws IOException
    {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: getNextBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        return pointer.blockManifest.getNextBlockNum();
    }

    /**
     * Returns the number of records for all pointers. This method will open all pointers.
     */
    public synchronized long getNumRecords() throws IOException
    {
        return _getNumRecords();
    }

    /**
     * The unsynchronized counterpart of getNumRecords, for use inside other synchronized methods
     * such as resetInitialPointer. It opens every sub-manifest while holding pointerMonitor.
     */
    protected long _getNumRecords() throws IOException
    {
        long numRecords = 0;
        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
                Pointer pointer = pointers[i];
                pointer.open();
                numRecords += pointer.blockManifest.getNumRecords();
            }
        }
        return numRecords;
    }

    /**
     * Like the record count, this opens each sub-manifest under pointerMonitor and sums their
     * slots.
     */
    public final synchronized long getNumSlots() throws IOException
    {
        long numSlots = 0;
        synchronized (pointerMonitor)
        {
            for (int i = 0; i < pointers.length; i++)
            {
               Pointer pointer = pointers[i];
                pointer.open();
                numSlots += pointer.blockManifest.getNumSlots();
            }
        }
        return numSlots;
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException
    {
        long total = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            total += pointer.blockManifest.getNumberOfNonRemovedRecords();
        }
        return total;
    }

    /**
     * A block number below every start finds no pointer and returns false after a warning.
     */
    public synchronized boolean removeBlock(long blockNumber) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            return pointer.blockManifest.removeBlock(blockNumber);
        }
        else
        {
            logNullPointer("removeBlock(): blockNumber=" + blockNumber);
        }
        return false;
    }

    /**
     * The overall record number is first mapped to a sub-manifest and a local record number by
     * findRecordNumber.
     */
    public synchronized boolean removeBlockForRecordNumber(long overallRecordNum) throws IOException
    {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.removeBlockForRecordNumber(recordLocator.recordNumberInPointer);
    }

    /**
     * Each sub-manifest is verified on its own first; then the overlap check between neighbours
     * runs. The return value adds the records removed by both steps.
     */
    public synchronized long verify(boolean deep, ProgressControl control) throws IOException
    {
        log.info("MBA: ===== Verifying blocks..." + this);
       Stopwatch st = new Stopwatch();
       long numRemoved = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
           Pointer pointer = pointers[i];
            numRemoved += pointer.blockManifest.verify(deep, control);
        }
       long numTruncated = verifyPointers(control);
        numRemoved += numTruncated;
        log.info("MBA: ===== DONE verifying blocks - time(ms)=" + st.stop() + ", numRemoved=" + numRemoved + ", " + this);
        return numRemoved;
    }

    /**
     * Ensures that the number of records in each pointer does not overlap the next (larger) pointer. Overlapping
     * records are truncated.
     * 
     * @return number of truncated records.
     * @throws IOException
     */
    public synchronized long verifyPointers(Control control) throws IOException
    {
        // Walks from the latest to the earliest sub-manifest, so previous is always the neighbour
        // with the next higher start. control.check() runs before each pointer.
        log.info("MBA: ===== Verifying pointers..." + this);
        Stopwatch st = new Stopwatch();
        long numTruncated = 0;
        Pointer previous = null;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            if (control != null) control.check();
            Pointer pointer = pointers[i];
            if (previous != null)
            {
                long numRecords = pointer.blockManifest.getNumRecords();
                // A sub-manifest may hold no more records than the block numbers between its start
                // and the next start. Example: start 100 with 60 records and next start 150 give
                // 160 - 150 = 10, so 10 records are cut.
                long diff = (pointer.blockNumber + numRecords) - previous.blockNumber;
                if (diff > 0)
                {
                    DebugException d = new DebugException("verifyPointers(): Invalid number of records in pointer! " +
                                                          " Truncating" +
                                                          " diff=" + diff + ", pointer=" + pointer + ", previous=" + previous +
                                                          ", " + this);
                    log.warn(d.getMessage(), d);
                    // The overlap is removed from the lower sub-manifest, never from the one with
                    // the higher start.
                    pointer.blockManifest.truncateRecords(diff);
                    numTruncated += diff;
                }
            }
            previous = pointer;
        }
        log.info("MBA: ===== DONE verifying pointers - time(ms)=" + st.stop() + ", numTruncated=" + numTruncated + ", " + this);
        if (numTruncated > 0)
        {
            logPointers();
        }
        return numTruncated;
    }

    /**
     * The block is routed to the sub-manifest covering it; a number below every start only
     * produces a warning.
     */
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException
    {
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null)
        {
            pointer.blockManifest.markAsKeep(blockNumber, keepState);
        }
        else
        {
            logNullPointer("markAsInUse(): blockNumber=" + blockNumber);
        }
    }

    /**
     * Runs the removal on each sub-manifest from latest to earliest and returns the summed count.
     */
    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException
    {
        log.info("MBA: ===== Removing reduction blocks..." + "keepState=" + keepState + ", " + this);
        Stopwatch st = new Stopwatch();
        long numRemoved = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++)
        {
            Pointer pointer = pointers[i];
            numRemoved += pointer.blockManifest.removeReductionBlocks(keepState, control);
        }
        log.info("MBA: ===== DONE removing reduction blocks - time(ms)=" + st.stop() + ", numRemoved=" + numRemoved + ", keepState=" + keepState + ", " + this);
        return numRemoved;
    }

    /**
     * The overall record number is mapped to a sub-manifest and a local index before writing, so
     * the write fails with a runtime exception past the last record.
     */
    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException
    {
       RecordLocator recordLocator = findRecordNumber(recordNum);
        recordLocator.pointer.blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordLocator.recordNumberInPointer);
    }

    /**
     * Creates the folder for a pointer and returns its path.
     * 
     */
    private String makeFolder(long blockNumber)
    {
       // Builds manifestPath + "/" + prefix + the block number, so a temp instance creates
       // "~"-prefixed folders. An existing directory is accepted, and the result is checked
       // afterwards rather than relying on mkdir.
       String path = getManifestPath(getFolderName(prefix, blockNumber));
       File dir = new File(path);
        FileUtility.mkdir(dir);
        if (dir.exists() == false || dir.isDirectory() == false)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: Failed to make block archive directory! " + dir +
                                                    ", exists=" + dir.exists() + ", isDir=" + dir.isDirectory() + ", " + this);
        }
        return path;
    }

    /**
     * Qualifies a folder path with the manifest path.
     * 
     * @param path
     * @return
     */
    protected final String getManifestPath(String path)
    {
        return manifestPath + "/" + path;
    }

    /**
     * Get a folder name for a given pointer block number.
     * 
     * @param blockNumber
     * @return
     */
    private final static String getFolderName(String prefix, long blockNumber)
    {
        // The width 19 and the '0' pad correspond to the 19 digits folderPattern expects; a name
        // with a different digit count would not be found by FolderFilter on the next scan.
        return prefix + Formatter.padString(String.valueOf(blockNumber), 19, PAD, true);
    }

    /**
     * Always uses the non-temp prefix, so it gives the permanent folder name whatever mode an
     * instance is in.
     */
    public final static String getFolderName(long blockNumber)
    {
        return getFolderName("cpbf", blockNumber);
    }

    protected final void logNullPointer(String msg)
    {
        log.warn("Pointer is NULL! " + msg + "; " + this);
    }

    /**
     * Counts pointers, including ones not yet opened.
     */
    public final int getNumberOfPointers()
    {
        synchronized (pointerMonitor)
        {
            return pointers.length;
        }
    }

    /**
     * Holds pointerMonitor for the whole listing, so the array cannot be replaced halfway through.
     */
    public final void logPointers()
    {
        synchronized (pointerMonitor)
        {
           log.info("== POINTERS == : " + this);
            for (int i = 0; i < pointers.length; i++)
            {
               Pointer pointer = pointers[i];
                log.info("" + pointer);
            }
        }
    }

    /**
     * Returns true if all the pointer folders were successfully renamed from temp-pointer folder mode to a real pointer
     * folder.
     * 
     * @throws IOException
     */
    public final synchronized boolean makeFoldersPermanent() throws IOException
    {
        // Only meaningful in temp mode; otherwise it warns and returns true without touching
        // anything. Each temp sub-manifest is closed, and then it is renamed to its permanent name
        // if it has records or deleted if it has none.
        boolean ok = true;
        if (tempMode)
        {
            log.info("Making temp folders permanent. " + this);
            synchronized (pointerMonitor)
            {
                logPointers();
                for (int i = 0; i < pointers.length; i++)
                {
                    Pointer pointer = pointers[i];
                    File tmp = new File(pointer.folder);
                    String folderName = tmp.getName();
                    if (folderName.startsWith(TEMP_PREFIX))
                    {
                        // The record count is read before close(), because the sub-manifest is
                        // closed right after and is then deleted or renamed.
                        long numRecords = pointer.blockManifest.getNumRecords();
                        pointer.close();
                        if (numRecords > 0)
                        {
                            // Drops the "~" from the folder name in the same parent directory, so
                            // "~cpbf..." becomes "cpbf..." with the same digits.
                            File real = new File(tmp.getParent() + "/" + folderName.substring(TEMP_PREFIX.length()));
                            if (real.exists())
                            {
                                log.info("Real file exists while making temp folder permanent, deleting real=" + real + ", " + this);
                                FileUtility.deleteAll(real);
                            }
                            // An existing permanent folder was deleted just above, so the rename
                            // replaces it. A failed rename is logged and makes the method return
                            // false, but the loop carries on with the other pointers.
                            boolean renamed = tmp.renameTo(real); // rename temp file to real
                            if (renamed == false)
                            {
                                log.warn("FAILED TO RENAME TEMP POINTER FOLDER! " + pointer + ", " + this);
                            }
                            ok = ok && renamed;
                        }
                        else
                        {
                            log.info("NO RECORDS IN TEMP POINTER, DELETE! " + pointer + ", " + this);
                            pointer.delete(); // just delete since no records
                        }
                    }
                    else
                    {
                        log.warn("Pointer doesn't start with " + TEMP_PREFIX + "! " + pointer + ", " + this);
                    }
                }
            }
            log.info("DONE making temp folders permanent. ok=" + ok + ", " + this);
        }
        else
        {
            log.warn("makeFoldersPermanent(): NOT IN TEMP MODE! " + this);
        }
        return ok;
    }

    /**
     * A manifest pointer contains info regarding the block archive.
     */
    protected final class Pointer implements Comparable<Pointer>
    {
        /**
         * Path of this sub-manifest's folder, as produced by makeFolder or found in the scan.
         */
        final String folder;
        final long blockNumber;
        final T blockManifest;
        /**
         * Tracks whether this sub-manifest has been opened through this pointer; it stays false
         * while the outer manifest is closed.
         */
        boolean pointerOpen;

        public Pointer(String folder, long blockNumber, T blockManifest) {
            this.folder = folder;
            this.blockNumber = blockNumber;
            this.blockManifest = blockManifest;
        }

        /**
         * Opens this pointer.
         * 
         * @throws IOException
         */
        protected void open() throws IOException
        {
            // Opens the sub-manifest only when the outer manifest is open and this pointer is not
            // yet open. If DataFile.open throws, pointerOpen stays false, so a later call tries
            // again.
            if (MultiBlockManifest.this.open && pointerOpen == false)
            {
                DataFile.open(blockManifest);
                pointerOpen = true;
            }
        }

        /**
         * Closes this pointer.
         */
        protected void close()
        {
            if (pointerOpen)
            {
                // The flag is cleared before DataFile.close, so the pointer counts as closed even
                // if the close fails.
                pointerOpen = false;
                DataFile.close(blockManifest);
            }
            else
            {
                if (log.isTraceEnabled()) log.trace("Pointer already closed. " + this);
            }
        }

        /**
         * Deletes the pointer file and block archive folder for this pointer.
         * 
         * @return
         */
        public boolean delete()
        {
            // Closes before deleting so that no open handle remains. The folder is removed only if
            // it is empty afterwards, and the result is false if either delete failed.
            this.close();
            boolean deleted = blockManifest.delete();
            File f = new File(folder);
            // A folder that still holds other files is kept, and that alone does not turn the
            // result to false.
            if (f.exists() && FileUtility.isEmptyDirectory(f))
            {
                deleted = f.delete() && deleted;
            }
            return deleted;
        }

        /**
         * Only for a positive id: writes a file named after the id into the folder, holding the
         * folder name built from the current prefix. A failure is only logged, and the stream is
         * closed in every case.
         */
        protected void tagFolder(long id)
        {
            // tag the pointer folder with a file named after the id
            if (id > 0)
            {
                String idPath = folder + "/" + id;
               FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream(idPath);
                    // Uses the current prefix, so in temp mode the stored name carries the "~"
                    // even after the folder is later made permanent.
                    out.write(getFolderName(prefix, blockNumber).getBytes());
                }
                catch (Exception e)
                {
                   log.warn("Failed to tag block folder! idPath=" + idPath);
                }
                finally
                {
                    IOUtil.close(out);
                }
            }
        }

        /**
         * This is the compare method that will be used for sorting pointers.
         * 
         * @param another a non-null pointer
         */
        public final int compareTo(Pointer another)
        {
            // Orders pointers by ascending start using comparisons rather than subtraction, so
            // widely separated block numbers cannot overflow. setPointersArray reverses this
            // order.
            long thisVal = this.blockNumber;
            long anotherVal = another.blockNumber;
            return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
            buffer.append("blockNumber = ").append(blockNumber);
            buffer.append(", pointerOpen = ").append(pointerOpen);
            buffer.append(", blockManifest = ").append(blockManifest);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Used for locating a record number in a pointer.
     */
    protected final class RecordLocator
    {
        /**
         * Together with the local record number, this identifies the sub-manifest that
         * findRecordNumber selected.
         */
        final Pointer pointer;
        final long recordNumberInPointer;

        public RecordLocator(Pointer pointer, long recordNumberInPointer) {
            this.pointer = pointer;
            this.recordNumberInPointer = recordNumberInPointer;
        }
    }

    /**
     * Accepts directories only, and only those whose full name matches folderPattern.
     */
    private final class FolderFilter implements FileFilter
    {
        public final boolean accept(File pathname)
        {
            String name = pathname.getName();
            // String.matches needs the whole name to match, so "cpbf" followed by 19 digits and a
            // suffix is rejected.
            return pathname.isDirectory() && name.matches(folderPattern);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("manifestPath = ").append(manifestPath);
        buffer.append(", open = ").append(open);
        // pointers is still null while the first initPointers scan runs, and the warnings logged
        // during that scan include this string.
        if (pointers != null) buffer.append(", #pointers = ").append(pointers.length);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * An empty class whose instance serves only as the lock guarding the pointers array, separate
     * from the instance monitor.
     */
    private static final class PointerMonitor
    {
    }
}
