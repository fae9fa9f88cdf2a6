/*
 * Keeps an in-memory picture of users, computers, source-to-target usages and per-destination
 * capacity results, and answers queries about them. Public methods synchronize on the instance and
 * return copies of the maps and list, but the User, Computer and TargetComputerUsage objects
 * inside are shared with callers. reset clears the model and rebuilds a starting set through
 * update with reset true, then notifies observers. The starting set is this computer, its user,
 * development entries from the configuration and a placeholder central computer. The provider
 * methods replace one provider authority's computers and usages while carrying over locally known
 * state. config and localDevLicense are transient, so init supplies the config after
 * deserialization.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the data of the 'social network': users, computers, target computer usages and capacity
 * results. In a dev environment it is also filled from the configuration.
 */
public final class SocialNetworkModel extends Model implements Serializable {

    private static final long serialVersionUID = 1120951742065627535L;

    protected static final Logger log = LoggerFactory.getLogger(SocialNetworkModel.class.getName());

    /**
     * The guid of this computer.
     */
    @Deprecated
    private long myComputerId = -1;

    /**
     * Keyed by computer guid, so update, addSpecialComputer and updateProviderComputers overwrite
     * any entry with the same guid.
     */
    private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
    /**
     * Keyed by user id, so a later user with the same id replaces an earlier one.
     */
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    /**
     * Has no key: update appends without checking for duplicates, while
     * addSpecialTargetComputerUsage skips a source/target pair that is already present.
     */
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();
    private long socialNetworkDate;

    /**
     * Transient, so it is null after deserialization until init supplies it; hasDestinationsInUse
     * and reset dereference it.
     */
    private transient ServiceConfig config;
    /**
     * Makes buildSocialNetworkModel use a fixed development identity instead of credentials;
     * transient, so it reverts to false after deserialization.
     */
    private transient boolean localDevLicense;

    /**
     * Capacity flags keyed by destination guid; updateCapacityResults merges into them and reset
     * does not clear them.
     */
    private Map<Long, Boolean> capacityResults = new HashMap<Long, Boolean>();

    SocialNetworkModel() {
    }

    public SocialNetworkModel(ServiceConfig config) {
        this.config = config;
    }

    /**
     * Fills in state that deserialization leaves unset; an existing config is kept, so a second
     * call with a different config has no effect on it.
     */
    public void init(ServiceConfig sc) {
        if (config == null) {
            config = sc;
        }
        if (capacityResults == null) {
            // make sure the capacity results are instantiated.
            capacityResults = new HashMap<Long, Boolean>();
        }
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public void setSocialNetworkDate(long socialNetworkDate) {
        this.socialNetworkDate = socialNetworkDate;
    }

    /**
     * True when either map is empty, so a model with users but no computers still counts as empty.
     */
    synchronized public boolean isEmpty() {
        return computers.isEmpty() || users.isEmpty();
    }

    synchronized public void setLocalDevLicense(boolean localDevLicense) {
        this.localDevLicense = localDevLicense;
    }

    synchronized public User getUser(int userId) {
        return users.get(userId);
    }

    synchronized public List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    synchronized public Computer getComputer(long id) {
        return computers.get(id);
    }

    synchronized public List<Computer> getComputers() {
        return new ArrayList<Computer>(computers.values());
    }

    /**
     * @return true if any known computer is a destination of my backup sets
     */
    synchronized public boolean hasDestinationsInUse() {
        // Checks each known computer's guid against the configured backup sets and returns true on
        // the first destination; with no computers the result is false.
        BackupSetsConfigMap sets = config.serviceBackup.backup.backupSets;
        for (Computer c : computers.values()) {
            if (sets.isDestination(c.getGuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Child and host computers are skipped; any other computer flagged as target or source counts
     * as a remote peer in use.
     */
    synchronized public boolean hasRemotePeersInUse(long myGuid) {
        for (Computer c : computers.values()) {
            if (c.isChild() || c.isHost()) {
                continue;
            }
            boolean inUse = c.isTarget() || c.isSource();
            if (inUse) {
                return true;
            }
        }
        /* also check for any target computer usages that is not related to my computer guid */
        if (myGuid > 0) {
            // Only reached when myGuid is positive, so a zero or negative guid skips this check;
            // e.g. with myGuid 5, a usage whose source is 7 returns true.
            for (TargetComputerUsage usage : targetComputerUsages) {
                if (usage.getSourceGuid() != myGuid) {
                    /* if other computer, this value is definitely being used */
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Filters a fresh copy from getComputers, so removals leave the model untouched; an unknown
     * userId gives an empty list.
     */
    synchronized public List<Computer> getUserComputers(int userId) {
        List<Computer> computers = getComputers();
        Iterator<Computer> iter = computers.iterator();
        while (iter.hasNext()) {
            Computer computer = iter.next();
            if (computer.getUserId() != userId) {
                iter.remove();
            }
        }
        return computers;
    }

    /**
     * Returns the first computer flagged as central authority, in hash-map order; with none
     * present it returns null when assertions are disabled.
     */
    synchronized public Computer getCPC() {
        for (Computer c : computers.values()) {
            if (c.isCpc()) {
                return c;
            }
        }
        assert (false) : "There should always be a central authority.";
        return null;
    }

    synchronized public List<TargetComputerUsage> getTargetComputerUsages() {
        return new ArrayList<TargetComputerUsage>(targetComputerUsages);
    }

    /**
     * Linear search for the first usage matching both the source and the target guid; null when
     * none matches.
     */
    public synchronized TargetComputerUsage getTargetComputerUsages(long srcGuid, long tgtGuid) {
        for (TargetComputerUsage usage : targetComputerUsages) {
            if (usage.getSourceGuid() == srcGuid && usage.getTargetGuid() == tgtGuid) {
                return usage;
            }
        }
        return null;
    }

    /**
     * Merges the given collections into the model, first clearing all three stores when reset is
     * true; all three collections must be non-null for the loops to run.
     */
    synchronized public void update(Collection<User> usersList, Collection<Computer> computersList,
            Collection<TargetComputerUsage> targetComputerUsagesList, boolean reset) {
        if (reset) {
            computers.clear();
            users.clear();
            targetComputerUsages.clear();
        }
        for (User u : usersList) {
            users.put(u.getUserId(), u);
        }
        // Stays -1 when no computer in the batch is marked self; then only computers whose user id
        // is -1 are marked own.
        int myUserId = -1;
        for (Computer c : computersList) {
            if (c.isSelf()) {
                myUserId = c.getUserId();
                break;
            }
        }
        // Runs after the self scan so every computer, including ones listed before the self
        // computer, is compared against the same user id.
        for (Computer c : computersList) {
            updateComputer(c, myUserId);
        }
        for (TargetComputerUsage tu : targetComputerUsagesList) {
            targetComputerUsages.add(tu);
        }
    }

    /**
     * Null entries are skipped; the own flag is recomputed on every update, even for computers
     * already in the map.
     */
    private void updateComputer(Computer c, int myUserId) {
        if (c == null) {
            return;
        }
        if (c.isSelf()) {
            myComputerId = c.getGuid();
        }
        c.setOwn(c.getUserId() == myUserId);
        computers.put(c.getGuid(), c);
    }

    synchronized void addSpecialComputer(Computer c) {
        computers.put(c.getGuid(), c);
    }

    /**
     * Unlike update, this keeps the first usage for a source/target pair and ignores later ones.
     */
    synchronized void addSpecialTargetComputerUsage(TargetComputerUsage u) {
        TargetComputerUsage existing = getTargetComputerUsages(u.getSourceGuid(), u.getTargetGuid());
        if (existing == null) {
            targetComputerUsages.add(u);
        }
    }

    /**
     * Replaces one provider authority's computers with providerComputers. Old provider entries are
     * removed unless they are provider destinations missing from the incoming set, which are kept.
     * Example: old provider computers are A (a destination) and B, and B and C arrive. A stays, B
     * is replaced by the new B with old fields copied onto it, and C is added.
     */
    synchronized public void updateProviderComputers(long providerAuthorityGuid, Collection<Computer> providerComputers) {
        Set<Long> destGuids = new HashSet<Long>();
        for (Computer c : providerComputers) {
            Long destGuid = c.getGuid();
            if (destGuid != null) {
                destGuids.add(destGuid);
            }
        }
        Map<Long, Computer> copy = new HashMap<Long, Computer>();
        copy.putAll(this.computers); // keep the old entries so their info can be carried over

        for (Iterator<Computer> iterator = computers.values().iterator(); iterator.hasNext();) {
            Computer c = iterator.next();
            Long provAuth = c.getProviderAuthorityGuid();
            if (provAuth != null && provAuth.longValue() == providerAuthorityGuid) {
                boolean okToRemove = true;
                // A destination the provider still lists is removed here and re-added from the
                // incoming list.
                if (c.isProviderDestination() && !destGuids.contains(c.getGuid())) {
                    okToRemove = false;
                }
                if (okToRemove) {
                    iterator.remove();
                }
            }
        }
        for (Computer c : providerComputers) {
            // An old entry with the same guid is used whichever provider it belonged to. The
            // incoming object is mutated, so the caller's collection also sees the copied name,
            // connection time, target, availability, blacklist and offered-bytes values.
            Computer old = copy.get(c.getGuid());
            if (old != null) {
                c.setName(old.getName());
                c.setConnectedTimeInMillis(old.getConnectedTimeInMillis());
                c.setAvailableTarget(old.isAvailableTarget());
                c.setTarget(old.isTarget());
                c.setBlacklisted(old.isBlacklisted());
                c.setOfferedBytesOnTarget(old.getOfferedBytesOnTarget());

                // keep the provider destination flag of the old entry
                if (old.isProviderDestination()) {
                    c.setProviderDestination(true);
                }
            }
            computers.put(c.getGuid(), c);
        }
    }

    /**
     * Matches usages by destination guid. Stored usages whose destination the provider also
     * reports are removed. Stored usages of this provider's in-use destinations that it no longer
     * reports stay, but lose their mount version. Usages with a null destination are untouched.
     * Example: the provider reports destination 9, and we hold usages for 9 and for 8, an in-use
     * provider destination; the 9 usage is replaced and the 8 usage keeps its entry with its mount
     * version cleared.
     */
    public synchronized void updateProviderUsages(long providerAuthorityGuid, Collection<TargetComputerUsage> providerUsages) {
        // replace our usages of the provider's destinations with the provider's usages
        final Set<Long> myProviderDestGuids = getProviderDestinationGuidsBeingUsed(providerAuthorityGuid);
        final Set<Long> theirDestGuids = new HashSet<Long>();
        for (TargetComputerUsage pu : providerUsages) {
            Long destGuid = pu.getDestinationGuid();
            if (destGuid != null) {
                theirDestGuids.add(destGuid);
            }
        }
        for (final Iterator<TargetComputerUsage> iterator = targetComputerUsages.iterator(); iterator.hasNext();) {
            final TargetComputerUsage usage = iterator.next();
            final Long destGuid = usage.getDestinationGuid();
            if (destGuid != null) {
                if (theirDestGuids.contains(destGuid)) {
                    iterator.remove(); // replaced by the provider's usage
                } else if (myProviderDestGuids.contains(destGuid)) {
                    usage.setMountVersionTx(null);
                }
            }
        }

        // add any of their usages...
        targetComputerUsages.addAll(providerUsages);
    }

    /**
     * Collects host computers flagged as target that are not provider destinations, working on a
     * copy from getComputers.
     */
    public synchronized Set<Long> getMyDestinationGuidsBeingUsed() {
        Set<Long> destinationGuids = new HashSet<Long>();
        Collection<Computer> computers = getComputers();
        for (Computer c : computers) {
            /* my destinations? */
            if (c.isHost() && c.isTarget() && !c.isProviderDestination()) {
                destinationGuids.add(c.getGuid());
            }
        }
        return destinationGuids;
    }

    /**
     * Restricted to computers recording this provider authority guid, then to provider
     * destinations flagged as target.
     */
    public synchronized Set<Long> getProviderDestinationGuidsBeingUsed(long providerAuthorityGuid) {
        Set<Long> providerDestinationGuids = new HashSet<Long>();
        Collection<Computer> providerComputers = getProviderComputers(providerAuthorityGuid);
        for (Computer c : providerComputers) {
            /* provider destinations? */
            if (c.isProviderDestination() && c.isTarget()) {
                providerDestinationGuids.add(c.getGuid());
            }
        }
        return providerDestinationGuids;
    }

    /**
     * Only computers flagged as provider authority are checked; the guid may match either the
     * computer's own guid or the provider authority guid it records.
     */
    public synchronized boolean isProviderAuthority(long guid) {
        for (Computer c : getComputers()) {
            if (!c.isProviderAuthority()) {
                continue;
            }
            if (c.getGuid() == guid) {
                return true;
            }
            Long pAGuid = c.getProviderAuthorityGuid();
            if (pAGuid != null && pAGuid == guid) {
                return true;
            }
        }
        return false;
    }

    synchronized public boolean hasNullAddressProviderDestinations(long providerAuthorityGuid) {
        Collection<Computer> providerComputers = getProviderComputers(providerAuthorityGuid);
        return hasNullAddressDestinations(providerComputers);
    }

    // must sync on model.
    static boolean hasNullAddressDestinations(Collection<Computer> computers) {
        // True on the first host flagged as target for which LangUtils.hasValue reports no
        // address; computers that are not host targets are ignored.
        for (Computer computer : computers) {
            if (computer.isHost() && computer.isTarget()) {
                if (!LangUtils.hasValue(computer.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A computer with no recorded provider authority guid is never included.
     */
    synchronized public Collection<Computer> getProviderComputers(long providerAuthorityGuid) {
        List<Computer> providerComputers = new ArrayList<Computer>();
        for (Computer c : getComputers()) {
            Long pAGuid = c.getProviderAuthorityGuid();
            if (pAGuid != null && pAGuid == providerAuthorityGuid) {
                providerComputers.add(c);
            }
        }
        return providerComputers;
    }

    /**
     * Keys in newResults overwrite earlier results; other destinations keep their previous values.
     */
    synchronized public void updateCapacityResults(Map<Long, Boolean> newResults) {
        capacityResults.putAll(newResults);
    }

    synchronized public Map<Long, Boolean> getCapacityResults() {
        final Map<Long, Boolean> copy = new HashMap<Long, Boolean>();
        copy.putAll(capacityResults);
        return copy;
    }

    /**
     * Clears computers, users and usages and rebuilds them; capacity results and the social
     * network date are left unchanged.
     */
    synchronized public void reset(CPService app) {
        computers.clear();
        users.clear();
        targetComputerUsages.clear();

        buildSocialNetworkModel(app);
    }

    // must sync on model
    private void buildSocialNetworkModel(CPService app) {
        final User myUser = new User();
        final List<User> usersList = new ArrayList<User>();
        // The dev-license branch sets a fixed identity and never reads the configured authority or
        // stored credentials; the username falls back to a placeholder when the system property
        // has no value.
        if (localDevLicense) {
            myUser.setUserId(42);
            myUser.setFirstName("Dev");
            myUser.setLastName("User 42");
            myUser.setNickname("Dev User 42");
            String email = SystemProperties.getOptional("c42.system.error.email.recipient");
            if (!LangUtils.hasValue(email)) {
                email = "nobody@devuser.example";
            }
            myUser.setUsername(email);
            myUser.setOrgName("Example Software");

        } else {
            // Outside dev licensing, the username comes from the stored unique id or the
            // configured authority, depending on whether the app is authenticated. The flag
            // records when the configured value was used. If neither source has a value, the
            // username stays unset.
            AuthorityLocation auth = config.servicePeer.authority.getValue();
            final ComputerUniqueId appGuid = app.getComputerUniqueId();
            if (app.getModel().isAuthenticated()) {
                /* prefer previous successful credentials over configured credentials (which could be the same) */
                if (LangUtils.hasValue(appGuid.getUsername())) {
                    myUser.setUsername(appGuid.getUsername());
                } else {
                    if (LangUtils.hasValue(auth.getUsername())) {
                        myUser.setUsername(auth.getUsername());
                        myUser.setUsernameFromAuthorityLocationConfig(true);
                    }
                }
            } else {
                /* prefer configured credentials over previous successful credentials (which could be different than current) */
                if (LangUtils.hasValue(auth.getUsername())) {
                    myUser.setUsername(auth.getUsername());
                    myUser.setUsernameFromAuthorityLocationConfig(true);
                } else {
                    if (LangUtils.hasValue(appGuid.getUsername())) {
                        myUser.setUsername(appGuid.getUsername());
                    }
                }
            }
            myUser.setOrgName(appGuid.getOrgName());
        }
        usersList.add(myUser);

        /* Add the users from the configuration */
        if (SystemProperties.isDevEnv()) {
            // Configured users are added only in a dev environment and after this user, so a
            // configured user with the same id replaces it in update.
            final Collection<User> configUsers = config.socialNetwork.users.values();
            if (LangUtils.hasElements(configUsers)) {
                usersList.addAll(configUsers);
            }
        }

        final List<Computer> computersList = new ArrayList<Computer>();
        final List<TargetComputerUsage> targetComputerUsagesList = new ArrayList<TargetComputerUsage>();

        final ILocation loc = config.getLocation();

        // Marked self so update takes the own flags from this computer's user id.
        final Long guid = app.getMyGuid();
        final Computer myComputer = new Computer(guid, loc);
        myComputer.setSelf(true);
        myComputer.setName(Network.getComputerName());
        myComputer.setUserId(myUser.getUserId());
        computersList.add(myComputer);

        /* Add the computers from the configuration */
        if (SystemProperties.isDevEnv()) {
            final BackupSetsConfigMap sets = config.serviceBackup.backup.backupSets;
            final Collection<Computer> configComputers = config.socialNetwork.computers.values();
            if (LangUtils.hasElements(configComputers)) {
                computersList.addAll(configComputers);

                // For each configured computer, a usage from this computer to it is added when a
                // backup set targets it. A usage from it back to this computer is added when it is
                // flagged as source, so one computer can yield both.
                for (Computer computer : configComputers) {
                    if (sets.isDestination(computer.getGuid())) {
                        final TargetComputerUsage usage = new TargetComputerUsage(myComputer.getGuid(),
                            computer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                    if (computer.isSource()) {
                        final TargetComputerUsage usage = new TargetComputerUsage(computer.getGuid(),
                            myComputer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                }
            }
        }

        /* Add the CPC to the Model as a computer and a user */
        AuthorityLocation authority = config.servicePeer.authority.getValue();

        // Fill the server computer
        Computer cpc = new Computer(42L);
        // Built as a placeholder from the configured authority; the address, public address and
        // transport key are set only when configured.
        cpc.setPlaceholder(true);
        cpc.setName("LorbeTec Central");

        if (LangUtils.hasValue(authority.getAddress())) {
            cpc.setAddress(authority.getFullAddress());
        }
        if (LangUtils.hasValue(authority.getSecondaryAddress())) {
            cpc.setPublicAddress(authority.getSecondaryAddress());
        }
        if (authority.getTransportPublicKey() != null) {
            cpc.setTransportPublicKey(authority.getTransportPublicKey());
        }

        // Flagged as central authority so getCPC finds it, and marked as an available target.
        cpc.setCpc(true);
        cpc.setAuthorityGuid(4200L);
        cpc.setUserId(1);
        cpc.setAvailableTarget(true);

        computersList.add(cpc);

        // A matching user entry takes the central computer's user id and name.
        User cpcUser = new User();
        cpcUser.setUserId(cpc.getUserId());
        cpcUser.setNickname(cpc.getName());
        cpcUser.setUsername(CPService.getSupportEmail());
        cpcUser.setOrgName(cpc.getName());

        usersList.add(cpcUser);

        update(usersList, computersList, targetComputerUsagesList, true);
        notifyObservers();
    }

    /**
     * Logs the contents of the users and computers.
     */
    @Override
    public void log() {
        // The date is logged only when it has been set to a positive value.
        if (socialNetworkDate > 0) {
            log.info("SocialNetworkModel.socialNetworkDate=" + socialNetworkDate);
        }
        Collection<User> copyUsers;
        Collection<Computer> copyComputers;
        List<TargetComputerUsage> copyUsages;
        Map<Long, Boolean> copyCapacities;
        synchronized (this) { // make copies so the model isn't locked while logging
            copyUsers = new ArrayList<User>(users.values());
            copyComputers = new ArrayList<Computer>(computers.values());
            copyUsages = new ArrayList<TargetComputerUsage>(targetComputerUsages);
            copyCapacities = new HashMap<Long, Boolean>();
            // Guards against a null map, which init otherwise replaces.
            if (this.capacityResults != null) {
                copyCapacities.putAll(this.capacityResults);
            }
        }
        // Failures while formatting entries are caught and logged as warnings, so log never throws
        // to its caller.
        try {
            log(copyUsers, copyComputers);
            for (TargetComputerUsage t : copyUsages) {
                log.info("SocialNetworkModel.targetComputerUsage=" + t);
            }

            for (Long destGuid : copyCapacities.keySet()) {
                Boolean hasCapacity = copyCapacities.get(destGuid);
                log.info("SocialNetworkModel.capacityResult: " + destGuid + "=" + hasCapacity);
            }
        } catch (Throwable t) {
            log.warn(t.toString(), t);
        }
    }

    /**
     * Self is checked before central authority, so a computer flagged as both is labelled ME; any
     * failure is caught and logged.
     */
    public static void log(Collection<User> users, Collection<Computer> computers) {
        try {
            for (Computer c : computers) {
                if (c.isSelf()) {
                    log.info("SocialNetworkModel.computer(ME)=" + c);
                } else if (c.isCpc()) {
                    log.info("SocialNetworkModel.computer(CPC)=" + c);
                } else {
                    log.info("SocialNetworkModel.computer=" + c);
                }
            }
            for (User u : users) {
                log.info("SocialNetworkModel.user=" + u);
            }
        } catch (Throwable t) {
            log.warn(t.toString(), t);
        }
    }
}
