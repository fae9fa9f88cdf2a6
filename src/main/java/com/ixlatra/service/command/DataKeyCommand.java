/*
 * Handles the create and show subcommands for data keys. Each key is printed as its checksum in
 * parentheses, two spaces, then its encoded form. execute keeps the CommandResult in a field,
 * drops the subcommand from the arguments and passes the rest to create or show, which write
 * output or errors straight into that stored result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataKeyCommand extends AServiceCommand {

    /**
     * Set by execute before either helper runs, since create and show write only through this
     * field and would fail if called first.
     */
    private CommandResult _result;
    public interface SubCommand {
        String CREATE = "create";
        String SHOW = "show";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        _result = result;
        if (args.length < 1) {
            result.setUsageError();
            return;
        }
        final String cmd = args[0];
        // The tail is a view of args after the subcommand, and an empty list is used when there is
        // none, so the helpers can branch on size alone.
        final List<String> params = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : new ArrayList<String>();
        if (SubCommand.CREATE.equalsIgnoreCase(cmd)) {
            create(params);
        } else if (SubCommand.SHOW.equalsIgnoreCase(cmd)) {
            show(params);
        } else {
            result.setUsageError();
        }
    }

    private void show(List<String> params) {
        // One argument is an encoded plain key that is decoded and re-encoded. Two or more are an
        // encoded secure key followed by its password, and any further arguments are ignored.
        if (params.isEmpty()) {
            _result.setUsageError();
        } else if (params.size() == 1) {
            // Plain Text
            final String dataKeyEncoded = params.get(0);
            final DataKey dataKey = new DataKey(dataKeyEncoded);
            _result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
        } else {
            // Secure
            final String secureDataKeyEncoded = params.get(0);
            final String password = params.get(1);
            final SecureDataKey secureDataKey = SecureDataKey.fromProperty(secureDataKeyEncoded);
            final DataKey dataKey = secureDataKey.getDataKey(password);
            // A null key means the password did not unlock the secure key, which is reported as an
            // invalid-password login error.
            if (dataKey != null) {
                _result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
            } else {
                _result.setError(CPErrors.Login.INVALID_PASSWORD);
            }
        }
    }

    private void create(List<String> params) {
        if (params.isEmpty()) { // unsecure dataKey
            final DataKey dataKey = new DataKey();
            _result.setResult("(" + dataKey.getChecksum().toString() + ")  " + dataKey.encode());
        } else if (params.size() == 1) {
            // A single argument is rejected because wrapping a key needs both the encoded key and
            // a password.
            _result.setUsageError();
        } else { // secure dataKey
            final String dataKeyEncoded = params.get(0);
            final String password = params.get(1);
            final DataKey dataKey = new DataKey(dataKeyEncoded);
            // The output uses the secure key's own checksum and its property form, which the
            // two-argument form of show reads back with the same password.
            final SecureDataKey secureDataKey = SecureDataKey.create(dataKey, password);
            _result.setResult("(" + secureDataKey.getChecksum().toString() + ")  " + secureDataKey.toProperty());
        }
    }
}
