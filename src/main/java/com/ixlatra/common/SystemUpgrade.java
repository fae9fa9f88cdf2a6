/*
 * Applies an upgrade package to the running process and tidies up afterwards. upgrade() unzips the
 * package into a timestamped folder under the configured upgrade path and reads upgrade.properties
 * from that folder. It checks that the package's fromVersion equals the running version, writes a
 * record of the target version to the upgrade path, runs the package's command and, once that
 * starts, schedules the JVM to exit. A static flag blocks a second upgrade and stays set after
 * success until the exit; cleanOldUpgrades removes older extracted folders, and getDesiredVersion
 * reads back the recorded target.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.SystemUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class SystemUpgrade {
    private static final Logger log = LoggerFactory.getLogger(SystemUpgrade.class.getName());

    /**
     * The same name is used for the properties inside each extracted package (command and
     * versions) and for the record kept at the root of the upgrade path.
     */
    private static final String UPGRADE_FILE = "upgrade.properties";

    /**
     * Shared by all callers in the JVM; set by upgrade() and read through isUpgrading().
     */
    private static boolean inProgress = false;

    public static boolean isUpgrading() {
        return inProgress;
    }

    /**
     * Any failure, including an InvalidVersionException when the package's fromVersion differs
     * from CPVersion.getVersion(), clears the flag in the finally block so a retry is possible;
     * success leaves it true because the process is about to exit. A version mismatch is caught
     * before anything is recorded or run, though the extracted folder stays on disk.
     */
    public static void upgrade(File file) throws AlreadyInProgressException, InvalidVersionException, InvalidUpgradeFileException
    {
    	if (inProgress) throw new AlreadyInProgressException();
    	boolean complete = false;
    	try {
    		inProgress = true;
	        log.info("Upgrade:: UPGRADING SYSTEM - " + file.getName());
	
			// The millisecond timestamp names the extraction folder, which cleanOldUpgrades later
			// parses as a number to find the oldest.
			long timestamp = Time.getNowInMillis();
	        String baseUpgradePath = SystemProperties.getRequired("c42.upgrade.path");
	        File dir = extractFile(baseUpgradePath, file, timestamp);
	        PropertiesUtil props = readProperties(dir);
	        String command = props.getRequired("command");
	        long fromVersion = props.getRequiredLong("fromVersion");
	        long toVersion = props.getRequiredLong("toVersion");
	        if (fromVersion != CPVersion.getVersion()) throw new InvalidVersionException();
	
	        // Recorded before the command runs, so the target version is on disk even if the
	        // process exits mid-upgrade; getDesiredVersion reads it back.
	        recordUpgrade(baseUpgradePath, toVersion);
	        executeCommand(command, dir);
	        complete = true;
    	}
    	finally {
    		inProgress = complete;
    	}
    }

    /**
     * Write errors are only logged, so an unwritable upgrade path does not stop the upgrade.
     */
    private static void recordUpgrade(String baseUpgradePath, long toVersion) {
        Properties finishProps = new Properties();
        finishProps.setProperty("fromVersion", new Long(CPVersion.getVersion()).toString());
        finishProps.setProperty("toVersion", new Long(toVersion).toString());

        OutputStream out = null;
        try {
        	String filename = baseUpgradePath+"/"+UPGRADE_FILE;
        	File file = new File(filename);
            out = new FileOutputStream(file);
            finishProps.store(out, "Record of the last upgrade attempt.");
        } catch (IOException e) {
            log.warn("Upgrade:: Unable to save properties " + e.getMessage(), e);
        } finally {
            IOUtil.close(out);
        }
    }

    /**
     * On success an ExitThread ends the JVM after one second; on failure a DebugRuntimeException
     * is thrown, which upgrade() lets propagate with the in-progress flag cleared.
     */
    public static void executeCommand(String command, File directory) {
        log.info("  Upgrade:: running command, cmd=" + command);

        if (!SystemProperties.isOs(Os.Windows)) {
            File cmdFile = new File(directory + "/" + command);
            log.debug("  Upgrade:: making script executable, " + cmdFile);
            // Octal 0777 grants read, write and execute to owner, group and others so the
            // extracted script can be launched; on Windows this step is skipped.
            PosixFileCommands.chmod(cmdFile, 0777);
        }

        long startTime = System.currentTimeMillis();
        boolean success = SystemUtil.executeCommand(command, directory, true);
        if (success) {
            log.info("  Upgrade:: process has been started successfully, cmd='" + command + "' " + "milliseconds: " + (System.currentTimeMillis() - startTime));
            new ExitThread(1000).start();
        } else {
            DebugRuntimeException e = new DebugRuntimeException("Unable to run upgrade command, cmd=" + command, "command=" + command, directory);
            log.warn("Upgrade:: " + e.toString(), e);
            throw e;
        }
    }

    /**
     * Sleeps for the given delay, then calls System.exit(0); an interrupt during the sleep ends
     * the thread without exiting.
     */
    public static class ExitThread extends Thread {
        private final long delay;
        public ExitThread(long delay) {
            super("ExitThread");
            this.delay = delay;
        }

        @Override
        public void run() {
            try {
                log.info("Upgrade:: SHUTDOWN in "+delay+"ms.");
                Thread.sleep(delay);
                System.exit(0);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Keeps the highest-numbered folders and deletes the rest, lowest first, with a default of 1
     * to keep. For example, folders 100, 200 and 300 with keep 1 give deleteCount 2, so 100 and
     * 200 are removed. Non-numeric names such as upgrade.properties are ignored, and a keep of 0
     * or less deletes every numeric folder.
     */
    public static void cleanOldUpgrades() {
        String upgradePath = SystemProperties.getRequired("c42.upgrade.path");
        int keep = SystemProperties.getOptionalInt("c42.upgrade.numOldUpgradesToKeep", 1);
        if (log.isDebugEnabled()) {
            log.debug("  Upgrade:: cleanup, upgradePath=" + upgradePath + ", keep=" + keep);
        }

        File upgradePathFile = new File(upgradePath);
        if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead()) {
            return;
        }

        File[] upgradeFiles = upgradePathFile.listFiles();
        // The TreeSet sorts ascending and drops duplicates, so iteration starts with the oldest
        // timestamp.
        Set<Long> versions = new TreeSet<Long>();
        if (upgradeFiles != null) {
            for (File current : upgradeFiles) {
                String name = current.getName();
                try {
                    long v = Long.parseLong(name);
                    versions.add(v);
                } catch (NumberFormatException e) {
                }   // eat it
            }
        }

        int deleteCount = versions.size() - keep;
        if (deleteCount < 1) {
            return;
        }

        Iterator<Long> iter = versions.iterator();
        while (iter.hasNext() && deleteCount >= 1) {
            Long v = iter.next();
            iter.remove();
            for (File current : upgradeFiles) {
                if (current.getName().equals(v.toString())) {
                    boolean success = FileUtility.deleteAll(current);
                    if (success) {
                        if (log.isTraceEnabled()) {
                            log.trace("  Upgrade:: deleted " + current.getName());
                        }
                    } else {
                        log.warn("Upgrade:: Unable to cleanup file '" + current.getName() + "'. ");
                    }
                    // Counted even when the delete fails, so a folder that cannot be removed still
                    // uses up one deletion.
                    deleteCount--;
                    break;
                }
            }
        }
    }

    /**
     * Any Throwable while opening or loading the file, including a missing file, is wrapped in
     * InvalidUpgradeFileException; the stream is closed in every case.
     */
    private static PropertiesUtil readProperties(File dir) throws InvalidUpgradeFileException {
        Properties upgradeProps = new Properties();
        File upgradePropsFile = new File(dir, UPGRADE_FILE);
        log.info("  Upgrade:: reading " + upgradePropsFile);
        InputStream in = null;
        try {
            in = new FileInputStream(upgradePropsFile);
            upgradeProps.load(in);
            return new PropertiesUtil(upgradeProps);
        } catch (Throwable e) {
            InvalidUpgradeFileException fe = new InvalidUpgradeFileException("Unable to read properties, file=" + upgradePropsFile.getAbsolutePath(), e);
            log.warn("Upgrade:: " + fe.toString(), fe);
            throw fe;
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * The folder is baseUpgradePath/<timestamp>; an IOException from unzipping is turned into
     * InvalidUpgradeFileException.
     */
    private static File extractFile(String baseUpgradePath, File file, long timestamp) throws InvalidUpgradeFileException {
        try {
            File upgradeDirFile = new File((baseUpgradePath + '/' + timestamp));
            FileUtility.mkdirs(upgradeDirFile);
            log.info("  Upgrade:: extracting into " + upgradeDirFile.getAbsolutePath());
            FileUtility.unzip(file, upgradeDirFile);
            return upgradeDirFile;
        } catch (IOException e) {
            InvalidUpgradeFileException fe = new InvalidUpgradeFileException("Unable to extract upgrade file, file=" + file.getAbsolutePath(), e);
            log.warn("Upgrade:: " + fe.toString(), fe);
            throw fe;
        }
    }

    /**
     * Returns the toVersion from the last recorded upgrade attempt, or 0 when no toVersion value
     * is loaded.
     */
    public static long getDesiredVersion() {
        String baseUpgradePath = SystemProperties.getRequired("c42.upgrade.path");
        String filename = baseUpgradePath+"/"+UPGRADE_FILE;
        PropertiesUtil props = new PropertiesUtil(new Properties());
        props.load(filename, false);
        return props.getOptionalLong("toVersion", 0l);
    }

    /**
     * Thrown by upgrade() when the in-progress flag is already set.
     */
    public static class AlreadyInProgressException extends Exception {
        private static final long serialVersionUID = -3894231360666101998L;
    }

    /**
     * Thrown by upgrade() when the package's fromVersion is not the running version.
     */
    public static class InvalidVersionException extends Exception {
        private static final long serialVersionUID = 611212931734970661L;
    }

    /**
     * Signals a package that cannot be unzipped or whose upgrade.properties cannot be read.
     */
    public static class InvalidUpgradeFileException extends Exception {
        private static final long serialVersionUID = 5868898866473051503L;

        public InvalidUpgradeFileException() {

        }

        public InvalidUpgradeFileException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidUpgradeFileException(String message) {
            super(message);
        }

        public InvalidUpgradeFileException(Throwable cause) {
            super(cause);
        }
    }

}
