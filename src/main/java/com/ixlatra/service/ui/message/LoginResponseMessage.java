/*
 * A response that carries a Properties set on top of the shared service response fields.
 * fromObject copies the base fields first and then takes the other message's Properties object
 * itself, not a copy of its entries.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class LoginResponseMessage extends AbstractServiceResponseMessage {

	private static final long serialVersionUID = 3619214605687762152L;

	/**
	 * Starts empty, so a fresh instance never returns null from getProperties, and callers can
	 * fill the returned object in place.
	 */
	private Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	@Override
	public void fromObject(Object o) {
		super.fromObject(o);
		final LoginResponseMessage m = (LoginResponseMessage) o;
		properties = m.properties;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return super.toString() + this.properties.toString();
	}
}
