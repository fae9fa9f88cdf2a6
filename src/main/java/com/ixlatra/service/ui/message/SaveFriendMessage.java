/*
 * A request to save a user, its UserConfig and a confirmChangeLocation flag under an int user id.
 * The values come from the four-argument constructor, or fromObject copies them field by field
 * from another SaveFriendMessage. toString prints every field between brackets.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.renrilin.messaging.message.RequestMessage;

public class SaveFriendMessage extends RequestMessage implements IServiceMessage {

	private static final long serialVersionUID = 9095999023829091217L;

	private int userId;
	private User user;
	private UserConfig config;
	/**
	 * Passed through as given; in this class only the getter, fromObject and toString read it.
	 */
	private boolean confirmChangeLocation;

	public SaveFriendMessage() {
	}

	public SaveFriendMessage(int lUserId, User user, UserConfig config, boolean confirmChangeLocation) {
		userId = lUserId;
		this.user = user;
		this.config = config;
		this.confirmChangeLocation = confirmChangeLocation;
	}

	public int getUserId() {
		return userId;
	}

	public User getUser() {
		return user;
	}

	public UserConfig getConfig() {
		return config;
	}

	public boolean isConfirmChangeLocation() {
		return confirmChangeLocation;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromObject(Object o) {
		// The cast is unchecked, so an argument that is not a SaveFriendMessage throws
		// ClassCastException. After the copy, user and config are shared by reference with the
		// source message.
		SaveFriendMessage msg = (SaveFriendMessage) o;
		userId = msg.userId;
		user = msg.user;
		config = msg.config;
		confirmChangeLocation = msg.confirmChangeLocation;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append("[ ");
		buffer.append("userId=").append(userId);
		buffer.append(", user=").append(user);
		buffer.append(", config=").append(config);
		buffer.append(", confirmChangeLocation=").append(confirmChangeLocation);
		buffer.append(" ]");
		return buffer.toString();
	}
}
