/*
 * Connection contract that Factory drives. Factory sets the state, calls read once per readable
 * event and adds its result to the rate counters, pulls outgoing DataBufferLists until null, and
 * links the connection to its Context.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;

public interface IConnection
{
	/**
	 * Factory treats DISCONNECTED as "not connected" and decides from it whether to close,
	 * complete a connect or skip an event.
	 */
	public static final byte DISCONNECTED = 0;
	public static final byte CONNECTED_SERVER = 1;
	public static final byte CONNECTED_CLIENT = 2;
	// State names, indexed by the state constants above
	public static final String[] STATES = { "DISCONNECTED", "CONNECTED_SERVER", "CONNECTED_CLIENT" };

	public byte getState();
	public void setState(byte state);
	
	public void write(DataBufferList bufferList) throws IOException;
	public int read() throws IOException;
	public DataBufferList getDataBufferList() throws IOException;

	public Context getContext();
	public void setContext(Context c);

	public void close();
	
	public long getLastReadTime();
	public void setLastReadTime(long lastReadTime);
	
	public long getLastWriteTime();
	public void setLastWriteTime(long lastWriteTime);
	
	public double getReadRateInBytesPerSec();
	public double getAverageReadRateInBytesPerSec();

	public double getWriteRateInBytesPerSec();
	public double getAverageWriteRateInBytesPerSec();

}
