/*
 * Creates and drives non-blocking TCP client and server connections on a selector engine, and
 * moves each connect, accept or disconnect outcome to a notifier thread that opens or closes the
 * connection's Context. connect and listen build a Context, bind it to a channel and register that
 * channel for OP_CONNECT or OP_ACCEPT. The four inner listeners then finish connects, accept
 * sockets, read into connections and write their queued buffers. Writes can be throttled to a
 * factory-wide byte rate kept in a shared IOCounter. setConnectionType must be called before any
 * connect or accept, because connection() instantiates that class reflectively.
 */
package com.renrilin.nio.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.SystemOut;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.ChannelFactory;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.ISelectionKeyProxy;
import com.renrilin.nio.ISelectorEngine;
import com.renrilin.nio.SelectorListener;
import com.renrilin.utils.BlockingQueue;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Factory
{
	private static final Logger log = LoggerFactory.getLogger(Factory.class.getName());
	/**
	 * Receives the accept, connect, read and write listeners in that order and hands each of them
	 * the selected keys for its operation.
	 */
	private final ISelectorEngine selectorEngine;
	private ChannelFactory channelFactory;
	/**
	 * Class instantiated once per connection; setConnectionType only stores types that implement
	 * IConnection, and the field stays null until it is set.
	 */
	private Class<?> connectionType;
	private final Notifier notifier;
	private int connectionTimeout = 0;
	/**
	 * Maps each bound listen address to its server Context; every access locks the map itself, and
	 * a second listen on an equal address replaces the earlier entry.
	 */
	private final Map<InetSocketAddress, Context> activeListeners = new HashMap<InetSocketAddress, Context>();
	/**
	 * Factory-wide read and write totals; its write rate limit also decides whether WriteListener
	 * throttles.
	 */
	private final IOCounter counter = new IOCounter();

	public Factory()
	{
		this(null);
	}

	public Factory(String name)
	{
		super();

		if (name == null)
		{
			// The hash code stands in for a missing name; the name labels both the selector engine
			// and the notifier thread.
			name = "" + this.hashCode();
		}
		selectorEngine = new MultiSelectorEngine(name, new AcceptListener(), new ConnectListener(), new ReadListener(), new WriteListener());
		channelFactory = new ChannelFactory();
		notifier = new Notifier(name);
		// These defaults go only to this initial ChannelFactory; one passed later to
		// setChannelFactory keeps its own settings.
		channelFactory.setKeepAlive(true);
		channelFactory.setReuseAddress(true);
	}

	public final IConnection connection()
	{
		try
		{
			// A fresh instance is made on every call through the no-argument constructor; any
			// failure is rethrown unchecked and names the class.
			IConnection connection = (IConnection) connectionType.newInstance();
			return connection;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to instantiate connection of type " + connectionType.getName(), e);
		}
	}

	public final void setConnectionType(String connectionType) throws ClassNotFoundException
	{
		setConnectionType(Class.forName(connectionType));
	}

	public final void setConnectionType(Class<?> connectionType)
	{
		// Accepts IConnection itself or any implementor; a rejected type throws and leaves the
		// current type unchanged.
		if (IConnection.class.isAssignableFrom(connectionType))
		{
			this.connectionType = connectionType;
		}
		else
		{
			throw new RuntimeException("Invalid connection type - " + connectionType.getName());
		}
	}

	/**
	 * @see #connect(IConnectionHandler, InetSocketAddress)
	 */
	public final IConnection connect(IConnectionHandler handler, String remoteAddress, int port) throws IOException
	{
		return connect(handler, new InetSocketAddress(remoteAddress, port));
	}

	/**
	 * @see #connect(IConnectionHandler, InetSocketAddress, InetSocketAddress)
	 */
	public final IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress) throws IOException
	{
		return connect(handler, remoteAddress, null);
	}

	/**
	 * Connects to the specified remoteAddress, creating a connection and specifying the local address/port to bind to.
	 * CAUTION: If you specify a local bind address/port, the system will attempt to re-use the socket which can be troublesome.
	 * 
	 * @return IConnection the newly created connection
	 * @throws IOException
	 */
	public final IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress, InetSocketAddress bindAddress) throws IOException
	{
		SocketChannel channel = null;
		// The socket is closed only on the exception paths that set this flag, so a connection
		// returned to the caller keeps its channel open.
		boolean close = false;

		try
		{
			channel = channelFactory.socketChannel(remoteAddress.getAddress());
			IConnection connection = connection();
			try
			{
				Context ctxt = Context.instance(connection);
				ctxt.setChannel(channel);
				ctxt.setHandler(handler);
				connection.setContext(ctxt);

				if (bindAddress != null)
				{
					// The optional local bind must happen before connect(), because a socket
					// cannot be bound once it is connecting.
					bind(channel, bindAddress);
				}
				synchronized (ctxt)
				{
					// connect() doesn't necessarily block
					channel.connect(remoteAddress);
					// register for OP_CONNECT
					ISelectionKeyProxy proxy = selectorEngine.registerChannel(channel, SelectionKey.OP_CONNECT, ctxt);
					// The key proxy is stored on the context while it is still locked;
					// ConnectListener later takes this context from the key attachment and calls
					// finishConnect.
					ctxt.setSelectionKey(proxy);
					if (log.isTraceEnabled())
					{
						log.trace("Registering channel for OP_CONNECT - channel=" + channel + ", remoteAddress=" + remoteAddress);
					}
				}
				// On Solaris a connect that completed at once is finished here instead of waiting
				// for an OP_CONNECT event.
				if (SystemProperties.isOs(Os.Solaris))
				{
					if (channel.isConnected())
					{
						finishConnect(ctxt);
					}
				}
				return connection;
			}
			catch (InstantiationException e)
			{
				// The InstantiationException becomes an IOException, which the outer handler
				// catches, so the channel is still marked for closing.
				throw new IOException("Unable to instantiate context with engine=" + selectorEngine + ", connection=" + connection);
			}
		}
		catch (IOException e)
		{
			close = true;
			throw e;
		}
		catch (Exception e)
		{
			close = true;
			// Only the text of the original exception is kept; no cause is attached.
			throw new IOException("Unexpected Exception in " + "connect() for remoteAddress=" + remoteAddress + ", " + e);
		}
		finally
		{
			if (close)
			{
				closeSocket(channel);
			}
		}
	}

	private final void bind(SocketChannel channel, InetSocketAddress bindAddress) throws IOException
	{
		log.debug("socket.reuse=" + channel.socket().getReuseAddress() + " for bindAddress=" + bindAddress);

		// Up to 50 bind attempts are made, with a 20 ms sleep after each of the first 49 failures,
		// about 980 ms in all; the 50th BindException is rethrown.
		int count = 0;
		int maxTries = 50;
		while (count++ <= maxTries)
		{
			try
			{
				channel.socket().bind(bindAddress);
				return;
			}
			catch (BindException e)
			{
				if (count < maxTries)
				{
					log.debug("BindException: wait 20ms and try again - count=" + count);
					try
					{
						// An interrupt only cuts the sleep short, and the retry loop carries on.
						Thread.sleep(20);
					}
					catch (InterruptedException e1)
					{
					}
				}
				else
				{
					throw e;
				}
			}
		}
	}

	private final void finishConnect(Context ctxt)
	{
		IConnection connection = ctxt.getConnection();
		// Only a connection still in DISCONNECTED is completed, so repeated or late connect events
		// for a live connection are logged and dropped.
		if (connection == null || connection.getState() != IConnection.DISCONNECTED)
		{
			log.info(this + " connect() Ignoring event for previously connected connection " + connection);
			return;
		}

		try
		{
			SocketChannel channel = ctxt.getChannel();
			if (channel != null)
			{
				// A false result from finishConnect() is stored as DISCONNECTED, so the finally
				// block resets the context just as it does for an error.
				byte connectState = channel.finishConnect() ? IConnection.CONNECTED_CLIENT : IConnection.DISCONNECTED;
				connection.setState(connectState);
			}
			else
			{
				// A null channel leaves the state DISCONNECTED, so the context is reset in the
				// finally block.
				log.trace(this + "connect() Received null channel, cancelling key");
			}
		}
		catch (Exception e)
		{
			// IOException and NoConnectionPendingException count as routine connect failures;
			// anything else is logged as a warning with a DebugException that carries the cause.
			if (e instanceof IOException || e instanceof NoConnectionPendingException)
			{
				if (log.isTraceEnabled())
				{
					// these errors are common and considered normal, so trace only
					log.trace(this + " connect() Error completing connection " + ctxt + ":" + connection + ", e=" + e);
				}
			}
			else
			{
				String msg = this + " connect() Exception completing connection " + ctxt + ":" + connection + ", e=" + e;
				log.warn(msg, new DebugException(msg, e));
			}
			connection.setState(IConnection.DISCONNECTED);
			// The recorded failure is always an IOException; other types are wrapped by their text
			// alone.
			ctxt.setFailureException(e instanceof IOException ? (IOException) e : new IOException("" + e));
		}
		finally
		{
			// Connect interest is dropped whatever the outcome, and a context whose connection
			// ended DISCONNECTED is also reset before notification.
			ctxt.removeConnectInterest();
			// reset the ctxt for cleanup if the connection failed
			if (connection.getState() == IConnection.DISCONNECTED)
			{
				ctxt.reset();
			}
		}

		// Get any exception that occurred during finishConnect() processing
		Exception failure = ctxt.getFailureException();
		// Any other outcome, success or failure, is queued, and the notifier then opens or closes
		// the context according to the connection state.
		if (failure != null && failure.getMessage() != null && failure.getMessage().indexOf("Thread signal failed") != -1)
		{
			// 'Thread signal failed' comes from a Linux VM bug; the bad key is ignored
			log.trace(this + "connect() Thread signal failure, bug in Linux VM, ignoring bad key");
		}
		else
		{
			// Always notify the thread so it can respond to a connection
			// failure
			// (complete with failureException)
			notifier.handleContext(ctxt);
		}
	}

	/**
	 * @see #listen(IConnectionHandler, InetSocketAddress)
	 */
	public final void listen(IConnectionHandler handler, String listenAddress, int listenPort) throws IOException
	{
		// A null address binds the wildcard address on the given port.
		InetSocketAddress inetAddress = listenAddress != null ? new InetSocketAddress(listenAddress, listenPort) : new InetSocketAddress(listenPort);
		listen(handler, inetAddress);
	}

	public final void listen(IConnectionHandler handler, InetSocketAddress inetAddress) throws IOException
	{
		try
		{
			// A listening context holds a server channel and a handler but no connection.
			Context ctxt = Context.instance();
			ctxt.setHandler(handler);

			ServerSocketChannel ssc = null;
			boolean close = false;

			try
			{
				// this binds the socket to the port, throwing if client already
				// bound
				ssc = channelFactory.serverSocketChannel();
				// bind throws if the address is already in use, and that path sets the flag that
				// closes the server channel.
				ssc.socket().bind(inetAddress);
				ctxt.setServerChannel(ssc);
				// to accept interest for non-blocking ServerSocket
				ISelectionKeyProxy proxy = selectorEngine.registerChannel(ssc, SelectionKey.OP_ACCEPT, ctxt);
				ctxt.setSelectionKey(proxy);
				// Only a listen that registered successfully is recorded, so cancelListen and stop
				// never see a failed one.
				addListener(inetAddress, ctxt);
			}
			catch (IOException e)
			{
				close = true;
				throw e;
			}
			catch (Exception e)
			{
				close = true;
				throw new IOException("Unexpected Exception in " + "listen() for inetAddress=" + inetAddress + ", " + e);
			}
			finally
			{
				if (close)
				{
					closeServerSocket(ssc);
				}
			}
		}
		catch (InstantiationException e)
		{
			// A context that cannot be created is only logged; listen then returns normally
			// without listening.
			log.warn(this + "listen() Unable to instantiate context engine=" + selectorEngine);
		}
	}

	private final void addListener(InetSocketAddress inetAddress, Context ctxt)
	{
		synchronized (activeListeners)
		{
			activeListeners.put(inetAddress, ctxt);
		}
	}

	private final Context removeListener(InetSocketAddress address)
	{
		synchronized (activeListeners)
		{
			return activeListeners.remove(address);
		}
	}

	private final Collection<Context> clearListeners()
	{
		// The entries are copied and the map is cleared under one lock, so stop can reset the
		// contexts after the lock is released.
		Collection<Context> values = null;

		synchronized (activeListeners)
		{
			// copy the values, since the map's view is emptied by clear()
			values = new ArrayList<Context>(activeListeners.values());
			activeListeners.clear();
		}
		return values;
	}

	/**
	 * Closes the socket and then the channel, ignoring an IOException from each; a null channel is
	 * ignored.
	 */
	private static final void closeServerSocket(ServerSocketChannel ssc)
	{
		if (ssc != null)
		{
			try
			{
				ssc.socket().close();
			}
			catch (IOException e)
			{}
			try
			{
				ssc.close();
			}
			catch (IOException e)
			{}
		}
	}

	/**
	 * Same two-step, error-ignoring close as for server channels, applied to a client channel.
	 */
	private static final void closeSocket(SocketChannel sc)
	{
		if (sc != null)
		{
			try
			{
				sc.socket().close();
			}
			catch (IOException e)
			{}
			try
			{
				sc.close();
			}
			catch (IOException e)
			{}
		}
	}

	/**
	 * Closes an existing connection.
	 * 
	 * @param connection
	 */
	public final void close(IConnection connection)
	{
		// A connection already in DISCONNECTED is skipped, so closing it again queues no further
		// notification.
		if (connection != null && connection.getState() != IConnection.DISCONNECTED)
		{
			disconnect(connection, true);
		}
	}

	/**
	 * Cancels a connection attempt prior to a handleConnected() response from a
	 * client connection.
	 * 
	 * @param connection
	 */
	public final void cancelConnect(IConnection connection)
	{
		if (connection != null)
		{
			Context ctx = connection.getContext();
			// With no failure yet, a timeout failure is recorded and the handler is notified; if a
			// failure is already recorded, the connection is only reset, with no second
			// notification.
			if (ctx.getFailureException() == null)
			{
				ctx.setFailureException(new IOException("Disconnect before connected (timeout)"));
				disconnect(connection, true);
			}
			else
			{
				disconnect(connection, false);
			}
		}
	}

	private final void disconnect(IConnection connection, boolean notify)
	{
		// The state is set before the context is queued, so Notifier.handle takes the DISCONNECTED
		// branch and closes the context.
		connection.setState(IConnection.DISCONNECTED);
		Context ctx = connection.getContext();
		ctx.reset();
		if (notify)
		{
			try
			{
				notifier.handleContext(ctx);
			}
			catch (BlockingQueue.ClosedException e)
			{
				// After stop() the queue is closed, so enqueueing fails and the loss is only
				// logged.
				log.info("Factory.disconnect(): BlockingQueue.ClosedException. connection=" + connection + ", " + e);
			}
		}
	}

	public final void cancelListen(String listenAddress, int listenPort)
	{
		cancelListen(new InetSocketAddress(listenAddress, listenPort));
	}

	public final void cancelListen(InetSocketAddress address)
	{
		// The address must equal the one passed to listen; an unknown address, or a context
		// without a server channel, is only traced.
		Context c = removeListener(address);
		if (c != null && c.getServerChannel() != null)
		{
			c.reset();
		}
		else
		{
			if (log.isTraceEnabled())
			{
				log.trace("cancelListen(): Context NOT FOUND for address=" + address);
			}
		}
	}

	public final void start()
	{
		log.debug(this + "start() Starting up");
		// The notifier thread is started before the selector engine, so contexts queued by the
		// first events have a consumer.
		notifier.start();
		selectorEngine.start();
	}

	public final void stop()
	{
		// stop selector engine before notifier thread
		selectorEngine.stop();
		// stop notifier thread
		notifier.stop();

		// Listener contexts are reset only after both threads are stopped.
		Collection<Context> listeners = clearListeners();
		if (listeners != null)
		{
			for (Context c : listeners)
			{
				if (c != null && c.getServerChannel() != null)
				{
					c.reset();
				}
			}
		}
		String msg = this + "stop() Stopping";
		log.debug(msg);
		SystemOut.info(Factory.class, "stop", msg);
	}

	// PROPERTIES
	public final synchronized ChannelFactory getChannelFactory()
	{
		return channelFactory;
	}

	public final synchronized void setChannelFactory(ChannelFactory channelFactory)
	{
		this.channelFactory = channelFactory;
	}

	public final synchronized int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public final synchronized void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public final boolean isReadLimited()
	{
		// A limit of zero or less counts as unlimited; isWriteLimited uses the same test and turns
		// WriteListener throttling on.
		return counter.getReadRateLimit() > 0;
	}

	public final boolean isWriteLimited()
	{
		return counter.getWriteRateLimit() > 0;
	}

	public final long getWriteRateLimit()
	{
		return counter.getWriteRateLimit();
	}

	public final void setWriteRateLimit(long rate)
	{
		counter.setWriteRateLimit(rate);
	}

	public final long getReadRateLimit()
	{
		return counter.getReadRateLimit();
	}

	public final double getWriteRate()
	{
		return counter.getWriteCounter().getRate();
	}

	public final double getAverageWriteRate()
	{
		return counter.getWriteCounter().getAverageRate();
	}

	public final double getReadRate()
	{
		return counter.getReadCounter().getRate();
	}

	public final double getAverageReadRate()
	{
		return counter.getReadCounter().getAverageRate();
	}

	@Override
	public String toString()
	{
		return "[Factory " + this.hashCode() + "]";
	}

	/**
	 * For each valid key it accepts one socket, builds a context that inherits the listener's
	 * handler and opens it at once.
	 */
	private final class AcceptListener implements SelectorListener
	{
		public void processKeys(Set<SelectionKey> keys)
		{
			for (SelectionKey key : keys)
			{
				if (key.isValid())
				{
					assert(key.isAcceptable());
					ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
					IConnection connection = connection();
					Context serverCtxt = (Context) key.attachment();
					Context ctxt = null;
					boolean reset = false;
					SocketChannel channel = null;
					boolean held = false;
					try
					{
						channel = ssc.accept();
						// A null result means no connection was pending, so the key is skipped.
						if (channel == null)
						{
							continue;
						}
						channelFactory.init(channel, channel.socket().getInetAddress());
						ctxt = Context.instance(connection);
						ctxt.setHandler(serverCtxt.getHandler());
						ctxt.setChannel(channel);
						// From here the context owns the channel, so finally no longer closes it;
						// before this point any exception closes the raw socket.
						held = true;
						ctxt.setConnection(connection);
						connection.setContext(ctxt);
						// register with no interest ops
						ISelectionKeyProxy proxy = selectorEngine.registerChannel(channel, 0, ctxt);
						ctxt.setSelectionKey(proxy);
						// CONNECTED_SERVER makes Notifier.handle open the context, and here handle
						// runs directly on the selector thread instead of through the queue.
						connection.setState(IConnection.CONNECTED_SERVER);
						// Context is handled after it is fully initialized
						notifier.handle(ctxt);
					}
					catch (InstantiationException e)
					{
						String msg = "accept() Unable to instantiate context - key=" + key + ", this=" + this + ", " + e;
						log.warn(msg, new DebugException(msg, e));
					}
					catch (ClosedChannelException e)
					{
						reset = true;
						log.debug("accept() ClosedChannelException - key=" + key + ", this=" + this);
					}
					catch (IOException e)
					{
						reset = true;
						String logMsg = "accept() IOException - " + e + ", key=" + key + ", this=" + this;
						String message = e.getMessage();
						// Running out of file descriptors is logged as a warning without a stack
						// trace; other I/O errors are logged at info with the exception.
						if (message != null && message.indexOf("Too many open files") > -1)
						{
							log.warn(logMsg);
						}
						else
						{
							log.info(logMsg, e);
						}
					}
					finally
					{
						if (reset)
						{
							// Failed accepts leave the connection DISCONNECTED, and the context is
							// reset if it was created.
							connection.setState(IConnection.DISCONNECTED);
							if (ctxt != null)
							{
								ctxt.reset();
							}
						}
						if (!held)
						{
							closeSocket(channel);
						}
					}
				}
			}
		}
	}

	private final class ConnectListener implements SelectorListener
	{
		public void processKeys(Set<SelectionKey> keys)
		{
			for (SelectionKey key : keys)
			{
				if (key.isValid())
				{
					assert(key.isConnectable());
					Context ctxt = (Context) key.attachment();
					finishConnect(ctxt);
				}
			}
		}
	}

	private final class ReadListener implements SelectorListener
	{
		public void processKeys(Set<SelectionKey> keys)
		{
			// One timestamp is used for the whole batch of keys in this pass.
			long now = System.currentTimeMillis();
			for (SelectionKey key : keys)
			{
				if (key.isValid())
				{
					assert(key.isReadable());
					Context ctxt = (Context) key.attachment();
					IConnection connection = ctxt.getConnection();
					if (connection != null)
					{
						try
						{
							int bytesRead = connection.read();
							connection.setLastReadTime(now);
							counter.addRead(bytesRead, now);
							IOCounter io = ctxt.getIoCounter();
							// Each read is counted twice, in the factory total and in the
							// context's own counter.
							io.addRead(bytesRead, now);
						}
						catch (Exception e)
						{
							if (e instanceof IOException)
							{
								if (log.isTraceEnabled())
								{
									log.trace("read() IOException " + e + ", " + ctxt + ", " + this);
								}
							}
							else
							{
								log.warn("read() Exception " + e + ", " + ctxt + ", " + this, e);
							}
							// Any read failure closes the connection, which queues a disconnect
							// notification.
							close(connection);
						}
					}
					else
					{
						log.trace(this + "read() null connection for read op " + key);
					}
				}
			}
		}
	}

	/**
	 * Its fields persist between processKeys calls, so throttling runs over 1000 ms intervals that
	 * span many selector passes.
	 */
	private final class WriteListener implements SelectorListener
	{
		private static final long INTERVAL = 1000L;
		private boolean throttle;
		private long intervalEndTime;
		/**
		 * Bytes allowed per interval across all keys.
		 */
		private int maxBps;
		/**
		 * Per-key byte budget for the current pass.
		 */
		private int quota;
		/**
		 * Bytes written in the current interval by all keys together.
		 */
		private int intervalBytesSent;
		private int pass;

		public void processKeys(Set<SelectionKey> keys)
		{
			throttle = isWriteLimited();
			int numKeys = keys.size();
			if (throttle)
			{
				// set up end of current interval and map the configured rate to
				// the interval
				long now = System.currentTimeMillis();
				// A new interval starts here; for example, a 100000 B/s limit with 4 keys gives
				// maxBps 100000 and a quota of 25000 per key.
				if (now > intervalEndTime)
				{
					intervalEndTime = now + INTERVAL;
					pass = 1;
					intervalBytesSent = 0;

					long bytesPerSec = getWriteRateLimit();
					// INTERVAL / 1000 is 1, so the value equals the bytes-per-second limit,
					// clamped to Integer.MAX_VALUE.
					long mbps = bytesPerSec / (INTERVAL / 1000);
					maxBps = mbps > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) mbps;
					
					quota = maxBps / numKeys;
					// The quota is raised to at least one byte so that every key can write
					// something.
					if (quota < 1)
					{
						quota = 1;
					}
				}
				else
				{
					++pass;
					// Later passes share what is left; for example, 60000 of 100000 bytes sent
					// with 4 keys gives 10000 each, while 98000 sent with 2 keys gives 1000, below
					// 1284, so the thread sleeps until the interval ends and writes nothing in
					// this pass.
					quota = (maxBps - intervalBytesSent) / numKeys;
					if (quota < 1284)
					{
						long pauseTime = intervalEndTime - now;
						if (pauseTime > 0L)
						{
							try
							{
								Thread.sleep(pauseTime);
							}
							catch (InterruptedException e)
							{
							}
						}
						intervalEndTime = 0L; // start a new interval on the next pass
						return;
					}
				}
			}

			long now = System.currentTimeMillis();
			Iterator<SelectionKey> iterator = keys.iterator();

			while (iterator.hasNext())
			{
				SelectionKey key = iterator.next();
				Context ctxt = (Context) key.attachment();
				IConnection connection = ctxt.getConnection();

				// just in case the key was canceled in a read
				if (key.isValid() && connection != null)
				{
					assert(key.isWritable());
					try
					{
						GatheringByteChannel outChannel = ctxt.getChannel();

						int bytesWritten = write(outChannel, connection);

						// A zero-byte write updates neither the timestamps nor the counters.
						if (bytesWritten > 0)
						{
							// successful write
							connection.setLastWriteTime(now);
							counter.addWrite(bytesWritten, now);
							IOCounter io = ctxt.getIoCounter();
							io.addWrite(bytesWritten, now);
							if (log.isTraceEnabled() && getWriteRateLimit() > 0)
							{
								log.trace("write(): Connection: " + connection.hashCode() //
										+ ", written=" + bytesWritten + ", writeLimit=" + io.getWriteRateLimit() //
										+ "; Factory writeLimit=" + counter.getWriteRateLimit() + ", rate=" + counter.getWriteCounter().getRate() //
										+ ", " + this);
							}
						}
					}
					catch (IOException e)
					{
						log.info(this + " write() IOException, cancelling key=" + key + ", " + e);
						// remove current key from the selected keys set
						// in case there are more to process
						try
						{
							// The key is cancelled and removed from the selected set, and the
							// connection is closed even if those steps throw.
							key.cancel();
							iterator.remove();
						}
						finally
						{
							close(connection);
						}
					}
				}
			}
		}

		private final int write(GatheringByteChannel outChannel, IConnection connection) throws IOException
		{
			int totalBytesWritten = 0;
			// A copy of the quota is spent across the buffer lists written for this one
			// connection.
			int myQuota = quota;
			DataBufferList bufferList;

			// Buffer lists are taken from the connection until it returns null or until one list
			// cannot be fully written.
			while ((bufferList = connection.getDataBufferList()) != null)
			{
				DataBuffer[] buffers = bufferList.array();
				int bytesWritten;

				if (throttle)
				{
					// chop off buffers that add up to quota
					int numBytes = 0;
					int endPos = 0;

					// Buffers are summed until the total first exceeds the quota; for example, a
					// quota of 1000 with buffers of 600, 600 and 600 stops at 1200 with endPos 2.
					while (endPos < buffers.length)
					{
						if (numBytes > myQuota)
						{
							break;
						}
						numBytes += buffers[endPos++].getBuffer().remaining();
					}

					if (numBytes > myQuota)
					{
						// last DataBuffer from endpos pushes us over the quota
						// we must take part of the buffer
						DataBuffer dataBuffer = buffers[endPos - 1];

						ByteBuffer bbuf = dataBuffer.getBuffer();
						
						int remainingBefore = bbuf.remaining();
						numBytes -= remainingBefore;

						// limit must be unmodified before writing
						assert(bbuf.limit() == dataBuffer.getOriginalLimit()) : "LIMIT DOESN'T MATCH! dataBuffer=" + dataBuffer;
						// Continuing the example, numBytes drops back to 600, so the limit is
						// position + 1000 - 600 and 400 bytes of the second buffer are exposed;
						// resetLimit then restores the original limit.
						int newlimit = bbuf.position() + myQuota - numBytes;
						try
						{
							bbuf.limit(newlimit);
							bytesWritten = writeToChannel(outChannel, buffers, endPos);
						}
						finally
						{
							dataBuffer.resetLimit();
						}
					}
					else
					{
						bytesWritten = writeToChannel(outChannel, buffers, endPos);
					}
					// intervalBytesSent is shared by all keys, while myQuota shrinks so later
					// lists for this connection get the remainder.
					intervalBytesSent += bytesWritten;
					myQuota -= bytesWritten;
				}
				else
				{
					bytesWritten = writeToChannel(outChannel, buffers, buffers.length);
				}
				totalBytesWritten += bytesWritten;

				// stop writing when this is true because we need to give other
				// keys a chance to write
				if (bufferList.hasRemaining())
				{
					break;
				}
			}

			return totalBytesWritten;
		}

		/**
		 * Writes buffers in order and stops at the first partial write, so bytes never go out of
		 * order; a buffer that becomes empty is freed, and one with nothing remaining is skipped.
		 */
		private final int writeToChannel(GatheringByteChannel outChannel, DataBuffer[] buffers, int numBuffers) throws IOException
		{
			int totalBytesWritten = 0;
			int bytesWritten = 0;

			for (int index = 0; index < numBuffers; index++)
			{
				DataBuffer dataBuffer = buffers[index];
				java.nio.ByteBuffer byteBuffer = dataBuffer.getBuffer();
				int remaining = byteBuffer.remaining();

				if (remaining > 0)
				{
					bytesWritten = outChannel.write(byteBuffer);
					totalBytesWritten += bytesWritten;
					if (bytesWritten < remaining)
					{
						break;
					}
					if (dataBuffer.isEmpty())
					{
						dataBuffer.free();
					}
				}
			}
			return totalBytesWritten;
		}

		@Override
		public String toString()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("WriteListener[");
			buffer.append("throttle = ").append(throttle);
			buffer.append(", intervalEndTime = ").append(intervalEndTime);
			buffer.append(", maxBps = ").append(maxBps);
			buffer.append(", quota = ").append(quota);
			buffer.append(", intervalBytesSent = ").append(intervalBytesSent);
			buffer.append(", pass = ").append(pass);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * A single thread takes contexts from the blocking queue and opens or closes each one by its
	 * connection state; stop closes the queue, and the resulting ClosedException ends run.
	 */
	private final class Notifier implements Runnable
	{
		final String name;
		final int numNotifiers = 1;
		private final BlockingQueue queue = new BlockingQueue();

		Notifier(String name)
		{
			this.name = name;
		}

		public final void start()
		{
			for (int i = 0; i < numNotifiers; i++)
			{
				Thread t = new Thread(this, "Factory$Notifier-" + name + (i));
				t.start();
			}
		}

		public final void stop()
		{
			queue.close();
		}

		public final void run()
		{
			// read data and notify registered listeners
			try
			{
				for (;;)
				{
					Context c = (Context) queue.dequeue();
					handle(c);
				}
			}
			catch (BlockingQueue.ClosedException e)
			{
				// queue was closed
			}
		}

		private final void handle(Context c)
		{
			IConnection connection = c.getConnection();
			// States other than the three constants fall through the switch, and the context is
			// left untouched.
			switch (connection.getState())
			{
			case IConnection.DISCONNECTED:
				c.close();
				break;
			case IConnection.CONNECTED_CLIENT:
			case IConnection.CONNECTED_SERVER:
				c.open();
				break;
			}
		}

		public final void handleContext(Context c)
		{
			queue.enqueue(c);
		}
	}
}
