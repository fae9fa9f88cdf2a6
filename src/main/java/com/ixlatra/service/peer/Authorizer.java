/*
 * Runs one login, registration or reauthorization against the CPC peer on a background worker,
 * then applies the server's reply to the local model, config and alerts. The static entry points
 * (authorize, reauthorize, autoRegister, forceAuthorize) check the inputs and start a worker. Its
 * doWork connects, fetches auth rules for password runs, and sends a login request unless a server
 * reply was supplied. It then checks the reply's errors in a fixed order, syncs the social network
 * and config, and calls app.authorize; finish reports the outcome to the UI. Shared static state
 * (app, the auto-register stopwatch and flag, the cached language version and a lock) ties all
 * runs together. setApp must be called before any entry point.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.ComputerType;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.filetransfer.FileTransferException;
import com.ixlatra.common.languageupdate.LanguageUpdateClient;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.validation.rules.EmailRule;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance carries one attempt's inputs, which are fixed at construction, and collects its
 * outcome in uiResponse; an instance is started once and stops itself at the end of doWork.
 */
public class Authorizer extends AWorker {
    private static final Logger log = LoggerFactory.getLogger(Authorizer.class.getName());

    /**
     * Per-request timeout in milliseconds, used instead of the 60 second default when the model is
     * in reauthorize mode.
     */
    private static final long REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 120 * 1000;
    /**
     * 15 minutes in milliseconds; written to AppState when a request times out or the server
     * reports it is busy or blocking clients, so the next reauthorization is retried later.
     */
    private static final long REAUTH_RETRY_INTERVAL = 15 * 60 * 1000L;

    /**
     * Shared by every worker and static method; it is only set through setApp, so calling any
     * entry point earlier dereferences null.
     */
    private static CPService app;

    /**
     * Its elapsed time is reported in the END log line written by finish.
     */
    private final Stopwatch sw = new Stopwatch();

    /**
     * True when no password was given. Such runs log in with the stored login key, skip the auth
     * rules request, and on failure send empty license and config notifications to the UI.
     */
    private final boolean autoAuthorize;
    private final boolean register;
    private final boolean autoRegister; // meaningless if autoAuthorize or not register
    private final String username;
    private final String password;
    private final String firstName;
    private final String lastName;
    private final String regKey;
    /**
     * Null for reauthorize, auto-register and forced runs; when set, finish sends uiResponse back
     * to the UI as the reply to this request.
     */
    private final LoginRequestMessage uiRequest;
    /**
     * Not final because connectCPC replaces it with the peer returned by a fresh connection.
     */
    private RemotePeer cpcPeer;
    /**
     * Set only by the forced constructor; when present, doWork skips building and sending a login
     * request and processes this reply directly.
     */
    private final CPCLoginResponseMessage cpcForceLoginResponse;

    /**
     * Timeout in milliseconds for the CPC connection and for every blocking request this worker
     * sends.
     */
    private final long waitTime;

    /**
     * Each step adds its errors here and doWork stops as soon as isSuccess turns false; steps may
     * also clear it and put in a single error such as REATTEMPT_LOGIN.
     */
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();

    /**
     * Null means no throttle is in effect. doWork sets it back to null when the authority GUID
     * changes during an auto-register run, which makes finish start a new attempt at once.
     */
    private static Stopwatch lastAutoRegister = null; // time since last auto register attempt
    /**
     * Starts true. It is cleared when auto-register does not apply, after a successful
     * app.authorize, and in finish unless finish immediately retries auto-register.
     */
    private static boolean attemptingInitialAutoRegister = true;

    /**
     * Static, so it is shared by all instances and only one attempt runs at a time; doWork waits
     * up to 30 seconds to acquire it.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();

    /**
     * Both flags come from the password. A null or empty password makes the run an auto-authorize
     * and forces register to false even if the caller asked to register.
     */
    private Authorizer(boolean register, String username, String password, String regKey, String firstName, String lastName,
            LoginRequestMessage requestMessage, CPService app, long waitTime)
    {
        super("Authorizer");
        this.autoAuthorize = !LangUtils.hasValue(password);
        this.username = username;
        this.password = password;
        this.uiRequest = requestMessage;
        this.register = register && LangUtils.hasValue(password);
        this.firstName = firstName;
        this.lastName = lastName;
        this.regKey = regKey;
        // Starting value only; connectCPC overwrites it before any request is sent.
        this.cpcPeer = app.getPeer().getCPC();
        this.waitTime = waitTime;
        this.cpcForceLoginResponse = null;
        // Auto-registration is the only path with no UI request that still registers; for example
        // autoRegister() passes a null request, register=true and the authority's username,
        // password and key, so this flag is true when all three are present.
        this.autoRegister = uiRequest == null && this.register && LangUtils.hasValue(this.password)
                && LangUtils.hasValue(this.username) && LangUtils.hasValue(this.regKey);
    }

    /**
     * Builds a worker for a login reply the CPC pushed unprompted. The username is read from the
     * social network in the message, or from the model's social network when the message has none,
     * so the user id must be known to one of them.
     */
    private Authorizer(CPCLoginResponseMessage msg) {
        super("Authorizer");
        this.autoAuthorize = true;
        int userId = msg.getUserId();
        CPCSocialNetworkChangedMessage social = msg.getSocial();
        if (social != null) {
            this.username = social.getUser(userId).getUsername();
        } else {
            this.username = app.getModel().getSocial().getUser(userId).getUsername();
        }
        this.password = null;
        this.uiRequest = null;
        this.register = false;
        this.firstName = null;
        this.lastName = null;
        this.regKey = null;
        // Uses the peer the reply arrived on rather than the app's current CPC peer.
        this.cpcPeer = msg.getRemotePeer();
        this.cpcForceLoginResponse = msg;
        this.autoRegister = false;
        // Fixed 60 second wait, whatever the model's reauthorize mode.
        this.waitTime = 60 * 1000;
    }

    public static void setApp(CPService a) {
        app = a;
    }

    /**
     * The returned error only covers the input checks in the private authorize; the login result
     * reaches the UI later, when finish replies to msg.
     */
    public static CPErrors.Error authorize(LoginRequestMessage msg) {
        return authorize(msg.getUsername(), msg.getPassword(), msg, msg.isRegister(), msg.getFirstName(), msg.getLastName(),
                msg.getRegistrationKey());
    }

    /**
     * Reauthorizes with the stored identity and no password, which makes the worker use the saved
     * login key. The username comes from the current user, or else from ComputerUniqueId. The
     * model is deauthorized if there is no username or the CPC has no address.
     */
    public static void reauthorize() {
        if (!app.getModel().isReauthorize()) {
            log.info("AUTH: REAUTH - SKIP reauthorize");
            return;
        }

        User user = app.getMyUser();
        String username = user != null ? user.getUsername() : null;
        if (!LangUtils.hasValue(username)) {
            log.info("AUTH: REAUTH - username NOT FOUND from model, trying identity");
            username = app.getComputerUniqueId().getUsername();
        }
        log.info("AUTH: REAUTH - username=" + username);
        if (!LangUtils.hasValue(username)) {
            log.warn("AUTH: REAUTH - Unable to reauth user, missing username. Deauthorizing!");
            app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
            return;
        }

        Computer cpc = app.getCPC();
        if (!LangUtils.hasValue(cpc.getAddress())) {
            log.warn("AUTH: REAUTH - Unable to reauth user, missing cpc address. Deauthorizing!");
            app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without a cpc address.");
            return;
        }

        // The null password makes the constructor set autoAuthorize and clear register.
        Authorizer.authorize(username, null, null, false, null, null, null);
    }

    /**
     * Performs no input checks; the new worker still waits on the shared lock in doWork before it
     * uses the message.
     */
    public static void forceAuthorize(CPCLoginResponseMessage msg) {
        log.info("AUTH: FORCE AUTH");
        Authorizer loginWorker = new Authorizer(msg);
        loginWorker.start();
    }

    /**
     * Returns false once the model is authenticated or has a local license. Otherwise it returns
     * true only for an enterprise org whose authority is set up for auto-register and which has
     * never been authorized, meaning lastAuthorizedTime is 0.
     */
    public static boolean isAutoRegister() {
        // true if enterprise and appropriate configuration set.
        boolean key = app.getModel().isAuthenticated();
        boolean ll = app.getModel().isLocalLicense();
        if (key || ll) {
            return false;
        }

        boolean enterprise = app.getConfig().orgType.isEnterprise();
        AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        boolean authValid = auth.isAutoRegister();
        long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
        return enterprise && authValid && lastAuthTime == 0;
    }

    /**
     * Starts an auto-registration from the authority config. Calls less than 30 seconds after the
     * last attempt are ignored. When auto-register does not apply, the initial-attempt flag is
     * cleared. When the authority still lacks a parameter, the call waits for a later one.
     */
    public static void autoRegister() {
        // Auto register current user
        log.info("AUTH: AUTO REGISTER");

        if (lastAutoRegister != null && lastAutoRegister.getElapsed() < 30000) {
            log.info("  AUTH: SKIP AutoRegister, already attempting to auto register.");
            return;
        }

        if (!isAutoRegister()) {
            attemptingInitialAutoRegister = false;
            boolean key = app.getModel().isAuthenticated();
            boolean ll = app.getModel().isLocalLicense();
            long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
            String orgType = app.getConfig().orgType.getValue();
            AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
            log.info(
                    "  AUTH: SKIP AutoRegister, not necessary or available  (orgType={0}, authenticated={1}, auth={2}, lastAuthTime={3}).",
                    orgType, (key || ll), auth.toString(), (lastAuthTime > 0));
            return;
        }

        AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        if (auth.isMissingParam()) {
            log.info("  AUTH: SKIP AutoRegister, must wait for a param (likely username from CPD). auth=" + auth);
            return;
        }

        // The stopwatch is reset before the worker starts, so a second call within 30 seconds is
        // skipped while this attempt is still running.
        if (lastAutoRegister == null) {
            lastAutoRegister = new Stopwatch();
        }
        lastAutoRegister.reset();

        String username = auth.getUsername();
        String password = auth.getPassword();
        String regKey = auth.getRegistrationKey();

        // This has to happen before authorize, because authorize rejects the literal ${deferred}
        // password unless the model's login is already marked as deferred.
        if (auth.isPasswordDeferred() && !app.getModel().isLoginDeferred()) {
            app.getModel().setLoginDeferred(true);
            app.getModel().save();
            log.info("AUTH: ServiceModel.loginDeferred=true  (auto register)");
        }

        // The password is masked in the log; username and registration key are written as they
        // are.
        log.info("  AUTH: AutoRegister based on authority config " + "(username=" + username + ", password=****, regKey=" + regKey + ").");
        Authorizer.authorize(username, password, null, true, null, null, regKey);
    }

    /**
     * True only while auto-register still applies and no run has cleared the initial-attempt flag.
     */
    public static boolean isAttemptingInitialAutoRegister() {
        boolean auto = isAutoRegister();
        boolean result = auto && attemptingInitialAutoRegister; // auto still set at service init
        return result;
    }

    /**
     * Picks the wait time, checks the inputs, and starts a worker. It returns null once the worker
     * is started, or a SYSTEM error for bad input, in which case no worker is started.
     */
    private static CPErrors.Error authorize(String username, String password, LoginRequestMessage requestMessage, boolean register,
            String firstName, String lastName, String registrationKey) {
        long waitTime;
        if (!app.getModel().isReauthorize()) {
            waitTime = 60 * 1000L; // 60 seconds
        } else {
            waitTime = REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN; // 120 seconds
        }
        // The password is logged only as a presence flag.
        final Object[] params = new Object[] { "username=" + username, "password=" + LangUtils.hasValue(password),
                "requestMessage=" + requestMessage, "register=" + register, "firstName=" + firstName, "lastName=" + lastName,
                "registrationKey=" + registrationKey, "waitTime=" + waitTime };
        log.trace("Authorizer", "authorize", params);

        if (register) {
            log.info("AUTH: REGISTER; waitTime=" + waitTime);
        } else {
            log.info("AUTH: LOGIN; waitTime=" + waitTime);
        }

        CPErrors.Error error = null;
        try {
            // validate
            if (!LangUtils.hasValue(username)) {
                DebugException e = new DebugException("AUTH: Unable to auth user, missing username. Deauthorizing! ", params);
                log.warn(e.getMessage(), e);
                app.deauthorize(CPErrors.Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
                error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                return error;
            }
            // Registration rules: a password is required; the literal ${deferred} (compared
            // exactly) is allowed only when login is deferred; business orgs can never register
            // here; enterprise orgs need a registration key.
            if (register) {
                if (!LangUtils.hasValue(password)) {
                    DebugException e = new DebugException("AUTH: Unable to register, missing password. ", params);
                    log.warn("" + e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }
                if (LangUtils.equals("${deferred}", password) && !app.getModel().isLoginDeferred()) {
                    DebugException e = new DebugException("AUTH: Unable to register, password may not be ${deferred}.", params);
                    log.warn("" + e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }

                if (app.getConfig().orgType.isBusiness()) {
                    DebugException e = new DebugException("AUTH: Unable to register, business can't register via client. ", params);
                    log.warn("" + e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }
                if (app.getConfig().orgType.isEnterprise() && !LangUtils.hasValue(registrationKey)) {
                    DebugException e = new DebugException("AUTH: Unable to register, missing registration key. ", params);
                    log.warn("" + e.getMessage(), e);
                    error = new CPErrors.Error(CPErrors.Global.SYSTEM);
                    return error;
                }
            }

            // process
            Authorizer loginWorker = new Authorizer(register, username, password, registrationKey, firstName, lastName,
                    requestMessage, app, waitTime);
            // Returns right away; the attempt runs on the worker thread, so error stays null here.
            loginWorker.start();
        } finally {
            // The returns inside the try also pass through here, so every input rejection is
            // logged once.
            if (error != null) {
                log.info("AUTH: " + error);
            }
        }
        return error;
    }

    /**
     * Connects with waitTime and stores the peer. On failure it uses the disconnect error recorded
     * for the CPC's GUID and address, or CPC_UNAVAILABLE if there is none, puts it in uiResponse
     * and returns false.
     */
    private boolean connectCPC() {
        this.cpcPeer = app.getPeer().connectCPC(true, waitTime);
        logCPCAddress();
        if (cpcPeer == null) {
            // check for disconnection error
            CPErrors.Error error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());
            if (error != null) {
                // Only user-driven runs get this check: a CPC_VERSION_NEW disconnect waits 2
                // seconds and, if an upgrade has started meanwhile, reports UPGRADING in place of
                // the version error.
                if (!autoAuthorize && CPErrors.Login.CPC_VERSION_NEW.equals(error.getId())) {
                    log.debug("AUTH: OLD VERSION, delaying 2 seconds...");
                    ThreadUtils.delay(2000L);
                    if (app.isUpgrading()) {
                        log.debug("AUTH: Upgrades found.");
                        this.uiResponse.addError(CPErrors.Global.UPGRADING);
                        return false;
                    }
                }
                log.debug("AUTH: Unable to login/register, disconnect error=" + error);
            } else {
                log.debug("AUTH: Unable to login/register, failed to connect to CPC.");
                error = new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }
            this.uiResponse.addError(error);
            return false;
        }
        return true;
    }

    /**
     * Logs the resolved authority address for diagnosis only. Lookup failures are logged and never
     * thrown, so they do not affect the attempt.
     */
    private void logCPCAddress() {
        RemotePeer cpc = app.getPeer().getCPC();
        if (cpc == null) {
            return;
        }
        PeerLocation loc = cpc.getLocation();
        if (loc == null) {
            return;
        }
        try {
            // getByName may perform a blocking DNS lookup on the worker thread.
            InetAddress inetAddr = InetAddress.getByName(loc.getAddress());
            log.info("AUTH: Authority address: " + inetAddr);
        } catch (Exception e) {
            if (e instanceof UnknownHostException) {
                log.warn("AUTH: UnknownHostException getting authority address=" + loc.getAddress());
            } else {
                DebugException d = new DebugException("AUTH: Exception getting authority address=" + loc.getAddress() + ", " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    @Override
    protected void doWork() throws Throwable {
        // The early return below sits outside the try, so unlock is never called on a lock this
        // thread does not hold.
        boolean locked = inprogress.tryLock(30, TimeUnit.SECONDS);
        if (!locked) {
            log.warn("AUTH: Another auth is already in progress.");
            uiResponse.addError(CPErrors.Global.SYSTEM);
            return;
        }

        try {
            log.info("AUTH: *** START *** with " + this);

            if (!connectCPC()) {
                return;
            }

            // auth rules
            final boolean deferred = LangUtils.hasValue(password) && password.equalsIgnoreCase("${deferred}");
            AuthorizeRules rules = null;
            if (!autoAuthorize) {
                // check authorization rules
                CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
                log.info("AUTH: Getting auth rules. " + cpcRequest);
                BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester = new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(
                        cpcPeer, cpcRequest).setWaitTime(waitTime);
                CPCAuthRulesResponseMessage resp = requester.sendAndBlock();
                handleResponse(resp);
                // A timeout sets the 15 minute retry interval. handleResponse has already added an
                // error for the null reply, which is what the isSuccess check below relies on
                // before resp is dereferenced.
                if (resp == null) {
                    setReauthorizeInterval("Auth rules request timed out.");
                }
                if (!uiResponse.isSuccess()) {
                    return;
                }
                rules = resp.getRules();
                log.info("AUTH: " + rules);

                // Non-LDAP rules clear a pending deferred login in the model and save it right
                // away.
                if (!rules.isLdap() && app.getModel().isLoginDeferred()) {
                    log.info("ServiceModel.loginDeferred=false  (not ldap)");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }

                if (register) {
                    if (!LangUtils.hasValue(password)) {
                        uiResponse.addError(CPErrors.Global.SYSTEM); // Shouldn't happen due to initial validation
                        return;
                    }
                    // An LDAP auto-registration with a deferred password skips the email and
                    // complexity checks, since the password here is the deferred literal and not a
                    // real password.
                    if (rules.isLdap() && autoRegister && deferred) {
                        // if ldap we are all good
                    } else {
                        // make sure username is an email address if necessary
                        if (rules.isUsernameIsAnEmail() && !EmailRule.isValidEmail(username)) {
                            boolean enterprise = app.getConfig().orgType.isEnterprise();
                            // Enterprise orgs get USERNAME_IS_AN_EMAIL and all other orgs get
                            // INVALID_EMAIL.
                            CPErrors.Login error = enterprise ? CPErrors.Login.USERNAME_IS_AN_EMAIL : CPErrors.Login.INVALID_EMAIL;
                            uiResponse.addError(error);
                            return;
                        }

                        // make sure password meets complexity requirements
                        boolean validPass = CPValidation.isValidPassword(password, rules);
                        if (!validPass) {
                            uiResponse.addError(CPErrors.Login.INVALID_PASSWORD);
                            return;
                        }
                    }
                }
            }

            // login
            CPCLoginResponseMessage msg = cpcForceLoginResponse;
            // Captured before any deauthorize or authorize call can change the GUID, so
            // reassignment logs show the old value.
            final long oldGuid = app.getMyGuid();
            if (msg == null) {
                long myGuid = app.getMyGuid();
                Computer c = app.getModel().getSocial().getComputer(myGuid);
                assert c != null;

                int port = app.getPeer().getPeer().getLocation().getPort();
                String address = getLocalAddress();
                OrgType orgType = app.getConfig().orgType.get();
                ComputerUniqueId guid = app.getComputerUniqueId();
                final Long ourConfigDate = app.getConfig().configDateMs.getValue();
                final long ourSocialNetworkDate = app.getModel().getSocial().getSocialNetworkDate();

                CPCLoginMessage request;
                // Password runs create a new DataKey, protect it with the password, and send the
                // password in the form the rules ask for. Runs without a password resend the
                // stored login key instead.
                if (!autoAuthorize) {
                    DataKey dataKey = new DataKey();
                    // With a deferred password the real password is not known here, so the data
                    // key is protected with a randomly generated one.
                    String dataKeyPassword = deferred ? PasswordUtil.generatePassword() : password;
                    SecureDataKey secureDataKey = SecureDataKey.create(dataKey, dataKeyPassword);
                    MD5Value checksum = dataKey.getChecksum();
                    // rules is non-null on this path because the branch above fetched them for
                    // every non-auto run.
                    final String passwordHash = getAuthorizePassword(password, rules);
                    request = new CPCLoginMessage(username, passwordHash, myGuid, app.getAppCode(), register, firstName, lastName,
                            regKey, c.getName(), address, port, orgType, ComputerType.COMPUTER, dataKey, secureDataKey,
                            checksum, CPVersion.getProductVersion(), ourConfigDate, ourSocialNetworkDate);
                } else {
                    // A missing or empty login key ends the run without a request and without
                    // adding an error to uiResponse.
                    DataKey loginKey = app.getModel().getLoginKey();
                    if (loginKey == null || loginKey.length() == 0) {
                        return;
                    }
                    // The checksum is sent only when the identity holds a data key.
                    final MD5Value checksum = guid.isDataKey() ? guid.getDataKey().getChecksum() : null;
                    final Long authDate = app.getComputerUniqueId().getAuthDate();
                    request = new CPCLoginMessage(username, loginKey, myGuid, app.getAppCode(), c.getName(), address, port, orgType,
                            ComputerType.COMPUTER, checksum, authDate, CPVersion.getProductVersion(), ourConfigDate,
                            ourSocialNetworkDate);
                }
                // Both kinds of request carry the public half of the identity's transport key
                // pair.
                request.setTransportPublicKey(new X509PublicKey(guid.getTransportKeyPair().getPublic()));

                Properties props = new Properties();
                app.addComputerProperties(props);
                request.setProperties(props);

                log.info("AUTH: " + request);
                BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(
                        cpcPeer, request).setWaitTime(waitTime);
                msg = requester.sendAndBlock();
                handleResponse(msg);
                // A timed-out login sets the retry interval and stops before anything in the model
                // changes.
                if (msg == null) {
                    setReauthorizeInterval("Login request timed out.");
                    return;
                } else {
                    log.info("AUTH: " + msg);
                }
            }

            // get the error set
            Set<Enum> errors = msg.errorSet();
            assert !msg.isSuccess() || msg.getLicense() != null;

            if (errors.contains(CPErrors.Login.BLOCKED_REGISTRATION)) {
                log.warn("AUTH: Unable to register, cpc blocked registration.");
                return;
            }

            // A busy server and blocked clients both defer the next reauthorization by 15 minutes.
            if (errors.contains(CPErrors.Login.TOO_BUSY)) {
                setReauthorizeInterval("Server too busy during login.");
                return;
            }

            // A deferred password with no matching user is logged as a configuration error; the
            // retry interval is left as it is.
            if (errors.contains(CPErrors.Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER)) {
                DebugException e = new DebugException(
                        "AUTH: *** CONFIGURATION ERROR ***  Using a deferred password requires an existing user! config.servicePeerConfig.authority.password=${deferred}");
                log.error("AUTH: *** CONFIGURATION ERROR ***  Using a deferred password requires an existing user!", e);
                return;
            }

            if (errors.contains((CPErrors.Login.CLIENTS_BLOCKED))) {
                setReauthorizeInterval("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            // A reauthorize error deauthorizes the model. If the server also sent a new GUID, the
            // model is moved to it and the UI is asked to reattempt login instead of being shown
            // the original errors.
            CPErrors.Reauthorize reauthError = CPErrors.Error.getReauthorizeError(errors);
            if (reauthError != null) {
                if (msg.getNewGuid() != null) {
                    log.info("AUTH: REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid());
                    app.deauthorize(msg.getNewGuid(), false, reauthError, "Failed to reauthorize, " + reauthError.toString());
                    uiResponse.clearErrors();
                    uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                } else {
                    app.deauthorize(reauthError, "Failed to reauthorize, " + reauthError.toString());
                }
                log.warn("AUTH: Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            // A duplicate GUID generates a fresh local id, deauthorizes onto it, and replaces all
            // errors with REATTEMPT_LOGIN so the caller logs in again.
            if (errors.contains(CPErrors.Login.DUPLICATE_GUID)) {
                long newGuid = Computer.generateId();
                app.deauthorize(newGuid, true, null, CPErrors.Login.DUPLICATE_GUID.name() + " NEW");
                uiResponse.clearErrors();
                uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                log.info("AUTH: Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
                return;
            }

            // When the server names a master address, errors are reduced to SLAVE_CLUSTER and the
            // address is passed back in the response properties. Without an address the run falls
            // through to the general failure check below.
            if (errors.contains(CPErrors.Login.SLAVE_CLUSTER)) {
                // tweak the error set if we have a valid masterPrimaryAddress
                String masterPrimaryAddress = msg.getProperty("cpc.masterHostPort");
                if (LangUtils.hasValue(masterPrimaryAddress)) {
                    uiResponse.clearErrors();
                    uiResponse.addError(new CPErrors.Error(CPErrors.Login.SLAVE_CLUSTER));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort", masterPrimaryAddress);
                    log.info("AUTH: Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress=" + masterPrimaryAddress);
                    return;
                }
            }

            if (!msg.isSuccess()) {
                return;
            }

            // A successful login may still move this computer to a server-assigned GUID; that
            // happens before the social network is applied.
            if (msg.getNewGuid() != null) {
                log.info("AUTH: REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid() + ".");
                app.deauthorize(msg.getNewGuid(), true, null, "REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid() + ".");
            }

            // update social network
            {
                // If applying the social network changes the CPC's GUID, the run ends and asks for
                // a reattempt. For auto-register runs, clearing lastAutoRegister makes finish
                // start a new attempt at once.
                CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
                if (socialMsg != null) {
                    long oldCpcGuid = app.getCPC().getGuid();
                    app.updateSocialNetwork(msg.getUserId(), socialMsg.getSocialNetworkDate(), socialMsg.getUsers(),
                            socialMsg.getComputers(), socialMsg.getTargetComputerUsages(), socialMsg.isReset(), false);
                    if (oldCpcGuid != app.getCPC().getGuid()) {
                        // if the authority GUID changed, re-login
                        uiResponse.clearErrors();
                        uiResponse.addError(CPErrors.Login.REATTEMPT_LOGIN);
                        if (autoRegister) {
                            lastAutoRegister = null;
                        }
                        long newCpcGuid = app.getCPC().getGuid();
                        log.info("AUTH: Authority GUID changed. Reattempt authorization. oldCpcGuid={}, newCpcGuid={}", oldCpcGuid,
                                newCpcGuid);
                        return;
                    }
                }
            }

            // update config
            boolean sendConfigToUI = false;
            {
                Long ourConfigDate = app.getConfig().configDateMs.getValue();
                Long cpcConfigDate = msg.getConfigDate();
                if (cpcConfigDate == null) {
                    logConfig("Config: No CPC config; store ours at CPC", ourConfigDate, cpcConfigDate);

                    // apply the default config from the server if we have none yet
                    String defaultConfigXml = msg.getConfigXml();
                    if (ourConfigDate == null && defaultConfigXml != null) {
                        String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName");
                        app.getConfig().applyConfig(defaultConfigXml, true, defaultBackupSetName);
                        app.getConfig().save();
                    }

                    // the CPC has no record of our configuration, so store it there
                    sendStoreConfig();
                } else {
                    // A missing config XML here throws, and handleException then records a SYSTEM
                    // error for the run.
                    if (ourConfigDate == null) {
                        // New local config while the CPC already has one for us; apply the CPC config.
                        logConfig("Config: New local config and CPC config exists; apply CPC config", ourConfigDate, cpcConfigDate);
                        if (msg.getConfigXml() == null) {
                            throw new Exception("AUTH: Required config xml from server is MISSING! cpcConfigDate=" + cpcConfigDate
                                    + ", autoAuthorize=" + autoAuthorize);
                        }
                        ConfigUpdater.updateConfig(msg.getConfigXml(), cpcConfigDate, false, "AUTH_APPLY_EXISTING_CPC_CONFIG");
                    } else {
                        // For example ourConfigDate=1000 and cpcConfigDate=2000 gives compareTo >
                        // 0, so the CPC config is applied; with the dates swapped ours is stored
                        // at the CPC.
                        int compareTo = cpcConfigDate.compareTo(ourConfigDate);
                        if (compareTo < 0) {
                            logConfig("Config: CPC config is OLDER; store at CPC", ourConfigDate, cpcConfigDate);

                            sendStoreConfig();
                        } else if (compareTo > 0) {
                            logConfig("Config: CPC config is NEWER; apply CPC config", ourConfigDate, cpcConfigDate);
                            ConfigUpdater.updateConfig(msg.getConfigXml(), cpcConfigDate, false,
                                    "AUTH_APPLY_NEWER_CPC_CONFIG");
                        } else {
                            log.info("AUTH: Configs match.");
                        }
                    }
                }

                // sendConfigToUI becomes true only for auto runs whose config date changed or was
                // null before; password runs leave it false.
                Long newConfigDate = app.getConfig().configDateMs.getValue();
                if (ourConfigDate == null || !LangUtils.equals(newConfigDate, ourConfigDate)) {
                    sendConfigToUI = autoAuthorize;
                }
            }

            if (msg.isSuccess()) {
                // A social network that fails validation stops the run with SYSTEM before the app
                // is authorized.
                if (!PeerController.validateSocialNetwork(msg.getSocial(), app.getConfig())) {
                    uiResponse.addError(CPErrors.Global.SYSTEM);
                    return;
                }
            }

            boolean configChanged = false;
            AppState appState = app.getModel().getAppState();

            // set the reauthorize interval
            long reauthorizeInterval = msg.getReauthorizeInterval();
            log.info("AUTH:  AppState.reauthorizeInterval=" + reauthorizeInterval);
            appState.setReauthorizeInterval(reauthorizeInterval);

            // set our transient properties
            app.getModel().setAdFeedUrl(msg.getProperty("cpc.adFeedUrl"));
            app.getModel().setTwitterConsumer(msg.getProperty("cpc.twitterConsumerKey"),
                    msg.getProperty("cpc.twitterConsumerSecret"));
            app.getModel().setSenderEmail(msg.getProperty("cpc.senderEmail"));
            app.getModel().save();

            // update website
            {
                // websiteHost is written only when present; the config itself is saved further
                // down, once configChanged is set.
                Properties cpcProps = msg.getProperties();
                String websiteHost = cpcProps.getProperty("cpc.websiteHost");
                if (websiteHost != null) {
                    app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                    configChanged = true;
                }
            }

            // update autologin password
            if (app.getConfig().serviceUI.autoLogin.getValue().booleanValue()) {
                app.getConfig().serviceUI.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                configChanged = true;
            }

            // update auth rules
            if (rules != null) {
                app.getModel().setAuthRules(rules);
            }

            // Runs started from the UI or by auto-register count as manual; reauthorize and forced
            // runs do not.
            boolean manual = uiRequest != null || autoRegister;
            // setup manual authentication
            app.authorize(msg.getUserId(), msg.getLicense(), msg.getLoginKey(), msg.getDataKey(), msg.getSecureDataKey(),
                    msg.getPassword(), manual, msg.getAuthDate(), msg.getNewGuid());

            attemptingInitialAutoRegister = false;

            // Stamp the CPC session with our LOGGED_IN flag.
            Session s = cpcPeer.getSession();
            if (s != null) {
                log.info("AUTH: CPC session is LOGGED_IN");
                s.put("PAC.LOGGED_IN", Boolean.TRUE);
            }

            // set alerts
            boolean alertsChanged = false;
            AlertModel alerts = app.getModel().getAlerts();

            // The welcome alert is handled only for password runs. It is added once, on
            // registration or when the server asks, and marked in helpNovice so it is not added
            // again; other password logins remove it.
            if (!autoAuthorize) {
                if (register || msg.isShowWelcomeAlert()) {
                    if (!app.getConfig().helpNovice.is(HelpNovice.WELCOME)) {
                        alertsChanged |= alerts.addReplace(new HelpWelcomeAlert());
                        app.getConfig().helpNovice.add(HelpNovice.WELCOME);
                        configChanged = true;
                    }
                } else {
                    alertsChanged |= alerts.remove(HelpWelcomeAlert.GUID);
                }
            }

            if (msg.isShowReassignIdentityAlert()) {
                log.info("AUTH: Add " + ReassignIdentityAlert.class.getSimpleName());
                alertsChanged |= alerts.addReplace(new ReassignIdentityAlert());
            }

            // The duplicate-identity alert follows the server flag on every login, so it is added
            // or removed each time.
            if (msg.isShowDuplicateIdentityAlert()) {
                alertsChanged |= alerts.addReplace(new DuplicateIdentityAlert());
            } else {
                alertsChanged |= alerts.remove(DuplicateIdentityAlert.GUID);
            }

            // After a reassignment the pending reassign alert is replaced by its done alert.
            if (msg.getNewGuid() != null) {
                alertsChanged |= app.getModel().getAlerts().remove(ReassignIdentityAlert.GUID);
                alertsChanged |= app.getModel().getAlerts().addReplace(new ReassignIdentityDoneAlert());
            }

            // The model is saved and observers are notified only when at least one alert really
            // changed.
            if (alertsChanged) {
                app.getModel().save();
                app.getModel().getAlerts().notifyObservers();
            }

            // AppState has already been saved.
            if (configChanged) {
                app.getConfig().save();
            }

            // Once authorized, backup connections are woken and peer discovery starts.
            app.getBackupController().wakeupConnector(true);
            app.getPeer().startConnectionDiscovery();

            if (sendConfigToUI) {
                app.getUI().sendConfigResponse(null);
            }

            // check for language updates
            checkForLanguageUpdates(msg);

        } finally {
            inprogress.unlock();
            this.stop();
        }
    }

    /**
     * Writes the two config dates at debug level next to the decision taken.
     */
    private static void logConfig(String str, Long ourConfigDate, Long cpcConfigDate) {
        log.debug(str + " - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
    }

    /**
     * Shared across workers. It is read once from CPText and then set to the CPC's version after a
     * successful download, so later logins with the same version skip the transfer.
     */
    private static String localLangVersion = null;

    /**
     * Downloads language files from the CPC when its version differs from ours; if either side has
     * no version, nothing is done. A FileTransferException is logged and leaves the cached version
     * as it was.
     */
    private void checkForLanguageUpdates(CPCLoginResponseMessage msg) {
        // first check if the language version is same as ours
        String cpcLangVersion = msg.getProperty(".languageVersion");
        if (!LangUtils.hasValue(cpcLangVersion)) {
            return;
        }
        if (!LangUtils.hasValue(localLangVersion)) {
            localLangVersion = CPText.getString(".languageVersion");
        }

        if (!LangUtils.hasValue(localLangVersion)) {
            return;
        }

        boolean match = cpcLangVersion.equals(localLangVersion);
        if (!match) {
            log.info("AUTH: Language versions differ, requesting languages. cpcLangVersion=" + cpcLangVersion + ", localLangVersion="
                    + localLangVersion);
            try {
                LanguageUpdateClient luc = new LanguageUpdateClient(cpcPeer, "lang");
                luc.execute();
                localLangVersion = cpcLangVersion; // if we made it this far, it was successful pull.
                log.info("AUTH: Language versions exchange DONE. localLangVersion=" + localLangVersion);
            } catch (FileTransferException e) {
                DebugException d = new DebugException("Exception transferring languages files! " + e, e);
                log.warn(d.getMessage(), d);
            }
        } else {
            log.info("AUTH: Language versions match. langVersion=" + localLangVersion);
        }
    }

    /**
     * Sets the 15 minute retry interval on AppState and logs the reason; it does not stop the
     * current run.
     */
    private void setReauthorizeInterval(String msg) {
        app.getModel().getAppState().setReauthorizeInterval(REAUTH_RETRY_INTERVAL);
        log.warn("AUTH:  " + msg + "; Reauthorization interval set to 15 minutes.");
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.warn(e.getMessage(), e);
        uiResponse.addError(CPErrors.Global.SYSTEM);
        return false;
    }

    @Override
    protected void finish() throws Exception {
        try {
            for (CPErrors.Error e : uiResponse.getErrors()) {
                log.info("AUTH: Error = " + e);
            }

            // just failed an auto or reauth so send an empty notification
            if (autoAuthorize && !uiResponse.isSuccess()) {
                app.getUI().sendComputerLicense(false);
                app.getUI().sendConfigResponse(null);
            }

            if (uiRequest != null) {
                if (uiResponse.isSuccess()) {
                    log.trace("AUTH: LoginRequest: SUCCESS");
                    if (app.getModel().isLoginDeferred()) {
                        log.info("AUTH: ServiceModel.loginDeferred=false  (user login success)");
                        app.getModel().setLoginDeferred(false);
                        app.getModel().save();
                    }
                    // If autologin is enabled, then we store the password hash in our configuration.
                    ServiceUIConfig config = app.getConfig().serviceUI;
                    if (config.autoLogin.getValue().booleanValue()) {
                        log.trace("AUTH: LoginRequest: Store password hash in config.");
                        config.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                        app.getConfig().save();// store to disk when we change config
                    }
                }
                app.getUI().sendMessage(uiRequest, uiResponse);
                UIController.logUserActionResponse(uiResponse);
            }
        } finally {
            final String result = uiResponse.isSuccess() ? "Success" : "Failed";
            log.info("AUTH: *** END *** " + result + " after " + Formatter.getDurationString(sw.getElapsed()));

            // lastAutoRegister is null only when doWork cleared it after an authority GUID change,
            // so autoRegister runs again without its 30 second throttle.
            if (autoRegister && lastAutoRegister == null) {
                // reattempt auto register
                attemptingInitialAutoRegister = true;
                autoRegister();
            } else {
                attemptingInitialAutoRegister = false;
            }
        }
    }

    /**
     * Sends our config XML and date to the CPC and passes the reply to ConfigUpdater. A timeout
     * sets the retry interval; errors go into uiResponse, but doWork goes on to authorize anyway.
     */
    private void sendStoreConfig() throws Exception {
        log.info("AUTH: Sending client config to server.");
        ServiceConfig config = app.getConfig();
        String configXml = config.toXmlString();
        CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDateMs.getValue(), configXml);
        BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester = new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(
                cpcPeer, request).setWaitTime(waitTime);
        CPCConfigResponseMessage response = requester.sendAndBlock();
        handleResponse(response);
        if (response == null) {
            setReauthorizeInterval("Store config timed out.");
        } else {
            ConfigUpdater.receiveMessage(response, "AUTH_STORE_CONFIG");
        }
    }

    /**
     * Converts a reply into uiResponse errors. A user-driven run during an upgrade gets UPGRADING
     * whatever the reply was. A null reply (timeout) gets CPC_UNAVAILABLE with the CPC address,
     * and a failed reply adds each of its errors.
     */
    private void handleResponse(CPCResponseMessage msg) {
        boolean isLoginResponse = !autoAuthorize;
        if (app.isUpgrading() && isLoginResponse) {
            uiResponse.addError(CPErrors.Global.UPGRADING);
        } else if (msg != null) {
            if (!msg.isSuccess()) {
                for (Enum e : msg.errorSet()) {
                    uiResponse.addError(e);
                }
            }
        } else {
            uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
        }
    }

    /**
     * LDAP rules send the password as given. Hashing rules use the salt when the rules carry one
     * and hash without it otherwise; with neither, the password is sent as given.
     */
    private String getAuthorizePassword(String password, AuthorizeRules rules) {
        if (rules.isLdap()) {
            return password;
        }
        if (rules.isHashPassword()) {
            if (rules.getSalt() != null) {
                String hash = StringHasher.C42.hash(password, rules.getSalt());
                return hash;
            }
            String hash = StringHasher.C42.hash(password);
            return hash;
        }
        return password;
    }

    /**
     * Prefers the local peer's listening address unless it is empty or 0.0.0.0. In that case it
     * uses the local address of the CPC session if it is not loopback, and otherwise returns null.
     */
    private String getLocalAddress() {
        String address = null;
        if (app.getPeer().getPeer() != null) {
            address = app.getPeer().getPeer().getLocation().getAddress();
            if (LangUtils.hasValue(address) && !"0.0.0.0".equals(address)) {
                // have one
            } else {
                address = null;
                if (cpcPeer != null) {
                    Session session = cpcPeer.getSession();
                    if (session != null) {
                        Location localLocation = session.getLocalLocation();
                        if (localLocation != null) {
                            String localAddress = localLocation.getAddress();
                            if (LangUtils.hasValue(localAddress) && !Inet4Address.isLoopbackAddress(localAddress)) {
                                address = localAddress;
                            }
                        }
                    }
                }
            }
        }
        return address;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (register) {
            builder.append("REGISTER");
            builder.append(", username=");
            builder.append(username);
            builder.append(", password=");
            builder.append(LangUtils.hasValue(password));
            builder.append(", regKey=");
            builder.append(regKey);
            builder.append(", autoRegister=");
            builder.append(autoRegister);
            builder.append(", firstName=");
            builder.append(firstName);
            builder.append(", lastName=");
            builder.append(lastName);
        } else if (!autoAuthorize) {
            builder.append("LOGIN");
            builder.append(", username=");
            builder.append(username);
            builder.append(", password=");
            builder.append(LangUtils.hasValue(password));
        } else {
            builder.append("REAUTH");
            builder.append(", username=");
            builder.append(username);
        }
        builder.append("]");
        return builder.toString();
    }
}
