/*
 * Carries a list of alerts plus a flag for a new alert, using its own byte encoding through Java
 * object streams. toBytes writes the list and then the boolean, and fromBytes reads them back in
 * that same order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.message.Message;
import com.renrilin.utils.LangUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

public class AlertListMessage extends Message implements IServiceMessage {

    static final private long serialVersionUID = -5032214816476155230L;

    /**
     * Raw List whose elements toString casts to IAlert. For toBytes, every element must be
     * Serializable.
     */
    private List alerts;

    private boolean newAlert;

    public AlertListMessage() {
    }

    public AlertListMessage(List alerts, boolean newAlert) {
        this.alerts = alerts;
        this.newAlert = newAlert;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream s = new ObjectOutputStream(out);
            // The order is fixed, list then boolean, because fromBytes reads in the same order.
            s.writeObject(alerts);
            s.writeBoolean(newAlert);
            // Flushing pushes buffered block data into out before toByteArray is called, otherwise
            // the trailing boolean may be missing.
            s.flush();
        } catch (final Throwable e) {
            // Any failure, such as an element that is not Serializable, becomes an unchecked
            // DebugRuntimeException that carries this message.
            throw new DebugRuntimeException("Unable to serialize AlertListMessage, " + e.getMessage(), e, new Object[] { this });
        }

        return out.toByteArray();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            final ObjectInputStream s = new ObjectInputStream(in);
            alerts = (List) s.readObject();
            // Read after the list to mirror the order used in toBytes.
            newAlert = s.readBoolean();
        } catch (final Throwable e) {
            // Failures such as truncated bytes or a class that cannot be found also surface as
            // DebugRuntimeException.
            throw new DebugRuntimeException("Unable to deserialize AlertListMessage, " + e.getMessage(), e, new Object[] { this });
        }
    }

    public List getAlerts() {
        return alerts;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("newAlert=").append(newAlert);
        // Each element is cast to IAlert, and a non-IAlert element throws ClassCastException.
        for (final Iterator iter = alerts.iterator(); iter.hasNext();) {
            final IAlert a = (IAlert) iter.next();
            buffer.append(", ").append(a);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
