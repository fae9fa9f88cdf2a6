/*
 * Turns a Throwable into a short readable message. COM exceptions whose HRESULT matches one of a
 * fixed set of codes get a fixed English phrase, and everything else falls back to the throwable's
 * own message. It keeps no state and is a single static lookup.
 */
package com.renrilin.os.win.com;

import com.jniwrapper.win32.com.ComException;

public class ComUtil {

    /**
     * Only ComException instances are inspected. For any other Throwable, and for a ComException
     * with an unlisted HRESULT, control falls past the switch to the getMessage fallback, which
     * can be null if the throwable carries no message.
     */
    public static String getComExceptionErrorMessage(Throwable e) {
        if (e instanceof ComException) {
            ComException ce = (ComException) e;
            // HRESULTs arrive as signed 32-bit ints, so failure codes appear as negative case
            // labels. Each matched case returns at once, so the order of the cases has no effect.
            switch (ce.getHResult()) {
                case -2147217361:
                    return "invalid method parameters";
                case -2147212532:
                    return "volume not supported";
                case -2147212521:
                    return "maximum number of snapshots reached";
                case -2147212520:
                    return "writer infrastructure";
                case -2147212515:
                    return "volume in use";
                case -2147212543:
                    return "bad state";
                case -2147212538:
                    return "provider veto";
                case -2147212505:
                    return "reboot required";

                case -2147212301:
                    return "writer error: retryable";
                case -2147212302:
                    return "writer error: timeout";
                case -2147212299:
                    return "writer error: recovery failed";
                case -2147212304:
                    return "writer error: inconsistent snapshot";

                case -2147212536:
                    return "Specified shadow copy not found.";
                case -2147023838:
                    return "the service cannot be started, either because it is disabled or because " +
                            "it has no enabled devices associated with it";

                case -2147217385:
                    return "Query was not syntactically valid.";

                case -2147217406:
                    return "Object cannot be found.";

                case -2147217400:
                    return "One of the parameters to the call is not correct";

                case -2147217388:
                    return "Component, such as a provider, failed to initialize for internal reasons.";
                    
                case -2147221008:
                    return "CoInitialize has not been called.";
                    
                case -2147417842:
                    return "The application called an interface that was marshalled for a different thread.";

            }
        }
        // Reached both for non-COM throwables and for unlisted codes, so callers get the raw
        // message rather than a translation.
        return e.getMessage();
    }
}
