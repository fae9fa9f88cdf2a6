/*
 * Puts a version string into the CommandResult: the current version when there are no arguments,
 * or args[0] parsed as a long and formatted by CPVersion.asString.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;

public class VersionCommand extends ACommonCommand {

    public VersionCommand() {
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        try {
            if (args.length > 0) {
                // Non-numeric or out-of-range text throws NumberFormatException, which the catch
                // turns into a usage error instead of letting it escape execute.
                final long version = Long.valueOf(args[0]);
                result.setResult(CPVersion.asString(version));
            } else {
                result.setResult(CPVersion.asString());
            }
        } catch (NumberFormatException e) {
            result.setUsageError();
        }
    }

    /**
     * Standalone check that builds a CommandInfo and CommandResult by hand, falls back to a sample
     * numeric argument, and prints the result, the usage text on a usage error, or the error
     * otherwise.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            args = new String[] { "1244688987125" };
        }
        final CommandInfo ci = new CommandInfo("version");
        final CommandResult cr = new CommandResult(ci, args);
        new VersionCommand().execute(cr, args);
        if (cr.isSuccess()) {
            System.out.println(cr.getResult());
        } else {
            if (cr.getError().equals(CPErrors.Command.USAGE)) {
                System.out.println(cr.getCommandUsage());
            } else {
                System.out.println("ERROR: " + cr.getError().toString());
            }
        }
    }
}
