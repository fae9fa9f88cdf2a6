/*
 * Loads a native helper library through JNA on Windows and on Macs other than PowerPC, unless the
 * cp.native.disabled property turns it off, and exposes its computer-name, battery and Wi-Fi
 * queries. When the library is absent or fails to load, lib stays null and every query returns an
 * empty, false or zero result instead of failing. The query methods are synchronized, so native
 * calls on one instance never overlap.
 */
package com.renrilin.os;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Arrays;

public class CPNative {

	/**
	 * Class Logger.
	*/
	private static final Logger log = LoggerFactory.getLogger(CPNative.class.getName());

	private _Library lib;

	public CPNative() {
		boolean disabled = SystemProperties.getOptionalBoolean("cp.native.disabled", false);
		if (disabled) {
			log.warn("CPNative DISABLED via property.");
			lib = null;
		}
		else {
			Os os = SystemProperties.getOs();

			if (!(os == Os.Windows) && !(os == Os.Macintosh)) {
				lib = null;
			}
			else {
				if (os == Os.Macintosh && SystemProperties.isMacPowerPC()) {
					log.warn("CPNative DISABLED for Mac PowerPC");
					lib = null;
				}
				else {
					try {
						// This local name shadows the field, hence this.lib below.
						String lib = "cpnative";

						if (os == Os.Windows && SystemProperties.isArch64bit()) {
							lib = "cpnative64";
						}

						this.lib = Native.loadLibrary(lib, _Library.class);
					}
					catch (Throwable e) {
						this.lib = null;
						log.warn("Unable to load cpnative.", e);
					}
				}
			}
		}
	}

	public synchronized String getComputerName() {
		return lib != null ? lib.myName() : "";
	}

	public synchronized boolean isRunningOnBattery() {
		return (lib != null) ? lib.isRunningOnBattery() : false;
	}

	public synchronized int getBatteryCharge() {
		return (lib != null) ? lib.batteryCharge() : 0;
	}

	public synchronized String[] currentSSIDAndMAC() {
		return (lib != null) ? lib.currentSSIDAndMAC() : new String[]{};
	}

	public synchronized String[] networkSSIDs() {
		String[] networks = (lib != null) ? lib.networkSSIDs() : new String[] {};
		if (networks == null) {
			networks = new String[] {};
		}
		// Sorts in place and ignores case, e.g. home, Lab, office.
		Arrays.sort(networks, String.CASE_INSENSITIVE_ORDER);
		return networks;
	}

	private static interface _Library extends Library {
		String myName();
		boolean isRunningOnBattery();
		String[] currentSSIDAndMAC();
		String[] networkSSIDs();
		int batteryCharge();
	}
}
