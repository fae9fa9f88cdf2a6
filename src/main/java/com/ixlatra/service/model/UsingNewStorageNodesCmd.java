/*
 * Decides whether an incoming set of target computers brings in a storage server that the existing
 * model does not yet use as a target. execute gathers the guids of storage servers flagged as
 * target in the model. It returns true on the first incoming storage-server target whose guid is
 * not among them. Any exception is logged and yields false.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UsingNewStorageNodesCmd {
    private static final Logger log = Logger.getLogger(UsingNewStorageNodesCmd.class.getName());
    private final SocialNetworkModel existingModel;
    private final Collection<Computer> incomingTargetComputers;

    public UsingNewStorageNodesCmd(SocialNetworkModel existingModel, Collection<Computer> incomingTargetComputers) {
        this.existingModel = existingModel;
        this.incomingTargetComputers = incomingTargetComputers;
    }

    /**
     * @return true if any of the incoming destinations contain new storage servers that I'm not already using
     */
    public boolean execute() {
        try {
            log.info(msg("START"));
            final Set<Long> guidsInUse = getStorageServerGuidsInUse();
            for (Computer c : incomingTargetComputers) {
                if (c.isStorageServer() && c.isTarget()) {
                    final boolean inUse = guidsInUse.contains(c.getGuid());
                    if (!inUse) { // found one
                        log.info("New storage server being used. " + c);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            log.warn(msg("Exception getting new storage servers! " + e), e);
        } finally {
            log.info(msg("DONE"));
        }
        return false;
    }

    private Set<Long> getStorageServerGuidsInUse() {
        final Set<Long> guids = new HashSet<Long>();
        // Reads a copy of the model's computers, so the set reflects the model at the moment
        // execute runs.
        for (Computer c : existingModel.getComputers()) {
            if (c.isStorageServer() && c.isTarget()) {
                guids.add(c.getGuid());
            }
        }
        return guids;
    }

    private final String msg(String s) {
        return "UsingNewStorageNodesCmd:: " + s;
    }
}
