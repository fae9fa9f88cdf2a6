package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * A message between the service and its UI (desktop, console).
 */
public interface IServiceMessage extends ISessionMessage {
}
