/*
 * Builds Socket and ServerSocket instances and applies one shared set of options, held in this
 * factory's fields, through the two init overloads. socket and serverSocket create sockets that
 * are not yet connected or bound and hand them to init, so callers connect or bind afterwards.
 * Callers can also pass sockets they created themselves straight to init. For client sockets the
 * traffic class depends on the target address: a site-local address gets the LAN value, any other
 * or unknown address gets the general one. getSocketDetail and main only read and print a socket's
 * current options.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A factory that creates and initializes Socket objects with a variety of options.
 */
public class SocketFactory {

	private static final Logger log = LoggerFactory.getLogger(SocketFactory.class.getName());

	/**
	 * -1 marks the size as unset, and init then leaves the platform's default send buffer alone.
	 */
	private int socketSendBufferSize = -1;

	/**
	 * Same -1 convention as the send size; this value is used for both client and server sockets.
	 */
	private int socketReceiveBufferSize = -1;

	private boolean reuseAddress = true;

	private boolean keepAlive = true;

	private boolean OOBInline = false;

	/**
	 * Linger time in seconds when it is zero or more; -1 makes init turn linger off.
	 */
	private int soLinger = -1;

	/**
	 * Timeout in milliseconds for blocking reads and accepts; per the Java socket API, 0 means
	 * they wait without limit.
	 */
	private int soTimeout = 0;

	private boolean tcpNoDelay = false;

	/**
	 * Traffic class for targets that are not site-local or whose address is unknown; init only
	 * sets values above 0.
	 */
	private int trafficClass = 0x00;

	/**
	 * Used instead of trafficClass when the target address tests as site-local.
	 */
	private int lanTrafficClass = 0x00;

	// ********************************************************************************
	// Public Methods
	// ********************************************************************************

	public Socket socket() throws IOException {
		Socket s = new Socket();
		// With a null address the site-local check is skipped, so trafficClass rather than
		// lanTrafficClass applies.
		init(s, null); // don't know address yet
		return s;
	}

	public ServerSocket serverSocket() throws IOException {
		// Options are applied while the server socket is still unbound, so the caller must bind it
		// afterwards.
		ServerSocket s = new ServerSocket();
		init(s);
		return s;
	}

	public void init(Socket socket, InetAddress address) throws IOException {
		socket.setKeepAlive(keepAlive);
		socket.setOOBInline(OOBInline);

		// explicit buffer sizes are not applied on Linux
		if (socketReceiveBufferSize != -1 && !SystemProperties.isOs(Os.Linux)) {
			// Only -1 means unset, so 0 or a negative size is passed through, and the Java API
			// rejects sizes of zero or less with IllegalArgumentException.
			socket.setReceiveBufferSize(socketReceiveBufferSize);
		}

		socket.setReuseAddress(reuseAddress);

		// Follows the receive-buffer rule: skipped when the size is -1 or when running on Linux.
		if (socketSendBufferSize != -1 && !SystemProperties.isOs(Os.Linux)) {
			socket.setSendBufferSize(socketSendBufferSize);
		}

		// Example: soLinger 5 gives setSoLinger(true, 5), so close may wait up to 5 seconds for
		// unsent data; -1 gives setSoLinger(false, 0).
		if (soLinger > -1) {
			socket.setSoLinger(true, soLinger);
		}
		else {
			socket.setSoLinger(false, 0);
		}

		socket.setSoTimeout(soTimeout);
		socket.setTcpNoDelay(tcpNoDelay);

		// Stays false when no address is given or the check throws, so both cases fall back to
		// trafficClass.
		boolean siteLocal = false;

		if (address != null) {
			try {
				siteLocal = Inet4Address.isSiteLocal(address.getAddress());
			}
			catch (Exception e) {
				log.warn("Exception calling isSiteLocal in SocketFactory! address=" + address + ", " + e);
			}
		}

		// Example: trafficClass 0x10, lanTrafficClass 0 and a site-local address give tc = 0, so
		// no traffic class is set at all.
		int tc = siteLocal ? lanTrafficClass : trafficClass;

		// Only positive values are set, and any failure from setTrafficClass is swallowed so the
		// rest of the socket setup still stands.
		if (tc > 0) {
			try {
				socket.setTrafficClass(tc);
			}
			catch (Exception e) {
				// ignored
			}
		}

	}

	/**
	 * A server socket gets only the receive buffer, reuse-address and timeout options, and its
	 * receive buffer is applied without the Linux check used for client sockets.
	 */
	public void init(ServerSocket serverSocket) throws IOException {
		if (socketReceiveBufferSize != -1) {
			serverSocket.setReceiveBufferSize(socketReceiveBufferSize);
		}
		serverSocket.setReuseAddress(reuseAddress);
		serverSocket.setSoTimeout(soTimeout);
	}

	// ********************************************************************************
	// Getters / Setters
	// ********************************************************************************

	public synchronized boolean getKeepAlive() {
		return this.keepAlive;
	}

	public synchronized void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public synchronized boolean getOOBInline() {
		return this.OOBInline;
	}

	public synchronized void setOOBInline(boolean inline) {
		OOBInline = inline;
	}

	public synchronized boolean getReuseAddress() {
		return this.reuseAddress;
	}

	public synchronized void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public synchronized int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}

	public synchronized void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
		this.socketReceiveBufferSize = socketReceiveBufferSize;
	}

	public synchronized int getSocketSendBufferSize() {
		return this.socketSendBufferSize;
	}

	public synchronized void setSocketSendBufferSize(int socketSendBufferSize) {
		this.socketSendBufferSize = socketSendBufferSize;
	}

	public synchronized int getSoLinger() {
		return this.soLinger;
	}

	public synchronized void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public synchronized int getSoTimeout() {
		return this.soTimeout;
	}

	public synchronized void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public synchronized boolean getTcpNoDelay() {
		return this.tcpNoDelay;
	}

	public synchronized void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public synchronized int getTrafficClass() {
		return this.trafficClass;
	}

	public synchronized void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public int getLanTrafficClass() {
		return lanTrafficClass;
	}

	public void setLanTrafficClass(int lanTrafficClass) {
		this.lanTrafficClass = lanTrafficClass;
	}

	// ********************************************************************************
	// Utility Methods
	// ********************************************************************************

	public static String getSocketDetail(Socket s) {
		// Each option is read in its own try block, so a getter that throws puts its exception
		// text in place of the value and the later lines are still written.
		StringBuffer details = new StringBuffer();
		details.append("\n-------------------------------------------------------");
		details.append("\nSocket Details    : " + s);
		details.append("\n-------------------------------------------------------");
		details.append("\nlocalPort         : " + s.getLocalPort());
		details.append("\nport              : " + s.getPort());
		try {
			details.append("\nreceiveBufferSize : " + s.getReceiveBufferSize());
		}
		catch (Exception e) {
			details.append("\nreceiveBufferSize : " + e);
		}
		try {
			details.append("\nsendBufferSize    : " + s.getSendBufferSize());
		}
		catch (Exception e) {
			details.append("\nsendBufferSize    : " + e);
		}
		try {
			details.append("\nsoLinger          : " + s.getSoLinger());
		}
		catch (Exception e) {
			details.append("\nsoLinger          : " + e);
		}
		try {
			details.append("\nsoTimout          : " + s.getSoTimeout());
		}
		catch (Exception e) {
			details.append("\nsoTimout          : " + e);
		}
		try {
			details.append("\ntrafficClass      : " + s.getTrafficClass());
		}
		catch (Exception e) {
			details.append("\ntrafficClass      : " + e);
		}
		try {
			details.append("\ninetAddress       : " + s.getInetAddress());
		}
		catch (Exception e) {
			details.append("\ninetAddress       : " + e);
		}
		try {
			details.append("\nkeepAlive         : " + s.getKeepAlive());
		}
		catch (Exception e) {
			details.append("\nkeepAlive         : " + e);
		}
		try {
			details.append("\nlocalAddress      : " + s.getLocalAddress());
		}
		catch (Exception e) {
			details.append("\nlocalAddress      : " + e);
		}
		try {
			details.append("\nlocalSocketAddress: " + s.getLocalSocketAddress());
		}
		catch (Exception e) {
			details.append("\nlocalSocketAddress: " + e);
		}
		try {
			details.append("\nOOBInline         : " + s.getOOBInline());
		}
		catch (Exception e) {
			details.append("\nOOBInline         : " + e);
		}
		try {
			details.append("\nremotSocketAddress: " + s.getRemoteSocketAddress());
		}
		catch (Exception e) {
			details.append("\nremotSocketAddress:  " + e);
		}
		try {
			details.append("\nreuseAddress      : " + s.getReuseAddress());
		}
		catch (Exception e) {
			details.append("\nreuseAddress      :  " + e);
		}
		try {
			details.append("\nTcpNoDelay        : " + s.getTcpNoDelay());
		}
		catch (Exception e) {
			details.append("\nTcpNoDelay        :  " + e);
		}
		return details.toString();
	}

	/**
	 * Prints the option details of ten fresh, unconnected sockets, closing each one after
	 * printing.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 10; i++) {
			try {
				Socket s = new Socket();
				System.out.println("+++" + SocketFactory.getSocketDetail(s));
				s.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
