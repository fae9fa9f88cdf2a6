package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.BackupManager;
import com.renrilin.peer.PeerLocation;

@SuppressWarnings("nls")
public interface IClientBackupApp extends IBackupApp {

    public String getAppCode();

    /**
     * @return the backup
     */
    public BackupManager getBackup();

    /**
     * @return the peer
     */
    public PeerAgentController getPeer();

    /**
     * get the peer guid for this computer.
     */
    long getMyGuid();

    Computer getMyComputer();

    User getMyUser();

    /**
     * Looks up a computer by its peer guid.
     */
    Computer getComputer(long guid);

    public PeerLocation getIdentifyingLocation();
}
