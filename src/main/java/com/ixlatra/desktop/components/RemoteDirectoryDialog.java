/*
 * Shows a tree of folders read from the service on demand. createControls asks for the roots,
 * sending the start path. Each reply arrives through receiveMessage with the tree item it was
 * asked for as context. The reply fills that item, or the top level, with folder entries, and each
 * entry gets an empty child so it can be expanded. Expanding an item that still has only that
 * empty child requests its contents. The OK button stays disabled until something is selected, and
 * on OK the selected folder's path is stored before the dialog closes.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Chooses a folder on the service's computer, which may not be this one. The folders are read
 * from the service as they are opened. getResult() is the chosen folder, or null when cancelled.
 */
public class RemoteDirectoryDialog extends CPDialog implements FormEvent.Listener {

    private final String titleKey;
    private final String startPath;
    private final UIMessageReceiverProxy responseProxy;
    private Tree tree;
    private SubmitForm submit;
    private String result;

    public RemoteDirectoryDialog(Shell parent, String titleKey, String startPath) {
        super(parent, null, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        this.titleKey = titleKey;
        this.startPath = startPath;
        // Replies come through this proxy, which is bound to the parent's display.
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
    }

    @Override
    public Point getDefaultSize() {
        return new Point(400, 420);
    }

    @Override
    public void createControls(AppComposite app) {
        // The title key given by the caller replaces the title set in the constructor.
        getShell().setText(getString(titleKey));
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        tree = new Tree(app, SWT.BORDER | SWT.SINGLE);
        form.layout(tree).fill(true, true);
        tree.addListener(SWT.Expand, new Listener() {
            public void handleEvent(Event e) {
                TreeItem item = (TreeItem) e.item;
                // The placeholder child is replaced by the folder's children once they arrive.
                if (item.getItemCount() == 1 && item.getItem(0).getData() == null) {
                    load((RemotePath) item.getData(), item);
                }
            }
        });
        tree.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                submit.setEnabled(tree.getSelectionCount() > 0);
            }
        });
        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        submit.setEnabled(false);
        form.layout(submit).fill(true, false);
        load(null, null);
    }

    /**
     * Asks for the folders in the path, or the roots for null.
     */
    private void load(RemotePath path, TreeItem item) {
        // For the roots, the start path and true are sent instead of an item's path; the item goes
        // along as context and comes back in the reply.
        Services.getInstance().sendLoadRemotePath(path != null ? path.getComparePath() : startPath, path == null, null,
                responseProxy, item);
    }

    public void receiveMessage(LoadRemotePathResponseMessage msg) {
        // A reply may arrive after the dialog has closed, so a disposed tree or item is left
        // alone.
        if (tree.isDisposed()) {
            return;
        }
        TreeItem parent = (TreeItem) msg.getContext();
        if (parent != null) {
            if (parent.isDisposed()) {
                return;
            }
            // Clearing first also drops the placeholder, so an expanded folder with no subfolders
            // shows no children and a later expand sends no new request.
            parent.removeAll();
        }
        for (RemotePath path : msg.getPaths()) {
            if (!path.isDirectory()) {
                continue;
            }
            TreeItem item = parent != null ? new TreeItem(parent, SWT.NONE) : new TreeItem(tree, SWT.NONE);
            item.setText(path.getName());
            item.setImage(FileUtils.getIcon(path));
            item.setData(path);
            new TreeItem(item, SWT.NONE);
        }
    }

    public String getResult() {
        return result;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        TreeItem[] selection = tree.getSelection();
        // Only items that carry a RemotePath count; the empty placeholder children have no data.
        if (selection.length > 0 && selection[0].getData() != null) {
            result = ((RemotePath) selection[0].getData()).getComparePath();
            close();
        }
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }
}
