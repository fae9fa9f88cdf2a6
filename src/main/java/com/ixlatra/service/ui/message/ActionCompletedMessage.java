/*
 * Signals that an action finished, carrying the action class's name as its string value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class ActionCompletedMessage extends StringMessage implements IServiceMessage
{

	static final private long serialVersionUID = 2361079212188667700L;

	public ActionCompletedMessage()
	{
	}
	
	public ActionCompletedMessage(Class actionType)
	{
		// Class.getName gives the binary name, so a nested class appears as Outer$Inner.
		super(actionType.getName());
	}

	@Override
	public long getRemoteId()
	{
		return serialVersionUID;
	}
}
