/*
 * Serializable host, port and timeout holder. Equality and ordering compare only the
 * "address:port" text through LangUtils.compare, so timeout never affects them.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class LocationM12 implements ILocation, Serializable, Comparable {

	private static final long serialVersionUID = -1L;
	private int timeout;
	private String address;
	private int port;

	public LocationM12() {
	}

	public LocationM12(String hostPort) {
		if (!LangUtils.hasValue(hostPort)) {
			return;
		}

		String[] split = hostPort.split("[:]");
		if (split.length > 0) {
			if (LangUtils.hasValue(split[0])) {
				address = split[0];
			}

			if (split.length > 1 && LangUtils.hasValue(split[1])) {
				port = Integer.parseInt(split[1]);
			}
		}
	}

	public LocationM12(ILocation location) {
		this(location.getAddress(), location.getPort());
	}

	public LocationM12(InetSocketAddress address) {
		// Stores the numeric IP text from the resolved address rather than the host name.
		this(address.getAddress().getHostAddress(), address.getPort());
	}

	public LocationM12(String address, int port) {
		this.setAddress(address);
		this.setPort(port);
	}

	public LocationM12(String address, int port, int timeout) {
		this.setAddress(address);
		this.setPort(port);
		this.setTimeout(timeout);
	}

	public String getFullAddress() {
		// A location with nothing set yields "null:0".
		return this.address + ":" + this.port;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return this.getFullAddress();
	}

	public boolean equals(ILocation location) {
		// Overload taking ILocation: the two are equal when compareTo returns 0, that is, when
		// their address:port texts match under LangUtils.compare.
		return this.compareTo(location) == 0;
	}

	public int compareTo(Object o) {
		// An argument that is not an ILocation throws ClassCastException.
		ILocation location = (ILocation) o;

		String st1 = this.getFullAddress();
		String st2 = location.getFullAddress();

		return LangUtils.compare(st1, st2, false);
	}

}
