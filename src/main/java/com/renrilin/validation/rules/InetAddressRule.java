/*
 * Checks and tidies host:port strings split on the ':' separator. getTrimmedHostPort strips spaces
 * from the host and port pieces, and isValidAddress checks the port range and, through
 * Inet4Address, whether the host is an any-local or loopback address.
 */
package com.renrilin.validation.rules;

import com.renrilin.net.Inet4Address;
import com.renrilin.utils.LangUtils;

public class InetAddressRule {
	public static final char SEP = ':';

	/**
	 * gets { ipaddr, port } setting any space in ipaddr or port to ''
	 * <p>e.g. " 10. 10 .10 . 10: 88 " gets converted to "10.10.10.10:88"</p>
	 * @param address
	 * @return
	 */
	public static String getTrimmedHostPort(String address) {
		if (!LangUtils.hasValue(address)) {
			return address;
		}

		try {
			if (address.indexOf(SEP) < 0) {
				return address;
			}
			// Only the first two pieces are kept, so "a:1:2" becomes "a:1"; "host:" splits to one
			// piece because split drops trailing empty strings, and it is returned unchanged.
			final String[] split = address.split("[" + SEP + "]");
			if (split.length <= 1) {
				return address;
			}
			final String host = split[0].replaceAll(" ", "");
			final String port = split[1].replaceAll(" ", "");

			return host + SEP + port;
		}
		catch (final Exception e) { // too lenient!!!
			e.printStackTrace();
			return address;
		}
	}

	public static boolean isValidAddress(final String address){
		// Defaults: a port is required, any-local hosts are rejected and loopback hosts are
		// allowed.
		return isValidAddress(address, true, false);
	}

	public static boolean isValidAddress(final String address, final boolean portRequired, final boolean allIpsAllowed){
		return isValidAddress(address, portRequired, allIpsAllowed, true);
	}

	public static boolean isValidAddress(final String address, final boolean portRequired, final boolean allIpsAllowed, final boolean localhostAllowed){
		String host;
		int port;

		if (!LangUtils.hasValue(address)) {
			return false;
		}

		if (address.indexOf(SEP) >= 0) {
			final String[] split = address.split("[" + SEP + "]");

			// split drops trailing empty strings, so ":" or "::" yields no pieces, while ":80"
			// yields an empty host that fails the next check.
			if (split.length <= 0) {
				return false;
			}
			if (!LangUtils.hasValue(split[0])) {
				return false;
			}
			host = split[0];

			if (split.length > 1) {
				if (!LangUtils.hasValue(split[1])) {
					return false;
				}
				try {
					port = Integer.parseInt(split[1]);
				}
				catch (final NumberFormatException e) {
					port = -1;
				}
				// A non-numeric port becomes -1, so only ports 1 to 65535 pass.
				if (port <= 0 || port > 65535) {
					return false;
				}
			}
			else {
				if (portRequired) {
					return false;
				}
			}

			// Extra separators, as in "h:80:90", fail here after the second piece has passed the
			// port check.
			if (split.length > 2) {
				return false;
			}
		}
		else {
			if (portRequired) {
				return false;
			}
			host = address;
		}

		if (!allIpsAllowed && Inet4Address.isAnyLocalAddress(host)) {
			// can't use 0.0.0.0
			return false;
		}

		if (!localhostAllowed && Inet4Address.isLoopbackAddress(host)) {
			// localhost not allowed
			return false;
		}

		return true;
	}
}
