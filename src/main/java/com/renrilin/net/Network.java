/*
 * Gathers facts about the local machine's network: whether any non-loopback interface holds an
 * address, the machine's name and addresses, the default gateway, MAC strings, and the raw output
 * of platform commands such as lsof, netstat, ifconfig or ipconfig. Platform commands are picked
 * per operating system from the constant tables in the nested interfaces and run through
 * SystemCommandRunner, which writes stdout and stderr into local buffers. Every public method is
 * static and no mutable state is shared, and most methods catch their own failures, logging them
 * and returning null, an empty string or false instead of throwing. getComputerName chains several
 * of the other lookups as fallbacks, and isValidAddress relies on getAddress to cut a port suffix
 * first.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Network {

	private static final Logger log = LoggerFactory.getLogger(Network.class
			.getName());

	private static final String LOOPBACK = "lo";
	private static final String DEFAULT_COMPUTER_NAME = "Computer";

	/**
	 * Argument vectors for listing connections: lsof on Mac and Linux, with -a combining the
	 * internet-file selection and the -c selection of processes whose command names begin with
	 * Crash or java, and netstat limited to TCP on Windows and Solaris. Interface fields are
	 * implicitly public static final, so each array is shared by every call.
	 */
	private interface NetstatCommand {
		String[] Mac = { "lsof", "-PnTfqs", "-a", "-i", "-c", "Crash",
				"-c", "java" };
		String[] Linux = { "lsof", "-Pn", "-a", "-i", "-c",
				"Crash", "-c", "java" };
		String[] Windows = { "netstat", "-anop", "tcp" };
		String[] Solaris = { "netstat", "-P tcp", "-anp" };
	}

	private interface IfconfigCommand {
		String[] Mac = { "/sbin/ifconfig" };
		String[] Linux = { "/sbin/ifconfig" };
		String[] Windows = { "ipconfig", "/all" };
		String[] Solaris = { "/sbin/ifconfig", "-a" };
	}

	/**
	 * There is no Windows entry because getOsComputerName reads the COMPUTERNAME environment
	 * variable there instead of running a command.
	 */
	private interface ComputerNameCommand {
		String[] Mac = { "scutil", "--get", "ComputerName" };
		String[] Linux = { "hostname" };
		String[] Solaris = { "hostname" };
	}

	/**
	 * Returns true as soon as any interface whose name does not start with "lo" lists at least one
	 * address of any kind; neither the interface state nor the address type is checked. On
	 * SocketException the trace is printed and false is returned.
	 */
	public static boolean isConnected() {
		boolean connected = false;
		Enumeration<NetworkInterface> iterfaces;
		NetworkInterface itef;
		try {
			iterfaces = NetworkInterface.getNetworkInterfaces();
			while (iterfaces.hasMoreElements()) {
				itef = iterfaces.nextElement();
				Enumeration<InetAddress> addresses;
				// This is a prefix match, so interfaces named "lo" or "lo0" are both skipped.
				if (!itef.getName().startsWith(LOOPBACK)) {
					addresses = itef.getInetAddresses();
					if (addresses.hasMoreElements()) {
						/*
						 * Once we have one address, we don't need to
						 * worry about the rest.
						 */
						connected = true;
						break;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * Get the computer's nice name.
	 * <p>
	 * NOTE: This may not point to anything!!
	 */
	public static String getComputerName() {
		// Each later step runs only when LangUtils.hasValue rejects the name found so far, so the
		// first source that yields a value wins.
		String name = SystemProperties.getOptional("COMPUTERNAME");
		if (!LangUtils.hasValue(name)) {
			name = getOsComputerName();
		}

		if (!LangUtils.hasValue(name)) {
			try {
				// If the local host cannot be resolved, name is left unchanged and the next
				// fallback is tried.
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				// ignore
			}
		}

		// fall back to the host address when no host name is available
		if (!LangUtils.hasValue(name)) {
			name = getComputerHostAddress();
		}

		if (!LangUtils.hasValue(name)) {
			// The constant guarantees a non-null name before the Mac branch, so the indexOf call
			// below cannot throw NullPointerException.
			name = DEFAULT_COMPUTER_NAME;
		}

		if (SystemProperties.isOs(Os.Macintosh)) {
			// strip the trailing ".local"
			int index = name.indexOf(".local");
			// index > 0 needs at least one character before the suffix: "MyMac.local" becomes
			// "MyMac", while a name that is exactly ".local" is kept. Everything from the first
			// occurrence onward is cut.
			if (index > 0) {
				name = name.substring(0, index);
			}
		}
		return name;
	}

	/**
	 * Return the computer's host address (without doing a DNS lookup).
	 * 
	 * @return the computer's host address, e.g. 203.0.113.102
	 */
	public static String getComputerHostAddress() {
		// Stays null when the local host cannot be resolved, so callers receive null rather than
		// an exception.
		String addr = null;
		try {
			InetAddress address = InetAddress.getLocalHost();
			addr = address.getHostAddress();
		} catch (UnknownHostException e) {
			log.warn("Unable to get computer's host address!");
		}
		return addr;
	}

	/**
	 * Get the network interface based on its address.
	 * 
	 * @param address
	 * 
	 * @return The network interface if it can be found.
	 * 
	 * @throws IOException
	 */
	public static NetworkInterface getNetworkInterfaceForAddress(String address)
			throws IOException {
		// Inet4Address is not imported, so this is the class of that name in this package.
		// InetAddress.getByAddress throws UnknownHostException unless the array holds 4 or 16
		// bytes.
		byte addr[] = Inet4Address.getAddress(address);
		InetAddress inetAddress = InetAddress.getByAddress(addr);
		// Null when no interface on this machine has the address bound.
		NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
		return ni;
	}

	public static String netstat() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		// The empty default means an unrecognised OS runs nothing and gets an empty string back;
		// it also keeps the catch-block message printable.
		String[] cmd = new String[0];
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = NetstatCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = NetstatCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = NetstatCommand.Windows;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = NetstatCommand.Solaris;
			}
			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd)
						.stdErr(errBuf).stdOut(outBuf);
				runner.start();
				// Stderr content is only logged; whatever stdout was collected is still returned.
				if (errBuf.length() > 0) {
					log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd)
							+ "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			// The DebugException only builds the message and is never thrown, so the method still
			// returns whatever output was captured before the failure.
			DebugException d = new DebugException(
					"Exception running netstat cmd=" + Arrays.asList(cmd)
							+ ", " + e, e);
			log.warn(d.getMessage(), e);
		}
		return outBuf.toString();
	}

	public static String getOsComputerName() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		String[] cmd = new String[0];
		try {
			if (SystemProperties.isOs(Os.Windows)) {
				// Windows bypasses the runner. System.getenv returns null when the variable is
				// unset, so this branch can yield null, while the others yield at least an empty
				// string.
				return System.getenv("COMPUTERNAME");
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = ComputerNameCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = ComputerNameCommand.Linux;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = ComputerNameCommand.Solaris;
			}
			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd)
						.stdErr(errBuf).stdOut(outBuf);
				runner.start();
				if (errBuf.length() > 0) {
					log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd)
							+ "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			log.warn("Exception running getOsComputerName cmd=" + Arrays.asList(cmd)
					+ ", " + e);
		}
		// Every CR and LF is removed, so output such as "box\n" becomes "box"; other whitespace is
		// kept.
		return outBuf.toString().replaceAll("\\r|\\n", "");
	}

	public static String ifconfig() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		String[] cmd = new String[0];
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = IfconfigCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = IfconfigCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = IfconfigCommand.Windows;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = IfconfigCommand.Solaris;
			}
			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd)
						.stdErr(errBuf).stdOut(outBuf);
				runner.start();
				if (errBuf.length() > 0) {
					log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd)
							+ "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			DebugException d = new DebugException(
					"Exception running ifconfig cmd=" + Arrays.asList(cmd)
							+ ", " + e, e);
			log.warn(d.getMessage(), e);
		}
		// Unlike netstat, the result has its leading and trailing whitespace trimmed.
		return outBuf.toString().trim();
	}

	public static String getRouterIP() {
		String routerIP = null;
		Process result = null;
		try {
			result = Runtime.getRuntime().exec("netstat -rn");
			BufferedReader in = new BufferedReader(new InputStreamReader(result
					.getInputStream()));

			String line = null;
			while ((line = in.readLine()) != null) {

				// Once a gateway is found, the remaining lines are still read to the end of the
				// output rather than breaking out.
				if (routerIP != null) { // we are done...
					continue;
				} else {
					// the gateway is taken from the default route line
					// (the third column on Windows, the second elsewhere)

					line = line.trim().toLowerCase();

					if (!line.startsWith("default")
							&& !line.startsWith("0.0.0.0")) {
						continue;
					}
					StringTokenizer st = new StringTokenizer(line);
					st.nextToken();
					if (SystemProperties.isOs(Os.Windows)) {
						st.nextToken();
					}
					routerIP = st.nextToken();
				}
			}
		} catch (Exception e) {
			log.warn("Exception getting router ip! " + e);
			return null;
		} finally {
			if (result != null) {
				try {
					// Closing the three streams and destroying the process runs on every path,
					// including the early null return from the catch.
					IOUtil.close(result.getOutputStream());
					IOUtil.close(result.getInputStream());
					IOUtil.close(result.getErrorStream());
					result.destroy();
				} catch (Throwable e) {
					DebugException d = new DebugException(
							"Exception destroying netstat process! " + e, e);
					log.warn(d.getMessage(), d);
				}
			}
		}

		return routerIP;
	}

	public static String getLanHostAddress() {
		String hostAddress = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			// A TreeMap keyed by interface name gives an alphabetical scan order, so the pick does
			// not depend on the order in which the platform lists interfaces.
			TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();

			while (interfaces.hasMoreElements()) {
				NetworkInterface itef = interfaces.nextElement();
				sorted.put(itef.getName(), itef);
			}

			for (NetworkInterface itef : sorted.values()) {

				if (hostAddress != null) { // we are done...
					break;
				}

				/**
				 * Link-local scope if it is only used on a single link and are
				 * always automatically configured. Although IPv6 nodes must
				 * support IPv6 link-local addresses, IPv6 does not require or
				 * support IPv4 link-local addresses.
				 */

				Enumeration<InetAddress> ie = itef.getInetAddresses();
				List<InetAddress> reversed = new ArrayList<InetAddress>();
				while (ie.hasMoreElements()) {
					InetAddress addr = ie.nextElement();
					reversed.add(addr);
				}
				// Each interface's addresses are tried in the reverse of the order the platform
				// reports them.
				Collections.reverse(reversed);
				for (InetAddress addr : reversed) {
					// Only IPv4 addresses that are neither loopback nor link-local are candidates.
					if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()
							|| addr instanceof Inet6Address) {
						continue;
					}
					try {
						// Each candidate can take up to 250 ms, so a scan costs up to 250 ms times
						// the number of candidates. The first reachable one ends the inner loop
						// here and the outer loop through the null check at its top.
						if (addr.isReachable(250)) {
							hostAddress = addr.getHostAddress();
							break;
						}
					} catch (IOException e) {
						log.warn("IOException testing isReachable for addr="
								+ addr + ", " + e);
					}
				}
			}
		} catch (SocketException e) {
			log.warn("SocketException getting network interfaces! " + e);
		}

		// This fallback can itself be null when the local host cannot be resolved.
		if (hostAddress == null) {
			hostAddress = getComputerHostAddress();
		}

		return hostAddress;
	}

	/**
	 * Reports whether the address, after getAddress cuts any ":port" suffix, resolves to one of
	 * this machine's own addresses. Candidates are the local host address, every address of the
	 * canonical host name when there is more than one, and each interface's IPv4 addresses. The
	 * test is an exact string match against the resolved address text.
	 */
	public static boolean isValidAddress(String address) {
		List<String> addresses = new ArrayList<String>();
		String workingAddress = Network.getAddress(address);
		if (workingAddress == null) {
			return false;
		}

		try {
			// Validate Working Address
			InetAddress temp = InetAddress.getByName(workingAddress);
			// Turns a host name into its address text so it can match the collected strings. If
			// resolution throws, workingAddress keeps the raw input and is still compared below.
			workingAddress = temp.getHostAddress();

			//Get All IP's associated with the hostname
			InetAddress localhost = InetAddress.getLocalHost();

			if (localhost != null){
				addresses.add(localhost.getHostAddress());
			}


			InetAddress[] allIpAddresses = InetAddress.getAllByName(localhost.getCanonicalHostName());
			if ((allIpAddresses != null) && (allIpAddresses.length > 1)){
				for ( int i = 0; i < allIpAddresses.length; i++ ){
					addresses.add( allIpAddresses[i].getHostAddress() );
				}
			}
			// This creates a collection of all the
			// valid IP's associated with this node
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements()){
				if (en != null){
					NetworkInterface ni = en.nextElement();
					Enumeration <InetAddress> eIP = ni.getInetAddresses();
					while (eIP.hasMoreElements()){

						InetAddress nextElement = eIP.nextElement();

						//Include only IPV4
						if ( !nextElement.toString().contains(":") ){
							addresses.add(nextElement.toString().substring(1));
						}

					}
				}
			}

		} catch (UnknownHostException e) {
			log.warn("VALIDATING ADDRESS :: ERROR :: Validating Host Address" , e);
		} catch (SocketException e) {
			log.warn("VALIDATING ADDRESS :: ERROR :: Unable to retrieve network interfaces" , e);
		}

		log.debug("VALIDATING ADDRESS :: Working Address: {}", workingAddress);
		log.debug("VALIDATING ADDRESS :: Valid Addresses: {}", addresses);

		return (addresses.contains(workingAddress));
	}

	/**
	 * Formats the hardware address as two-digit lowercase hex bytes joined by separator. For
	 * example, bytes 0x0A and -1 with ":" give "0a:ff", because %02x prints a negative Byte as its
	 * unsigned value. When java.version is missing or starts with "1.5", or the interface reports
	 * no hardware address, the result comes from MacAddress.getMacAddress and nis is ignored. Any
	 * Throwable prints a trace and yields null.
	 */
	public static String macToString(NetworkInterface nis, String separator) {
		String jvmVersion = SystemProperties.getOptional("java.version");
		// getHardwareAddress is not used on 1.5 JVMs
		boolean compatible = LangUtils.hasValue(jvmVersion)
				&& !jvmVersion.startsWith("1.5");
		try {
			if (compatible) {
				byte[] mac = nis.getHardwareAddress();
				if (mac != null) {
					StringBuffer macAddress = new StringBuffer("");
					// sep starts empty, so the separator appears only between bytes and never
					// before the first one.
					String sep = "";
					for (byte o : mac) {
						macAddress.append(sep).append(String.format("%02x", o));
						sep = separator;
					}
					log.info("ni.macAddress=" + macAddress);
					return macAddress.toString();
				} else {
					compatible = false;
				}
			}
			if (!compatible) {
				String macAddress = MacAddress.getMacAddress();
				log.info("os.macAddress=" + macAddress);
				return macAddress;
			}
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the text before the first colon, or the whole string when it has no colon, so
	 * "host:8080" gives "host". When that leading text is empty, as in ":8080" or "::1", the
	 * result is null, as it is for input without a value.
	 */
	public static String getAddress(String address) {
		if (!LangUtils.hasValue(address)) {
			return null;
		}

		if (address.indexOf(":") >= 0) {
			String split[] = address.split("[:]");
			if (split.length > 0 && LangUtils.hasValue(split[0])) {
				return split[0];
			} else {
				return null;
			}
		} else {
			return address;
		}
	}

	/**
	 * A manual diagnostic that prints each lookup's result, then every interface with its MAC
	 * string and addresses.
	 */
	public static void main(String[] args) {
		System.out.println("java.version="
				+ SystemProperties.getOptional("java.version"));
		System.out.println("\nis connected=" + isConnected());
		String result = netstat();
		System.out.println("netstat\n" + result);
		result = ifconfig();
		System.out.println("ifconfig\n" + result);
		String routerIP = getRouterIP();
		System.out.println("routerIP=" + routerIP);
		String publicHostAddress = getLanHostAddress();
		System.out.println("publicHostAddress=" + publicHostAddress);
		String osComputerName = getOsComputerName();
		System.out.println("osComputerName=" + osComputerName);

		System.out.println("--------------");
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface ni = networkInterfaces.nextElement();
				System.out.println("---- " + ni.getDisplayName());
				System.out.println("  " + ni);
				System.out.println("  " + macToString(ni, ":"));
				Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					System.out.println("  " + inetAddress);
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
}
