/*
 * Base for messages. It holds the session used by reply, encodes with TinySerializer by default
 * and reports an unknown length of 0. Subclasses replace toBytes/fromBytes with their own
 * encodings.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

/**
 * Message
 * 
 * 
 */
public abstract class Message implements IMessage {
	private static final long serialVersionUID = 3413645989100861846L;

	private static final Logger log = LoggerFactory.getLogger(Message.class.getName());
	
	/**
	 * Not serialized, so a decoded message has no session until setSession is called. reply needs
	 * it.
	 */
	private transient Session session;
	
	public Message() {
		super();
	}
	
	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Call to sent reply message...
	 * 
	 * @param replyMessage
	 * @throws MessageException 
	 * @preconditions NONE
	 * @errorconditions Throws MessageException if Session is null or if closed
	 */
	public void reply(IMessage replyMessage) throws MessageException {
		// Refuses to send when there is no session or the session is closed, so the reply is never
		// queued in those cases.
		Session s = getSession();
		if (s == null) {
			throw new MessageException("Session is null");
		} else if (s.isClosed()) {
			throw new MessageException("Session closed");
		}
		s.sendMessage(replyMessage);
	}

	/**
	 * Serializer failures are logged and rethrown as IllegalStateException naming this message.
	 */
	public byte[] toBytes() {
		try {
			return TinySerializer.toByteArray(this);
		} catch (Exception e) {
			log.info("Exception in toBytes() in " + this + ", " + e, e);
			throw new IllegalStateException("Exception in toBytes() in " + this, e);
		}
	}

	public void fromBytes(byte[] bytes) {
		try {
			TinySerializer.fromByteArray(this, bytes);
		} catch (Exception e) {
			log.info("Exception in fromBytes() in " + this + ", " + e, e);
			throw new IllegalStateException("Exception in fromBytes() in " + this, e);
		}
	}

	//
	// Optional methods
	//

	/** 
	 * @return Length in bytes of the message, 0 represents unknown
	 */
	public int length() {
		// DirectMessageQueue counts this value against its byte limit, so messages that keep the 0
		// never fill that queue.
		return 0;
	}

	/**
	 * Prints the simple class name with the session id in brackets, or empty brackets without a
	 * session.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("[");
		if (session != null) {
			buffer.append(session.getSessionId());
		}
		buffer.append("] ");
		return buffer.toString();
	}
}
