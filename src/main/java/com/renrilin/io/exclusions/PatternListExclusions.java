/*
 * Adapts an IPatternList to IExclusions, so a File is excluded exactly when the pattern list
 * matches it.
 */
package com.renrilin.io.exclusions;

import com.renrilin.io.IExclusions;
import com.renrilin.utils.IPatternList;

import java.io.File;

public class PatternListExclusions implements IExclusions {
	private IPatternList patterns;
	
	public PatternListExclusions(IPatternList arg) {
		patterns = arg;
	}
 
	public boolean isExcluded(File f) {
		return patterns.match(f);
	}
}
