/*
 * Deauthorizes this service. When a logged-in CPC connection exists and the model allows
 * reauthorize, the request goes to the CPC; otherwise the app deauthorizes locally. An upgrade in
 * progress blocks both paths with an error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class DeauthorizeCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(DeauthorizeCommand.class.getName());

    public DeauthorizeCommand() {
        super();
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (app.isUpgrading()) {
            log.debug("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }
        boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();
        if (alreadyConnected && app.getModel().isReauthorize()) {
            sendToCPC(result);
        } else {
            app.deauthorize(null, "Command 'deauthorize'");
        }
    }

    private void sendToCPC(CommandResult result) {
        // A null GUID and false flags are passed. The requester runs on its own thread, so the
        // result only reports forwarding, not the outcome.
        CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, null, false, false);
        new Thread(requester).start();
        result.setResult("Command forwarded to CPC.");
    }

}
