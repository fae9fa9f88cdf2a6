/*
 * Makes sure each pending push restore in the restore queue has a target computer and a usage in
 * the social network model. It returns whether anything changed so the caller can notify. execute
 * hands each push restore job that is neither completed nor canceled to adjustPushRestore. That
 * method reuses a computer found by getExisting or registers the job's target as a special
 * computer, adds a missing usage, and points the job at the computer actually in the model.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;

public class AddPushRestoreComputersCmd
{
    private static final Logger log = Logger.getLogger(AddPushRestoreComputersCmd.class.getName());

    private final ServiceModel myModel;

    public AddPushRestoreComputersCmd(ServiceModel myModel)
    {
        this.myModel = myModel;
    }
    
    public boolean execute()
    {
        boolean notify = false;
        try {
            // The catch is outside the loop, so an exception stops the remaining jobs, and the
            // result reflects only the jobs handled before it.
            for (RestoreJob restoreJob : myModel.getRestoreQueue().list()) {
                if (restoreJob instanceof PushRestoreJob 
                        && (!restoreJob.isCompleted() && !restoreJob.isCanceled())) {
                    notify |= adjustPushRestore((PushRestoreJob) restoreJob);
                }
            }
        } catch (Exception e) {
            log.warn(msg("Exception adding push restore computers! " + e), e);
        }
        
        return notify;
    }

    private boolean adjustPushRestore(PushRestoreJob pushRestoreJob)
    {
        boolean notify = false;
        final SocialNetworkModel social = myModel.getSocial();
        final Computer targetComputer = pushRestoreJob.getTargetComputer();
        final Long nodeGuid = targetComputer.getNodeGuid();
        final Long destGuid = targetComputer.getDestinationGuid();

        Computer existing = getExisting(nodeGuid, destGuid);
        if (existing == null) {
            log.info(msg("Adding special push restore computer. " + targetComputer));
            social.addSpecialComputer(targetComputer);
            // From here the job's own target is the model's computer, so the usage below is keyed
            // by its guid.
            existing = targetComputer;
            notify = true;
        }

        final long sourceGuid = pushRestoreJob.getSourceId();
        final long actualTargetGuid = existing.getGuid();
        // Keyed by the guid of the computer in the model, which can differ from the job's target
        // id.
        TargetComputerUsage usage = social.getTargetComputerUsages(sourceGuid, actualTargetGuid);
        if (usage == null) {
            usage = new TargetComputerUsage(sourceGuid, actualTargetGuid);
            // The destination guid comes from the job's target even when a different existing
            // computer was found.
            usage.setDestinationGuid(targetComputer.getDestinationGuid());
            log.info(msg("Adding special push restore usage. " + usage));
            social.addSpecialTargetComputerUsage(usage);
            notify = true;
        }

        // If the job targets guid 42 but the model's computer for the same node is 17, the job is
        // overridden to 17.
        if (actualTargetGuid != pushRestoreJob.getTargetId()) {
            log.info(msg("Overriding target guid. " + pushRestoreJob));
            pushRestoreJob.overrideTargetId(actualTargetGuid);
            notify = true;
        }
        
        return notify;
    }

    /**
     * Looks up by node guid first. The destination computer is accepted only when its own node
     * guid equals nodeGuid, so with a null nodeGuid the fallback never matches.
     */
    private Computer getExisting(Long nodeGuid, Long destGuid)
    {
        Computer existing = null;
        SocialNetworkModel social = myModel.getSocial();
        if (nodeGuid != null) {
            existing = social.getComputer(nodeGuid);
        }
        if (existing == null && destGuid != null) {
            Computer dest = social.getComputer(destGuid);
            if (dest != null && dest.getNodeGuid() != null && dest.getNodeGuid().equals(nodeGuid)) {
                existing = dest;
            }
        }
        return existing;
    }

    private final String msg(String s)
    {
        return "PUSH:: AddPushRestoreComputersCmd:: " + s;
    }

}
