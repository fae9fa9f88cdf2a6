/*
 * Supplies the icons, column text and hand-drawn cells for the rows of the restore tree. getText
 * sends columns 0, 1 and 2 to the name, size and backup-date labels. isCustomCell picks the rows
 * that paintCustomCell draws itself in faded text: deleted items, empty and loading placeholders,
 * and search and refine-search nodes. The panel supplies the source computer, which decides how
 * root paths are shown, and the archive state, which decides what an empty row says. getString
 * first looks up keys under the "RestoreFileTreeLabelProvider." prefix and then falls back to the
 * bare key.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.swt.tree.ITreeLabelProvider;
import com.renrilin.swt.util.ICustomCellPainter;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class RestoreTreeLabelProvider implements ITreeLabelProvider<RestoreTreeNode>, ICustomCellPainter {

    final RestorePanel panel;

    public RestoreTreeLabelProvider(RestorePanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        // Every item's data is expected to be a RestoreTreeNode; any other type fails the cast.
        final RestoreTreeNode node = (RestoreTreeNode) treeItem.getData();
        return node.isDeleted() || node.isEmptyNode() || node.isLoadingNode() || node.isSearchNode()
                || node.isUnavailableNode() || node.isRefineSearchNode();
    }

    @Override
    public Image getImage(RestoreTreeNode node) {
        // Deleted is checked first, so a deleted version or file shows the deleted icon instead of
        // its usual one.
        if (node.isDeleted()) {
            return CPImage.getImage("icon_deleted_file");
        } else {
            final Version version = node.getVersion();
            final FileVersion file = node.getFileVersion();
            if (version != null) {
                return CPImage.getImage("icon_version");
            } else if (node.isSearchNode()) {
                return CPImage.getImage("icon_search_small");
            } else if (file != null) {
                // When isDirectoryAndNotBundle is false, which includes plain files, the node gets
                // a file icon.
                if (file.isDirectoryAndNotBundle()) {
                    return FileUtils.getFolderIcon(file.getBackupFile().getSourcePath(), file.isSymlink());
                } else {
                    return FileUtils.getFileIcon(file.getBackupFile().getSourcePath(), file.isSymlink());
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public String getText(RestoreTreeNode node, int column) {
        // Any column other than 0, 1 or 2 gets an empty string.
        switch (column) {
            case 0: {
                return getNameLabel(node);
            }
            case 1: {
                return getSizeLabel(node);
            }
            case 2: {
                return getBackupDateLabel(node);
            }
        }
        return "";
    }

    private String getNameLabel(RestoreTreeNode node) {
        final Version version = node.getVersion();
        final FileVersion fileVersion = node.getFileVersion();
        if (fileVersion != null) {
            // A node whose parent is the tree root is shown with its full abbreviated source path,
            // and so is a search result. Deeper nodes show only their file name.
            final boolean root = node.getParent() != null && node.getParent().getParent() == null;
            if (root || node.getParent().isSearchNode()) {
                String path = fileVersion.getBackupFile().getSourcePath();
                path = FileUtils.getAbbreviatedPath(path);
                final ComputerModel src = panel.getSource();
                // The Mac root transform is applied only when the source computer is this one.
                if (src != null && src.isSelf()) {
                    path = SystemModel.transformMacRoot(path);
                }
                return path;
            } else {
                return FileUtils.getFileName(fileVersion.getBackupFile().getSourcePath());
            }
        } else if (version != null) {
            // A version row is named by the source's last-modified time, while its date column
            // shows the backup timestamp.
            return CPFormatter.getLongDateString(version.getSourceLastModified());
        } else if (node.isRefineSearchNode()) {
            return getString("refineSearch");
        } else if (node.isSearchNode()) {
            if (node.isSearching()) {
                return getString("searching");
            } else {
                int searchResults = node.getChildren().size();
                final int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
                // For example, with a batch size of 100, 101 children means 100 results plus the
                // refine-search node, so the label shows 100.
                if (searchResults == batchSize + 1) {
                    // a full batch carries an extra refine search node at the end
                    searchResults--;
                }
                return getString("searchResults", searchResults);
            }
        } else {
            return "";
        }
    }

    /**
     * Version rows always show a size; file rows show one only when the file version is not a
     * directory.
     */
    private String getSizeLabel(RestoreTreeNode node) {
        final Version version = node.getVersion();
        final FileVersion fileVersion = node.getFileVersion();
        if (version != null) {
            return CPFormatter.getFileSizeString(node.getSize());
        } else if (fileVersion != null && !fileVersion.isDirectory()) {
            return CPFormatter.getFileSizeString(node.getSize());
        } else {
            return "";
        }
    }

    private String getBackupDateLabel(RestoreTreeNode node) {
        final Version version = node.getVersion();
        final FileVersion fileVersion = node.getFileVersion();
        if (version != null) {
            return CPFormatter.getLongDateString(version.getTimestamp());
        } else if (fileVersion != null) {
            return CPFormatter.getLongDateString(fileVersion.getTimestamp());
        } else {
            return "";
        }
    }

    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea) {
        final RestoreTreeNode node = (RestoreTreeNode) treeItem.getData();
        final int cellX = drawArea.x;
        if (node.isDeleted()) {
            if (columnIndex == 0) {
                // Clears 15 px past the cell width. It then draws the icon at the cell's left edge
                // and the text 4 px right of the icon and 2 px down.
                gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
                final Image icon = treeItem.getImage();
                final int labelX = cellX + icon.getBounds().width + 4;
                final int labelY = drawArea.y + 2;
                gc.drawImage(icon, cellX, drawArea.y);
                gc.setForeground(CPColor.FADED_TEXT);
                gc.drawText(treeItem.getText(), labelX, labelY, true);
            }
            // (Re)set the faded foreground so the other columns of a deleted item are drawn faded as well
            final Color deletedColor = CPColor.FADED_TEXT;
            // Set only when it differs, so repainting does not keep changing the item's
            // foreground.
            if (!deletedColor.equals(treeItem.getForeground())) {
                treeItem.setForeground(deletedColor);
            }
        } else if (node.isLoadingNode() || node.isEmptyNode()) {
            if (columnIndex == 0) {
                // Math.max clears at least 15 px even in a narrow cell.
                gc.fillRectangle(cellX, drawArea.y, Math.max(drawArea.width, 15), drawArea.height);
                gc.setForeground(CPColor.FADED_TEXT);
                // The text is chosen in priority order: the reason the archive is unavailable,
                // then loading, then empty.
                String text = getString("empty");
                if (!panel.isArchiveAvailable()) {
                    final RestorePanel.UnavailableReason reason = panel.getUnavailableReason();
                    text = RestorePanel.getUnavailableReasonName(reason);
                } else if (node.isLoadingNode()) {
                    text = getString("loading");
                }
                gc.drawText(text, cellX + 4, drawArea.y + 2, true);
            }

        } else if (node.isSearchNode()) {
            if (columnIndex == 0) {
                gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
                final Image icon = treeItem.getImage();
                final int labelX = cellX + icon.getBounds().width + 4;
                final int labelY = drawArea.y + 2;
                gc.drawImage(icon, cellX, drawArea.y);
                gc.setForeground(CPColor.FADED_TEXT);
                gc.drawText(treeItem.getText(), labelX, labelY, true);
            }
        } else if (node.isRefineSearchNode()) {
            if (columnIndex == 0) {
                gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
                // Refine-search rows have no icon, so the text starts at the cell's left edge.
                final int labelX = cellX;
                final int labelY = drawArea.y + 2;
                gc.setForeground(CPColor.FADED_TEXT);
                gc.drawText(treeItem.getText(), labelX, labelY, true);
            }
        }
    }

    public String getString(String key, Object... objects) {
        String result = CPText.getString("RestoreFileTreeLabelProvider." + key, objects);
        // If we don't find the result in the 'RestoreFileTreeLabelProvider' grouping, look elsewhere
        if (result.startsWith("!") && result.endsWith("!")) {
            result = CPText.getString(key, objects);
        }
        return result;
    }
}
