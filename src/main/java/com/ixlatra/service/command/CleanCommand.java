/*
 * Tears down the backup controller and deauthorizes the peer, then chooses what to delete from the
 * first argument: app, logs, backup or all. Without an argument it defaults to all in a dev
 * environment and to app otherwise. Each deletion goes through deleteFile, which catches
 * exceptions from the delete and logs and prints the outcome, so one failed delete does not stop
 * the rest. The service is then flagged as cleaning and stopped.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Deletes app, log and/or backup files, then stops the service.
 */
public class CleanCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(CleanCommand.class.getName());

    public static interface CleanParams {

        String ALL = "all";
        String APP = "app";
        String BACKUP = "backup";
        String LOGS = "logs";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        String param = (args.length > 0) ? args[0] : null;

        // tear down the backup controller and the peer
        if (app.getBackupController() != null && app.getBackupController().isSetUp()) {
            app.getBackupController().tearDown();
        }
        if (app.getPeer() !=null)
        {
            app.getPeer().deauthorize();
        }
        ServiceConfig config = app.getConfig();
        if (LangUtils.hasValue(param)) {
            // keep the given param
        } else if (SystemProperties.isDevEnv()) {
            param = CleanParams.ALL;
        } else {
            param = CleanParams.APP;
        }

        // An unrecognised value leaves every flag false, so nothing is deleted, but the service
        // still stops.
        boolean backup = CleanParams.BACKUP.equalsIgnoreCase(param);
        boolean all = CleanParams.ALL.equalsIgnoreCase(param);
        // "all" turns on app and log deletion as well; it adds backup manifests only in a dev
        // environment.
        boolean lApp = CleanParams.APP.equalsIgnoreCase(param) || all;
        boolean logs = CleanParams.LOGS.equalsIgnoreCase(param) || all;

        // DELETE APP FILES
        if (lApp) {
            app.getComputerUniqueId().clean(all);
        }
        if (lApp) {
            deleteFile(CpsFolders.getLoginKeyFile());
        }
        if (lApp) {
            deleteFile(CpsFolders.getModelFile());
        }
        if (lApp) {
            deleteFile(CpsFolders.getFileCopierFile());
        }
        if (lApp) {
            deleteFile(config.getConfigXmlFile());
        }
        if (lApp) {
            app.configureStartMenu(false);
        }
        if (lApp) { // reset the backup set scan stats
            BackupController bc = app.getBackupController();
            if (bc != null) {
                bc.getBackupSetsManager().resetScanStats();
            }
        }

        // DELETE LOGS
        if (logs) {
            String filename = config.serviceLog.getPattern();
            File file = new File(filename);
            // Takes the files in the log pattern's parent folder whose names contain ".log" after
            // the first character; for example, "service.log.1" matches but ".log" does not.
            File[] files = file.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.indexOf(".log") > 0;
                }
            });
            for (File f : files) {
                deleteFile(f);
            }
        }

        // DELETE BACKUP FILES
        if (backup || (all && SystemProperties.isDevEnv())) {
            deleteFile(config.serviceBackup.backup.manifestPath.getValue());
        }
        // The cache is deleted by both backup and app cleans, while the manifest is deleted only
        // for backup or a dev-environment all.
        if (backup || lApp) {
            deleteFile(config.serviceBackup.backup.cachePath.getValue());
        }

        log.info("Exiting via service command");
        CPService.cleaning();
        CPService.stop();
    }

    /**
     * Empty or missing names are skipped without any log line.
     */
    private void deleteFile(String filename) {
        if (LangUtils.hasValue(filename)) {
            deleteFile(new File(filename));
        }
    }

    /**
     * A false return from FileUtility.deleteAll and a caught exception both end in a FAILED line
     * on the log and on standard output.
     */
    protected void deleteFile(File file) {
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

}
