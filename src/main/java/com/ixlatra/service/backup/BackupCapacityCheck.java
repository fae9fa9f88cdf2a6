/*
 * Runs as a periodic check that asks authorities about the capacity of the backup destinations in
 * use; the no-argument performCheck runs at once, while the overload can sleep first. Nothing is
 * sent unless the model is authorized and the config org type is enterprise. In that case one
 * CPCCapacityMessage goes to the own authority with the destination guids in use, then one to each
 * provider with that provider's guids in use, and any empty list is skipped.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.cpc.message.CPCCapacityMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.ArrayList;
import java.util.List;

public class BackupCapacityCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger( BackupCapacityCheck.class.getName() );

    /**
     * 900,000 ms between runs, returned by getDelay.
     */
    private static final long DELAY = 1000 * 60 * 15; // 15 minutes;

    private final CPService app;

    public BackupCapacityCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        return performCheck( 0 );
    }

    public boolean performCheck(long delay) {
        final ServiceModel model = this.app.getModel();
        final SocialNetworkModel social = model.getSocial();

        // A zero or negative delay skips the sleep, which is how the no-argument performCheck runs
        // immediately.
        if ( delay > 0 ) {
            log.info( "Backup capacity check delay=" + delay);
            ThreadUtils.sleep( delay );
        }
        if ( model.isAuthorized() && this.app.getConfig().orgType.isEnterprise() ) {
            // The guids are copied into a new list, so the message carries a snapshot taken at
            // this moment.
            final List<Long> destinationGuids = new ArrayList<Long>( social.getMyDestinationGuidsBeingUsed() );
            if ( destinationGuids.size() > 0 ) {
                log.info( "Sending capacity check request to my authority. destinationGuids="
                        + destinationGuids );
                app.getPeer().sendCPCRequest( new CPCCapacityMessage( destinationGuids ) );
            }
            final List<Long> providerGuids = model.getProviderGuids();
            for ( Long providerGuid : providerGuids ) {
                final List<Long> providerDestGuids = new ArrayList<Long>( social.getProviderDestinationGuidsBeingUsed( providerGuid ) );
                if ( providerDestGuids.size() > 0 ) {
                    log.info( "Sending capacity check request to provider authority. providerGuid=" + providerGuid + ", providerDestGuids=" + providerDestGuids );
                    app.getPeer().sendProviderAuthorityRequest( providerGuid,
                            new CPCCapacityMessage( providerDestGuids  ) );
                }
            }

        }
        // Returns true on every path, whether or not any request was sent.
        return true;
    }

}
