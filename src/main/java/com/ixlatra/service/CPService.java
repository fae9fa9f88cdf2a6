/*
 * Runs the background backup service process. main checks the JVM temp directory and the locale,
 * then start brings up native libraries, configuration, logging, the computer identity, the
 * persisted model, and the peer, backup and UI controllers in a fixed order. main then blocks on
 * MAIN_MONITOR until a shutdown path notifies it. The ServiceConfig, the ServiceModel and the
 * ComputerUniqueId are the shared state that nearly every method reads, rewrites and persists with
 * save calls. Authorization enters through authorize and changeLicense; deauthorize deletes state
 * files and rebuilds config, model and controllers. updateSocialNetwork folds server-sent users
 * and computers into the model, and shutdown always ends in cleanup.
 */
package com.ixlatra.service;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPLogFormat;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ConfigUpgradeToolInterface;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.io.FileCopierWorker;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.net.NetworkBlacklist;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AddPushRestoreComputersCmd;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.LocalLicenseModel;
import com.ixlatra.service.model.MergeProviderCmd;
import com.ixlatra.service.model.ProviderSocialNetworkModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.model.UsingNewStorageNodesCmd;
import com.ixlatra.service.model.VerfiyMountInfoCmd;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.upgrade.ConfigUpgradeToolServiceImpl;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.PatchManager;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.config.ConfigMap;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.lang.NativeLibraryLoader;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.C42RollingFileAppender;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.os.CPNative;
import com.renrilin.os.mac.io.IOPolicy;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.os.win.process.WindowsPriorityClassMapper;
import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.PermissionUtils;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.renrilin.xml.XmlTool;
import com.jniwrapper.win32.process.CurrentProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import jtux.UProcess;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * Serves as the IBackupApp that the peer, backup and UI layers call back into, and as the
 * DownloadManager handler that receives patch download results. main keeps its one instance in the
 * static service field.
 */
public class CPService implements IBackupApp, DownloadManager.IDownloadHandler {

    private static final Logger log = Logger.getLogger(CPService.class.getName());

    /**
     * Only the monitor of this object is used. main waits on it after start returns, and both the
     * non-Windows shutdown hook and the Windows branch of exit call notifyAll on it so that main
     * can return.
     */
    public static final Object MAIN_MONITOR = new Object[0];

    private static final String DEFAULT_LOG_PROPERTIES_FILENAME = "conf/service.log.properties";
    private static final String APP_CODE = "CPS";
    /**
     * This is computed during class initialization. appBaseName has no initializer, so the name
     * cached by getAppBaseName here survives the rest of class initialization. For example, base
     * name Foo gives "Foo Tray.lnk", the shortcut that configureStartMenu copies or deletes.
     */
    private static final String CPD_SHORTCUT = getAppBaseName() + " Tray.lnk";
    /**
     * When the provided security key file contains this word (after trimming, ignoring case),
     * authorize creates a new DataKey with the no-argument constructor instead of parsing the file
     * text as a key.
     */
    private static final String GENERATE = "generate";

    /**
     * main assigns this before calling start. That matters because the Windows branch of exit
     * calls cleanup on it, and start can reach exit.
     */
    private static CPService service = null;
    /**
     * start clears it and stop sets it. main skips waiting on MAIN_MONITOR when it is already true
     * after start returns, and start returns early if it became true during patch handling.
     */
    private static boolean stopped = false;
    /**
     * When true, cleanup closes the model without saving it. It is set by cleaning, or in the dev
     * environment by a startup command string that contains both "clean" and "exit".
     */
    private static boolean cleanAndExit = false;
    private static String appBaseName;

    /**
     * Names of the paths used by copyCustom, all relative to the working directory. A "custom"
     * folder, or else the legacy ".Custom" folder, is spread into skin/custom, lang/custom and
     * conf, and the MARK file is then created.
     */
    public interface Custom {
        // marker file written once the custom files have been copied into the install directory
        public static final String MARK = "~custom"; // -- TODO: make this unique per version

        // Custom Skin
        public static final String SRC_DIR_OLD = ".Custom";
        public static final String SRC_DIR_NEW = "custom";
        public static final String SKIN_DIR = "skin";
        public static final String LANG_DIR = "lang";
        public static final String CUSTOM_PROPERTIES = "custom.properties";

        /**
         * copyCustomSkin appends each file's path below the source skin folder to this prefix. For
         * example, img/logo.png is copied to skin/custom/img/logo.png.
         */
        public static final String DST_SKIN_CUSTOM_DIR = SKIN_DIR + "/" + "custom/";
        public static final String DST_LANG_CUSTOM_DIR = LANG_DIR + "/" + "custom/";
        public static final String DST_CUSTOM_PROPERTIES = "conf" + "/" + "custom.properties";
    }

    /**
     * NOTE: These should all be lowercase Strings.
     */
    public interface IndicatorFilename {
        /**
         * loadConfig creates one of these empty files in the installed conf folder for
         * non-consumer org types. BUSINESS is used when the org type is business, and ENTERPRISE
         * for any other non-consumer type.
         */
        public static final String BUSINESS = ".cpb";
        public static final String ENTERPRISE = ".cpp";
    }
    
    /**
     * Holds the command-line properties parsed in start, with the properties parsed from the
     * CP_ARGS value applied on top of them. start and loadConfig read it for version,
     * waitForCustom, command, config, license, CP_USER_NAME and CP_USER_HOME.
     */
    private final PropertiesUtil arguments = new PropertiesUtil(new Properties(), true, false);
    private final long startTimeInMillis = Time.getNowInMillis();

    /**
     * Runs ServiceCommand commands against this service. It handles the "command" startup argument
     * and the strings passed to runCommand.
     */
    private final CliExecutor command = new CliExecutor(this, ServiceCommand.class);
    /**
     * loadConfig fills this from conf/custom.properties. Its entries override authority settings,
     * and checkLocale installs it as the text override set when a configured locale is applied.
     */
    private final PropertiesUtil customProps = new PropertiesUtil(new Properties(), false, false);
    /**
     * Routes config change events to the matching handleEvent overloads. loadConfig registers it
     * for locale changes and for systray-on-startup changes.
     */
    private final IListener listener = new Listener(this);

    /**
     * Captured in the constructor, after main may already have forced English for an unsupported
     * locale. checkLocale restores it when the config no longer names a locale.
     */
    private final Locale machineDefaultLocale;

    private BackupController backup;
    private UIController ui;
    private PeerController peer;
    private ServiceConfig config;
    private String[] startArgs;
    private ServiceModel model;
    /**
     * Created in start after config and logging are set up. It supplies this computer's guid, keys
     * and transport key pair, authorize updates it, and deauthorize resets it.
     */
    private ComputerUniqueId guid;
    private FileCopierWorker fileCopier;

    // set once the native libraries have been loaded; registry edits need them
    private boolean librariesLoaded = false;

    private DownloadManager downloadMgr;

    /**
     * True while start is running. It is also cleared in start's finally block. While it is true,
     * deauthorize does not rebuild the UI observers, peer and backup layers, because start builds
     * them itself.
     */
    private boolean starting = true;

    private CPNative nativeHelper;

    /**
     * Registers this instance with Authorizer and ConfigUpdater before any config exists. It also
     * installs a config upgrade tool marked deferred, so the post-load step of the config upgrade
     * waits until loadModel has a model to work with.
     */
    public CPService() {
        machineDefaultLocale = Locale.getDefault();

        Authorizer.setApp(this);
        ConfigUpdater.setApp(this);

        ConfigUpgradeToolServiceImpl upgradeTool = new ConfigUpgradeToolServiceImpl(this);
        upgradeTool.setDeferred(true); // so we can do the model later
        ServiceConfig.init(upgradeTool);
    }

    /**
     * Boots the service in a strict order: arguments, custom files, native libraries, permissions,
     * config, logging, guid, model, startup commands, file transfer, file copier, download
     * manager, peer controllers, UI, upgrades, patches, and finally backup and peer start. Each
     * later step relies on fields set by earlier ones. Any failure ends in exit. A BindException
     * or PeerException is reported as another instance already running.
     */
    public void start(String[] args) {
        // Cleared here so that a stop issued during this start shows up at the check that follows
        // patching.
        stopped = false;
        startArgs = args;

        if (!SystemProperties.isOs(Os.Windows)) {
            // No shutdown hook on Windows; exit() handles shutdown there.
            SystemOut.info(getClass(), "start", "Adding shutdown hook.");
            // The hook runs cleanup, allows two seconds for work to settle, wakes main, and then
            // halts. An InterruptedException skips the wake-up but still reaches halt.
            Runtime.getRuntime().addShutdownHook(new Thread() {

                @Override
                public void run() {
                    try {
                        SystemOut.fine(getClass(), "run", "ShutdownHook...calling cleanup");
                        cleanup();
                        SystemOut.fine(getClass(), "run", "ShutdownHook...sleeping 2 seconds");
                        Thread.sleep(2000);
                        synchronized (MAIN_MONITOR) {
                            SystemOut.fine(getClass(), "run", "ShutdownHook...notify main of shutdown.");
                            MAIN_MONITOR.notifyAll();
                        }
                    } catch (InterruptedException e) {
                    }
                    SystemOut.fine(getClass(), "run", "ShutdownHook...calling halt.");
                    // Uses halt rather than exit because calling System.exit from inside a running
                    // shutdown hook would block forever.
                    Runtime.getRuntime().halt(0);
                }
            });
        }
        try {
            Properties argProps = AppUtil.getCommandLineProperties(args);
            arguments.setFromAnother(argProps);
            // The CP_ARGS value is itself parsed as a properties string and merged after the
            // command-line properties.
            String cpargs = arguments.getOptional("CP_ARGS");
            if (LangUtils.hasValue(cpargs)) {
                Properties cpArgProps = AppUtil.fromString(cpargs);
                arguments.setFromAnother(cpArgProps);
            }

            // CPVERSION Override (dev environment only)
            String version = arguments.getOptional("version");
            // The version override is honoured only in the dev environment. A non-numeric value
            // makes Long.parseLong throw, and the Throwable handler then exits with a thread dump.
            if (LangUtils.hasValue(version)) {
                if (SystemProperties.isDevEnv()) {
                    CPVersion.setVersion(Long.parseLong(version));
                    SystemOut.info(getClass(), "start", "VERSION CHANGED to " + CPVersion.asString());
                }
            }
            
            // waitForCustom makes copyCustom poll for up to 10 seconds for a custom folder to
            // appear before copying.
            boolean waitForCustom = arguments.getOptionalBoolean("waitForCustom", false);
            // This must run before loadConfig, because copyCustom moves custom.properties into
            // conf, and loadConfig reads it from there.
            copyCustom(waitForCustom);
            // The loader's log text is returned now and logged later, because log4j is not
            // configured until readLoggingConfiguration.
            String libLog = loadNativeLibraries();

            PermissionUtils.init(C42PermissionBackup.Backup.class, C42PermissionBase.Admin.class,
                    C42PermissionBase.None.class, C42PermissionPro.CPD.class, C42PermissionPro.CPS.class);
            // loadConfig catches its own failures, so startup continues even if the config could
            // not be loaded.
            loadConfig();

            // INIT LOGGING
            readLoggingConfiguration();

            if (SystemProperties.isOs(Os.Windows)) {
                // The shadow file path comes from CpsFolders, which loadConfig initializes, so
                // this must follow it.
                VolumeShadowService.getInstance().setFilename(CpsFolders.getVssShadowFile());
            }

            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("STARTED " + getAppBaseName() + "Service - " + config.serviceUI.getServiceLocation());
            log.info("CPVERSION = " + CPVersion.asString());

            // Built after config and logging because the identity is logged with its origin just
            // below.
            guid = new ComputerUniqueId(this);
            log.info(String.format("CPGUID = %s from %s", guid, guid.getOrigin()));

            SystemProperties.logEnvironment(Level.INFO);
            log.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
            log.info("OrgType = " + config.orgType);
            log.info("ARGS = " + ArrayUtils.toString(startArgs));
            log.info(config.servicePeer.authority.getValue().toString());
            log.info(libLog);
            ClassPathHacker.logURLs(Level.INFO);
            // The true argument makes the app log write immediately.
            writeAppLog(true);

            log.info("*** PROGRAM ARGUMENT PROPERTIES ***");
            arguments.dumpProperties(log.getName(), Level.INFO);
            SystemProperties.dumpProperties(log.getName(), Level.INFO);

            XmlTool.log();

            // init critical stuff
            if (SystemProperties.isOs(Os.Windows)) {
                try {
                    CurrentProcess cp = new CurrentProcess();
                    // The priority boost comes from config, while the priority class is always set
                    // to NORMAL. Failures are only logged.
                    boolean windowsPriorityBoost = config.windowsPriorityBoost.getValue().booleanValue();
                    cp.setPriorityBoost(windowsPriorityBoost);
                    cp.setPriorityClass(WindowsPriorityClassMapper.getPriorityClass(WindowsPriorityClass.NORMAL));
                } catch (Exception e) {
                    log.warn("Exception setting process priority and boost! " + e, e);
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                // Skipped on Mac OS X Tiger. Other Mac versions apply the configured IO policy and
                // log the value read back.
                if (!SystemProperties.isOsVersion(OsVersion.MacTiger)) {
                    try {
                        MacIOPriority macIOPriority = config.macIOPriority.get();
                        IOPolicy.getInstance().setIoPolicy(macIOPriority);
                        MacIOPriority after = IOPolicy.getInstance().getIoPolicy();
                        log.info("IOPriority after setting=" + after);
                    } catch (Exception e) {
                        log.warn("Exception setting io policy! " + e, e);
                    }
                }
            }

            // loadModel must come first, because checkHistoryLogLocale returns early without a
            // model, and checkAuthority reads the model's authority computer.
            loadModel();
            checkHistoryLogLocale(false);
            HistoryLogger.init(config.historyLog.getValue());
            String appName = CPText.getAppName();
            HistoryLogger.info(getClass().getSimpleName() + ".started", appName);

            checkAuthority();

            config.log();
            log.info("Config: " + config);
            log.info("*************************************************************");
            SystemProperties.logMemory("", Level.INFO);

            logIds();

            // SANITY CHECK CRYPTO
            StringHasher.C42.verifyMethodsExist(log);

            // initialize the native bindings
            getNativeHelper();

            // handle any commands and quit right now
            String commands = arguments.getOptional("command");
            // If the string contains "exit", start returns here, before any controller is built.
            // main then waits on MAIN_MONITOR unless the commands already set stopped.
            if (commands != null && LangUtils.hasValue(commands)) {
                cleanAndExit = SystemProperties.isDevEnv() && LangUtils.hasValue(commands)
                        && commands.indexOf("exit") > -1 && commands.indexOf("clean") > -1;
                command.runAll(commands);
                if (LangUtils.hasValue(commands) && commands.indexOf("exit") > -1) {
                    log.info("Command-line EXIT, skipping setup and start.");
                    return;
                }
            }

            initFileTransferService();

            // The copier works from the model's copy queue, so loadModel must have run.
            fileCopier = new FileCopierWorker(model.getCopyQueue());
            fileCopier.start();

            // Downloads go to the configured upgradePath. checkUpgrade and downloadPatches both
            // use this manager, so it has to exist before them.
            downloadMgr = new DownloadManager(this, new File(config.servicePeer.upgradePath.getValue()));

            // Creates one shared MessageProvider and the peer and backup controllers. The UI,
            // upgrade and backup steps below depend on these controllers.
            initPeerControllers();

            ui = new UIController(this, config.serviceUI.getServiceLocation());
            ui.start();

            // lastly we need to check for upgrades down
            checkUpgrade();

            // rule factory
            OsPatternList patternList = config.serviceBackup.backup.noCompressionPatterns.getValue();
            BackupRuleFactory.initialize(patternList);

            // if any patches need to be applied, do it now
            if (PatchManager.run(this, true)) {
                log.info("PatchManager indicated that patches must be applied!");
                return;
            }

            if (stopped) {
                log.info("CPService has already been stopped!");
                return;
            }

            configureStartMenu(config.systrayOnStartup.getValue().booleanValue());

            // The backup layer is set up only for an authorized model. Later, changeLicense sets
            // it up once authorization happens.
            if (model.isAuthorized()) {
                backup.setUp();
            } else {
                log.info("Not authorized, skip setting up backup layer.");
            }

            peer.start();
            SystemWatcher.addSystemCheck(new FilesRemovedSystemCheck());
            // Writes bin/vars only if the file is missing.
            writeSystemScript();
            
            starting = false;

            log.info("LorbeTecService started.");
            log.info("*************************************************************");

            // Need to write the log
            writeAppLog(true);

            // If you are authenticated, but not authorized upon launch then we force
            // a reauthorize to get a valid model.
            boolean reauthorize = (getModel().isAuthenticated() && !getModel().isAuthorized());
            // An authenticated but unauthorized model is what loadModel leaves after its guid
            // check deauthorizes, so a reauthorize is forced to fetch a valid model.
            if (reauthorize) {
                log.info("AUTH: REAUTH - reauth to get model. NOT AUTHORIZED  but authenticated");
                Authorizer.reauthorize();
            }

        } catch (BindException e) {
            log.warn(">>>>> CPService is already running on " + config.serviceUI.getServiceLocation().getFullAddress()
                    + " <<<<<");
            exit(false);
        } catch (PeerException e) {
            log.warn(">>>>> CPService is already listening on " + config.location + " <<<<<");
            exit(false);
        } catch (Throwable e) {
            log.warn("" + e.getMessage(), e);
            System.out.println("Exiting!!! " + e);
            e.printStackTrace();
            exit(true);
        } finally {
            starting = false;
        }
    }

    /**
     * Uses the writer's default write. The private overload below passes immediate=true and is
     * used during startup.
     */
    public void writeAppLog() {
        new CPServiceAppLogWriter(this).write();
    }

    private void writeAppLog(boolean immediate) {
        new CPServiceAppLogWriter(this).write(immediate);
    }

    public String[] getStartArgs() {
        return startArgs;
    }

    public boolean isStarting() {
        return starting;
    }

    /**
     * Registers the log directory as the "client-logs" module so that logs can be served through
     * FileTransferService. If the directory is missing, the FileNotFoundException is logged and
     * startup continues.
     */
    private void initFileTransferService() {
        FileTransferService.init(1, 2);
        try {
            String moduleName = "client-logs";
            String logDirectory = getConfig().getLogDirectory();
            FileTransferService.getInstance().addModule(moduleName,
                    new File(logDirectory));
            FileTransferService.getInstance().setModuleLogLevel(moduleName, Level.INFO);
        } catch (FileNotFoundException e) {
            DebugException d = new DebugException("Exception adding 'client-logs' module! " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Builds one MessageProvider from servicePeer and serviceBackup settings and hands it to a new
     * PeerController and a new BackupController, replacing any held ones. deauthorize calls this
     * again after startup. A 2048-bit RSA transport key pair is generated only when the guid has
     * none, and it is stored back so later runs reuse it.
     */
    private void initPeerControllers() {
        KeyPair transportKeyPair = guid.getTransportKeyPair();
        if (transportKeyPair == null) {
            log.info("Generating new transport RSA key pair");
            transportKeyPair = RSAKeyUtility.generateKeyPair(2048);
            guid.setTransportKeyPair(transportKeyPair);
        }

        // NEW MESSAGEPROVIDER - CREATE / INIT
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = "Peer";
        options.numWorkers = config.servicePeer.inboundWorkers.getValue().intValue();
        options.numSecurityProviderWorkers = config.servicePeer.securityProviderWorkers.getValue().intValue();
        // The symmetric algorithm and the security worker count are assigned again below from the
        // same config values, and those later assignments are the ones the provider receives.
        options.symmetricAlgorithm = SymmetricAlgorithm.fromId(config.servicePeer.securityProviderCipherId.getValue()
                .byteValue());
        options.socketSendBufferSize = config.servicePeer.socketSendBufferSize.getValue().intValue();
        options.socketReceiveBufferSize = config.servicePeer.socketReceiveBufferSize.getValue().intValue();
        options.siteLocalTrafficClass = config.serviceBackup.lanTcpTrafficClass.getValue().intValue();
        options.trafficClass = config.serviceBackup.wanTcpTrafficClass.getValue().intValue();
        options.tcpNoDelay = config.serviceBackup.tcpNoDelay.getValue().booleanValue();

        options.securityEnabled = true;
        options.securityProviderPK = true;
        options.numSecurityProviderWorkers = config.servicePeer.securityProviderWorkers.getValue().intValue();

        options.keyPair = transportKeyPair;
        int cipherId = config.servicePeer.securityProviderCipherId.getValue().intValue();
        // The int cipher id is cast to byte. For example, an id of 3 gives the same algorithm as
        // the byteValue read used above.
        options.symmetricAlgorithm = SymmetricAlgorithm.fromId((byte) cipherId);

        options.watchNetworkInterfaces = true;
        options.inboundMessageBufferSize = config.servicePeer.inboundMessageBufferSize.getValue().intValue();
        options.outboundMessageBufferSize = config.servicePeer.outboundMessageBufferSize.getValue().intValue();
        options.siteLocalInboundMessageBufferSize = config.servicePeer.siteLocalInboundMessageBufferSize.getValue()
                .intValue();
        options.siteLocalOutboundMessageBufferSize = config.servicePeer.siteLocalOutboundMessageBufferSize.getValue()
                .intValue();
        options.maxMessageSize = config.servicePeer.maxMessageSize.getValue().intValue();

        log.info("Creating MessageProvider with options=" + options);
        if (!options.securityEnabled) {
            log.info("Disabling MessageProvider's Security Provider!");
        }

        // SETUP CONTROLLERS AND LAYERS
        MessageProvider provider = new MessageProvider(options);
        provider.logSocketDefaults();

        peer = new PeerController(this, provider);
        backup = new BackupController(this, provider);
    }

    /**
     * Write vars file which gets picked up by scripts. This is only done if the
     * file doesn't exist so it is possible to customize the scripts with vars
     * from an installer package.
     */
    private void writeSystemScript() {
        // Relative to the working directory. For example, base name Foo writes APP_BASE_NAME=Foo,
        // APP_BASE_NAME_LOWER=foo, APP_DIR set to the canonical working directory, PRODUCT_CLASS
        // set to the org type value, and PRO_CLIENT and OEM lines only when those apply.
        String filename = SystemProperties.isOs(Os.Windows) ? "bin/vars.bat" : "bin/vars.sh";
        File varsFile = new File(filename);
        if (!varsFile.exists()) {
            try {
                log.info("Missing vars file; " + filename);
                String newline = System.getProperty("line.separator");
                // OEM means any base name other than the built-in default returned by
                // getAppBaseName.
                boolean oem = !getAppBaseName().equals("LorbeTec");
                StringBuilder script = new StringBuilder();
                script.append("SET APP_BASE_NAME=" + getAppBaseName()).append(newline);
                script.append("SET APP_BASE_NAME_LOWER=" + getAppBaseName().toLowerCase()).append(newline);
                script.append("SET APP_DIR=" + new File(".").getCanonicalPath()).append(newline);
                boolean proClient = config.orgType.isEnterprise();
                if (proClient) {
                    script.append("SET PRO_CLIENT=true").append(newline);
                }
                script.append("SET PRODUCT_CLASS=" + config.orgType.getValue()).append(newline);
                if (oem) {
                    script.append("SET OEM=true").append(newline);
                }
                FileUtility.writeBytes(filename, script.toString().getBytes());
                log.info("Written vars file; " + filename);
            } catch (Throwable e) {
                log.warn("Unable to write vars file, " + filename + ". " + e.getMessage(), e);
            }
        }
    }

    public FileCopierWorker getFileCopier() {
        return fileCopier;
    }

    /**
     * Creates ServiceConfig from the optional "config" argument, initializes folders, moves
     * deprecated config files, registers listeners and loads values. It then patches the
     * authority, user name, user home and backup set names, and saves once if anything changed.
     * Every Throwable is caught and logged. deauthorize calls it again after deleting the config.
     */
    private void loadConfig() throws Exception {
        SystemOut.info(getClass(), "loadConfig", "BEGIN Loading Configuration");
        try {

            File configXmlFile = arguments.getOptionalFile("config");

            // name of the config file in use (without .xml); in dev it is appended to the common data folder
            String configName = null;

            // In dev, each config file gets its own data folder. For example, config=alice.xml
            // with commonDataFolder /data gives configName "alice" and a folder of /data/alice,
            // while a folder already ending in "alice" is left alone.
            if (SystemProperties.isDevEnv() && configXmlFile != null) {
                String appDataPath = SystemProperties.getOptional("c42.app.commonDataFolder");
                if (LangUtils.hasValue(appDataPath)) {
                    configName = configXmlFile.getName();
                    int index = configName.indexOf(".xml");
                    // index > 0 keeps the whole name when it begins with ".xml".
                    if (index > 0) {
                        configName = configName.substring(0, index);
                    }
                    if (!appDataPath.endsWith(configName)) {
                        appDataPath += "/" + configName;
                        String absoluteAppDataPath = new File(appDataPath).getAbsolutePath();
                        SystemProperties.setProperty("c42.app.commonDataFolder", absoluteAppDataPath);
                    }
                }
            }
            config = new ServiceConfig(configXmlFile, getAppBaseName());
            CpsFolders.init(config);
            CpsFoldersDeprecated.moveConfigFiles(configXmlFile, config);
            config.serviceUI.locale.addListener(listener, ServiceUIConfig.Events.LocaleModifiedEvent.class);
            config.systrayOnStartup.addListener(listener, ServiceConfig.Events.SystrayOnStartupModifiedEvent.class);
            config.load(getAppBaseName());

            // Stop the service if the org type can't be read.
            try {
                // An unknown org type makes valueOf throw, and stop then exits the process before
                // this method continues.
                OrgType.valueOf(config.orgType.getValue());
            } catch (Throwable t) {
                log.error("SYSTEM ERROR: SHUTDOWN!!! Unable to read OrgType from config! orgType={}",
                        config.orgType.getValue(), t);
                stop();
            }

            CPText.setOrgType(config.orgType.get());

            boolean configChanged = false;

            AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
            // Only a null authority is replaced with a default. An existing authority whose
            // address is empty is kept, and its hideAddress is reset further down.
            if (authority == null || !LangUtils.hasValue(authority.getAddress())) {
                if (authority == null) {
                    authority = new AuthorityLocation();
                    config.servicePeer.authority.setValue(authority);
                    configChanged = true;
                    SystemOut.info(getClass(), "loadConfig", "  No authority, use default. " + authority);
                }
            }
            // Checked only when assertions are enabled.
            assert authority != null; // It better not be or we can not continue.

            // If the customer has provided us with custom properties about the
            // authority then they override what is in the config.xml
            customProps.load(Custom.DST_CUSTOM_PROPERTIES, false);
            // Each override applies only when its key has a value. These overrides do not set
            // configChanged, so they are persisted only if some other change triggers the save.
            if (!customProps.getProperties().isEmpty()) {
                String strValue = customProps.getOptional("address");
                if (LangUtils.hasValue(strValue)) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.address=" + strValue);
                    authority.setAddress(strValue);
                }

                strValue = customProps.getOptional("secondaryAddress");
                if (LangUtils.hasValue(strValue)) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.secondaryAddress=" + strValue);
                    authority.setSecondaryAddress(strValue);
                }

                strValue = customProps.getOptional("registrationKey");
                // A registration key must also pass validation. It is stored in the form
                // CPFormatter.formatKey returns.
                if (LangUtils.hasValue(strValue) && CPValidation.isValidRegistrationKey(strValue)) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.registrationKey=" + strValue);
                    String formatKey = CPFormatter.formatKey(strValue);
                    authority.setRegistrationKey(formatKey);
                }

                strValue = customProps.getOptional("username");
                if (LangUtils.hasValue(strValue)) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.username=" + strValue);
                    authority.setUsername(strValue);
                }

                strValue = customProps.getOptional("password");
                if (LangUtils.hasValue(strValue)) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.password=****");
                    authority.setPassword(strValue);
                }

                Boolean boolValue = customProps.getOptionalBoolean("hideAddress");
                if (boolValue != null) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.hideAddress=" + boolValue);
                    authority.setHideAddress(boolValue);
                }
                boolValue = customProps.getOptionalBoolean("lockedAddress");
                if (boolValue != null) {
                    SystemOut.info(getClass(), "loadConfig", "  Custom overrides authority.locked=" + boolValue);
                    // lockedAddress is applied to the config authority property, not to the
                    // AuthorityLocation object.
                    getConfig().servicePeer.authority.setLocked(boolValue);
                }
            }
            SystemOut.info(getClass(), "loadConfig", "  " + authority);

            // Check and set username from users machine
            boolean missingParam = config.servicePeer.authority.getValue().isMissingParam();
            // The machine user name is looked up in command-line arguments first, then Java system
            // properties, then the environment. configChanged is set only when useMachineUsername
            // reports that it applied the name.
            if (missingParam) {
                String usernameSource = "ARGS";
                String username = arguments.getOptional("CP_USER_NAME");
                if (!LangUtils.hasValue(username)) {
                    usernameSource = "JAVA";
                    username = SystemProperties.getOptional("CP_USER_NAME");
                    if (!LangUtils.hasValue(username)) {
                        usernameSource = "ENV";
                        username = System.getenv("CP_USER_NAME");
                    }
                }
                if (LangUtils.hasValue(username)) {
                    username = username.trim();
                }
                if (config.servicePeer.authority.getValue().useMachineUsername(username)) {
                    configChanged = true;
                    SystemOut.info(getClass(), "loadConfig", "  SET config.servicePeer.authority.username to " + username
                            + ", src=" + usernameSource);
                }
            }

            // When we haven't stored the real user home in the config and ...
            String userhome = config.userHome.getValue();
            // Runs only when no user home is stored. Sources are tried in the same order as the
            // user name: arguments, then Java properties, then the environment.
            if (!LangUtils.hasValue(userhome)) {

                // Make sure we haven't missed it from the args or java properties for the process.
                userhome = arguments.getOptional("CP_USER_HOME");
                String userhomeSource = "ARGS";
                if (!LangUtils.hasValue(userhome)) {
                    userhome = SystemProperties.getOptional("CP_USER_HOME");
                    userhomeSource = "JAVA";
                    if (!LangUtils.hasValue(userhome)) {
                        userhome = System.getenv("CP_USER_HOME");
                        userhomeSource = "ENV";
                    }
                }

                if (LangUtils.hasValue(userhome)) {
                    // In dev, the literal "testdata" is replaced by the first existing directory
                    // in the list. For each name, the user's home is checked before the filesystem
                    // root. If none exist, the value stays "testdata".
                    if (SystemProperties.isDevEnv() && LangUtils.equals(userhome, "testdata")) {
                        String tilda = SystemProperties.getUserHome();
                        String root = SystemProperties.isOs(Os.Windows) ? "C:/" : "/";
                        String[] dirs = new String[] {
                                "testdata/selected", "cp/testdata/selected", "work/testdata/selected", "testdata",
                                "cp/testdata", "work/testdata"
                        };
                        for (String name : dirs) {
                            File dir = new File(tilda + "/" + name);
                            if (dir.exists() && dir.isDirectory()) {
                                userhome = dir.getAbsolutePath();
                                break;
                            }
                            dir = new File(root + name);
                            if (dir.exists() && dir.isDirectory()) {
                                userhome = dir.getAbsolutePath();
                                break;
                            }
                        }
                    }
                    // storeUserHome sets the value only because userHome is empty here. It also
                    // seeds empty backup sets with this path.
                    if (storeUserHome(userhome)) {
                        configChanged = true;
                        SystemOut.info(getClass(), "loadConfig", "  SET config.userHome to " + userhome + ", src="
                                + userhomeSource);
                    }
                }
            }

            // hideAddress is forced off whenever there is no address, so the address field is
            // never hidden while empty.
            if (!LangUtils.hasValue(authority.getAddress())) {
                // Just in case someone thinks they set one here.
                SystemOut.info(getClass(), "loadConfig", "  SET config.servicePeer.authority.hideAddress=false, no address exists.");
                authority.setHideAddress(false);
                configChanged = true;
            }

            // ensure backup set name value is not empty
            List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
            // Any backup set without a name gets the localized default set name.
            for (BackupSetConfig set : sets) {
                if (!set.name.hasValue()) {
                    String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName");
                    set.name.setValue(defaultBackupSetName);
                    configChanged = true;
                }
            }

            if (configChanged) {
                config.save();
            }

            // For non-consumer clients, make sure the indicator file exists.
            if (!getConfig().orgType.isConsumer()) {
                String filename = getConfig().orgType.isBusiness() ? IndicatorFilename.BUSINESS
                        : IndicatorFilename.ENTERPRISE;
                File file = new File(config.getInstalledConfPath() + "/" + filename);
                if (!file.exists()) {
                    SystemOut.info(getClass(), "loadConfig", "  Created ProClient indicator file at " + file);
                    file.createNewFile();
                }
            }

            // In dev, a license argument sets the license file, configName becomes COMPUTERNAME,
            // backup paths are pruned for the current OS, and the config is always saved.
            if (SystemProperties.isDevEnv()) {
                String lic = arguments.getOptional("license");
                if (LangUtils.hasValue(lic)) {
                    config.licenseFile.setValue(lic);
                }
                if (LangUtils.hasValue(configName)) {
                    // use the config name as the computer name
                    System.setProperty("COMPUTERNAME", configName);
                }
                ConfigMap<Long, BackupSetConfig> devBackupSets = config.serviceBackup.backup.backupSets;
                for (BackupSetConfig set : devBackupSets.values()) {
                    set.backupPaths.pathSet.getValue().setOsAndPruneInvalidPaths(SystemProperties.getOs());
                }
                config.save();
            }
        } catch (Throwable e) {
            SystemOut.warning(getClass(), "loadConfig", "Failed to load config, using default. " + e);
        } finally {
            SystemOut.info(getClass(), "loadConfig", "END Loading Configuration");
        }
    }

    /**
     * Sets userHome (trimmed) only when it is currently empty and the new value has text, and
     * returns whether it did. Each backup set with no top-level paths that was not explicitly
     * cleared gets the user home as a path. The backup controller, if already built, is told that
     * the paths changed. The config is not saved here.
     */
    public boolean storeUserHome(String newUserHome) {
        boolean needsUserHome = !LangUtils.hasValue(config.userHome.getValue());
        if (needsUserHome && LangUtils.hasValue(newUserHome)) {
            log.info("SET config.userHome to " + newUserHome);
            // Set the user home for backup
            config.userHome.setValue(newUserHome.trim());
            String configUserHome = config.userHome.getValue();
            boolean pathChanged = false;
            // we have a new user home so lets check and see if we need to change our default backup path
            ConfigMap<Long, BackupSetConfig> sets = config.serviceBackup.backup.backupSets;
            for (BackupSetConfig set : sets.values()) {
                PathSet backupPaths = set.backupPaths.pathSet.getValue();
                boolean needsDefaultPath = backupPaths.getTopLevelPaths().size() == 0 && !backupPaths.isCleared();
                if (needsDefaultPath) {
                    log.info("No default backup path, using " + configUserHome);
                    set.backupPaths.pathSet.addPath(new Path(configUserHome, true));
                    pathChanged = true;
                }
            }
            if (pathChanged && getBackupController() != null) {
                getBackupController().getBackupSetsManager().backupPathsChanged();
            }
            return true;
        }
        return false;
    }

    /**
     * Called through the listener when the configured UI locale changes. It reinitializes history
     * because the service is already running.
     */
    public void handleEvent(ServiceUIConfig.Events.LocaleModifiedEvent event) {
        checkLocale(true);
    }

    /**
     * Switches the JVM default locale to the configured one, or back to the machine default when
     * none is configured, only if it differs. A switch rebuilds the CPText singleton, reinstalls
     * it into Text, reapplies the org type, checks the history locale and reloads the history
     * bundle. Custom text overrides are applied only in the configured-locale branch.
     */
    private void checkLocale(boolean reinitHistory) {
        // check the supplied locale against Java default locale
        if (LangUtils.hasValue(config.serviceUI.locale.getValue())) {
            Locale confLocale = config.serviceUI.getLocale();
            Locale currentLocale = Locale.getDefault();
            if (!currentLocale.equals(confLocale)) {
                log.info("Locale changed to " + confLocale.getDisplayName(Locale.ENGLISH));
                Locale.setDefault(confLocale);
                CPText.clearInstance();
                com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

                if (config != null) {
                    CPText.setOrgType(config.orgType.get());
                }
                com.renrilin.i18n.Text.getInstance().setOverride(customProps.getProperties());
                checkHistoryLogLocale(reinitHistory);
                HistoryLogger.reinitBundle();
            }
        } else {
            Locale currentLocale = Locale.getDefault();
            if (!currentLocale.equals(machineDefaultLocale)) {
                log.info("Locale changed to " + machineDefaultLocale.getDisplayName(Locale.ENGLISH));
                Locale.setDefault(machineDefaultLocale);
                CPText.clearInstance();
                com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

                if (config != null) {
                    CPText.setOrgType(config.orgType.get());
                }
                checkHistoryLogLocale(reinitHistory);
                HistoryLogger.reinitBundle();
            }
        }
    }

    /**
     * We need to delete the history file if the app locale changed.
     */
    private void checkHistoryLogLocale(boolean reinitHistory) {
        // Returns with no model, as during early startup.
        if (model == null) {
            // This gets called on startup AND when changing locale in the ui so we can't do much here if we don't have a model.
            return;
        }

        Locale conf = config.serviceUI.getLocale();
        Locale history = model.getHistoryLocale();
        // When both locales exist and differ, the history files for the config pattern are
        // deleted, because they were written in the old locale. When either is null, the
        // configured locale is simply recorded and saved.
        if (history != null && conf != null) {
            if (!conf.equals(history)) {
                // log first so history file is readable...
                log.info("Deleting history files since the locale has changed from " + history + " to " + conf);

                // delete using config pattern
                String pattern = config.historyLog.getPattern();
                File historyFile = HistoryLogger.getFile(pattern);
                boolean deleted = FileUtility.deleteAll(historyFile);
                if (deleted) {
                    log.info("Deleted history file, " + historyFile);
                }
                model.setHistoryLocale(conf);
                model.save();
                // Restarts the history logger only when asked, because at startup start
                // initializes it right after this check.
                if (reinitHistory) {
                    try {
                        HistoryLogger.init(config.historyLog.getValue());
                        HistoryLogger.info(getClass().getSimpleName() + ".started");
                    } catch (IOException e) {
                        log.warn("Unable to reinit history logger. " + e.getMessage(), e);
                    }
                }
            }
        } else {
            model.setHistoryLocale(conf);
            model.save();
        }
    }

    /**
     * Prefers the "custom" directory over the legacy ".Custom" one. It moves custom.properties
     * into conf, copies the skin and lang subfolders, copies every remaining file to the same
     * relative path, creates the ~custom marker, and deletes the source folder. All failures are
     * printed and swallowed so startup continues.
     */
    private void copyCustom(boolean waitForCustom) {
        SystemOut.info(getClass(), "copyCustom", "BEGIN Copy Custom, waitForCustom=" + waitForCustom);
        try {
            File customOldDir = new File(Custom.SRC_DIR_OLD);
            File customNewDir = new File(Custom.SRC_DIR_NEW);
            if (waitForCustom) {
                SystemOut.info(getClass(), "copyCustom", "  Waiting for custom skin to appear in " + customNewDir
                        + " or " + customOldDir);
                try {
                    Stopwatch sw = new Stopwatch();
                    long maxWait = 10000;
                    // Polls every 250 ms for at most 10 000 ms, which is about 40 checks, and
                    // stops as soon as either folder exists.
                    while (!customOldDir.exists() && !customNewDir.exists() && sw.getElapsed() < maxWait) {
                        Thread.sleep(250L);
                    }
                    SystemOut.info(
                            getClass(),
                            "copyCustom",
                            "  Waited " + Formatter.getDurationString(sw.getElapsed())
                                    + " for custom skin to appear in " + customNewDir + " or " + customOldDir);
                } catch (InterruptedException e) {
                    SystemOut.info(getClass(), "copyCustom",
                            "  InterruptedException while waiting for custom skin to appear in " + customNewDir + " or "
                                    + customOldDir);
                }
            } else {
                SystemOut.info(getClass(), "copyCustom", "  NOT waiting for custom skin to appear in " + customNewDir
                        + " or " + customOldDir);
            }
            try {
                File customDir = customNewDir.exists() && customNewDir.isDirectory() ? customNewDir : null;
                if (customDir == null) {
                    customDir = customOldDir.exists() && customOldDir.isDirectory() ? customOldDir : null;
                }
                if (customDir != null) {
                    String parentName = customDir.getAbsolutePath() + "/";
                    SystemOut.info(getClass(), "copyCustom", "  Copying custom skin from " + parentName);
                    SystemOut.info(getClass(), "copyCustom", "  Waiting 2s...");
                    Thread.sleep(2000);
                    File parentFile = new File(parentName);
                    SystemOut.info(getClass(), "copyCustom", "  Parent = " + parentFile.toString());
                    SystemOut.info(getClass(), "copyCustom", "  Children = " + LangUtils.toString(parentFile.list()));
                    File customProps = new File(parentName + Custom.CUSTOM_PROPERTIES);
                    if (customProps.exists()) {
                        // renameTo moves the file rather than copying it. Its result depends on
                        // the platform, and a failure is only logged.
                        boolean success = customProps.renameTo(new File(Custom.DST_CUSTOM_PROPERTIES));
                        if (success) {
                            SystemOut.info(getClass(), "copyCustom", "Copied custom properties FROM " + customProps
                                    + " TO " + Custom.DST_CUSTOM_PROPERTIES);
                        } else {
                            SystemOut.warning(getClass(), "copyCustom", "Failed to copy custom properties FROM "
                                    + customProps + " TO " + Custom.DST_CUSTOM_PROPERTIES);
                        }
                    }
                    // Skin and lang are handled first, and each of those methods deletes its
                    // source subfolder. The generic copy below therefore sees only the remaining
                    // files.
                    copyCustomSkin(parentName + Custom.SKIN_DIR);
                    copyCustomLang(parentName + Custom.LANG_DIR);
                    // we also want to move all of the (non-skin) files to other destinations as appropriate
                    copyCustom(customDir, customDir.getName());
                    // And then we mark it as being done.
                    new File(Custom.MARK).createNewFile();
                    // We then delete the Custom folders.
                    SystemOut.info(getClass(), "copyCustom", "  Delete " + customDir);
                    FileUtility.deleteAll(customDir);
                    SystemOut.info(getClass(), "copyCustom", "  DONE copying custom.");
                } else {
                    SystemOut.info(getClass(), "copyCustom", "  No custom skin to copy from " + customDir);
                }
            } catch (Throwable e) {
                String msg = "  Exception copying custom config - " + e;
                SystemOut.log(Level.WARN, getClass(), "copyCustom", msg);
                e.printStackTrace();
            }
        } finally {
            SystemOut.info(getClass(), "copyCustom", "END Copy Custom");
        }
    }

    /**
     * Copies each file into skin/custom, keeping its path relative to the "/skin/" segment. A file
     * is skipped when its MD5 equals that of the existing skin file at the same relative path.
     * Subfolders are handled recursively, and the source folder is deleted afterwards. For
     * example, custom/skin/img/a.png is compared with skin/img/a.png and copied to
     * skin/custom/img/a.png.
     */
    private void copyCustomSkin(String folderName) throws Exception {
        File skinDir = new File(Custom.SKIN_DIR);
        if (SystemProperties.isDevEnv()) {
            // in dev, skip when there is no skin directory
            if (!skinDir.exists()) {
                return;
            }
        }
        File srcSkinDir = new File(folderName);
        if (srcSkinDir.exists() && srcSkinDir.isDirectory()) {
            SystemOut.info(getClass(), "copyCustom", "Custom src skin dir found: " + srcSkinDir);
            File[] files = srcSkinDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        // keep the position relative to the skin directory
                        int index = FileUtility.fixSeparators(file.getAbsolutePath()).indexOf("/skin/");
                        if (index >= 0) {
                            // index + 6 skips the six characters of "/skin/". The index comes from
                            // the separator-fixed path, which has the same length as the raw
                            // absolute path.
                            name = file.getAbsolutePath().substring(index + 6);
                        }
                        File skinFile = new File(skinDir, name);
                        if (skinFile.exists()) {
                            MD5Value skinFileMD5 = FileUtility.generateFileChecksum(skinFile);
                            MD5Value customFileMD5 = FileUtility.generateFileChecksum(file);
                            if (skinFileMD5.equals(customFileMD5)) {
                                continue;
                            }
                        }
                        // do the copy
                        String to = Custom.DST_SKIN_CUSTOM_DIR + name;
                        try {
                            FileUtility.copyFile(file, new File(to));
                            SystemOut.info(getClass(), "copyCustom", "Copied custom skin FROM " + file + " TO " + to);
                        } catch (Throwable e) {
                            SystemOut.warning(getClass(), "copyCustom", "Failed to copy custom skin FROM " + file
                                    + " TO " + to, e);
                        }
                    } else if (file.isDirectory()) {
                        copyCustomSkin(file.getAbsolutePath());
                    }
                }
            }
            FileUtility.deleteAll(srcSkinDir);
        }
    }

    /**
     * For each file: if lang has a file with the same name, only the keys that are new or changed
     * are written to lang/custom; otherwise the whole file is copied. Subfolders are ignored. An
     * exception from pruning or storing leaves this method before the source folder is deleted.
     */
    private void copyCustomLang(String folderName) throws Exception {
        File srcLangDir = new File(folderName);
        if (srcLangDir.exists() && srcLangDir.isDirectory()) {
            SystemOut.info(getClass(), "copyCustom", "Custom src lang dir found: " + srcLangDir);
            File[] files = srcLangDir.listFiles();
            if (files != null && files.length > 0) {
                // make sure the custom lang directory exists
                new File(Custom.DST_LANG_CUSTOM_DIR).mkdir();
                for (File file : files) {
                    if (file.isFile()) {
                        String to = Custom.DST_LANG_CUSTOM_DIR + file.getName();
                        File orig = new File(Custom.LANG_DIR + "/" + file.getName());
                        if (orig.exists()) {
                            Properties pruned = pruneLang(orig, file);
                            FileOutputStream out = new FileOutputStream(to);
                            pruned
                                    .store(out,
                                            "This file contains the differences only.  Pruned and written on "
                                                    + new Date(System.currentTimeMillis()));
                            out.close();
                            SystemOut.info(getClass(), "copyCustom", "Copied custom lang differences only TO " + to);
                        } else {
                            try {
                                FileUtility.copyFile(file, new File(to));
                                SystemOut.info(getClass(), "copyCustom", "Copied custom lang FROM " + file + " TO " + to);
                            } catch (Throwable e) {
                                SystemOut.warning(getClass(), "copyCustom", "Failed to copy custom lang FROM " + file
                                        + " TO " + to, e);
                            }
                        }
                    }
                }
            }
            FileUtility.deleteAll(srcLangDir);
        }
    }

    /**
     * Returns the custom properties without the keys whose value equals the original's. Keys
     * missing from the original are kept. For example, original a=1,b=2 and custom a=1,b=3,c=4
     * give b=3,c=4. The local customProps shadows the field.
     */
    private Properties pruneLang(File orig, File custom) throws Exception {
        Properties origProps = new Properties();
        Properties customProps = new Properties();
        PropertiesUtil.load(orig, origProps, true);
        PropertiesUtil.load(custom, customProps, true);
        Iterator iterator = customProps.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = customProps.getProperty(key);
            String origValue = origProps.getProperty(key);
            if (origValue != null && origValue.equals(value)) {
                SystemOut.fine(getClass(), "pruneLang", "Pruning identical custom lang key=" + key + ", custom file="
                        + custom.getName());
                iterator.remove();
            }
        }
        return customProps;
    }

    /**
     * Copies each file to its own absolute path with customName plus "/" removed. customName is
     * applied through replaceAll as a regular expression, so every matching segment is removed.
     * For example, /app/custom/conf/x.xml is copied to /app/conf/x.xml.
     */
    private void copyCustom(File parent, String customName) throws Exception {
        File[] files = parent.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    copyCustom(file, customName);
                } else {
                    String to = file.getAbsolutePath();
                    // strip off the bits to make it relative from the Custom root directory
                    to = FileUtility.fixSeparators(to);
                    to = to.replaceAll(customName + "/", "");
                    try {
                        FileUtility.copyFile(file, new File(to));
                        SystemOut.info(getClass(), "copyCustom", "Copying custom file FROM " + file + " TO " + to);
                    } catch (Throwable e) {
                        SystemOut.warning(getClass(), "copyCustom", "Failed to copy custom file FROM " + file + " TO "
                                + to, e);
                    }
                }
            }
        }
    }

    /**
     * An exception terminates the JVM with status 1 before logging exists. librariesLoaded is set
     * only on success and guards configureStartMenu's registry access.
     */
    private String loadNativeLibraries() {
        String libLog = null;
        try {
            libLog = NativeLibraryLoader.appendToPath();
            librariesLoaded = true;
        } catch (Exception e) {
            SystemOut.warning(CPService.class, "loadNativeLibraries", "Unable to load native libraries, exiting!", e);
            System.exit(1);
        }
        return libLog;
    }

    /**
     * Created lazily on first use and shared afterwards. It is synchronized because it may be
     * called from more than one thread.
     */
    public synchronized CPNative getNativeHelper() {
        if (nativeHelper == null) {
            nativeHelper = new CPNative();
        }
        return nativeHelper;
    }

    /**
     * On POSIX systems it logs uid, gid, pid and the open-files limit. On Windows it logs only the
     * pid.
     */
    public void logIds() {
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
            log.info("uid: " + PosixProcessCommands.getuid());
            log.info("gid: " + PosixProcessCommands.getgid());
            log.info("pid: " + PosixProcessCommands.getpid());
            UProcess.s_rlimit rlimit = PosixProcessCommands.getOpenFilesLimit();
            log.info("open files: cur=" + rlimit.rlim_cur + ", max=" + rlimit.rlim_max);
        }

        if (SystemProperties.isOs(Os.Windows)) {
            log.info("pid: " + ProcessUtil.getProcessID());
        }
    }

    /**
     * A non-zero upgradeVersion left in config marks an upgrade in progress. If it does not match
     * the running version, downloaded upgrades are removed. The marker is cleared either way.
     * lastKnownVersion then decides whether UpgradeManager runs: when missing or zero it runs,
     * when lower it runs as an upgrade with history entries, and when equal or higher it is
     * skipped. For example, lastKnown 100 with current 110 logs applying and complete, then stores
     * 110.
     */
    private void checkUpgrade() {
        try {
            // cleanup and failed upgrades
            long currentVersion = CPVersion.getVersion();
            Long upgradeVersion = config.servicePeer.upgradeVersion.getValue();
            if (upgradeVersion != null && upgradeVersion > 0) { // upgrade didn't finish, clean up
                if (upgradeVersion != currentVersion) { // upgrade didn't match current version, cleanup!!
                    String msg = "Upgrade failed, cleaning failed upgrades - upgradeVersion=" + upgradeVersion
                            + ", currentVersion=" + currentVersion + ", productVersion="
                            + CPVersion.getProductVersion();
                    log.warn(msg, new DebugException(msg, toString()));
                    downloadMgr.removeUpgrades(currentVersion);
                }
                // either way, we clean up the known attempted upgrade version
                config.servicePeer.upgradeVersion.setValue(null);
                config.save();
            }

            // run the upgrades possibly clean up again
            boolean skipUpgrade = false;
            boolean upgrade = false;
            Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
            if (lastKnownVersion != null && lastKnownVersion > 0) {
                if (lastKnownVersion < currentVersion) {
                    upgrade = true;
                } else {
                    skipUpgrade = true;
                }
            }
            if (!skipUpgrade) {
                String upgradeString = CPVersion.getProductVersion() + "(" + currentVersion + ")";
                if (upgrade) {
                    HistoryLogger.info(getClass().getSimpleName() + "upgrade.applying", upgradeString);
                }
                UpgradeManager.run(this);
                if (upgrade) {
                    HistoryLogger.info(getClass().getSimpleName() + "upgrade.complete", upgradeString);
                }
                config.servicePeer.lastKnownVersion.setValue(currentVersion);
                config.save();
            }
        } catch (Throwable e) {
            log.error("Exception checking for upgrades! " + e, e);
        }
    }

    /**
     * Loads a model only when none is held, which is why deauthorize sets it to null first. In
     * dev, a valid local license file supplies keys (only if the guid has no data key), the
     * license, the password and the login key. It then bootstraps an empty social network, checks
     * the guid against the model, drops leftover patch alerts, and completes the deferred config
     * upgrade.
     */
    private void loadModel() {
        log.trace("BackupService", "loadServiceModel");
        log.info("**** LOAD MODEL ****");
        if (model == null) {
            // Load the core pieces
            model = ServiceModel.load(config, getMyGuid(), this);
        }

        // Dev License from a model file to store login key and license
        LocalLicenseModel dm = null;
        if (SystemProperties.isDevEnv()) {
            String licenseFilename = config.licenseFile.getValue();
            if (LangUtils.hasValue(licenseFilename)) {
                dm = LocalLicenseModel.load(licenseFilename);
                if (dm != null && dm.isValid()) {
                    if (getComputerUniqueId().getDataKey() == null) {
                        // Set the streaming key.
                        getComputerUniqueId().setKeys(dm.getSecurityKeyType(), dm.getDataKey(), dm.getSecureDataKey());
                    }
                    // Store the login key and the license in the model
                    model.setLicense(dm.getLicense(), true);
                    model.setPassword(dm.getPassword());
                    model.save();
                    model.saveLoginKey(dm.getLoginKey());
                }
            }
        }

        if (model.getSocial().isEmpty()) {
            // Bootstrap the model because we have nothing.
            model.getSocial().reset(this);
        }

        // If this computer is missing from the model, this calls deauthorize, which sets model to
        // null and calls loadModel again.
        loadModelCheckGuidAgainstModel();

        // Cleanup patch and upgrade alerts from failed attempts
        boolean save = false;
        // |= does not short-circuit, so all three leftover patch alerts are removed, and save
        // becomes true if any of them existed.
        save |= model.getAlerts().remove(DownloadingPatchAlert.GUID);
        save |= model.getAlerts().remove(ApplyingPatchAlert.GUID);
        save |= model.getAlerts().remove(PatchFailedAlert.GUID);

        // we now complete the config post now that the model is up and running
        ConfigUpgradeToolInterface configUpgradeTool = ServiceConfig.getUpgradeToolInterface();
        // Finishes the config upgrade that the constructor deferred, now that a model exists. This
        // also forces the save.
        if (configUpgradeTool != null && configUpgradeTool.isDeferred()) {
            log.info("Completing deferred config upgrade.");
            configUpgradeTool.setDeferred(false);
            getConfig().fromXmlPost();
            save = true;
        }

        if (save) {
            getModel().save();
            getConfig().save();
        }

        log.info("GUID is " + getMyGuid());
        if (model.isAuthorized()) {
            log.info("AUTHORIZED!");
            guid.log();
            model.log();
        } else {
            log.info("NOT AUTHORIZED " + (model.isAuthenticated() ? " but authenticated" : ""));
            guid.log();
            model.log();
        }
    }

    /**
     * The model is valid only when it holds this guid's computer marked as self. Otherwise the
     * model is deauthorized, and the INVALID_MODEL error is recorded only if it had been
     * authorized.
     */
    private void loadModelCheckGuidAgainstModel() {
        Computer myComputer = model.getSocial().getComputer(getMyGuid());
        if (myComputer != null && myComputer.isSelf()) {
            log.info("Model valid for GUID " + guid);
        } else {
            Enum reauthorizeError = null;
            if (getModel().isAuthorized()) {
                // check before deauthorize so error is logged
                DebugException e = new DebugException("INVALID MODEL! My computer not found for guid=" + getMyGuid());
                log.warn(e.toString(), e);
                reauthorizeError = CPErrors.Reauthorize.INVALID_MODEL;
            }
            deauthorize(reauthorizeError, "Invalid model! My computer not found for guid=" + getMyGuid());
        }
    }

    public Computer getCPC() {
        return model.getSocial().getCPC();
    }

    /**
     * Builds the log4j setup in layers: the default properties file, overlaid by the configured
     * file, with a dev-only my.log.properties replacing all of it. It then adds a rolling service
     * log appender sized by the configured count and limit, a WARN CPCLogAppender on the root
     * logger, an INFO one on the ad logger, and an absolute history log pattern.
     */
    private void readLoggingConfiguration() throws IOException {
        // 1. Load the standard logging configuration
        Properties logProps = new Properties();
        PropertiesUtil.load(DEFAULT_LOG_PROPERTIES_FILENAME, logProps);

        // 2. Overlay it with the configured log properties file
        PropertiesUtil.load(config.logPropertiesFile.getValue(), logProps, false);

        // 3. In the dev environment, a personal log properties file replaces everything
        if (SystemProperties.isDevEnv()) {
            boolean exists = new File("conf/test/my.log.properties").exists();
            if (exists) {
                logProps.clear();
                PropertiesUtil.load("conf/test/my.log.properties", logProps);
            }
        }

        // configure the root first so we can add to it
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        // Clearing the root logger first drops the console output configured in main before the
        // properties are applied.
        rootLogger.removeAllAppenders();

        PropertyConfigurator.configure(logProps);

        FileHandlerParams appLog = config.serviceLog.getValue();
        if (appLog != null) {
            String pattern = appLog.getPattern();
            if (LangUtils.hasValue(pattern)) {
                FileUtility.ensurePath(pattern);
            }
            Layout layout = new CPLogFormat(getAppBaseName());
            C42RollingFileAppender appender = new C42RollingFileAppender(layout, appLog.getPattern(), appLog.isAppend());
            appender.setMaxBackupIndex(appLog.getCount());
            appender.setMaximumFileSize(appLog.getLimit());
            rootLogger.addAppender(appender);
        }

        // add the cpc appender
        long errorInterval = config.serviceErrorInterval.getValue().longValue();

        CPCLogAppender appender = new CPCLogAppender(this, true, errorInterval);
        appender.setThreshold(Level.WARN);
        rootLogger.addAppender(appender);

        org.apache.log4j.Logger adLogger = org.apache.log4j.Logger.getLogger("com.ixlatra.desktop.ads.Ad");
        CPCLogAppender adAppender = new CPCLogAppender(this, false, errorInterval);
        adAppender.setThreshold(Level.INFO);
        adLogger.addAppender(adAppender);

        FileHandlerParams historyLog = config.historyLog.getValue();
        if (historyLog != null && LangUtils.hasValue(historyLog.getPattern())) {
            // The history pattern is made absolute so that later HistoryLogger lookups do not
            // depend on the working directory.
            config.historyLog.setPattern(new File(historyLog.getPattern()).getAbsolutePath());
            FileUtility.ensurePath(historyLog.getPattern());
        }
    }

    /**
     * The model is closed and, unless cleanAndExit is set, saved before anything else stops. The
     * services, controllers, watchers and history follow, and every root log4j appender is closed
     * last, so later log4j output reaches no file. Each controller is null-checked because a
     * shutdown can arrive before start built it.
     */
    public void cleanup() {

        SystemOut.info(CPService.class, "cleanup", "Stopping service...");

        if (model != null) {
            model.close();
            if (!cleanAndExit) {
                model.save(); // model must be persisted before the backup engine is stopped to get an accurate save
            }
        }
        FileTransferService.stop();
        if (ui != null) {
            ui.stop();
        }
        if (peer != null) {
            peer.stop();
        }
        if (backup != null) {
            backup.tearDown();
        }
        if (downloadMgr != null) {
            downloadMgr.stop();
        }
        if (fileCopier != null) {
            fileCopier.stop();
        }

        PeerFactory.getInstance().stop();

        SystemWatcher.stop();

        HistoryLogger.close();

        // close all appenders
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
        Enumeration appenders = rootLogger.getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            appender.close();
        }

        SystemOut.info(CPService.class, "cleanup", "Service stopped");
    }

    public UIController getUI() {
        return ui;
    }

    public TargetBackupManager getBackup() {
        return backup;
    }

    public BackupController getBackupController() {
        return backup;
    }

    public PeerController getPeer() {
        return peer;
    }

    public PeerController getPeerController() {
        return peer;
    }

    public ServiceConfig getConfig() {
        return config;
    }

    public ServiceModel getModel() {
        return model;
    }

    public Computer getMyComputer() {
        return getModel().getSocial().getComputer(guid.getGuid());
    }

    /**
     * Finds this computer by guid and then its owning user. It returns null when this computer is
     * not in the model.
     */
    public User getMyUser() {
        SocialNetworkModel social = model.getSocial();
        Computer c = social.getComputer(guid.getGuid());
        if (c != null) {
            return social.getUser(c.getUserId());
        }
        return null;
    }

    /**
     * Prints usage.
     */
    protected void showUsage() {
        System.out.println("Usage: java " + this.getClass() + " <properties config file>");
    }

    /**
     * Exits with status 1 when java.io.tmpdir is unset, missing, not a directory or not writable.
     * It sets a 300-second DNS cache TTL, falls back to English for unsupported locales, creates
     * and starts the service, and then blocks on MAIN_MONITOR unless start already saw a stop.
     */
    public static void main(String[] args) {
        Layout42.configureConsoleOnly(Level.INFO);

        String tmpdirname = System.getProperty("java.io.tmpdir");
        if (tmpdirname == null) {
            SystemOut.info(CPService.class, "init", "No JVM temp directory configured!");
            System.exit(1);
        }
        File tmpdir = new File(tmpdirname);
        if (!tmpdir.exists()) {
            SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " does not exist!");
            System.exit(1);
        }
        if (!tmpdir.isDirectory()) {
            SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname + " is not a directory!");
            System.exit(1);
        }
        if (!tmpdir.canWrite()) {
            SystemOut.info(CPService.class, "init", "JVM temp directory " + tmpdirname
                    + " exists but we can't write to it!");
            System.exit(1);
        }

        // Set TTL for DNS lookups to 5 minutes
        System.setProperty("networkaddress.cache.ttl", "300");
        // Force UTF-8 file encoding
        System.setProperty("file.encoding", "UTF-8");

        // if we are "supported", then keep going, otherwise default to English
        if (!isSupportedLocale()) {
            Locale.setDefault(Locale.ENGLISH);
            SystemOut.info(CPService.class, "init", "Locale changed to " + Locale.ENGLISH.getDisplayName());
        }

        // 1. BEGIN THE LOGGING
        SystemOut.info(CPService.class, "main", "*************************************************************");
        SystemOut.info(CPService.class, "main", "*************************************************************");
        SystemOut.info(CPService.class, "main", "STARTED " + getAppBaseName() + "Service");
        SystemOut.info(CPService.class, "main", "CPVERSION = " + CPVersion.asString());
        SystemOut.info(CPService.class, "main", "LOCALE = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
        SystemOut.info(CPService.class, "main", "ARGS = " + ArrayUtils.toString(args));
        SystemOut.info(CPService.class, "main", "*************************************************************");

        // 2. INSTALL INTERNAL XML DOCUMENTBUILDERFACTORY
        XmlTool.useInternalDocumentBuilderFactory();

        // 3. START THE SERVICE
        service = new CPService();
        service.start(args);

        // 4. WAIT FOR THE PROCESS TO END
        if (!stopped) {
            synchronized (CPService.MAIN_MONITOR) {
                try {
                    CPService.MAIN_MONITOR.wait();
                } catch (InterruptedException e) {
                    log.info("  Interrupted");
                    Thread.interrupted();
                }
            }
        } else {
            SystemOut.info(CPService.class, "main", "Already stopped, don't wait.");
        }

        // 5. THINGS SHOULD HAVE CLEANED UP - THIS IS THE END
        SystemOut.fine(CPService.class, "main", "Exiting main()...");
    }

    /**
     * Requires an exact Locale match on language, country and variant. For example, fr_CA does not
     * match a supported fr.
     */
    private static boolean isSupportedLocale() {
        Locale locale = Locale.getDefault();
        for (Locale l : CPText.getSupportedLocales()) {
            if (l.equals(locale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stop our server.
     */
    public static void stop() {
        // Setting stopped before exit lets start and main see that the service is ending.
        stopped = true;
        exit(false);
    }

    public static void cleaning() {
        cleanAndExit = true;
    }

    /**
     * On non-Windows systems System.exit triggers the shutdown hook from start, which performs
     * cleanup. On Windows there is no hook, so this starts a daemon thread that halts after 8
     * seconds, runs cleanup on the calling thread, and wakes main. The stop entry is written to
     * history before cleanup closes it.
     */
    public static void exit(boolean printStack) {
        if (printStack) {
            ThreadUtils.logThreadsAndStackTraces();
        }

        String appName = CPText.getAppName();
        HistoryLogger.info(CPService.class.getSimpleName() + ".stopped", appName);
        SystemOut.info(CPService.class, "exit", "*****  STOPPING  *****");
        if (!SystemProperties.isOs(Os.Windows)) {
            SystemOut.fine(CPService.class, "exit", "Calling System.exit(0)");
            System.exit(0);
        } else {
            new WindowsShutdownThread().start();
            service.cleanup();
            synchronized (CPService.MAIN_MONITOR) {
                SystemOut.fine(CPService.class, "exit", "Notify main of shutdown.");
                MAIN_MONITOR.notifyAll();
            }
        }
    }

    /**
     * The max heap the service is configured for (javaMemoryHeapMax) in megabytes; null when none
     * is recorded.
     */
    public Integer getMaxMemoryHeapSize() {
        return JavaOptionUpdater.getMemorySize(config.javaMemoryHeapMax.getValue());
    }

    /**
     * Launches the platform restart script from bin without waiting for it. On Windows, cmd start
     * /b runs restart.bat with output sent to restart_<millis>.log in the log folder. Mac, Linux
     * and Solaris each run their own script with bin as the working directory. Any other OS
     * throws, and that is caught and logged like any failure.
     */
    public void restart() {
        try {
            String path = "bin";

            String logPath = CpsFolders.getLogFolder();
            if (SystemProperties.isOs(Os.Windows)) {
                String cmd = "cmd /c start /b restart.bat > \"" + logPath + File.separator + "restart_"
                        + System.currentTimeMillis() + ".log\"";
                log.info("RESTART COMMAND = " + cmd);
                com.jniwrapper.win32.process.Process p = ProcessUtil.execute(cmd, false, "bin");
                p.close();
                log.info("After executing restart command");

            } else {
                File dir = new File("bin");
                String script;
                if (SystemProperties.isOs(Os.Macintosh)) {
                    script = "restart.sh";
                } else if (SystemProperties.isOs(Os.Linux)) {
                    script = "restartLinux.sh";
                } else if (SystemProperties.isOs(Os.Solaris)) {
                    script = "restart_solaris.sh";
                } else {
                    throw new DebugRuntimeException("UNSUPPORTED OS!");
                }
                String cmd = FileUtility.fixSeparators(dir.getAbsolutePath()) + "/" + script;
                log.info("Issuing restart command " + cmd);

                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(dir.getAbsoluteFile());
                pb.start();
            }
        } catch (Throwable e) {
            log.error("Exception trying to run restart command!", e);
        }
    }

    /**
     * Convenience method to dump the internal state of the object to a string.
     *
     * @return readable string of the class state
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        // getMyComputer reads the model and guid, so this string needs both to be set.
        buffer.append("myComputer=").append(getMyComputer());
        if (startArgs == null) {
            buffer.append(", startArgs=").append("null");
        } else {
            buffer.append(", startArgs=").append(Arrays.asList(startArgs).toString());
        }
        buffer.append(", peer=").append(peer);
        buffer.append(", backup=").append(backup);
        buffer.append(", ui=").append(ui);
        buffer.append(", config=").append(config);
        buffer.append(" ]");
        return buffer.toString();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Implementation of IBackupApp interface
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public Computer getComputer(long id) {
        return getModel().getSocial().getComputer(id);
    }

    public User getUser(int userId) {
        return getModel().getSocial().getUser(userId);
    }

    @Override
    public String getAppCode() {
        return APP_CODE;
    }

    /**
     * Keeps the current guid and marks this as not a login.
     */
    public void deauthorize(Enum reauthorizeError, String reason) {
        long newGuid = getMyGuid(); // Default is to keep guid.
        deauthorize(newGuid, false, reauthorizeError, reason);
    }

    /**
     * Stops backup if it is set up, deauthorizes the peer, and deletes the model, login key,
     * provided security key and file-copier files along with the backup cache. It resets the guid,
     * deletes and reloads the config while keeping the old userHome, and loads a fresh model.
     * After startup it also rebuilds the peer and backup layers. The app log is written even if a
     * step throws.
     */
    public void deauthorize(long newGuid, boolean loggingIn, Enum reauthorizeError, String reason) {
        try {
            // Captured before the model is deleted, so the reauthorize error is recorded only for
            // a session that had been authenticated.
            boolean authenticated = getModel().isAuthenticated();

            if (getModel().isAuthenticated()) {
                log.warn("DEAUTHORIZE - " + reason + ", loggingIn=" + loggingIn + ", reauthorizeError="
                        + reauthorizeError);
            } else {
                log.info("DEAUTHORIZE - " + reason + ", loggingIn=" + loggingIn + ", reauthorizeError="
                        + reauthorizeError);
            }

            // The last authorized time survives the model reset and is written back into the new
            // model below.
            long lastAuth = getModel().getAppState().getLastAuthorizedTime();

            if (backup != null && backup.isSetUp()) {
                backup.tearDown();
            }

            if (peer != null) {
                peer.deauthorize();
            }

            deleteFile(CpsFolders.getModelFile());
            deleteFile(CpsFolders.getLoginKeyFile());
            deleteFile(CpsFolders.getProvidedSecurityKeyFile());

            deleteFile(CpsFolders.getFileCopierFile());
            File cacheDir = new File(config.serviceBackup.backup.cachePath.getValue());
            boolean cachedDeleted = FileUtility.deleteAll(cacheDir, true, false);
            if (cachedDeleted) {
                log.info("CACHE DELETED cacheDir=" + cacheDir);
                System.out.println("CACHE DELETED cacheDir=" + cacheDir);
            }
            guid.reset(newGuid, reason);

            // Read before config.delete so that storeUserHome can restore it into the reloaded
            // config.
            String userhome = config.userHome.getValue();
            try {
                config.delete();
                // After config is deleted we need to re-read it for Authority stuff.
                loadConfig();
            } catch (Exception e) {
                DebugException d = new DebugException("Exception reloading config " + e, e);
                log.warn(d.getMessage(), d);
            }

            // new config, restore user home if necessary
            boolean configChanged = false;
            if (LangUtils.hasValue(userhome)) {
                configChanged |= storeUserHome(userhome);
                if (configChanged) {
                    log.info("Deauth: Retained userhome=" + userhome);
                }
            }
            config.save();
            configureStartMenu(config.systrayOnStartup.getValue().booleanValue());

            // Clearing the model forces loadModel to build a new one from the now-deleted files.
            model = null;
            loadModel();
            model.getAppState().setFirstRun(false);
            getModel().getAppState().setLastAuthorizedTime(lastAuth);
            if (authenticated && reauthorizeError != null) {
                model.getAppState().setReauthorizeError(reauthorizeError);
            }
            model.getSocial().notifyObservers();
            model.save();

            if (!starting) {
                if (ui != null) {
                    ui.addObservers();
                }
                // The license is not pushed to the UI during a login, because the login flow sends
                // its own.
                if (ui != null && !loggingIn) {
                    ui.sendComputerLicense(false);
                }

                // Creates new peer and backup controllers with a fresh MessageProvider, replacing
                // the instances that were just torn down or deauthorized.
                initPeerControllers();
                if (backup != null && model.isAuthorized()) {
                    backup.setUp();
                }
                if (peer != null) {
                    try {
                        peer.start();
                    } catch (PeerException e) {
                        DebugException d = new DebugException("Exception restarting peer layer! " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        } finally {
            writeAppLog();
        }
    }

    /**
     * The security key type follows from the keys supplied: a dataKey gives AccountPassword, only
     * a secureDataKey gives PrivatePassword, and neither gives CustomKey. For an enterprise with
     * CustomKey and no local data key, a provided key file is imported and then deleted. The guid
     * is then authorized, the backup controller receives the data key, and changeLicense stores
     * the license and password and starts backup.
     */
    public void authorize(int myUserId, CPLicense lic, DataKey loginKey, DataKey dataKey, SecureDataKey secureDataKey,
            String password,
            boolean userManuallyEnteredPassword, Long authDate, Long newGuid) {
        log.trace("BackupService", "authorize", new Object[] { "myUserId=" + myUserId, lic, loginKey, dataKey,
                secureDataKey, "****", Boolean.valueOf(userManuallyEnteredPassword) });
        log.info("AUTHORIZE with CPC - " + lic);
        User myUser = getModel().getSocial().getUser(myUserId);

        // These preconditions are checked only when assertions are enabled.
        assert myUser != null : "Should have already added the user to the model.";
        assert loginKey != null || getModel().getLoginKey() != null : "We must have a login key before we authorize.";

        if (loginKey != null) {
            model.saveLoginKey(loginKey);
        }

        SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;
        if (dataKey == null && secureDataKey != null) {
            securityKeyType = SecurityKeyType.PrivatePassword;
        } else if (dataKey == null && secureDataKey == null) {
            securityKeyType = SecurityKeyType.CustomKey;
        }
        boolean enterprise = config.orgType.isEnterprise();
        boolean custom = securityKeyType.equals(SecurityKeyType.CustomKey);

        if (enterprise && !guid.isDataKey() && custom) {
            // we have a locally defined security key file so we should use this as the security key
            String filename = CpsFolders.getProvidedSecurityKeyFile();
            File securityKeyFile = new File(filename);
            if (securityKeyFile.exists()) {
                boolean read = false;
                log.info("IMPORT custom security key from " + filename);
                try {
                    byte[] bytes = FileUtility.readBytes(filename);
                    if (bytes != null && bytes.length > 0) {
                        // The file bytes are decoded with the platform default charset.
                        String key = new String(bytes);
                        if (key.trim().equalsIgnoreCase(GENERATE)) {
                            dataKey = new DataKey();
                        } else {
                            dataKey = new DataKey(key);
                        }
                        read = true;
                        deleteFile(securityKeyFile);
                        log.info("  Security key imported");
                        // !! NOTE: the dataKey will be used to set the streamingKey in the authorize command below !!
                    }
                } catch (FileNotFoundException e) {
                    log.debug("Unable to read import_key, no file found. " + filename);
                } catch (Throwable e) {
                    log.warn("Unable to read local security key file, " + e.getMessage());
                }
                if (!read) {
                    log.warn("Unable to import custom security key file from " + filename);
                }
            }
        }

        // Both flags are computed before guid.authorize replaces the stored type and keys. They
        // tell setDataKey whether the key changed.
        boolean typeChanged = !guid.getSecurityKeyType().equals(securityKeyType);
        boolean secureDataKeyChanged = secureDataKey != null && !LangUtils.equals(secureDataKey, guid.getSecureDataKey());

        // The user is found through this computer in the model, so the computer must already be
        // present.
        User user = getMyUser();

        guid.authorize(user.getUsername(), user.getOrgName(), securityKeyType, dataKey, secureDataKey, null, authDate, newGuid);

        // reset the guid log as it may have changed from the authorize
        guid.log();

        // set the data key / secure key data
        getBackupController().setDataKey(guid.getDataKey(), false, typeChanged || secureDataKeyChanged);

        changeLicense(lic, password, userManuallyEnteredPassword);

        getModel().getSocial().notifyObservers();
    }

    private void deleteFile(String filename) {
        deleteFile(new File(filename));
    }

    /**
     * Reports the outcome both to the log and to standard output. Any exception from deleteAll
     * counts as a failed delete.
     */
    private void deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = FileUtility.deleteAll(file);
        } catch (Exception e) {
            log.warn("" + e.getMessage(), e);
        }
        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warn("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

    /**
     * Applies a changed license and password.
     */
    public void changeLicense(CPLicense lic, String password, boolean userManuallyEnteredPassword) {
        log.trace(CPService.class.getSimpleName(), "changeLicense", lic);
        // Update the auto-login password in the config with the supplied password
        // so it can be used for auto-login going forward.

        boolean updatedConfigPassword = false;

        ServiceUIConfig uiConfig = config.serviceUI;
        if (userManuallyEnteredPassword) {
            if (uiConfig.autoLogin.getValue().booleanValue()
                    && !LangUtils.equals(password, uiConfig.autoLoginPasswordHash.getValue())) {
                uiConfig.autoLoginPasswordHash.setValue(password);
                getConfig().save();
                updatedConfigPassword = true;
            }
        } else {
            boolean autoLogin = validateAutoLogin();
            if (autoLogin && !LangUtils.equals(password, uiConfig.autoLoginPasswordHash.getValue())) {
                uiConfig.autoLoginPasswordHash.setValue(password);
                saveConfig();
                updatedConfigPassword = true;
            }
        }

        getModel().getAppState().setReauthorizeError(null);
        getModel().setLicense(lic, false);
        getModel().setPassword(password);
        getModel().save();
        // The first setUp happens here when authorize runs on a service that started unauthorized.
        // Later calls only report the license change.
        if (!backup.isSetUp()) {
            backup.setUp();
        } else {
            backup.licenseChanged();
        }
        getModel().save();
        getUI().sendComputerLicense(updatedConfigPassword);
    }

    /**
     * Returns true only when auto-login is on, a hash is stored, and the model confirms that the
     * hash matches its password.
     */
    private boolean validateAutoLogin() {
        boolean autoLogin = getConfig().serviceUI.autoLogin.getValue().booleanValue();
        if (autoLogin) {
            String autoLoginPasswordHash = getConfig().serviceUI.autoLoginPasswordHash.getValue();
            if (LangUtils.hasValue(autoLoginPasswordHash)) {
                return getModel().isPasswordMatch(autoLoginPasswordHash);
            }
        }
        return false;
    }

    public List<CommandResult> runCommand(String flat) {
        return command.runAll(flat);
    }

    /**
     * Windows only. The all-users startup folder is read from the HKLM Shell Folders "Common
     * Startup" value. conf/<base> Tray.lnk is copied there when includeCPT is true and it is
     * missing, and the shortcut is deleted when includeCPT is false. It does nothing without
     * native libraries, and every error is logged.
     */
    public void configureStartMenu(boolean includeCPT) {
        if (!librariesLoaded) {
            // if the libraries didn't load, the registry edits won't work!
            return;
        }
        try {
            if (SystemProperties.isOs(Os.Windows)) {
                RegistryEditor reg = RegistryEditor.getLocalMachine();
                String key = "Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders";
                String name = "Common Startup";
                String startUpFilename = reg.getValue(key, name);
                if (log.isTraceEnabled()) {
                    log.trace("startUpFilename=" + startUpFilename);
                }
                File destShortcutFile = new File(startUpFilename + "/" + CPD_SHORTCUT);
                if (includeCPT) {
                    if (!destShortcutFile.exists()) {
                        try {
                            String srcShortcutFilename = "conf/" + CPD_SHORTCUT;
                            log.info("Copy '" + srcShortcutFilename + "' to '" + destShortcutFile + "'");
                            File srcShortcutFile = new File(srcShortcutFilename);
                            if (srcShortcutFile.exists() && srcShortcutFile.canRead()) {
                                FileUtility.copyFile(srcShortcutFile, destShortcutFile);
                            } else {
                                log.warn("Unable to create shortcut, missing source shortcut. " + srcShortcutFilename);
                            }
                        } catch (IOException e) {
                            log.warn("Unable to create shortcut in Start Menu. " + e.getMessage(), e);
                        }
                    }
                } else {
                    if (destShortcutFile.exists()) {
                        boolean deleted = destShortcutFile.delete();
                        if (deleted) {
                            log.info("Deleted '" + destShortcutFile + "'.");
                        } else {
                            log.warn("Unable to delete shortcut from Start Menu. Delete failed.");
                        }
                    }
                }
            } else {
                log.trace("NOT IMPLEMENTED - configure show or hide CPT");
                // TODO: OSX / Gnome stuff
            }
        } catch (Throwable e) {
            log.error("Exception configuring start menu! " + e, e);
        }
    }

    /**
     * Shows the downloading alert in place of any failure alert and persists it before starting.
     * DownloadManager reports back through filesDownloaded or downloadFailed.
     */
    public void downloadPatches(Collection<CPCVersionResponseMessage2.PatchFile> patchFiles) {
        getModel().getAlerts().addReplace(new DownloadingPatchAlert());
        getModel().getAlerts().remove(PatchFailedAlert.GUID);
        getModel().save();
        getModel().getAlerts().notifyObservers();
        downloadMgr.start(patchFiles);
    }

    // START INTERFACE IBackupApp

    @Override
    public String getDownloadHost() {
        String downloadHost = null;
        Computer cpc = getCPC();
        if (cpc != null && getModel().isAuthorized()) {
            RemotePeer cpcPeer = getPeer().getCPC();
            Session session = null;
            if (cpcPeer.isConnected() && (session = cpcPeer.getSession()) != null) {
                ILocation remoteLocation = session.getRemoteLocation();
                downloadHost = remoteLocation.getAddress();
                log.info("Connected to authority. Using remote location address - downloadHost=" + downloadHost);
            } else {
                downloadHost = cpc.getAddress();
                log.info("Not connected to authority. Using primary address - downloadHost=" + downloadHost);
            }
        }
        if (downloadHost == null) {
            // init connection or not logged in yet
            AuthorityLocation loc = getConfig().servicePeer.authority.getValue();
            downloadHost = loc != null ? loc.getAddress() : null;
            log.info("Using authority from config - downloadHost=" + downloadHost);
        }
        return downloadHost;
    }

    @Override
    public long getMyGuid() {
        return guid.getGuid();
    }

    @Override
    public RemotePeer getTransferPeer() {
        return getPeer().getCPC();
    }

    public ComputerUniqueId getComputerUniqueId() {
        return guid;
    }

    // FROM DownloadManager handler interface
    @Override
    public void filesDownloaded() {
        boolean removed = getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
        boolean removedFail = getModel().getAlerts().remove(PatchFailedAlert.GUID);
        if (removed || removedFail) {
            getModel().save();
            getModel().getAlerts().notifyObservers();
        }
        if (PatchManager.run(this, false)) {
            log.info("Stopping to run a patch.");
            stop();
        }
    }

    @Override
    public void downloadFailed() {
        getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
        getModel().getAlerts().addReplace(new PatchFailedAlert());
        getModel().save();
        getModel().getAlerts().notifyObservers();

    }

    @Override
    public void restartDownload() {
        reconnectAuthority();
    }

    /**
     * Disconnects from the authority, waits 500 ms, reconnects using its stored and public
     * locations, and asks the peer controller to connect it. Nothing happens when no authority
     * computer is known.
     */
    public void reconnectAuthority() {
        Computer cpc = getCPC();
        if (cpc != null) {
            boolean removed = getModel().getAlerts().remove(PatchFailedAlert.GUID);
            if (removed) {
                getModel().save();
                getModel().getAlerts().notifyObservers();
            }
            long guid = cpc.getGuid();
            getPeer().disconnect(guid);
            ThreadUtils.delay(500L);
            PeerLocation location = cpc.getLocation();
            ILocation publicLocation = cpc.getPublicLocation();
            getPeer().getPeer().getPeerGroup().connectPeer(location, publicLocation);
            getPeer().connectCPC(true);
        }
    }

    /**
     * On Windows and Mac, a session whose local address falls on a network interface or wireless
     * network excluded in config is marked blacklisted. The UI is then told about the connection,
     * and restore queue observers are notified.
     */
    public void connected(long remoteGuid) {
        boolean blackListed = false;
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
            RemotePeer rp = getPeer().getRemotePeer(remoteGuid);
            if (rp != null) {
                Session s = rp.getSession();
                if (s != null) {
                    Location localLocation = s.getLocalLocation();
                    String address = localLocation != null ? localLocation.getAddress() : null;

                    if (address != null) {
                        blackListed = NetworkBlacklist.isBlackListed(address, config.serviceBackup.networkInterfacesExcluded
                                .getValue(), config.serviceBackup.wirelessNetworksExcluded.getValue(), getNativeHelper());

                        if (blackListed) {
                            log.info("Session blacklisted. remoteGuid=" + remoteGuid + ", localLocation="
                                    + localLocation);
                            s.setBlacklisted(true);
                        }
                    }
                }
            }
        }

        getUI().sendComputerConnected(remoteGuid, blackListed);
        getModel().getRestoreQueue().notifyObservers();
    }

    /**
     * Upgrading means a downloading or applying patch alert is present. A failed-patch alert does
     * not count.
     */
    public boolean isUpgrading() {
        AlertModel alerts = model.getAlerts();
        return (alerts.get(DownloadingPatchAlert.GUID) != null || alerts.get(ApplyingPatchAlert.GUID) != null);
    }

    // END INTERFACE IBackupApp

    /**
     * If the config has no authority address, take it from the authority computer in the model and save it.
     */
    private void checkAuthority() {
        AuthorityLocation authority = config.servicePeer.authority.getValue();
        if (authority == null || !LangUtils.hasValue(authority.getAddress())) {
            // Not set in the config ... let's see if we are authorized and can use the model.
            Computer cpc = getCPC();
            if (cpc != null && LangUtils.hasValue(cpc.getAddress())) {
                AuthorityLocation newAuthority = AuthorityLocation.copy(authority);
                newAuthority.setAddress(cpc.getFullAddress());
                newAuthority.setSecondaryAddress(cpc.getPublicAddress());
                log.warn("MISSING authority in config, saving from model! " + newAuthority);
                config.servicePeer.authority.setValue(newAuthority);
                config.save();
            }
        }
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    /**
     * A daemon thread, so it cannot keep the JVM alive. It waits 8 seconds on its own monitor,
     * which nothing notifies, and then halts with status 0, putting a limit on how long Windows
     * shutdown can take.
     */
    private static class WindowsShutdownThread extends Thread {
        public WindowsShutdownThread() {
            super("WindowsShutdownThread");
            super.setDaemon(true);
        }

        @Override
        public void run() {
            // Thread.run does nothing when no Runnable was given, so this call has no effect.
            super.run();

            // Let's give a human sized delay for shutdown.
            synchronized (this) {
                try {
                    this.wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            SystemOut.fine(getClass(), "run", "WindowsShutdownThread...calling halt.");
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * The SystemWatcher runs this every 300 000 ms, which is 5 minutes. If the default config file
     * has disappeared, the service is stopped and the check reports false.
     */
    public class FilesRemovedSystemCheck implements ISystemCheck {
        public long getDelay() {
            return 300000L;
        }

        public boolean performCheck() {
            File defaultConfigFile = getConfig().getDefaultConfig();
            if (!defaultConfigFile.exists()) {
                String msg = "Default config file has been removed!! Stopping CPService";
                log.error(msg, new DebugException(msg));
                stop();
                return false;
            }
            return true;
        }
    }

    public boolean isListenForBackup() {
        return config.servicePeer.listenForBackup.getValue().booleanValue();
    }

    public PeerLocation getListenLocation() {
        ILocation loc = config.getLocation();
        return new PeerLocation(getMyGuid(), loc);
    }

    /**
     * Saves and notifies ConfigUpdater without waiting. The other variants block: saveConfigNow
     * waits up to 1000 ms, and saveConfig(long) waits the given time.
     */
    public void saveConfig() {
        _saveConfig(null);
    }

    public void saveConfigNow() {
        _saveConfig(1000L);
    }

    public boolean saveConfig(long waitMillis) {
        return _saveConfig(waitMillis);
    }

    /**
     * Saves the config, refreshes the tray's app state and the app log, then sends through
     * ConfigUpdater. It returns the send result only in blocking mode and false otherwise.
     */
    private boolean _saveConfig(Long waitMillis) {
        boolean sent = false; // TODO: Is this overkill w/ ConfigUpdater?
        getConfig().save(true);
        getUI().sendAppStateToTray(); // Not the config but changes to the last save time often.
        writeAppLog();
        if (waitMillis != null) {
            sent = ConfigUpdater.sendAndBlockUntilSent(waitMillis);
        } else {
            ConfigUpdater.send();
        }
        return sent;
    }

    /**
     * Get the configured (or default) app base name from the "appBaseName" system property.
     *
     * @return Application name; never returns null
     */
    public static String getAppBaseName() {
        // Cached after the first call, so later changes to the system property have no effect.
        // CPD_SHORTCUT fixes the value during class loading.
        if (appBaseName == null) {
            appBaseName = SystemProperties.getOptional("appBaseName", "LorbeTec");
        }
        return appBaseName;
    }

    /**
     * Get the support email address, built from {@link #getAppBaseName()}, always in lower-case letters.
     *
     * @return Support email address; never returns null
     */
    public static String getSupportEmail() {
        return ("support@" + getAppBaseName() + ".com").toLowerCase();
    }

    /**
     * Adds OS, Java and timezone properties.
     *
     * @param props can't be null
     */
    public void addComputerProperties(Properties props) {
        // Unset system properties are skipped, but timezone is always added from the default
        // TimeZone id.
        addProperty(props, "os.name");
        addProperty(props, "os.version");
        addProperty(props, "os.arch");
        addProperty(props, "java.version");
        props.setProperty("timezone", "" + TimeZone.getDefault().getID());
    }

    private void addProperty(Properties props, String name) {
        String value = SystemProperties.getOptional(name);
        if (value != null) {
            props.setProperty(name, value);
        }
    }

    /**
     * Update us with the user / computer data already in the model.
     */
    public void updateSocialNetwork() {
        // Replays the model's own users, computers and usages with reset and notify both true. It
        // needs this computer's user to be in the model.
        SocialNetworkModel social = getModel().getSocial();
        updateSocialNetwork(getMyUser().getUserId(), null, social.getUsers(), social.getComputers(),
                social.getTargetComputerUsages(), true, true);
    }

    /**
     * Applies in order: the authority computer check (guid merge or split, address validation,
     * enterprise config update), the backup computer swap, friend alert reset, mount verification,
     * provider model changes, the enterprise storage node check, the model update and provider
     * merge. Afterwards it prunes stale user and computer configs, clears default manifest paths,
     * may enable listenForBackup, saves the config once, refreshes friend alerts, and reauthorizes
     * if required.
     */
    public void updateSocialNetwork(int myUserId, Long socialNetworkDate, Collection<User> users,
            Collection<Computer> computers, Collection<TargetComputerUsage> targetComputerUsages, boolean reset,
            boolean notifySocial) {
        AlertModel alerts = getModel().getAlerts();
        boolean alertsChanged = false;
        boolean configChanged = false;
        Computer cpc = getCPC();
        for (Computer c : computers) { // search list to find the cpc
            // Only the first computer flagged as authority is handled, because of the break below.
            if (c.isCpc()) { // (assume 1)
                // CHECK AUTHORITY GUID
                if (cpc != null && cpc.getGuid() != c.getGuid()) {
                    // the authority guid changed, merge or split here.
                    mergeOrSplitAuthority(cpc, c, true);
                    notifySocial = true;
                }

                // CHECK/SET AUTHORITY ADDRESS
                String existingPrimaryAddress = cpc != null ? cpc.getFullAddress() : null;
                String existingSecondaryAddress = cpc != null ? cpc.getPublicAddress() : null;
                Location primaryAddress = Location.getValidLocation(c.getFullAddress());
                // An invalid primary address keeps the existing ones. The incoming computer is
                // then overwritten with the previous addresses, which may be null when no
                // authority was known.
                if (primaryAddress != null) {
                    Location secondaryAddress = Location.getValidLocation(c.getPublicAddress());
                    log.info("Using authority provided addresses. primaryAddress=" + primaryAddress
                            + (secondaryAddress != null ? ", secondaryAddress=" + secondaryAddress : ""));
                    // Only enterprise configs follow server-supplied authority addresses. For
                    // example, a new primary with an unchanged secondary still triggers the
                    // update.
                    if (getConfig().orgType.isEnterprise()
                            && (!LangUtils.equals(existingPrimaryAddress, primaryAddress.getFullAddress()) || !LangUtils
                                    .equals(existingSecondaryAddress,
                                            secondaryAddress != null ? secondaryAddress.getFullAddress() : null))) {
                        log.info("Setting authority addresses from server in config. primaryAddress=" + primaryAddress
                                + ", secondaryAddress=" + secondaryAddress + ", existingPrimaryAddress="
                                + existingPrimaryAddress + ", existingSecondaryAddress=" + existingSecondaryAddress);
                        AuthorityLocation auth = getConfig().servicePeer.authority.getValue();
                        auth.setAddress(primaryAddress.getFullAddress());
                        auth.setSecondaryAddress(secondaryAddress != null ? secondaryAddress.getFullAddress() : null);
                        if (c.getTransportPublicKey() != null) {
                            auth.setTransportPublicKey(c.getTransportPublicKey());
                        }
                        getConfig().servicePeer.authority.setValue(auth);
                        saveConfig();
                        configChanged = true;
                    }
                } else {
                    log.info("Retaining original authority addresses! newPrimaryAddress=" + c.getFullAddress()
                            + ", newSecondaryAddress=" + c.getPublicAddress() + ", existingPrimaryAddress: "
                            + existingPrimaryAddress + ", existingPrimaryAddress: " + existingSecondaryAddress);
                    // keep the existing addresses
                    c.setAddress(existingPrimaryAddress);
                    c.setPublicAddress(existingSecondaryAddress);
                }
                break;
            }
        }
        getBackupController().swapBackupComputers(computers);
        if (reset) {
            alertsChanged |= alerts.removeType(FriendSpaceRequestAlert.class);
            alertsChanged |= alerts.removeType(FriendInviteRequestAlert.class);
        }

        // Here we make a list of the people with alerts that we may want removed once the model has been changed
        Set<Integer> invitedFriendsByUserId = new HashSet<Integer>();
        List<User> localUsers = getModel().getSocial().getUsers();
        for (User u : localUsers) {
            if (u.getUserId() == myUserId) {
                continue;
            }
            if (!u.isInvited()) {
                continue;
            }
            invitedFriendsByUserId.add(u.getUserId());
        }

        // Let's just do some sanity cleanup of the local mount info first.
        new VerfiyMountInfoCmd(getPeer(), getModel().getSocial(), targetComputerUsages).execute();

        addRemoveProviderModels(computers);

        // Enterprise needs to have storage node assignments added / updated.
        boolean reauthorize = false;
        if (getConfig().orgType.isEnterprise()) {
            reauthorize = new UsingNewStorageNodesCmd(getModel().getSocial(), computers).execute();
        }

        // update the model
        getModel().getSocial().update(users, computers, targetComputerUsages, reset);
        if (socialNetworkDate != null) {
            log.info("Setting social network date. socialNetworkDate=" + socialNetworkDate);
            getModel().getSocial().setSocialNetworkDate(socialNetworkDate);
        }

        // Merge state from replicated cluster-providers.
        mergeProviders();

        // Any restore computers it adds cause social and restore observers to be notified below,
        // as notifySocial does.
        boolean notifyRestore = new AddPushRestoreComputersCmd(getModel()).execute();

        getModel().save();
        getModel().getSocial().log();

        if (notifySocial || notifyRestore) {
            getModel().getSocial().notifyObservers();
            getUI().sendComputerLicense(false);
        }
        if (notifyRestore) {
            getModel().getRestoreQueue().notifyObservers();
        }

        // Clean up UserConfigs
        List<UserConfig> userConfigs = getConfig().socialNetwork.userConfigs.values();
        // Removes the config of any user no longer in the model. Computer configs below are pruned
        // the same way.
        for (UserConfig userConfig : userConfigs) {
            int userId = userConfig.userId.getValue();
            User user = getModel().getSocial().getUser(userId);
            if (user == null) {
                getConfig().socialNetwork.userConfigs.remove(userConfig);
                configChanged = true;
            }
        }

        // Clean up ComputerConfigs
        List<ComputerConfig> computerConfigs = getConfig().socialNetwork.computerConfigs.values();
        for (ComputerConfig computerConfig : computerConfigs) {
            long guid = computerConfig.guid.getValue();
            Computer computer = getModel().getSocial().getComputer(guid);
            if (computer == null) {
                getConfig().socialNetwork.computerConfigs.remove(computerConfig);
                configChanged = true;
            }
        }

        // Clear default computer manifest paths for computers that are not sources.
        for (Computer computer : computers) {
            ComputerConfig cc = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
            // A manifest path is cleared only when the computer is not a source, the path is
            // unlocked, has a value, and is marked as the default.
            if (!computer.isSource() && cc != null && !cc.manifestPath.isLocked()
                    && LangUtils.hasValue(cc.manifestPath.getValue()) && cc.manifestPathDefault.getValue()) {
                cc.manifestPath.setValue(null);
                configChanged = true;
            }
        }

        // Clear default user manifest paths for users without a source computer.
        for (User user : users) {
            boolean sourceExists = false;
            List<Computer> userComputers = getModel().getSocial().getUserComputers(user.getUserId());
            for (Computer userComputer : userComputers) {
                sourceExists |= userComputer.isSource();
            }
            UserConfig uc = getConfig().socialNetwork.userConfigs.get(user.getUserId());
            if (!sourceExists && uc != null && !uc.manifestPath.isLocked()
                    && LangUtils.hasValue(uc.manifestPath.getValue()) && uc.manifestPathDefault.getValue()) {
                uc.manifestPath.setValue(null);
                configChanged = true;
            }
        }

        // update the listenForBackup flag if there are sources on other computers
        if (!getConfig().servicePeer.listenForBackup.getValue()) {
            boolean sourceExists = false;
            for (Computer computer : computers) {
                sourceExists |= (computer.isSource() && !computer.isSelf());
                if (!computer.isOwn()) {
                    User user = getModel().getSocial().getUser(computer.getUserId());
                    if (user.isOffered()) {
                        sourceExists = true;
                    }
                }
                if (sourceExists) {
                    break;
                }
            }
            if (sourceExists) {
                getConfig().servicePeer.listenForBackup.setValue(true);
                configChanged = true;
            }
        }

        if (configChanged) {
            saveConfig();
            getUI().sendConfigResponse(null);
        }

        // Update the friend alerts for each user
        for (User user : users) {
            if (user.getUserId() == myUserId) {
                continue;
            }
            // But only if the request for friendship came from remote
            boolean invitation = user.getUserId() != myUserId && user.isInvited() && user.isFriendshipInitiator();

            FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(),
                    user.getDisplayName());
            if (invitation) {
                alertsChanged |= alerts.add(inviteReqAlert);
            } else {
                alertsChanged |= alerts.remove(inviteReqAlert.getGuid());
            }

            // Manage the FriendSpaceRequestAlert
            FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName());
            // A space request alert is suppressed while an invitation is pending for the same
            // user.
            if (user.isRequestForSpace() && !invitation) {
                alertsChanged |= alerts.add(spaceReqAlert);
            } else {
                alertsChanged |= alerts.remove(spaceReqAlert.getGuid());
            }

            // Manage the FriendInvitationAcceptedAlert
            FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user.getUserId(),
                    user.getDisplayName());
            // The accepted alert is only ever added here, never removed. It needs an earlier
            // invite, acceptance now, and this side as the initiator.
            if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId())
                    && !user.isFriendshipInitiator()) {
                alertsChanged |= alerts.add(acceptedAlert);
            }
        }
        if (alertsChanged) {
            getModel().save();
            alerts.notifyObservers();
        }

        if (reauthorize) {
            log.info("Reauthorizing due to social model change.");
            Authorizer.reauthorize();
        }
    }

    /**
     * Verifies mount info against the given provider, updates that provider's own model, and then
     * replays the full social network, which merges all providers back into the main model.
     */
    public void updateProviderSocialNetwork(long providerClusterGuid, Collection<User> users,
            Collection<Computer> computers, Collection<TargetComputerUsage> targetComputerUsages) {
        ProviderSocialNetworkModel providerModel = getModel().getProviderSocial(providerClusterGuid);

        // Verify that manifest mount info is accurate.
        new VerfiyMountInfoCmd(getPeer(), providerModel.getProviderSocial(), targetComputerUsages,
                Long.valueOf(providerClusterGuid)).execute();

        // remove / add as needed to the specific provider
        providerModel.updateProviderSocialNetwork(users, computers, targetComputerUsages);

        updateSocialNetwork();
    }

    /**
     * A merge happens when the old authority computer has isAuthorityGuid, and a split happens
     * otherwise. The old authority is always disconnected. A provider merge stops early if the new
     * guid is already connected. Otherwise, after disconnecting the new guid and waiting 500 ms, a
     * split clears the old backup client's authority flag, while a merge removes the old client
     * and marks the new one as authority only for this computer's own authority.
     */
    private void mergeOrSplitAuthority(Computer oldAuth, Computer newAuth, boolean myAuthority) {
        String prefix = (myAuthority ? "MY" : "PROVIDER") + " AUTHORITY CHANGE:: ";
        boolean authorityGuid = oldAuth.isAuthorityGuid();
        boolean merge = authorityGuid;
        log.info(prefix + "OLD=" + oldAuth + ", NEW=" + newAuth + ", merge=" + merge);

        if (myAuthority) {
            getPeer().disconnectAndRemoveCPC();
        } else {
            getPeer().getPeer().getPeerGroup().removeAndDisconnectPeer(oldAuth.getGuid());
        }

        if (!myAuthority && merge && getPeer().isConnected(newAuth.getGuid())) {
            // The new guid is already connected, let's not futz with it.
            return;
        }

        getPeer().getPeer().getPeerGroup().removeAndDisconnectPeer(newAuth.getGuid());

        ThreadUtils.sleep(500L);

        if (!merge) {
            // SPLIT
            log.info(prefix + "SPLIT. authorityGuid=" + authorityGuid);
            BackupClient backupClient = getBackupController().getBackupClient(oldAuth.getGuid());
            if (backupClient != null) {
                backupClient.setAuthority(false);
            }
        } else {
            // MERGE
            log.info(prefix + "MERGE. authorityGuid=" + authorityGuid);
            getBackupController().removeBackupClient(oldAuth.getGuid());
            BackupClient backupClient = getBackupController().getBackupClient(newAuth.getGuid());
            if (backupClient != null && myAuthority) {
                backupClient.setAuthority(true);
            }
        }
    }

    /**
     * Adds provider models for provider authorities in the given computers and removes the rest.
     */
    private void addRemoveProviderModels(Collection<Computer> computers) {
        // For example, existing providers {1,2} with incoming provider authorities {2,3} remove 1
        // and create 3.
        Set<Long> newProviderGuids = new HashSet<Long>();
        for (Computer c : computers) {
            if (c.isProviderAuthority()) {
                newProviderGuids.add(c.getProviderAuthorityGuid());
            }
        }
        List<Long> providerGuids = getModel().getProviderGuids();
        for (Long existingProviderGuid : providerGuids) {
            // and remove old provider models
            if (!newProviderGuids.contains(existingProviderGuid)) {
                log.info("PROVIDER: Removing old provider model. existingProviderGuid=" + existingProviderGuid);
                getModel().removeProviderSocial(existingProviderGuid);
            }
        }

        for (Long newProviderGuid : newProviderGuids) {
            // getProviderSocial creates the model if needed
            getModel().getProviderSocial(newProviderGuid);
        }
    }

    /**
     * Merges each provider social model into the social model.
     */
    private void mergeProviders() {
        // The provider authority is reconnected whenever either model has destinations without an
        // address, whether or not its guid changed.
        List<Long> providerGuids = getModel().getProviderGuids();
        for (Long providerGuid : providerGuids) {
            ProviderSocialNetworkModel providerSocial = getModel().getProviderSocial(providerGuid);
            MergeProviderCmd pm = new MergeProviderCmd(getModel().getSocial(), providerSocial);
            MergeProviderCmd.ProviderMergeResult result = pm.execute();
            if (result != null) {
                if (result.hasAuthorityGuidChanged()) {
                    mergeOrSplitAuthority(result.oldProviderAuthority, result.newProviderAuthority, false);
                }
                if (getModel().getSocial().hasNullAddressProviderDestinations(providerGuid)
                        || providerSocial.hasNullAddressDestinations()) {
                    getPeer().reconnect(result.newProviderAuthority.getGuid());
                }
            }
        }
    }

    /**
     * Called through the listener when systrayOnStartup changes. It adds or removes the startup
     * shortcut to match.
     */
    public void handleEvent(ServiceConfig.Events.SystrayOnStartupModifiedEvent event) {
        configureStartMenu(getConfig().systrayOnStartup.getValue());
    }
}
