/*
 * Returns a configuration as a configDate long plus an optional configXml string. Only the
 * constructors or fromObject set these values. toString reports whether the XML is included, and
 * it prints the XML itself only when trace logging is on.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class CPCConfigResponseMessage extends CPCResponseMessage {
    private static final Logger log = LoggerFactory.getLogger(CPCConfigResponseMessage.class.getName());

	private static final long serialVersionUID = 2847599537045235066L;

    private long configDate;
    private String configXml;

    public CPCConfigResponseMessage() {
        super();
    }

    /**
     * Leaves configXml null, so toString reports includesXml=false.
     */
    public CPCConfigResponseMessage(long configDate) {
        this.configDate = configDate;
    }

    public CPCConfigResponseMessage(long configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public long getConfigDate() {
		return configDate;
	}

	public String getConfigXml() {
		return configXml;
	}

	@Override
    public long getRemoteId() {
        return serialVersionUID;
    }

	@Override
    public void fromObject(Object o) {
        // Superclass state is copied first, then the two fields here; a non-matching argument
        // throws ClassCastException at the cast.
        super.fromObject(o);
        CPCConfigResponseMessage m = (CPCConfigResponseMessage) o;

        configDate = m.configDate;
        configXml = m.configXml;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        buffer.append("configDate=").append(configDate);
        buffer.append(", includesXml=").append(configXml != null);
        // The trace check runs on each call, so the same message can print differently as the log
        // level changes.
        if (log.isTraceEnabled()) {
        	buffer.append(", configXml=").append(configXml);
        }
        buffer.append(" ]");

        return buffer.toString();
    }
}
