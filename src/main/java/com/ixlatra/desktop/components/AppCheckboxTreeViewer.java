/*
 * Checkbox tree viewer that adds custom cell painting, lazy loading of children and model-driven
 * refresh to the JFace viewer. When a row is painted, the label provider draws it itself if it
 * implements the custom painter interface. Expanding a node whose children are not loaded marks
 * that node as loading. It then publishes a load event through the viewer's own publisher to
 * listeners registered with addListener. After setInput the viewer observes the model and
 * refreshes on each model update.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.Model;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.Publisher;
import com.renrilin.swt.util.ICustomCellPainter;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

public class AppCheckboxTreeViewer extends CheckboxTreeViewer implements IModelObserver {

    private final Publisher publisher = new Publisher();

    protected IListener listener = new Listener(this);

    public AppCheckboxTreeViewer(Composite parent, int style) {
        super(parent, style);

        /**
         * Draw a custom cell if available
         */
        getTree().addListener(SWT.PaintItem, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(Event event) {
                IBaseLabelProvider bclp = getLabelProvider();
                if (bclp instanceof ICustomCellPainter) {
                    ICustomCellPainter customPainter = (ICustomCellPainter) bclp;

                    // SWT passes the painted TreeItem in event.item. The painter decides for each
                    // item whether to draw it, and event.index selects the column.
                    TreeItem treeItem = (TreeItem) event.item;
                    if (customPainter.isCustomCell(treeItem)) {
                        customPainter.paintCustomCell(treeItem, event.gc, event.index, event.getBounds());
                    }
                }
            }
        });

        addTreeListener(new ITreeViewerListener() {
            public void treeCollapsed(TreeExpansionEvent event) {
            }

            public void treeExpanded(TreeExpansionEvent event) {
                // Every tree element is assumed to be a FileTreeNode; any other element type fails
                // this cast.
                FileTreeNode ftn = (FileTreeNode) event.getElement();
                if (!ftn.isChildrenLoaded()) {
                    // flag the node so we don't keep asking
                    ftn.setLoadingChildren(true);
                    sendEvent(new LoadTreeChildrenEvent(AppCheckboxTreeViewer.this, ftn));
                }
            }
        });
    }

    public void setInput(Model rootNodes) {
        super.setInput(rootNodes);

        // Registering after super.setInput means the first display comes from setInput itself, and
        // later model changes arrive through modelUpdate.
        rootNodes.addObserver(this);
    }

    public void addListener(IListener listener, Class eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    public IListener getListener() {
        return listener;
    }

    public void modelUpdate(Model model) {
        // Model updates can arrive after the tree widget is disposed, and refreshing then would
        // act on a disposed control, so such an update is dropped.
        if (getTree().isDisposed()) {
            return;
        }
        refresh();
    }
}
