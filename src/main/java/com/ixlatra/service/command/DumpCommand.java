/*
 * Writes a diagnostic dump to the log, picked by one case-insensitive argument (files, env, vss,
 * app or all), with all as the default. The parent command's dump runs between the file,
 * environment and VSS sections and the system checks and app section. init must run first because
 * it casts the app to CPService, which the GUID lines and the app section read. vss is dumped only
 * when named, while all also adds system checks and ends with an app log write.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Level;

public class DumpCommand extends com.ixlatra.common.command.DumpCommand {
	private static final Logger log = LoggerFactory.getLogger(DumpCommand.class.getName());
	/**
	 * Null until init runs, and execute dereferences it on its first log line.
	 */
	private CPService app = null;

	@Override
	public void init(IBackupApp app) {
		super.init(app);
		this.app = (CPService) app;
	}

	/**
	 * Runs a dump without the command line by building its own command info and result, and
	 * GetLogsCommand uses this before zipping logs.
	 */
	public static void executeDirect(IBackupApp app, String arg) throws Exception {
		CommandInfo ci = new CommandInfo("dump");
		DumpCommand dump = new DumpCommand();
		dump.init(app);
		dump.execute(new CommandResult(ci, new String[] { arg }), arg);
	}

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		String param = args.length > 0 ? args[0] : "all";
		log.info("*********************** START DUMP " + param + " ****************************");
		log.info("CPGUID = " + app.getMyGuid());

		boolean all = "all".equalsIgnoreCase(param);

		if (param.equalsIgnoreCase("files") || all) {
		    dumpFiles();
		}

		if (param.equalsIgnoreCase("env") || all) {
			log.info("-------------- ENV --------------");
			app.getConfig().log();
			ClassPathHacker.logURLs(Level.INFO);
			SystemProperties.dumpProperties(log.getName(), Level.INFO);
			log.info("-------------- END ENV --------------");
		}

        if (param.equalsIgnoreCase("vss")) {
            dumpVss();
        }

		// The parent receives the same arguments, so it sees the same section selector.
		super.execute(result, args);

		if (all) {
			log.info("-------------- SYSTEM CHECKS --------------");
			SystemWatcher.log();
		}

		if (param.equalsIgnoreCase("app") || all) {
			log.info("-------------- APP --------------");
			app.logIds();

			log.info("--- MODEL ---");
			app.getModel().log();

			app.getComputerUniqueId().log();

			final ServiceConfig config = app.getConfig();

			log.info("--- OUTBOUND BACKUP ---");
			log.info("localHostAddress=" + Network.getComputerHostAddress());
			log.info("routerIP=" + Network.getRouterIP());
			log.info("isBackupEnabled=" + app.getBackup().isBackupEnabled());
			final BackupNotReadyCode backupDisabledCode = app.getBackup().getBackupNotReadyCode();
			if (backupDisabledCode != null) {
				log.info("backupDisabledCode=" + backupDisabledCode);
			}
			log.info("highBandwidthRate=" + config.serviceBackup.highBandwidthRate);
			log.info("lowBandwidthRate=" + config.serviceBackup.lowBandwidthRate);
			log.info("idleThrottleRate=" + config.serviceBackup.backup.idleThrottleRate);
			log.info("activeThrottleRate=" + config.serviceBackup.backup.activeThrottleRate);
			for (BackupSetConfig b : config.serviceBackup.backup.backupSets.values()) {
				log.info("--- BACKUP SET ---");
				log.info("backupSetId=" + b.getId());
				log.info("priority=" + b.priority);
				log.info("backupFrequency=" + b.retentionPolicy.backupFrequency);
				log.info("backupRunWindow=" + b.backupRunWindow);
				log.info("scanInterval=" + b.scanInterval);
				log.info("scanTime=" + b.scanTime);
				log.info("backupOpenFiles=" + b.backupOpenFiles);
			}

			log.info("-------------- END APP --------------");
		}

		log.info("CPVERSION: " + CPVersion.asString());
		log.info("CPGUID = " + app.getMyGuid());
		if (all) {
			app.writeAppLog();
		}
		log.info("*********************** END DUMP " + param + " ****************************");
	}

	private void dumpFiles() {
		log.info("-------------- FILES --------------");
        // Lists the working directory's entries, then goes one level into conf and lib only.
        // listFiles returns null for an unreadable or non-directory path, hence the null checks.
        File[] files = new File(".").listFiles();
        if (files != null) {
        	for (File f : files) {
        		logFile(f);

        		if (f.isDirectory()) {
        			final String name = f.getName();
        			if ("conf".equals(name) || "lib".equals(name)) {
	        			final File[] children = f.listFiles();
	        			if (children != null) {
	        				for (File c : children) {
	        					logFile(c);
	        				}
	        			}
        			}
        		}
        	}
        }
        log.info("-------------- END FILES --------------");
	}

	private void logFile(File f) {
		// Each line gives the path, the size in bytes and the last-modified time. A file that no
		// longer exists reports 0 and the epoch.
		log.info(f + ", " + f.length() + ", " + new Date(f.lastModified()));
	}

    private void dumpVss() {
        // Runs on Windows only, because the script is a batch file run through cmd.
        if (!SystemProperties.isOs(Os.Windows)) {
            return;
        }

        log.info("-------------- VSS --------------");

        final String username = SystemProperties.getOptional("user.name");
        final String os = SystemProperties.getOsDetails();
        final String jvmDetails = SystemProperties.getJvmDetails();

        // Touch the Shadow Copy service first; failures are ignored
        try {
            // Only the side effect of this call matters, and its boolean is discarded.
            VolumeShadowService.getInstance().isAvailable();
        } catch (Throwable ignore) {
        }

        // The script path is relative, so it resolves against the working directory. OS details,
        // JVM details and the user name are passed as its three arguments.
        final String[] cmd = Arrays.asList(
                "cmd",
                "/C",
                "bin\\vss.bat",
                os,
                jvmDetails,
                username).toArray(new String[0]);
        try {
            final StringBuilder outBuf = new StringBuilder();
            final StringBuilder errBuf = new StringBuilder();
            final SystemCommandRunner runner = new SystemCommandRunner(cmd, false).stdErr(errBuf).stdOut(outBuf);
            runner.start();
            // The buffers are read right after start returns, and stderr is logged only when it is
            // non-empty.
            log.info("== VSS ==\n" + outBuf.toString());
            if (errBuf.length() > 0) {
                log.info("== VSS ERROR ==\n" + errBuf.toString());
            }
        } catch (Throwable e) {
            // Any failure, including errors, is logged as a warning with the full command line and
            // not rethrown, so the rest of the dump still runs.
            DebugException d = new DebugException("Exception running vss dump cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }

        log.info("-------------- END VSS --------------");
    }
}
