package com.renrilin.messaging.proxy;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * This is the message handler that is used by the proxyConnection. It will trigger the http tunneling protocol to create a
 * connection to the intended destination. Once the connection is established, it will delegate the actual management of the
 * messaging to the intended handler.
 */
public class ProxyConnectionHandler implements IConnectionHandler {

	public static final Logger log = LoggerFactory.getLogger(ProxyConnectionHandler.class.getName());

	private final ILocation realLocation;
	private final IConnectionHandler delegate;
	final String proxyMsg = "CONNECT %1$s HTTP/1.1\r\nHost: %1$s\r\n\r\n";

	/**
	 * @param realLocation The Location that we want the end result to connect to
	 * @param delegate The ConnectionHandler that handles the messaging and initialization actions.
	 */
	public ProxyConnectionHandler(ILocation realLocation, IConnectionHandler delegate) {
		this.realLocation = realLocation;
		this.delegate = delegate;
	}

	public void connected(IConnection connection) {
		//empty. Task is delegated in proxyReady()
	}

	public void ready(IConnection connection) {

		//Initiate http tunnel protocol on connect
		final String connect = String.format(proxyMsg, realLocation.getFullAddress());
		try {
			final DataBufferList bufferList =
			    new DataBufferList(new DataBuffer[] { new DataBuffer(ByteBuffer.wrap(connect.getBytes("UTF-8"))) }, false, false);
			connection.write(bufferList);
		} catch(IOException e) {
			log.error("PROXY:: Failed to create proxy tunnel [" + connect + "]", e);
			throw new DebugRuntimeException("PROXY:: Failed to create proxy tunnel [" + connect + "]", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void disconnected(IConnection connection) {
		delegate.disconnected(connection);
	}

	/**
	 * Informs the delegate handler that the Http connection has been made and it can now initiate whatever needs to be done until
	 * the connection is ready again.
	 * 
	 * @param connection The connection that is now acting like a proper endpoint in the http tunneling protocol.
	 */
	public void proxyReady(IConnection connection) {
		delegate.connected(connection);
		delegate.ready(connection);
	}

}
