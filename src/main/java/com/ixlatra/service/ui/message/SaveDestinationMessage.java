/*
 * A request to save a destination computer and its ComputerConfig under a guid. The values come
 * only from the three-argument constructor or from fromObject, which copies the three references
 * from another instance. toString prints the destination and the config.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.renrilin.messaging.message.RequestMessage;

public class SaveDestinationMessage extends RequestMessage implements IServiceMessage {

	private static final long serialVersionUID = 2390050964582808030L;

	private long guid;
	private Computer destination;
	private ComputerConfig config;

	public SaveDestinationMessage() {
	}

	public SaveDestinationMessage(long lGuid, Computer destination, ComputerConfig config) {
		guid = lGuid;
		this.destination = destination;
		this.config = config;
	}

	public long getGuid() {
		return guid;
	}

	public Computer getDestination() {
		return destination;
	}

	public ComputerConfig getConfig() {
		return config;
	}

	@Override
	public void fromObject(Object o) {
		SaveDestinationMessage msg = (SaveDestinationMessage) o;
		guid = msg.guid;
		destination = msg.destination;
		config = msg.config;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		// The guid is left out of the text; only the destination and its config are printed,
		// between brackets.
		final StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append("[ ");
		buffer.append(destination);
		buffer.append(", config=").append(config);
		buffer.append(" ]");
		return buffer.toString();
	}
}
