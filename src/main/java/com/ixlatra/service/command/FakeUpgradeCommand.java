/*
 * Runs an UpgradeFaker for the app on the calling thread and sets nothing on the result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.upgrade.UpgradeFaker;

public class FakeUpgradeCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        new UpgradeFaker(app).run();

    }
}
