/*
 * Bundles the computer list and the user list into one observable model, and keeps the most
 * recently constructed instance as a static singleton. It observes both lists, so any change to
 * either is passed on as its own update to its observers. The other queries delegate to one of the
 * lists or to the current user.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.List;

/**
 * The computers and users the desktop knows (the service's social network). A change of either
 * list notifies this model's observers too.
 */
public class SocialNetworkModel extends Model implements IModelObserver {

    /**
     * Each constructor call sets this, so a later construction replaces the instance that
     * getInstance returns. It stays null until the first construction.
     */
    private static SocialNetworkModel self;

    private final ComputerListModel computers;
    private final UserListModel users;

    public static SocialNetworkModel getInstance() {
        assert self != null : "Unable to get SocialNetworkModel, instance not created yet.";
        return self;
    }

    public SocialNetworkModel() {
        this.computers = new ComputerListModel();
        this.users = new UserListModel();
        computers.addObserver(this);
        users.addObserver(this);
        // The instance is published last, after both lists exist and are observed.
        self = this;
    }

    public ComputerListModel getComputers() {
        return computers;
    }

    public UserListModel getUsers() {
        return users;
    }

    public UserModel getMyUser() {
        return users.getMyUser();
    }

    public ComputerModel getMyComputer() {
        return computers.getMyComputer();
    }

    public ComputerModel getCpc() {
        return computers.getCpc();
    }

    public boolean isAutoOfferSelf() {
        // Requires the user list to already hold the current user.
        return getMyUser().isAutoOfferSelf();
    }

    public boolean isAllowLocalFolders() {
        return getMyUser().isAllowLocalFolders();
    }

    public List<ComputerModel> getUserComputers(int userId) {
        return computers.getUserComputers(userId);
    }

    public boolean isEmpty() {
        return computers.isEmpty() && users.isEmpty();
    }

    public void modelUpdate(Model model) {
        // Every list update is forwarded as is; which list changed is not passed on.
        notifyUpdate();
    }

    public void clear() {
        computers.clear();
        users.clear();
    }

    public void log() {
        computers.log();
        users.log();
    }

    /**
     * Sample data for the previews (main methods) of the screens.
     */
    public static class Test {
        /**
         * Builds a new model, which also becomes the singleton, holding a single user with id 1.
         */
        public static SocialNetworkModel buildSample() {
            SocialNetworkModel social = new SocialNetworkModel();
            User me = new User();
            me.setUserId(1);
            me.setUsername("sam@mail.example");
            me.setFirstName("Sam");
            me.setLastName("Sample");
            social.getUsers().setUsers(1, me);
            return social;
        }
    }
}
