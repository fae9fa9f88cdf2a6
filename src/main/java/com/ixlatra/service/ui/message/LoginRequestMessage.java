/*
 * Carries the credentials and connection details for either a login or a new-account registration,
 * with the register flag choosing which. An instance is built either through the full constructor
 * or through the no-argument constructor plus setters. fromObject fills an instance field by field
 * from another LoginRequestMessage. toString prints a different set of fields for each mode, and
 * the password is passed through StringHasher.logPassword before it is appended.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.RequestMessage;

public class LoginRequestMessage extends RequestMessage implements IServiceMessage, IPriorityMessage {

	private static final long serialVersionUID = 684418607629733684L;

	private String firstName;
	private String lastName;
	private String username;
	private String password;
	/**
	 * True selects registration, and toString then also prints the registration key and both
	 * names; a plain login leaves those out of the text.
	 */
	private boolean register;
	private String registrationKey;
	private String serverAddress;

	public LoginRequestMessage() {
	}

	public LoginRequestMessage(String firstName, String lastName, String username, String password, boolean register,
			String registrationKey, String serverAddress) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.username = username;
		this.password = password;
		this.register = register;
		this.registrationKey = registrationKey;
		this.serverAddress = serverAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	public String getRegistrationKey() {
		return registrationKey;
	}

	public void setRegistrationKey(String registrationKey) {
		this.registrationKey = registrationKey;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Reports the class's serialVersionUID as its remote id, so changing that constant also
	 * changes the id this message answers with.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
		// The cast is unchecked, so an argument of another type throws ClassCastException and a
		// null argument throws NullPointerException at the first field read.
		LoginRequestMessage msg = (LoginRequestMessage) o;
		firstName = msg.firstName;
		lastName = msg.lastName;
		username = msg.username;
		password = msg.password;
		register = msg.register;
		registrationKey = msg.registrationKey;
		serverAddress = msg.serverAddress;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(super.toString());
		if (register) {
			buffer.append("REGISTER: ");
			buffer.append("username=").append(username);
			// The password is not appended as it is: both branches route it through
			// StringHasher.logPassword, so a change to the logging must keep that call in each
			// branch.
			buffer.append(", password=").append(StringHasher.logPassword(password));
			buffer.append(", serverAddress=").append(serverAddress);
			buffer.append(", registrationKey=").append(registrationKey);
			buffer.append(", firstName=").append(firstName);
			buffer.append(", lastName=").append(lastName);
		} else {
			buffer.append("LOGIN: ");
			buffer.append("username=").append(username);
			buffer.append(", password=").append(StringHasher.logPassword(password));
			buffer.append(", serverAddress=").append(serverAddress);
		}
		return buffer.toString();
	}

}
