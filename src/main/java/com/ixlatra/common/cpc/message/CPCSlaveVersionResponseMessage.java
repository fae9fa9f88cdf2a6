/*
 * Holds a peer response giving the responder's version and minimum version and whether it
 * authorized the peer. It can also carry newer mount information and a provider social network
 * together with that provider's cluster GUID. The message round-trips through
 * CommonMessages.CPCSlaveVersionResponseMessage. The base PeerResponseMessage fields sit in a
 * nested peer response sub-message, and each nested object converts itself with its own toProtobuf
 * and fromProtobuf. On both sides, null means the optional field is absent.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

public class CPCSlaveVersionResponseMessage extends PeerResponseMessage implements ICPCSourceMessage, ISecureMessage,
        IVersionMessage, IProtobufSerializable {
    private static final long serialVersionUID = 7497247104854324461L;

    private long version;
    private long minimumVersion;
    private boolean authorized;
    private TargetComputerUsage newerMountInfo;
    /**
     * Boxed so that null can mean unset; it is written to the protobuf only when non-null.
     */
    private Long providerClusterGuid;
    /**
     * The same social network type that CPCSocialNetworkChangedMessage defines, embedded here
     * whole.
     */
    private CPCSocialNetworkChangedMessage providerSocialNetwork;

    public CPCSlaveVersionResponseMessage() {
    }

    public CPCSlaveVersionResponseMessage(long version, long minimumVersion, boolean authorized) {
        super();
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.authorized = authorized;
    }

    public long getVersion() {
        return this.version;
    }

    public long getMinimumVersion() {
        return this.minimumVersion;
    }

    public boolean isAuthorized() {
        return this.authorized;
    }

    public TargetComputerUsage getNewerMountInfo() {
        return this.newerMountInfo;
    }

    public void setNewerMountInfo(TargetComputerUsage newerMountInfo) {
        this.newerMountInfo = newerMountInfo;
    }

    public Long getProviderClusterGuid() {
        return this.providerClusterGuid;
    }

    public CPCSocialNetworkChangedMessage getProviderSocialNetwork() {
        return this.providerSocialNetwork;
    }

    /**
     * Sets the GUID and the network together; passing null for either one simply omits that field
     * from the protobuf.
     */
    public void setProviderSocialNetwork(Long providerClusterGuid, CPCSocialNetworkChangedMessage providerSocialNetwork) {
        this.providerClusterGuid = providerClusterGuid;
        this.providerSocialNetwork = providerSocialNetwork;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Copies only the fields declared here, by reference; unlike fromProtobuf, it leaves the base
     * response state as it was.
     */
    @Override
    public void fromObject(Object object) {
        final CPCSlaveVersionResponseMessage m = (CPCSlaveVersionResponseMessage) object;
        this.version = m.version;
        this.minimumVersion = m.minimumVersion;
        this.authorized = m.authorized;
        this.newerMountInfo = m.newerMountInfo;
        this.providerClusterGuid = m.providerClusterGuid;
        this.providerSocialNetwork = m.providerSocialNetwork;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCSlaveVersionResponseMessage))
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");

        final CommonMessages.CPCSlaveVersionResponseMessage msg = (CommonMessages.CPCSlaveVersionResponseMessage) message;
        // Base response fields are restored only if the sub-message is present; otherwise the base
        // part keeps its current state.
        if (msg.hasPeerResponse()) {
            super.fromProtobuf(msg.getPeerResponse());
        }
        this.version = msg.getVersion();
        this.minimumVersion = msg.getMinimumVersion();
        this.authorized = msg.getAuthorized();
        // Each optional part below is read only when present, so a missing one leaves the existing
        // value, which is null on a fresh instance.
        if (msg.hasNewerMountInfo()) {
            final TargetComputerUsage u = new TargetComputerUsage();
            u.fromProtobuf(msg.getNewerMountInfo());
            this.newerMountInfo = u;
        }
        if (msg.hasProviderClusterGuid()) {
            // The value is boxed so that a present field of 0 still differs from null.
            this.providerClusterGuid = Long.valueOf(msg.getProviderClusterGuid());
        }
        if (msg.hasProviderSocialNetworkChangedMessage()) {
            final CPCSocialNetworkChangedMessage s = new CPCSocialNetworkChangedMessage();
            s.fromProtobuf(msg.getProviderSocialNetworkChangedMessage());
            this.providerSocialNetwork = s;
        }
    }

    @Override
    public Message toProtobuf() {
        final CommonMessages.CPCSlaveVersionResponseMessage.Builder builder = CommonMessages.CPCSlaveVersionResponseMessage.newBuilder();
        // The base response is always embedded on write, although fromProtobuf tolerates its
        // absence.
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        builder.setVersion(this.version);
        builder.setMinimumVersion(this.minimumVersion);
        builder.setAuthorized(this.authorized);
        if (this.newerMountInfo != null) {
            builder.setNewerMountInfo((CommonMessages.TargetComputerUsage) this.newerMountInfo.toProtobuf());
        }
        if (this.providerClusterGuid != null) {
            builder.setProviderClusterGuid(this.providerClusterGuid.longValue());
        }
        if (this.providerSocialNetwork != null) {
            builder.setProviderSocialNetworkChangedMessage((CommonMessages.CPCSocialNetworkChangedMessage) this.providerSocialNetwork.toProtobuf());
        }
        // Runs only with assertions enabled, and checks that every required field has been set.
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(this.version);
        buffer.append(", minimumVersion=").append(this.minimumVersion);
        buffer.append(", authorized=").append(this.authorized);
        // Null optional fields are left out of the string entirely rather than shown as null.
        if (this.newerMountInfo != null) {
            buffer.append(", newerMountInfo=").append(this.newerMountInfo);
        }
        if (this.providerClusterGuid != null) {
            buffer.append(", providerClusterGuid=").append(this.providerClusterGuid);
        }
        if (this.providerSocialNetwork != null) {
            buffer.append(", providerSocialNetwork=").append(this.providerSocialNetwork);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
