package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A new block of a file, copied out of the read buffer, waiting to be compressed, encrypted and sent.
 */
public class BackupDataTask {

    private final FileTodo fileTodo;
    private final SharedMemoryBuffer sharedMem;
    private final SourceBlock sourceBlock;
    private final boolean specialData;

    public BackupDataTask(FileTodo fileTodo, SharedMemoryBuffer sharedMem, SourceBlock sourceBlock, boolean specialData) {
        this.fileTodo = fileTodo;
        this.sharedMem = sharedMem;
        this.sourceBlock = sourceBlock;
        this.specialData = specialData;
    }

    public FileTodo getFileTodo() {
        return fileTodo;
    }

    public SharedMemoryBuffer getSharedMem() {
        return sharedMem;
    }

    public SourceBlock getSourceBlock() {
        return sourceBlock;
    }

    /** Metadata or a symlink's target, not file content. */
    public boolean isSpecialData() {
        return specialData;
    }
}
