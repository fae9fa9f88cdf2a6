/*
 * Finds the next patch jar in the configured upgrade directory and applies it. run picks the
 * lowest jar version above the running version. It shows an applying-patch alert to a connected UI
 * and waits the configured delay, or a short fixed delay when asked. It then calls doPatch and
 * records the outcome in the history log. doPatch saves the target version to the config, unzips
 * the jar into a new time-stamped directory and reads upgrade.properties there. It then runs an
 * optional preflight class and starts the listed command. Its finally block prunes older upgrade
 * versions, keeping the configured number.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.lang.DynamicClassLoader;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PatchManager {

	private static final Logger log = LoggerFactory.getLogger(PatchManager.class.getName());

	/**
	 * Pause used when no UI is connected but the caller asked for a script delay.
	 */
	private static final long WAIT_FOR_SCRIPT_DELAY = 5 * 1000L;

	/**
	 * Run through any patches
	 *
	 * @param scriptDelay
	 *            True if we should delay startup for starting processes tied to parent process
	 */
	public static boolean run(final CPService app, final boolean scriptDelay) {
		try {
			log.trace("PatchManager", "run");
			// Null means no jar in the upgrade directory is newer than the running version.
			String patchName = getCurrentPatch(app);
			if (patchName == null) {
				log.debug("No patches to run.");
				return false;
			}

			if (log.isDebugEnabled()) {
				log.debug("Running PatchManager...");
			}

			// alert a connected UI before upgrading
			if (app.getUI().isConnected("CPD")) {
				app.getModel().getAlerts().addReplace(new ApplyingPatchAlert());
				app.getModel().getAlerts().notifyObservers();

				// wait the configured upgrade delay so connected clients see the alert
				try {
					// The configured upgrade delay is used as milliseconds; an interrupt ends the
					// wait early and patching goes on.
					long waitInMillis = app.getConfig().servicePeer.upgradeDelay.getValue().longValue();
					Thread.sleep(waitInMillis); // wait if we have time
				} catch (InterruptedException ie) {
					// ignore
				}

				// The alert is removed again before the upgrading message is sent.
				app.getModel().getAlerts().remove(ApplyingPatchAlert.GUID);
				app.getModel().getAlerts().notifyObservers();

				// signal that I am going down to upgrade and I am NOT orphaned
				app.getUI().sendUpgradingMessage(getLatestVersion(app));
			} else if (scriptDelay) {
				// pause briefly before patching
				try {
					Thread.sleep(WAIT_FOR_SCRIPT_DELAY);
				} catch (InterruptedException e) {
					// ignore
				}
			}

			// The version is parsed from the jar name for the history entries; doPatch parses it
			// again on its own.
			long version = PatchListBuilder.getVersionNumber(patchName);
			String formatVersion = Long.toString(version);
			HistoryLogger.info(PatchManager.class.getSimpleName() + ".upgrade", formatVersion);

			boolean result = doPatch(app, patchName);
			if (result) {
				HistoryLogger.info(PatchManager.class.getSimpleName() + ".installed", formatVersion);
			} else {
				HistoryLogger.info(PatchManager.class.getSimpleName() + ".failed", formatVersion);
			}

			return result;
		} catch (Throwable e) {
			log.error("Exception running patch manager! " + e, e);
			return false;
		}

	}

	private static boolean doPatch(final CPService app, String upgradeName) {
		// Default number of versions kept by cleanup; upgrade.properties may set another.
		int keep = 2;
		String upgradePath = app.getConfig().servicePeer.upgradePath.getValue();

		long version = PatchListBuilder.getVersionNumber(upgradeName);
		// Names that parse to a version below 1 are rejected before the config is changed and
		// before the try, so no cleanup runs.
		if (version < 1) {
			// ignore invalid version numbers
			return false;
		}
		// The target version is saved to the config before extraction starts.
		app.getConfig().servicePeer.upgradeVersion.setValue(version);
		app.getConfig().save();

		try {
			// The time suffix makes each attempt's directory unique. Version 1200 at time 42
			// extracts into 1200.42, whose name starts with the version so cleanup can find it
			// later.
			File upgradeVersionDir = new File(upgradePath + "/" + version + "." + System.currentTimeMillis());
			log.info("  Upgrade into " + upgradeVersionDir.getName());

			if (!upgradeVersionDir.exists()) {
				final boolean mkdirs = FileUtility.mkdirs(upgradeVersionDir);
				if (!mkdirs) {
					DebugException e = new DebugException("Unable to upgrade, failed to create the upgrade directory. dir=" + upgradeVersionDir.getAbsolutePath(),
							upgradeVersionDir.getAbsolutePath());
					log.warn("" + e, e);
					return false;
				}
			}

			File upgradeFile = new File(upgradePath + "/" + upgradeName);
			try {
				log.info("  Upgrade extracting " + upgradeFile.getName());
				// A failed extraction aborts the patch with false, but the finally cleanup still
				// runs.
				FileUtility.unzip(upgradeFile, upgradeVersionDir);
			} catch (Throwable e) {
				DebugException de = new DebugException("Unable to upgrade, failed to extract the upgrade. upgradeFile=" + upgradeFile
						+ ", upgradeVersionDir=" + upgradeVersionDir, e);
				log.warn("" + de, de);
				return false;
			}

			PropertiesUtil upgradeProps = new PropertiesUtil(new Properties());
			File upgradePropsFile = new File(upgradeVersionDir, "upgrade.properties");

			log.info("  Upgrade reading " + upgradePropsFile);
			InputStream in = null;
			try {
				in = new FileInputStream(upgradePropsFile);
				upgradeProps.getProperties().load(in);
				log.info("  Upgrade properties: " + upgradeProps.getProperties());
				// A keep value that is not a number leaves keep at 2 and carries on; a missing or
				// unreadable file aborts instead.
				keep = upgradeProps.getOptionalInt("keep", 2);
			} catch (NumberFormatException e) {
				DebugException de = new DebugException("Invalid 'keep' property in upgrade.properties. upgradePropsFile=" + upgradePropsFile, e);
				log.warn("" + de, de);
				// run with default value of 2
			} catch (FileNotFoundException e) {
				DebugException de = new DebugException("Unable to upgrade, could not find upgrade.properties. upgradePropsFile=" + upgradePropsFile, e);
				log.warn("" + de, de);
				return false;
			} catch (Throwable e) {
				DebugException de = new DebugException("Unable to upgrade, failed to read upgrade.properties. upgradePropsFile=" + upgradePropsFile, e);
				log.warn("" + de, de);
				return false;
			} finally {
				IOUtil.close(in);
			}

			String preflightClassName = upgradeProps.getOptional("preflightClassname");
			if (LangUtils.hasValue(preflightClassName)) {
				try {
					log.info("  Loading preflightClassName=" + preflightClassName);
					// The preflight class is loaded from the extracted directory, so the patch
					// brings its own code; any failure is logged and patching goes on.
					DynamicClassLoader cl = new DynamicClassLoader(upgradeVersionDir);
					Class c = cl.loadClass(preflightClassName);
					IPreflight preflight = (IPreflight) c.newInstance();
					log.info("  Executing preflight=" + preflight);
					preflight.execute(app);
					log.info("  DONE Executing preflight=" + preflight);
				} catch (Throwable e) {
					DebugException d = new DebugException("Failed to execute preflightClassName=" + preflightClassName + ", " + e, e);
					log.warn(d.getMessage(), d);
					// ignore errors here as preflight is just a convenience
				}
			}

			// run the auto-upgrade restart script

			boolean success = true;
			String command = upgradeProps.getRequired("command");
			// An empty command starts nothing, yet doPatch still reports success.
			if (LangUtils.hasValue(command)) {
				log.info("  Upgrade running command, cmd=" + command);
				long startTime = System.currentTimeMillis();
				// This result is what run reports; the log line below only adds the elapsed time.
				success = SystemUtil.executeCommand(command, upgradeVersionDir, true);
				log.info("  Upgrade process has been started successfully, cmd='" + command + "' milliseconds: "
						+ (System.currentTimeMillis() - startTime));
				return success;
			} else {
				log.info("  No upgrade command specified!");
				return success;
			}
		} finally {
			// Runs on every exit after the version check, success or failure. It uses keep as read
			// from upgrade.properties or the default of 2.
			prePatchCleanup(upgradePath, version, keep);
			log.info("  Upgrade complete");
		}
	}

	private static void prePatchCleanup(String upgradePath, long version, int keep) {
		if (log.isDebugEnabled()) {
			log.debug("  Upgrade cleanup, upgradePath=" + upgradePath + ", version=" + version + ", keep=" + keep);
		}

		// determine versions
		File upgradePathFile = new File(upgradePath);
		// A missing, non-directory or unreadable upgrade path skips cleanup.
		if (upgradePathFile.exists() && upgradePathFile.isDirectory() && upgradePathFile.canRead()) {

			File[] upgradeFiles = upgradePathFile.listFiles();
			Set<Long> versions = new HashSet<Long>();

			// build list of old versions of files
			if (upgradeFiles != null) {
				for (File current : upgradeFiles) {
					long v = PatchListBuilder.getVersionNumber(current.getName());
					// Only versions up to the one being applied are counted, so newer downloaded
					// patches are kept.
					if (v > 0 && v <= version) {
						versions.add(v);
					}
				}
			}

			// make sorted list and loop only once for the keeps
			List<Long> sortedVersions = new ArrayList<Long>(versions);
			Collections.sort(sortedVersions);

			// With versions 10, 20 and 30 found and keep 2, deleteCount is 1 and only 10 is
			// removed; with keep 3 or more nothing is.
			int deleteCount = sortedVersions.size() - keep;
			if (deleteCount < 1) {
				// the keep set is greater than the number of found versions
				return;
			}

			// OK, we have some to cleanup, the earliest (out of sparse pool will be in that list)
			List<Long> deletedVersions = sortedVersions.subList(0, deleteCount);

			// cleanup old versions by name prefix
			for (Long deleteVersion : deletedVersions) {
				if (log.isDebugEnabled()) {
					log.debug("  Cleanup " + deleteVersion);
				}

				// look for cleanup
				for (File current : upgradeFiles) {
					// Each entry whose name starts with the version's digits is deleted
					// recursively, such as the version.time directories that doPatch creates.
					if (current.getName().startsWith(deleteVersion + "")) {
						// A failed delete is logged and cleanup moves on to the next entry, so a
						// version may be left partly removed.
						try {
							if (log.isTraceEnabled()) {
								log.trace("  Delete " + current.getName());
							}
							FileUtility.deleteAll(current);
						} catch (Exception e) {
							// allow partially deleted
							log.warn("Unable to cleanup file '" + current.getName() + "'. " + e, e);
						}
					}
				}

			}

		}
	}

	private static String getCurrentPatch(final CPService app) {
		log.trace("PatchManager", "getCurrentPatch");

		File path = new File(app.getConfig().servicePeer.upgradePath.getValue());

		File[] files = path.listFiles();

		File patchFile = null;
		// The lowest version above the running one wins: with running version 5 and jars 6 and 8,
		// the jar for 6 is chosen.
		long smallestVersion = Long.MAX_VALUE;
		if (files != null) {
			for (File file : files) {

				if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
					long version = PatchListBuilder.getVersionNumber(file.getName());
					if ((version > CPVersion.getVersion()) && (version < smallestVersion)) {
						// if we don't care about upgrading sequentially, check against > current version
						smallestVersion = version;
						patchFile = file;
					}
				}
			}
		}

		if (patchFile != null) {
			if (log.isDebugEnabled()) {
				log.debug("Found upgrade, file=" + patchFile);
			}

			return patchFile.getName();
		} else {
			return null;
		}
	}

	/**
	 * Returns the highest jar version above the running one, or null if there is none, for the
	 * upgrading message sent to the UI.
	 */
	static Long getLatestVersion(final CPService app) {
		log.trace("PatchManager", "getLatestPatch");

		File path = new File(app.getConfig().servicePeer.upgradePath.getValue());

		File[] files = path.listFiles();

		// Long.MIN_VALUE marks that none was found; with running version 5 and jars 6 and 8, the
		// result is 8.
		long latestVersion = Long.MIN_VALUE;
		if (files != null) {
			for (File file : files) {

				if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
					long version = PatchListBuilder.getVersionNumber(file.getName());
					if ((version > CPVersion.getVersion()) && (version > latestVersion)) {
						// if we don't care about upgrading sequentially, check against > current version
						latestVersion = version;
					}
				}
			}
		}

		if (latestVersion > Long.MIN_VALUE) {
			return new Long(latestVersion);
		} else {
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs a script from the bin directory with false as the last flag, then prints a marker.
		SystemUtil.executeCommand("testscript2.sh", new File("bin"), false);
		System.out.println("***** AFTER *****");
	}

}
