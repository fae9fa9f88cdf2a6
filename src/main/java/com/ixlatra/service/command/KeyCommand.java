/*
 * Handles a key subcommand named by the first argument, and uses show when no argument is given.
 * Show and export work on the key held by the computer unique id and return right away. Create,
 * generate, import and private pick a key type plus either a custom key or a password, then hand
 * both to the peer in one sendSecurityKeyType call at the end. An unknown subcommand, or one
 * missing its second argument, ends in a usage error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ComputerUniqueId;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class KeyCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(KeyCommand.class.getName());

    /**
     * Subcommand names, matched against the first argument without regard to case.
     */
    public interface KeyParams {
        public static final String CREATE = "create";
        public static final String GENERATE = "generate";
        public static final String IMPORT = "import";
        public static final String EXPORT = "export";
        public static final String SHOW = "show";
        public static final String PRIVATE = "private";
    }

    public void execute(CommandResult result, String... args) throws Exception {
        final ComputerUniqueId guid = app.getComputerUniqueId();

        // With no arguments the command falls back to show, so a bare call only reads the key and
        // never changes it.
        final String param = (args.length > 0 ? args[0] : KeyParams.SHOW);

        SecurityKeyType dataKeyType = null;
        DataKey customDataKey = null;
        String secureDataKeyPassword = null;

        if (param.equalsIgnoreCase(KeyParams.SHOW)) {
            dataKeyType = guid.getSecurityKeyType();
            final DataKey dataKey = guid.getDataKey();
            // the key itself is returned in the result, never written to the log
            log.info("SecurityKey (" + dataKeyType.name() + ") shown, present=" + (dataKey != null));
            result.setResult(dataKey);
            return;
        } else if (param.equalsIgnoreCase(KeyParams.CREATE) && args.length > 1) {
            // Create needs the key text as a second argument; without it the chain falls through
            // to the usage error at the end.
            dataKeyType = SecurityKeyType.CustomKey;
            customDataKey = new DataKey(args[1]);
        } else if (param.equalsIgnoreCase(KeyParams.GENERATE)) {
            dataKeyType = SecurityKeyType.CustomKey;
            customDataKey = new DataKey();
        } else if (param.equalsIgnoreCase(KeyParams.IMPORT) && args.length > 1) {
            try {
                // The second argument is a file path, and the whole file content, read as text,
                // becomes the custom key.
                final byte[] bytes = FileUtility.readBytes(args[1]);
                // A null result or an empty file gives a system error, and nothing is sent to the
                // peer.
                if (bytes == null || bytes.length <= 0) {
                    result.setSystemError();
                    return;
                } else {
                    dataKeyType = SecurityKeyType.CustomKey;
                    customDataKey = new DataKey(new String(bytes));
                }
            } catch (Throwable e) {
                // Any failure while reading is caught here, including runtime errors, so import
                // reports a system error instead of throwing.
                log.warn("Unable to import key from " + args[1] + ", " + e.getMessage(), e);
                result.setSystemError();
                return;
            }
        } else if (param.equalsIgnoreCase(KeyParams.EXPORT) && args.length > 1) {
            final DataKey dataKey = guid.getDataKey();
            // The encoded key text is written only when a key is present; otherwise the result is
            // a system error. Either way export returns before the send step.
            if (guid.isDataKey()) {
                try {
                    FileUtility.writeBytes(args[1], dataKey.encode().getBytes());
                } catch (Throwable e) {
                    log.warn("Unable to export key to " + args[1] + ", " + e.getMessage(), e);
                    result.setSystemError();
                }
            } else {
                result.setSystemError();
            }
            return;
        } else if (param.equalsIgnoreCase(KeyParams.PRIVATE) && args.length > 1) {
            // Private selects the password type, so the password goes to the peer and no custom
            // key is passed.
            dataKeyType = SecurityKeyType.PrivatePassword;
            secureDataKeyPassword = args[1];
        } else {
            result.setUsageError();
            return;
        }

        if (dataKeyType != null) {
            // Only the type and whether a new key is included are logged, which keeps the key and
            // password out of the log.
            log.info("Send SecurityKeyType to CPC, type=" + dataKeyType.name() + ", newKey=" + (customDataKey != null));
            app.getPeer().sendSecurityKeyType(dataKeyType, secureDataKeyPassword, customDataKey, null);
        } else {
            result.setUsageError();
        }
    }
}
