/*
 * Handles the backupset command. The first argument picks create, show, update or delete, and the
 * second gives the set id or name. Each action checks the license's backup sets permission, writes
 * any error into the CommandResult and returns whether the config changed. execute then saves the
 * config and sends it to the UI once. Without that permission, show and update still work for the
 * set with id 1, but create and delete are refused.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.HTMLEncoder;
import com.renrilin.utils.LangUtils;

import java.util.List;
import java.util.Properties;

/**
 * Commands:
 *  backupset show
 *  backupset show [id]
 *  backupset delete [id]
 *  backupset update [id] [args]
 *  backupset create [name]
 */
public class BackupSetCommand extends AServiceCommand {

    /**
     * Set through result.setError when the requested id is not in the backup set config.
     */
    public static enum Error {
        NOT_FOUND;
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length < 1) {
            result.setUsageError();
            return;
        }

        // Read once here and passed to each action, so they share one license check.
        boolean auth = app.getModel().getLicense().isAuthorized(C42PermissionBackup.Backup.SETS);
        boolean changed = false;
        String cmd = args[0];

        if (cmd.equalsIgnoreCase("create")) {
            changed = create(auth, result, args);
        } else if (cmd.equalsIgnoreCase("show") ) {
            show(auth, result, args);
        } else if (cmd.equalsIgnoreCase("update")) {
            changed = update(auth, result, args);
        } else if (cmd.equalsIgnoreCase("delete")) {
            changed = delete(auth, result, args);
        } else {
            result.setUsageError();
        }

        // Only create, update and delete can set changed, so show never triggers a save.
        if (changed) {
            app.saveConfig();
            app.getUI().sendConfigResponse(null);
        }
    }

    /**
     * Returns the second argument as a Long, or null when it is missing or not a whole number.
     * Callers treat null as a usage error, except show, which treats it as a request for all sets.
     */
    private Long getId(String[] args) {
        if (args.length < 2) {
            return null;
        }

        try {
            return Long.valueOf(args[1]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean delete(boolean auth, CommandResult result, String[] args) {
        if (!auth) {
            result.setPermissionDeniedError();
            return false;
        }

        Long id = getId(args);
        if (id == null) {
            result.setUsageError();
            return false;
        }

        // Returns true whether or not the map held the id, so the config is saved either way.
        app.getConfig().serviceBackup.backup.backupSets.remove(id);
        return true;
    }

    private boolean update(boolean auth, CommandResult result, String[] args) {
        Long id = getId(args);
        // At least one property argument must follow the id.
        if (id == null || args.length < 3) {
            result.setUsageError();
            return false;
        }

        // without the sets permission only the default backup set (id 1) may be updated
        if (!auth && !id.equals(1L)) {
            result.setPermissionDeniedError();
            return false;
        }

        BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(id);
        if (set == null) {
            result.setError(Error.NOT_FOUND);
            return false;
        }
        boolean changed = false;

        // Properties are parsed from the whole argument array, and each recognised key with a
        // value overwrites one field of the set in memory.
        Properties argProps = AppUtil.getCommandLineProperties(args);
        String value;

        // basic settings
        value = argProps.getProperty("name");
        if (LangUtils.hasValue(value)) {
            set.name.setValue(value);
            changed = true;
        }
        value = argProps.getProperty("backupOpenFiles");
        if (LangUtils.hasValue(value)) {
            // Boolean.valueOf yields false for anything but "true" (ignoring case), so a mistyped
            // value turns the option off.
            set.backupOpenFiles.setValue(Boolean.valueOf(value));
            changed = true;
        }
        value = argProps.getProperty("scanInterval");
        if (LangUtils.hasValue(value)) {
            // A non-numeric value throws NumberFormatException out of execute. By then, earlier
            // fields may already be changed in memory, and the config is not saved.
            set.scanInterval.setValue(Long.valueOf(value));
            changed = true;
        }
        value = argProps.getProperty("scanTime");
        if (LangUtils.hasValue(value)) {
            set.scanTime.setValue(value);
            changed = true;
        }
        value = argProps.getProperty("keepDeleted");
        if (LangUtils.hasValue(value)) {
            set.retentionPolicy.keepDeleted.setValue(Boolean.valueOf(value));
            changed = true;
        }
        value = argProps.getProperty("keepDeletedMinutes");
        if (LangUtils.hasValue(value)) {
            set.retentionPolicy.keepDeletedMinutes.setValue(Integer.valueOf(value));
            changed = true;
        }

        ILicense lic = app.getModel().getLicense();

        // backupFrequency is applied only with the realtime permission; without it, the property
        // is skipped silently.
        boolean allowed = lic.isAuthorized(C42PermissionBackup.Backup.REALTIME);
        if (allowed) {
            value = argProps.getProperty("backupFrequency");
            if ( LangUtils.hasValue(value) ) {
                set.retentionPolicy.backupFrequency.setValue(Long.valueOf(value));
                changed = true;
            }
        }

        // These settings need the advanced settings permission. Without it they are skipped, and
        // if nothing else was given the command ends with a usage error.
        allowed = lic.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (allowed) {
            value = argProps.getProperty("compression");
            if (LangUtils.hasValue(value)) {
                set.compression.setValue(value);
                changed = true;
            }
            value = argProps.getProperty("dataDeDuplication");
            if (LangUtils.hasValue(value)) {
                set.dataDeDuplication.setValue(value);
                changed = true;
            }
            value = argProps.getProperty("encryptionEnabled");
            if (LangUtils.hasValue(value)) {
                set.encryptionEnabled.setValue(Boolean.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("watchFiles");
            if (LangUtils.hasValue(value)) {
                set.watchFiles.setValue(Boolean.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionLastNinetyDaysInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionLastNinetyDaysInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionLastWeekInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionLastWeekInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionLastYearInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionLastYearInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionPrevYearsInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionPrevYearsInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
        }

        // No recognised, permitted property with a value means nothing changed, and this is
        // reported as a usage error.
        if (!changed) {
            result.setUsageError();
        }
        return changed;
    }

    private void show(boolean auth, CommandResult result, String[] args) {
        Long id = getId(args);

        if (id == null) {
            StringBuilder b = new StringBuilder();
            // Lists every set regardless of permission, each as HTML-encoded XML followed by a
            // blank line.
            List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
            for (BackupSetConfig set : sets) {
                String encoded = HTMLEncoder.encode(set.toXmlString());
                b.append(encoded);
                b.append("\n\n");
            }
            result.setResult(b);
        } else {
            // without the sets permission only the default backup set (id 1) may be shown
            if (!auth && !id.equals(1L)) {
                result.setPermissionDeniedError();
                return;
            }
            BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(id);
            if (set == null) {
                result.setError(Error.NOT_FOUND);
            } else {
                String encoded = HTMLEncoder.encode(set.toXmlString());
                result.setResult(encoded);
            }
        }
    }

    private boolean create(boolean auth, CommandResult result, String[] args) {
        try {
            // The name is checked before the permission, so a missing name gives a usage error
            // even when unauthorised.
            if (args.length < 2 || !LangUtils.hasValue(args[1])) {
                result.setUsageError();
                return false;
            }

            if (!auth) {
                result.setPermissionDeniedError();
                return false;
            }

            BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;
            sets.addNewBackupSet(args[1]);
            return true;
        } catch (NumberFormatException e) {
            result.setUsageError();
            return false;
        }
    }

}
