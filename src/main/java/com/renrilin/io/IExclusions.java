/*
 * Decides, one file at a time, whether that file is excluded.
 */
package com.renrilin.io;

import java.io.File;

public interface IExclusions {
	public boolean isExcluded(File f);
}
