package com.renrilin.backup.manifest.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MaintQueueJobTest {

	/** Two jobs for the same source and target are one item in a hash set, and either finds it. */
	@Test
	public void sameSourceAndTargetIsOneJobInAHashSet() {
		Set<MaintQueueJob> jobs = new HashSet<MaintQueueJob>();
		jobs.add(new MaintQueueJob(100000000000042L, 100000000000043L));
		jobs.add(new MaintQueueJob(100000000000042L, 100000000000043L));

		assertEquals(1, jobs.size());
		assertTrue(jobs.contains(new MaintQueueJob(100000000000042L, 100000000000043L)));
	}
}
