package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * Attaches a backup archive found in a folder (e.g. on an external drive) as an inbound backup:
 * the user picks the folder, the service finds the archive in it and attaches it.
 */
public class AttachArchiveAction extends AbstractAction {

    @Override
    public void run() {
        DirectoryDialog dlg = new DirectoryDialog(MainWindow.getInstance().getShell());
        dlg.setText(CPText.getString("Backup.Attach.title"));
        String dir = dlg.open();
        if (dir != null) {
            Services.getInstance().sendFindArchiveRequest(dir, responseProxy);
        }
    }

    public void receiveMessage(FindArchiveResponseMessage msg) {
        if (msg.getErrors().isEmpty()) {
            Services.getInstance().sendAttachArchiveRequest(msg.getArchive(), null, responseProxy);
        } else {
            CPDialog.showErrorsDialog(MainWindow.getInstance().getShell(), msg.getErrors());
        }
    }

    public void receiveMessage(AttachArchiveResponseMessage msg) {
        if (msg.getErrors().isEmpty()) {
            ActionManager.run(new ShowBackupAction());
        } else {
            CPDialog.showErrorsDialog(MainWindow.getInstance().getShell(), msg.getErrors());
        }
    }
}
