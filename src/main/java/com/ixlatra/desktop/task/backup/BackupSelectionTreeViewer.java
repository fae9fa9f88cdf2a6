/*
 * Shows a lazily loaded checkbox tree of the service's file paths for one backup set, filtered by
 * path selection rules built from the set config and the path set. Roots are requested in the
 * constructor, and children are requested in batches when a folder opens. Both kinds of request go
 * to Services with a proxy bound to this viewer and its display, and the answers arrive at the
 * receiveMessage methods. Each answer becomes nodes that are added to the tree, which fires a
 * ChildrenAddedTreeEvent. Check changes fire a TreeCheckEvent to listeners added through
 * addEventListener.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.renrilin.os.file.RemotePath;
import com.renrilin.io.path.PathSet;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.tree.CheckboxTreeViewer;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

/**
 * The folders and files of the service's computer, loaded from the service as folders are
 * opened, with a checkbox each for the backup selection of one backup set. A ticked or cleared box
 * sends a TreeCheckEvent; loaded children send a ChildrenAddedTreeEvent.
 */
public class BackupSelectionTreeViewer extends CheckboxTreeViewer<BackupSelectionTreeNode> {

    public interface Event {
        public interface Listener {
            void handleEvent(TreeCheckEvent event);

            void handleEvent(ChildrenAddedTreeEvent event);
        }

        /**
         * The source is the node whose box changed.
         */
        public static class TreeCheckEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1L;
            private final boolean checked;

            public TreeCheckEvent(BackupSelectionTreeNode node, boolean checked) {
                super(node);
                this.checked = checked;
            }

            public boolean isChecked() {
                return checked;
            }
        }

        public static class ChildrenAddedTreeEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1L;
            /**
             * Both fields are transient, so serializing the event leaves out the item and the
             * node.
             */
            private final transient TreeItem item;
            private final transient BackupSelectionTreeNode node;

            public ChildrenAddedTreeEvent(Object source, TreeItem item, BackupSelectionTreeNode node) {
                super(source);
                this.item = item;
                this.node = node;
            }

            /**
             * Null for the roots.
             */
            public TreeItem getItem() {
                return item;
            }

            public BackupSelectionTreeNode getNode() {
                return node;
            }
        }
    }

    private final BackupSetConfigModel config;
    private final PathSet pathSet;
    private final UIMessageReceiverProxy responseProxy;

    public BackupSelectionTreeViewer(AppComposite parent, BackupSetConfigModel config, PathSet pathSet) {
        super(parent, parent.getId());
        this.config = config;
        this.pathSet = pathSet;
        this.responseProxy = new UIMessageReceiverProxy(this, getDisplay());
        // The roots are asked for once the fields above are set.
        Services.getInstance().getRootPaths(config.getId(), getRules(), responseProxy);
    }

    private com.renrilin.io.path.PathSelectionRules getRules() {
        // The rules are fetched again for every request, so each request uses whatever rules
        // ConfigModel gives for the current config and path set.
        return ConfigModel.getInstance().getPathSelectionRules(config, pathSet);
    }

    public void addEventListener(Event.Listener listener) {
        addListener(new UIListener(listener, getDisplay()), Event.TreeCheckEvent.class, Event.ChildrenAddedTreeEvent.class);
    }

    @Override
    protected BackupSelectionTreeNode createRootNode() {
        return new BackupSelectionTreeNode(null, FileTreeNode.SpecialNode.EMPTY);
    }

    @Override
    protected BackupSelectionTreeNode createLoadingNode(BackupSelectionTreeNode parent) {
        return new BackupSelectionTreeNode(parent, FileTreeNode.SpecialNode.LOADING);
    }

    /**
     * Nothing here: the constructor asks for the roots once this viewer's fields are set.
     */
    @Override
    protected void onLoadRoots() {
    }

    @Override
    protected void onLoadChildren(TreeItem parentItem, BackupSelectionTreeNode parentNode, Object next) {
        // next is the offset of the first child to fetch, carried over from the previous batch;
        // anything but an Integer starts at 0. Example: with a batch size of 100 and 250 children,
        // the requests start at 0, 100 and 200.
        int start = next instanceof Integer ? (Integer) next : 0;
        // The node is marked as loading before the request, and the response then clears the flag
        // or keeps it.
        parentNode.setLoadingChildren(true);
        // The parent item travels as the request's context and comes back in the response, which
        // is how receiveMessage finds the folder.
        Services.getInstance().getChildrenPaths(config.getId(), getRules(), parentNode.getPath(), start,
                DesktopProperties.getInstance().getTreeBatchSize(), responseProxy, parentItem);
    }

    /**
     * Opens the folder of the item: its children are loaded.
     */
    public void getChildrenPaths(TreeItem item, BackupSelectionTreeNode node) {
        onLoadChildren(item, node, null);
    }

    public void receiveMessage(GetRootPathsResponseMessage msg) {
        BackupSelectionTreeNode root = getNode(null);
        // Roots are added with no parent item and no next offset, so they arrive in a single
        // batch.
        addChildren(null, toNodes(msg.getRoots(), root));
    }

    public void receiveMessage(GetChildrenPathsResultMessage msg) {
        TreeItem item = (TreeItem) msg.getContext();
        // The item may have been disposed while the request was pending; such a response is
        // dropped.
        if (item == null || item.isDisposed()) {
            return;
        }
        BackupSelectionTreeNode parent = getNode(item);
        List<BackupSelectionTreeNode> children = toNodes(msg.getChildren(), parent);
        // Counts the children already held plus this batch. Example: 100 held and 100 new against
        // a total of 250 gives 200, so next is 200 and loading stays on. A final batch of 50 then
        // gives 250, and next becomes null.
        int loaded = (parent.isChildren() ? parent.getChildren().size() : 0) + children.size();
        Object next = loaded < msg.getTotalCount() ? (Object) Integer.valueOf(loaded) : null;
        parent.setLoadingChildren(next != null);
        addChildren(item, children, next, msg.getTotalCount());
    }

    private List<BackupSelectionTreeNode> toNodes(Collection<RemotePath> paths, BackupSelectionTreeNode parent) {
        List<BackupSelectionTreeNode> nodes = new ArrayList<BackupSelectionTreeNode>();
        // A null or empty collection yields an empty list, so an empty folder still goes through
        // addChildren.
        if (LangUtils.hasElements(paths)) {
            for (RemotePath path : paths) {
                nodes.add(new BackupSelectionTreeNode(path, parent));
            }
        }
        return nodes;
    }

    @Override
    protected void onFinishAddingChildren(TreeItem parentItem, BackupSelectionTreeNode parentNode) {
        super.onFinishAddingChildren(parentItem, parentNode);
        // The event is fired after the base class finishes adding, so listeners see the new items.
        sendEvent(new Event.ChildrenAddedTreeEvent(this, parentItem, parentNode));
    }

    @Override
    protected void onCheck(TreeItem item) {
        super.onCheck(item);
        BackupSelectionTreeNode node = getNode(item);
        // Checks on the loading placeholder fire no event. The event carries the box state read
        // from the item after the base class has handled the click.
        if (!node.isLoadingNode()) {
            sendEvent(new Event.TreeCheckEvent(node, item.getChecked()));
        }
    }

    /**
     * Ticks or clears the node and its loaded children, as a click on its box does.
     */
    public void setNodeChecked(BackupSelectionTreeNode node, boolean checked) {
        checkNodes(node, checked);
        refreshChecks();
    }
}
