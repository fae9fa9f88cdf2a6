/*
 * A node of the restore tree holds a FileVersion for a backed-up file or folder, a Version for one
 * version of it, or neither for special nodes such as search, empty and loading. The size, name,
 * sort timestamp and deleted checks each read whichever of the two is set, and fileVersion is
 * checked first. isChildren decides whether the tree offers to expand a node. addChildren puts an
 * EMPTY placeholder under a root that received no children.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;

import java.util.List;

public class RestoreTreeNode extends FileTreeNode<RestoreTreeNode> {

    private FileVersion fileVersion;
    private Version version;
    private boolean searching = false;
    /**
     * Set only in the FileVersion constructor, and only for directories that FileUtility does not
     * treat as bundles, so bundles sort and display as files. setRestoreFile does not update it.
     */
    private boolean directory = false;

    public RestoreTreeNode(RestoreTreeNode parent, SpecialNode nodeType) {
        super(parent, nodeType);
        // A search node starts in the searching state until doneSearching is called.
        if (SpecialNode.SEARCH.equals(nodeType)) {
            searching = true;
        }
    }

    public RestoreTreeNode(RestoreTreeNode parent, FileVersion fileVersion) {
        super(parent);
        this.fileVersion = fileVersion;
        searching = false;
        final boolean dir = this.fileVersion.isDirectory();
        if (dir) {
            final boolean pkg = FileUtility.isBundle(this.fileVersion.getBackupFile().getSourcePath());
            if (!pkg) {
                directory = true;
            }
        }
    }

    public RestoreTreeNode(RestoreTreeNode parent, Version version) {
        super(parent);
        this.version = version;
        searching = false;
    }

    @Override
    public void addChildren(List<RestoreTreeNode> children, Integer totalSize) {
        // Only a root node gets the placeholder. It is added to the caller's list, so that list
        // must accept additions.
        if (!LangUtils.hasElements(children) && getParent() == null) {
            children.add(new RestoreTreeNode(this, SpecialNode.EMPTY));
        }
        super.addChildren(children, totalSize);
    }

    @Override
    public String getName() {
        // The name is the full source path, or an empty string for nodes without a file version.
        return getSortName();
    }

    @Override
    public boolean isChildren() {
        // The order of checks matters. A search node offers no children while searching, and a
        // node already loaded with no children stops offering any. Version nodes and special nodes
        // without data are leaves.
        if (getParent() == null) {
            return true; // root node
        } else if (isLoadingNode()) {
            return false; // "Loading" node
        } else if (isSearchNode()) {
            return !isSearching();
        } else if (isChildrenLoaded() && getChildren().isEmpty()) {
            return false; // already checked with empty result
        } else if (getVersion() != null) {
            return false; // version
        } else if (getFileVersion() == null && getVersion() == null) {
            return false;
        } else {
            return true; // file version
        }
    }

    @Override
    public boolean isEnabled() {
        // && binds tighter than ||, so file-version nodes are always enabled and version nodes
        // only when not deleted; special nodes are disabled.
        return getFileVersion() != null || getVersion() != null && !getVersion().isDeleted();
    }

    public boolean isSearching() {
        return searching;
    }

    public void doneSearching() {
        searching = false;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    public void setRestoreFile(FileVersion fileVersion) {
        this.fileVersion = fileVersion;
    }

    @Override
    public long getSize() {
        // A directory file version counts as size 0; otherwise the source length of its version is
        // used.
        if (fileVersion != null) {
            if (fileVersion.isDirectory()) {
                return 0;
            } else {
                return fileVersion.getVersion().getSourceLength();
            }
        } else if (version != null) {
            return version.getSourceLength();
        }

        return 0;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getSortName() {
        if (fileVersion != null) {
            return fileVersion.getBackupFile().getSourcePath();
        }
        return "";
    }

    @Override
    @Deprecated
    public long getSortSize() {
        // Computes the same value as getSize.
        if (fileVersion != null) {
            if (fileVersion.isDirectory()) {
                return 0;
            } else {
                return fileVersion.getVersion().getSourceLength();
            }
        } else if (version != null) {
            return version.getSourceLength();
        }
        return 0;
    }

    @Override
    public long getSortTimestamp() {
        if (fileVersion != null) {
            return fileVersion.getTimestamp();
        } else if (version != null) {
            return version.getTimestamp();
        }
        return 0;
    }

    public boolean isDeleted() {
        // A node counts as deleted if either its version or its file version is marked deleted.
        return getVersion() != null && getVersion().isDeleted() || getFileVersion() != null
                && getFileVersion().isDeleted();
    }

    @Override
    public String toString() {
        // The "+" or "-" prefix shows whether the node is checked.
        final String sel = isChecked() ? "+" : "-";
        if (fileVersion != null) {
            return sel + fileVersion.getBackupFile().getSourcePath();
        } else if (getParent() != null && getParent().getFileVersion() != null) {
            // Nodes without a file version take their parent's path when the parent holds a
            // file version.
            return sel + getParent().getFileVersion().getBackupFile().getSourcePath();
        } else {
            return sel;
        }
    }
}
