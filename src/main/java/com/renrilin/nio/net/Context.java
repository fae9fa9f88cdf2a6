/*
 * Holds the per-connection state around one socket: the client or server channel, its selector key
 * proxy, the handler and connection it serves, an IO counter and the last recorded IOException.
 * open() runs the handler's connect and ready callbacks around enabling read interest. close()
 * only notifies the handler of the disconnect, and reset() tears down the key, the sockets and the
 * connection. The interest methods forward to the key proxy and only trace-log once reset has
 * cleared it.
 */
package com.renrilin.nio.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.ISelectionKeyProxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Context {
	private static final Logger log = LoggerFactory.getLogger(Context.class.getName());

	private IConnectionHandler handler;
	private IConnection connection;

	/**
	 * Created with the context and never replaced, so getIoCounter() always returns the same
	 * counter.
	 */
	private final IOCounter ioCounter = new IOCounter();

	private ServerSocketChannel serverChannel;
	private SocketChannel channel;
	private ISelectionKeyProxy selectionKey;
	private IOException failureException;

	private Context() {
	}

	public static Context instance() throws InstantiationException {
		return new Context();
	}

	/**
	 * The empty context is built before the null check, so a null connection still throws
	 * InstantiationException and no context is returned.
	 */
	public static Context instance(IConnection connection) throws InstantiationException {
		Context ctxt = instance();
		if (connection == null) {
			throw new InstantiationException("Connection cannot be null");
		}
		ctxt.connection = connection;
		return ctxt;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	ServerSocketChannel getServerChannel() {
		return serverChannel;
	}

	void setServerChannel(ServerSocketChannel serverChannel) {
		this.serverChannel = serverChannel;
	}

	public void setSelectionKey(ISelectionKeyProxy selectionKey) {
		this.selectionKey = selectionKey;
	}

	public IConnection getConnection() {
		return connection;
	}

	public void setConnection(IConnection connection) {
		this.connection = connection;
	}

	/**
	 * @return The responsible connection handler for this context.
	 */
	public IConnectionHandler getHandler() {
		return handler;
	}

	/**
	 * Sets the responsible connection handler for this context.
	 */
	public void setHandler(IConnectionHandler handler) {
		this.handler = handler;
	}

    /**
     * Synchronized like open(), so a teardown and an open on the same context never interleave.
     */
    public synchronized void reset() {
        try {
            // Interest is cleared before the key is cancelled; cancelKey also wakes the selector
            // so it drops the key.
            if (selectionKey != null) {
                removeReadInterest();
                removeWriteInterest();

                selectionKey.cancelKey();
                selectionKey = null;
            }

            // Each shutdown and close step has its own catch, so a failing step does not skip the
            // rest. Output is shut first, then input, then the socket and the channel are closed.
            if (channel != null) {
                try {
                    channel.socket().shutdownOutput();
                } catch (IOException e) {
                }
                try {
                    channel.socket().shutdownInput();
                } catch (IOException e) {
                }
                try {
                    channel.socket().close();
                } catch (IOException e) {
                }
                try {
                    channel.close();
                } catch (IOException e) {
                }
                channel = null;

                // The connection is closed only when a client channel was present; a context
                // holding only a server channel leaves the connection open.
                if (connection != null) {
                    connection.close();
                }
            }

            // Server channel teardown runs last and does not depend on the client channel.
            if (serverChannel != null) {
                try {
                    serverChannel.socket().close();
                } catch (IOException e) {
                }
                try {
                    serverChannel.close();
                } catch (IOException e) {
                }
                serverChannel = null;
            }
        } catch (Exception e) {
            log.warn("Context.reset() Exception " + e + ", " + this, e);
        }
    }

	public void close() {
		// Only notifies the handler; close() itself leaves the sockets and the key untouched.
		if (handler != null && connection != null) {
			try {
				if (log.isTraceEnabled()) {
					log.trace("Context.close() called. Disconnect. " + this);
				}
				handler.disconnected(connection);
			} catch (Exception e) {
				// An exception in the handler must not break the rest of the close
				log.warn("Exception closing context", e);
			}
		}
	}

	/**
	 * Notifies the handler of the connection, adds read interest, then notifies the handler that it is ready.
	 */
	public synchronized void open() {
		// Without a handler nothing happens, not even read interest. With one, connected() runs
		// before read interest is added, so no read is selected before the handler has seen the
		// connection; ready() follows.
		if (handler != null) {
			if (log.isTraceEnabled()) {
				log.trace("Context.open() called. Connect, add read interest, and notify as ready. " + this);
			}
			handler.connected(connection);
			addReadInterest();
			handler.ready(connection);
		}
	}

	public void addWriteInterest() {
		if (selectionKey != null) {
			selectionKey.addWriteInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for addWriteInterest - context=" + this);
		}
	}

	public void removeWriteInterest() {
		if (selectionKey != null) {
			selectionKey.removeWriteInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for removeWriteInterest - context=" + this);
		}
	}

	public void addReadInterest() {
		if (selectionKey != null) {
			selectionKey.addReadInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for addReadInterest - context=" + this);
		}
	}

	public void removeReadInterest() {
		if (selectionKey != null) {
			selectionKey.removeReadInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for removeReadInterest - context=" + this);
		}
	}

	public void removeConnectInterest() {
		if (selectionKey != null) {
			selectionKey.removeConnectInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for removeConnectInterest - context=" + this);
		}
	}

	public IOCounter getIoCounter() {
		return ioCounter;
	}

	public synchronized IOException getFailureException() {
		return failureException;
	}

	public synchronized void setFailureException(IOException failureException) {
		this.failureException = failureException;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Context@").append(hashCode()).append("[");

		// Fields are copied to locals so that a concurrent reset() setting them to null cannot
		// cause a null dereference partway through.
		SocketChannel channel = this.channel;
		if (channel != null) {
			Socket socket = channel.socket();
			if (socket != null) {
				buffer.append(socket.getLocalSocketAddress()).append("->").append(socket.getRemoteSocketAddress());
			}
		}

		ServerSocketChannel ssc = serverChannel;
		if (ssc != null) {
			ServerSocket socket = ssc.socket();
			if (socket != null) {
				buffer.append(", listen=").append(socket.getLocalSocketAddress());
			}

		}

		// Interest bits are read only when trace logging is on.
		if (log.isTraceEnabled()) {
			ISelectionKeyProxy key = selectionKey;
			if (key != null) {
				buffer.append(", key(read/write)=").append(key.hasReadInterest())
						.append('/')
						.append(key.hasWriteInterest());
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

}
