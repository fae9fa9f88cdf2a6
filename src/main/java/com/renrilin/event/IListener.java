package com.renrilin.event;

/**
 * Receives the events a Publisher sends.
 */
public interface IListener {

	public void handleEvent(IEvent event);
}
