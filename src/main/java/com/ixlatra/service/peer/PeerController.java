/*
 * Runs the service's peer agent. It registers message receivers on a session, starts the peer
 * listener and its side agents, and keeps the peer group in step with the social network model by
 * dropping or reconnecting peers whose entry vanished or moved, then adding or connecting every
 * listed computer. Authority (CPC) connections are opened on demand by connectCPC, which
 * changePassword, sendCPCGetConfig and sendSecurityKeyType call before sending requests.
 * Handshakes use version messages, with a guid comparison deciding which side sends first. Config
 * listeners and system checks are registered in the constructor and removed only by deauthorize,
 * while start and stop manage the auto-register check and connection discovery.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSendNotificationRequestMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.ixlatra.common.filetransfer.FileTransferAgent;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.net.ConnectionDiscoveryStatusEvent;
import com.ixlatra.common.peer.PeerAgentController;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.ixlatra.common.peer.message.ITargetMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.CPCAlertCheck;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ProviderSocialNetworkModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerEventAdapter;
import com.renrilin.peer.PeerGroup;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the social model's observer, as the connection test provider handed to
 * ConnectionDiscoveryClient in initPeer, and as the network interface handler through
 * changedAddresses.
 */
public class PeerController extends PeerAgentController implements IModelObserver,
        ConnectionDiscoveryClient.IConnectionTestProvider, NetworkInterfaceWatcher.INetworkInterfaceHandler {
    private static final Logger log = LoggerFactory.getLogger(PeerController.class.getName()); //$NON-NLS-1$

    // CPC connect check time
    public static final long WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 60000;

    /**
     * Registered with SystemWatcher in the constructor; connectCPC calls its connected() right
     * after creating a CPC remote peer for the forced case.
     */
    private final CPCConnectCheck cpcConnectCheck;

    /**
     * Exposed through getCpcSafetyCheck so other components reach the same instance that
     * SystemWatcher runs.
     */
    private final CPCSafetyConnectCheck cpcSafetyCheck;

    /**
     * These checks are final because the constructor builds them once; they stay registered across
     * stop and start and are removed only by deauthorize.
     */
    private final ReauthorizeCheck reauthCheck;

    private final CPCAlertCheck cpcAlertCheck; //Off line alert check for CPC

    /**
     * Not final: start builds and registers a fresh instance each time and stop removes the
     * current one, so it is null before the first start.
     */
    private CPCAutoRegisterRetry autoRegisterCheck;

    /**
     * Created in initPeer for the current peer and null until then, which is why every discovery
     * method below checks it first.
     */
    private ConnectionDiscoveryClient connClient;

    /**
     * One listener serves all three config properties; the event class given in addConfigListeners
     * selects which handleEvent overload below receives each change.
     */
    private final IListener listener = new Listener(this);

    /**
     * Observing the social model makes every later social network change reach modelChanged. The
     * four checks are built and registered here rather than in start, so stop leaves them running.
     */
    public PeerController(final CPService app, final IMessageProvider provider) {
        super(app, provider);
        getApp().getModel().getSocial().addObserver(this);

        cpcConnectCheck = new CPCConnectCheck(app);
        cpcSafetyCheck = new CPCSafetyConnectCheck(app);
        reauthCheck = new ReauthorizeCheck(app);
        cpcAlertCheck = new CPCAlertCheck(app);
        addSystemChecks();
        addConfigListeners();
    }

    private CPService getApp() {
        return (CPService) app;
    }

    /**
     * Resolves the remote peer's guid against the social model; it can give null for a peer the
     * model does not list.
     */
    protected Computer getComputer(final RemotePeer p) {
        return getApp().getModel().getSocial().getComputer(p.getGuid());
    }

    protected BackupController getBackup() {
        return (BackupController) getApp().getBackup();
    }

    /**
     * Copies the peer layer's live state for the computer's guid (connected time, disconnect code,
     * next retry time, blacklist flag) onto the given object and returns that same instance, so
     * callers see the change in place.
     */
    public Computer updateComputer(final Computer c) {
        final long connectedTimeInMillis = getConnectedTimeInMillis(c.getGuid());
        c.setConnectedTimeInMillis(connectedTimeInMillis);

        final IComputer.DisconnectedCode disconnected = getDisconnectedCode(c.getGuid());
        c.setDisconnectedCode(disconnected);

        c.setReconnectTime(getNextRetryTime(c.getGuid()));

        c.setBlacklisted(isBlacklisted(c.getGuid()));

        return c;
    }

    public CPCSafetyConnectCheck getCpcSafetyCheck() {
        return cpcSafetyCheck;
    }

    /**
     * Dispatch is by message class: keep-alives, source and target messages reach this
     * controller's receiveMessage overloads, while CPC source messages and CPS requests go to a
     * separate CPCReceiver, each through its own proxy.
     */
    @Override
    public void startUp(final Session session) throws AgentStartUpException {
        final MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(defaultProxy, KeepAliveMessage.class);
        session.setMessageReceiver(defaultProxy, ISourceMessage.class);
        session.setMessageReceiver(defaultProxy, ITargetMessage.class);

        final MessageReceiverProxy cpcProxy = new MessageReceiverProxy(new CPCReceiver(getApp()));
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
        session.setMessageReceiver(cpcProxy, CPSRequestMessage.class);
    }

    /**
     * Points my computer at the configured listen location before the base start. Afterwards it
     * calls modelChanged directly to fill the peer group from the current social model, authority
     * included, because the observer fires only on later changes.
     */
    @Override
    public void start() throws PeerException {
        final Computer myComputer = getApp().getMyComputer();

        // get listen location
        final ILocation location = getApp().getListenLocation();
        log.trace("PeerController: Changing myComputer location to config location=" + location + ", myComputer="
                + myComputer);
        myComputer.setAddress(location.getAddress());
        myComputer.setPort(location.getPort());
        log.trace("PeerController: My computer after listen location change: " + myComputer);

        super.start();

        // peer is set by the base start; with no peer the agent and attempt setup is skipped, and
        // the model sync that follows returns early on its own.
        if (peer != null) {
            try {
                // Removing before adding lets a repeated start re-register the backup agent; an
                // AgentExistsException is only logged.
                peer.removeAgent(getBackup());
                peer.addAgent(getBackup());
            } catch (final AgentExistsException e) {
                log.warn("Backup agent already exists! " + e, e);
            }

            // Caps the peer group's connect attempts per peer, read from the service peer config
            // at each start.
            final int max = getApp().getConfig().servicePeer.maxConnectAttempts.getValue();
            peer.getPeerGroup().setMaxAttempts(max);
        }

        // force connections to our authority
        modelChanged(getApp().getModel().getSocial());

        if (Authorizer.isAutoRegister()) {
            Authorizer.autoRegister();
        }
        // On a first run with no CPC connection yet but a valid full address, connects even if
        // deauthorized and with a delay of 50 instead of the default, so a new install can reach
        // the authority without the full wait.
        if (getApp().getModel().getAppState().isFirstRun() && !app.getPeer().isConnected(getApp().getCPC().getGuid())
                && getApp().getCPC().isFullAddressValid()) {
            getApp().getPeer().connectCPC(true, 50);
        }

        // A new retry check on each start; stop removes whichever instance is assigned here.
        autoRegisterCheck = new CPCAutoRegisterRetry(getApp());
        SystemWatcher.addSystemCheck(autoRegisterCheck);

    }

    /**
     * Attaches the connection discovery client, with this controller as its test provider, and the
     * shared file transfer agent to the newly created peer. Remove-then-add keeps a single
     * registration of each; an AgentExistsException is only logged.
     */
    @Override
    protected void initPeer(final PeerLocation loc) {
        super.initPeer(loc);

        //For Connection Test
        connClient = new ConnectionDiscoveryClient(peer, this);
        try {
            peer.removeAgent(connClient);
            peer.addAgent(connClient);
        } catch (final AgentExistsException e) {
            log.warn("Connection Test agent already exists! " + e, e);
        }

        // add FileTransferAgent
        try {
            final FileTransferAgent fileTransferAgent = FileTransferService.getInstance().getPeerAgent();
            peer.removeAgent(fileTransferAgent);
            peer.addAgent(fileTransferAgent);
        } catch (final AgentExistsException e) {
            log.warn("FileTransferAgent already exists! " + e, e);
        }
    }

    public boolean isPortMappingEnabled() {
        return getApp().getConfig().servicePeer.portMappingEnabled.getValue();
    }

    public RemotePeer getServerRemotePeer() {
        return getCPC();
    }

    /**
     * If logged in to the authority, discovery runs when the social model reports remote peers in
     * use for this peer's guid and is stopped when it reports none; if not logged in, its state is
     * left unchanged. With no peer, -1 is passed as the guid.
     */
    public void startConnectionDiscovery() {
        if (connClient != null) {
            if (isCPCLoggedIn()) {
                final Peer p = getPeer();
                final long myGuid = p != null ? p.getGuid() : -1;
                final boolean usingRemote = getApp().getModel().getSocial().hasRemotePeersInUse(myGuid);
                if (usingRemote) {
                    connClient.start(false);
                } else {
                    connClient.stop();
                }
            } else {
                log.debug("Not logged into authority, do not start connection discovery.");
            }
        }
    }

    private void stopConnectionDiscovery() {
        if (connClient != null) {
            connClient.stop();
        }
    }

    /**
     * Only nudges an existing client; it never starts one.
     */
    public void wakeupConnectionDiscovery() {
        if (connClient != null) {
            connClient.wakeup();
        }
    }

    /**
     * Unlike startConnectionDiscovery, skips the login and remote-peer checks and passes true to
     * start.
     */
    public void forceStartConnectionDiscovery() {
        if (connClient != null) {
            connClient.start(true);
        }
    }

    public ConnectionDiscoveryClient getConnectionDiscoveryClient() {
        return connClient;
    }

    /**
     * Any added or removed local address resets the peer group's connect attempts, so peers that
     * reached the attempt cap are tried again.
     */
    public void changedAddresses(final Collection<InetAddress> added, final Collection<InetAddress> removed) {
        // Reset connect attempts ...
        resetConnectAttempts();
    }

    @Override
    protected void listen() throws PeerException {
        try {
            peer.listen();
            log.info("Backup LISTENING on " + app.getListenLocation());
            // Discovery is only attempted once the listener is up.
            startConnectionDiscovery();
        } catch (final PeerException e) {
            final PeerLocation location = peer.getLocation();
            if ("0.0.0.0".equals(location.getAddress())) {
                throw e;
            }
            final String revertedAddress = "0.0.0.0:" + location.getPort();
            log.warn("Failed to start peer on " + location + ".  Reverting address to " + revertedAddress);
            getApp().getMyComputer().setAddress("0.0.0.0");
            final ServiceConfig config = getApp().getConfig();
            config.location.setValue(revertedAddress);
            config.save();
        }
    }

    /**
     * Base stop first, then discovery and the auto-register check; the four system checks and the
     * config listeners stay registered.
     */
    @Override
    public void stop() {
        super.stop();
        stopConnectionDiscovery();
        SystemWatcher.removeSystemCheck(autoRegisterCheck);
    }

    /**
     * Disconnects and removes every peer in the group, then unregisters config listeners and
     * system checks before stop, so afterwards no config change or periodic check acts on this
     * controller.
     */
    public void deauthorize() {
        if (peer != null) {
            final PeerGroup list = peer.getPeerGroup();
            final List<RemotePeer> peers = list.getPeers();
            for (final RemotePeer p : peers) {
                list.removeAndDisconnectPeer(p.getGuid());
            }
        }
        removeConfigListeners();
        removeSystemChecks();
        stop();
    }

    private void addConfigListeners() {
        getApp().getConfig().servicePeer.authority.addListener(listener,
                ServicePeerConfig.Events.AuthorityModifiedEvent.class);
        getApp().getConfig().servicePeer.listenForBackup.addListener(listener,
                ServicePeerConfig.Events.ListenForBackupModifiedEvent.class);
        getApp().getConfig().location.addListener(listener, ServiceConfig.Events.LocationModifiedEvent.class);
    }

    private void removeConfigListeners() {
        getApp().getConfig().servicePeer.authority.removeListener(listener);
        getApp().getConfig().servicePeer.listenForBackup.removeListener(listener);
        getApp().getConfig().location.removeListener(listener);
    }

    private void addSystemChecks() {
        SystemWatcher.addSystemCheck(cpcConnectCheck);
        SystemWatcher.addSystemCheck(cpcSafetyCheck);
        SystemWatcher.addSystemCheck(reauthCheck);
        SystemWatcher.addSystemCheck(cpcAlertCheck);
    }

    private void removeSystemChecks() {
        SystemWatcher.removeSystemCheck(cpcConnectCheck);
        SystemWatcher.removeSystemCheck(cpcSafetyCheck);
        SystemWatcher.removeSystemCheck(reauthCheck);
        SystemWatcher.removeSystemCheck(cpcAlertCheck);
    }

    /**
     * Computers unknown to the app are disconnected at once. A direct connection, the authority, a
     * host, or a lower own guid makes this side the instigator. Example: my guid 100 joining a
     * non-host peer 250 gives 100 < 250, so we send first; the other side computes 250 < 100,
     * false, and answers from receiveMessage(VersionMessage).
     */
    @Override
    protected void onJoined(final RemotePeer remotePeer) {
        log.trace("PeerController", "onSourceJoined", remotePeer);
        final long myGuid = app.getMyGuid();
        final Computer them = app.getComputer(remotePeer.getGuid());

        if (them == null) {
            // if we have no connection to this peer, we should close this connection
            log.warn("Closing connection to unknown peer, peerId=" + remotePeer.getGuid());
            remotePeer.disconnect();
            return;
        }

        // due to cyclic nature of peer relationships we decide who starts up based on peer id
        final boolean instigator;
        if (remotePeer.isDirect()) {
            // we are either CPC or our own DME
            instigator = true;
        } else {
            // we always start when we initiate the connection -or- if our peer Id is the lower one
            instigator = them.isCpc() || them.isHost() || myGuid < them.getGuid();
        }

        // The first message depends on the remote: the authority gets CPCVersionMessage2 with the
        // minimum version and this computer's properties, a storage server gets the slave version
        // message flagged with whether it is our target, any other peer a plain VersionMessage.
        if (instigator) {
            if (them.isCpc()) {
                final CPCVersionMessage2 msg = new CPCVersionMessage2(CPVersion.getVersion());
                msg.setProperty("minimumVersion", "" + CPVersion.getMinimumVersion());
                getApp().addComputerProperties(msg.getProperties());
                sendMessage(remotePeer, msg);
            } else if (them.isStorageServer()) {
                final boolean using = them.isTarget();
                sendSlaveVersionMessage(them, using);
            } else {
                sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }
        }

    }

    /**
     * Sends nothing unless a connected remote peer exists for the computer's guid. The message
     * carries our version, the login key, a master cluster guid, and, when the storage node is in
     * use, the mount version from the target usage record.
     */
    public void sendSlaveVersionMessage(final Computer c, final boolean usingStorageNode) {
        final long remoteGuid = c.getGuid();
        final RemotePeer remotePeer = getRemotePeer(remoteGuid);

        if ((remotePeer != null) && remotePeer.isConnected()) {
            final DataKey loginKey = getApp().getModel().getLoginKey();
            final boolean providerAuthority = c.isProviderAuthority(); // is the target a provider authority
            final boolean providerDestination = c.isProviderDestination(); // is the target a provider destination on our authority
            // A provider destination that is not itself a provider authority gets the provider
            // authority guid; every other computer gets our own authority's guid.
            final long masterClusterGuid;
            // PRO: If we are connected to a provider destination then we should pass back our provider authority GUID
            if (providerDestination && !providerAuthority) {
                masterClusterGuid = c.getProviderAuthorityGuid();
            } else {
                masterClusterGuid = getApp().getCPC().getAuthorityGuid();
            }

            final CPCSlaveVersionMessage msg = new CPCSlaveVersionMessage(CPVersion.getVersion(),
                    CPVersion.getMinimumVersion(), loginKey, masterClusterGuid, usingStorageNode);

            // A missing usage record leaves the mount version unset instead of failing.
            if (usingStorageNode) {
                final TargetComputerUsage usage = getApp().getModel().getSocial().getTargetComputerUsages(getApp().getMyGuid(),
                        remoteGuid);
                if (usage != null) {
                    msg.setMountVersionTx(usage.getMountVersionTx());
                }
            }

            // If the remote computer is a provider authority then we will let them know what destinations we are using
            final List<Long> destinationGuids = new ArrayList<Long>();

            // A provider authority is asked to include its provider social network and told every
            // destination of its own that we use; any other computer gets only its own guid, and
            // only when it is our target, so a non-target receives an empty list.
            if (providerAuthority) {
                msg.setIncludeProviderSocialNetwork(true);
                final long providerAuthorityGuid = c.getProviderAuthorityGuid();
                destinationGuids.addAll(getApp().getModel().getSocial().getProviderDestinationGuidsBeingUsed(providerAuthorityGuid));
            } else {
                // PRO: notify the provider destination we are using that we are using them
                // In the event we are already connected to the provider destination, PAC will notify us to back them up and all other targets
                if (c.isTarget()) {
                    destinationGuids.add(c.getGuid());
                }
            }
            msg.setDestinationGuids(destinationGuids);
            getApp().addComputerProperties(msg.getProperties());
            sendMessage(remotePeer, msg);
        } // end if connected
    }

    /**
     * Each keep-alive refreshes the backup controller's last-connected record for the sender's
     * guid.
     */
    public void receiveMessage(final KeepAliveMessage message) {
        if (log.isTraceEnabled()) {
            log.trace("Received Keep Alive from " + message.getRemotePeer()); //$NON-NLS-1$
        }
        getBackup().sendLastConnectedToAuthority(message.getRemoteGuid(), false);
    }

    /**
     * Answers the handshake from onJoined. The session is closed with no reply when the remote
     * peer is missing, when this computer is not authorized, or when the app has no computer for
     * the guid.
     */
    @Override
    public void receiveMessage(final VersionMessage msg) {
        final RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer == null) {
            log.info("MISSING REMOTE PEER! Closing session.");
            msg.getSession().close();
            return;
        }
        final long myGuid = app.getMyGuid();

        if (!getApp().getModel().isAuthorized()) {
            log.info("DENIED! Ignore connect, we are not authorized.");
            msg.getSession().close();
            return;
        }

        final long remoteGuid = remotePeer.getGuid();
        final Computer them = app.getComputer(remotePeer.getGuid());

        if (them == null) {
            log.info("DENIED! Remote computer not found for guid=" + remotePeer.getGuid());
            msg.getSession().close();
            return;
        }

        // due to cyclic nature of peer relationships we decide who starts up based on peer id
        final boolean instigator;

        // Same role rule as onJoined minus the authority case; the side that did not send first
        // replies with its own version message further down.
        if (remotePeer.isDirect()) {
            // we are either CPC or our own DME
            instigator = true;
        } else {
            // we always start when we initiate the connection -or- if our peer Id is the lower one
            instigator = them.isHost() || myGuid < remoteGuid;
        }

        // checkVersions decides: only a valid pair marks the computer connected, otherwise the UI
        // gets the disconnect code with a retry time of 0.
        final boolean valid = checkVersions(remoteGuid, msg);
        if (valid) {
            // Connected for real!!
            getApp().connected(remoteGuid);
        } else {
            final IComputer.DisconnectedCode dcode = getDisconnectedCode(remoteGuid);
            getApp().getUI().sendComputerDisconnected(remoteGuid, dcode, 0);
        }

        getApp().writeAppLog();

        // The reply goes out whether or not the versions were valid, after the local result is
        // recorded and the app log written.
        if (!instigator) {
            sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
        }

        // Runs after every version message that got past the three checks above.
        getApp().getBackupController().wakeupConnector(false);
    }

    /**
     * Each element is cast to CustomAlert and added; the model is saved and observers notified
     * even when the list is empty or null.
     */
    public void receiveMessage(final CPCAlertListBroadcastMessage msg) {
        final AlertModel alertModel = getApp().getModel().getAlerts();
        final List alerts = msg.getAlerts();
        // Add all the broadcast alerts
        if (LangUtils.hasElements(alerts)) {
            final Iterator iter = alerts.iterator();
            while (iter.hasNext()) {
                final CustomAlert a = (CustomAlert) iter.next();
                alertModel.add(a);
            }
        }
        getApp().getModel().save();
        alertModel.notifyObservers();
    }

    // ******************************************************************************
    // Methods
    // ******************************************************************************

    @Override
    public void handleEvent(final DisconnectedEvent event) {
        // After base handling, the UI is told the computer is unreachable together with the peer's
        // next retry time.
        super.handleEvent(event);
        final RemotePeer remotePeer = event.getTargetPeer();
        getApp().getUI().sendComputerDisconnected(remotePeer.getGuid(), IComputer.DisconnectedCode.UNREACHABLE,
                remotePeer.getNextRetryTime());
    }

    /**
     * Null when the peer group holds no remote peer for the authority's guid, as after
     * disconnectAndRemoveCPC.
     */
    public RemotePeer getCPC() {
        return getRemotePeer(getApp().getCPC().getGuid());
    }

    /**
     * Logged in needs all of: a CPC remote peer, a session, a live connection and the session
     * attribute "PAC.LOGGED_IN" set to true; a missing attribute counts as not logged in.
     */
    public boolean isCPCLoggedIn() {
        final RemotePeer cpc = getCPC();
        if (cpc != null) {
            final Session session = cpc.getSession();
            if (session != null) {
                final Boolean loggedIn = (Boolean) session.get("PAC.LOGGED_IN");
                return cpc.isConnected() && (loggedIn != null) && loggedIn;
            }
        }
        return false;
    }

    /**
     * Connects without forcing when deauthorized, then sends the current hash, the new hash and
     * this computer's data key wrapped by the new password. Null means the request went out; a
     * missing connection or a failed send both give CPC_UNAVAILABLE with the authority's address.
     */
    public CPErrors.Error changePassword(final String currentPasswordHash, final String newPassword, final long sessionId) {
        log.trace("PeerController", "changePassword");
        final RemotePeer cpcPeer = connectCPC(false);
        if ((cpcPeer != null) && cpcPeer.isConnected()) {
            final String newPasswordHash = StringHasher.C42.hash(newPassword);
            final DataKey dataKey = getApp().getComputerUniqueId().getDataKey();
            final SecureDataKey secureDataKey = SecureDataKey.create(dataKey, newPassword);
            final CPCChangePasswordMessage request = new CPCChangePasswordMessage(currentPasswordHash, newPasswordHash,
                    secureDataKey);
            if (sendRequest(cpcPeer, request, sessionId)) {
                return null;
            }
        }
        return new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, getApp().getCPC().getFullAddress());
    }

    // ******************************************************************************
    // IModelObserver
    // ******************************************************************************

    public void modelChanged(final Model model) {
        // Only social network changes matter, and nothing happens without a peer or once
        // unauthenticated. The first pass drops peers the model no longer lists and reconnects the
        // authority or host computers whose location or public location moved; other peers keep
        // their connection. The second pass hands every listed computer to addToPeerList, then
        // discovery is re-evaluated.
        log.trace("PeerController", "modelChanged");
        if (model instanceof SocialNetworkModel) {
            log.info(SocialNetworkModel.class.getSimpleName() + " has changed, updating peers.");

            final boolean deauthorized = !getApp().getModel().isAuthenticated();
            if ((peer == null) || deauthorized) {
                return;
            }

            final PeerGroup list = peer.getPeerGroup();
            final SocialNetworkModel sm = (SocialNetworkModel) model;

            // first pass: disconnect old peers whose addresses have changed
            final List<RemotePeer> peers = list.getPeers();
            for (final RemotePeer p : peers) {
                final Computer c = sm.getComputer(p.getGuid());

                if (c == null) {
                    // peer no longer in SocialNetwork
                    list.removeAndDisconnectPeer(p.getGuid());
                } else if (c.isCpc()) {
                    // Cpc
                    if (p.isEitherAddressDifferent(c, c.getPublicLocation())) {
                        log.info("Reconnecting authority peer due to address changes. new: " + c.getLocation() + " / "
                                + c.getPublicLocation() + ", old: " + p.getLocation() + " / " + p.getPublicLocation());
                        list.removeAndDisconnectPeer(p.getGuid());
                    }
                } else if (c.isHost() && p.isEitherAddressDifferent(c, c.getPublicLocation())) {
                    // DME in host mode
                    log.info("Reconnecting destination peer due to address changes. new: " + c.getLocation() + " / "
                            + c.getPublicLocation() + ", old: " + p.getLocation() + " / " + p.getPublicLocation());
                    list.removeAndDisconnectPeer(p.getGuid());
                }
            }

            // second pass: add all new peers (e.g. remote clients)
            final List<Computer> computers = sm.getComputers();
            for (final Computer c : computers) {
                addToPeerList(list, c);
            }
            startConnectionDiscovery();
        }
    }

    /**
     * Add the computer to the peer list, connecting to it if we should.
     */
    private void addToPeerList(final PeerGroup list, final Computer c) {
        // Check everything, this is our glue between models and we have critical dependencies from
        // bi-directional events..
        if (!(c.isSelf() || c.isChild()) && !LangUtils.hasValue(c.getAddress())) {
            // we are missing an address
            list.removeAndDisconnectPeer(c.getGuid());
            return;
        }

        // Self and child computers skip the address check above because they connect as direct
        // peers without a public location. The rest are connected with both locations when
        // shouldConnectToPeer agrees, or else only added to the group without connecting.
        final PeerLocation location = c.getLocation();
        final boolean connect = shouldConnectToPeer(c);

        if (connect) {
            if (c.isSelf() || c.isChild()) {
                list.connectDirectPeer(location);
            } else {
                final ILocation publicLocation = c.getPublicLocation();
                list.connectPeer(location, publicLocation);
            }
        } else {
            list.addPeer(location);
        }
    }

    /**
     * Determines if we should connect to the peer: ourselves, our CPC, sources, available targets, restore servers
     * and provider authorities.
     */
    public final boolean shouldConnectToPeer(final Computer c) {
        // Checks run in order and the first match wins. Example: a computer that is neither self,
        // authority, source, available target, restore server nor provider authority returns false
        // and stays in the group unconnected.
        if (c.getGuid() == getApp().getMyGuid()) {
            return true;
        }
        if (c.isCpc()) {
            return true;
        }
        if (c.isSource() || c.isAvailableTarget()) {
            // should connect to source and available target so that when they become available we will be able to back them up
            return true;
        }
        if (c.isRestoreServer()) {
            return true;
        }
        if (c.isProviderAuthority()) {
            // PRO: should connect to any provider authority because they may become cancelled when they
            // purchase so we wont be able to connect to them, and we need their storage GUIDs
            return true;
        }
        return false;
    }

    /**
     * Sends only when the authority is connected and has a remote peer. An unsent alert is stored
     * in the model and saved for later delivery, except backup warning, severe and archive
     * corruption alerts, which are not stored. Returns whether the request went out.
     */
    public boolean sendCPCAlert(final IAlert alert) {
        boolean sent = false;
        final long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        final RemotePeer cpcPeer = getCPC();
        if (isConnected(cpc) && (cpcPeer != null)) {
            final CPCAlertMessage request = new CPCAlertMessage(alert);
            sent = sendRequest(cpcPeer, request);
        } else {
            log.warn("Unable to send alert to CPC, CPC is not connected. alert=" + alert.getGuid());
        }
        if (!sent && !(alert instanceof BackupWarningAlert) && !(alert instanceof BackupSevereAlert)
                && !(alert instanceof BackupArchiveCorruptionAlert)) {
            log.info("Unable to send alert to CPC, store for later sending. alert=" + alert);
            getApp().getModel().addCPCAlert(alert);
            getApp().getModel().save();
        }
        return sent;
    }

    /**
     * Does no connection check of its own, unlike sendCPCAlert; getCPC() goes straight to the base
     * sendRequest.
     */
    public boolean sendCPCRequest(final IRequestMessage message) {
        return super.sendRequest(getCPC(), message);
    }

    /**
     * @param providerAuthorityGuid The Guid of the provider authority to target
     * @param message The request to send
     * @return True if the request was sent successfully, false otherwise
     */
    public boolean sendProviderAuthorityRequest(final long providerAuthorityGuid, final IRequestMessage message) {
        // Looks up the provider's social model by the given guid; returns false when either that
        // model or its provider authority computer is absent.
        final ProviderSocialNetworkModel pm = getApp().getModel().getProviderSocial(providerAuthorityGuid);
        if (pm != null) {
            final Computer providerAuthority = pm.getProviderAuthority();
            if (providerAuthority != null) {
                final RemotePeer remotePeer = getRemotePeer(providerAuthority.getGuid());
                return super.sendRequest(remotePeer, message);
            }
        }
        return false;
    }

    /**
     * Tries to connect first without forcing, then sends the config request with the caller's
     * context; any exception while sending is logged as a DebugException and reported as false.
     */
    public boolean sendCPCGetConfig(final Object context) {
        connectCPC(false);
        final RemotePeer cpc = getCPC();
        if ((cpc != null) && cpc.isConnected()) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Sending CPCGetConfigMessage.");
                }
                return sendRequest(cpc, new CPCGetConfigMessage(), context);
            } catch (final Exception e) {
                final DebugException de = new DebugException("Exception sending CPCGetConfigMessage.", e);
                log.warn("" + de.getMessage(), de);
                return false;
            }
        }
        return false;
    }

    public void handleEvent(final ServicePeerConfig.Events.AuthorityModifiedEvent event) {
        resetAuthorityAddress();
    }

    /**
     * Copies the configured authority address, and when present the secondary address and
     * transport public key, onto the authority computer, then notifies the social model's
     * observers, this controller included. A CPC peer that existed under a different full address
     * is then disconnected and reconnected; with no previous peer nothing is forced here.
     */
    public void resetAuthorityAddress() {
        final RemotePeer cpcPeer = getCPC();
        final String existingPeerAddress = cpcPeer != null ? cpcPeer.getLocation().getFullAddress() : null;

        final Computer cpc = getApp().getCPC();
        final AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();

        cpc.setAddress(auth.getFullAddress());

        if (LangUtils.hasValue(auth.getSecondaryAddress())) {
            cpc.setPublicAddress(auth.getSecondaryAddress());
        }

        if (auth.getTransportPublicKey() != null) {
            cpc.setTransportPublicKey(auth.getTransportPublicKey());
        }

        getApp().getModel().getSocial().notifyObservers();

        log.info("Authority address reset! cpc=" + cpc);

        // Example: an old peer at host-a:4282 and a new value host-b:4282 differ, so the
        // connection restarts; an equal address leaves it alone.
        if (LangUtils.hasValue(existingPeerAddress) && !LangUtils.equals(existingPeerAddress, cpc.getFullAddress())) {
            log.info("Authority address modified, disconnecting/reconnecting! existingPeerAddress=" + existingPeerAddress
                    + ", " + cpcPeer);
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }

    }

    /**
     * Only when the authority is connected: its remote peer is pointed at the redirect address
     * marked as a host and reconnected, and a JoinEvent listener is added beforehand so the
     * original location can be restored after the join.
     */
    public void redirectCPC(final String redirect) {
        final RemotePeer cpcPeer = getCPC();
        if ((cpcPeer != null) && cpcPeer.isConnected()) {
            log.info("REDIRECT Authority to IP address, host sent us to the wrong server. location=" + redirect);
            final PeerLocation oldLocation = cpcPeer.getLocation();
            final PeerLocation newLocation = new PeerLocation(cpcPeer.getGuid(), new Location(redirect));
            newLocation.setHost(true);
            cpcPeer.setLocation(newLocation);

            peer.addListener(new RedirectConnectListener(oldLocation), JoinEvent.class);
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }
    }

    /**
     * Restores a redirected authority peer's saved location on its join and then unregisters
     * itself, so it acts once.
     */
    public class RedirectConnectListener extends PeerEventAdapter {
        private final PeerLocation oldLocation;

        public RedirectConnectListener(final PeerLocation loc) {
            this.oldLocation = loc;
        }

        @Override
        public void handleEvent(final JoinEvent event) {
            final RemotePeer peer = event.getTargetPeer();
            // Matching on the old location's peer id means joins of other peers are ignored and
            // the listener stays registered until the redirected peer joins.
            if (peer.getGuid() == oldLocation.getPeerId()) {
                // after we connect with the redirected address, assign it back to the original location
                peer.setLocation(oldLocation);
                event.getSourcePeer().removeListener(this);
            }
        }
    }

    /**
     * Turning listening on or off updates the listener without reauthorizing.
     */
    public void handleEvent(final ServicePeerConfig.Events.ListenForBackupModifiedEvent event) {
        updateListen(false);
    }

    /**
     * In a development environment with the retainLocation property set, location changes are
     * ignored; otherwise listening is updated with addressChanged true, which adds reauthorization
     * and a connect-attempt reset.
     */
    public void handleEvent(final ServiceConfig.Events.LocationModifiedEvent event) {
        final boolean retainLocation = SystemProperties.isDevEnv()
                && SystemProperties.getOptionalBoolean("retainLocation", false);
        if (retainLocation) {
            return;
        }
        updateListen(true);
    }

    public void handleEvent(final ConnectAttemptCycleFailedEvent event) {
        CPCConnectInviteRules.connectInvite(this, event.getTargetPeer());
    }

    /**
     * Every status goes to the UI with null as the first argument, whether or not discovery is
     * still running.
     */
    public void handleEvent(final ConnectionDiscoveryStatusEvent event) {
        final ConnectionDiscoveryStatus status = event.getStatus();
        getApp().getUI().sendConnectionDiscoveryStatus(null, status);
        // If we now discover ourselves, then we must be able to connect
        // so when, and if, we stop we should reset the connect attempts
        if (!status.isRunning()) {
            // Reset each peer connect attempts
            resetConnectAttempts();
        }
    }

    @Override
    public void log() {
        super.log();
        log.info("PeerController.isCPCLoggedIn=" + isCPCLoggedIn());
    }

    /**
     * Does nothing before a peer exists.
     */
    private void resetConnectAttempts() {
        final Peer p = getPeer();
        if (p != null) {
            p.getPeerGroup().resetConnectAttempts();
        }
    }

    /**
     * Cancels the current listen when listening is disabled or the configured location differs
     * from the peer's. Listen is called whenever listening is enabled. A PeerException is
     * logged. When the address changed, reauthorization and the connect-attempt reset still
     * run, even if listening failed.
     */
    private void updateListen(final boolean addressChanged) {
        try {
            if (peer == null) {
                return;
            }

            final boolean listening = app.isListenForBackup();
            final PeerLocation loc = app.getListenLocation();
            final PeerLocation pl = peer.getLocation();
            if (!listening || !loc.equals(pl)) {
                final String cancelAddress = pl.getFullAddress();
                final boolean cancel = peer.cancelListen();
                if (cancel) {
                    log.info("STOP listening on " + cancelAddress);
                    stopConnectionDiscovery();
                }
            }

            if (listening) {
                peer.listen(loc);
                log.info("Backup LISTENING on " + loc);
                startConnectionDiscovery();
            }
        } catch (final PeerException e) {
            log.warn("Failed to update listen location. " + e, e);
        }

        // force a reauthorization to the authority.
        if (addressChanged) {
            Authorizer.reauthorize();
            resetConnectAttempts();
        }
    }

    /**
     * Uses WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN, 60000, as the delay.
     */
    public RemotePeer connectCPC(final boolean evenIfDeauthorized) {
        return connectCPC(evenIfDeauthorized, WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN);
    }

    /**
     * Returns the authority's remote peer once connected, or null when there is no peer, no CPC
     * remote peer, or the connect fails. An existing connection returns at once; otherwise connect
     * runs with the given delay and the elapsed time is logged either way.
     */
    public RemotePeer connectCPC(final boolean evenIfDeauthorized, final long delay) {
        if (peer == null) {
            log.debug("Unable to connect to CPC, stopped.");
            return null;
        }

        // ok do we have a connection
        RemotePeer cpc = getCPC();
        // Only the forced case creates a missing CPC remote peer, through addToPeerList, tells the
        // connect check and pauses briefly with a delay of 100 before connecting; without it, a
        // missing peer yields null.
        if ((cpc == null) && evenIfDeauthorized) {
            final Computer c = getApp().getCPC();
            final PeerGroup list = peer.getPeerGroup();
            addToPeerList(list, c);    // this will create a remote peer
            cpc = getCPC();
            cpcConnectCheck.connected();
            ThreadUtils.delay(100);
        }

        if (cpc != null) {
            // does the peer have a connection?
            if (isConnected(cpc.getGuid())) {
                return cpc;
            }
            final Stopwatch sw = new Stopwatch();
            log.info("Attempting to connect to CPC. delay=" + delay);

            final boolean connected = connect(cpc.getGuid(), delay, false);

            if (connected) {
                log.info("  Connected to CPC after " + Formatter.getDurationString(sw.getElapsed()));
                return cpc;
            }
            log.info("  Failed to connect to CPC after " + Formatter.getDurationString(sw.getElapsed()) + " - " + cpc);
            return null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Unable to connect to CPC, no peer.");
        }
        return null;
    }

    /**
     * Disconnect the CPC and completely remove their address and port from the peer list.
     */
    public boolean disconnectAndRemoveCPC() {
        // True only when the group actually held a peer for the authority's guid; false when there
        // is no peer at all.
        boolean disconnected = false;
        log.info("DISCONNECT and REMOVE CPC");
        if (peer != null) {
            final PeerGroup list = peer.getPeerGroup();
            disconnected = list.removeAndDisconnectPeer(getApp().getCPC().getGuid()) != null;
        }
        return disconnected;
    }

    /**
     * Informs the CPC that the user has changed or reset their security Key Type to the supplied type.
     *
     * @param type the SecurityKeyType that was changed to or reset to
     * @param dataPassword the dataPassword supplied for the type, if applicable
     * @param customDataKey The new customDataKey to use, if applicable
     * @param uiSessionId - the ui generated sessionId for this request, passed back from the UI
     */
    public void sendSecurityKeyType(final SecurityKeyType type, final String dataPassword, final DataKey customDataKey,
            final Long uiSessionId) {
        // Needs a connected authority, otherwise only logs. For PrivatePassword the computer's
        // data key is wrapped with the supplied password; for any other type the secure key stays
        // null. The UI session id, type, secure key and custom key go along as the request
        // context.
        final RemotePeer cpc = connectCPC(false);
        if (cpc == null) {
            log.warn("Unable to set security key, CPC not connected. type=" + type);
            return;
        }
        final boolean privatePassword = type.equals(SecurityKeyType.PrivatePassword);
        SecureDataKey secureDataKey = null;
        if (privatePassword) {
            final ComputerUniqueId guid = getApp().getComputerUniqueId();
            secureDataKey = SecureDataKey.create(guid.getDataKey(), dataPassword);
        }
        final CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(secureDataKey);
        app.getPeer().sendRequest(cpc, cpcMsg,
                new Object[] { uiSessionId, type, secureDataKey, customDataKey });

    }

    /**
     * Sent only when the authority is connected, otherwise just logged; the send result is not
     * returned to the caller.
     */
    public void sendNotificationRequest(final CPConstant.Notification notification,
            final CPConstant.DeliveryMethod deliveryMethod, final Map<CPConstant.NotificationParams, Object> params) {
        final long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        final RemotePeer cpcPeer = getCPC();
        if (isConnected(cpc) && (cpcPeer != null)) {
            final CPCSendNotificationRequestMessage request = new CPCSendNotificationRequestMessage(notification,
                    deliveryMethod, params);
            sendRequest(cpcPeer, request);
        } else {
            log.warn("Unable to send notification to CPC, CPC is not connected. notification=" + notification
                    + ", deliveryMethod=" + deliveryMethod);
        }

    }

    /**
     * A null message or config counts as valid, as does any non-reset message. A reset is rejected
     * when a computer's user id is missing from the message's users, when no computer is self, or
     * when none is the authority. Missing backup destinations are only logged and still return
     * true.
     */
    public static boolean validateSocialNetwork(final CPCSocialNetworkChangedMessage msg, final ServiceConfig config) {
        if ((msg != null) && (config != null)) {
            if (!msg.isReset()) {
                return true;
            }

            final Set<Integer> userIds = new HashSet<Integer>();
            final Collection<User> users = msg.getUsers();
            final Collection<Computer> computers = msg.getComputers();
            final Set<Long> computerIds = new HashSet<Long>();

            for (final User u : users) {
                userIds.add(u.getUserId());
            }

            for (final Computer computer : computers) {
                computerIds.add(computer.getGuid());
            }

            boolean cpcComputerExists = false;
            boolean myComputerExists = false;

            // Example: users {7, 9} and a computer with user 8 fail at once, before the self and
            // authority checks are reached.
            for (final Computer c : computers) {
                // all computers must have a valid user
                if (!userIds.contains(c.getUserId())) {
                    final DebugException e = new DebugException("Invalid social network, missing user " + c.getUserId()
                            + " for computer " + c.getGuid());
                    log.warn(e.toString(), e);
                    SocialNetworkModel.log(users, computers);
                    // TODO:2 PERF: instead of failing could index error data and report back to CPC
                    return false;
                }
                if (c.isSelf()) {
                    myComputerExists = true;
                }
                if (c.isCpc()) {
                    cpcComputerExists = true;
                }
            }

            if (!myComputerExists) {
                final DebugException e = new DebugException("Invalid social network, missing my computer.");
                log.warn(e.toString(), e);
                SocialNetworkModel.log(users, computers);
                // TODO:2 PERF: instead of failing could index error data and report back to CPC
                return false;
            }

            if (!cpcComputerExists) {
                final DebugException e = new DebugException("Invalid social network, missing authority computer.");
                log.warn(e.toString(), e);
                SocialNetworkModel.log(users, computers);
                // TODO:2 PERF: instead of failing could index error data and report back to CPC
                return false;
            }

            // Instead of just checking the social network verify that every target computer in our backup set config exists
            final List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
            // Each destination id of every backup set is looked up among the message's computer
            // guids; a miss logs the network but does not change the result.
            for (final BackupSetConfig set : sets) {
                final List<DestinationConfig> destinations = set.destinations.values();
                for (final DestinationConfig destination : destinations) {
                    if (!computerIds.contains(destination.getId())) {
                        final DebugException e = new DebugException("Invalid social network, missing destination="
                                + destination.getId());
                        log.warn(e.toString(), e);
                        SocialNetworkModel.log(users, computers);
                    }
                }
            }
            return true;
        }
        return true;
    }

}
