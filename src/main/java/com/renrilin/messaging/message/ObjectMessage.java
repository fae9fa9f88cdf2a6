/*
 * A message whose payload is a single object, encoded with CompressUtility. A null payload travels
 * as an empty byte array.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

/**
 * ObjectMessage
 * 
 * 
 */
public abstract class ObjectMessage extends Message {

	private static final long serialVersionUID = -7878053748869278142L;

	private Object object;

	public ObjectMessage() {
		super();
	}

	public ObjectMessage(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	protected void setObject(Object object) {
		this.object = object;
	}

	public byte[] toBytes() {
		try {
			// A null payload gives ByteArray.EMPTY_ARRAY, and compression failures are wrapped in
			// RuntimeException.
			return (object != null) ? CompressUtility.compressObject(object) : ByteArray.EMPTY_ARRAY;
		} catch (Exception e) {
			throw new RuntimeException("Exception compressing payload object - this.object=" + object, e);
		}
	}

	public void fromBytes(byte[] bytes) {
		// Null or empty input leaves object as it was, rather than setting it to null.
		if (bytes != null && bytes.length > 0) {
			try {
				this.object = CompressUtility.uncompressObject(bytes);
			} catch (Exception e) {
				throw new RuntimeException("Exception uncompressing payload object!", e);
			}
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append(object);
		buffer.append(" ]");
		return buffer.toString();
	}
}
