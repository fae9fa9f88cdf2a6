/*
 * Request message holding a current answer and a new password. It is either built with both values
 * or built empty and then filled by fromObject copying from another instance of this class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class ResetArchivePasswordRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {
    private static final long serialVersionUID = 5387794857316680467L;

    private String currentAnswer;
    private String newPassword;

    public ResetArchivePasswordRequestMessage() {
    }

    public ResetArchivePasswordRequestMessage(String currentAnswer, String newPassword) {
        this.currentAnswer = currentAnswer;
        this.newPassword = newPassword;
    }

    public String getCurrentAnswer() {
        return currentAnswer;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type, and a null argument fails with
        // NullPointerException when its fields are read.
        ResetArchivePasswordRequestMessage m = (ResetArchivePasswordRequestMessage) o;
        this.currentAnswer = m.currentAnswer;
        this.newPassword = m.newPassword;
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialization id itself, so changing that constant changes both.
        return ResetArchivePasswordRequestMessage.serialVersionUID;
    }

    @Override
    public String toString() {
        // Output is the class name, an at-sign and the hash code only; neither field appears.
        final StringBuilder str = new StringBuilder();
        str.append(this.getClass().getSimpleName());
        str.append("@");
        str.append(this.hashCode());
        return str.toString();
    }

}
