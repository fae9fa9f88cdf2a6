package com.renrilin.nio.net;

/**
 * Connection callback handler, notified when a connection is connected,
 * ready and disconnected.
 */
public interface IConnectionHandler
{
	/**
	 * Accepted connections all use their listener's handler.
	 */
	public void connected(IConnection c);
	public void ready(IConnection c);
	public void disconnected(IConnection c);
}
