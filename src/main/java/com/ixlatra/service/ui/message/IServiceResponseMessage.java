package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.messaging.IMessage;

/**
 * A service answer to the UI that can carry errors.
 */
public interface IServiceResponseMessage extends IMessage {
    @SuppressWarnings("rawtypes")
    IServiceResponseMessage addError(Enum error, String... params);

    IServiceResponseMessage addError(CPErrors.Error error);
}
