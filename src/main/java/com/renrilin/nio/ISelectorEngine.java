/*
 * Starts and stops a selector loop, registers channels and returns a proxy for each key, and sets
 * or clears interest bits, reporting success as a boolean.
 */
package com.renrilin.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public interface ISelectorEngine {
	public void start();

	public void stop();

	public boolean isRunning();

	public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException;

	public boolean addInterestOp(SelectionKey key, int op);

	public boolean removeInterestOp(SelectionKey key, int op);

}
