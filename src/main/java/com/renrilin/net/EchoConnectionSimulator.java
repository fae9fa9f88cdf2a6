package com.renrilin.net;

/**
 * Just receives and sends back the same request/response message.
 */
public class EchoConnectionSimulator implements ConnectionSimulator {

    /**
     * The response is the very request passed in, so null comes back as null.
     */
    public String handleRequest(String request) {
        return request;
    }

}
