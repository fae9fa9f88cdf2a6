package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A specific file format contains:
 *
 * -- a file path
 * -- has a 'length'
 * -- can be canWrite() or only open as a read-only file
 * -- can be open()ed and close()ed and delete()ed
 * -- can be locked or unlocked
 *
 */
public interface IDataFile
{
    final static public String FORCE_FILE_CHANNEL_DURING_CLOSE = "com.renrilin.io.forceFileChannelDuringClose";
    
    public File getPath();

    /**
     * Lock failure is declared apart from the other IOExceptions, so callers can handle it on its
     * own.
     */
    public IDataFile open() throws FileNotFoundException, FileLockException, IOException;
    /**
     * A closed file is reported by throwing DataFileClosedException, not by returning a value.
     */
    public void checkOpen() throws DataFileClosedException;

    public boolean isLocked();
    public void close();
    public void clear() throws IOException;
    public boolean delete();

    public boolean exists();
    public long length();

    public boolean canWrite();
}
