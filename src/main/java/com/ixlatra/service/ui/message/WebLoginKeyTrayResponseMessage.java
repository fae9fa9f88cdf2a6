/*
 * Wraps a web login key, or an error, as a JSON string for a tray client. Every value passed to
 * setValue is stored as a JSON object with success, error and, on success only, webLoginKey
 * fields. Recording an error rebuilds the stored value with a null key. From then on the message
 * reports the error, even if setValue is called again.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;

import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONWriter;

public class WebLoginKeyTrayResponseMessage extends StringMessage implements IJsonTrayMessage, IServiceResponseMessage {

    private static final Logger log = LoggerFactory.getLogger(WebLoginKeyTrayResponseMessage.class.getName());

    private static final long serialVersionUID = 1534763503661398611L;

    private CPErrors.Error error = null;

    @Override
    public void setValue(final String value) {
        super.setValue(toJSONString(value));
    }

    public long getRemoteId() {
        // The serialization id doubles as the remote message id.
        return serialVersionUID;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public IServiceResponseMessage addError(final Enum error, final String... params) {
        this.error = new CPErrors.Error(error, params);
        // Rebuilds the stored JSON now that error is set, so any earlier key is replaced by the
        // error form.
        setValue(null);
        return this;
    }

    public IServiceResponseMessage addError(final CPErrors.Error error) {
        this.error = error;
        setValue(null); // clear existing responses
        return this;
    }

    public boolean isError(final Enum e) {
        return error != null && error.getId().equals(e);
    }

    private String toJSONString(final String key) {
        final StringWriter w = new StringWriter();
        final JSONWriter j = new JSONWriter(w);
        try {
            j.object();
            j.key("success").value(isSuccess());
            // On failure only the error enum constant's name is written; on success the field
            // holds JSON null.
            j.key("error").value((isSuccess() ? null : error.getId().name()));
            if (isSuccess()) {
                j.key("webLoginKey").value(key);
            }
            j.endObject();
        } catch (final JSONException e) {
            log.warn("Unable to build JSON response. " + e.getMessage(), e);
            // If the writer fails, a fixed failure object is returned instead of partial JSON.
            return "{\"success\":false,\"error\":\"SYSTEM\"}";
        } finally {
            IOUtil.close(w);
        }
        return w.toString();
    }
}
