/*
 * Allows a copy only when the destination volume's free space strictly exceeds the size; an
 * unknown -1 fails.
 */
package com.renrilin.os;

import com.renrilin.io.FileCopierFreeSpaceCalculator;

import java.io.File;

public class VolumeFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

	public boolean isFreeSpace(File destinationFile, long size) {
		long freeSpace = DiskSpace.getFreeSpace(destinationFile);
		return freeSpace > size;
	}

}
