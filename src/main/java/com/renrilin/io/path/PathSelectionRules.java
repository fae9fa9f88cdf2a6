/*
 * Decides whether a path is selected by combining a PathSet with user and system exclude pattern
 * lists. getSelectedCode tries the system excludes, then the user excludes, then the path set, so
 * an exclude always wins over a selection. The isSelected overloads reduce that code to a boolean.
 * isSelectedOrParent also accepts directories that are ancestors of a selected path, and the
 * collection methods pass straight through to the path set.
 */
package com.renrilin.io.path;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * PathSelectionRules define a PathSet and knowledge of the user excludes and system excludes.
 */
public class PathSelectionRules implements Serializable {
    private static final long serialVersionUID = 8184049932442599159L;
    
    private static final Logger log = LoggerFactory.getLogger(PathSelectionRules.class.getName());

    public enum SelectedCode {
        SELECTED, NOT_SELECTED, EXCLUDED
    }

    private final PathSet pathSet;
    private final PatternList userExcludes;
    private final PatternList systemExcludes;

    public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes) {
        this.pathSet = pathSet;
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
    }

    public boolean isWithinPathSet(Path path) {
        // Consults only the path set; the exclude lists are not applied here.
        return pathSet.isSelected(path.getComparePath());
    }

    public boolean isExcluded(Path path) {
        String comparePath = path.getComparePath();

        if (systemExcludes.match(comparePath)) {
            return true;
        }

        if (userExcludes.match(comparePath)) {
            return true;
        }

        return false;
    }

    /** Is selected based on the path set and excludes rules. */
    public boolean isSelected(File file) {
        return SelectedCode.SELECTED == getSelectedCode(file);
    }

    public boolean isSelected(Path path) {
        return SelectedCode.SELECTED == getSelectedCode(path);
    }

    public boolean isSelected(String path, boolean directory) {
        // Path.getComparePath only appends "/" for directories; unlike the Path constructor, it
        // does no separator fixing.
        return SelectedCode.SELECTED == getSelectedCode(Path.getComparePath(path, directory));
    }

    public boolean isSelectedOrParent(Path path) {
        return isSelectedOrParent(path.getComparePath(), path.isDirectory());
    }

    public boolean isSelectedOrParent(String path, boolean directory) {
        // A directory that is not itself selected still passes when a top-level selected path lies
        // under it, e.g. "/home/" when "/home/a/" is selected; for files the parent check always
        // returns false.
        return isSelected(path, directory) || pathSet.isParentOfPathSet(path, directory);
    }

    public SelectedCode getSelectedCode(File file) {
        return getSelectedCode(new Path(file));
    }

    public SelectedCode getSelectedCode(Path path) {
        return getSelectedCode(path.getComparePath());
    }

    private SelectedCode getSelectedCode(String comparePath) {
        // Either exclude list returns EXCLUDED before the path set is asked, so an excluded path
        // is never SELECTED, even inside a selected folder.
        if (systemExcludes.match(comparePath)) {
            return SelectedCode.EXCLUDED;
        }

        if (userExcludes.match(comparePath)) {
            return SelectedCode.EXCLUDED;
        }

        boolean selected = pathSet.isSelected(comparePath);
        return selected ? SelectedCode.SELECTED : SelectedCode.NOT_SELECTED;
    }
    
    public Collection<Path> getTopLevelPaths() {
        return this.pathSet.getTopLevelPaths();
    }

    /**
     * Get all paths or path sets that are selected.
     * @return all selected paths. Never null.
     */
    public Collection<Path> getAllSelectedPaths() {
        return this.pathSet.getAllSelectedPaths();
    }

    /**
     * Does this PathSelectionRules have any paths defined for this selection?
     * @return true if empty.
     */
    public boolean isEmpty() {
        return this.pathSet.isEmpty();
    }

    /**
     * Get all exclusions. Excludes defined via the user sets is given to this object (not the path set) and standard hardcoded
     * system path excludes.
     * @return all exclude rules.
     */
    public IPatternList getAllExcludes() {
        // A new list holding the user patterns followed by the system patterns.
        IPatternList p = new PatternList();
        p.addPatterns(userExcludes);
        p.addPatterns(systemExcludes);
        return p;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(PathSelectionRules.class.getSimpleName()).append("[");
        buffer.append("pathSet = ").append(this.pathSet);
        buffer.append(", userExcludes = ").append(this.userExcludes);
        if (log.isTraceEnabled()) {
            buffer.append(", systemExcludes = ").append(this.systemExcludes);
        }
        buffer.append("]");
        return buffer.toString();
    }

    public static void main(String[] args) {
        // Exercises an exclude-style regex: case-insensitive, with the literal ".exe" either
        // ending the path or followed by "/", so "file.exe" matches and this prints true.
        Pattern p = java.util.regex.Pattern.compile("(?i).*\\Q.exe\\E($|/.*)");
        String test = "file.exe";
        boolean matches = p.matcher(test).matches();
        System.out.println("matches=" + matches);
    }
}
