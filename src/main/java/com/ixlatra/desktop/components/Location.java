/*
 * Shows a read-only path field with a change button in a two-column grid. The button opens a
 * RemoteDirectoryDialog when remote is set, and the local directory dialog otherwise. A chosen
 * folder replaces the path, and a modify event goes to the listeners added through
 * addFormListeners. setFile fills the field without any event, and getFile turns empty text into
 * null.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A folder path with a button to choose it. The folder is chosen on this computer, or on the
 * service's computer when remote. Changes reach the form listeners as FormEvent.ModifyEvents.
 */
public class Location extends AppComposite {

    private final boolean remote;
    private final CPGridFormBuilder form;
    private final Text path;
    private final Button browse;

    public Location(AppComposite parent, boolean remote) {
        super(parent, parent.getId(), SWT.NONE);
        this.remote = remote;
        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2).spacing(4);
        path = form.createTextInputReadOnly();
        path.setBackground(parent.getBackground());
        form.layout(path).fill(true, false);
        browse = form.createButton("button.change");
        browse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                choose();
            }
        });
    }

    private void choose() {
        String selected;
        if (remote) {
            // The current path is passed as the dialog's starting path; getResult is null when the
            // dialog is cancelled.
            RemoteDirectoryDialog dlg = new RemoteDirectoryDialog(getShell(), "Location.title", getFile());
            dlg.open();
            selected = dlg.getResult();
        } else {
            DirectoryDialog dlg = new DirectoryDialog(getShell());
            dlg.setText(getString("Location.title"));
            // Only a non-empty path becomes the dialog's starting folder.
            if (LangUtils.hasValue(getFile())) {
                dlg.setFilterPath(getFile());
            }
            selected = dlg.open();
        }
        if (selected != null) {
            setFile(selected);
            // The event is sent only for choices made here, so a setFile call from code stays
            // silent.
            form.sendModifyEvent(path);
        }
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        form.addListeners(listeners);
    }

    public String getFile() {
        String s = path.getText();
        // An empty field reads as null, matching setFile(null), which clears the field.
        return LangUtils.hasValue(s) ? s : null;
    }

    public void setFile(String file) {
        SWTUtil.setText(path, file != null ? file : "");
        layout(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The button is disabled directly as well as through the composite.
        browse.setEnabled(enabled);
    }
}
