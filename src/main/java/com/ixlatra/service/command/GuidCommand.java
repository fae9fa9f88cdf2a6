/*
 * Shows or changes this service's GUID. With no arguments, or with show, it returns the current
 * GUID. Otherwise it takes the first argument as the new GUID unless new asks for a generated one.
 * The change goes to the CPC when a logged-in CPC connection exists, the model allows reauthorize
 * and REASSIGN_IDENTITY was not given. Otherwise it is made locally, unless cpc was required while
 * reauthorize is on.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class GuidCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(GuidCommand.class.getName());

    /**
     * Options accepted by the guid command.
     */
    public interface Option {
        String DEACTIVATE = "deactivate";

        /** If true then only process this GUID change if reauthorize is possible via connecting to the CPC */
        String CPC_REQUIRED = "cpc";

        String SHOW = "show";

        String NEW = "new";

    }

    public GuidCommand() {
        super();
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // The command UI is told to close on every path except show, which resets this.
        result.setCloseCommandUI(true);

        boolean reassignIdentity = false;
        boolean cpcRequired = false;
        boolean deactivate = false;
        boolean show = !LangUtils.hasElements(args);
        boolean generateGuid = false;

        // parse the options
        for (String arg : args) {
            if (LangUtils.hasValue(arg)) {
                if (arg.equalsIgnoreCase(Option.DEACTIVATE)) {
                    deactivate = true;
                } else if (arg.equalsIgnoreCase(Option.CPC_REQUIRED)) {
                    cpcRequired = true;
                } else if (arg.equalsIgnoreCase(CPErrors.Reauthorize.REASSIGN_IDENTITY.name())) {
                    reassignIdentity = true;
                } else if (arg.equalsIgnoreCase(Option.SHOW)) {
                    show = true;
                } else if (arg.equalsIgnoreCase(Option.NEW)) {
                    generateGuid = true;
                }
            }
        }

        // only show the GUID?
        if (show) {
            result.setCloseCommandUI(false);
            result.setResult(app.getMyGuid());
            return;
        }

        String generated = " NEW";
        // A generated id is the default. It is replaced only when new is absent and the first
        // argument parses as a long, so an option such as deactivate in first place without new
        // ends in a usage error.
        long newGuid = Computer.generateId();
        if (!generateGuid && args.length > 0) {
            try {
                // guid was passed in
                newGuid = Long.parseLong(args[0]);
                generated = "";
            } catch (NumberFormatException e) {
                log.warn("Unable to parse guid param, must be a long. guid=" + args[0] + ", e=" + e.getMessage(), e);
                result.setUsageError();
                return;
            }
        }
        boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();
        if (!reassignIdentity && alreadyConnected && app.getModel().isReauthorize()) {
            sendToCPC(result, newGuid, deactivate, cpcRequired);
        } else {
            // Reaching here with cpc required and reauthorize on means the forward was not taken,
            // so the local change is refused.
            if (cpcRequired && app.getModel().isReauthorize()) {
                result.setError(CPErrors.Global.CPC_UNAVAILABLE);
                return;
            }
            runLocal(result, newGuid, generated);
            // After a successful local reassignment, REASSIGN_IDENTITY is stored as the
            // reauthorize error in the app state, and the model is saved so it persists.
            if (reassignIdentity && result.isSuccess()) {
                app.getModel().getAppState().setReauthorizeError(CPErrors.Reauthorize.REASSIGN_IDENTITY);
                app.getModel().save();
            }
        }
    }

    private void sendToCPC(CommandResult result, long newGuid, boolean deactivate, boolean cpcRequired) {
        if (app.isUpgrading()) {
            log.debug("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }
        // The requester runs on its own thread, so the result only says the command was forwarded.
        CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, newGuid, deactivate, cpcRequired);
        new Thread(requester).start();
        result.setResult("Command forwarded to CPC.");
    }

    private void runLocal(CommandResult result, long newGuid, String generated) {
        long oldGuid = app.getMyGuid();
        app.deauthorize(newGuid, false, null, "Command 'guid' " + newGuid + generated);
        // The GUID is read back after deauthorize, so the reported value is whatever the app ended
        // up with rather than the requested one.
        newGuid = app.getMyGuid();
        log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
        result.setResult(newGuid);
    }

}
