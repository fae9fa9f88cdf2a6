/*
 * Response message holding one archive's details as Properties on top of the shared service
 * response state.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class FindArchiveResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -5331001871165800550L;

    private Properties archive = new Properties();

    public FindArchiveResponseMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setArchive(Properties details) {
        // Clearing first makes setArchive replace the table rather than merge, e.g. setting {a=1}
        // and then {b=2} leaves only b.
        this.archive.clear();
        this.archive.putAll(details);
    }

    public Properties getArchive() {
        return this.archive;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        FindArchiveResponseMessage msg = (FindArchiveResponseMessage) o;
        this.archive = msg.archive;
    }

}
