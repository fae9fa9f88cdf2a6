/*
 * Finds the hardware (MAC) address of a network interface by running the platform's
 * network-configuration command and scanning its text output. getMacAddress picks a branch from
 * the OS that SystemProperties reports. Each private wrapper starts the process, passes its
 * standard output to a protected parser that takes an interface name and a stream, and releases
 * the process in a finally block. All three parsers end with transform, so results share one
 * format. Because the parsers accept any InputStream, they can be fed captured text without
 * starting a process.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;

public class MacAddress {

	private static final Logger log = LoggerFactory.getLogger(MacAddress.class.getName());

	/**
	 * Returns null when the OS is not Windows, macOS or Linux, when the parser finds nothing, or
	 * when any exception is thrown, which is logged rather than propagated. On macOS it passes
	 * requireActive false, so an inactive interface still yields an address.
	 */
	public static String getMacAddress(NetworkInterface ni) {
		String mac = null;
		try {
			log.debug("MAC:: os.name=" + SystemProperties.getOs());
			if (SystemProperties.isOs(Os.Windows)) {
				mac = getWindowsMacAddress(ni);
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				mac = getOSXMacAddress(ni, false);
			} else if (SystemProperties.isOs(Os.Linux)) {
				mac = getLinuxMacAddress(ni);
			} else {
				log.warn("MAC:: Unable to get network mac address, OS not supported (os={}).", SystemProperties.getOs());
			}
		} catch (Exception e) {
			log.warn("MAC:: Unable to get network mac address", e);
		}
		return mac;
	}

	/**
	 * Dashes become colons and letters are uppercased, so "00-1a-2b-3c-4d-5e" becomes
	 * "00:1A:2B:3C:4D:5E". Any value LangUtils.hasValue rejects is returned as null, so callers
	 * see a single "not found" result.
	 */
	private static String transform(String mac) {
		if (LangUtils.hasValue(mac)) {
			mac = mac.replaceAll("[-]", ":").toUpperCase();
		} else {
			mac = null;
		}
		return mac;
	}

	private static String getWindowsMacAddress(NetworkInterface ni) throws Exception {
		// Lists every adapter at once; the parser then picks the block whose header line ends with
		// this interface's display name.
		Process p = Runtime.getRuntime().exec("ipconfig /all");
		try {
			InputStream is = p.getInputStream();
			String mac = getWindowsMacAddress(ni.getDisplayName(), is);
			return mac;
		} finally {
			release(p);
		}
	}

	/**
	 * All three process streams are closed first, and destroy sits in finally so it still runs if
	 * one of the closes throws.
	 */
	private static void release(Process p) throws IOException {
		try {
			p.getOutputStream().close();
			p.getInputStream().close();
			p.getErrorStream().close();
		} finally {
			p.destroy();
		}
	}

	/**
	 * Assumes the physical-address line comes directly after the header line that ends with the
	 * name, and keeps only the first match. From "Physical Address. . . : 00-1A-2B-3C-4D-5E" it
	 * takes the text after the first colon, which transform turns into "00:1A:2B:3C:4D:5E".
	 */
	protected static String getWindowsMacAddress(String interfaceName, InputStream is) throws Exception {
		log.debug("MAC:: getWindowsMacAddress for interface: {}", interfaceName);
		String mac = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line = in.readLine();
		while (line != null) {
			log.trace("MAC:: LINE:: " + line);
			if (line.endsWith(interfaceName)) {
				log.debug("MAC:: FOUND interface");
				line = in.readLine().trim();
				log.debug("MAC:: Physical address LINE:: " + line);
				mac = line.substring(line.indexOf(':') + 1).trim();
				log.debug("MAC:: Physical address, mac=" + mac);
				break;
			}
			line = in.readLine();
		}
		mac = transform(mac);
		log.debug("MAC:: mac=" + mac);
		return mac;
	}

	private static String getLinuxMacAddress(NetworkInterface ni) throws Exception {
		// Runs ifconfig for just this interface, so only its block is scanned.
		Process p = Runtime.getRuntime().exec("/sbin/ifconfig " + ni.getName());
		try {
			InputStream is = p.getInputStream();
			String mac = getLinuxMacAddress(ni.getName(), is);
			return mac;
		} finally {
			release(p);
		}
	}

	protected static String getLinuxMacAddress(String interfaceName, InputStream is) throws Exception {
		log.debug("MAC:: getLinuxMacAddress for interface: {}", interfaceName);
		String mac = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line = in.readLine();
		while (line != null) {
			log.trace("MAC:: LINE:: " + line);
			// The match ignores case, and 6 is the length of "hwaddr". From "eth0 Link
			// encap:Ethernet HWaddr 00:1a:2b:3c:4d:5e" the rest of the line, trimmed, gives
			// "00:1A:2B:3C:4D:5E".
			int hwInd = line.toLowerCase().indexOf("hwaddr");
			if (hwInd > -1) {
				log.debug("MAC:: FOUND interface - LINE: " + line);
				mac = line.substring(hwInd + 6).trim();
				break;
			}
			line = in.readLine();
		}
		mac = transform(mac);
		log.debug("MAC:: mac=" + mac);
		return mac;
	}

	protected static String getOSXMacAddress(NetworkInterface ni, boolean requireActive) throws Exception {
		Process p = Runtime.getRuntime().exec("/sbin/ifconfig " + ni.getName());
		try {
			InputStream is = p.getInputStream();
			String mac = getOSXMacAddress(ni.getName(), is, requireActive);
			return mac;
		} finally {
			release(p);
		}
	}

	/**
	 * When requireActive is set, the address from the first "ether" line is kept only if a later
	 * line ends with " active". If the stream ends first, the result is null.
	 */
	protected static String getOSXMacAddress(String interfaceName, InputStream is, boolean requireActive) throws Exception {
		log.debug("MAC:: getOSXMacAddress for interface: {}", interfaceName);
		String mac = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line = in.readLine();
		while (line != null) {
			log.trace("MAC:: LINE:: " + line);
			// 5 is the length of "ether", so the trimmed remainder after it is the address.
			int hwInd = line.toLowerCase().indexOf("ether");
			if (hwInd > -1) {
				log.debug("MAC:: FOUND interface - LINE: " + line);
				mac = line.substring(hwInd + 5).trim();
				if (requireActive) {
					boolean active = false;
					line = in.readLine();
					while (line != null && !active) {
						log.trace("MAC:: LINE:: " + line);
						if (line.toLowerCase().endsWith(" active")) {
							active = true;
						} else {
							line = in.readLine();
						}
					}
					if (!active) {
						mac = null;
					}
				}
				break;
			}
			line = in.readLine();
		}
		mac = transform(mac);
		log.debug("MAC:: getOSXMacAddress for interface {} = {}", interfaceName, mac);
		return mac;
	}
}
