/*
 * Sends a user list as tokens: the caller's own user ID, then a reset flag, then one property
 * string per user. toArray builds them and fromBytes parses them back in that order. The
 * constructor that takes an ID sets reset to true; the list-only constructor sends ID 0 with reset
 * false. The message is also an event named by its simple class name.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UsersMessage extends TokenMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = 7089525908244279846L;

    private int myUserId;
    private boolean reset;
    private final List<User> users = new ArrayList<User>();

    public UsersMessage() {
    }

    public UsersMessage(int myUserId, List<User> users) {
        super(toArray(myUserId, true, users));
        this.myUserId = myUserId;
        this.users.addAll(users);
        reset = true;
    }

    public UsersMessage(List<User> users) {
        super(toArray(0, false, users));
        this.myUserId = 0;
        this.reset = false;
        this.users.addAll(users);
    }

    public int getMyUserId() {
        return myUserId;
    }

    public List<User> getUsers() {
        return users;
    }

    public boolean isReset() {
        return reset;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        String v;
        // The ID and reset tokens are read without a check, so fewer than two tokens throws
        // NoSuchElementException. A non-numeric ID throws NumberFormatException.
        v = tokens.nextToken();
        if (LangUtils.hasValue(v)) {
            this.myUserId = Integer.parseInt(v);
        }
        v = tokens.nextToken();
        if (LangUtils.hasValue(v)) {
            this.reset = Boolean.valueOf(v).booleanValue();
        }
        while (tokens.hasMoreTokens()) {
            v = tokens.nextToken();
            // Any user whose property string User.fromProperty turns into null is skipped.
            User u = User.fromProperty(v);
            if (u != null) {
                users.add(u);
            }
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String getName() {
        return UsersMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    private static Object[] toArray(int myUserId, boolean reset, List<User> users) {
        final List<String> list = new ArrayList<String>();
        // Example: ID 7, reset true and two users give ["7", "true", p1, p2], where p1 and p2 are
        // the users' toProperty strings.
        list.add(new Integer(myUserId).toString());
        list.add(new Boolean(reset).toString());
        for (final User user : users) {
            list.add(user.toProperty());
        }
        return list.toArray();
    }
}
