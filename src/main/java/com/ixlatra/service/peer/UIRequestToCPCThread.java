/*
 * Runs one UI request against the CPC peer on its own thread. run connects, waits for login, sends
 * cpcRequest with this object as the response receiver, then blocks on waitCondition until a
 * receiveMessage overload signals it or 30 s pass. The typed overloads copy response data into
 * uiResponse or adjust the computer configs, then delegate to the generic overload, which records
 * errors and signals. run's outer finally sends uiResponse to the UI on every path, including
 * early returns and exceptions.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCAddFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesResponseMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyTrayResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.peer.RemotePeer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class UIRequestToCPCThread extends Thread implements IMessageReceiverProxyTarget {
    private static final Logger log = LoggerFactory.getLogger(UIRequestToCPCThread.class.getName());
    private static final long WAIT_FOR_CPC = 30000;

    private final CPService app;
    private final CPCRequestMessage cpcRequest;
    private final IMessage uiRequest;
    private final IServiceResponseMessage uiResponse;
    /**
     * Serves both as the connect timeout and as the total login-wait budget, measured from the
     * start of run.
     */
    private long cpcWaitToConnect = 60000L;
    private boolean evenIfDeauthorized = true;

    /**
     * Shared between the run thread, which awaits, and whichever thread delivers the CPC response,
     * which signals.
     */
    private final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    final transient Condition waitCondition = waitForCpcLock.newCondition();

    public UIRequestToCPCThread(final CPService app, final CPCRequestMessage cpcRequest, final IMessage uiRequest, final IServiceResponseMessage uiResponse) {
        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest;
        this.uiResponse = uiResponse;
    }

    /**
     * Returns this so the setters can be chained before start().
     */
    public UIRequestToCPCThread setCpcWaitToConnectAndLogin(final long cpcWaitToConnect) {
        this.cpcWaitToConnect = cpcWaitToConnect;
        return this;
    }

    public UIRequestToCPCThread setCpcConnectEvenIfDeauthorized(final boolean evenIfDeauthorized) {
        this.evenIfDeauthorized = evenIfDeauthorized;
        return this;
    }

    @Override
    public void run() {
        try {
            log.trace("CONNECT to CPC");
            final long start = System.currentTimeMillis();
            // Captured before connecting. Only a connection that already existed but is not logged
            // in makes run ask Authorizer to reauthorize.
            final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid());
            final RemotePeer cpc = app.getPeer().connectCPC(evenIfDeauthorized, cpcWaitToConnect);

            // With no peer, the error depends on whether the app is upgrading. The return still
            // reaches the outer finally, so the UI always gets a response.
            if (cpc == null) {
                if (app.isUpgrading()) {
                    log.debug("Upgrading.");
                    uiResponse.addError(CPErrors.Global.UPGRADING);
                } else {
                    log.trace("Unable to connect to CPC.");
                    uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                }
                return;
            }
            if (!isLoggedIn(cpc)) {
                if (alreadyConnected) {
                    Authorizer.reauthorize();
                }
                // Polls every 100 ms. The time spent connecting counts against the same budget: if
                // connecting took 45 s of a 60000 ms budget, about 15 s of polling remain.
                while (!isLoggedIn(cpc) && ((System.currentTimeMillis() - start) < cpcWaitToConnect)) {
                    ThreadUtils.delay(100);
                }
                if (!isLoggedIn(cpc)) {
                    // Caught by the outer handler, which turns it into a SYSTEM error for the UI.
                    throw new DebugException("Unable to send request to CPC, connected but not authorized. " + cpcRequest);
                }
            }
            boolean signaled = false;
            try {
                // The lock is taken before sending, so a response that arrives quickly on another
                // thread blocks in receiveMessage until await releases the lock. It cannot signal
                // before the wait begins.
                waitForCpcLock.lockInterruptibly();
                log.trace("SEND " + cpcRequest);

                final boolean sent = app.getPeer().sendRequest(cpc, cpcRequest, this);

                if (!sent) {
                    log.trace("Unable to send, probably not connected to CPC.");
                    uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                    return;
                }
                log.trace("WAIT for CPC response.");
                // Returns false on the 30 s timeout; an interrupt also leaves signaled false.
                signaled = waitCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // treated as no response
            } finally {
                // Checked because lockInterruptibly can throw before the lock is acquired, and
                // unlocking an unheld lock would throw.
                if (waitForCpcLock.isHeldByCurrentThread()) {
                    waitForCpcLock.unlock();
                }
            }
            if (!signaled) {
                log.trace("No CPC response, done waiting for response.");
                uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }
        } catch (final Throwable t) {
            log.warn(t.toString(), t);
            uiResponse.addError(CPErrors.Global.SYSTEM);
        } finally {
            log.trace("SEND UI response - " + uiResponse);
            app.getUI().sendResponse(uiRequest, uiResponse);
            UIController.logUserActionResponse(uiResponse);
        }
    }

    /**
     * Reads the "PAC.LOGGED_IN" flag from the peer's session. A missing session or a missing flag
     * counts as not logged in.
     */
    private boolean isLoggedIn(final RemotePeer cpc) {
        if (cpc.getSession() != null) {
            final Boolean connected = (Boolean) cpc.getSession().get("PAC.LOGGED_IN");
            if (connected != null) {
                return connected;
            }
        }
        return false;
    }

    // Receivers
    public void receiveMessage(final CPCResponseMessage cpcResponse) {
        // On failure, every error from the CPC response is copied into uiResponse. Signalling must
        // take the lock, so it waits until run is inside await.
        log.trace("RECEIVE - " + cpcResponse);
        if (!cpcResponse.isSuccess()) {
            final Set<Enum> errors = cpcResponse.errorSet();
            for (final Enum e : errors) {
                uiResponse.addError(e);
            }
        }
        // signal
        try {
            waitForCpcLock.lockInterruptibly();
            waitCondition.signalAll();
        } catch (final InterruptedException ie) {
            // nothing
        } finally {
            if (waitForCpcLock.isHeldByCurrentThread()) {
                waitForCpcLock.unlock();
            }
        }
    }

    /**
     * The key goes into whichever of the two UI response types was supplied. The message is then
     * passed on to the generic receiver for error copying and the signal.
     */
    public void receiveMessage(final CPCWebLoginKeyResponseMessage msg) {
        if (msg.isSuccess()) {
            if (uiResponse instanceof WebLoginKeyResponseMessage) {
                final WebLoginKeyResponseMessage myResponse = (WebLoginKeyResponseMessage) uiResponse;
                myResponse.setKey(msg.getKey());
            } else if (uiResponse instanceof WebLoginKeyTrayResponseMessage) {
                final WebLoginKeyTrayResponseMessage myResponse = (WebLoginKeyTrayResponseMessage) uiResponse;
                myResponse.setValue(msg.getKey());
            } else {
                log.warn("Unknown WebLoginKey ui request.");
            }
        }
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Create-folder requests are completed by handleCreateDrive, which signals itself. Attach
     * requests update the config using the child guid from the original request and then signal.
     */
    public void receiveMessage(final CPCSaveChildComputerResponseMessage msg) {
        if (uiRequest instanceof CreateFolderArchiveRequestMessage) {
            handleCreateDrive(msg);
        } else if (uiRequest instanceof AttachArchiveRequestMessage) {
            assert (cpcRequest instanceof CPCSaveChildComputerMessage);
            final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;
            finishImport(msg, lCpcRequest.getChildGuid());
            receiveMessage((CPCResponseMessage) msg);
        }
    }

    /**
     * On success, a non-blocking config send is started and the UI response gets the child guid.
     * On failure, the child's ComputerConfig is looked up by that guid and removed from the local
     * config.
     */
    private void handleCreateDrive(final CPCSaveChildComputerResponseMessage msg) {
        assert (uiRequest instanceof CreateFolderArchiveRequestMessage);
        final CreateFolderArchiveResponseMessage uiDriveResponse = (CreateFolderArchiveResponseMessage) uiResponse;
        final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;
        if (msg.isSuccess()) {
            ConfigUpdater.send(); // save the child computer to our config
            uiDriveResponse.setGuid(lCpcRequest.getChildGuid());
        } else {
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(lCpcRequest.getChildGuid());
            if (log.isTraceEnabled()) {
                log.trace("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
        receiveMessage((CPCResponseMessage) msg);
    }

    public void receiveMessage(final CPCEstablishNetworkResponseMessage msg) {
        assert (uiRequest instanceof AttachArchiveRequestMessage);
        assert (cpcRequest instanceof CPCEstablishNetworkRequestMessage);
        final CPCEstablishNetworkRequestMessage lCpcRequest = (CPCEstablishNetworkRequestMessage) cpcRequest;
        finishImport(msg, lCpcRequest.getSrcGuid());
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Copies the friend user id from the CPC reply into the UI response before signalling.
     */
    public void receiveMessage(final CPCAddFriendResponseMessage msg) {
        assert (uiResponse instanceof AddFriendResponseMessage);
        final AddFriendResponseMessage uiAddFriendResponse = (AddFriendResponseMessage) uiResponse;
        uiAddFriendResponse.setFriendUserId(msg.getFriendUserId());
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Copies the usages from the CPC reply into the UI response before signalling.
     */
    public void receiveMessage(final CPCUserComputerUsagesResponseMessage msg) {
        assert (uiResponse instanceof UserComputerUsagesResponseMessage);
        final UserComputerUsagesResponseMessage response = (UserComputerUsagesResponseMessage) uiResponse;
        response.setUsages(msg.getUsages());
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Success starts a non-blocking ConfigUpdater send. Failure removes the ComputerConfig stored
     * under the given guid. The callers signal afterwards.
     */
    private void finishImport(final CPCResponseMessage msg, final long guid) {
        if (msg.isSuccess()) {
            ConfigUpdater.send(); // save the child computer to our config
        } else {
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            if (log.isTraceEnabled()) {
                log.trace("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
    }
}
