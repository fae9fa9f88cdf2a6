package com.renrilin.os.file;

import java.io.File;

/**
 * A Mac volume's root, shown by the volume's name instead of the name of its mount folder.
 */
public class MacRootRemotePath extends RemotePath {

    private static final long serialVersionUID = 1L;

    private final String volumeName;

    public MacRootRemotePath(final String volumeName, final File rootDir) {
        super(rootDir);
        this.volumeName = volumeName;
    }

    @Override
    public String getName() {
        return this.volumeName;
    }
}
