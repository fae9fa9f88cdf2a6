/*
 * Wraps a RemotePath as a node of the backup selection tree. Nodes built from a path start checked
 * when that path is selected, while special nodes carry no path, so getName, getComparePath,
 * isSelected, exists and isDirectory return empty or false for them. Directory status counts only
 * real folders, not aliases or bundles, and sorting uses only the name, since size and timestamp
 * are always zero.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.os.file.RemotePath;

public class BackupSelectionTreeNode extends FileTreeNode<BackupSelectionTreeNode> {

    private final RemotePath path;

    public BackupSelectionTreeNode(RemotePath path, BackupSelectionTreeNode parent) {
        super(parent);
        this.path = path;
        // The initial check state follows the path's selection flag.
        setChecked(path.isSelected());
    }

    public BackupSelectionTreeNode(BackupSelectionTreeNode parent, SpecialNode nodeType) {
        super(parent, nodeType);
        this.path = null;
    }

    @Override
    public String getName() {
        return path != null ? path.getName() : "";
    }

    public boolean isIgnore() {
        // A node is ignored when the selection rules mark its path as excluded.
        return path.getSelectionCode() != null && path.getSelectionCode().equals(PathSelectionRules.SelectedCode.EXCLUDED);
    }

    @Override
    public boolean isEnabled() {
        // Excluded nodes are reported as disabled, so they cannot be toggled.
        return super.isEnabled() && !isIgnore();
    }

    public Path getPath() {
        return path;
    }

    public RemotePath getRemotePath() {
        return path;
    }

    public boolean isSelected() {
        return path != null && path.isSelected();
    }

    public String getComparePath() {
        return path != null ? path.getComparePath() : "";
    }

    public boolean exists() {
        return path != null ? path.exists() : false;
    }

    @Override
    public boolean isDirectory() {
        if (path == null) {
            return false;
        }

        boolean dir = path.isDirectory();
        if (dir) {
            boolean alias = path.isAlias();
            if (!alias) {
                // Bundles are tested by compare path and count as non-directories even though the
                // file system reports them as folders.
                boolean pkg = FileUtility.isBundle(getComparePath());
                if (!pkg) {
                    return true; // we only care about real folders (not packages!, not aliases!)
                }
            }
        }
        return false;
    }

    @Override
    public String getSortName() {
        return (path == null) ? "" : getName();
    }

    @Override
    public long getSortSize() {
        return 0;
    }

    @Override
    public long getSortTimestamp() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // When both nodes have paths, equality is path equality; a node without a path falls back
        // to the inherited equals.
        if ((obj instanceof BackupSelectionTreeNode) && (path != null)) {
            BackupSelectionTreeNode node = (BackupSelectionTreeNode) obj;
            return path.equals(node.path);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        String sel = isSelected() ? "+" : "-";
        // The string form is "+" or "-" for the selection, followed by the compare path.
        return sel + getComparePath();
    }
}
