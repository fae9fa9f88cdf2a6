/*
 * Adapts PathSelectionRules to IExclusions: each File is wrapped in a Path and the rules decide
 * whether it is excluded.
 */
package com.renrilin.io.exclusions;

import com.renrilin.io.IExclusions;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;

import java.io.File;

/**
 * Exclude files based on PathSelectionRules
 */
public class PathSelectionRulesExclusion implements IExclusions {
    private PathSelectionRules rules;
    
    public PathSelectionRulesExclusion(PathSelectionRules arg) {
        rules = arg;
    }
    
    public boolean isExcluded(File f) {
        return rules.isExcluded(new Path(f));
    }
}
