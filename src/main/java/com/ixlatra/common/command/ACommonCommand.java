/*
 * Base for service commands. It holds the app passed to init and resolves a backup entity or
 * server from command arguments. When lookup fails it logs and returns null, so subclasses only
 * need to check for null.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Arrays;

public abstract class ACommonCommand implements ICommand {

	private static final Logger log = LoggerFactory.getLogger(ACommonCommand.class.getName());

    protected IBackupApp app;

    public void init(IBackupApp app) {
        this.app = app;
    }

    /**
     * Expects args as target flag, source guid, target guid, leaving later positions to
     * subclasses. Non-numeric guids throw NumberFormatException, and any flag text other than
     * "true" (case-insensitive) parses as false.
     */
    protected final BackupEntity getBackupEntity(String[] args) {
        if (args.length >= 3) {
            boolean target = Boolean.parseBoolean(args[0]);
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            BackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            }
            log.info("BackupEntity NOT FOUND running " + this + "! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }
        return null;
    }

    protected BackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        // Returns null when init has not been called, so commands run before init resolve nothing.
        if (app == null) {
            return null;
        }
        return app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
    }

    protected BackupServer getBackupSource(long sourceGuid, long targetGuid) {
        if (app == null) {
            return null;
        }
        return app.getBackup().getBackupServer(sourceGuid, targetGuid);
    }
}
