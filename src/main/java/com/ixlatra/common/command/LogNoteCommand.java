/*
 * Joins its arguments with spaces, logs them at info level and echoes them in the result. With no
 * arguments it sets a usage error instead.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class LogNoteCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(LogNoteCommand.class);

    public LogNoteCommand() {
        super();
    }

    @Override
    public void execute(final CommandResult result, final String ... args) throws Exception {
        if (args.length == 0) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // Arguments "a" and "b" give "a b".
        final String msg = String.join(" ", args);
        log.info(msg);

        result.setResult("Note logged: " + msg);
    }

}
