/*
 * Endpoint given as host address, port, and their combined address text.
 */
package com.renrilin.messaging;

public interface ILocation {
    String getAddress();

    int getPort();

    String getFullAddress();
}
