/*
 * Builds a JSON reply for the tray and stores it as this message's string value. The reply either
 * lists command results or reports one error. setResults and addError each write a complete JSON
 * object into a StringWriter and store the text with setValue, so whichever runs last decides the
 * value.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;

import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONWriter;

public class CommandTrayResponseMessage extends StringMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = 1982091285943298111L;

    private static final Logger log = LoggerFactory.getLogger(CommandTrayResponseMessage.class.getName());

    @Override
    public long getRemoteId() {
        return 1982091285943298111L;
    }

    /**
     * The top-level success is always true here, while each entry's success and error come from
     * its CommandResult. For one successful result with value 42 and no error, the value becomes
     * {"success":true,"error":null,"results":[{"success":true,"error":null,"result":"42"}]}.
     */
    public void setResults(final List<CommandResult> results) {
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter j = new JSONWriter(w);
            j.object();
            j.key("success").value(true);
            j.key("error").value(null);
            j.key("results").array();

            for (final CommandResult result : results) {
                j.object();
                j.key("success").value(result.isSuccess());
                // The error enum is sent by its name(), and a missing error becomes JSON null.
                j.key("error").value(result.getError() != null ? result.getError().name() : null);
                // String.valueOf turns a null result into the string "null", not JSON null.
                j.key("result").value(String.valueOf(result.getResult()));
                j.endObject();
            }

            j.endArray();
            j.endObject();
        } catch (final JSONException e) {
            log.warn("Unable to build JSON response. " + e.getMessage(), e);
            setValue("{\"success\":false,\"error\":\"SYSTEM\"}");
        } finally {
            IOUtil.close(w);
        }
        setValue(w.toString());
    }

    public void addError(final Enum system) {
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter j = new JSONWriter(w);
            j.object();
            j.key("success").value(false);
            // A null argument throws NullPointerException here. For example, a constant named
            // SYSTEM yields {"success":false,"error":"SYSTEM"}.
            j.key("error").value(system.name());
            j.endObject();
        } catch (final JSONException e) {
            log.warn("Unable to build JSON response. " + e.getMessage(), e);
            setValue("{\"success\":false,\"error\":\"SYSTEM\"}");
        } finally {
            IOUtil.close(w);
        }
        setValue(w.toString());
    }
}
