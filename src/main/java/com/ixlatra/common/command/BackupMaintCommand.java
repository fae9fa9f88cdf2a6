/*
 * Requests archive maintenance for the resolved backup entity. A client side runs maintainArchive
 * directly, and only while connected. A server side first applies optional flags read from args[3]
 * onward, storing each to the archive properties as soon as it is read. It then queues a
 * maintenance job with the maintenance manager. Failures on the server path are logged as warnings
 * and not rethrown.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupMaintCommand extends ACommonCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupMaintCommand.class.getName());

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		BackupEntity be = getBackupEntity(args);
        if (be != null) {
            if (be.isBackupClient()) {
                // A disconnected client gets only a warning and no maintenance.
                BackupClient target = (BackupClient) be;
                if (target.isConnected()) {
                    target.maintainArchive(false);
                } else {
                    log.warn("BackupTarget NOT CONNECTED running backup.maint," + be);
                }
            } else {
                BackupServer source = (BackupServer) be;
                boolean required = false;
                DataKeyInfo dataKeyInfo = null;
                // Any exception here, including a ClassCastException from the server-properties
                // cast, skips addMaintJob. Flags already stored stay stored.
                try {
                    // Optional positions nest, so each is read only when all earlier ones exist.
                    // The order is [3] verifySourceLength, [4] verifyRestore, [5] required, [6]
                    // resetReduceState, [7] data key as TYPE=info. For example,
                    // {"false","1","2","false","false","true"} only sets required to true.
                    if (args.length >= 4) {
                        boolean verifySourceLength = Boolean.parseBoolean(args[3]);
                        if (verifySourceLength) {
                            log.info("backup.maint Setting verifySourceLength to true. " + be);
                            BackupArchiveProperties props = source.getManifestMgr().getProperties();
                            props.setVerifySourceLength(true).store();
                        }
                        if (args.length >= 5) {
                            boolean verifyRestore = Boolean.parseBoolean(args[4]);
                            if (verifyRestore) {
                                log.info("backup.maint Setting verifyRestore to true. " + be);
                                BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                ((BackupServerProperties) props).setVerifyRestore(true)
                                        .store();
                            }
                            if (args.length >= 6) {
                                required = Boolean.parseBoolean(args[5]);
                                if (required) {
                                    log.info("backup.maint Required is true. " + be);
                                }
                                if (args.length >= 7) {
                                    boolean resetReduceState = Boolean.parseBoolean(args[6]);
                                    if (resetReduceState) {
                                        // Maintenance is stopped and given one second before the
                                        // reduce state is rewritten as OFF, and it is not
                                        // restarted here.
                                        app.getBackup().getMaintenanceManager().stop();
                                        Thread.sleep(1000);
                                        log.info("backup.maint Resetting reduce state. " + be);
                                        BackupArchiveProperties props = source.getManifestMgr().getProperties();
                                        props.setReduceState(BackupArchiveProperties.ReduceState.OFF)
                                                .store();
                                    }
                                    if (args.length >= 8) {
                                        dataKeyInfo = getDataKeyInfo(args[7]);
                                        log.info("backup.maint Specifying dataKeyInfo=" + dataKeyInfo);
                                    }
                                }
                            }
                        }
                    }
                    // The two true arguments are constant on this path. required and dataKeyInfo
                    // stay false and null when not supplied.
                    app.getBackup().getMaintenanceManager().addMaintJob(be.getSourceId(), be.getTargetId(), true, true, required, dataKeyInfo);
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception running maint " + e + ", " + source, e);
					log.warn(d.getMessage(), d);
                }
            }
        }
	}

	/**
	 * Splits only on the first '=', so "TYPE=a=b" gives info "a=b". Returns null when there is no
	 * '=' or when the name is not a SecurityKeyType constant, and that null is then passed to
	 * addMaintJob.
	 */
	private static DataKeyInfo getDataKeyInfo(String arg) {
		String[] params = arg.split("=", 2);
		if (params.length == 2) {
			try {
				SecurityKeyType type = SecurityKeyType.valueOf(params[0]);
				String info = params[1];
				return new DataKeyInfo(type, info);
			} catch (Exception e) {
				log.warn("Invalid security key type! " + e);
				return null;
			}
		}
		return null;
	}
}
