/*
 * A response holding a growing list of network names filled through add; fromObject copies the
 * base fields and then appends the other message's names.
 */
package com.ixlatra.service.ui.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a WirelessNetworksRequestMessage with the names (SSIDs) of the wireless networks seen.
 */
public class WirelessNetworksResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 5871320264301917330L;

    private final List<String> networks = new ArrayList<String>();

    public WirelessNetworksResponseMessage() {
    }

    public void add(String network) {
        networks.add(network);
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        WirelessNetworksResponseMessage msg = (WirelessNetworksResponseMessage) o;
        // addAll appends without replacing or deduplicating: a list of [a] filled from [a, b]
        // becomes [a, a, b].
        networks.addAll(msg.networks);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
