/*
 * Declares the service's remote command names as string constants, each tagged with metadata
 * through annotations. @RemoteCommand names the implementing class as a fully qualified string and
 * carries a visible flag and optional aliases; @CommandUsage gives argument syntax and
 * @CommandDescription a short help text. Extending CommonCommand puts these names in one type with
 * the shared ones. As interface fields the constants are implicitly public static final, and
 * because the impl values are plain strings, the compiler does not check that the named classes
 * exist.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

public interface ServiceCommand extends CommonCommand {
    /**
     * The constant value is the command word, usually dotted or camel case, while the field name
     * is its upper-case, underscored form; usage text starts with the command word followed by
     * bracketed arguments.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.AlertAddCommand")
    @CommandUsage("alert.add [guid] [title] [message]")
    public String ALERT_ADD = "alert.add";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.AlertRemoveCommand")
    @CommandUsage("alert.remove [guid]")
    public String ALERT_REMOVE = "alert.remove";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.AutoIdleCommand")
    @CommandDescription("Revert back to auto idle. Auto detect when user is idle or active.")
    public String AUTO_IDLE = "auto.idle";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupCapacityCheckCommand")
    public String BACKUP_CAPACITY_CHECK = "backupCapacityCheck";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupFlushPendingCommand")
    @CommandDescription("Flush the schedules files now.")
    public String BACKUP_FLUSH_PENDING = "backup.flushPending";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupReplaceCommand")
    @CommandUsage("backup.replace [targetGuid]")
    public String BACKUP_REPLACE = "backup.replace";

    @RemoteCommand(impl = "com.ixlatra.service.command.BackupScanCommand", visible = true, aliases = { "scan" })
    @CommandUsage("backup.scan [checkForDeletesAndMetadata] [backupSetId]")
    @CommandDescription("Scan the selected back up paths for changed files.")
    public String BACKUP_SCAN = "backup.scan";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupSelectCommand")
    public String BACKUP_SELECT = "backup.select";

    /**
     * The usage text is joined at compile time from constant pieces, as annotation values must be
     * constant expressions; semicolons separate the subcommands, as in DATA_KEY.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.BackupSetCommand", aliases = { "set" })
    @CommandUsage("backupSet create name; " + " backupSet show [id]; " + " backupSet update id name=value; " + " backupSet delete id")
    @CommandDescription("Manage backup sets.")
    public String BACKUP_SET = "backup.set";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupStatusCommand")
    @CommandUsage("backup.status [SEVERE | WARNING | SAFE]")
    public String BACKUP_STATUS = "backup.status";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.BackupValidateCommand")
    @CommandUsage("backup.validate [destinationGuid]")
    @CommandDescription("Validate all or a given destination.")
    public String BACKUP_VALIDATE = "backup.validate";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.CleanCommand")
    @CommandUsage("clean [all | app | backup | logs]")
    public String CLEAN = "clean";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.DataKeyCommand")
    @CommandUsage("dataKey clean; " + "dataKey create [dataKey password]; " + "dataKey show [dataKey | secureDataKey password]")
    public String DATA_KEY = "dataKey";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.DeauthorizeCommand")
    @CommandDescription("Deauthorize the computer. This completely disables the backup service and requires login to resume.")
    public String DEAUTHORIZE = "deauthorize";

    /**
     * The usage list names the same thirteen words as DumpCommand.DumpParams, while impl points to
     * a class in the service command package rather than to DumpCommand in this package.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.DumpCommand")
    @CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
    @CommandDescription("Dump important system information to the logs to help support.")
    public String DUMP = "dump";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.FakeDownloadCommand")
    public String FAKE_DOWNLOAD = "fake.download";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.FakeUpgradeCommand")
    public String FAKE_UPGRADE = "fake.upgrade";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ForceIdleCommand")
    @CommandDescription("Force the backup service to consider the user idle.")
    public String FORCE_IDLE = "force.idle";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.GetLogsCommand")
    @CommandDescription("Get client log files for support.")
    public String GET_LOGS = "getlogs";

    /**
     * Each bracketed word is a separate optional argument, and the description explains how new
     * and deactivate combine with an explicit guid.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.GuidCommand")
    @CommandUsage("guid [guid] [new] [deactivate]")
    @CommandDescription("Change the global unique identifier for this computer. If 'deactivate' is specified then this computer will be deactivated before the identity reassignment. If 'new' is specified than a random generated guid will be used. You can also provide an existing guid. No arguments will show your current guid.")
    public String GUID = "guid";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.HelpCommand")
    @CommandDescription("Show a list of available commands.")
    public String HELP = "help";

    /**
     * Separates subcommands with newlines instead of semicolons, so the usage text prints one
     * subcommand per line.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.KeyCommand")
    @CommandUsage("key show\n" + " key private [password]\n" + " key create [passphrase]\n" + " key generate\n" + " key import [file]\n"
            + " key export [file]")
    public String KEY = "key";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.LicenseCommand", aliases = { "lic" })
    @CommandUsage("license free|plus")
    public String LICENSE = "license";

    /**
     * The usage shows 1440 minutes, that is 24 hours, as the default pause length; pause works as
     * a short alias.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.PauseSystemCommand", aliases = { "pause" })
    @CommandUsage("pause.system [durationInMinutes=1440]")
    @CommandDescription("Disable the backup service")
    public String PAUSE_SYSTEM = "pause.system";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.PauseTargetCommand")
    @CommandUsage("pause.target [guid] [minutes]")
    @CommandDescription("Pause backup to a given target")
    public String PAUSE_TARGET = "pause.target";

    /**
     * Two-letter aliases such as ra and rz give short forms for these rarely typed commands.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ReconnectAuthorityCommand", aliases = { "ra" })
    public String RECONNECT_AUTHORITY = "reconnectAuthority";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ReauthorizeCommand", aliases = { "rz" })
    @CommandDescription("Reauthorize with the server.")
    public String REAUTHORIZE = "reauthorize";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ResetAuthorityCommand")
    public String RESET_AUTHORITY = "resetAuthority";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.RestartCommand")
    @CommandDescription("Restart the backup service.")
    public String RESTART = "restart";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ResumeSystemCommand", aliases = { "resume" })
    @CommandDescription("Enable the backup service.")
    public String RESUME_SYSTEM = "resume.system";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SafetyConnectCheckCommand")
    public String SAFETY_CONNECT_CHECK = "safetyConnectCheck";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SendLogCommand")
    @CommandUsage("send.log [logName]")
    @CommandDescription("Send log files to the server.")
    public String SEND_LOG = "send.log";

    /**
     * Has two aliases, so shutdown, stop and exit all name this one entry.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ShutdownCommand", aliases = { "stop", "exit" })
    @CommandDescription("Shutdown the service.")
    public String SHUTDOWN = "shutdown";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SleepCommand")
    @CommandUsage("sleep [reset] [minutes]")
    @CommandDescription("Reset system sleep tracking.")
    public String SLEEP = "sleep";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.StartConnectionDiscoveryCommand")
    public String START_CONNECTION_DISCOVERY = "startConnectionDiscovery";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.TrayCommand")
    @CommandUsage("tray [app|stats|login|command]")
    @CommandDescription("Used to test mac and win tray communication with CPS.")
    public String TRAY = "tray";
}
