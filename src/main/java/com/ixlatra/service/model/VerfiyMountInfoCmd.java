/*
 * Reconciles mount versions between the model's usages and a batch of usages from an authority.
 * execute takes the model's usages whose destination belongs to the given provider authority, or
 * to no provider when none is given. It pairs each with the incoming usage that has the same
 * source, target and destination guids. Where the stored mount version compares greater, it copies
 * the stored version and mount peer override onto the incoming usage and sends an update message
 * built from the stored usage. The message goes to the central authority when no provider guid is
 * set, otherwise to that provider authority.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.cpc.message.CPCUsageVersionUpdateMessage;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VerfiyMountInfoCmd {

    private final static Logger log = Logger.getLogger(VerfiyMountInfoCmd.class.getName());

    private final PeerController peer;
    private final SocialNetworkModel existingModel;
    private final Collection<TargetComputerUsage> incomingTargetComputerUsages;
    /**
     * Null selects the central-authority path; a value limits the check to that provider's
     * destinations and routes messages to it.
     */
    private final Long providerAuthorityGuid;

    public VerfiyMountInfoCmd(PeerController peer, SocialNetworkModel existingModel, Collection<TargetComputerUsage> incomingTargetComputerUsages) {
        this(peer, existingModel, incomingTargetComputerUsages, null);
    }

    public VerfiyMountInfoCmd(PeerController peer, SocialNetworkModel existingModel, Collection<TargetComputerUsage> incomingTargetComputerUsages, Long providerAuthorityGuid) {
        this.peer = peer;
        this.existingModel = existingModel;
        this.incomingTargetComputerUsages = incomingTargetComputerUsages;
        this.providerAuthorityGuid = providerAuthorityGuid;
    }

    public void execute() {
        try {
            log.info(msg("START"));
            final Collection<TargetComputerUsage> existingDestinationUsages = getExistingDestinationUsages();
            for (final TargetComputerUsage usage : existingDestinationUsages) {
                final MountVersionTx existingMountVersionTx = usage.getMountVersionTx();
                if (existingMountVersionTx == null) {
                    continue;
                }
                final TargetComputerUsage incoming = getMatchingUsage(usage, incomingTargetComputerUsages);
                if (incoming == null) {
                    continue;
                }
                final MountVersionTx incomingMountVersionTx = incoming.getMountVersionTx();
                if (incomingMountVersionTx == null) {
                    continue;
                }
                // Only a strictly greater stored version triggers an update; equal versions, or a
                // missing version on either side, are skipped. The incoming usage is changed in
                // place, so the caller's collection carries the stored version afterwards.
                if (existingMountVersionTx.compareTo(incomingMountVersionTx) > 0) {
                    incoming.setMountVersionTx(existingMountVersionTx);
                    incoming.setMountPeerOverride(usage.getMountPeerOverride());
                    log.info("Incoming mount version is older! Telling the authority about our usage. existing=" + usage + ", incoming=" + incoming
                        + (providerAuthorityGuid == null ? "" : providerAuthorityGuid));
                    final CPCUsageVersionUpdateMessage msg = new CPCUsageVersionUpdateMessage(usage);
                    if (providerAuthorityGuid == null) {
                        peer.sendCPCRequest(msg);
                    } else {
                        peer.sendProviderAuthorityRequest(providerAuthorityGuid, msg);
                    }
                }
            }
        } catch (Exception e) {
            log.warn(msg("Exception verifying mount info! " + e), e);
        } finally {
            log.info(msg("DONE"));
        }
    }

    /**
     * Usages with a null destination guid, or whose destination computer is not in the model, are
     * dropped before the provider filter is applied.
     */
    private Collection<TargetComputerUsage> getExistingDestinationUsages() {
        final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
        for (TargetComputerUsage usage : existingModel.getTargetComputerUsages()) {
            final Long destGuid = usage.getDestinationGuid();
            if (destGuid != null) {
                final Computer dest = existingModel.getComputer(destGuid);
                if (dest != null) {
                    final Long usageProvAuthGuid = dest.getProviderAuthorityGuid();
                    boolean add = true;
                    if (providerAuthorityGuid == null) {
                        if (usageProvAuthGuid != null) {
                            add = false;
                        }
                    } else {
                        if (usageProvAuthGuid == null) {
                            add = false;
                        } else if (!providerAuthorityGuid.equals(usageProvAuthGuid)) {
                            add = false;
                        }
                    }
                    if (add) {
                        usages.add(usage);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Returns the first incoming usage matching on source, target and destination guids, or null
     * when none does.
     */
    private final static TargetComputerUsage getMatchingUsage(TargetComputerUsage toMatch, Collection<TargetComputerUsage> targetComputerUsages) {
        for (TargetComputerUsage u : targetComputerUsages) {
            if (u.getSourceGuid() == toMatch.getSourceGuid() && u.getTargetGuid() == toMatch.getTargetGuid()
                && LangUtils.equals(u.getDestinationGuid(), toMatch.getDestinationGuid())) {
                return u;
            }
        }
        return null;
    }

    private final String msg(String s) {
        return "VerfiyMountInfoCmd::"+(providerAuthorityGuid == null ? "" : providerAuthorityGuid)+" "+s;
    }
}
