package com.renrilin.event;

/**
 * An event sent by a Publisher to its listeners.
 */
public interface IEvent {

	public Object getSource();

	public String getName();
}
