/*
 * A request for authorization rules, carrying a login flag, a username and a registration key,
 * with protobuf conversion in both directions through CommonMessages.CPCAuthRulesRequestMessage.
 * Those three fields travel on the wire and through fromObject. ldapLookupResult is held only in
 * this instance and is set and read through its accessors.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class CPCAuthRulesRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

    private static final long serialVersionUID = 6158439604904433134L;

    private boolean login;
    private String username;
    private String registrationKey;

    // Local only; neither serialized nor copied in fromObject
    private transient Object ldapLookupResult;

    public CPCAuthRulesRequestMessage() {

    }

    public CPCAuthRulesRequestMessage(boolean login, String uname, String regKey) {
        this.login = login;
        this.username = uname;
        this.registrationKey = regKey;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUsername() {
        return username;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public Object getLdapLookupResult() {
        return ldapLookupResult;
    }

    public void setLdapLookupResult(Object ldapLookupResult) {
        this.ldapLookupResult = ldapLookupResult;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type. Only the three wire fields are
        // assigned here.
        CPCAuthRulesRequestMessage msg = (CPCAuthRulesRequestMessage) o;
        this.login = msg.login;
        this.username = msg.username;
        this.registrationKey = msg.registrationKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Example output: CPCAuthRulesRequestMessage@123[ login=true, username=u1,
        // registrationKey=null ]. A null field prints as the text null.
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("login=").append(login);
        buffer.append(", username=").append(username);
        buffer.append(", registrationKey=").append(registrationKey);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCAuthRulesRequestMessage.Builder builder = CommonMessages.CPCAuthRulesRequestMessage.newBuilder();
        // The Java field username maps to the protobuf field userName.
        if (username != null) {
            // Set only when non-null, because generated protobuf setters throw
            // NullPointerException on null.
            builder.setUserName(username);
        }
        // The primitive login is always sent, so a false value still arrives as a present field.
        builder.setLogin(login);
        if (registrationKey != null) {
            builder.setRegistrationKey(registrationKey);
        }
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof CommonMessages.CPCAuthRulesRequestMessage) {
            // Each field is overwritten only when present. Absent fields keep their current
            // values, so a new instance keeps false and nulls.
            CommonMessages.CPCAuthRulesRequestMessage incomingUser = (CommonMessages.CPCAuthRulesRequestMessage) message;
            if (incomingUser.hasUserName()) {
                username = incomingUser.getUserName();
            }
            if (incomingUser.hasLogin()) {
                login = incomingUser.getLogin();
            }
            if (incomingUser.hasRegistrationKey()) {
                registrationKey = incomingUser.getRegistrationKey();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

}
