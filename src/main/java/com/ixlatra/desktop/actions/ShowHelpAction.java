/*
 * Opens the help dialog on the main shell, either at a fixed location or at a URL looked up by
 * name in the config model.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.HelpDialog;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Shell;

public class ShowHelpAction extends AbstractAction {

    private final String urlName;
    private final Object[] params;
    private final String location;

    /**
     * The flag decides how the first argument is read: as a location used as is, with the
     * parameters discarded, or as a URL name resolved at run time.
     */
    public ShowHelpAction(String urlName, boolean isLocation, Object... params) {
        if (isLocation) {
            this.location = urlName;
            this.urlName = null;
            this.params = null;
        } else {
            this.location = null;
            this.urlName = urlName;
            this.params = params;
        }
    }

    @Override
    public void run() {
        final Shell shell = MainWindow.getInstance().getShell();
        final HelpDialog dlg = new HelpDialog(shell);
        // urlName has a value only in name mode, so it selects the lookup.
        final String loc = LangUtils.hasValue(urlName) ? AppModel.getInstance().getConfigModel().getUrl(urlName, params)
                : location;
        dlg.open(loc);
    }
}
