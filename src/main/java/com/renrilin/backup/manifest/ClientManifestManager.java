/*
 * Binds ManifestManager's factory hooks to the client-side types, building the client manifest,
 * properties and stats for this manager.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupClientStats;

import java.io.File;

public class ClientManifestManager extends ManifestManager<BackupClientStats, BackupClientProperties, ClientManifest> {

    public ClientManifestManager(ManifestConfiguration config) {
        super(config);
    }

    @Override
    protected ClientManifest initManifest(ManifestManager m) {
        // The argument m is ignored; the manifest is always bound to this manager.
        return new ClientManifest(this);
    }

    @Override
    protected BackupClientProperties initProps(File propsFile) {
        return new BackupClientProperties(propsFile);
    }

    @Override
    protected BackupClientStats initStats(long sourceId, long targetId) {
        return new BackupClientStats(sourceId, targetId);
    }
}
