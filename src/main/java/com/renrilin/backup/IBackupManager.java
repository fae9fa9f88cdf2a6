package com.renrilin.backup;

/**
 * A backup manager, as its backup entities and the service see it.
 */
public interface IBackupManager {

	public boolean isHostedDestination();

}
