/*
 * Supplies the server-side pieces that the generic manifest manager asks for: a ServerManifest
 * tied to this manager, BackupServerProperties built from a properties file, and BackupServerStats
 * for a source and target id.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupServerStats;

import java.io.File;

public class ServerManifestManager extends ManifestManager<BackupServerStats, BackupServerProperties, ServerManifest> {
	
	public ServerManifestManager(ManifestConfiguration config) {
		super(config);
	}	
	
	@Override
	protected ServerManifest initManifest(ManifestManager mgr){
		return new ServerManifest(this);
	}
	
	@Override
	protected BackupServerProperties initProps(File propsFile){
		return new BackupServerProperties(propsFile);
	}
	
	@Override
	protected BackupServerStats initStats(long sourceId, long targetId){
		return new BackupServerStats(sourceId, targetId);		
	}
}
