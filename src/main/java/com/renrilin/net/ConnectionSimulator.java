/*
 * Contract for turning a request string into a response string.
 */
package com.renrilin.net;

public interface ConnectionSimulator {
    public String handleRequest(String request);
}
