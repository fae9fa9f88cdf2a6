/*
 * Carries configuration XML set through setConfigXml. fromObject copies the parent's state first
 * and then the XML string from another instance of this class.
 */
package com.ixlatra.service.ui.message;

public class UpdateConfigResponseMessage extends AbstractServiceResponseMessage {
	private static final long serialVersionUID = 2794842053030245687L;

    private String config;

    public String getConfigXml() {
        return config;
    }

    public void setConfigXml(String config) {
        this.config = config;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        
        UpdateConfigResponseMessage msg = (UpdateConfigResponseMessage) o;
        this.config = msg.config;
    }
    
	public long getRemoteId() {
		return serialVersionUID;
	}
}
