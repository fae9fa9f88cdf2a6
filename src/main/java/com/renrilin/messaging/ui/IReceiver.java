package com.renrilin.messaging.ui;

/**
 * Implemented by non-generic UI receivers.
 */
public interface IReceiver {

}
