/*
 * Shows an archive folder as a link and offers to move it elsewhere. setFile sets the link text
 * and shows or hides the move button. setBackupComputers stores the two guids that the move
 * request carries, so it should be called before the button is used. Clicking the link opens the
 * folder with the file browser action. The button asks for a folder and sends a move job for the
 * source and target computers.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Link;

/**
 * Where the archive of a computer backing up to this one lies: a link that opens the folder, and
 * a button that moves the archive to another folder.
 */
public class BackupSourceLocation extends AppComposite {

    private final Link path;
    private final Button move;
    private String file;
    private long sourceGuid;
    private long targetGuid;

    public BackupSourceLocation(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2).spacing(4);
        path = form.createLink();
        form.layout(path).fill(true, false);
        path.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Uses the full path kept in file, not the shortened text the link shows.
                ActionManager.run(new LaunchFileBrowserAction(file));
            }
        });
        move = form.createButton("button.move");
        move.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog(getShell());
                dlg.setText(getString("Location.title"));
                String selected = dlg.open();
                // A cancelled dialog returns null, and then no request is sent.
                if (selected != null) {
                    Services.getInstance().sendMoveJobRequest(new SourceManifestCopyJob(sourceGuid, targetGuid), selected,
                            BackupSourceLocation.this);
                }
            }
        });
        // Starts empty: no link text and the move button hidden.
        setFile(null);
    }

    public void setBackupComputers(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    /**
     * The archive folder; null hides the link and the move button.
     */
    public void setFile(String file) {
        this.file = file;
        path.setText(file != null ? "<a>" + FileUtils.getAbbreviatedPath(file) + "</a>" : "");
        move.setVisible(file != null);
        // Lays the row out again, since the link text's width and the button's visibility have
        // changed.
        layout(true);
    }
}
