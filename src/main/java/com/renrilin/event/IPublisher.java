package com.renrilin.event;

/**
 * Something listeners register with to receive events of the given classes.
 */
public interface IPublisher {

	public void addListener(IListener listener, Class<?> eventClassType);

	public void removeListener(IListener listener);
}
