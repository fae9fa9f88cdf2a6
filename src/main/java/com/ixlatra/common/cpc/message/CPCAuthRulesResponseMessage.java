/*
 * A response carrying authorization rules and a Properties map, converted to and from
 * CommonMessages.CPCAuthRulesResponseMessage. The parent's state travels as a nested
 * PeerResponseMessage, the rules go through AuthorizeRules' own protobuf methods, and each
 * property becomes a KeyValuePair with a string key and a UTF-8 byte value. fromObject copies the
 * parent's state and then both references.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.Enumeration;
import java.util.Properties;

public class CPCAuthRulesResponseMessage extends CPCResponseMessage implements ISecureMessage, IProtobufSerializable {

    private static final long serialVersionUID = -5036490941135043693L;

    private AuthorizeRules rules;
    /**
     * Starts empty rather than null, so getProperties works on a fresh instance. A setter may
     * still replace it with null, which toProtobuf skips.
     */
    private Properties properties = new Properties();

    public void setRules(AuthorizeRules rules) {
        this.rules = rules;
    }

    public AuthorizeRules getRules() {
        return rules;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCAuthRulesResponseMessage msg = (CPCAuthRulesResponseMessage) o;
        this.rules = msg.rules;
        this.properties = msg.properties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCAuthRulesResponseMessage.Builder builder = CommonMessages.CPCAuthRulesResponseMessage.newBuilder();
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        if (rules != null) {
            builder.setAuthorizeRules((CommonMessages.AuthorizeRules) rules.toProtobuf());
        }
        if (properties != null) {
            // propertyNames also walks keys from any defaults table, so inherited entries are sent
            // as ordinary pairs.
            Enumeration e = properties.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                // Values are encoded as UTF-8 bytes. For example, the value "ü" becomes the two
                // bytes C3 BC.
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty(key)));
                builder.addProperties(kvPair);
            }
        }
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof CommonMessages.CPCAuthRulesResponseMessage) {
            CommonMessages.CPCAuthRulesResponseMessage incoming = (CommonMessages.CPCAuthRulesResponseMessage) message;
            if (incoming.hasPeerResponse()) {
                super.fromProtobuf(incoming.getPeerResponse());
            }
            if (incoming.hasAuthorizeRules()) {
                // A fresh AuthorizeRules is filled before it is assigned, so if its fromProtobuf
                // throws, the previous rules stay in place.
                AuthorizeRules newRules = new AuthorizeRules();
                newRules.fromProtobuf(incoming.getAuthorizeRules());
                this.rules = newRules;
            }
            // With no pairs, the existing Properties object is kept. Otherwise it is replaced
            // rather than merged, and a repeated key keeps its last value: ("a","1") then
            // ("a","2") leaves a=2.
            if (incoming.getPropertiesCount() > 0) {
                properties = new Properties();
                for (UtilsMessages.KeyValuePair kvPair : incoming.getPropertiesList()) {
                    properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
                }
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

}
