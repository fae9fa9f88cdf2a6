/*
 * Wraps an SWT virtual Tree over a model of TreeNode objects. The hidden root node is the Tree's
 * data, and each TreeItem's data is the node it shows, filled in when SWT fires SetData.
 * Subclasses create the root and loading placeholders and fetch children. Expanding an unloaded
 * node calls onLoadChildren, whose results return through addChildren; addChildren stores, filters
 * and sorts them, marks the node loaded and sets item counts. Sorting and filtering rework the
 * loaded model, then remove and recreate the top-level items so that SetData refills them.
 */
package com.renrilin.swt.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ICustomCellPainter;
import com.renrilin.swt.util.SWTExec;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public abstract class TreeViewer<TN extends TreeNode> extends AppComposite {

    private static final Logger log = LoggerFactory.getLogger(TreeViewer.class.getName());

    private final Tree tree;
    private ITreeLabelProvider<TN> labelProvider;
    private ITreeSorter<TN> sorter;
    private ITreeFilter<TN> filter;

    public TreeViewer(final AppComposite parent, final String id) {
        this(parent, id, SWT.BORDER);
    }

    /**
     * The tree is always created VIRTUAL and BORDER, in addition to the given flags.
     */
    public TreeViewer(final AppComposite parent, final String id, final int flags) {
        super(parent, id, SWT.NONE);
        final TreeViewer<TN> self = this;

        GridFormBuilder form = new GridFormBuilder(this);
        form.layout().compact();

        this.tree = new Tree(this, flags | SWT.VIRTUAL | SWT.BORDER);

        this.tree.addListener(SWT.PaintItem, new Listener() {
            public void handleEvent(Event event) {
                self.onPaintItem((TreeItem) event.item, event.gc, event.index, event.getBounds());
            }
        });

        this.tree.addListener(SWT.Expand, new Listener() {
            public void handleEvent(final Event e) {
                final TreeItem item = (TreeItem) e.item;
                final TN node = self.getNode(item);
                node.setExpanded(true);
                self.onExpand(item, node);
            }
        });

        this.tree.addListener(SWT.Collapse, new Listener() {
            public void handleEvent(final Event e) {
                final TreeItem item = (TreeItem) e.item;
                final TN node = self.getNode(item);
                node.setExpanded(false);
                self.onCollapse(item, node);
            }
        });

        this.tree.addListener(SWT.SetData, new Listener() {
            public void handleEvent(final Event e) {
                self.onSetData((TreeItem) e.item, e.index);
            }
        });

        form.layout(this.tree).fill(true, true);

        TN node = createRootNode();
        // The root must be attached before onLoadRoots, because getNode(null) and addChildren with
        // a null parent item read it from the tree.
        this.tree.setData(node);
        onLoadRoots();
        // Until the roots load, this single top-level item is filled with a loading node by
        // onSetData.
        this.tree.setItemCount(1);
    }

    protected abstract TN createRootNode();

    protected abstract TN createLoadingNode(final TN parent);

    protected abstract void onLoadRoots();

    /**
     * next is a continuation token. addChildren with a non-null next and a parent item calls this
     * again with it, before the batch is finished.
     */
    protected abstract void onLoadChildren(final TreeItem parentItem, final TN parentNode, final Object next);

    /**
     * index is the item's position under its parent item; a null parent item means top level and
     * resolves to the root node.
     */
    private void onSetData(final TreeItem item, int index) {
        TreeItem parentItem = item.getParentItem();
        TN parentNode = getNode(parentItem);
        final TN node;

        if (parentNode.isChildrenLoaded()) {
            List<TN> children = parentNode.getChildren();
            // An index beyond the loaded children leaves the item empty.
            if (index >= children.size()) {
                return;
            }
            node = children.get(index);
            if (log.isTraceEnabled()) {
                log.trace("onSetData() " + node.getFullName());
            }
        } else {
            // While the parent is unloaded, each item it asks for gets a fresh loading node.
            node = createLoadingNode(parentNode);
            if (log.isTraceEnabled()) {
                log.trace("onSetData() " + node.getFullName() + " Loading...");
            }
        }
        final TreeViewer self = this;
        if (node.isChildren()) {
            // An unloaded node with children gets one child item so it can be expanded; a loaded
            // node gets exactly its child count, for example 4 children give 4 items.
            int childSize = (node.isChildrenLoaded()) ? node.getChildren().size() : 1;
            if (item.getItemCount() != childSize) {
                setItemCount(item, childSize);
            }
        } else if (item.getItemCount() > 0) {
            item.setItemCount(0);
        }
        item.setData(node);
        if (this.labelProvider != null) {
            int columns = this.tree.getColumnCount();
            if (columns > 1) {
                String[] labels = new String[columns];
                for (int i = 0; i < columns; i++) {
                    labels[i] = this.labelProvider.getText(node, i);
                }
                item.setText(labels);
            } else {
                String text = this.labelProvider.getText(node, 0);
                if (!LangUtils.hasValue(text)) {
                    text = "                             ";
                }
                item.setText(text);
            }
            item.setImage(this.labelProvider.getImage(node));
        } else {
            item.setText(node.getName());
        }
        // On Linux the expanded state is applied through SWTExec.run, and on the Mac the check
        // state is, rather than directly inside this handler.
        if (!SystemProperties.isOs(Os.Linux)) {
            item.setExpanded(node.isExpanded());
        } else {
            SWTExec.run(item, new Runnable() {
                public void run() {
                    item.setExpanded(node.isExpanded());
                }
            });
        }

        if (!SystemProperties.isOs(Os.Macintosh)) {
            onSetDataSetCheck(item, node);
        } else {
            SWTExec.run(item, new Runnable() {
                public void run() {
                    self.onSetDataSetCheck(item, node);
                }
            });
        }
    }

    /**
     * Hook for setting the check state of an item; here it only writes a trace log.
     */
    protected void onSetDataSetCheck(TreeItem item, TN node) {
        if (log.isTraceEnabled()) {
            log.trace("onSetData() " + node.getFullName() + " : " + "text=" + item.getText() + ", " + "expanded="
                          + item.getExpanded() + ", " + "checked=" + item.getChecked() + ", " + "grayed="
                          + item.getGrayed() + ", " + "itemCount=" + item.getItemCount() + ", " + "children="
                          + node.getChildren().size());
        }
    }

    protected void onPaintItem(TreeItem treeItem, GC gc, int index, Rectangle drawArea) {
        // Painting is delegated only when the label provider is also an ICustomCellPainter and it
        // claims the item.
        if (labelProvider instanceof ICustomCellPainter) {
            ICustomCellPainter customPainter = (ICustomCellPainter) labelProvider;
            if (customPainter.isCustomCell(treeItem)) {
                customPainter.paintCustomCell(treeItem, gc, index, drawArea);
            }
        }
    }

    protected void onExpand(final TreeItem root, final TN node) {
        // Children are fetched only once; later expansions reuse the loaded list.
        if (!node.isChildrenLoaded()) {
            onLoadChildren(root, node, null);
        }
    }

    protected void onCollapse(final TreeItem item, final TN node) {

    }

    public void setLabelProvider(final ITreeLabelProvider<TN> labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setFilter(final ITreeFilter<TN> filter) {
        this.filter = filter;
    }

    public void setSorter(final ITreeSorter<TN> sorter) {
        this.sorter = sorter;
    }

    @SuppressWarnings("unchecked")
    public TN getNode(TreeItem treeItem) {
        // A null item stands for the hidden root stored on the tree.
        if (treeItem == null) {
            return (TN) this.tree.getData();
        } else {
            return (TN) treeItem.getData();
        }
    }

    public void addChildren(final TreeItem parentItem, final List<TN> children) {
        addChildren(parentItem, children, null, null);
    }

    public void addChildren(final TreeItem parentItem, final List<TN> children, final Object next,
                            final Integer totalCount) {
        // Results for a viewer that is already disposed are dropped.
        if (isDisposed()) {
            return;
        }

        final TreeViewer<TN> self = this;
        final TN parentNode = getNode(parentItem);
        if (parentNode == null) {
            assert parentNode != null;
            return;
        }
        // All model and widget updates for the batch run through SWTExec.run on the tree.
        SWTExec.run(this.tree, new Runnable() {
            public void run() {
                parentNode.addChildren(children, totalCount);
                // Each batch is appended, but filtering, sorting and the loaded flag wait until a
                // batch with no continuation arrives; a top-level load never continues.
                if (next != null && parentItem != null) {
                    self.onLoadChildren(parentItem, parentNode, next);
                    return;
                }

                if (self.filter != null) {
                    parentNode.filter(self.filter);
                }
                // The widget's sort column and direction are copied to the sorter only when a
                // direction is set and the column carries an enum.
                if (self.sorter != null && self.getTree().getSortDirection() != SWT.NONE
                                && self.getTree().getSortColumn().getData() != null) {
                    self.sorter.setAscending(self.getTree().getSortDirection() == SWT.UP);
                    self.sorter.setColumn((Enum) self.getTree().getSortColumn().getData());
                }

                // A null sorter still sorts, by name.
                parentNode.sort(self.sorter);
                parentNode.setChildrenLoaded(true);

                // Redraw is off while the item counts change and is turned back on only after the
                // subclass hook has run.
                self.getTree().setRedraw(false);
                int size = parentNode.getChildren().size();
                self.setItemCount(parentItem, size);
                // With no children left, the node is collapsed and every item is cleared so that
                // SWT refills them.
                if (size == 0) {
                    parentNode.setExpanded(false);
                    self.getTree().clearAll(true);
                }
                self.onFinishAddingChildren(parentItem, parentNode);

                self.getTree().setRedraw(true);
            }
        });
    }

    protected void onFinishAddingChildren(TreeItem parentItem, TN parentNode) {
    }

    public Tree getTree() {
        return this.tree;
    }

    /**
     * A null parent item sets the top-level count; disposed widgets are skipped.
     */
    private void setItemCount(TreeItem parentItem, int size) {
        if (parentItem != null) {
            if (!parentItem.isDisposed()) {
                parentItem.setItemCount(size);
            }
        } else {
            if (!this.tree.isDisposed()) {
                this.tree.setItemCount(size);
            }
        }
    }

    public void filter() {
        if (this.filter == null) {
            return;
        }

        Stopwatch sw = new Stopwatch();
        if (log.isTraceEnabled()) {
            log.trace("STARTED");
        }
        // Starts below the root, so the root's own child list is not filtered here, only the lists
        // under its children and deeper.
        TN root = getNode(null);
        List<TN> children = root.getChildren();
        for (TN child : children) {
            filter(child);
        }

        // Removing all items and restoring the same top-level count makes SWT refill every item
        // from the reworked model.
        int count = getTree().getItemCount();
        getTree().removeAll();
        getTree().setItemCount(count);

        if (log.isTraceEnabled()) {
            log.trace("DONE in " + sw);
        }
    }

    private void filter(final TN parentNode) {
        // Stops at unloaded nodes, so their subtrees are filtered when addChildren finishes
        // loading them.
        if (this.filter == null || !parentNode.isChildrenLoaded()) {
            return;
        }

        int originalSize = parentNode.getChildren().size();
        parentNode.filter(this.filter);
        int newSize = parentNode.getChildren().size();
        if (log.isTraceEnabled() && originalSize != newSize) {
            log.trace("  " + parentNode.getFullName() + "  " + originalSize + " to " + newSize);
        }

        List<TN> children = parentNode.getChildren();
        for (TN child : children) {
            filter(child);
        }
    }

    public void sort() {
        // The sorter takes the widget's current column and direction before the whole loaded tree
        // is sorted from the root down.
        if (this.sorter != null && this.tree.getSortDirection() != SWT.NONE
                        && this.tree.getSortColumn().getData() != null) {
            this.sorter.setAscending(this.tree.getSortDirection() == SWT.UP);
            this.sorter.setColumn((Enum) this.tree.getSortColumn().getData());
        }
        Stopwatch sw = new Stopwatch();
        if (log.isTraceEnabled()) {
            log.trace("STARTED");
        }
        sort(getNode(null));

        // Same rebuild as in filter(): the top-level count is kept and every item is refetched.
        int count = this.tree.getItemCount();
        this.tree.removeAll();
        this.tree.setItemCount(count);

        if (log.isTraceEnabled()) {
            log.trace("DONE in " + sw);
        }
    }

    private void sort(final TN parentNode) {
        // Recurses only through nodes with loaded children.
        if (parentNode.isChildren() && parentNode.isChildrenLoaded()) {
            parentNode.sort(this.sorter);
            if (log.isTraceEnabled()) {
                log.trace("  " + parentNode.getFullName());
            }

            List<TN> children = parentNode.getChildren();
            for (TN child : children) {
                sort(child);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public TreeColumn addColumn(final String name, final int width, final boolean resizable, final Enum sortName,
                                final int flags) {
        final TreeViewer self = this;
        final TreeColumn c = new TreeColumn(getTree(), flags);
        c.setText(name);
        c.setWidth(width);
        c.setResizable(resizable);
        // The enum becomes the sorter's column when this column is the sort column.
        c.setData(sortName);
        c.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TreeColumn sortColumn = self.tree.getSortColumn();
                TreeColumn currentColumn = (TreeColumn) e.widget;
                int dir = self.tree.getSortDirection();
                // Clicking the current sort column flips its direction, for example UP to DOWN.
                // Clicking another column makes it the sort column, starting ascending.
                if (sortColumn == currentColumn) {
                    dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
                } else {
                    self.tree.setSortColumn(currentColumn);
                    dir = SWT.UP;
                }
                self.tree.setSortDirection(dir);
                self.sort();
            }
        });
        return c;
    }
}
