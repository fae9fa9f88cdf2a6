/*
 * Makes and deletes Volume Shadow Copy snapshots through the coordinator COM object, keeps the ids
 * of the snapshots this set made in shadowIds and reports each change to VolumeShadowService. open
 * builds one snapshot set across the given volumes and waits for it; close deletes what is held;
 * deleteShadowCopies can also remove ids left from earlier runs. All state-changing methods are
 * synchronized on the instance.
 */
package com.renrilin.os.win.vss;

import com.jniwrapper.Int32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com.impl.IVssAsyncImpl;
import com.renrilin.os.win.vss.com.impl.IVssCoordinatorImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shadow copies made and deleted through the VSS coordinator COM object (Windows XP): one snapshot
 * set holding a snapshot of each volume.
 */
public class VssCoordinatorSet implements IVolumeShadowSet {

	private static final Logger log = LoggerFactory.getLogger(VssCoordinatorSet.class.getName());

	private static final CLSID VSS_COORDINATOR = CLSID.create("{E579AB5F-1CC4-44B4-BED9-DE0991FF0623}");
	private static final ClsCtx LOCAL_SERVER = new ClsCtx(4);
	private static final GUID GUID_NULL = new GUID();
	private static final int VSS_OBJECT_SNAPSHOT = 3;

	private final VolumeShadowService service;
	/**
	 * Insertion-ordered with no duplicates; only ids whose deletion succeeded are removed.
	 */
	private final Set<String> shadowIds = new LinkedHashSet<String>();
	private boolean open;

	VssCoordinatorSet(VolumeShadowService service) {
		this.service = service;
	}

	public boolean isAvailable() {
		try {
			new IVssCoordinatorImpl(VSS_COORDINATOR, LOCAL_SERVER);
			return true;
		} catch (Throwable e) {
			log.debug("VSS coordinator not available. " + e);
			return false;
		}
	}

	public boolean open(String... volumes) throws IOException {
		return open(Arrays.asList(volumes));
	}

	public synchronized boolean open(Collection<String> volumes) throws IOException {
		IVssCoordinatorImpl coordinator = new IVssCoordinatorImpl(VSS_COORDINATOR, LOCAL_SERVER);
		coordinator.startSnapshotSet(new GUID());
		Set<String> made = new LinkedHashSet<String>();
		for (String volume : volumes) {
			GUID snapshotId = new GUID();
			// snapshotId is an out parameter that the call fills with the new snapshot's id.
			coordinator.addToSnapshotSet(new WideString(volume), GUID_NULL, snapshotId);
			made.add(snapshotId.toString());
		}
		IVssAsyncImpl async = new IVssAsyncImpl();
		coordinator.doSnapshotSet((IDispatch) null, async);
		// Blocks until the set is made; an exception up to here leaves shadowIds unchanged, since
		// the ids are added only afterwards.
		async.invokeWait();
		shadowIds.addAll(made);
		// True when any snapshot id is held, counting ids from earlier opens; the service is told
		// about the whole set.
		open = !shadowIds.isEmpty();
		service.handleShadowsCreated(shadowIds);
		return open;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		try {
			// A failure here is only logged and the set is marked closed anyway; ids that could
			// not be deleted remain in shadowIds.
			deleteShadowCopies(new LinkedHashSet<String>(shadowIds));
		} catch (Exception e) {
			log.warn("VSS unable to delete shadow copies. " + e, e);
		}
		open = false;
	}

	public synchronized void deleteShadowCopies(Collection<String> shadowGuids) throws Exception {
		IVssCoordinatorImpl coordinator = new IVssCoordinatorImpl(VSS_COORDINATOR, LOCAL_SERVER);
		Set<String> deleted = new LinkedHashSet<String>();
		for (String id : shadowGuids) {
			try {
				coordinator.deleteSnapshots(new GUID(id), new _VSS_OBJECT_TYPE(VSS_OBJECT_SNAPSHOT), new Int32(1),
						new Int32(), new GUID());
				deleted.add(id);
			} catch (Exception e) {
				// A failed id is logged and skipped, so it stays in shadowIds and is not reported
				// as deleted.
				log.warn("VSS unable to delete shadow copy " + id + ". " + e);
			}
		}
		shadowIds.removeAll(deleted);
		service.handleShadowsDeleted(deleted);
	}
}
