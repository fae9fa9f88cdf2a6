/*
 * Upgrade step that can tell whether it was already applied and can be run against the service.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

public interface IUpgrade {

	boolean isAlreadyApplied(final CPService app);
	void run(final CPService app);

}
