/*
 * Creates and deletes Windows shadow copies through the WMI Win32_ShadowCopy class. Each operation
 * opens its own local WMI connection with connect(). open runs the class's Create method once per
 * volume and records the ids of the copies made; deleteShadowCopies deletes copies by id, and
 * close deletes every recorded id. The recorded ids and the open flag are shared state, changed
 * only inside synchronized methods, and each change is reported to the VolumeShadowService.
 */
package com.renrilin.os.win.vss;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.wmi.impl.ISWbemLocatorImpl;
import com.renrilin.os.win.wmi.impl.ISWbemMethodImpl;
import com.renrilin.os.win.wmi.impl.ISWbemMethodSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemPropertyImpl;
import com.renrilin.os.win.wmi.impl.ISWbemPropertySetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemServicesImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shadow copies made and deleted through WMI's Win32_ShadowCopy class (Windows Server 2003 and
 * later): Create(Volume, "ClientAccessible") gives each snapshot's id.
 */
public class VssWmiSet implements IVolumeShadowSet {

	private static final Logger log = LoggerFactory.getLogger(VssWmiSet.class.getName());

	private static final CLSID SWBEM_LOCATOR = CLSID.create("{76A64158-CB41-11D1-8B02-00600806D9B6}");
	private static final ClsCtx INPROC_SERVER = new ClsCtx(1);
	private static final String SHADOW_CLASS = "Win32_ShadowCopy";

	private final VolumeShadowService service;
	/**
	 * Ids of copies made here and not yet deleted, kept in insertion order; a repeated id is held
	 * once.
	 */
	private final Set<String> shadowIds = new LinkedHashSet<String>();
	private boolean open;

	VssWmiSet(VolumeShadowService service) {
		this.service = service;
	}

	/**
	 * Binds to namespace root\cimv2 on the local machine (".") and passes null for user and
	 * password.
	 */
	private ISWbemServicesImpl connect() {
		ISWbemLocatorImpl locator = new ISWbemLocatorImpl(SWBEM_LOCATOR, INPROC_SERVER);
		return (ISWbemServicesImpl) locator.connectServer(new BStr("."), new BStr("root\\cimv2"), null, null, null,
				null, new Int32(0), null);
	}

	private static ISWbemPropertyImpl property(ISWbemObjectImpl object, String name) {
		return (ISWbemPropertyImpl) ((ISWbemPropertySetImpl) object.getProperties_()).item(new BStr(name), new Int32(0));
	}

	/**
	 * Any Throwable, including a failure to load or reach the COM layer, counts as not available
	 * and is only logged at debug.
	 */
	public boolean isAvailable() {
		try {
			connect().get(new BStr(SHADOW_CLASS), new Int32(0), null);
			return true;
		} catch (Throwable e) {
			log.debug("VSS WMI not available. " + e);
			return false;
		}
	}

	public boolean open(String... volumes) throws IOException {
		return open(Arrays.asList(volumes));
	}

	public synchronized boolean open(Collection<String> volumes) throws IOException {
		ISWbemServicesImpl wmi = connect();
		ISWbemObjectImpl shadowClass = (ISWbemObjectImpl) wmi.get(new BStr(SHADOW_CLASS), new Int32(0), null);
		ISWbemMethodImpl create = (ISWbemMethodImpl) ((ISWbemMethodSetImpl) shadowClass.getMethods_()).item(new BStr("Create"));
		boolean all = true;
		Set<String> made = new LinkedHashSet<String>();
		for (String volume : volumes) {
			// A fresh in-parameter instance for each volume, so no value set for one volume
			// carries into the next.
			ISWbemObjectImpl in = (ISWbemObjectImpl) ((ISWbemObjectImpl) create.getInParameters()).spawnInstance_();
			property(in, "Volume").setValue(new Variant(volume));
			property(in, "Context").setValue(new Variant("ClientAccessible"));
			ISWbemObjectImpl out = (ISWbemObjectImpl) shadowClass.execMethod_(new BStr("Create"), in, new Int32(0), null);
			Object rc = property(out, "ReturnValue").getValue().getValue();
			// Only a numeric ReturnValue of 0 counts as success. Any other value, or a non-number,
			// marks the whole call as failed, but the loop still goes on with the next volume.
			if (rc instanceof Number && ((Number) rc).intValue() == 0) {
				made.add(String.valueOf(property(out, "ShadowID").getValue().getValue()));
			} else {
				log.warn("VSS unable to create shadow copy of " + volume + ", result=" + rc);
				all = false;
			}
		}
		shadowIds.addAll(made);
		// The flag reflects all recorded ids, not just this call's. With two volumes where one
		// Create fails, one id is recorded, open is true and the method returns false.
		open = !shadowIds.isEmpty();
		service.handleShadowsCreated(shadowIds);
		return all && open;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		try {
			deleteShadowCopies(new LinkedHashSet<String>(shadowIds));
		} catch (Exception e) {
			log.warn("VSS unable to delete shadow copies. " + e, e);
		}
		// The flag is cleared even when some deletions failed, so ids left in shadowIds are no
		// longer reflected by isOpen.
		open = false;
	}

	/**
	 * Throws before deleting anything only if the connection fails. After that, each id is fetched
	 * by the object path Win32_ShadowCopy.ID='<id>' and deleted; a failure is logged and skipped.
	 * Only the ids actually deleted are dropped from shadowIds and reported.
	 */
	public synchronized void deleteShadowCopies(Collection<String> shadowGuids) throws Exception {
		ISWbemServicesImpl wmi = connect();
		Set<String> deleted = new LinkedHashSet<String>();
		for (String id : shadowGuids) {
			try {
				((ISWbemObjectImpl) wmi.get(new BStr(SHADOW_CLASS + ".ID='" + id + "'"), new Int32(0), null)).delete_();
				deleted.add(id);
			} catch (Exception e) {
				log.warn("VSS unable to delete shadow copy " + id + ". " + e);
			}
		}
		shadowIds.removeAll(deleted);
		service.handleShadowsDeleted(deleted);
	}
}
