/*
 * Collects a serializable summary of network interfaces. add turns each NetworkInterface into an
 * Interface that holds its name, a display name and all its addresses joined into one
 * comma-separated string, then appends it to the list. fromObject appends the other message's
 * entries to this list instead of replacing it.
 */
package com.ixlatra.service.ui.message;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkInterfacesResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = -935750064816217802L;

	final List<Interface> interfaces = new ArrayList<Interface>();

	public static class Interface implements Serializable {
		private static final long serialVersionUID = 1212221896358738098L;

		private String name;
		private String displayName;
		/**
		 * Starts empty so the += join in add has no null prefix; an interface with no addresses
		 * keeps the empty string.
		 */
		private String addresses = "";

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getAddresses() {
			return addresses;
		}

	}

	public void add(NetworkInterface ni) {
		final Interface i = new Interface();
		i.name = ni.getName();
		// The display name is kept only when it differs from the name by more than letter case;
		// for the name "eth0" and the display name "ETH0" it becomes empty.
		i.displayName = i.name.equalsIgnoreCase(ni.getDisplayName()) ? "" : ni.getDisplayName();
		String sep = "";
		final Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
		while (inetAddresses.hasMoreElements()) {
			final InetAddress addr = inetAddresses.nextElement();
			i.addresses += sep + addr.getHostAddress();
			sep = ", ";
		}
		interfaces.add(i);
	}

	public List<Interface> getInterfaces() {
		return interfaces;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);
		final NetworkInterfacesResponseMessage msg = (NetworkInterfacesResponseMessage) o;
		// addAll keeps whatever entries this list already holds, so calling this on a message that
		// is already filled leaves its old entries in place as well.
		interfaces.addAll(msg.interfaces);
	}
}
