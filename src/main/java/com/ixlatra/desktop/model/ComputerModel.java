/*
 * Wraps a Computer that may be null and forwards its getters and setters. While no Computer is
 * set, getters return a neutral value such as null, 0, false, empty Properties or
 * DisconnectedCode.NONE, and the guarded setters do nothing. The model also keeps the guids this
 * computer restores to and a connection discovery status; neither is stored on the Computer, so
 * both survive setComputer swaps. Display helpers build name and address strings, compareTo orders
 * self first, then the CPC, then by name, and getDestinationType maps the computer's flags to a
 * localized destination label.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPText;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Represents a view on a computer. It can hold an empty Computer object, whose sole purpose is to remember its guid and some other data. It may also hold a completely null-filled computer. We do our
 * best to ignore a null computer objects.
 * 
 */
public class ComputerModel extends Model implements IComputer, Comparable<ComputerModel> {

    private Computer computer;
    private ConnectionDiscoveryStatus connectionDiscoveryStatus;
    /**
     * Filled by addUsage and emptied by clearUsages; kept when setComputer replaces the Computer.
     */
    private final Set<Long> restoreTargets = new HashSet<Long>();

    public ComputerModel() {

    }

    public ComputerModel(Computer computer) {
        this.computer = computer;
    }

    @Override
    public String getName() {
        return (computer != null) ? computer.getName() : null;
    }

    /**
     * Falls back to the address when the name is null or empty.
     */
    public String getDisplayName() {
        if (!LangUtils.hasValue(getName())) {
            return getAddress();
        }
        return getName();
    }

    @Override
    public String getAddress() {
        return (computer != null) ? computer.getAddress() : null;
    }

    @Override
    public String getFullAddress() {
        return (computer != null) ? computer.getFullAddress() : null;
    }

    /**
     * Prefers the public location as "address:port", leaving out the port when it is zero or less,
     * and otherwise uses the full address. Example: address "a.example" with port 4242 gives
     * "a.example:4242".
     */
    public String getDisplayPublicAddress() {
        if (computer != null) {
            final ILocation pubLoc = computer.getPublicLocation();
            if (pubLoc != null) {
                final String address = pubLoc.getAddress();
                if (LangUtils.hasValue(address)) {
                    final int port = pubLoc.getPort();
                    if (port > 0) {
                        return address + ':' + port;
                    } else {
                        return address;
                    }
                }
            }
        }
        return getFullAddress();
    }

    /**
     * Returns null with no Computer and "-" when there is no address. With a public location, the
     * full and public addresses are combined through the "addressValue" text template.
     */
    public String getDisplayAddress() {
        if (computer == null) {
            return null;
        }
        if (!LangUtils.hasValue(getAddress())) {
            return "-";
        }
        String addr = getFullAddress();
        final ILocation pubLoc = computer.getPublicLocation();
        if (pubLoc != null) {
            String external = getDisplayPublicAddress();
            addr = CPText.getString("addressValue", addr, external);
        }
        return addr;
    }

    @Override
    public int getPort() {
        return (computer != null) ? computer.getPort() : 0;
    }

    @Override
    public Properties getProperties() {
        return (computer != null) ? computer.getProperties() : new Properties();
    }

    /**
     * 0 also stands for "no computer", so two empty models compare as equal in compareTo.
     */
    public long getGuid() {
        return (computer != null) ? computer.getGuid() : 0;
    }

    /**
     * An empty model yields 0, not null.
     */
    public Long getParentGuid() {
        return (computer != null) ? computer.getParentGuid() : 0;
    }

    public Long getAuthorityGuid() {
        return (computer != null) ? computer.getAuthorityGuid() : null;
    }

    public boolean isChild() {
        return (computer != null) ? computer.isChild() : false;
    }

    public int getUserId() {
        return (computer != null) ? computer.getUserId() : 0;
    }

    public boolean isSource() {
        return (computer != null) ? computer.isSource() : false;
    }

    public boolean isTarget() {
        return (computer != null) ? computer.isTarget() : false;
    }

    /**
     * Always false for this machine itself, even if its Computer reports being available.
     */
    public boolean isAvailableTarget() {
        return (computer != null) ? !computer.isSelf() && computer.isAvailableTarget() : false;
    }

    public long getOfferedBytesOnTarget() {
        return (computer != null) ? computer.getOfferedBytesOnTarget() : 0;
    }

    /**
     * While empty the value is discarded rather than kept on the model; the other guarded setters
     * behave the same way.
     */
    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        if (!isEmpty()) {
            computer.setConnectedTimeInMillis(connectedTimeInMillis);
        }
    }

    public void setBlacklisted(boolean blacklisted) {
        if (!isEmpty()) {
            computer.setBlacklisted(blacklisted);
        }
    }

    public DisconnectedCode getDisconnectedCode() {
        return (computer != null) ? computer.getDisconnectedCode() : DisconnectedCode.NONE;
    }

    public void setDisconnectedCode(DisconnectedCode dcode) {
        if (!isEmpty()) {
            computer.setDisconnectedCode(dcode);
        }
    }

    public long getReconnectTime() {
        return (computer != null) ? computer.getReconnectTime() : 0;
    }

    public void setReconnectTime(long time) {
        if (!isEmpty()) {
            computer.setReconnectTime(time);
        }
    }

    public boolean isDeleted() {
        return (computer != null) ? computer.isDeleted() : false;
    }

    public long getConnectedTimeInMillis() {
        return (!isEmpty()) ? computer.getConnectedTimeInMillis() : 0;
    }

    @Override
    public boolean isConnected() {
        return (computer != null) && computer.isConnected();
    }

    public boolean isBlacklisted() {
        return (computer != null) ? computer.isBlacklisted() : false;
    }

    /**
     * Only the wrapped Computer is replaced; restore targets and discovery status are kept, which
     * lets ComputerListModel reuse a model across updates.
     */
    public void setComputer(Computer computer) {
        this.computer = computer;
    }

    public boolean isSelf() {
        return (computer != null) ? computer.isSelf() : false;
    }

    public boolean isCpc() {
        return (computer != null) ? computer.isCpc() : false;
    }

    public boolean isHost() {
        return (computer != null) ? computer.isHost() : false;
    }

    public boolean isRestoreServer() {
        return (computer != null) ? computer.isRestoreServer() : false;
    }

    /**
     * Unlike getBackupCode, there is no dev-environment fallback here.
     */
    public String getFriendCode() {
        return (computer != null) ? computer.getBackupCode() : null;
    }

    public boolean isOwn() {
        return (computer != null) ? computer.isOwn() : false;
    }

    public Collection<Long> getRestoreTargets() {
        return new ArrayList<Long>(restoreTargets);
    }

    /**
     * The usage's source guid must be this computer's (asserted only when enabled); its target
     * guid is added, and the set collapses duplicates.
     */
    public void addUsage(TargetComputerUsage usage) {
        assert usage.getSourceGuid() == computer.getGuid();
        restoreTargets.add(usage.getTargetGuid());
    }

    public void clearUsages() {
        restoreTargets.clear();
    }

    /**
     * Ordering: any model sorts after null, and equal guids are equal. Otherwise self sorts before
     * non-self, because for this=self and another=non-self, false.compareTo(true) gives -1. The
     * CPC sorts next, then names in ascending order when both are present.
     */
    public int compareTo(ComputerModel another) {
        if (another == null) {
            return 1;
        }

        if (this.getGuid() == another.getGuid()) {
            return 0;
        }
        int compare;

        // Sort my computer to the top
        compare = new Boolean(another.isSelf()).compareTo(this.isSelf());
        if (compare != 0) {
            return compare;
        }

        // Sort the CPC to second
        compare = new Boolean(another.isCpc()).compareTo(this.isCpc());
        if (compare != 0) {
            return compare;
        }

        if (LangUtils.hasValue(this.getName()) && LangUtils.hasValue(another.getName())) {
            // Sort by name
            compare = this.getName().compareTo(another.getName());
            if (compare != 0) {
                return compare;
            }
        }

        // When the flags don't decide and names are missing or equal, the order falls back to
        // comparing hashCode values.
        return new Integer(this.hashCode()).compareTo(another.hashCode());
    }

    public Computer getComputerObject() {
        return computer;
    }

    public boolean isEmpty() {
        return computer == null;
    }

    /**
     * In a dev environment an empty backup code is replaced by a fixed placeholder.
     */
    public String getBackupCode() {
        if (computer != null) {
            String code = computer.getBackupCode();
            if (!LangUtils.hasValue(code) && SystemProperties.isDevEnv()) {
                code = "QWERTY";
            }
            return code;
        }
        return null;
    }

    public MD5Value getPrivateKeyChecksum() {
        return (computer != null) ? computer.getDataKeyChecksum() : null;
    }

    public ConnectionDiscoveryStatus getConnectionDiscoveryStatus() {
        return connectionDiscoveryStatus;
    }

    public void setConnectionDiscoveryStatus(ConnectionDiscoveryStatus connectionDiscoveryStatus) {
        this.connectionDiscoveryStatus = connectionDiscoveryStatus;
    }

    /**
     * Returns the appropriate destination type based on the computer that is being examined.
     */
    public String getDestinationType() {
        // Asserts run only when enabled; the if checks after them return null otherwise, for self
        // or for a computer that is not an available target.
        assert !isSelf();
        if (isSelf()) {
            return null;
        }

        assert (isAvailableTarget());
        if (!isAvailableTarget()) {
            return null;
        }

        if (isChild()) {
            return CPText.getString("Backup.Destination.Type.folder");
        }

        if (isCpc()) {
            return CPText.getString("Backup.Destination.Type.online");
        }

        // After the child (folder) and CPC (online) cases: a consumer edition with a computer that
        // is not own gives friend, and a pro edition gives online unless the computer is own and
        // self is auto-offered. Example: pro, own and autoOfferSelf false gives online; pro, own
        // and autoOfferSelf true gives computer.
        final boolean pro = !AppModel.getInstance().isConsumer();
        final boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();

        if (!isOwn() && !pro) {
            return CPText.getString("Backup.Destination.Type.friend");
        }

        if (pro && (!isOwn() || !autoOfferSelf)) {
            return CPText.getString("Backup.Destination.Type.online");
        }

        return CPText.getString("Backup.Destination.Type.computer");
    }

    @Override
    public String toString() {
        return (computer != null) ? computer.toString() : "null";
    }
}
