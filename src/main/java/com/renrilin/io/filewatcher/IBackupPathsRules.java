package com.renrilin.io.filewatcher;

import java.io.File;

public interface IBackupPathsRules {
	/** True when a backup set selects the file. */
	public boolean isSelected(File file);
}
