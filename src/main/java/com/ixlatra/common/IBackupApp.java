package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.peer.PeerLocation;

/**
 * App-wide access to the backup manager, the peer controller and the known computers.
 */
public interface IBackupApp {

    /**
     * Use as the code to register with the Service Point.
     * @return the app code
     */
    public String getAppCode();
    
    public TargetBackupManager getBackup();

    public PeerAgentController getPeer();

    /** The same controller as getPeer(), under the name the messaging commands use. */
    public PeerAgentController getPeerController();

    /**
     * The guid of this computer. getComputer looks up other computers by the same kind of value.
     */
    public long getMyGuid();
    
    public Computer getMyComputer();

    public Computer getComputer(long guid);

    public boolean isListenForBackup();

    public PeerLocation getListenLocation();

}
