/*
 * Forces listeners to redraw by calling notifyUpdate on one chosen model. The first argument picks
 * the model, and computer, user, stats and set also need a numeric id. A lookup that finds nothing
 * refreshes and logs nothing.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class RefreshCommand implements IDesktopCommand {

    private static final Logger log = LoggerFactory.getLogger(RefreshCommand.class.getName());

    @Override
    public void init(IBackupApp app) {
    }

    public RefreshCommand() {
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Set before any checks. CommandDialog still stays open when the result is an error, so a
        // usage error remains visible.
        result.setCloseCommandUI(true);
        if (args.length < 1) {
            result.setUsageError();
            return;
        }
        AppModel appModel = AppModel.getInstance();

        // A subcommand that needs an id but has none matches no branch, so "refresh computer"
        // alone does nothing and reports no error.
        if (args[0].equalsIgnoreCase("computer") && (args.length > 1)) {
            long guid = getId(args[1]);
            ComputerModel model = appModel.getSocial().getComputers().getComputer(guid);
            notify(model);
        } else if (args[0].equalsIgnoreCase("user") && (args.length > 1)) {
            long id = getId(args[1]);
            // The id is tried as a user id first; if no user matches, it is treated as a computer
            // guid and that computer's user is refreshed.
            UserModel u = appModel.getSocial().getUsers().getUser((int) id);
            if (u == null) {
                ComputerModel c = appModel.getSocial().getComputers().getComputer(id);
                if (c != null) {
                    u = appModel.getSocial().getUsers().getUser(c.getUserId());
                }
            }
            notify(u);
        } else if (args[0].equalsIgnoreCase("config")) {
            notify(appModel.getConfigModel());
        } else if (args[0].equalsIgnoreCase("stats") && (args.length > 1)) {
            long guid = getId(args[1]);
            // Both the source and target backup stats for the guid are refreshed, each only when
            // it exists.
            BackupStatsModel ss = appModel.getBackupStats().getSourceBackupStats(guid);
            notify(ss);
            BackupStatsModel ts = appModel.getBackupStats().getTargetBackupStats(guid);
            notify(ts);
        } else if (args[0].equalsIgnoreCase("license")) {
            notify(appModel.getLicenseModel());
        } else if (args[0].equalsIgnoreCase("system")) {
            notify(appModel.getSystem());
        } else if (args[0].equalsIgnoreCase("computers")) {
            notify(appModel.getSocial().getComputers());
        } else if (args[0].equalsIgnoreCase("users")) {
            notify(appModel.getSocial().getUsers());
        } else if (args[0].equalsIgnoreCase("social")) {
            notify(appModel.getSocial());
        } else if (args[0].equalsIgnoreCase("set") && (args.length > 1)) {
            long id = getId(args[1]);
            notify(appModel.getConfigModel().getBackupSet(id));
        }
    }

    /**
     * A non-numeric id such as "abc" raises CommandUsageException instead of a
     * NumberFormatException.
     */
    private static long getId(String arg) throws CommandUsageException {
        try {
            return Long.parseLong(arg);
        } catch (NumberFormatException e) {
            throw new CommandUsageException();
        }
    }

    /**
     * Null models are skipped, so an unknown id or a missing model leads to no notification and no
     * log line.
     */
    private static void notify(Model model) {
        if (model != null) {
            model.notifyUpdate();
            log.info("REFRESH " + model);
        }
    }
}
