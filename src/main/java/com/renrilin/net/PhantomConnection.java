/*
 * A Connection whose requests are answered in-process by a ConnectionSimulator, chosen by class
 * name in the init configuration; close does nothing.
 */
package com.renrilin.net;

import java.util.Map;

/**
 * A connection to be used for testing/simulation purposes...
 * 
 */
public class PhantomConnection extends Connection {
	public static final String SIMULATOR_CLASS = "simulatorClass";
	private ConnectionSimulator simulator;

	/**
	 * @see com.renrilin.net.Connection#init(java.util.Map)
	 */
	@Override
	public void init(Map config) {
		try {
			// The "simulatorClass" entry must name a ConnectionSimulator class with an accessible
			// no-arg constructor. A missing entry, an unknown class or a wrong type each surfaces
			// as a RuntimeException wrapping the cause.
			String simulatorClassName = (String) config.get(SIMULATOR_CLASS);
			this.simulator = (ConnectionSimulator) Class.forName(
					simulatorClassName).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @see com.renrilin.net.Connection#doSend(java.lang.String)
	 */
	@Override
	protected String doSend(String request) {
		// init must run first, since simulator is null until then.
		return this.simulator.handleRequest(request);
	}

	/**
	 * @see com.renrilin.net.Connection#close()
	 */
	@Override
	public void close() {
	}

	/**
	 * The fresh instance has no simulator, so the copy needs its own init call.
	 */
	public Object getCopy() throws Exception {
		return getClass().newInstance();
	}

}
