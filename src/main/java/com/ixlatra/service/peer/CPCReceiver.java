/*
 * Handles the messages that arrive from the CPC authority and from provider authorities. Most
 * receiveMessage overloads first check the sender. A message passes if its remote guid equals the
 * guid of app.getCPC(), or, for social network and capacity data, if the social model lists the
 * guid as a provider authority. Each handler then applies the message to state held by the shared
 * CPService: the model, config, peer layer, backup controller or UI. Where the message's context
 * carries a UI session id, the handler builds a UI response, copies the authority's errors into it
 * and sends it to that session. A sender that fails the authority check is logged and, except in
 * the service command handler, disconnected.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCCapacityResponseMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCInviteMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCPushRestoreAddMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCSlaveVersionResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsResponseMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsResponseMessage;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AdjustMountInfoCmd;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.Inet4Address;
import com.renrilin.os.file.RemotePath;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps only the service reference; everything it reads or changes belongs to CPService and the
 * objects reached through it.
 */
public class CPCReceiver {
    private static final Logger log = LoggerFactory.getLogger(CPCReceiver.class.getName());

    private final CPService app;

    public CPCReceiver(CPService app) {
        this.app = app;
    }

    public void receiveMessage(final IMessage msg) {

    }

    /**
     * Shorthand that disconnects a sender on mismatch; every handler that checks the authority
     * uses it, except the service command handler, which passes false.
     */
    private boolean isMessageFromAuthority(IPeerMessage msg) {
        return isMessageFromAuthority(msg, true /* disconnectIfNoMatch */);
    }

    /**
     * Compares the message's remote guid with the guid of app.getCPC(). On mismatch it logs a
     * warning and, if disconnect is true, drops the sender's peer. Callers return early on false.
     */
    private boolean isMessageFromAuthority(IPeerMessage msg, boolean disconnect) {
        final long remoteGuid = msg.getRemoteGuid();
        final long authorityGuid = app.getCPC().getGuid();
        final boolean match = (remoteGuid == authorityGuid);

        if (!match) {
            log.warn("Received CPC message from non-authority! " + (disconnect ? "Disconnect! " : "") + "authorityGuid=" + authorityGuid
                    + ", remoteGuid=" + remoteGuid + ", msg=" + msg);
            if (disconnect) {
                msg.getRemotePeer().disconnect();
            }
        }

        return match;
    }

    /**
     * Returns true if the message's remote guid is a provider authority.
     */
    private boolean isMessageFromProviderAuthority(IPeerMessage msg) {
        final long remoteGuid = msg.getRemoteGuid();
        // Asks the social model and never logs or disconnects, so handlers that accept both
        // sources test this first and fall through to the disconnecting authority check.
        final boolean providerAuthority = app.getModel().getSocial().isProviderAuthority(remoteGuid);
        return (providerAuthority);
    }

    /**
     * Checks our version, downloads any patches and follows a redirect if one is given. Otherwise
     * it reports the connection state and, unless a patch is required, runs reauthorize or
     * auto-register and then wakes the backup connector.
     */
    public void receiveMessage(CPCVersionResponseMessage2 msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final long remoteVersion = msg.getVersion();
        final long remoteMinimumVersion = msg.getMinimumVersion();

        // The result only feeds the warning below; patch download and the connection steps run
        // whether or not the check passes.
        final boolean valid = app.getPeer().checkVersions(msg.getRemoteId(), msg);
        if (!valid && msg.getPatchFiles().isEmpty()) {
            // we are an old version but we are missing a patch
            final DebugException e = new DebugException("We are an old version but CPC didn't give us any patches.",
                    "ourVersion="+CPVersion.getVersion(),
                    "remoteVersion="+remoteVersion,
                    "cpcMinimumVersion="+remoteMinimumVersion,
                    msg);
            log.warn(e.getMessage(), e);
        }

        // Check for patches to download
        final boolean patchesExist = (msg.getPatchFiles().size() > 0);
        if (patchesExist) {
            // A null computer only skips the history entry; the patches are still downloaded.
            final Computer computer = app.getComputer(msg.getRemoteGuid());
            if (computer != null) {
                HistoryLogger.info(CPCVersionResponseMessage2.class.getSimpleName() + ".upgradesAvailable", computer.getFullAddress());
            }
            app.downloadPatches(msg.getPatchFiles());
        }

        // a redirect address means we have to connect elsewhere
        final String redirect = msg.getRedirectAddress();
        // Returning here skips the connected notification, reauthorization and connector wakeup
        // for this message.
        if (LangUtils.hasValue(redirect)) {
            app.getPeer().redirectCPC(redirect);
            return;
        }

        // Reports connected only if the peer layer still has a live connection; otherwise the UI
        // gets the peer's disconnected code with 0 as the last argument.
        if (app.getPeer().isConnected(msg.getRemoteGuid())) {
            app.connected(msg.getRemoteGuid());
        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
            app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0);
        }

        // When a patch is required, reauthorization, auto-register and the connector wakeup are
        // all skipped for this message.
        if (!msg.isPatchRequired()) {
            // Handle the calling of wake up the connector here
            final boolean reauth = app.getModel().isReauthorize();
            final boolean autoRegister = Authorizer.isAutoRegister();
            // Reauthorize takes precedence; auto-register runs only when the model has no
            // reauthorize flag.
            if (reauth) {
                log.info("REAUTHORIZE after connect to CPC...");
                Authorizer.reauthorize();
            } else if (autoRegister) {
                log.info("AutoRegister after connect to CPC...");
                Authorizer.autoRegister();
            }

            app.getBackupController().wakeupConnector(false);
        }

    }

    /**
     * This version reply also carries the authority's authorization decision. The handler records
     * that decision in the session and applies any newer mount info and provider social network
     * data. It counts as connected only when the versions are valid, we are authorized and the
     * peer is connected. Unlike the handler above, it wakes the connector in every case.
     */
    public void receiveMessage(CPCSlaveVersionResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final boolean authorized = msg.isAuthorized();
        final boolean valid = app.getPeer().checkVersions(msg.getRemoteId(), msg, authorized);

        final Session session = msg.getSession();
        if (session != null) {
            // Stores the decision under the PAC.AUTHORIZED key for later users of this session; it
            // is skipped when the message has no session.
            session.put("PAC.AUTHORIZED", authorized);
        }

        // Check to see if any of the storage nodes need to adjust their mount info
        // due to connection info included whem the storage node connects to the CPC.
        if (msg.getNewerMountInfo() != null) {
            final TargetComputerUsage newerMountInfo = msg.getNewerMountInfo();
            log.info("Received newer mount info from the storage node. " + newerMountInfo);
            // Runs before updateSocialNetwork so that update sees the adjusted model.
            new AdjustMountInfoCmd(app.getModel(), newerMountInfo).execute();
            app.updateSocialNetwork();
        }

        // Both the cluster guid and the embedded social network must be present; if only one is
        // present, nothing is applied.
        if (msg.getProviderClusterGuid() != null && msg.getProviderSocialNetwork() != null) {
            final Long providerClusterGuid = msg.getProviderClusterGuid();
            final CPCSocialNetworkChangedMessage socialMsg = msg.getProviderSocialNetwork();
            app.updateProviderSocialNetwork(providerClusterGuid,
                                            socialMsg.getUsers(),
                                            socialMsg.getComputers(),
                                            socialMsg.getTargetComputerUsages());
        }

        if (valid && authorized && app.getPeer().isConnected(msg.getRemoteGuid())) {
            app.connected(msg.getRemoteGuid());
        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
            app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0);
        }
        app.getBackupController().wakeupConnector(false);
    }

    public void receiveMessage(CPCServerConfigChangedMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        final SocialNetworkModel social = app.getModel().getSocial();
        final Computer cpc = social.getCPC();
        // Only a message for the CPC computer in our social model is applied; messages for any
        // other server guid are ignored without a log.
        if (cpc.getGuid() == msg.getServerGuid()) {
            final String name = msg.getName();
            // A name without a value keeps the current name. The website host is written whether
            // or not it has a value, then the config is saved and the UI is sent a config response
            // with null.
            if (LangUtils.hasValue(name)) {
                cpc.setName(name);
                social.notifyObservers();
            }
            final String websiteHost = msg.getWebsiteHostname();
            app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
            app.getConfig().save();
            app.getUI().sendConfigResponse(null);
        }
    }

    /**
     * Copies each error enum from the authority's response onto the UI response; an empty set adds
     * nothing.
     */
    private void addErrors(final CPCResponseMessage cpcResponse, final IServiceResponseMessage cpdResponse) {
        final Set<Enum> errors = cpcResponse.errorSet();
        for (final Enum e : errors) {
            cpdResponse.addError(e);
        }
    }

    /*--------------
     * LOGIN/AUTHORIZE
     *--------------*/
    public void receiveMessage(CPCChangePasswordResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // The context holds the UI session id the request was sent with; without it there is
        // nowhere to reply, so only a warning is logged.
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final ChangePasswordResultMessage response = new ChangePasswordResultMessage();
            // Both branches send the same kind of response; only the failure branch copies the
            // authority's errors into it.
            if (msg.isSuccess()) {
                // All done. Send response to UI.
                app.getUI().sendMessage(sessionId, response);
            } else {
                addErrors(msg, response);
                app.getUI().sendMessage(sessionId, response);
            }
        } else {
            final DebugException e = new DebugException("Unable to send " + ChangePasswordResultMessage.class.getSimpleName()
                    + " to CPD, no ui session id in context. " + msg);
            log.warn(e.getMessage(), e);
        }
    }

    public void receiveMessage(final CPCAlertListBroadcastMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final AlertModel alertModel = app.getModel().getAlerts();

        final List<?> alerts = msg.getAlerts();
        // Each element is cast to CustomAlert, so an element of another type throws
        // ClassCastException before the model is saved.
        if (LangUtils.hasElements(alerts)) {
            for (final Object alertObject : alerts) {
                final CustomAlert alert = (CustomAlert) alertObject;
                alertModel.add(alert);
            }
        }
        // The model is saved and observers are notified even when the list is empty or null.
        app.getModel().save();
        alertModel.notifyObservers();
    }

    /*---------------------------------
     * SOCIAL PROVIDER RPC
     *---------------------------------*/

    public void receiveMessage(CPCSocialNetworkChangedMessage msg) {
        // Provider messages update only that provider's cluster; they carry no date or reset flag
        // and skip the validation used below.
        if (isMessageFromProviderAuthority(msg)) {
            // Update the social network for the provider's social network
            // messages sent through my authority to me.
            final long clusterGuid = msg.getClusterGuid();
            // Both branches drop the update while the model is not authorized.
            if (app.getModel().isAuthorized()) {
                app.updateProviderSocialNetwork(clusterGuid,
                    msg.getUsers(),
                    msg.getComputers(),
                    msg.getTargetComputerUsages());
            }
        } else if (isMessageFromAuthority(msg)) {
            // Authority messages replace our own user's network and must also pass
            // PeerController.validateSocialNetwork against the config.
            if (app.getModel().isAuthorized() && PeerController.validateSocialNetwork(msg, app.getConfig())) {
                app.updateSocialNetwork(app.getMyUser().getUserId(),
                                        msg.getSocialNetworkDate(),
                                        msg.getUsers(),
                                        msg.getComputers(),
                                        msg.getTargetComputerUsages(),
                                        msg.isReset(),
                                        true);
            }
        }
    }

    public void receiveMessage(CPCCapacityResponseMessage msg) {
        /**
         * Only accept this message if the message came through the provider or
         * the authority This is on principle of the overall restriction that
         * SOCIAL NETWORK information only comes from the proper authority.
         */
        boolean ok = false;

        // A sender that is neither a provider authority nor the authority is disconnected by the
        // second check and leaves ok false.
        if (isMessageFromProviderAuthority(msg)) {
            ok = true;
        } else if (isMessageFromAuthority(msg)) {
            ok = true;
        }

        if (ok) {
            // Results are applied only while authorized, and the model is saved before observers
            // are notified.
            if (app.getModel().isAuthorized()) {
                app.getModel().getSocial().updateCapacityResults(msg.getCapacityResults());
                app.getModel().save();
                app.getModel().getSocial().notifyObservers();
            }
        }

    }

    public void receiveMessage(final CPCRemoveFriendResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // The reply carries nothing but the authority's errors.
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final RemoveFriendResponseMessage response = new RemoveFriendResponseMessage();
            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        } else {
            final DebugException e = new DebugException("Unable to send " + RemoveFriendResponseMessage.class.getSimpleName()
                    + " to CPD, no ui session id in context. " + msg);
            log.warn(e.getMessage(), e);
        }
    }

    public void receiveMessage(CPCAccountResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // A license is saved only for a successful response that includes one. The UI reply below
        // is sent whether or not the request succeeded, as long as a session id is present.
        if (msg.isSuccess()) {
            if (msg.getLicense() != null) {
                // log in was successful (or free account registration) -- need to save our new license info here
                app.changeLicense(msg.getLicense(), msg.getPassword(), false);
            }
        }

        final Long sessionId = (Long) msg.getContext();
        // Without a session id the response is dropped with no log, unlike the change password and
        // remove friend handlers.
        if (sessionId != null) {
            final AccountResponseMessage response = new AccountResponseMessage();
            response.setLicenseKeyComputerName(msg.getName());
            response.setCpcArchiveSizeInBytes(msg.getCpcArchiveSizeInBytes());
            response.setUserLicense(msg.isUserLicense());
            response.setComputerCount(msg.getComputerCount());
            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        }
    }

    public void receiveMessage(CPCDeauthorizeComputerMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg);
        HistoryLogger.info("History." + CPCDeauthorizeComputerMessage.class.getSimpleName());
        // The log and history entries are written before app.deauthorize runs, with the
        // DEAUTHORIZED reason.
        app.deauthorize(CPErrors.Reauthorize.DEAUTHORIZED, "Authority forced a deauthorize, received a " + CPCDeauthorizeComputerMessage.class.getSimpleName());
    }

    /*----------
     * Configuration and Licensing
     *---------*/
    public void receiveMessage(CPCConfigResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        // After the authority check, all config handling goes to ConfigUpdater.
        ConfigUpdater.receiveMessage(msg, "RCV_CONFIG");
    }

    public void receiveMessage(CPCConfigChangedMessage msg) {
        // The trace runs before the authority check, so it also records messages from other
        // senders.
        if (log.isTraceEnabled()) {
            log.trace("Received " + CPCConfigChangedMessage.class.getSimpleName());
        }
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // Send a CPCGetConfigMessage to get the new config
        final Boolean context = Boolean.TRUE;
        // Nothing from the notice itself is applied; a get-config request is sent instead, with
        // TRUE as its context.
        app.getPeer().sendCPCGetConfig(context);
    }

    /*---------
     * Commands
     *--------*/
    public void receiveMessage(CPCServiceCommand msg) {
        // Passing false means a sender that is not the authority is only logged, not disconnected.
        if (!isMessageFromAuthority(msg, false)) {
            return;
        }

        log.info("Received Command: " + msg.toString());

        // The command is trimmed before use, so getCommand must not return null.
        String cmd = msg.getCommand().trim();
        // For example, "getlogs" becomes "getlogs server" and "getlogs 5" becomes "getlogs 5
        // server"; other commands run unchanged.
        if (cmd.startsWith("getlogs")) {
            // suffix with 'server' if it starts with 'getlogs'
            cmd = cmd + " " + "server";
        }
        app.runCommand(cmd);

    }

    public void receiveMessage(final CPCPushRestoreAddMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        final PushRestoreJob pushRestoreJob = msg.getPushRestoreJob();

        log.info("PUSH:: Received Push Restore Job: " + pushRestoreJob);

        // ok stays false on each early return and on any exception, so the finally block sends a
        // failure status in those cases, including for a duplicate restore id.
        boolean ok = false;

        try {
            // If we already have this restore job, stop here.
            if (app.getModel().getRestoreQueue().get(pushRestoreJob.getRestoreId()) != null) {
                log.info("PUSH:: Push restore job already exists. " + pushRestoreJob);
                return;
            }

            // Check the accepting guid in the push restore packet and verify that
            // it equals this service's guid.
            // If its not this service, then do not accept this backup job...
            if (app.getComputerUniqueId().getGuid() != pushRestoreJob.getPushRestorePacket().getAcceptingGuid()) {
                log.warn("PUSH:: Accepting GUID does not match my guid!. " + pushRestoreJob);
                return;
            }

            // Get the data decryption key that was embedded with the
            // push restore job. If it is null, the we failed to extract the
            // key and this restore job cannot proceed.
            final DataKey dataKey = app.getBackupController().getDataKeyFromPushRestoreJob(pushRestoreJob);
            if (dataKey == null) {
                log.warn("PUSH:: Failed to extract data key!. " + pushRestoreJob);
                return;
            }

            // SUCCESS! Accept the restore packet from cpc
            // Add the restore job to the model, and wake up the selector
            app.getModel().getRestoreQueue().add(pushRestoreJob, false);
            app.updateSocialNetwork();

            app.getBackupController().wakeupSelector(WakeupCode.QueueRestore);
            // Set last so that an exception in any step above still sends the failure status.
            ok = true;
        }

        finally {
            if (!ok) {
                // For some reason we failed, so send the response failure now
                app.getPeer().sendCPCRequest(new CPCRestoreStatusMessage(false, pushRestoreJob));
            }
        }
    }

    public void receiveMessage(CPCSecurityKeyTypeResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        log.info("Received " + msg.toString());

        // The context must be the four-element array the request was built with: UI session id,
        // key type, secure data key and an optional custom data key. Any other shape fails with a
        // cast or index exception before the try.
        final Object[] context = (Object[])msg.getContext();
        final Long uiSessionId = (Long)context[0];
        final SecurityKeyType securityKeyType = (SecurityKeyType)context[1];
        final SecureDataKey secureDataKey = (SecureDataKey)context[2];
        final DataKey customDataKey = (DataKey)context[3];


        // The message's own error set is reused for the reply, and a SYSTEM error is added to it
        // if applying the key throws.
        final Set<Enum> errors = msg.errorSet();
        final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();

        try {
            if(msg.isSuccess()) {
                final ComputerUniqueId guid = app.getComputerUniqueId();

                // A custom key, when one is supplied, overrides the computer's own data key.
                final DataKey dataKey = ((customDataKey != null) ? customDataKey : guid.getDataKey());
                app.getBackupController().setSecurityKey(securityKeyType, dataKey, secureDataKey);
            }
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
            // Add system error if setting the security key failed
            errors.add(CPErrors.Global.SYSTEM);
            // The finally block still runs after this return, so the UI gets the response with the
            // SYSTEM error.
            return;
        } finally {
            // With a null session id no reply is sent, though the key is still applied on success.
            if(uiSessionId != null) {
                for (final Enum e : errors) {
                    response.addError(e);
                }
                app.getUI().sendMessage(uiSessionId, response);
            }
        }
    }

    public void receiveMessage(CPCInviteMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final long sourceGuid = msg.getSourceGuid();

        // inviteAddress is in wire format
        final String remoteAddress = Inet4Address.getAddressString(msg.getAddress());
        final int port = msg.getPort();
        final ILocation publicLocation = new Location(remoteAddress, port);

        // Find the remote peer and attempt to connect
        final RemotePeer remotePeer = app.getPeer().getRemotePeer(sourceGuid);
        log.info("Received CPCInviteMessage from sourceGuid=" + sourceGuid + ", to use publicLocation=" + publicLocation + ", remotePeer=" + remotePeer);
        // Only a known peer that is not connected gets the new public location and a connect
        // attempt; unknown or connected peers are ignored.
        if (remotePeer != null && !remotePeer.isConnected()) {
            remotePeer.setPublicLocation(publicLocation);
            app.getPeer().connect(sourceGuid);
        }

    }

    public void receiveMessage(CPCSpecialInviteMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final long sourceGuid = msg.getSourceGuid();

        log.info("Received CPCSpecialInviteMessage from sourceGuid=" + sourceGuid + ", wakeup connection test");
        // The special invite only wakes connection discovery; the source guid is used just for the
        // log.
        app.getPeer().wakeupConnectionDiscovery();

    }

    /*---------------------------------
     * REGISTER
     *---------------------------------*/

    public void receiveMessage(CPCAuthRulesResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        final AuthorizeRules rules = msg.getRules();
        log.info("Received CPCAuthRulesResponseMessage - rules=" + rules);
        // The rules are saved to the model before the UI is told to send the computer license with
        // false.
        app.getModel().setAuthRules(rules);
        app.getModel().save();

        app.getUI().sendComputerLicense(false);
    }

    public void receiveMessage(CPCLoginResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        // All login handling after the authority check goes to Authorizer.forceAuthorize.
        Authorizer.forceAuthorize(msg);
    }

    /*--------------------
     * PATHS
     *--------------------*/

    public void receiveMessage(CPSGetRootPathsRequestMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg.toString());
        // Root paths come from the UI layer for the requested backup set; only the map's values
        // are sent, as a reply to this request.
        final Map<String, RemotePath> paths = app.getUI().getRootPaths(msg.getBackupSetId());
        final CPSGetRootPathsResponseMessage responseMessage = new CPSGetRootPathsResponseMessage(paths.values());
        msg.reply(responseMessage);
    }

    public void receiveMessage(CPSGetChildrenPathsRequestMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg.toString());
        Map<String, RemotePath> paths = new HashMap<String, RemotePath>();
        final Path parent = msg.getParentPath();
        // A null or non-directory parent gets an empty path list, and the reply still echoes the
        // parent, even when it is null.
        if (parent != null && parent.isDirectory()) {
            paths = app.getUI().getChildrenPaths(parent, msg.getBackupSetId());
        }
        final CPSGetChildrenPathsResponseMessage responseMessage = new CPSGetChildrenPathsResponseMessage(parent, paths.values());
        msg.reply(responseMessage);
    }

}
