package com.renrilin.io;

import java.io.File;

/**
 * Never blocks a copy; every destination and size count as fitting.
 */
public class NullFileCopierFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {
    @Override
    public boolean isFreeSpace(File destinationFile, long size) {
        return true;// default to there always being enough space
    }
}
