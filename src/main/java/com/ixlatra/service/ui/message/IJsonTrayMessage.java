package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * A message between the service and a tray that reads JSON text.
 */
public interface IJsonTrayMessage extends ISessionMessage {
}
