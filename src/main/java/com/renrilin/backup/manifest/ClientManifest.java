package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupClientStats;

/**
 * Container class for the client side manifest.
 */
public class ClientManifest extends Manifest<BackupClientStats, ClientManifestManager> {

    /**
     * Client-side manifest typed to BackupClientStats; all behaviour comes from Manifest.
     */
    public ClientManifest(ClientManifestManager mgr) {
        super(mgr);
    }

}
