/*
 * Holds every known computer as a ComputerModel keyed by guid, plus two fixed models for this
 * machine and for the computer flagged as CPC, which keep their identity across updates.
 * setComputers always receives the full computer array. isChanging decides whether membership or
 * the self guid changed, and the map is then either rebuilt with existing models reused or updated
 * in place. Models whose Computer property form changed get notifyUpdate, followed by the list's
 * own notifyUpdate. Connection checks resolve an address-less storage server through its matching
 * provider authority, or else through the CPC model, and all map iteration holds the map's lock.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a collection of all known computers. Notes: 1) In the case of either an initialization msg (open engine) or an update msg, we're given the entire collection of computers. In order to
 * hold state of each ComputerModel we keep a map of the computers so that we can reuse them. For each ComputerModel we save a Computer object, even if that object is empty or someone doesn't know
 * what one is.
 */
public class ComputerListModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(ComputerListModel.class.getName());

    /**
     * Set by the first setComputers call and never reset, not even by clear.
     */
    private boolean loaded = false;

    /**
     * This object and cpc are reused on every update; setComputers assigns the incoming self and
     * CPC Computer to them, so anything attached to these models survives list rebuilds.
     */
    private final ComputerModel myComputer = new ComputerModel();
    private final ComputerModel cpc = new ComputerModel();
    private final Map<Long, ComputerModel> computers = Collections.synchronizedMap(new HashMap<Long, ComputerModel>());

    // Singleton
    private static ComputerListModel self;

    public static ComputerListModel getInstance() {
        assert (self != null) : "Unable to get ComputerListModel, instance not created yet.";
        return self;
    }

    public ComputerListModel() {
        self = this;
    }

    /**
     * The two fixed models get a null Computer instead of being replaced, so they remain the same
     * objects; loaded stays true.
     */
    public void clear() {
        myComputer.setComputer(null);
        cpc.setComputer(null);
        computers.clear();
        notifyUpdate();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @return true if any known computer is connected
     */
    public boolean isConnected() {
        synchronized (this.computers) {
            for (Iterator iterator = this.computers.values().iterator(); iterator.hasNext();) {
                ComputerModel cm = (ComputerModel) iterator.next();
                if (isConnected(cm)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isConnected(ComputerModel cm) {
        return isConnected(cm.getGuid());
    }

    /**
     * Checks in order: unknown or empty model gives false, a connected Computer gives true, a
     * Computer with an address or one that is not a storage server gives false, and otherwise the
     * result follows the authority below.
     */
    public boolean isConnected(long guid) {
        Computer c;
        // Get the one we are looking for
        synchronized (this.computers) {
            ComputerModel cm = this.computers.get(guid);
            if (cm == null || cm.getComputerObject() == null) {
                return false;
            }
            c = cm.getComputerObject();
            if (c.isConnected()) {
                return true;
            }

            if (LangUtils.hasValue(c.getAddress()) || !c.isStorageServer()) {
                return false;
            }

            // A storage server without an address is reached through its provider authority, or else the CPC
            final Long providerAuthorityGuid = c.getProviderAuthorityGuid();
            if (providerAuthorityGuid == null) {
                // Re-enters this method with the CPC guid while the map lock is held; the lock is
                // reentrant, so the nested synchronized block does not block.
                return isConnected(getCpc());
            }
            // providerAuthorityGuid was checked for null above, so unboxing it for this call is
            // safe.
            ComputerModel authority = getProviderAuthority(providerAuthorityGuid);
            if (authority == null || authority.getComputerObject() == null) {
                return false;
            }
            return authority.getComputerObject().isConnected();
        }
    }

    /**
     * Returns the first computer flagged as provider authority whose own provider authority guid
     * equals the given guid, or null.
     */
    private ComputerModel getProviderAuthority(long guid) {
        synchronized (this.computers) {
            for (Iterator iterator = this.computers.values().iterator(); iterator.hasNext();) {
                ComputerModel cm = (ComputerModel) iterator.next();
                Computer c = cm.getComputerObject();
                if (c == null || !c.isProviderAuthority()) {
                    continue;
                }
                // The null check must come first because comparing a Long with a long unboxes it,
                // which would throw on null; after that the comparison is numeric.
                if (c.getProviderAuthorityGuid() == null || c.getProviderAuthorityGuid() != guid) {
                    continue;
                }
                return cm;
            }
        }
        return null;
    }

    /**
     * True when some computer is own, is not this machine, and is a target.
     */
    public boolean isBackingUpToOwn() {
        synchronized (this.computers) {
            for (Iterator iterator = this.computers.values().iterator(); iterator.hasNext();) {
                ComputerModel cm = (ComputerModel) iterator.next();
                if (cm.isOwn() && !cm.isSelf() && cm.isTarget()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A child computer that is a target counts as a folder backup.
     */
    public boolean isBackingUpToFolder() {
        synchronized (this.computers) {
            for (Iterator iterator = this.computers.values().iterator(); iterator.hasNext();) {
                ComputerModel cm = (ComputerModel) iterator.next();
                if (cm.isChild() && cm.isTarget()) {
                    return true;
                }
            }
        }
        return false;
    }

    public ComputerModel getMyComputer() {
        return myComputer;
    }

    public ComputerModel getCpc() {
        return cpc;
    }

    /**
     * Values are copied under the lock and sorted outside it with ComputerModel.compareTo: self
     * first, then the CPC, then by name.
     */
    public List<ComputerModel> getComputerModelsClone() {
        List<ComputerModel> computerList = null;
        synchronized (computers) {
            computerList = new ArrayList<ComputerModel>(this.computers.values());
        }
        // sort the list
        Collections.sort(computerList);
        return computerList;
    }

    /**
     * Reports a change when the count differs, when an incoming guid is not yet a key, or when the
     * incoming self guid differs from myComputer's. Example: keys {1,2,3} and incoming {1,2,4}
     * have the same size, but 4 is missing, so the result is true. With no self entry in the
     * array, myNewGuid keeps the old value.
     */
    private boolean isChanging(Computer... computerArray) {
        List<ComputerModel> current = getComputerModelsClone();
        if (current.size() != computerArray.length) {
            return true;
        }
        long myGuid = myComputer.getGuid();
        long myNewGuid = myGuid;
        for (Computer c : computerArray) {
            if (c.isSelf()) {
                myNewGuid = c.getGuid();
            }
            if (!computers.containsKey(c.getGuid())) {
                return true;
            }
        }
        if (myNewGuid != myGuid) {
            return true;
        }
        return false;
    }

    public void setComputers(Computer... computers) {
        loaded = true;
        boolean listChanging = isChanging(computers);
        List<ComputerModel> notifyTheseComputers = new ArrayList<ComputerModel>();
        if (listChanging) {
            // A snapshot of the old models minus the two fixed ones, so each guid can reuse its
            // model along with its restore targets, discovery status and listeners.
            Map<Long, ComputerModel> existingComputers = new HashMap<Long, ComputerModel>();
            synchronized (this.computers) {
                existingComputers.putAll(this.computers);
                // Excluding the fixed models keeps a guid that used to be self or CPC from reusing
                // myComputer or cpc as an ordinary entry.
                existingComputers.remove(myComputer.getGuid());
                existingComputers.remove(cpc.getGuid());
                // The map is refilled from the array, so computers left in existingComputers after
                // the loop are dropped.
                this.computers.clear();
                for (Computer computer : computers) {
                    if (computer != null) {
                        ComputerModel model = null;
                        if (computer.isSelf()) {
                            model = myComputer;
                        } else if (computer.isCpc()) {
                            model = cpc;
                        } else {
                            model = existingComputers.get(computer.getGuid());
                            if (model != null) {
                                // Removing a reused model from the snapshot means each old model
                                // is taken at most once.
                                existingComputers.remove(computer.getGuid());
                            } else {
                                model = new ComputerModel();
                            }
                        }
                        assert (model != null);
                        final Computer oldComputer = model.getComputerObject();
                        model.setComputer(computer);
                        // Keyed by the new Computer's guid, which the model reports right after
                        // setComputer.
                        this.computers.put(model.getGuid(), model);

                        // A model is queued for notification when it had no Computer or when the
                        // property form differs; an identical property form means no per-computer
                        // notification.
                        if ((oldComputer == null) || (!(oldComputer.toProperty().equals(computer.toProperty())))) {
                            notifyTheseComputers.add(model);
                        }

                    }
                }
            }

        } else {
            // isChanging already proved every incoming guid is a key, so get finds a model for
            // each non-null entry here.
            for (Computer computer : computers) {
                if (computer != null) {
                    ComputerModel model = this.computers.get(computer.getGuid());
                    final Computer oldComputer = model.getComputerObject();
                    model.setComputer(computer);

                    if ((oldComputer == null) || (!(oldComputer.toProperty().equals(computer.toProperty())))) {
                        notifyTheseComputers.add(model);
                    }
                }
            }
        }

        // Only checked with assertions enabled.
        assert !myComputer.isEmpty() : "We were not given my computer.";
        // Notify each changed computer, then the list itself if anything changed
        for (ComputerModel cm : notifyTheseComputers) {
            cm.notifyUpdate();
        }
        // The list notifies when membership changed or any computer changed, so a repeated
        // identical update stays silent.
        if (listChanging || !notifyTheseComputers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public ComputerModel getComputer(long guid) {
        return computers.get(guid);
    }

    /**
     * Collects guids of the user's computers that have at least one restore target recorded
     * through addUsage.
     */
    public Collection<Long> getRestorableComputers(int userId) {
        Set<Long> result = new HashSet<Long>();
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.getUserId() == userId && !cm.getRestoreTargets().isEmpty()) {
                    result.add(cm.getGuid());
                }
            }
        }
        return result;
    }

    /**
     * The guid must be known: getComputer returns null otherwise, and the next call would throw
     * NullPointerException.
     */
    public Collection<Long> getRestoreLocations(long sourceComputerGuid) {
        ComputerModel c = getComputer(sourceComputerGuid);
        return c.getRestoreTargets();
    }

    public int size() {
        return computers.size();
    }

    public void clearUsages() {
        synchronized (computers) {
            for (ComputerModel computer : computers.values()) {
                if (computer != null) {
                    computer.clearUsages();
                }
            }
        }
    }

    public boolean isEmpty() {
        return computers.isEmpty();
    }

    public List<ComputerModel> getUserComputers(int userId) {
        List<ComputerModel> userComputers = new ArrayList<ComputerModel>();
        synchronized (computers) {
            for (ComputerModel cm : computers.values()) {
                if (cm.getUserId() == userId) {
                    userComputers.add(cm);
                }
            }
        }
        return userComputers;
    }

    /**
     * Logs the two fixed models and the count, then each model while holding the map lock.
     */
    public void log() {
        String cls = this.getClass().getSimpleName();
        log.info(cls + ".myComputer=" + myComputer);
        log.info(cls + ".cpc=" + cpc);
        log.info(cls + ".computers=" + computers.size());
        synchronized (computers) {
            for (ComputerModel c : computers.values()) {
                log.info("  " + c);
            }
        }
    }
}
