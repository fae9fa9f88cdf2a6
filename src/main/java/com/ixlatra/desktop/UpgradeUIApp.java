/*
 * Shows a small SWT window with a title and a step label while an upgrade is applied, and a daemon
 * UpgradeWatcher thread drives it. The constructor loads the log and app properties, builds the
 * labels, starts the watcher and then runs the window. The watcher finds the newest pending
 * upgrade jar, waits for its unzipped version folder to appear and for that folder's jars to
 * disappear, pings the local service, then launches the desktop start script and closes the
 * display. Every UI change from the watcher is posted to the SWT thread with asyncExec. The static
 * runUpgradeUI starts this program from the running desktop through a platform script in
 * ./upgrade/UpgradeUI/.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.service.ui.client.ClientReceiverAdaptor;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * A small UI shown while an upgrade is being applied.
 *
 */
public class UpgradeUIApp {
    private static final Logger log = LoggerFactory.getLogger(UpgradeUIApp.class.getName());

    private static final String PROPERTIES_FILE_NAME = "upgradeui.properties";
    /**
     * Applied only if this file exists in the working directory; otherwise configureLogging leaves
     * Log4j untouched.
     */
    private static final String LOG_PROPERTIES_FILE_NAME = "upgradeui.log.properties";

    // UI
    private final AppComposite app = AppComposite.createApp(UpgradeUI.class.getSimpleName());
    private final Label title;
    /**
     * Starts as step1 and is rewritten from the watcher thread only through updateStepText.
     */
    private final Label step;

    static {
        // Add the SWT jar to the class path so this UI can find the SWT lib it needs to run.
        String path;
        // Runs at class initialization, before any instance field is set, so the SWT jar is on the
        // class path before the app field creates any widget.
        if (SystemProperties.isDevEnv()) {
            path = "../org.eclipse.swt/";
            System.out.println("UPGRADE UI: DEV SWT PATH: " + path);
        } else {
            path = "lib/";
        }
        // The jar is chosen to match the JVM architecture reported by SystemProperties.
        String jarFile = SystemProperties.isArch64bit() ? "swt-64.jar" : "swt.jar";
        ClassPathHacker.addFile(new File(path + jarFile));
    }

    /**
     * Created empty by configureProperties before loading, so keys missing from the file read as
     * null.
     */
    private Properties properties;

    public UpgradeUIApp(String latestVersion) {
        new CPGridLayoutBuilder(app).compact();
        // Properties must be loaded before the libraryPath, upgradeDir and servicePort reads
        // below.
        configureLogging();
        configureProperties();
        ClassPathHacker.logURLs(Level.INFO);

        CPGridFormBuilder builder = new CPGridFormBuilder(app);
        builder.layout()
               .margin(20, 20)
               .spacing(4);

        // Title
        String appName = app.getString("application.name");
        title = builder.createLabel("!" + app.getString("title", appName));

        // Step
        step = builder.createLabel("step1");

        // Layouts
        builder.layout(title).fill(true, false).align(SWT.CENTER, SWT.TOP);
        builder.layout(step).fill(true, false).align(SWT.CENTER, SWT.TOP);

        if (SystemProperties.isOs(Os.Windows)) {
            // On Windows, the configured libraryPath is added as a search path for the JNIWrapper
            // native library loader.
            DefaultLibraryLoader.getInstance().addPath(properties.getProperty("libraryPath"));
        }

        File upgradeDir = new File(properties.getProperty("upgradeDir"));
        // Default port, kept when the value is malformed; a missing key also lands in the catch,
        // because new Integer(null) throws NumberFormatException. For example, servicePort=abc
        // leaves 4243.
        int servicePort = 4243;
        try {
            servicePort = new Integer(properties.getProperty("servicePort"));
        } catch (NumberFormatException e) {
            log.warn("Invalid servicePort value in properties file!");
        }
        Thread t = new Thread(new UpgradeWatcher(this, upgradeDir, servicePort), "UpgradeWatcher");
        // Daemon, so the watcher thread cannot keep the JVM alive after the window ends.
        t.setDaemon(true);
        t.start();

        app.getShell().setSize(400, 150);
        // The watcher ends the window by closing the display through close().
        app.run();
    }

    private void configureProperties() {
        properties = new Properties();
        try {
            PropertiesUtil.load(PROPERTIES_FILE_NAME, properties);
        } catch (Exception e) {
            log.warn("Unable to load properties file: " + new File(PROPERTIES_FILE_NAME).getAbsolutePath());
        }
    }

    /**
     * Manually configure Log4j.
     */
    private static void configureLogging() {
        File logPropsFile = new File(LOG_PROPERTIES_FILE_NAME);
        // configure is given the same relative name, so it reads the file that was just found.
        if (logPropsFile.exists()) {
            PropertyConfigurator.configure(LOG_PROPERTIES_FILE_NAME);
        }
    }

    /**
     * Starts up the desktop and ends this application once the upgrade is complete.
     *
     */
    public static class UpgradeWatcher implements Runnable {

        private final File upgradeDir;
        private final UpgradeUIApp ui;
        private final int servicePort;

        public UpgradeWatcher(UpgradeUIApp ui, File upgradeDir, int servicePort) {
            this.ui = ui;
            this.upgradeDir = upgradeDir;
            this.servicePort = servicePort;
        }

        @Override
        public void run() {
            try {
                // With no upgrade directory there is nothing to watch, so the window is closed at
                // once.
                if (!upgradeDir.exists()) {
                    log.warn("Upgrade dir does not exist: " + upgradeDir.getAbsolutePath());
                    close();
                    return;
                }

                log.info("==============================================================");
                log.info("UpgradeUI is watching...");

                // first find the latest (most recent) upgrade
                // several upgrades may have been downloaded; only the newest one is watched
                log.debug("Finding upgrades...");
                // Versions of the jars newer than the running version, in ascending order, so
                // last() is the newest.
                SortedSet<Long> upgrades = findUpgrades(upgradeDir);
                // Several pending upgrades switch to the step1.wait text; exactly one keeps the
                // initial step1 label.
                if (upgrades.size() > 1) {
                    updateStepText(ui.app.getString("step1.wait"));
                } else if (upgrades.isEmpty()) {
                    log.warn("Exiting because no upgrades were found here: " + upgradeDir.getAbsolutePath());
                    close();
                    return;
                }
                log.debug("#upgrades found="+upgrades.size());

                // Wait for the upgrade dir for the latest version to be created.
                log.debug("Finding latest upgrade folder...");
                String dirName = "";
                int i = 0;
                // Polls for a digits.digits folder whose version equals the newest jar's. The
                // check i++ > 40 first succeeds when i is 41, so there are at most 42 listings
                // with 3-second sleeps between them, about two minutes. Even after a match, one
                // more 3-second sleep runs before the loop condition ends the loop.
                while (dirName.length() == 0) {
                    File[] dirs = upgradeDir.listFiles(new UnzippedJarFolderFilter(upgrades.last()));
                    for (File f : dirs) {
                        // When several folders match, the lexically greatest name is kept.
                        if (dirName.compareTo(f.getName()) < 0) {
                            dirName = f.getName();
                        }
                    }
                    if (i++ > 40) {
                        break;
                    }
                    log.debug("waiting 3 seconds...");
                    sleepSeconds(3);
                }
                log.debug("Upgrade folder found: " + dirName);
                log.info("Number of attempts to wait for upgrade jar to be unzipped: " + i);

                // Still empty means the wait ran out, so the app closes without starting the
                // desktop.
                if (dirName.length() == 0) {
                    log.warn("It appears upgrade never completed.  UpgradeUI shutting down.");
                    close();
                    return;
                }

                log.debug("Update to step 2");
                updateStepText(ui.app.getString("step2"));

                // Wait for the upgrade jars to be deleted.
                log.debug("Waiting for jar files to disappear...");
                File upgradeVersionDir = new File(upgradeDir.getAbsolutePath() + "/" + dirName);
                PatternFileFilter filter = new PatternFileFilter(".*\\.jar");
                File files[] = upgradeVersionDir.listFiles(filter);
                i = 0;
                // Checks every 2 seconds for at most 30 sleeps and then continues whether or not
                // jars remain. The logged count is 0 if no jars were there, and 31 if they never
                // all disappeared, because the failing i++ < 30 test still increments.
                while (files.length > 0 && i++ < 30) {
                    log.debug("waiting 2 seconds...");
                    sleepSeconds(2);
                    files = upgradeVersionDir.listFiles(filter);
                }
                log.info("Number of attempts to wait for jars to show up: " + i);

                // Wait for the service to connect.
                log.debug("Waiting for service to start...");
                ServicePinger pinger = new ServicePinger(servicePort);
                i = 0;
                boolean connected = false;
                // Each attemptConnection already waits 1 second, and the loop adds another, so a
                // failed try costs about 2 seconds. If all 60 tries fail, i ends at 61; on success
                // at try k, it is k.
                while (!connected && i++ < 60) {
                    connected = pinger.attemptConnection();
                    log.debug("waiting 1 second...");
                    sleepSeconds(1);
                }
                log.info("Number of attempts to connect to service: " + i);

                // Start the desktop.
                if (connected) {
                    sleepSeconds(2);


                    String script;
                    // The script is chosen per OS and resolved from the working directory. An
                    // unknown OS throws, and the catch below logs it before close().
                    if (SystemProperties.isOs(Os.Windows)) {
                        script = "startDesktop.bat";
                    } else if (SystemProperties.isOs(Os.Macintosh)) {
                        script = "startDesktop.sh";
                    } else if (SystemProperties.isOs(Os.Linux)) {
                        script = "startDesktopLinux.sh";
                    } else if (SystemProperties.isOs(Os.Solaris)) {
                        script = "startDesktopSolaris.sh";
                    } else {
                        throw new DebugRuntimeException("UNSUPPORTED OS!");
                    }

                    File scriptFile = new File(script);
                    if (scriptFile.exists()) {
                        boolean clearEnv = UpgradeUIApp.shouldClearEnv();
                        log.info("Starting desktop - script=" + script + ", clearEnv=" + clearEnv);
                        // Runs in the working directory; clearEnv is true on every OS except Linux
                        // and Solaris.
                        SystemUtil.executeCommand(script, new File("./"), true, clearEnv);
                    } else {
                        log.warn("Was not able to start the desktop.  Command not found: "
                                + scriptFile.getAbsolutePath());
                    }
                } else {
                    log.warn("Was not able to connect to the service");
                    // The cannot-connect text stays visible for 30 seconds before the window is
                    // closed.
                    updateStepText(ui.app.getString("cannot-connect"));
                    sleepSeconds(30);
                }

            } catch (Throwable e) {
                // Any failure, including the unsupported-OS exception, is logged, and control then
                // falls through to close().
                log.warn("Unexpected Exception " + e, e);
            }
            log.info("UpgradeUI shutting down");
            // Every exit from run reaches close(), either here or just before an early return.
            close();
        }

        /**
         * An interrupt cuts the sleep short and is only printed, so the caller carries on with its
         * next step.
         */
        public void sleepSeconds(int seconds) {
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called from the watcher thread; asyncExec hands the change to the SWT thread. The
         * disposal check drops the update if the window is already gone.
         */
        public void updateStepText(final String text) {
            ui.app.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!ui.app.isDisposed()) {
                        ui.step.setText(text);
                        // Re-lays out the composite and all its descendants so the label resizes
                        // to the new text.
                        ui.app.layout(true, true);
                        ui.app.redraw();
                    }
                }
            });
        }

        /**
         * Closing the Display on the SWT thread is what ends the window; if the app is already
         * disposed, the posted task does nothing.
         */
        public void close() {
            ui.app.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!ui.app.isDisposed()) {
                        ui.app.getDisplay().close();
                    }
                }
            });
        }

        /**
         * Maps each pending jar to its version number; the TreeSet sorts them and drops
         * duplicates, so two jars with one version count once.
         */
        private SortedSet<Long> findUpgrades(File dir) {
            File[] upgradeDirs = dir.listFiles(new JarsToBeAppliedFilter());

            SortedSet<Long> upgrades = new TreeSet<Long>();
            for (File file : upgradeDirs) {
                upgrades.add(PatchListBuilder.getVersionNumber(file.getName()));
            }
            return upgrades;
        }
    }

    public static class UnzippedJarFolderFilter implements FileFilter {
        /**
         * Null accepts a folder of any version; otherwise only a folder whose number equals this
         * one is accepted.
         */
        private final Long version;

        public UnzippedJarFolderFilter(Long version) {
            this.version = version;
        }

        @Override
        public boolean accept(File dir) {
            if (!dir.isDirectory()) {
                return false;
            }
            // Only names of the form digits.digits, such as 4.12, pass; names like 4.12.1 or v4.12
            // are rejected.
            if (!dir.getName().matches("\\d+\\.\\d+")) {
                return false;
            }
            long dirVer = PatchListBuilder.getVersionNumber(dir.getName());
            // dirVer is a long, so version is unboxed and the numbers are compared by value.
            if (version != null && dirVer != version) {
                return false;
            }
            return true;
        }

    }

    /**
     * Matches jars that need to be applied for this upgrade.
     *
     * Actually matches to all jars that are later than the currently running version.
     *
     */
    public static class JarsToBeAppliedFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return false;
            }
            if (!file.getName().toLowerCase().endsWith(".jar")) {
                return false;
            }
            long verNum = PatchListBuilder.getVersionNumber(file.getName());
            // Strictly greater, so a jar at the running version is not counted as pending.
            return verNum > CPVersion.getVersion();
        }
    }

    /**
     * Attempts to connect to the service to find out whether it is available.
     *
     */
    public static class ServicePinger extends ClientReceiverAdaptor {

        /**
         * Set only by the connected() callback; attemptConnection reads it after its one-second
         * wait.
         */
        private boolean connected = false; // connected to service
        private final UIClient uiClient;

        public ServicePinger(int port) {
            // Always targets the local machine; only the port comes from the properties.
            ILocation loc = new Location("127.0.0.1", port);
            this.uiClient = new UIClient("ServicePinger", this, loc);
        }

        /**
         * A failed connect is logged and left for the caller's loop to retry. The one-second wait
         * lets a connected() callback arrive before the flag is read, and on success the client is
         * stopped before true is returned.
         */
        public boolean attemptConnection() {
            try {
                uiClient.connect(IServiceMessage.class);
            } catch (IOException e) {
                log.warn("IOException pinging service, trying again " + e, e);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (connected) {
                uiClient.stop();
            }
            return connected;
        }

        @Override
        public void connected() {
            connected = true;
        }

    }

    //
    // Static Methods
    //

    /**
     * Runs UpgradeUI.
     */
    protected static void runUpgradeUI(String latestVersion) {
        // Requires ./upgrade/<latestVersion>.jar (for example, version 4.12 needs
        // ./upgrade/4.12.jar) and the UpgradeUI jar checked by checkDependencies; if either is
        // missing, nothing is run.
        log.info("Running UpgradeUI - latestVersion=" + latestVersion);

        String latestVersionJarName = "./upgrade/" + latestVersion + ".jar";
        if (!new File(latestVersionJarName).exists()) {
            log.warn("Programming error: Can't run UpgradeUI because " + latestVersionJarName + " does not exist.");
            return;
        }

        if (checkDependencies()) {
            String script;
            if (SystemProperties.isOs(Os.Windows)) {
                script = "start.bat";
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                script = "startFirst.sh start.sh";
            } else if (SystemProperties.isOs(Os.Linux)) {
                script = "/bin/sh startLinux.sh";
            } else if (SystemProperties.isOs(Os.Solaris)) {
                script = "/bin/sh startSolaris.sh";
            } else {
                throw new DebugRuntimeException("UNSUPPORTED OS!");
            }
            String upgradeUiDirString = "./upgrade/UpgradeUI/";
            File upgradeUiDir = new File(upgradeUiDirString);
            boolean clearEnv = shouldClearEnv();
            log.info("Executing upgrade script=" + script + ", upgradeUiDir=" + upgradeUiDir + ", clearEnv=" + clearEnv);
            // The version is appended as the last argument and the command runs in
            // ./upgrade/UpgradeUI/, for example "start.bat 4.12" on Windows or "startFirst.sh
            // start.sh 4.12" on macOS.
            SystemUtil.executeCommand(script + " " + latestVersion, upgradeUiDir, true, clearEnv);
        }
    }

    private static boolean shouldClearEnv() {
        boolean clearEnv;
        // True on every OS except Linux and Solaris; the same rule serves both the upgrade script
        // and the desktop start script.
        if (!SystemProperties.isOs(Os.Linux) && !SystemProperties.isOs(Os.Solaris)) {
            clearEnv = true;
        } else {
            clearEnv = false;
        }
        return clearEnv;
    }

    private static boolean checkDependencies() {
        // Only the presence of this jar, relative to the working directory, is checked.
        boolean exists = new File("./upgrade/UpgradeUI/com.ixlatra.desktop.jar").exists();
        if (!exists) {
            log.warn("UpgradeUI dependencies do not exist!");
        }
        return exists;
    }
}
