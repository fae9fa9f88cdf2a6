/*
 * Sends a deauthorize request to the CPC as a blocking request and, when the CPC gives no answer,
 * deauthorizes locally as a fallback. The constructor builds the request from newGuid and
 * deactivate. finishRun acts only when the response is null and cpcRequired is false: a non-null
 * newGuid switches the identity to that guid and logs the old and resulting guids, and a null
 * newGuid performs a plain deauthorize.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class CPCDeauthorizeBlockingRequestor extends
        BlockingRequester<CPCDeauthorizeRequestMessage, CPCDeauthorizeResponseMessage> {
    private static final Logger log = LoggerFactory.getLogger(CPCDeauthorizeBlockingRequestor.class.getName());

    private final CPService app;
    private final Long newGuid;
    private final boolean cpcRequired;

    public CPCDeauthorizeBlockingRequestor(CPService app, Long newGuid, boolean deactivate, boolean cpcRequired) {
        // The CPC peer is taken at construction time, so the request goes to whichever CPC was
        // current then.
        super(app.getPeer().getCPC(), new CPCDeauthorizeRequestMessage(newGuid, deactivate));
        this.cpcRequired = cpcRequired;
        this.app = app;
        this.newGuid = newGuid;
    }

    @Override
    public void finishRun(CPCDeauthorizeResponseMessage response) {
        if ((response == null) && !cpcRequired) {
            // "fast db nuke"
            if (newGuid != null) { // 'guid' with no CPC response
                // The guid is read before and after the call so the log shows the identity
                // actually in effect once deauthorize returns.
                final long oldGuid = app.getMyGuid();
                app.deauthorize(newGuid.longValue(), false, null, "Command 'guid' "+newGuid);
                final long newestGuid = app.getMyGuid();
                log.info("GUID. Change identity. oldGuid="+oldGuid+", newGuid="+newestGuid);
            }
            else { // 'deauthorize' with no CPC response
                app.deauthorize(null, "Command 'deauthorize'");
            }
        } // end if
    } // end finishRun()

}
