/*
 * Declares the shared commands as annotated string constants that
 * CliExecutor.addCommandsFromInterface finds by reflection. Each field with @Command becomes a
 * CommandInfo keyed by the field's value, with aliases, usage, description and implementation
 * class read from the annotations. Users type the value, not the field name, and the TreeMap is
 * keyed on it. CliExecutor registers these first and then the interface passed to its constructor,
 * so a later field with the same value replaces the entry here. No field here has
 * @CommandPermission, so each gets the default system command permission.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;

/**
 * Interface to provide a common set of commands that are shared across
 * consoles and peers. The naming of the commands should indicate to which
 * software stack they pertain.
 * 
 * <i>Note</i>: Only topical public static final Strings, please.
 */
public interface CommonCommand {

    /**
     * Prints the version date/time string given a long version number.
     */
    @Command(visible = true, cls = VersionCommand.class)
    @CommandUsage("version [number]")
    @CommandDescription("Print the version date/time string given a long version number.")
    public static final String VERSION = "version";

    /** List available commands. */ 
    @Command(visible = true, cls = HelpCommand.class)
    @CommandDescription("Show a list of available commands.")
    public static final String HELP = "help";

    /** Performs shutdown of the service. */
    @Command(visible = true, cls = ShutdownCommand.class, aliases = { "stop", "exit" })
    @CommandDescription("Shutdown the service.")
    public static final String SHUTDOWN = "shutdown";
    /**
     * Has no annotation, so it is not registered on its own. Typing exit reaches shutdown only
     * because SHUTDOWN lists "exit" as an alias, and a later alias or command with the same key
     * would replace that mapping.
     */
    public static final String EXIT = "exit";

    /** Controls logging levels. */
    @Command(visible = true, cls = LogCommand.class)
    @CommandUsage("log [category] [level]")
    @CommandDescription("Control logging levels.")
    public static final String LOG = "log";

    /**
     * Disconnects all or the given computer.
     */
    @Command(visible = true, cls = DisconnectCommand.class)
    @CommandUsage("disconnect [guid]")
    @CommandDescription("Disconnect all or the given computer.")
    public static final String DISCONNECT = "disconnect";

    /**
     * Reconnects all or the given computer.
     */
    @Command(visible = true, cls = ReconnectCommand.class)
    @CommandUsage("reconnect [guid]")
    @CommandDescription("Reconnect all or the given computer.")
    public static final String RECONNECT = "reconnect";

    /**
     * Shows the current time and allows setting of an absolute or offset time.
     */
    @Command(visible = false, cls = TimeCommand.class)
    @CommandUsage("time show                 returns the current time now \n" +
                  "time reset|now            resets the time to the system time clock \n" +
                  "time yyyy/mm/dd [hh:ss]   sets an absolute time that will not change \n" +
                  "time 30 minutes           sets an offset time) \n" +
                  "time -3 hours             sets an offset time) \n" +
                  "time 2 days               sets an offset time  \n" +
                  "time 1 week               sets an offset time  \n" +
                  "time 6 months             sets an offset time  \n" +
                  "time 3 years              sets an offset time  \n")
    @CommandDescription(
            "Shows the current time and allows setting of an absolute or offset time.\n" +
            "The time change commands will not work in a production environment.")
    public static final String TIME = "time";

    /** Dump internal state to system log files. */
    @Command(visible = true, cls = DumpCommand.class)
    @CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
    @CommandDescription("Dump important system information to the logs to help support.")
    public static final String DUMP = "dump";

    /** Show system properties. */
    @Command(visible = false, cls = PropertyShowCommand.class)
    @CommandUsage("prop.show [all] [filter]")
    @CommandDescription("Show system properties.")
    public static final String PROPERTY_SHOW = "prop.show";

    /**
     * Hidden, so it is left out of auto-complete and the visible-command list unless the dev
     * environment flag is set. As with each command here, the class is created with newInstance
     * and cast to ICommand on every run, and a failure there becomes a system error.
     */
    @Command(visible = false, cls = PropertyRemoveCommand.class)
    @CommandUsage("prop.remove <name>")
    @CommandDescription("Remove system property.")
    public static final String PROPERTY_REMOVE = "prop.remove";

    /**
     * CliExecutor.run checks the registered name against this constant to keep the arguments out
     * of the log, and aliases map to the same CommandInfo name. Commands are split at commas
     * outside double quotes, so a value containing a comma has to be quoted to stay in one
     * command.
     */
    @Command(visible = false, cls = PropertySetCommand.class)
    @CommandUsage("prop.set <name> <value>")
    @CommandDescription("Set system property.")
    public static final String PROPERTY_SET = "prop.set";

    /** Resets the connection attempts for all peers. */
    @Command(visible = false, cls = ResetConnectAttemptsCommand.class)
    @CommandDescription("Reset the connection attempts for all peers.")
    public static final String RESET_CONNECT_ATTEMPTS = "resetConnectAttempts";

    /** Runs the garbage collector (example: {@link Runtime#gc()}. */
    @Command(visible = false, cls = GarbageCollectCommand.class)
    @CommandDescription("Run the system garbage collector.")
    public static final String GARBAGE_COLLECT = "gc";

    /**
     * Starts the verify manager.
     */
    @Command(visible = false, cls = BackupMaintStartCommand.class)
    @CommandDescription("Start the verify manager.")
    public static final String BACKUP_MAINT_START = "backup.maint.start";

    /**
     * Stops the verify manager.
     */
    @Command(visible = false, cls = BackupMaintStopCommand.class)
    @CommandDescription("Stop the verify manager.")
    public static final String BACKUP_MAINT_STOP = "backup.maint.stop";

    /**
     * Verifies a given backup source computer.
     */
    @Command(visible = false, cls = BackupMaintCommand.class)
    @CommandUsage("backup.maint <target=true|false> <sourceGuid> <targetGuid> [verifySourceLength=false] [verifyRestore=false] [required=false] [resetReduceState=false]")
    @CommandDescription("Verify a given backup source computer.")
    public static final String BACKUP_MAINT = "backup.maint";

    /**
     * Repairs the file manifest.
     */
    @Command(visible = false, cls = BackupRepairFileManifestCommand.class)
    @CommandUsage("backup.repairFileManifest <target=true|false> <sourceGuid> <targetGuid>")
    public static final String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";

    /**
     * Wipes the file manifest.
     */
    @Command(visible = false, cls = BackupClearFileManfiestCommand.class)
    @CommandUsage("backup.clearFileManifest <target=true|false> <sourceGuid> <targetGuid>")
    public static final String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";

    /**
     * Checks block manifest validity, optionally deep.
     */
    @Command(visible = false, cls = BackupVerifyBlockManifestCommand.class)
    @CommandUsage("backup.verifyBlockManifest <target=true|false> <sourceGuid> <targetGuid> [deep=false]")
    public static final String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";

    /**
     * Does diagnosis on the block manifest, optionally verifying checksums and dumping to CSV.
     */
    @Command(visible = false, cls = BackupDiagnoseBlockManifestCommand.class)
    @CommandUsage("backup.diagnoseBlockManifest <target=true|false> <sourceGuid> <targetGuid> [verifyChecksums=false] [dumpToCSV=false]")
    public static final String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";

    /**
     * Clears the backup manifest.
     */
    @Command(visible = false, cls = BackupClearManifestCommand.class)
    @CommandUsage("backup.clearManifest <target=true|false> <sourceGuid> <targetGuid>")
    @CommandDescription("Clear the manifest for the given TARGET computer (DATA WILL BE LOST!!).")
    public static final String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";

    /**
     * Has no aliases, so only the exact name reaches it, and the TreeMap lookup is case-sensitive.
     */
    @Command(visible = false, cls = BackupCloseManifestCommand.class)
    @CommandUsage("backup.closeManifest <target=true|false> <sourceGuid> <targetGuid>")
    @CommandDescription("Close the backup manifest files.")
    public static final String BACKUP_CLOSE_MANIFEST = "backup.closeManifest";

    @Command(visible = false, cls = ShowStatsCommand.class)
    @CommandUsage("show.stats [level]")
    public static final String SHOW_STATS = "show.stats";

    /**
     * With neither usage nor description annotation, the usage falls back to the name itself and
     * the description stays null.
     */
    @Command(visible = false, cls = BackupEntityCheckCommand.class)
    public static final String BACKUP_ENTITY_CHECK = "backup.entityCheck";

    /**
     * Arguments arrive split on spaces after the name, e.g. "backup.resetProps true 12 34" gives
     * args ["true","12","34"]. Parsing them is left to the implementation class.
     */
    @Command(visible = false, cls = BackupResetPropsCommand.class)
    @CommandUsage("backup.resetProps <target=true|false> <sourceGuid> <targetGuid>")
    public static final String BACKUP_RESET_PROPS = "backup.resetProps";

    /**
     * A missing argument is not checked at registration; the implementation just sees a shorter
     * args array, and a CommandUsageException it throws becomes a usage error in run.
     */
    @Command(visible = false, cls = BackupDisconnectCommand.class)
    @CommandUsage("backup.disconnect <target=true|false> <sourceGuid> <targetGuid>")
    public static final String BACKUP_DISCONNECT = "backup.disconnect";

    /**
     * Takes the same three arguments as BACKUP_NOT_READY below; the two differ only in the
     * implementation class.
     */
    @Command(visible = false, cls = BackupReadyCommand.class)
    @CommandUsage("backup.ready <target=true|false> <sourceGuid> <targetGuid>")
    public static final String BACKUP_READY = "backup.ready";

    @Command(visible = false, cls = BackupNotReadyCommand.class)
    @CommandUsage("backup.notReady <target=true|false> <sourceGuid> <targetGuid>")
    public static final String BACKUP_NOT_READY = "backup.notReady";

    /**
     * Unlike its neighbours it has no target flag, only the two guids.
     */
    @Command(visible = false, cls = BackupOutOfSpaceCommand.class)
    @CommandUsage("backup.outOfSpace <sourceGuid> <targetGuid>")
    public static final String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";

    /**
     * Also takes just the source and target guids, with no target flag.
     */
    @Command(visible = false, cls = BackupPruneFileHistoriesCommand.class)
    @CommandUsage("backup.pruneFileHistories <sourceGuid> <targetGuid>")
    public static final String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";

    @Command(visible = false, cls = BackupResetWorkQueuesCommand.class)
    @CommandDescription("Reset the backup work queues.")
    public static final String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";
}
