/*
 * Runs the desktop on SWT. The static run sets up text, folders, logging and fonts, builds a
 * CPDesktop on a new Display, and loops until the display or the desktop's windows are gone; then
 * it stops the services. One UIListener, built on this object and the display, is given to both
 * the services and the splash, and the handleEvent overloads take the event and message types
 * registered in start. A failed connect is retried on a display timer. A successful one asks for
 * the application status, and the reply opens the main window. Once the user is logged in and
 * authorized, loadModels requests the data, and three loaded flags decide when the task panels are
 * shown.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.poller.BackupStatsPoller;
import com.ixlatra.desktop.poller.ComputersPoller;
import com.ixlatra.desktop.poller.RestoreStatsPoller;
import com.ixlatra.desktop.poller.ScanStatsPoller;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop. It shows the splash window while it connects to the service (retrying as the ui
 * properties say), then the main window. It keeps the models up to date from what the service
 * sends and starts the pollers that ask for the stats once the user is logged in.
 */
public class CPDesktop {

    private static final Logger log = LoggerFactory.getLogger(CPDesktop.class.getName());

    /**
     * Null until the first call to getAppBaseName, which fills it and returns the cached name
     * after that.
     */
    private static String appBaseName;

    private final Display display;
    private final AppModel appModel;
    private final DesktopProperties props;
    private final Services services;
    private final IListener listener;
    private SplashWindow splash;
    private MainWindow mainWindow;
    /**
     * Counts calls to connect since the last success or user retry. For example, with 3 retry
     * attempts allowed, the first failure finds 1 < 3 and retries, the second finds 2 < 3, and the
     * third finds 3 < 3 false and shows the failure message. That makes three connects in all.
     */
    private long connectAttempts = 0;
    /**
     * loadModels can run on every status or license message, so this keeps the pollers from being
     * created and registered twice.
     */
    private boolean pollersStarted = false;
    /**
     * These three flags are set to true by the config, computers and users handlers, and nothing
     * in this class resets them.
     */
    private boolean configLoaded = false;
    private boolean computersLoaded = false;
    private boolean usersLoaded = false;

    /**
     * The base name of the application (folders, log names), from the system property appBaseName.
     */
    public static String getAppBaseName() {
        if (appBaseName == null) {
            appBaseName = SystemProperties.getOptional("appBaseName", "LorbeTec");
        }
        return appBaseName;
    }

    public static void main(String[] args) {
        run(args);
        // Ends the JVM once the event loop has finished, unlike secondaryMain.
        System.exit(0);
    }

    /**
     * Runs the desktop inside a process that goes on after it (the JVM is not ended).
     */
    public static void secondaryMain(String[] args) {
        run(args);
    }

    /**
     * Text, console logging, fonts and the models for the previews (main methods) of the screens.
     */
    public static void setupTestApp() {
        Text.setInstance(CPText.getTextInstance());
        Layout42.configureConsoleOnly(Level.DEBUG);
        CPFont.loadFonts(Display.getDefault(), new Properties());
        // Built with empty properties, and the instance is not kept here.
        new AppModel(new Properties());
    }

    private static void run(String[] args) {
        Text.setInstance(CPText.getTextInstance());
        // Must come before configureLogging, which reads the log properties path and log file from
        // CpdFolders.
        CpdFolders.init();
        configureLogging();
        Properties argProps = AppUtil.getCommandLineProperties(args);

        // Set before the Display is created, as SWT expects.
        Display.setAppName(getAppBaseName());
        Display display = new Display();
        CPFont.loadFonts(display, argProps);
        CPDesktop desktop = new CPDesktop(display, new AppModel(argProps));
        desktop.start();
        // Pumps SWT events and sleeps when none are queued. It ends when the display is disposed
        // or isClosed turns true.
        while (!display.isDisposed() && !desktop.isClosed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        desktop.stop();
        // The loop can also end because the display is already disposed, so it is only disposed
        // here if it is still alive.
        if (!display.isDisposed()) {
            display.dispose();
        }
    }

    private static void configureLogging() {
        File logProps = new File(CpdFolders.DEFAULT_LOG_PROPERTIES_FILENAME);
        if (logProps.exists()) {
            // Set before configure, so that log4j can substitute it wherever the properties file
            // uses ${ui.log}.
            System.setProperty("ui.log", CpdFolders.getLogFile());
            PropertyConfigurator.configure(logProps.getPath());
        } else {
            // Without the properties file, logging goes only to the console at INFO.
            Layout42.configureConsoleOnly(Level.INFO);
        }
    }

    public CPDesktop(Display display, AppModel appModel) {
        this.display = display;
        this.appModel = appModel;
        this.props = appModel.getDesktopProperties();
        this.services = new Services(props.getServiceHost(), props.getServicePort());
        this.listener = new UIListener(this, display);
    }

    public void start() {
        // Registered before connect() below, so that the first ConnectedEvent or
        // ConnectFailedEvent reaches this object.
        services.addListener(listener, ConnectedEvent.class, ConnectFailedEvent.class, DisconnectedEvent.class,
                StatusResponseMessage.class, UpdateLicenseMessage.class, GetConfigResponseMessage.class,
                ComputersMessage.class, UsersMessage.class, TargetComputerUsagesMessage.class, AlertMessageEvent.class,
                BackupStatsEvent.class, ScanStatsMessage.class, RestoreStatsEvent.class, RestoreJobsResponseMessage.class,
                BackupStatsSummaryEvent.class, ConnectionDiscoveryStatusMessage.class);

        splash = new SplashWindow(display);
        splash.addListeners(listener);
        splash.open();
        splash.showConnectingMessage();
        connect();
    }

    /**
     * Closed once the splash is gone without a main window, or the main window is gone.
     */
    public boolean isClosed() {
        // Once the main window exists, the splash no longer counts, because the status handler
        // closes the splash when it opens the main window.
        if (mainWindow != null) {
            return mainWindow.isDisposed();
        }
        return splash.isDisposed();
    }

    public void stop() {
        SystemWatcher.stop();
        services.stop();
    }

    private void connect() {
        // Incremented before the attempt, so the count includes the current try.
        connectAttempts++;
        try {
            services.connect();
        } catch (IOException e) {
            log.warn("Unable to connect to the service, " + e.toString());
            // A connect that throws is routed into the same handler as a failure reported by the
            // service, so both share the retry logic.
            handleEvent(new ConnectFailedEvent(services));
        }
    }

    //
    // Connection
    //

    public void handleEvent(ConnectedEvent event) {
        log.info("Connected to the service at " + props.getServiceHost() + ":" + props.getServicePort());
        // Reset so that a later failure gets the full number of retries again.
        connectAttempts = 0;
        // The reply arrives as a StatusResponseMessage.
        services.getApplicationStatus();
    }

    /**
     * Tries again after the retry delay until the attempts are used up, then asks the user.
     */
    public void handleEvent(ConnectFailedEvent event) {
        if (connectAttempts < props.getConnectRetryAttempts()) {
            // timerExec runs the retry on the UI thread after the configured delay in
            // milliseconds, which is cast to int.
            display.timerExec((int) props.getConnectRetryDelay(), new Runnable() {
                public void run() {
                    connect();
                }
            });
        } else if (!splash.isDisposed()) {
            splash.showConnectFailedMessage();
        }
    }

    public void handleEvent(SplashWindow.Event.RetryEvent event) {
        // A retry asked for by the user starts the count again from zero.
        connectAttempts = 0;
        splash.showConnectingMessage();
        connect();
    }

    public void handleEvent(DisconnectedEvent event) {
        log.info("Disconnected from the service, exiting");
        // Closing the main window makes isClosed true, which ends the event loop in run. Before a
        // main window exists, a disconnect does nothing here.
        if (mainWindow != null && !mainWindow.isDisposed()) {
            mainWindow.close();
        }
    }

    //
    // Status, license and login
    //

    public void handleEvent(StatusResponseMessage msg) {
        appModel.setOrgType(msg.getOrgType());
        appModel.setReauthorizeError(msg.getReauthorizeError());
        SystemModel system = appModel.getSystem();
        system.setServiceOs(msg.getOs());
        system.setDefaultRestorePath(msg.getDefaultRestoreFolder());
        system.setMacRootVolumeName(msg.getMacRootVolumeName());
        // The login panel shows this user and authority before the config has been sent.
        appModel.getUser().setUser(msg.getUser());
        appModel.getConfigModel().getConfig().servicePeer.authority.setValue(msg.getAuthority());
        // Returns before the license, main window and model steps, so the splash stays up showing
        // the upgrade.
        if (msg.isUpgrading()) {
            splash.showUpgrading();
            return;
        }
        if (msg.getLicenseMessage() != null) {
            // At the first status the main window is still null, so the license handler skips
            // loadModels. The check further below loads the models instead.
            handleEvent(msg.getLicenseMessage());
        }
        // The main window is opened only once. The splash is closed after it, so isClosed switches
        // over to the main window.
        if (mainWindow == null) {
            mainWindow = new MainWindow(display);
            mainWindow.open();
            splash.close();
        }
        if (appModel.isLoggedInAndAuthorized()) {
            loadModels();
        }
    }

    public void handleEvent(UpdateLicenseMessage msg) {
        LicenseModel license = appModel.getLicenseModel();
        license.setLicense(msg.getLicense(), msg.isAuthenticated(), msg.getUsername(), msg.getPassword(),
                msg.getAuthorizeRules(), msg.isBlocked());
        appModel.getSystem().setSecurityKey(msg.getSecurityKeyType(), msg.isDataKeyExists(), msg.getCustomKey());
        if (msg.getReauthorizeError() != null) {
            appModel.setReauthorizeError(msg.getReauthorizeError());
        }
        // Before the main window exists, the status handler opens it and loads the models itself.
        if (mainWindow != null && appModel.isLoggedInAndAuthorized()) {
            loadModels();
        }
    }

    /**
     * Once logged in: accept the service's data, ask for it, and start the pollers.
     */
    private void loadModels() {
        // an auto-login counts as logged in too (AppModel.isLoggedInAndAuthorized); the backup panel
        // shows its sets only once logged in
        appModel.getLicenseModel().setLoggedIn(true);
        // Set before the requests below. Each call to loadModels repeats these requests; only the
        // poller start is guarded.
        services.setAcceptSecureMessages(true);
        services.getConfig();
        services.getComputers();
        services.getAlerts();
        services.getRestoreJobs();
        services.getBackupStatsSummary();
        if (!pollersStarted) {
            // Set before the pollers are built, so a later call skips this whole block.
            pollersStarted = true;
            ComputersPoller computersPoller = new ComputersPoller(services, props);
            BackupStatsPoller backupStatsPoller = new BackupStatsPoller(services, appModel.getBackupStats(), props);
            ScanStatsPoller scanStatsPoller = new ScanStatsPoller(services, props);
            // The computers, backup stats and scan stats pollers are started here and also added
            // to SystemWatcher. The restore stats poller is only added to SystemWatcher. stop()
            // ends SystemWatcher.
            computersPoller.go();
            backupStatsPoller.go();
            scanStatsPoller.go();
            SystemWatcher.addSystemCheck(computersPoller);
            SystemWatcher.addSystemCheck(backupStatsPoller);
            SystemWatcher.addSystemCheck(scanStatsPoller);
            SystemWatcher.addSystemCheck(new RestoreStatsPoller(services, appModel.getRestoreJobQueueModel(), props));
        }
    }

    /**
     * The task panels are built once the config, computers and users have arrived.
     */
    private void checkModelsLoaded() {
        // The isModelsLoaded check makes this run at most once. For example, if the config, users
        // and computers arrive in that order, only the computers handler finds all three flags
        // true and shows the tasks; later messages set flags that are already true and pass by.
        if (configLoaded && computersLoaded && usersLoaded && !appModel.isModelsLoaded()) {
            appModel.setModelsLoaded();
            mainWindow.showTasks();
            // the task panels came after the models: their first update
            appModel.getSocial().notifyUpdate();
        }
    }

    //
    // Models
    //

    public void handleEvent(GetConfigResponseMessage msg) {
        SystemModel system = appModel.getSystem();
        system.setAdFeedUrl(msg.getAdFeedUrl());
        system.setTwitterConsumer(msg.getTwitterConsumerKey(), msg.getTwitterConsumerSecret());
        system.setSenderEmail(msg.getSenderEmail());
        appModel.getConfigModel().setConfig(msg.getConfigXml());
        // Set after the config is stored, so checkModelsLoaded sees a filled config model.
        configLoaded = true;
        checkModelsLoaded();
    }

    public void handleEvent(ComputersMessage msg) {
        appModel.getComputers().setComputers(msg.getComputers().toArray(new Computer[0]));
        // Runs after the new computer list is set, so the cleanup compares the backup stats
        // against the current computers.
        appModel.getBackupStats().cleanup(appModel.getComputers(), appModel.getModelNotifyPoller());
        computersLoaded = true;
        checkModelsLoaded();
    }

    public void handleEvent(UsersMessage msg) {
        appModel.getUsers().setUsers(msg.getMyUserId(), msg.getUsers().toArray(new User[0]));
        usersLoaded = true;
        checkModelsLoaded();
    }

    public void handleEvent(ConnectionDiscoveryStatusMessage msg) {
        ComputerModel me = appModel.getComputers().getMyComputer();
        me.setConnectionDiscoveryStatus(msg.getStatus());
        // The model is notified after the status is changed, so anything listening sees the new
        // value.
        me.notifyUpdate();
    }

    public void handleEvent(TargetComputerUsagesMessage msg) {
        // The usages are cleared first, so each message replaces the old set. A usage whose source
        // guid matches no known computer is dropped.
        appModel.getComputers().clearUsages();
        for (TargetComputerUsage usage : msg.getTargetComputerUsages()) {
            ComputerModel cm = appModel.getComputers().getComputer(usage.getSourceGuid());
            if (cm != null) {
                cm.addUsage(usage);
            }
        }
    }

    public void handleEvent(AlertMessageEvent event) {
        appModel.getAlertsListModel().updateMessages(event.getAlerts());
    }

    public void handleEvent(BackupStatsEvent event) {
        appModel.getBackupStats().setBackupStats(event.getBackupStats(), appModel.getComputers());
    }

    public void handleEvent(ScanStatsMessage msg) {
        // Each backup set id has its own ScanStatsModel instance.
        ScanStatsModel.getInstance(msg.getScanStats().getBackupSetId()).setScanStats(msg.getScanStats());
    }

    public void handleEvent(RestoreStatsEvent event) {
        appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
    }

    public void handleEvent(RestoreJobsResponseMessage msg) {
        appModel.getRestoreJobQueueModel().setJobs(msg.getJobs(), appModel.getComputers());
    }

    public void handleEvent(BackupStatsSummaryEvent event) {
        appModel.getSystem().setBackupStatsSummary(event.getBackupStatsSummary());
    }
}
