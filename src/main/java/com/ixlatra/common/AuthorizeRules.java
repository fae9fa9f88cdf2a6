/*
 * Holds the password rules a login flow applies: minimum length, whether to hash and with which
 * salt, whether LDAP is used, and whether usernames are email addresses. LDAP overrides hashing in
 * the LDAP constructor, in setLdap and in isHashPassword. The rules travel as a protobuf message,
 * and only fields present in an incoming message replace current values.
 */
package com.ixlatra.common;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * Defines how authentication should behave based on what the configuration allows, such as
 * password hashing, LDAP and whether the username is an email address.
 */
public class AuthorizeRules implements Serializable, IProtobufSerializable {
    private static final long serialVersionUID = 7716863802825357082L;
              
    /**
     * Defaults used by the no-argument constructor: length 5, hashing on, no salt, no LDAP.
     */
    private int minPasswordLength = 5;
    private boolean hashPassword = true;
    private byte[] salt = null;
    private boolean ldap = false;
    private boolean usernameIsAnEmail = false;
    
    public AuthorizeRules() {
        // nothing to do
    }
    
    public AuthorizeRules(boolean ldap, boolean usernameIsAnEmail) {
        // With LDAP the minimum length drops to 1 and hashing is off; (true, false) gives length
        // 1, no hashing and plain usernames.
        this.minPasswordLength = ldap ? 1 : 5;
        this.hashPassword = !ldap;
        this.ldap = ldap;
        this.usernameIsAnEmail = usernameIsAnEmail;
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public void setHashPassword(boolean hashPassword) {
        this.hashPassword = hashPassword;
    }

    /**
     * Returns false whenever ldap is set, even if hashPassword is true, as can happen after
     * fromProtobuf sets both fields separately.
     */
    public boolean isHashPassword() {
        return hashPassword && !ldap;
    }
    
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }
    
    public byte[] getSalt() {
        return salt;
    }
    
    /**
     * hashPassword is cleared for either argument, so setLdap(false) also leaves hashing off until
     * setHashPassword(true) is called.
     */
    public void setLdap(boolean ldap) {
        this.ldap = ldap;    
        this.hashPassword = false;
    }

    public boolean isLdap() {
        return ldap;
    }
    
    public boolean isUsernameIsAnEmail() {
        return usernameIsAnEmail;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The salt is left out, and the stored hashPassword flag is shown rather than
        // isHashPassword.
        builder.append("AuthorizeRules [hashPassword=").append(hashPassword);
        builder.append(", ldap=").append(ldap);
        builder.append(", minPasswordLength=").append(minPasswordLength);
        builder.append(", usernameIsAnEmail=").append(usernameIsAnEmail);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        
        // Fields absent from the message keep their current values, and the salt bytes are taken
        // as a new array. A null or foreign message throws ProtoException.
        if (message != null && message instanceof CommonMessages.AuthorizeRules) {
            CommonMessages.AuthorizeRules protoMessage = (CommonMessages.AuthorizeRules) message;
            
            if (protoMessage.hasMinPasswordLength()) {
                this.minPasswordLength = protoMessage.getMinPasswordLength();
            }          
            if (protoMessage.hasHashPassword()) {
                this.hashPassword = protoMessage.getHashPassword();
            }
            if (protoMessage.hasSalt()) {
                this.salt = protoMessage.getSalt().toByteArray();
            }
            if (protoMessage.hasLdap()) {
                this.ldap = protoMessage.getLdap();
            }
            if (protoMessage.hasUserNameIsAnEmail()) {
                this.usernameIsAnEmail = protoMessage.getUserNameIsAnEmail();
            }           
        } else {
            throw new ProtoException("Could not deserialize AuthorizeRules. The incoming protobuf message is invalid.");
        }            
    
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.AuthorizeRules.Builder builder = CommonMessages.AuthorizeRules.newBuilder();        
        builder.setMinPasswordLength(minPasswordLength);        
        // The stored flag is written, not isHashPassword, so the LDAP override is applied again by
        // the receiver's getter.
        builder.setHashPassword(hashPassword);        
        if (salt != null) builder.setSalt(ByteString.copyFrom(salt));
        builder.setLdap(ldap);
        builder.setUserNameIsAnEmail(usernameIsAnEmail);
        
        assert builder.isInitialized();
        return builder.build();
    }

}
