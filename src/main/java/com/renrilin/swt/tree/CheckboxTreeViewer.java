/*
 * Adds a checkbox to each item of the virtual tree viewer and keeps each node's checked and grayed
 * flags in the model, copying them to items when SWT asks for item data. A user check spreads the
 * new state down through every loaded descendant. refreshChecks then recomputes the parent states
 * bottom-up from the hidden root and clears all items so they are redrawn from the nodes. Children
 * that load later under a checked parent take its state. On the Mac, the previously-checked flags
 * record what each item last showed so that a cleared check is made visible.
 */
package com.renrilin.swt.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

public abstract class CheckboxTreeViewer<TN extends CheckedTreeNode> extends TreeViewer<TN> {

    private static final Logger log = LoggerFactory.getLogger(CheckboxTreeViewer.class.getName());
    /**
     * Result of refreshChecks for one subtree: NONE means nothing under it is checked, CHECKED
     * means all of it is, GRAYED means part of it is.
     */
    protected enum NodeCheckState {
        NONE, CHECKED, GRAYED
    }

    public CheckboxTreeViewer(final AppComposite parent, final String id) {
        super(parent, id, SWT.CHECK);
        final CheckboxTreeViewer self = this;
        // A Selection event with detail CHECK comes from clicking a box; on a disabled node, which
        // by default is a loading placeholder, the box is reset to unchecked and the model is left
        // alone.
        this.getTree().addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.CHECK) {
                    TreeItem item = (TreeItem) event.item;
                    TreeNode node = self.getNode(item);
                    if (node.isEnabled()) {
                        self.onCheck(item);
                    } else {
                        item.setChecked(false);
                    }
                }
            }
        });
    }

    protected void onCheck(TreeItem item) {
        // SWT has already toggled the item, so this is the user's new state.
        boolean checked = item.getChecked();
        TN node = getNode(item);
        if (node.isLoadingNode()) {
            return;
        }

        // Records the new state as already shown, so onSetDataSetCheck does not toggle the item a
        // second time.
        if (SystemProperties.isOs(Os.Macintosh)) {
            node.setPreviouslyChecked(checked);
            node.setPreviouslyGrayed(false);
        }

        checkNodes(node, checked);

        // Recomputes the ancestor states and redraws, because one check can change every ancestor
        // up to the root.
        refreshChecks();
    }

    @Override
    protected void onFinishAddingChildren(TreeItem parentItem, TN parentNode) {
        super.onFinishAddingChildren(parentItem, parentNode);
        // Children that have just loaded under a checked parent become checked as well; unchecked
        // parents leave their new children as loaded.
        if (parentNode.isChecked()) {
            checkNodes(parentNode, true);
        }
        refreshChecks();
    }

    /**
     * Recurses only into subtrees whose children are loaded; unloaded subtrees get the state later
     * through onFinishAddingChildren.
     */
    protected void checkNodes(TN parent, boolean checked) {
        if (parent.isChecked() != checked) {
            parent.setChecked(checked);
        }
        if (parent.isChildren() && parent.isChildrenLoaded()) {
            List<TN> children = parent.getChildren();
            for (TN child : children) {
                checkNodes(child, checked);
            }
        }
    }

    public boolean isChecked(TN node) {
        // A null node counts as unchecked.
        return node != null && node.isChecked();
    }

    @Override
    protected void onSetDataSetCheck(TreeItem item, TN node) {
        // On the Mac, an item that was checked before and is now unchecked gets its check toggled
        // once more so that the new state is shown.
        boolean actualChecked = node.isChecked() || node.isGrayed();
        boolean prevChecked = node.isPreviouslyChecked() || node.isPreviouslyGrayed();
        boolean hack = SystemProperties.isOs(Os.Macintosh) && !actualChecked && prevChecked;
        item.setChecked(actualChecked);
        item.setGrayed(node.isGrayed());
        if (hack) {
            item.setChecked(!actualChecked);
            item.setChecked(actualChecked);
        }
        // Stores what the item now shows, for comparison the next time SWT asks for its data.
        if (SystemProperties.isOs(Os.Macintosh)) {
            node.setPreviouslyChecked(actualChecked);
            node.setPreviouslyGrayed(node.isGrayed());
        }
        super.onSetDataSetCheck(item, node);
    }

    private void clearPreviouslyChecked(TN parent) {
        if (parent == null) {
            return;
        }
        List<TN> children = parent.getChildren();
        for (TN child : children) {
            child.setPreviouslyChecked(false);
            child.setPreviouslyGrayed(false);
            clearPreviouslyChecked(child);
        }
    }

    protected void refreshChecks() {
        Stopwatch sw = new Stopwatch();
        if (log.isTraceEnabled()) {
            log.trace("START");
        }

        TN node = getNode(null);
        refreshChecks(node);

        // Clearing every item makes SWT fire SetData again, so each checkbox is reloaded from its
        // node.
        getTree().clearAll(true);

        if (log.isTraceEnabled()) {
            log.trace("DONE in " + sw);
        }
    }

    /**
     * A loaded parent is recomputed from its children and its own flags are overwritten. For
     * example, 2 of 3 children CHECKED gives GRAYED, and 3 of 3 gives CHECKED. A loaded but empty
     * child list gives NONE, because of the isEmpty test. A leaf or unloaded node reports its own
     * checked flag, and its grayed flag is left unchanged.
     */
    protected NodeCheckState refreshChecks(TN node) {
        if (node.isChildren() && node.isChildrenLoaded()) {
            int checks = 0;
            List<TN> children = node.getChildren();
            try {
                boolean gray = false;
                for (TN child : children) {
                    NodeCheckState state = refreshChecks(child);
                    if (state == NodeCheckState.CHECKED) {
                        checks++;
                    } else if (state == NodeCheckState.GRAYED) {
                        gray = true;
                    }
                }
                if (checks == children.size() && !children.isEmpty()) {
                    node.setChecked(true);
                    node.setGrayed(false);
                    return NodeCheckState.CHECKED;
                } else if (checks > 0 || gray) {
                    node.setChecked(false);
                    node.setGrayed(true);
                    return NodeCheckState.GRAYED;
                }
                node.setChecked(false);
                node.setGrayed(false);
                return NodeCheckState.NONE;
            }
            finally {
                // Runs after each of the three returns, so the log shows the final flags.
                if (node != null && log.isTraceEnabled()) {
                    log.trace("  " + node.getName() + " - " + checks + "/" + children.size()
                                  + ", checked=" + node.isChecked() + ", grayed=" + node.isGrayed());
                }
            }
        } else if (node.isChecked()) {
            if (node.getParent() != null && log.isTraceEnabled()) {
                log.trace("  " + node.getFullName() + " - checked");
            }
            return NodeCheckState.CHECKED;
        } else {
            if (node.getParent() != null && log.isTraceEnabled()) {
                log.trace("  " + node.getFullName() + " - unchecked");
            }
            return NodeCheckState.NONE;
        }
    }

}
