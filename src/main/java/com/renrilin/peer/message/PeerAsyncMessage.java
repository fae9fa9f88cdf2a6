/*
 * Base for asynchronous messages that encode themselves whole. toBytes compresses this object;
 * fromBytes uncompresses a copy, takes its rebroadcast flag and hands the copy to the subclass's
 * fromObject for its own fields. Both methods are final, so subclasses only implement fromObject.
 */
package com.renrilin.peer.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.utils.LangUtils;

public abstract class PeerAsyncMessage extends PeerMessage
{
    private static final long serialVersionUID = 543672853679737545L;

    protected boolean         isRebroadcast;

    public abstract void fromObject(Object o);

    private void localFromObject(Object o)
    {
        // The decoded object must be a PeerAsyncMessage, or the cast fails and fromBytes wraps the
        // failure in DebugRuntimeException.
        isRebroadcast = ((PeerAsyncMessage)o).isRebroadcast;
        fromObject(o);
    }

    public boolean isRebroadcast()
    {
        return isRebroadcast;
    }

    public void setRebroadcast(boolean isRebroadcast)
    {
        this.isRebroadcast = isRebroadcast;
    }

    public final byte[] toBytes()
    {
        try {
            return CompressUtility.compressObject(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", "
                    + e.getMessage(), e, new Object[] { this });
        }
    }

    public final void fromBytes(byte[] bytes)
    {
        try {
            Object o = CompressUtility.uncompressObject(bytes);
            localFromObject(o);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", "
                    + e.getMessage(), e, new Object[] { this });
        }
    }
}
