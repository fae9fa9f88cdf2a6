/*
 * Sets a system property through SystemProperties.setProperty, using the first argument as the
 * name and the second as the value; a usage error is reported when fewer than two are given or
 * either one fails LangUtils.hasValue.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class PropertySetCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Checked before indexing, so a short array yields a usage error instead of an
        // ArrayIndexOutOfBoundsException.
        if (args.length < 2) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        String name = args[0];
        String value = args[1];
        if (LangUtils.hasValue(name) && LangUtils.hasValue(value)) {
            if (!LangUtils.hasValue(name)) {
                result.setError(CPErrors.Command.USAGE);
                return;
            }

            SystemProperties.setProperty(name, value);
        } else {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
    }
}
