package com.renrilin.io;

import java.io.File;

public interface FileCopierFreeSpaceCalculator {
	/** True when the volume of destinationFile has room for size more bytes. */
	public boolean isFreeSpace(File destinationFile, long size);
}
