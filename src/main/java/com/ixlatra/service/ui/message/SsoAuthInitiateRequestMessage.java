/*
 * Priority request naming a server address and a register flag, both set through setters after
 * no-argument construction; fromObject copies both from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.RequestMessage;

public class SsoAuthInitiateRequestMessage extends RequestMessage implements IServiceMessage, IPriorityMessage {
    private static final long serialVersionUID = 3396410812801634897L;

    private String serverAddress;
    /**
     * Defaults to false until setRegister is called or fromObject copies it.
     */
    private boolean register;

    public String getServerAddress() {
        return this.serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isRegister() {
        return this.register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    @Override
    public long getRemoteId() {
        return SsoAuthInitiateRequestMessage.serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Any other type throws ClassCastException; no parent state is copied here.
        SsoAuthInitiateRequestMessage m = (SsoAuthInitiateRequestMessage) o;
        this.serverAddress = m.serverAddress;
        this.register = m.register;
    }
}
