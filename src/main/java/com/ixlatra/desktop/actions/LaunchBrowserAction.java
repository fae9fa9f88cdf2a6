/*
 * Opens a configured or literal URL in the system browser, optionally appending a web login key.
 * Without auto-login, run launches at once. With it, run sets a wait cursor on the main shell,
 * registers for the key response and requests the key. The response handler then unregisters,
 * builds the query string, launches and restores the cursor. The cursor field carries state
 * between run and the handler.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.program.Program;

public class LaunchBrowserAction extends AbstractAction {

    private static final Logger log = LoggerFactory.getLogger(LaunchBrowserAction.class.getName());

    private final String urlName;
    private final boolean autoLogin;
    private final Object[] params;
    /**
     * Wait cursor created in run and disposed in the response handler; null when none is showing.
     */
    private Cursor wait = null;

    public LaunchBrowserAction(String urlName, boolean autoLogin, Object... params) {
        this.urlName = urlName;
        this.autoLogin = autoLogin;
        this.params = params;
    }

    @Override
    public void run() {
        // do we go through the autologin process?
        if (!autoLogin) {
            launch(null);
        } else {
            //Note: To prevent the user from going nuts with a passive user process that can take a while
            //set a new busy cursor on the main shell.
            wait = new Cursor(MainWindow.getInstance().getShell().getDisplay(), SWT.CURSOR_WAIT);
            MainWindow.getInstance().getShell().setCursor(wait);

            final Services services = Services.getInstance();
            //listen first
            services.addListener(this, WebLoginKeyResponseMessage.class);
            //then request
            services.getWebLoginKey(this);
        }
    }

    // This gets called back via Services
    public void handleEvent(WebLoginKeyResponseMessage msg) {
        // Unregister before launching so later key responses no longer reach this action.
        Services.getInstance().removeListener(this);

        String autoLoginString = null;
        // On failure the string stays null and the URL opens without login parameters.
        if (msg.isSuccess()) {
            final ComputerModel thisComputer = SocialNetworkModel.getInstance().getMyComputer();
            if (AppModel.getInstance().isBusiness()) {
                // Business mode passes only the key as 'tt'. Otherwise the key and this computer's
                // GUID are passed, e.g. '?cid=app.loginForm&user=K&computer=42'.
                autoLoginString = "?tt=" + msg.getKey();
            } else {
                autoLoginString = "?cid=app.loginForm&user=" + msg.getKey() + "&computer=" + thisComputer.getGuid();
            }
        }
        launch(autoLoginString);

        if (wait != null) {
            wait.dispose();
            wait = null;
            MainWindow.getInstance().getShell().setCursor(null);
        }
    }

    private void launch(String autoLoginString) {
        // A name starting with 'http' is used as the URL itself; otherwise the config model
        // resolves it with the constructor parameters.
        String url = isAlreadyUrl(urlName) ? urlName : ConfigModel.getInstance().getUrl(urlName, params);
        if (LangUtils.hasValue(autoLoginString)) {
            url += autoLoginString;
        }
        log.info(this.getClass().getSimpleName() + " - " + url);
        // Program.launch returns false when nothing could open the URL; this is only logged.
        final boolean launched = Program.launch(url);
        if (!launched) {
            log.warn("Unable to launch " + url);
        }
    }

    private boolean isAlreadyUrl(String url) {
        return LangUtils.hasValue(url) && url.startsWith("http");
    }
}
