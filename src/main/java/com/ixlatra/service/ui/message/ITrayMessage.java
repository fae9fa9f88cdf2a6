package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * A message between the service and the tray.
 */
public interface ITrayMessage extends ISessionMessage {
}
