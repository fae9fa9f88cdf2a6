/*
 * Carries a Notification, a DeliveryMethod and a parameter map keyed by NotificationParams as a
 * CPC request. The map is supplied by the constructor or merged in by fromObject, read through
 * getParams, and printed by toString.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPConstant.DeliveryMethod;
import com.ixlatra.common.CPConstant.Notification;
import com.ixlatra.common.CPConstant.NotificationParams;

import java.util.HashMap;
import java.util.Map;

public class CPCSendNotificationRequestMessage extends CPCRequestMessage
{
    private static final long serialVersionUID = 8180399512010737967L;

    private Notification notification;
    private DeliveryMethod deliveryMethod;
    /**
     * The default empty map lets fromObject merge into a no-arg instance. The three-argument
     * constructor replaces it with the caller's map.
     */
    private Map<NotificationParams, Object> params = new HashMap<NotificationParams, Object>();

    public CPCSendNotificationRequestMessage() {
    }

    public CPCSendNotificationRequestMessage(Notification notify, DeliveryMethod method, Map<NotificationParams, Object> params) {
        this.notification = notify;
        this.deliveryMethod = method;
        // The caller's map itself is stored, not a copy, so later changes made by the caller or
        // through getParams show up here. A null map makes fromObject throw NullPointerException.
        this.params = params;
    }

    public Notification getNotification() {
        return notification;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public Map<NotificationParams, Object> getParams() {
        return params;
    }

    @Override
    public void fromObject(Object o) {
        final CPCSendNotificationRequestMessage msg = (CPCSendNotificationRequestMessage) o;
        deliveryMethod = msg.deliveryMethod;
        notification = msg.notification;
        // Entries are merged, not replaced. For example, with {A=1} here and {B=2} in the source,
        // the result is {A=1, B=2}; a key present in both takes the source's value.
        params.putAll(msg.params);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Uses the fully qualified class name, package included.
        builder.append(this.getClass().getName());
        builder.append("@");
        builder.append(hashCode());
        builder.append("[");
        builder.append("deliveryMethod=");
        builder.append(deliveryMethod);
        builder.append(", notification=");
        builder.append(notification);
        builder.append(", params=");
        builder.append(params);
        builder.append("]");
        return builder.toString();
    }

}
