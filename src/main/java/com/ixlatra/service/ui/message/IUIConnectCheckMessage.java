package com.ixlatra.service.ui.message;

/**
 * Marks the UI messages that check the link between a UI and the service (status query, status, exiting).
 */
public interface IUIConnectCheckMessage {
}
