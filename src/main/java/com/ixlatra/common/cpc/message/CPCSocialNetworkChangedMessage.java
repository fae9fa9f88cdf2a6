/*
 * Holds a cluster's social network data: users, computers and target computer usages, plus the
 * cluster GUID, a social network date and a reset flag. It round-trips through
 * CommonMessages.CPCSocialNetworkChangedMessage. The base response fields travel in a nested peer
 * response sub-message, and each element converts itself with its own toProtobuf and fromProtobuf.
 * equals and hashCode use only the six fields declared in this class.
 * CPCSlaveVersionResponseMessage embeds an instance of this type.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Suppresses the warning caused by the constructor's raw Collection parameter.
 */
@SuppressWarnings("rawtypes")
public class CPCSocialNetworkChangedMessage extends CPCResponseMessage implements IProtobufSerializable {
    private static final long serialVersionUID = 6587383502221900047L;

    /**
     * Defaults to false; on read, it is overwritten only when the protobuf carries it.
     */
    private boolean reset = false;
    private long clusterGuid;
    private long socialNetworkDate;
    /**
     * The collections start as empty ArrayLists so that getUser and toProtobuf work on a default
     * instance; the constructor and setters may store null or any other Collection.
     */
    private Collection<User> users = new ArrayList<User>();
    private Collection<Computer> computers = new ArrayList<Computer>();
    private Collection<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    public CPCSocialNetworkChangedMessage() {

    }

    /**
     * Stores the given collections by reference. Because targetComputerUsages is raw, a wrong
     * element type goes unchecked here and fails with ClassCastException only when toProtobuf
     * iterates it.
     */
    public CPCSocialNetworkChangedMessage(long clusterGuid, long socialNetworkDate, Collection<User> users,
            Collection<Computer> computers, Collection targetComputerUsages, boolean reset) {
        this.clusterGuid = clusterGuid;
        this.socialNetworkDate = socialNetworkDate;
        this.reset = reset;
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
    }

    public boolean isReset() {
        return this.reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public long getClusterGuid() {
        return this.clusterGuid;
    }

    public long getSocialNetworkDate() {
        return this.socialNetworkDate;
    }

    public Collection<User> getUsers() {
        return this.users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Computer> getComputers() {
        return this.computers;
    }

    public void setComputers(Collection<Computer> computers) {
        this.computers = computers;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    /**
     * Linear scan where the first matching id wins and null means no match; users must be non-null
     * or this throws NullPointerException.
     */
    public User getUser(int userId) {
        for (User u : users) {
            if (u.getUserId() == userId) {
                return u;
            }
        }
        return null;
    }

    public void setTargetComputerUsages(Collection<TargetComputerUsage> targetComputerUsages) {
        this.targetComputerUsages = targetComputerUsages;
    }

    /**
     * Uses this class's serialVersionUID constant as the remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * The base class copies its own fields first, then this class's fields are copied by
     * reference, so the collections are shared with obj.
     */
    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        final CPCSocialNetworkChangedMessage msg = (CPCSocialNetworkChangedMessage) obj;
        this.reset = msg.reset;
        this.clusterGuid = msg.clusterGuid;
        this.socialNetworkDate = msg.socialNetworkDate;
        this.computers = msg.computers;
        this.users = msg.users;
        this.targetComputerUsages = msg.targetComputerUsages;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("clusterGuid=").append(clusterGuid);
        buffer.append(", socialNetworkDate=").append(socialNetworkDate);
        buffer.append(", users=").append(users);
        buffer.append(", computers=").append(computers);
        buffer.append(", targetComputerUsages=").append(targetComputerUsages);
        buffer.append(", reset=").append(reset);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Message toProtobuf() {
        final CommonMessages.CPCSocialNetworkChangedMessage.Builder builder = CommonMessages.CPCSocialNetworkChangedMessage.newBuilder();
        // The base response is always embedded on write.
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        builder.setReset(this.reset);
        builder.setClusterGuid(this.clusterGuid);
        builder.setSocialNetworkDate(this.socialNetworkDate);
        // Null and empty collections both produce no entries, so they look the same to the
        // receiver.
        if (this.users != null) {
            for (User u : users) {
                builder.addUsers((CommonMessages.User) u.toProtobuf());
            }
        }
        if (this.computers != null) {
            for (Computer c : computers) {
                builder.addComputers((CommonMessages.Computer) c.toProtobuf());
            }
        }
        if (this.targetComputerUsages != null) {
            for (TargetComputerUsage t : targetComputerUsages) {
                builder.addTargetComputerUsages((CommonMessages.TargetComputerUsage) t.toProtobuf());
            }
        }
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCSocialNetworkChangedMessage))
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
        final CommonMessages.CPCSocialNetworkChangedMessage msg = (CommonMessages.CPCSocialNetworkChangedMessage) message;
        if (msg.hasPeerResponse()) {
            super.fromProtobuf(msg.getPeerResponse());
        }
        // The has checks mean absent scalars keep their current values instead of being reset to
        // protobuf defaults.
        if (msg.hasReset()) {
            this.reset = msg.getReset();
        }
        if (msg.hasClusterGuid()) {
            this.clusterGuid = msg.getClusterGuid();
        }
        if (msg.hasSocialNetworkDate()) {
            this.socialNetworkDate = msg.getSocialNetworkDate();
        }
        // Only a non-empty list replaces a collection, and it does so with a new ArrayList, so the
        // collection held before is never changed. An empty list keeps the receiver's existing
        // one.
        if (msg.getUsersCount() > 0) {
            users = new ArrayList<User>();
            for (CommonMessages.User u : msg.getUsersList()) {
                final User newU = new User();
                newU.fromProtobuf(u);
                users.add(newU);
            }
        }
        if (msg.getComputersCount() > 0) {
            computers = new ArrayList<Computer>();
            for (CommonMessages.Computer c : msg.getComputersList()) {
                final Computer cc = new Computer();
                cc.fromProtobuf(c);
                computers.add(cc);
            }
        }
        if (msg.getTargetComputerUsagesCount() > 0) {
            targetComputerUsages = new ArrayList<TargetComputerUsage>();
            for (CommonMessages.TargetComputerUsage tcu : msg.getTargetComputerUsagesList()) {
                final TargetComputerUsage newTcu = new TargetComputerUsage();
                newTcu.fromProtobuf(tcu);
                targetComputerUsages.add(newTcu);
            }
        }
    }

    /**
     * Uses the same six fields as equals. The reset flag adds 1231 or 1237, as Boolean.hashCode
     * does. Each long is folded high half into low: clusterGuid 0x100000002 XOR 0x1 gives
     * 0x100000003, which casts to 3.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((computers == null) ? 0 : computers.hashCode());
        result = prime * result + (reset ? 1231 : 1237);
        result = prime * result + (int) (clusterGuid ^ (clusterGuid >>> 32));
        result = prime * result + (int) (socialNetworkDate ^ (socialNetworkDate >>> 32));
        result = prime * result + ((targetComputerUsages == null) ? 0 : targetComputerUsages.hashCode());
        result = prime * result + ((users == null) ? 0 : users.hashCode());
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal. Collections are
     * compared with their own equals, so for the ArrayLists that fromProtobuf builds, element
     * order matters. Base response fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CPCSocialNetworkChangedMessage other = (CPCSocialNetworkChangedMessage) obj;
        if (computers == null) {
            if (other.computers != null)
                return false;
        } else if (!computers.equals(other.computers))
            return false;
        if (reset != other.reset)
            return false;
        if (clusterGuid != other.clusterGuid)
            return false;
        if (socialNetworkDate != other.socialNetworkDate)
            return false;
        if (targetComputerUsages == null) {
            if (other.targetComputerUsages != null)
                return false;
        } else if (!targetComputerUsages.equals(other.targetComputerUsages))
            return false;
        if (users == null) {
            if (other.users != null)
                return false;
        } else if (!users.equals(other.users))
            return false;
        return true;
    }

}
