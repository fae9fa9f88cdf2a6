package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;

/**
 * Copies the mount info from newUsage onto the stored usage with the same source and target. When
 * the mount peer override differs from the target's node guid, it also repoints the target
 * computer to the override.
 */
public class AdjustMountInfoCmd
{
    private static final Logger log = Logger.getLogger(AdjustMountInfoCmd.class.getName());
    private final ServiceModel myModel;
    private final TargetComputerUsage newUsage;

    public AdjustMountInfoCmd(ServiceModel myModel, TargetComputerUsage newUsage)
    {
        this.myModel = myModel;
        this.newUsage = newUsage;
    }

    public void execute()
    {
        final SocialNetworkModel social = myModel.getSocial();
        try {
            log.info(msg("START"));
            long sourceGuid = this.newUsage.getSourceGuid();
            long targetGuid = this.newUsage.getTargetGuid();
            TargetComputerUsage usage = social.getTargetComputerUsages(sourceGuid, targetGuid);
            if (usage == null) {
                log.info(msg("Original usage NOT FOUND!"));
                return;
            }

            MountVersionTx mountVersionTx = newUsage.getMountVersionTx();
            Computer overrideComputer = newUsage.getMountPeerOverride();

            usage.setMountVersionTx(mountVersionTx);
            usage.setMountPeerOverride(overrideComputer);
            log.info(msg("Resetting social network date."));
            // This is reset before the target lookups, so it happens even when those lookups
            // return early.
            social.setSocialNetworkDate(0);

            Computer computer = social.getComputer(newUsage.getTargetGuid());
            if (computer == null) {
                log.info(msg("Target computer NOT FOUND!"));
                return; //what to do? fail here?
            }
            Long originalNodeGuid = computer.getNodeGuid();
            if (originalNodeGuid == null) {
                return; //indirect peer doesn't need anything
            }
            // A null override throws here, and the catch below only logs it.
            if (overrideComputer.getGuid() != originalNodeGuid.longValue()) {
                //this usage connects to the destination guid and has a different node guid
                // must make special computer that is restore only and directly connected
                //0. Make a new restore-only special computer
                Computer copy = (Computer) Serializer.copy(computer);
                //1. Change original computer guid to the override computer node guid
                computer.setAddress(overrideComputer.getFullAddress());
                computer.setPublicAddress(overrideComputer.getPublicAddress());
                computer.setTransportPublicKey(overrideComputer.getTransportPublicKey());
                computer.setNodeGuid(overrideComputer.getGuid());
                //2. See if there were other usages
                boolean foundOthers = false;
                for (TargetComputerUsage otherUsage : social.getTargetComputerUsages()) {
                    // Usages from other sources to this target are moved to the original node
                    // guid, so they reach the copy added below.
                    if (otherUsage.getSourceGuid() != sourceGuid && otherUsage.getTargetGuid() == targetGuid) {
                        foundOthers = true;
                        otherUsage.setTargetGuid(originalNodeGuid);
                    }
                }
                if (foundOthers) {
                    //3. If so, create a special computer mapped to the original node guid
                    copy.setGuid(originalNodeGuid);
                    copy.setRestoreServer(true);
                    copy.setAvailableTarget(false);
                    copy.setTarget(false);
                    //4. Add it as a special computer in the model
                    log.info(msg("Adding special restore server. " + copy));
                    social.addSpecialComputer(copy);
                }
            } else {
                //if we are here, then the most likely scenario is targetComputer = indirect computer
                log.info(msg("Original node is the same as the override. Done."));
                return;
            }
        } catch (Exception e) {
            log.warn(msg("Exception adjusting for mount info! " + e), e);
        } finally {
            // DONE is logged on every path, including the early returns.
            log.info(msg("DONE"));
        }
    }

    private final String msg(String s)
    {
        return "AdjustMountInfoCmd:: " + s + "; newUsage=" + newUsage;
    }
}
