/*
 * Lets the user choose which paths belong to a backup set through a checkable file tree,
 * collecting the edits in a working copy and then either writing them into the in-memory model or
 * sending an updated service configuration. The constructor clones the set's current paths twice:
 * one copy stays as the baseline, and the other receives each checkbox change from the tree
 * viewer's check events. createControls must run before any event handler, because it builds the
 * tree, the hidden-files checkbox and the submit form that the handlers use. The dialog observes
 * the config model and closes when the stored path set stops matching its baseline, and it removes
 * itself as an observer when its composite is disposed.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CommonFolders;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.tree.ITreeFilter;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Serves as its own tree filter, tree event listener, form listener and model observer, so all
 * widget and model callbacks land on this one instance.
 */
public class BackupSelectionDialog extends CPDialog implements FormEvent.Listener,
                BackupSelectionTreeViewer.Event.Listener, ITreeFilter<BackupSelectionTreeNode>, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(BackupSelectionDialog.class.getName());

    private static final int WIDTH = 650;
    private final boolean saveConfig;
    private final BackupSetConfigModel config;
    /**
     * Mirrors the show-hidden checkbox; isIncluded drops hidden files only while this is false.
     */
    private boolean hidden = false;
    private final PathSet newBackupPaths; // new paths for backup
    /**
     * Never reassigned; it is the baseline that isModified, isRemovedPath and handleModelUpdate
     * compare against.
     */
    private final PathSet originalPathSet; // previous backup paths before making new selection
    /**
     * Paths still waiting to be checked or expanded as tree children load; each one is removed
     * once a matching child appears, so the collection drains as the tree opens.
     */
    private Collection<Path> autoSelectionPaths = null;

    private CPGridFormBuilder form = null;
    private BackupSelectionTreeViewer treeViewer = null;
    private Button hiddenButton;
    private SubmitForm submitForm;
    protected final UIMessageReceiverProxy responseProxy;

    private class ChangeFileSelectionDialog {}

    public BackupSelectionDialog(Shell parent, BackupSetConfigModel config, boolean saveConfig) {
        super(parent, null, SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.saveConfig = saveConfig;
        this.config = config;
        this.config.addObserver(this);
        // Cloned so the dialog works on a separate PathSet object rather than the one the model
        // holds.
        this.originalPathSet = (PathSet) this.config.getPathSet().getValue().clone();
        // Starts equal to the baseline, so isModified stays false until a checkbox changes.
        this.newBackupPaths = (PathSet) originalPathSet.clone();
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
        setText(CPText.getString("Settings.Backup.Selection.title")); //$NON-NLS-1$
    }

    @Override
    public void createControls(AppComposite app) {
        // Needed inside the anonymous listeners, where this refers to the listener object.
        final BackupSelectionDialog self = this; // for callbacks

        // Main Composite
        form = new CPGridFormBuilder(app);
        form.layout().columns(2);

        // Seeds auto-selection with every path in the working set; the loop below prunes it, and
        // the ChildrenAddedTreeEvent handler consumes it.
        autoSelectionPaths = newBackupPaths.getAllPaths();
        PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(config, newBackupPaths);
        // remove excluded paths from auto selection paths
        for (Iterator<Path> iter = autoSelectionPaths.iterator(); iter.hasNext();) {
            Path path = iter.next();
            // When no rules are returned, nothing is excluded and every path is kept.
            if ((rules != null) && rules.isExcluded(path)) {
                iter.remove();
            }
        }
        // If there are no permitted paths, include a path to avoid error condition
        if (autoSelectionPaths.isEmpty()) {
            // The path begins with the user home path, so the auto-selection handler still expands
            // the tree down to the home folder; setSelected(false) keeps any matching node
            // unchecked.
            Path path = new Path(CommonFolders.getUserHome() + "/expand", true); //$NON-NLS-1$
            path.setSelected(false);
            autoSelectionPaths.add(path);
        }

        treeViewer = new BackupSelectionTreeViewer(app, config, newBackupPaths);
        treeViewer.setLabelProvider(new BackupSelectionTreeLabelProvider());
        // This dialog's isIncluded decides which nodes the viewer shows.
        treeViewer.setFilter(this);
        treeViewer.addEventListener(this);

        hiddenButton = form.createCheckbox();
        hiddenButton.setBackground(getShell().getBackground());
        hiddenButton.setText(getString("Settings.Backup.Selection.showHidden")); //$NON-NLS-1$
        hiddenButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The filter is re-run after the flag changes, because isIncluded reads hidden;
                // sorting follows so the refiltered rows keep their order.
                self.hidden = self.hiddenButton.getSelection();
                self.treeViewer.filter();
                self.treeViewer.sort();
            }
        });

        // The label tells the user whether submitting sends the change to the service or only
        // updates the in-memory model.
        String buttonName = saveConfig ? "button.save" : "button.ok";//$NON-NLS-1$//$NON-NLS-2$
        submitForm = new SubmitForm(form.getComposite(), buttonName, SubmitForm.CancelMode.CANCEL);
        submitForm.setEnabled(false); // disable the SAVE button initially
        submitForm.addListeners(this);
        form.layout(submitForm).fill(true, false).span(2);
        form.layout(treeViewer).fill(true, true).span(2);

        // Detaches the observer on dispose, so model updates no longer reach a disposed dialog.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                config.removeObserver(self);
            }

        });
    }

    @Override
    public Point getDefaultSize() {
        Rectangle displayArea = getParent().getClientArea();
        // The width is fixed at 650 and the height is 50 less than the parent's client area; for
        // example, an 800-pixel-high parent gives 650 x 750.
        return new Point(WIDTH, displayArea.height - 50);
    }

    //
    // EVENTS
    //

    //
    // BackupSelectionTreeViewer.Listener
    @Override
    public void handleEvent(BackupSelectionTreeViewer.Event.TreeCheckEvent e) {
        boolean removalExists = false; // NOTE: must reset this flag each time we handle a node event

        BackupSelectionTreeNode node = (BackupSelectionTreeNode) e.getSource();  // last clicked node
        Path path = node.getPath();
        // The node's own path takes the new check state before a copy with the same compare path,
        // directory flag and selection is added to the working set.
        path.setSelected(e.isChecked()); // set node checked state
        Path copy = new Path(path.getComparePath(), path.isDirectory());
        copy.setSelected(path.isSelected());
        newBackupPaths.addPath(copy); // add copy of path to new backup paths

        // The delta between the working set and the baseline is scanned for a path that was
        // selected before and is not now; the additions are checked only if no removal qualified.
        // Finding one shows the removal warning instead of the plain form state.
        DeltaList<Path> deltaList = newBackupPaths.buildDeltaList(originalPathSet);
        List<Path> removals;
        removals = deltaList.getRemovals();
        for (Path removal : removals) {
            if (isRemovedPath(removal)) {
                removalExists = true;
                break;
            }
        }
        if (!removalExists) {
            List<Path> additions = deltaList.getAdditions();
            for (Path addition : additions) {
                if (isRemovedPath(addition)) {
                    removalExists = true;
                    break;
                }
            }
        }

        if (!removalExists) {
            submitForm.reset();
        } else {
            submitForm.showWarning("Settings.Backup.Selection.removeWarning");
        }

        if (log.isTraceEnabled()) {
            log.trace("AddPath - " + copy + " -- " + newBackupPaths);
        }

        // Submit stays enabled only while the working set differs from the baseline, so checking a
        // box and then unchecking it disables it again.
        submitForm.setEnabled(isModified());
    }

    /**
     * Is this path a previously included path that is now deselected?
     *
     * @param path
     * @return true if path was previously selected but is now deselected
     */
    private boolean isRemovedPath(Path path) {
        // Example: a path selected in the baseline and unchecked now gives true; a path that is
        // unselected in both sets gives false.
        boolean current = newBackupPaths.isSelected(path);
        boolean previous = originalPathSet.isSelected(path);

        return !current && previous;
    }

    public boolean isModified() {
        // ignore the dateChecked difference, so compare the paths

        boolean equal = true;

        PathSet oldPathSet = originalPathSet;

        if (newBackupPaths == null) {
            return oldPathSet == null;
        } else {
            // The decision rests entirely on PathSet.matches against the baseline.
            equal = newBackupPaths.matches(oldPathSet);
        }

        return !equal;
    }

    //
    // TreeFilter
    @Override
    public boolean isIncluded(BackupSelectionTreeNode node) {
        // Nodes with no path, and top-level nodes whose path has no parent, are always shown.
        if ((node.getPath() == null) || (node.getPath().getParentPath() == null)) {
            return true;
        }

        Path file = node.getPath();
        // The volumes folder is always hidden, matched without regard to case.
        if (file.getComparePath().equalsIgnoreCase("/Volumes/")) { // exclude
            return false;
        }

        /**
         * FILE SELECTION
         * If this file is selected and it's parent is not selected, then
         * it must be in the selection list and should be displayed.
         */
        boolean parentSelected = (node.getParent() != null) && node.getParent().isChecked();
        // A node that is checked or selected while its parent is not checked is its own entry in
        // the selection, so it stays visible even when it is hidden.
        boolean selected = (node.isChecked() || node.getPath().isSelected()) && !parentSelected;
        if (selected) {
            return true;
        }

        /**
         * SHOW HIDDEN FILES
         * Handle a hidden file and if we should or should not show hidden files.
         */
        if (!hidden) {
            // Hidden status comes from the node's remote path; it is tested only when hidden files
            // are not being shown.
            boolean lHidden = node.getRemotePath().isHidden();
            if (lHidden) {
                return false;
            }
        }

        return true;
    }

    //
    // AutoSelection
    @Override
    public synchronized void handleEvent(BackupSelectionTreeViewer.Event.ChildrenAddedTreeEvent e) {
        BackupSelectionTreeNode addedNode = e.getNode();
        // Runs only while auto-selection paths remain and the node has children; the assert holds
        // only when assertions are enabled.
        if (LangUtils.hasElements(autoSelectionPaths) && addedNode.isChildren()) {
            assert addedNode.isChildrenLoaded();
        } else {
            return;
        }

        List<BackupSelectionTreeNode> children = addedNode.getChildren();
        final int count = children.size();
        for (int i = 0; i < count; i++) {
            BackupSelectionTreeNode child = children.get(i);
            Path addedPath = child.getPath();
            if (addedPath != null) {
                String prefix = treeViewer.getClass().getSimpleName() + ".autoSelect()  ";
                boolean parent = false;
                List<Path> removals = new ArrayList<Path>();
                for (Path selPath : autoSelectionPaths) {
                    final boolean equal = selPath.getComparePath().equals(addedPath.getComparePath());
                    // parent becomes true when a pending path extends beyond this directory's
                    // compare path. For example, a pending path under Docs marks the Docs child
                    // for expansion, while an exact match checks the child with the stored
                    // selection.
                    parent |= (!equal && selPath.getComparePath().startsWith(addedPath.getComparePath()) && addedPath
                        .isDirectory());
                    if (equal) {
                        treeViewer.setNodeChecked(child, selPath.isSelected());
                        removals.add(selPath);
                        if (log.isDebugEnabled()) {
                            log.debug(prefix + selPath.getComparePath() + ", DONE, check=" + selPath.isSelected());
                        }
                    }
                }
                if (parent) {
                    child.setExpanded(true);
                    // Takes the i-th TreeItem under the event's item, or the i-th top-level item
                    // when the event has none, so the index into children must match the tree item
                    // order.
                    TreeItem item = e.getItem() != null ? e.getItem().getItem(i) : treeViewer.getTree().getItem(i);
                    // Loads the child's own entries so a deeper pending path can be reached.
                    treeViewer.getChildrenPaths(item, child);
                    if (log.isDebugEnabled()) {
                        log.debug(prefix + child.getComparePath() + "  (expand)");
                    }
                }
                // Matched paths are removed only after the inner loop, because removing them while
                // iterating autoSelectionPaths would break the iterator.
                for (Path path : removals) {
                    autoSelectionPaths.remove(path);
                }
            }

        }
    }

    //
    // IModelObserver
    public void handleModelUpdate(BackupSetConfigModel model) {
        // if the pathSet has changed, close this dialog
        final PathSetConfigItem configPathSet = config.getPathSet();
        // A missing path set, or one that no longer matches the baseline, closes the dialog so it
        // does not edit stale paths.
        if (configPathSet == null || !configPathSet.getValue().matches(originalPathSet)) {
            close();
        }
    }

    //
    // FormEvent.Listener
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        submitForm.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * An unmodified selection just closes. Without saveConfig, the working set goes into the
     * in-memory model. Otherwise a config clone is sent to the service, and the dialog waits for
     * the reply.
     */
    public void save() {
        if (!isModified()) {
            close();
            return;
        }
        if (!saveConfig) {
            config.getSet().backupPaths.pathSet.setValue(newBackupPaths);
            config.notifyUpdate();
            close();
            return;
        }
        // Shows a loading state on the form until receiveMessage arrives.
        submitForm.setLoading();

        // get clone
        final ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        // The backup set is looked up by id in the clone; the live configuration is replaced only
        // in receiveMessage, after the service reports success.
        final BackupSetConfig set = sc.serviceBackup.backup.backupSets.get(config.getId());
        if (set == null) {
            close();// it was deleted on us? just close
            return;
        }

        // update config
        set.backupPaths.pathSet.setValue(newBackupPaths);

        // send message
        Services.getInstance().updateConfig(sc, responseProxy);
    }

    //
    // Response from Service Connection
    public void receiveMessage(UpdateConfigResponseMessage msg) {
        // Errors are shown first; an empty list closes the dialog in showErrors before the model
        // is updated with the returned config.
        showErrors(msg.getErrors());
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml()); // update the config model
        }
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        submitForm.showErrors(errors);
        // With no errors, the save is finished and the dialog closes; otherwise it stays open
        // showing them.
        if (errors.isEmpty()) {
            close();
            return;
        }
    }
}
