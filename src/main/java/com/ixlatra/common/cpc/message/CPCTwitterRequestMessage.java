/*
 * Request message carrying two strings, a status message and a message to followers, which are set
 * only through the two-argument constructor and read through getters.
 */
package com.ixlatra.common.cpc.message;

public class CPCTwitterRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 8572593930089644039L;

    private String statusMessage;
    private String followersMessage;

    public CPCTwitterRequestMessage() {
    }

    public CPCTwitterRequestMessage(String stsMsg, String msgToFollowers) {
        statusMessage = stsMsg;
        followersMessage = msgToFollowers;
    }

    public String getStatusMessage(){
        return statusMessage;
    }

    public String getFollowersMessage(){
        return followersMessage;
    }

    @Override
    public void fromObject(Object o) {
        // The argument must be a CPCTwitterRequestMessage, or the cast throws ClassCastException;
        // both string fields are copied over.
        CPCTwitterRequestMessage msg = (CPCTwitterRequestMessage) o;
        statusMessage = msg.statusMessage;
        followersMessage = msg.followersMessage;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
