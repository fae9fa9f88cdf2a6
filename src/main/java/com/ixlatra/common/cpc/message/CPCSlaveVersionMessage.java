/*
 * Holds the version details one peer sends to another as a request. These are its version and
 * minimum version, an optional login key, the master cluster GUID and whether a slave cluster is
 * in use. It also holds optional extras set after construction: a mount version transaction, a
 * social network flag, destination GUIDs and string properties. toProtobuf and fromProtobuf
 * convert to and from the generated CommonMessages.CPCSlaveVersionMessage. Optional parts are
 * written only when non-null and read back only when present in the incoming message. fromObject
 * copies another instance's fields by reference.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CPCSlaveVersionMessage extends PeerRequestMessage implements ICPCMessage, ISecureMessage, IVersionMessage,
        IProtobufSerializable {
    private static final long serialVersionUID = -1573560148972992577L;

    /**
     * Key names for setProperty; nothing in this class reads them, and setProperty accepts any
     * other key string as well.
     */
    public static interface Property {
        String OS_NAME = "os.name";
        String OS_VERSION = "os.version";
        String OS_ARCH = "os.arch";
        String JAVA_VERSION = "java.version";
        String TIMEZONE = "timezone";
    }

    /**
     * Both version numbers go to and from the protobuf as they are; no range or ordering between
     * them is checked here.
     */
    private long version;
    private long minimumVersion;
    /**
     * Optional; when null, toProtobuf writes no login key field.
     */
    private DataKey loginKey;
    private long masterClusterGuid;
    private boolean usingSlaveCluster;
    /**
     * These three extras are set only through setters; the five-argument constructor leaves them
     * null or false.
     */
    private MountVersionTx mountVersionTx;
    private boolean includeProviderSocialNetwork;
    private List<Long> destinationGuids;
    /**
     * Starts non-null so setProperty works on a new instance; fromObject and fromProtobuf may
     * replace this object with another.
     */
    private Properties properties = new Properties();

    public CPCSlaveVersionMessage() {
    }

    public CPCSlaveVersionMessage(long version, long minimumVersion, DataKey loginKey, long masterClusterGuid,
            boolean usingSlaveCluster) {
        super();
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.loginKey = loginKey;
        this.masterClusterGuid = masterClusterGuid;
        this.usingSlaveCluster = usingSlaveCluster;
    }

    public long getVersion() {
        return this.version;
    }

    public long getMinimumVersion() {
        return this.minimumVersion;
    }

    public DataKey getLoginKey() {
        return this.loginKey;
    }

    public long getMasterClusterGuid() {
        return this.masterClusterGuid;
    }

    public boolean isUsingSlaveCluster() {
        return this.usingSlaveCluster;
    }

    public MountVersionTx getMountVersionTx() {
        return this.mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public boolean isIncludeProviderSocialNetwork() {
        return this.includeProviderSocialNetwork;
    }

    public void setIncludeProviderSocialNetwork(boolean includeProviderSocialNetwork) {
        this.includeProviderSocialNetwork = includeProviderSocialNetwork;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in the next toProtobuf.
     */
    public List<Long> getDestinationGuids() {
        return this.destinationGuids;
    }

    public void setDestinationGuids(List<Long> destinationGuids) {
        this.destinationGuids = destinationGuids;
    }

    /**
     * Returns the live Properties object, not a copy.
     */
    public Properties getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    /**
     * The remote id is this class's serialVersionUID constant, so changing that constant changes
     * the id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Shallow copy: the login key, mount transaction, GUID list and properties end up shared with
     * the source; any other type fails with ClassCastException.
     */
    @Override
    public void fromObject(Object object) {
        final CPCSlaveVersionMessage m = (CPCSlaveVersionMessage) object;
        this.version = m.version;
        this.minimumVersion = m.minimumVersion;
        this.loginKey = m.loginKey;
        this.masterClusterGuid = m.masterClusterGuid;
        this.usingSlaveCluster = m.usingSlaveCluster;
        this.mountVersionTx = m.mountVersionTx;
        this.includeProviderSocialNetwork = m.includeProviderSocialNetwork;
        this.destinationGuids = m.destinationGuids;
        this.properties = m.properties;
    }

    /**
     * Throws ProtoException on null or a message of another type. The plain scalar fields are
     * always overwritten, getting protobuf defaults when they are unset.
     */
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCSlaveVersionMessage))
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");

        final CommonMessages.CPCSlaveVersionMessage msg = (CommonMessages.CPCSlaveVersionMessage) message;
        this.version = msg.getVersion();
        this.minimumVersion = msg.getMinimumVersion();
        // With no key in the message, the current loginKey stays as it was (null on a fresh
        // instance).
        if (msg.hasLoginKey()) {
            this.loginKey = new DataKey(msg.getLoginKey().toByteArray());
        }
        this.masterClusterGuid = msg.getMasterClusterGuid();
        this.usingSlaveCluster = msg.getUsingSlaveCluster();
        if (msg.hasMountVersionTx()) {
            final MountVersionTx m = new MountVersionTx();
            m.fromProtobuf(msg.getMountVersionTx());
            this.mountVersionTx = m;
        }
        this.includeProviderSocialNetwork = msg.getIncludeProviderSocialNetwork();
        // An empty repeated field leaves destinationGuids untouched, so a fresh instance keeps
        // null rather than an empty list. Copying into an ArrayList gives a mutable list instead
        // of the protobuf's read-only one.
        if (msg.getDestinationGuidsCount() > 0) {
            destinationGuids = new ArrayList<Long>(msg.getDestinationGuidsList());
        }
        // A new Properties object replaces the old one only when entries arrive, so values set
        // earlier with setProperty are dropped. Each value is decoded from UTF-8. With no entries,
        // the existing properties stay.
        if (msg.getPropertiesCount() > 0) {
            this.properties = new Properties();
            for (UtilsMessages.KeyValuePair kvPair : msg.getPropertiesList()) {
                this.properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }

    public Message toProtobuf() {
        final CommonMessages.CPCSlaveVersionMessage.Builder builder = CommonMessages.CPCSlaveVersionMessage.newBuilder();
        builder.setVersion(this.version);
        builder.setMinimumVersion(this.getMinimumVersion());
        // copyFrom copies the key's bytes, so later changes to the key's array do not alter the
        // built message.
        if (this.loginKey != null) {
            builder.setLoginKey(ByteString.copyFrom(this.loginKey.array()));
        }
        builder.setMasterClusterGuid(this.masterClusterGuid);
        builder.setUsingSlaveCluster(this.usingSlaveCluster);
        if (this.mountVersionTx != null) {
            builder.setMountVersionTx((CommonMessages.MountVersionTx) this.mountVersionTx.toProtobuf());
        }
        builder.setIncludeProviderSocialNetwork(this.includeProviderSocialNetwork);
        // A null list writes nothing, and the receiver then keeps null; each element is unboxed,
        // so a null element throws NullPointerException.
        if (this.destinationGuids != null) {
            for (Long destGuid : destinationGuids) {
                builder.addDestinationGuids(destGuid);
            }
        }
        if (this.properties != null) {
            // propertyNames also lists keys from a defaults table; each value is looked up with
            // getProperty and encoded as UTF-8, for example os.arch with value x86_64.
            for (Object key : Collections.list(this.properties.propertyNames())) {
                final UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString())
                        .setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        // This check runs only when assertions are enabled, and confirms that every required
        // protobuf field is set.
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        // The login key is not printed; the properties appear in Properties' own {key=value} form.
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(this.version);
        buffer.append(", minimumVersion=").append(this.minimumVersion);
        buffer.append(", masterClusterGuid=").append(this.masterClusterGuid);
        buffer.append(", usingSlaveCluster=").append(this.usingSlaveCluster);
        buffer.append(", mountVersionTx=").append(this.mountVersionTx);
        buffer.append(", includeProviderSocialNetwork=").append(this.includeProviderSocialNetwork);
        buffer.append(", destinationGuids=").append(this.destinationGuids);
        buffer.append(", ").append(this.properties);
        buffer.append(" ]");
        return buffer.toString();
    }

}
