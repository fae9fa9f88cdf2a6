/*
 * A manifest typed for server backup stats and tied to a ServerManifestManager.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupServerStats;

public class ServerManifest extends Manifest<BackupServerStats, ServerManifestManager> {	

	public ServerManifest(ServerManifestManager mgr) {
		super(mgr);
	}	

}
