/*
 * A message encoded with Serializer. The final toBytes/fromBytes delegate rebuilding to the
 * subclass's fromObject.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.LangUtils;

/**
 * Class used for easy Serialization.
 * 
 * 
 */
public abstract class SerializerMessage extends Message implements IMessage {

	private static final long serialVersionUID = -8753188043101372252L;

	public final byte[] toBytes() {
		try {
			return Serializer.serialize(this);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	/**
	 * Errors from decoding and from fromObject are both wrapped in DebugRuntimeException naming
	 * the class.
	 */
	public final void fromBytes(byte[] bytes) {
		try {
			Object o = Serializer.unserialize(bytes);
			fromObject(o);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	public abstract void fromObject(Object object);

}
