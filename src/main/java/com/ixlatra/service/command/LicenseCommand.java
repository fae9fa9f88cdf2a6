/*
 * Applies a development license file to the local model, and only in a development environment;
 * elsewhere it returns without setting a result. With no argument it returns the current license.
 * With one argument it loads that license file and, if the file is valid, installs its keys,
 * license, password and login key, then notifies the backup controller and the UI.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.model.LocalLicenseModel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class LicenseCommand extends AServiceCommand {

    public void execute(CommandResult result, String... args) throws Exception {
        if (!SystemProperties.isDevEnv()) {
            return;
        }

        if (args.length < 1) {
            result.setResult(app.getModel().getLicense());
            return;
        }

        if (!SystemProperties.isDevEnv()) {
            result.setUsageError();
            return;
        }

        // A license file value must be set in the configuration; without it the command stops with
        // a system error and explanatory text.
        if (!LangUtils.hasValue(app.getConfig().licenseFile.getValue())) {
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult("Only available for dev configurations 50-59.");
            return;
        }

        // For example, the argument 50 resolves to the path conf/license/50.license.
        final String licenseFilename = "conf/license/" + args[0] + ".license";
        final LocalLicenseModel dm = LocalLicenseModel.load(licenseFilename);
        if (dm == null || !dm.isValid()) {
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult("Dev license file not found.");
            return;
        }

        // Keys from the file are applied only when no data key exists yet, so an existing key is
        // never replaced.
        if (app.getComputerUniqueId().getDataKey() == null) {
            app.getComputerUniqueId().setKeys(dm.getSecurityKeyType(), dm.getDataKey(), dm.getSecureDataKey());
        }
        app.getModel().setLicense(dm.getLicense(), true);
        app.getModel().setPassword(dm.getPassword());
        app.getModel().save();
        app.getModel().saveLoginKey(dm.getLoginKey());
        app.getBackupController().licenseChanged();
        app.getUI().sendComputerLicense(true);

        // The result holds the license read back from the model after the update.
        result.setResult(app.getModel().getLicense());
    }
}
