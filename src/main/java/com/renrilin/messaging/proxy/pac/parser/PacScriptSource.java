package com.renrilin.messaging.proxy.pac.parser;

import java.io.IOException;

/**
 * Where the text of a proxy auto-config (PAC) script comes from.
 */
public interface PacScriptSource {
    String getScriptContent() throws IOException;
}
