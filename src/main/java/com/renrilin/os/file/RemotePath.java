/*
 * Extends Path with attributes the path cannot work out by itself. Only alias and os are set at
 * construction, while exists, hidden and the selection code are set later by callers. The
 * selection code moves together with Path's selected flag: setSelected updates the code, and
 * setSelectionCode calls setSelected.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * A Path implementation that also carries file attributes such as existence, alias, hidden and selection state.
 */
public class RemotePath extends Path {

    private static final long serialVersionUID = 1349633091292915450L;
    /**
     * Stays false until setExists is called; neither constructor checks the file system.
     */
    private boolean exists = false;
    private final boolean alias;
    private final Os os;
    private boolean hidden;
    private PathSelectionRules.SelectedCode selectionCode;

    public RemotePath(final File file) {
        super(file);
        // Comes from FileStat.isSymlink, so it is always false when this object is created on
        // Windows.
        this.alias = FileStat.isSymlink(file);
        // Records the OS of the machine that built this object, which may differ from the machine
        // that later reads it.
        this.os = SystemProperties.getOs();
    }

    public RemotePath(final String safePath, final boolean directory) {
        super(safePath, directory);
        this.alias = false;
        this.os = SystemProperties.getOs();
    }

    public void setExists(final boolean exists) {
        this.exists = exists;
    }

    /**
     * A Unix soft-link
     */
    public boolean isAlias() {
        return this.alias;
    }

    /**
     * Operating system this Path was created on.
     */
    public Os getOs() {
        return this.os;
    }

    public boolean exists() {
        return this.exists;
    }

    /**
     * Whether path is a volume (file system root).
     */
    public boolean isVolume() {
        // A path with no parent counts as a volume; otherwise only directories are checked against
        // FileUtility.
        if (getParentPath() == null) { return true; }
        if (!isDirectory()) { return false; }
        return FileUtility.isSafePathAVolume(this.getComparePath());
    }

    /**
     * Whether the File represented by this Path is hidden.
     */
    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public Path setSelected(final boolean selectedArg) {
        // Selecting always sets SELECTED. Deselecting changes only SELECTED to NOT_SELECTED, keeps
        // any other code, and leaves a null code null.
        if (selectedArg) {
            selectionCode = PathSelectionRules.SelectedCode.SELECTED;
        } else if (selectionCode != null) {
            if (selectionCode.equals(PathSelectionRules.SelectedCode.SELECTED)) {
                selectionCode = PathSelectionRules.SelectedCode.NOT_SELECTED;
            }
        }
        return super.setSelected(selectedArg);
    }

    public void setSelectionCode(final PathSelectionRules.SelectedCode selectionCode) {
        this.selectionCode = selectionCode;
        // The code must not be null, since equals is called on it. A code other than SELECTED
        // passes false to setSelected, and that code survives because it is not SELECTED.
        final boolean selected = this.selectionCode.equals(PathSelectionRules.SelectedCode.SELECTED);
        setSelected(selected);
    }

    public PathSelectionRules.SelectedCode getSelectionCode() {
        return this.selectionCode;
    }

    public boolean isSelectionCode(final PathSelectionRules.SelectedCode excludedHidden) {
        // Null-safe check: returns false while no selection code has been set.
        return (this.selectionCode != null) && this.selectionCode.equals(excludedHidden);
    }

    @Override
    public String toString() {
        return super.toString() + ",exists=" + this.exists + ",alias=" + this.alias + ",os=" + this.os + ",hidden=" + this.hidden + ",selectionCode="
                + this.selectionCode;
    }

}
