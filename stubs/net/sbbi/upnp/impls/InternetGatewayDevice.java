// Plain stand-in for the SBBI UPnP library's InternetGatewayDevice (a router on the network). It
// does no discovery and finds no gateway: getDevices returns null, which the caller reports as
// "no gateway", so no instance is ever made.
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.net.NetworkInterface;

public class InternetGatewayDevice {

	private InternetGatewayDevice() {
	}

	public static InternetGatewayDevice[] getDevices(int timeout, int ttl, int mx, NetworkInterface ni) throws IOException {
		return null;
	}

	public String getExternalIPAddress() throws IOException {
		throw new IOException("no gateway");
	}

	public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
			String internalClient, int leaseDuration, String protocol) throws IOException {
		return false;
	}

	public boolean deletePortMapping(String remoteHost, int externalPort, String protocol) throws IOException {
		return false;
	}
}
