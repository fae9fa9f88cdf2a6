/*
 * Opens client and server socket channels, switches each to non-blocking mode, then passes its
 * underlying socket to the inherited SocketFactory setup. The public init overloads do the same
 * two steps for channels opened elsewhere.
 */
package com.renrilin.nio;

import com.renrilin.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ChannelFactory extends SocketFactory {
	/**
	 * Fixed at false, so every channel set up here is non-blocking.
	 */
	private final boolean blocking = false;

	public ChannelFactory() {
	}

	public SocketChannel socketChannel(InetAddress address) throws IOException {
		SocketChannel sc = SocketChannel.open();
		init(sc, address);
		return sc;
	}

	public ServerSocketChannel serverSocketChannel() throws IOException {
		ServerSocketChannel ssc = ServerSocketChannel.open();
		init(ssc);
		return ssc;
	}

	public void init(SocketChannel channel, InetAddress address) throws IOException {
		channel.configureBlocking(blocking);
		super.init(channel.socket(), address);
	}

	public void init(ServerSocketChannel channel) throws IOException {
		channel.configureBlocking(blocking);
		super.init(channel.socket());
	}
}
