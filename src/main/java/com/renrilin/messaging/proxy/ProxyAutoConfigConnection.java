package com.renrilin.messaging.proxy;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.nio.HttpProxyConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.Factory;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is for creating connections via proxies. It evaluates a PAC (http://en.wikipedia.org/wiki/Proxy_auto-config) to get a
 * list of proxies that can reach the indicated location. It then attempts to connect to these proxies. If they connect, the http
 * tunneling protocol (http://en.wikipedia.org/wiki/HTTP_tunnel) is used to have the proxy connect to the indicated real location.
 * <p>
 * If none of the proxies are suitable this class will attempt to go straight to the location.
 */
public class ProxyAutoConfigConnection implements IConnection {

	public static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigConnection.class.getName());

	private List<String> proxyServers = new ArrayList<String>();
	private final ILocation realLocation;
	private final IConnectionHandler messageHandler;
	private final IConnectionHandler proxyHandler;
	private final Factory connectionFactory;
	private IConnection currentConnection;
	private final ProxyAutoConfig pac;

	private final static long CONNECT_TIMEOUT = 2000L;

	/**
	 * @param realLocation The intended target
	 * @param handler The {@link IConnectionHandler} that receives identifies the state and handles read/write events
	 * @param connectionFactory For making/canceling connections and tracking state
	 * @param proxyConfig The {@link ProxyAutoConfig} for evaluating the pac script
	 */
	public ProxyAutoConfigConnection(ILocation realLocation, IConnectionHandler handler, Factory connectionFactory,
									 final ProxyAutoConfig proxyConfig) {
		this.realLocation = realLocation;
		this.connectionFactory = connectionFactory;
		this.messageHandler = handler;
		this.proxyHandler = new ProxyConnectionHandler(realLocation, handler);
		this.pac = proxyConfig;
	}

	public void connect() throws IOException {
		log.debug("PROXY:: new proxy connect for:" + realLocation);
		//Evaluate the pac to determine available proxies
		try {
			proxyServers = pac.getProxies(realLocation);
		} catch (Exception e) {
			log.error("PROXY:: Failed to eval PAC file, skipping proxy connect", e);
		}

		//try reach through proxies if available
		if(!proxyServers.isEmpty()) {
			new ConnectWorker().start();
		} else {
			log.warn("PROXY:: No proxies available, connecting to real location:" + realLocation);
			InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
			currentConnection = connectionFactory.connect(messageHandler, remoteAddress);
		}
	}


	class ConnectWorker extends AWorker {

		public ConnectWorker() {
			super("PROXY");
		}

		// connect to each of the PAC's specified proxy locations
		@Override
		protected void doWork() throws Throwable {

			long start = 0;
			long elapsed = 0;

			for(String proxyAddr : proxyServers) {

				start = System.currentTimeMillis();
				elapsed = 0;

				log.debug("PROXY:: Attempting proxy connect: " + proxyAddr + "->" + realLocation.getFullAddress());

				try {
					Location proxyLocation = new Location(proxyAddr);
					InetSocketAddress remoteAddress = new InetSocketAddress(proxyLocation.getAddress(),
						proxyLocation.getPort());
					currentConnection = connectionFactory.connect(proxyHandler, remoteAddress, null,
						HttpProxyConnection.class);

					//Evaluate the returned connection. Ensure the connection is created
					do {
						ThreadUtils.delay(100L);
						elapsed = System.currentTimeMillis() - start;
					} while(elapsed < CONNECT_TIMEOUT && currentConnection.getState() == 0
							&& currentConnection.getContext().getFailureException() == null);

					//if the connection failed or timed out, cancel the connection
					if(currentConnection.getState() == 0) {
						log.debug("PROXY:: Cancel proxy connect:" + proxyAddr + "->" + realLocation.getFullAddress());
						connectionFactory.cancelConnect(currentConnection);
					} else {
						log.debug("PROXY:: Successful proxy connect:" + proxyAddr + "->" + realLocation.getFullAddress());
						break;
					}
				} catch (Exception ex) {
					log.warn("PROXY:: Connect caused exception:", ex);
					continue;
				}
			}

			// If we weren't able to connect to a proxy, let's just connect to the final destination directly.
			if (currentConnection == null || currentConnection.getState() == 0) {
				log.warn("PROXY:: proxy connect failed, trying real location:" + realLocation);
				InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
				currentConnection = connectionFactory.connect(messageHandler, remoteAddress);
			}

			this.stop();
		}

		@Override
		protected boolean handleException(Throwable e) {
			log.error("PROXY:: Serious error while attempting to connect via proxy.", e);
			return false;
		}
	}


	/**
	 * <p>
	 * Delegation Methods. The ProxyConnection is a wrapper for the underlying connections that are created by the proxy process.
	 * The only way to get behavior/functionality from the connection is via delegation.
	 * </p>
	 */
	public byte getState() {return currentConnection.getState();}

	public void setState(byte state) {currentConnection.setState(state);}

	public void write(DataBufferList dataBufferList) throws IOException {currentConnection.write(dataBufferList);}

	public int read() throws IOException {return currentConnection.read();}

	public DataBufferList getDataBufferList() throws IOException {return currentConnection.getDataBufferList();}

	public Context getContext() {return currentConnection.getContext();}

	public void setContext(Context context) {currentConnection.setContext(context);}

	public void close() {currentConnection.close();}

	public long getLastReadTime() {return currentConnection.getLastReadTime();}

	public void setLastReadTime(long lastReadTime) {currentConnection.setLastReadTime(lastReadTime);}

	public long getLastWriteTime() {return currentConnection.getLastWriteTime();}

	public void setLastWriteTime(long lastWriteTime) {currentConnection.setLastWriteTime(lastWriteTime);}

	public double getReadRateInBytesPerSec() {return currentConnection.getReadRateInBytesPerSec();}

	public double getAverageReadRateInBytesPerSec() {return currentConnection.getAverageReadRateInBytesPerSec();}

	public double getWriteRateInBytesPerSec() {return currentConnection.getWriteRateInBytesPerSec();}

	public double getAverageWriteRateInBytesPerSec() {return currentConnection.getAverageWriteRateInBytesPerSec();}

}
