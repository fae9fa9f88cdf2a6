/*
 * Base for alerts. It holds an absolute expiration time in milliseconds and a bit set of flags,
 * both fixed at construction, and supplies the flag tests, the expiry check, a default GUID and
 * toString. The shown subclasses supply getHistoryMessage and the no-argument
 * getHistoryMessageObjects, which the appName overload calls.
 */
package com.ixlatra.common.alert;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

public abstract class AbstractAlert implements IAlert {

    private static final long serialVersionUID = 1158451338462895626L;

    protected final int flags;

    protected final long expiration;

    public AbstractAlert(long expiration, int flags) {
        super();
        this.expiration = expiration;
        this.flags = flags;
    }

    public long getExpiration() {
        return expiration;
    }

    /**
     * Expired once the current time reaches the expiration (>=); an expiration of Long.MAX_VALUE
     * is not reached in practice.
     */
    public boolean isExpired() {
        return Time.getNowInMillis() >= getExpiration();
    }

    /**
     * True only when every bit of the argument is set: with flags 3, isFlags(2) is true and
     * isFlags(6) is false.
     */
    public boolean isFlags(int flags) {
        return (this.flags & flags) == flags;
    }

    /**
     * With flags 2, isAnyFlags(6) gives 2 > 0, which is true, and isAnyFlags(4) gives 0, which is
     * false.
     */
    public boolean isAnyFlags(int flags) {
        return (this.flags & flags) > 0;
    }

    /**
     * By default every instance of one subclass shares a single GUID, its full class name.
     */
    public String getGuid() {
        return getClass().getName();
    }

    public Object[] getHistoryMessageObjects(String appName) {
        return getHistoryMessageObjects();
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(getGuid());
        buffer.append(", expiration=").append(getExpiration());
        buffer.append(", flags=").append(this.flags);
        buffer.append(" ]");
        return buffer.toString();
    }
}
