package com.ixlatra.desktop.model;

import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of users.
 */
public class UserListModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(UserListModel.class.getName());

    private final UserModel myUser;
    private final Map<Integer, UserModel> users;

    private static UserListModel self;

    public UserListModel() {
        // myUser starts without a user and is never replaced, so a model obtained from getMyUser
        // stays current. setUsers fills it in place.
        this.myUser = new UserModel(null, true);
        this.users = Collections.synchronizedMap(new HashMap<Integer, UserModel>());
        self = this;
    }

    public static UserListModel getInstance() {
        assert self != null : "Unable to get UserListModel, instance not created yet.";
        return self;
    }

    public void clear() {
        users.clear();
        notifyUpdate();
    }

    /**
     * Get the current user.
     * 
     * @return the model of the current user
     */
    public UserModel getMyUser() {
        return myUser;
    }

    public void setMyUser(User user) {
        log.info("UserListModel.myUser=" + user);
        // Expects myUser to be unset. The check runs only when assertions are enabled.
        assert myUser.isEmpty();
        myUser.setUser(user);
    }

    /**
     * Get a user by their userId
     * 
     * @param userId
     * @return the user model, or null if unknown
     */
    public UserModel getUser(int userId) {
        return users.get(userId);
    }

    public UserModel getUserByUsername(String username) {
        // Iterating a synchronized map's values requires holding the map's lock.
        synchronized (users) {
            for (UserModel u : users.values()) {
                if (LangUtils.equals(u.getUsername(), username)) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Get a list of all users, we return a copy for safety
     * 
     * @return a sorted copy of the users
     */
    public List<UserModel> getUserModelsClone() {
        List<UserModel> userList = null;
        synchronized (users) {
            userList = new ArrayList<UserModel>(users.values());
        }
        // Sorts the copy outside the lock using UserModel's natural ordering.
        Collections.sort(userList);
        return userList;
    }

    /**
     * Get a list of direct friends (excludes myself, user id 1 and users who invited us)
     * 
     * @return a sorted list of friends
     */
    public List<UserModel> getFriends() {
        List<UserModel> userList = new ArrayList<UserModel>();
        synchronized (users) {
            for (UserModel u : users.values()) {
                boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                // only show active friends
                if (!u.isSelf() && !(u.getUserId() == 1) && !inviter) {
                    userList.add(u);
                }
            }
        }
        Collections.sort(userList);
        return userList;
    }

    public void modelUpdate(Model model) {
        notifyUpdate();
    }

    /**
     * Find out if this set of users is different than the existing user set.
     * 
     * @param myUserId
     * @param userList
     * @return true if the user set differs
     */
    private boolean isChanging(int myUserId, User... userList) {
        // Reports a change when the count differs, my user id differs, or an incoming id is
        // unknown. A matching count with every id known means the same membership.
        List<UserModel> current = getUserModelsClone();
        if (current.size() != userList.length) {
            return true;
        }
        if (myUserId != myUser.getUserId()) {
            return true;
        }
        for (User u : userList) {
            if (!users.containsKey(u.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the current list of users.
     * 
     * @param array
     */
    public void setUsers(int myUserId, User... array) {
        // When the membership is unchanged, every incoming id already has a model, so the lookup
        // in the else branch finds one.
        boolean listChanging = isChanging(myUserId, array);
        List<UserModel> notifyTheseUsers = new ArrayList<UserModel>();
        if (listChanging) {
            // list is changing, keep users with same id, remove the rest
            // track existing users so we re-use
            Map<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();
            synchronized (users) {
                existingUsers.putAll(users);
                users.clear();
            }
            synchronized (users) {
                for (User user : array) {
                    if (user != null) {
                        UserModel model = existingUsers.get(user.getUserId());
                        // look for corresponding existing user
                        if (user.getUserId() == myUserId) {
                            model = myUser; // tell generic model user its really myUser
                        } else if (model == null || model == myUser) {
                            // couldnt match existing user, OR matched MYUSER
                            model = new UserModel();
                        }

                        User oldUser = model.getUserObject();
                        model.setUser(user);
                        users.put(model.getUserId(), model);

                        // if object has changed, add to list for notifyUpdate
                        if (oldUser == null || !oldUser.toProperty().equals(user.toProperty())) {
                            notifyTheseUsers.add(model);
                        }
                    }
                }
            }

        } else {
            // same logic for everyone
            for (User u : array) {
                if (u != null) {
                    UserModel model = users.get(u.getUserId());
                    // if object has changed, add to list for notifyUpdate
                    User oldUser = model.getUserObject();
                    model.setUser(u);
                    if (oldUser == null || !oldUser.toProperty().equals(u.toProperty())) {
                        notifyTheseUsers.add(model);
                    }
                }
            }
        }

        // Fails when the array did not contain myUserId. Checked only when assertions are enabled.
        assert myUser.getUserId() == myUserId : "We were not given my user.";

        // We may have to update myUser
        for (UserModel um : notifyTheseUsers) {
            um.notifyUpdate();
        }
        // and maybe the list updates
        if (listChanging || !notifyTheseUsers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /*
     * True if any direct friend (as in getFriends) has an offer.
     */
    public boolean hasOffered() {
        // Uses the same filter as getFriends.
        synchronized (users) {
            for (UserModel u : users.values()) {
                boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                // only consider active friends
                if (!u.isSelf() && !(u.getUserId() == 1) && !inviter) {
                    if (u.isOffered()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void log() {
        String cls = this.getClass().getSimpleName();
        log.info(cls + ".myUser=" + myUser);
        log.info(cls + ".users=" + users.size());
        for (UserModel u : users.values()) {
            log.info("  " + u);
        }
    }
}
