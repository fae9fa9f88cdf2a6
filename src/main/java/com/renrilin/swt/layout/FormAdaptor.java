/*
 * Base FormEvent.Listener whose three handlers do nothing, so subclasses override only the events
 * they need. Each instance wraps itself in one event Listener at construction, and
 * AbstractFormBuilder.addListeners registers that Listener with its publisher for all FormEvent
 * types.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Listener;

public abstract class FormAdaptor implements FormEvent.Listener {

  private final Listener listener;

  public FormAdaptor() {
    // Created once, so getListener returns the same object on every call.
    this.listener = new Listener(this);
  }

  public Listener getListener() {
    return listener;
  }

  public void handleEvent(FormEvent.SubmitEvent event) {
  // do nothing
  }

  public void handleEvent(FormEvent.ModifyEvent event) {
  // do nothing
  }

  public void handleEvent(FormEvent.CancelEvent event) {
  // do nothing
  }

}
