/*
 * List of computers shown as a one-column table, each row a name with a connected or disconnected
 * image. It observes the shared ComputerListModel, and on each update it filters and sorts the
 * model's computers. Only if the result differs does it rebuild the computers list that backs the
 * table, moving its observer registrations from the old entries to the new ones. Each listed
 * ComputerModel is also observed, so a change to one refreshes the rows. User clicks and
 * selectComputer update the selected field and report the choice to SelectionListeners, and
 * disposal removes every observer registration.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ComputerList extends AppComposite implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(ComputerList.class.getName());

    /**
     * Last computer chosen by a click or by selectComputer, used to detect a second click on the
     * same row; it is null when nothing is selected.
     */
    private ComputerModel selected = null;
    private final TableViewer tableViewer;
    /**
     * This list is the table's input; changes to it appear only after tableViewer.refresh.
     */
    final private List<ComputerModel> computers = new ArrayList<ComputerModel>();
    private IComputerListFilter filter;

    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    /**
     * Constructor - handles widget setup and layout
     *
     * @param parent
     */
    public ComputerList(AppComposite parent) {
        super(parent);
        final ComputerList self = this;
        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        setLayout(new FillLayout());
        tableViewer = new TableViewer(this, 68116);
        tableViewer.setContentProvider(new ContentProvider());
        tableViewer.setLabelProvider(new LabelProvider());
        // Passing the list itself means the content provider reads its current contents on every
        // refresh.
        tableViewer.setInput(computers);
        Table table = tableViewer.getTable();

        table.setFont(CPFont.DEFAULT);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                Object o = e.item;
                if (o == null) {
                    return; // Selection was not a TableItem. All bets are off.
                }
                TableItem ti = (TableItem) o;
                ComputerModel computer = (ComputerModel) ti.getData();
                // A row without model data, or a click on the computer that is already selected
                // (same guid), clears the selection, and listeners then receive null.
                if ((computer == null) || ((selected != null) && (selected.getGuid() == computer.getGuid()))) {
                    // selecting the already selected computer clears the selection
                    tableViewer.getTable().deselectAll();
                    selected = null;
                } else {
                    selected = computer;
                }
                for (SelectionListener l : listeners) {
                    l.handleComputerSelected(selected);
                }
            }
        });
        TableColumn column = new TableColumn(table, SWT.LEFT);
        // A single fixed-width column holds each row's image and text.
        column.setWidth(1000);

        // Registered here and removed in the dispose listener below, so the shared model stops
        // notifying this list once it is disposed.
        ComputerListModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().removeObserver(self);
                for (ComputerModel c : computers) {
                    c.removeObserver(self);
                }
            }
        });
    }

    public boolean hasComputer(long guid) {
        for (ComputerModel c : computers) {
            if (guid == c.getGuid()) {
                return true;
            }
        }
        return false;
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    public void handleModelUpdate(ComputerListModel model) {
        List<ComputerModel> all = model.getComputerModelsClone();

        List<ComputerModel> modelComputers = new ArrayList<ComputerModel>();
        for (ComputerModel c : all) {
            // Computers the filter rejects are dropped; with no filter, all are kept.
            if ((filter != null) && (!filter.isIncluded(c))) {
                continue;
            }
            modelComputers.add(c);
        }

        // Sorting by ComputerModel's natural order makes the comparison independent of the model's
        // ordering. Equal lists mean nothing changed, and the table is left alone.
        Collections.sort(modelComputers);
        if (modelComputers.equals(computers)) {
            return;
        }

        // we need to rebuild the list
        log.debug("REBUILD Friend Available Destinations - " + modelComputers.size());

        // remove all existing
        while (!computers.isEmpty()) {
            // Removing each entry also drops this list as its observer, so computers that are no
            // longer shown stop triggering refreshes.
            computers.remove(0).removeObserver(this);
        }

        // add all from the model
        for (ComputerModel cm : modelComputers) {
            add(cm);
        }
        tableViewer.refresh(true);
        int index = tableViewer.getTable().getSelectionIndex();
        // If the rebuild left no row selected, selectComputer(-1) clears the selected field and
        // tells every listener null.
        if (index < 0) {
            selectComputer(-1);
        }
    }

    public List<ComputerModel> getComputers() {
        // Returns the live backing list, not a copy.
        return computers;
    }

    private void add(ComputerModel c) {
        computers.add(c);
        c.addObserver(this);
    }

    public void handleModelUpdate(ComputerModel model) {
        // A change to any single computer refreshes all rows with their labels.
        tableViewer.refresh(true);
    }

    /**
     * Convenience method
     *
     * @return Number of stored computers
     */
    public int size() {
        return computers.size();
    }

    /**
     * @return true if stored computer collection is empty
     */
    public boolean isEmpty() {
        return computers.isEmpty();
    }

    public ComputerModel getSelected() {
        // Reads the table's current selection rather than the selected field, so the result
        // matches what the table shows.
        int index = tableViewer.getTable().getSelectionIndex();
        if (index < 0) {
            return null;
        }
        TableItem item = tableViewer.getTable().getItem(index);
        Object data = item.getData();
        return (ComputerModel) data;
    }

    public void selectComputer(long guid) {
        Table table = tableViewer.getTable();
        table.deselectAll();
        selected = null;

        // Only positive guids are searched, so selectComputer(-1) or selectComputer(0) always ends
        // in the null notification below. For example, guid 7 matching the second row selects that
        // row, notifies listeners with it and returns.
        if (guid > 0) {
            TableItem[] items = table.getItems();
            for (TableItem item : items) {
                ComputerModel computer = (ComputerModel) item.getData();
                if (computer.getGuid() == guid) {
                    selected = computer;
                    table.setSelection(item);
                    for (SelectionListener l : listeners) {
                        l.handleComputerSelected(computer);
                    }
                    return;
                }
            }
        }
        for (SelectionListener l : listeners) {
            l.handleComputerSelected(null);
        }
    }

    public void setFilter(IComputerListFilter filter) {
        // Takes effect at the next handleModelUpdate; the current rows are not re-filtered here.
        this.filter = filter;
    }

    public IComputerListFilter getFilter() {
        return filter;
    }

    @SuppressWarnings("unchecked")
    public class ContentProvider implements IStructuredContentProvider {

        public Object[] getElements(Object element) {
            // The viewer input is always the computers list, so the element is that collection.
            Collection<ComputerModel> elements = (Collection<ComputerModel>) element;
            return elements.toArray();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    public class LabelProvider extends org.eclipse.jface.viewers.LabelProvider implements ITableLabelProvider,
            ITableColorProvider {

        /**
         * NOTE: If the text for the table is going to be dependent upon any events, then it needs to be added as an
         * observer in the ComputerList class and then the tableViewer refreshed
         */
        public String getColumnText(Object item, int column) {
            ComputerModel cm = (ComputerModel) item;
            // The computer for this machine gets the localized "this one" text after its name,
            // separated by a space.
            String thisOne = cm.isSelf() ? " " + CPText.getString("Global.thisOne") : "";
            return cm.getDisplayName() + thisOne;
        }

        public Image getColumnImage(Object item, int col) {
            ComputerModel cm = (ComputerModel) item;
            // Connection state is read from the shared list model when the row is labelled, so it
            // is only as current as the last refresh.
            boolean connected = ComputerListModel.getInstance().isConnected(cm);
            return CPImage.getConnectedImage(connected);
        }

        public Color getBackground(Object item, int col) {
            // Returning null keeps the table's default colors.
            return null;
        }

        public Color getForeground(Object item, int col) {
            return null;
        }
    }

    public interface SelectionListener {

        /**
         * Called with the newly selected computer, or with null when the selection was cleared.
         */
        void handleComputerSelected(ComputerModel cm);
    }

    public static interface IComputerListFilter {

        /**
         * Returning false hides the computer from the list.
         */
        public boolean isIncluded(ComputerModel computerModel);
    }
}
