/*
 * Carries a Class and a numeric id, encoded as the text "id|className".
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

/**
 * Class or Interface Message
 * 
 * 
 */
public class ClassMessage extends Message implements IPriorityMessage {

	private static final long serialVersionUID = -6887889616457138077L;

	/**
	 * Returned by getRemoteId for every instance, whatever typeId holds.
	 */
	public static final short REMOTE_ID = (short) -32669;

	private long typeId;

	private Class<?> type;

	public ClassMessage() {
		super();
	}

	public ClassMessage(long remoteId, Class<?> type) {
		super();
		this.typeId = remoteId;
		this.type = type;
	}

	public byte[] toBytes() {
		// typeId is narrowed to short before encoding, so values outside that range wrap. For
		// example, 40000 is written as -25536. type must be non-null.
		return ("" + ((short) typeId) + "|" + type.getName()).getBytes();
	}

	public Class<?> getType() {
		return type;
	}

	public long getTypeId() {
		return typeId;
	}

	/**
	 * Missing tokens throw NoSuchElementException, and a non-numeric id throws
	 * NumberFormatException. A class name that Class.forName cannot load leaves type null instead
	 * of failing.
	 */
	public void fromBytes(byte[] bytes) {
		String all = new String(bytes);
		StringTokenizer tok = new StringTokenizer(all, "|");
		typeId = Long.parseLong(tok.nextToken());
		String className = tok.nextToken();

		// Load class...
		try {
			type = Class.forName(className);
		} catch (Exception e) {
			type = null;
		}
	}

	public long getRemoteId() {
		return (long) REMOTE_ID;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

		buffer.append("typeId = ").append(typeId);
		buffer.append(", type = ").append(type);

		buffer.append("]");

		return buffer.toString();
	}

}
