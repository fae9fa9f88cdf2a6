/*
 * Response carrying the original archive properties next to the inherited errors.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class AttachArchiveResponseMessage extends AbstractServiceResponseMessage {
	private static final long serialVersionUID = -3034316574302387233L;

    private Properties originalArchive = new Properties();

    public AttachArchiveResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final AttachArchiveResponseMessage msg = (AttachArchiveResponseMessage) o;
        // Takes the other message's Properties by reference, so a later setOriginalArchive on
        // either message clears and refills both.
        originalArchive = msg.originalArchive;
    }

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

    public void setOriginalArchive(Properties archive) {
        // Clears and then copies, so the message keeps its own Properties instance and old entries
        // do not linger. archive must be non-null.
        originalArchive.clear();
        originalArchive.putAll(archive);
    }

    public Properties getOriginalArchive() {
        return originalArchive;
    }

}
