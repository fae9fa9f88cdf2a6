/*
 * Singleton that picks a working volume shadow copy backend and keeps the GUIDs of shadow copies
 * in a UTF-8 file so they can be deleted later, for instance after a crash. createVolumeShadowSet
 * tries VssWmiSet first, then VssCoordinatorSet, and caches the first one available in a static
 * field. The backends are built with this service, and handleShadowsCreated and
 * handleShadowsDeleted rewrite or delete the file. cleanup reads the file back and asks the
 * backend to delete every shadow listed in it.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;

public class VolumeShadowService {

	public static final Logger log = LoggerFactory.getLogger(VolumeShadowService.class.getName());

	private static VolumeShadowService self;
	/**
	 * A relative path, so the shadows file is resolved against the working directory unless
	 * setFilename changes it.
	 */
	private String filename = ".shadows";
	/**
	 * Static and set only once a backend reports available, so the chosen backend is shared and
	 * not probed again.
	 */
	private static IVolumeShadowSet volumeShadowSet = null;
	/**
	 * Suppresses repeated warnings while VSS stays unavailable; it is reset when a check succeeds.
	 */
	private boolean unavailableAlreadyLogged = false;

	private VolumeShadowService() {
	}

	public static final VolumeShadowService getInstance() {
		return (self == null) ? (self = new VolumeShadowService()) : self;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public IVolumeShadowSet createVolumeShadowSet() {
		if (volumeShadowSet == null) {
			IVolumeShadowSet set;
			// Order matters: the WMI backend is tried first, and the coordinator backend only if
			// WMI is not available.
			set = new VssWmiSet(self);
			if (set.isAvailable()) {
				volumeShadowSet = set; // We're good.
			} else { // Try the alternate.
				set = new VssCoordinatorSet(self);
				if (set.isAvailable()) {
					volumeShadowSet = set; // We're good.
				}
			}
			if (volumeShadowSet == null) {
				// Nothing is cached on failure, so the next call probes both backends again.
				throw new DebugRuntimeException("VSS is NOT available for " + SystemProperties.getOs().toString());
			}
			log.info("VSS using " + volumeShadowSet.getClass().getSimpleName());
		}
		return volumeShadowSet;
	}

	/** 
	 * Called to record the shadow copy GUID files. */
	protected void handleShadowsCreated(Collection<String> shadowGuids) {
		try {
			// An empty collection means no shadows remain, so the file is removed instead of
			// written empty; a failed delete is only logged at debug.
			if (shadowGuids.isEmpty()) {
				boolean deleted = new File(filename).delete();
				if (deleted) {
					if (log.isDebugEnabled()) {
						log.debug("VSS Deleted shadows file. " + filename);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("VSS Unable to delete shadows file. " + filename);
					}
				}
			} else {
				// The GUIDs are flattened by LangUtils.toString and written as UTF-8;
				// handleShadowsDeleted and cleanup parse them back with LangUtils.toCollection.
				String flat = LangUtils.toString(shadowGuids);
				FileUtility.writeBytes(filename, flat.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			log.warn("VSS " + e.toString(), e);
		}
	}

	/** 
	 * Called to remove the shadow copy GUID files. */
	protected void handleShadowsDeleted(Collection<String> shadowGuids) {
		// Null or empty input returns early without reading the file.
		if (!LangUtils.hasElements(shadowGuids)) {
			return;
		}
		try {
			byte[] bytes = FileUtility.readBytes(filename);
			String flat = new String(bytes, "UTF-8");
			Set<String> guids = new HashSet<String>();
			LangUtils.toCollection(flat, guids);
			// Example: the file holds {a, b} and {a} is deleted, so b is written back; deleting
			// {a, b} empties the set and removes the file.
			for (String guid : shadowGuids) {
				guids.remove(guid);
			}
			if (guids.isEmpty()) {
				boolean deleted = new File(filename).delete();
				if (deleted) {
					if (log.isDebugEnabled()) {
						log.debug("VSS Deleted shadows file. " + filename);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("VSS Unable to delete shadows file. " + filename);
					}
				}
			} else {
				flat = LangUtils.toString(guids);
				FileUtility.writeBytes(filename, flat.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			log.warn("VSS " + e.toString(), e);
		}
	}

	/** 
	 * Deletes and cleans up any shadows copies previously left around (like in a crash). */
	public void cleanup() {
		try {
			byte[] bytes = FileUtility.readBytes(filename);
			String flat = new String(bytes, "UTF-8");
			Set<String> guids = new HashSet<String>();
			LangUtils.toCollection(flat, guids);
			// If no backend is available this throws, and the generic catch logs it.
			IVolumeShadowSet set = createVolumeShadowSet();
			set.deleteShadowCopies(guids);
		} catch (FileNotFoundException e) {
			return;
		} catch (Exception e) {
			log.warn("VSS unable to cleanup. " + e.toString(), e);
		}
	}

	public boolean isAvailable() {
		try {
			log.debug("VSS isAvailable...");
			IVolumeShadowSet service = createVolumeShadowSet();
			boolean available = service.isAvailable();
			if (available)
				unavailableAlreadyLogged = false;
			return available;
		} catch (Throwable e) {
			// With trace on, every failure is logged with its stack trace; otherwise only the
			// first failure since the last success is logged.
			if (log.isTraceEnabled()) {
				log.warn("VSS is NOT available. " + e.toString(), e);
			} else if (!unavailableAlreadyLogged) {
				log.warn("VSS is NOT available. " + e.toString());
				unavailableAlreadyLogged = true;
			}
			return false;
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		Layout42.configureConsoleOnly(Level.INFO);
		VolumeShadowService service = VolumeShadowService.getInstance();
		boolean available = service.isAvailable();
		System.out.println("available=" + available);
		if (!available) {
			System.exit(0);
			return;
		}

		service.cleanup(); // Cleanup any previously left around.
		IVolumeShadowSet set = service.createVolumeShadowSet();
		try {
			// Opens shadows for three drive roots in one set; close runs in finally even when open
			// throws.
			boolean opened = set.open("C:\\", "D:\\", "E:\\");
			System.out.println("opened=" + opened);
		} finally {
			set.close();
		}

		System.exit(0);
	}
}
