/*
 * Asks the service to send a notification of a given kind by a given delivery method, with named
 * parameters collected in a map before sending.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPConstant.DeliveryMethod;
import com.ixlatra.common.CPConstant.Notification;
import com.ixlatra.common.CPConstant.NotificationParams;
import com.renrilin.messaging.message.RequestMessage;

import java.util.HashMap;
import java.util.Map;

public class SendNotificationRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -1268164218856831913L;
    private Notification notification;
    private DeliveryMethod deliveryMethod;
    /**
     * The map is created eagerly, so it is never null, even after the no-arg constructor; a key
     * added twice keeps only the last value.
     */
    private Map<NotificationParams, Object> params = new HashMap<NotificationParams, Object>();

    public SendNotificationRequestMessage() {
    }

    public SendNotificationRequestMessage(Notification notify, DeliveryMethod method) {
        this.notification = notify;
        this.deliveryMethod = method;
    }

    public Notification getNotification() {
        return notification;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public void addNotificationParam(NotificationParams name, Object value) {
        this.params.put(name, value);
    }

    /**
     * Returns the live map, so any change a caller makes is seen by this message.
     */
    public Map<NotificationParams, Object> getParams() {
        return this.params;
    }

    @Override
    public void fromObject(Object object) {
        final SendNotificationRequestMessage msg = (SendNotificationRequestMessage) object;
        this.deliveryMethod = msg.deliveryMethod;
        this.notification = msg.notification;
        // putAll merges instead of replacing: keys already here that the source lacks are kept,
        // and keys both share take the source's value.
        this.params.putAll(msg.params);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Uses the full class name, not the simple name that sibling messages use.
        builder.append(this.getClass().getName());
        builder.append("@");
        builder.append(this.hashCode());
        builder.append("[deliveryMethod=");
        builder.append(deliveryMethod);
        builder.append(", notification=");
        builder.append(notification);
        builder.append(", params=");
        builder.append(params);
        builder.append("]");
        return builder.toString();
    }
}
