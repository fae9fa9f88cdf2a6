/*
 * Clears a system property through SystemProperties by setting it to null, and takes exactly one
 * non-empty name argument.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class PropertyRemoveCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Any other argument count, or a name with no value, ends the command with a usage error.
        if (args.length != 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        String name = args[0];
        if (!LangUtils.hasValue(name)) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // Trimming lets a padded name reach the same property.
        SystemProperties.setProperty(name.trim(), null);
    }
}
