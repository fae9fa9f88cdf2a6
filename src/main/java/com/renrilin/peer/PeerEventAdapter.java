/*
 * Base class for peer-event listeners. handleEvent(IEvent) is delegated to a Listener wrapped
 * around this object. The typed overloads below are empty, so a subclass overrides only the events
 * it needs.
 */
package com.renrilin.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;

public abstract class PeerEventAdapter implements IListener {
  /**
   * Built from this, so the wrapper is given the subclass instance, not this base class.
   */
  private final IListener wrapper = new Listener(this);

  /**
   * @see com.renrilin.event.IListener#handleEvent(com.renrilin.event.IEvent)
   */
  @Override
  public void handleEvent(IEvent event) {
    wrapper.handleEvent(event);
  }

  public void handleEvent(ConnectingEvent event) {

  }

  public void handleEvent(ConnectedEvent event) {

  }

  public void handleEvent(JoinEvent event) {

  }

  public void handleEvent(DisconnectedEvent event) {

  }

  public void handleEvent(ConnectFailedEvent event) {

  }
}
