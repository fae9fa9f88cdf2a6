/*
 * Supplies names, icons and custom painting for the nodes of the backup selection tree. Ordinary
 * nodes get their name and a file icon from FileUtils. Loading placeholders, nodes excluded by
 * selection rules and nodes that do not exist are flagged by isCustomCell, and paintCustomCell
 * then draws them in faded text. Loading and excluded rows are filled from 15 pixels left of the
 * cell area, painting over whatever lies there.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.tree.ITreeLabelProvider;
import com.renrilin.swt.util.ICustomCellPainter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class BackupSelectionTreeLabelProvider implements ITreeLabelProvider<BackupSelectionTreeNode>, ICustomCellPainter {

    //
    // ITreeLabelProvider
    @Override
    public Image getImage(BackupSelectionTreeNode node) {
        // Loading nodes get no icon.
        if (node.isLoadingNode()) {
            return null;
        } else {
            final RemotePath path = node.getRemotePath();
            return FileUtils.getIcon(path);
        }
    }

    @Override
    public String getText(BackupSelectionTreeNode node, int column) {
        return node.getName();
    }

    //
    // ICustomCellPainter
    @Override
    public boolean isCustomCell(TreeItem treeItem) {
        if (treeItem == null) {
            return false;
        }
        // Items without a node as data fall back to default painting.
        BackupSelectionTreeNode node = (BackupSelectionTreeNode) treeItem.getData();
        if (node == null) {
            return false;
        }
        // If it's a loading node, an ignored node or doesn't exist, we use custom paint logic
        return node.isLoadingNode() || node.isIgnore() || !node.exists();
    }

    @Override
    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea) {
        // On Solaris and Linux, missing nodes draw no icon and shift their fill and text 15 pixels
        // right; for example, drawArea.x = 40 gives hideCheckboxX = 25 and x = 55.
        final boolean noImage = SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux);
        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) treeItem.getData();
        final int hideCheckboxX = drawArea.x - 15;
        final int x = noImage ? drawArea.x + 15 : drawArea.x;
        if (node.isLoadingNode()) {
            String loading = CPText.getString("BackupFileTreeLabelProvider.loading");
            // The width plus 15 makes the fill run from hideCheckboxX to the cell's right edge.
            gc.fillRectangle(hideCheckboxX, drawArea.y, drawArea.width + 15, drawArea.height);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(loading, hideCheckboxX + 4, drawArea.y + 2, true); // DRAW_TRANSPARENT

        } else if (node.isIgnore()) {
            gc.fillRectangle(hideCheckboxX, drawArea.y, drawArea.width + 15, drawArea.height);
            final Image icon = getIgnoreIcon(node);
            gc.drawImage(icon, drawArea.x, drawArea.y);

            gc.setForeground(CPColor.FADED_TEXT);
            // The text starts 4 pixels past the ignore icon's width, so it never overlaps the
            // icon.
            gc.drawText(treeItem.getText(), drawArea.x + icon.getBounds().width + 4, drawArea.y + 2, true); // DRAW_TRANSPARENT

        } else if (!node.exists()) {
            // The fill starts at x, which on Solaris and Linux is 15 pixels into the cell.
            gc.fillRectangle(x, drawArea.y, drawArea.width, drawArea.height);

            // No image on Solaris or Linux
            int iconWidth = 0;
            if (!noImage) {
                final Image icon = getImage(node);
                gc.drawImage(icon, drawArea.x, drawArea.y);
                iconWidth = icon.getBounds().width;
            }

            // Text
            gc.setForeground(CPColor.FADED_TEXT);
            // With iconWidth 0 on Linux, the text lands at x + 4; in the example above, that is
            // 59.
            gc.drawText(treeItem.getText(), x + iconWidth + 4, drawArea.y + 2, true); // DRAW_TRANSPARENT
        }
    }

    // TODO [file] cache icons?
    private Image getIgnoreIcon(BackupSelectionTreeNode node) {
        // These checks run only when assertions are enabled; callers reach this method only for
        // ignored nodes.
        assert node != null;
        assert node.isIgnore();
        return CPImage.getImage("icon_non_selectable_user_file");
    }
}
