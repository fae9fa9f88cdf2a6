/*
 * Base class for commands that run against a client backup app. init stores the app, and
 * subclasses then look up a backup entity from string arguments. The string form parses a flag and
 * two ids and passes them to the boolean overload, which picks the client or server lookup. init
 * must run first, or every lookup returns null.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IClientBackupApp;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IClientBackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Arrays;

public abstract class ClientBackupCommand implements ICommand {

    private static final Logger log = LoggerFactory.getLogger(ClientBackupCommand.class);

    protected IClientBackupApp clientBackupApp;

    @Override
    public void init(IBackupApp backupApp) {
        // The cast throws ClassCastException when the app is not an IClientBackupApp.
        this.clientBackupApp = (IClientBackupApp) backupApp;
    }

    /**
     * @param args
     * -- args[0] target boolean
     * -- args[1] backupSourceGuid long
     * -- args[2] backupTargetGuid long
     */
    protected final IBackupEntity<?> getBackupEntity(String[] args) {
        if (args.length >= 3) {
            // -- backup target
            boolean target = Boolean.parseBoolean(args[0]);
            // Non-numeric ids throw NumberFormatException, which is not caught here.
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            IBackupEntity<?> be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            }
            log.info("BackupEntity NOT FOUND running " + this + "! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }
        return null;
    }

    protected IBackupEntity<?> getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        if (clientBackupApp == null) {
            return null;
        }
        // For example, target true with ids 5 and 7 calls getBackupClient(5, 7), and false calls
        // getBackupServer(5, 7).
        return target ? clientBackupApp.getBackup().getBackupClient(sourceGuid, targetGuid) : clientBackupApp.getBackup().getBackupServer(sourceGuid, targetGuid);
    }

    protected IClientBackupServer getBackupSource(long sourceGuid, long targetGuid) {
        if (clientBackupApp == null) {
            return null;
        }
        return clientBackupApp.getBackup().getBackupServer(sourceGuid, targetGuid);
    }
}
