/*
 * Carries a configuration XML string with its date as a CPC request; fromObject copies both
 * fields, and toString prints the XML only when trace logging is on.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class CPCStoreConfigMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -964283115418160227L;
    private static final Logger log = LoggerFactory.getLogger(CPCStoreConfigMessage.class.getName());
    /**
     * Both fields may be null; the constructor does not check either one.
     */
    private Long configDate;
    private String configXml;

    public CPCStoreConfigMessage() {
    }

    public CPCStoreConfigMessage(Long configDate, String configXml) {
        super();
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public Long getConfigDate() {
        return this.configDate;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Replaces only these two fields, by reference, without calling the base class.
     */
    @Override
    public void fromObject(Object object) {
        final CPCStoreConfigMessage msg = (CPCStoreConfigMessage) object;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("configDate=").append(configDate);
        // At any level below trace, the string shows only the date, however large the XML is.
        if (log.isTraceEnabled()) {
            buffer.append(", configXml=").append(configXml);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
