/*
 * An integer message whose value is a registration result code. getResultCode reads back the
 * stored integer, which callers compare against the Result constants.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IntegerMessage;

public class RegisterResultMessage extends IntegerMessage implements IServiceMessage {

	private static final long serialVersionUID = -4450451352412718011L;

	/**
	 * The codes run from 0 to 3, and 0 means success.
	 */
	public interface Result {
		public static final int SUCCESS = 0;
		public static final int SYSTEM_ERROR = 1;
		public static final int INVALID_USERNAME = 2;
		public static final int INVALID_PASSWORD = 3;
	}

	public RegisterResultMessage() {
	}

	public RegisterResultMessage(int resultCode) {
		super(resultCode);
	}

	public int getResultCode() {
		return getValue();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

}
