/*
 * Holds one user's account, organization and friendship fields, plus a Properties bag that also
 * carries flags such as nickname, locked key, Twitter and space requests. A user can travel in two
 * forms: a comma-separated flat string written by toProperty and read back by fromProperty with
 * help from Computer.readNext, or a CommonMessages.User protobuf. Both readers may replace the
 * properties object. clone gives each copy its own bag.
 */
package com.ixlatra.common;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Collections;
import java.util.Properties;

/**
 * A user of the social network (this computer's own user, friends and the central server's user).
 */
public class User implements Serializable, IUser, Cloneable, IProtobufSerializable {

    /**
     * Changing this breaks Java deserialization of User instances already serialized with the
     * current value.
     */
    private static final long serialVersionUID = -3497106372447624913L;

    /**
     * Used both to join fields in writeNext and to split them in fromProperty, so writeNext swaps
     * a comma inside a value for a space and it never round-trips.
     */
    public static final String PROPERTY_SEP = ",";

    private int userId;
    private String userUid;
    private String firstName;
    private String lastName;
    private String username;
    private String email;
    private String orgName;
    private int orgId;
    private int parentOrgId;
    private String friendshipStatus;
    private boolean offered;
    private long offeredBytes;
    private boolean blocked;
    /**
     * Boxed so null can be kept apart from false: toProperty writes an empty field and toProtobuf
     * leaves the field out.
     */
    private Boolean autoOfferSelf;
    private Boolean allowLocalFolders;
    /**
     * getProperties hands out this live object, and fromProperty and fromProtobuf may swap in a
     * new one, so a caller holding the old reference no longer sees this user's bag.
     */
    private Properties properties = new Properties();

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserUid() {
        return userUid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(int parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getFriendshipStatus() {
        return friendshipStatus;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    public boolean isInvited() {
        // The constant is the receiver of equals, so a null status gives false instead of a
        // NullPointerException.
        return FriendshipStatus.INVITED.equals(friendshipStatus);
    }

    public boolean isAccepted() {
        return FriendshipStatus.ACCEPTED.equals(friendshipStatus);
    }

    public boolean isDeclined() {
        return FriendshipStatus.DECLINED.equals(friendshipStatus);
    }

    /** True when this user invited us (the initiator property is set). */
    public boolean isFriendshipInitiator() {
        return LangUtils.hasValue(properties.getProperty(Property.INITIATOR));
    }

    public boolean isOffered() {
        return offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }

    public long getOfferedBytes() {
        return offeredBytes;
    }

    public void setOfferedBytes(long offeredBytes) {
        this.offeredBytes = offeredBytes;
    }

    public boolean isRequestForSpace() {
        // An absent property makes getProperty return null, which does not equal REQUESTED, so the
        // answer is false.
        return RequestSpaceCode.REQUESTED.equals(properties.getProperty(Property.REQUEST_SPACE_CODE));
    }

    public boolean isBlocked() {
        return blocked;
    }

    /** Null when the authority has not said. */
    public Boolean isAutoOfferSelf() {
        return autoOfferSelf;
    }

    /** Null when the authority has not said. */
    public Boolean isAllowLocalFolders() {
        return allowLocalFolders;
    }

    public void setAutoOfferSelf(Boolean autoOfferSelf) {
        this.autoOfferSelf = autoOfferSelf;
    }

    public void setAllowLocalFolders(Boolean allowLocalFolders) {
        this.allowLocalFolders = allowLocalFolders;
    }

    public String getNickname() {
        return properties.getProperty(Property.NICKNAME);
    }

    public void setNickname(String nickname) {
        // Passing null removes the nickname key through setProperty.
        setProperty(Property.NICKNAME, nickname);
    }

    public boolean isLockedSecurityKey() {
        return isPropertyTrue(Property.LOCKED_SECURITY_KEY);
    }

    public boolean isUsernameFromAuthorityLocationConfig() {
        return isPropertyTrue(Property.USERNAME_FROM_AUTHORITY_LOCATION_CONFIG);
    }

    public void setUsernameFromAuthorityLocationConfig(boolean value) {
        // Stored as the text "true" or "false", which isPropertyTrue reads back ignoring case.
        setProperty(Property.USERNAME_FROM_AUTHORITY_LOCATION_CONFIG, String.valueOf(value));
    }

    public boolean isTwitterEnabled() {
        return isPropertyTrue(Property.TWITTER);
    }

    public String getTwitterScreenName() {
        return properties.getProperty(Property.TWITTER_SCREEN_NAME);
    }

    /**
     * The nickname, else first and last name, else the username.
     */
    public String getDisplayName() {
        String nickname = getNickname();
        if (LangUtils.hasValue(nickname)) {
            return nickname;
        }
        // Null parts become empty before joining, so firstName "Ann" with a null lastName gives
        // "Ann " and trims to "Ann". Both null give " ", which trims to an empty string.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        if (LangUtils.hasValue(name)) {
            return name;
        }
        // Null when username is null and no nickname or name was found.
        return username;
    }

    public Properties getProperties() {
        return properties;
    }

    private boolean isPropertyTrue(String name) {
        // "TRUE" or "True" count as true. An absent key or any other text is false.
        return Boolean.TRUE.toString().equalsIgnoreCase(properties.getProperty(name));
    }

    /** A null value removes the property. */
    private void setProperty(String name, String value) {
        if (value == null) {
            // Properties is a Hashtable, which rejects null values, so removing the key is also
            // what keeps setProperty from throwing on null.
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    /**
     * Field order here must match fromProperty exactly; new fields go at the end.
     */
    public String toProperty() {
        StringBuffer flat = new StringBuffer();
        // userId goes first with no separator before it. fromProperty parses it outside its try
        // block, so this field must always be numeric.
        flat.append(getUserId());
        writeNext(flat, getFirstName());
        writeNext(flat, getLastName());
        writeNext(flat, getUsername());
        writeNext(flat, getEmail());
        writeNext(flat, getOrgName());
        writeNext(flat, getFriendshipStatus());
        writeNext(flat, String.valueOf(isOffered()));
        writeNext(flat, String.valueOf(getOfferedBytes()));
        writeNext(flat, String.valueOf(getOrgId()));
        writeNext(flat, String.valueOf(getParentOrgId()));
        writeNext(flat, getUserUid());
        writeNext(flat, String.valueOf(isBlocked()));
        // A null Boolean is passed as null, so writeNext writes just the separator and the field
        // stays empty.
        writeNext(flat, autoOfferSelf != null ? autoOfferSelf.toString() : null);
        writeNext(flat, allowLocalFolders != null ? allowLocalFolders.toString() : null);
        // The properties string comes last, after the fifteenth separator, so it is element 15
        // when split. It does not go through writeNext's replacements.
        flat.append(PROPERTY_SEP).append(AppUtil.toString(properties));
        return flat.toString();
    }

    /**
     * Parses what toProperty wrote; a shorter string leaves the missing fields at their defaults.
     * A blank input gives null.
     */
    public static User fromProperty(String property) {
        if (!LangUtils.hasValue(property)) {
            return null;
        }
        int next = 0;
        // With no limit, split drops trailing empty strings. "5,Ann,,," gives only ["5", "Ann"],
        // so the array can be shorter than the number of fields written.
        String[] values = property.trim().split(PROPERTY_SEP);
        User u = new User();
        // The id is trimmed and parsed before the try, so a blank or non-numeric first field
        // throws NumberFormatException to the caller rather than being treated as an older form.
        u.setUserId(Integer.parseInt(values[next++].trim()));
        try {
            u.setFirstName(Computer.readNext(values, next++));
            u.setLastName(Computer.readNext(values, next++));
            u.setUsername(Computer.readNext(values, next++));
            u.setEmail(Computer.readNext(values, next++));
            u.setOrgName(Computer.readNext(values, next++));
            u.setFriendshipStatus(Computer.readNext(values, next++));
            String v = Computer.readNext(values, next++);
            // An empty field leaves the default false in place rather than parsing it.
            if (LangUtils.hasValue(v)) {
                u.setOffered(Boolean.parseBoolean(v));
            }
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                u.setOfferedBytes(Long.parseLong(v));
            }
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                u.setOrgId(Integer.parseInt(v));
            }
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                u.setParentOrgId(Integer.parseInt(v));
            }
            // userUid and blocked have no setters, so the parser assigns the fields directly.
            u.userUid = Computer.readNext(values, next++);
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                u.blocked = Boolean.parseBoolean(v);
            }
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // Boolean.valueOf gives FALSE for any text other than "true" in any case. An empty
                // field leaves the value null, meaning unknown.
                u.autoOfferSelf = Boolean.valueOf(v);
            }
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                u.allowLocalFolders = Boolean.valueOf(v);
            }
            v = Computer.readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // Replaces the bag created by the constructor rather than merging into it.
                u.properties = AppUtil.fromString(v);
            }
        } catch (IndexOutOfBoundsException e) {
            // OK - shorter, older form
        }
        return u;
    }

    private static void writeNext(StringBuffer flat, String value) {
        // The separator is written even for null or empty values, so each later field keeps its
        // position for fromProperty.
        flat.append(PROPERTY_SEP);
        if (LangUtils.hasValue(value)) {
            // replaceAll reads its first argument as a regex; a comma has no special meaning
            // there. For example "Smith, Jr" becomes "Smith  Jr".
            value = value.replaceAll(PROPERTY_SEP, " "); // separators would break the flat format
            value = value.replaceAll("\\|", "\\{\\!\\}"); // turned back by Computer.readNext
            flat.append(value);
        }
    }

    /**
     * The clone gets its own Properties copy.
     */
    public Object clone() {
        try {
            // super.clone copies fields shallowly. The other fields are primitives or immutable
            // Strings and Booleans, so only properties needs a fresh object.
            User clone = (User) super.clone();
            clone.properties = new Properties();
            // Copies the entries into the new bag. Later puts or removes on one user's bag do not
            // show in the other's.
            clone.properties.putAll(properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Not expected, since User implements Cloneable and Object.clone only throws without
            // it.
            throw new InternalError();
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.User.Builder builder = CommonMessages.User.newBuilder();
        // Primitive fields are always set. Reference fields are set only when non-null, because
        // generated protobuf builder setters throw on null.
        builder.setUserId(userId);
        if (userUid != null) {
            builder.setUserUid(userUid);
        }
        if (username != null) {
            builder.setUsername(username);
        }
        if (email != null) {
            builder.setEmail(email);
        }
        if (firstName != null) {
            builder.setFirstName(firstName);
        }
        if (lastName != null) {
            builder.setLastName(lastName);
        }
        builder.setOrgId(orgId);
        builder.setParentOrgId(parentOrgId);
        if (orgName != null) {
            builder.setOrgName(orgName);
        }
        builder.setOffered(offered);
        builder.setOfferedBytes(offeredBytes);
        builder.setBlocked(blocked);
        if (autoOfferSelf != null) {
            builder.setAutoOfferSelf(autoOfferSelf);
        }
        if (allowLocalFolders != null) {
            builder.setAllowLocalFolders(allowLocalFolders);
        }
        if (friendshipStatus != null) {
            builder.setFriendshipStatus(friendshipStatus);
        }
        // Each property becomes a KeyValuePair whose value is the UTF-8 bytes of the string.
        // fromProtobuf decodes it with toStringUtf8.
        for (Object key : Collections.list(properties.propertyNames())) {
            UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
            kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
            builder.addProperties(kvPair);
        }
        return builder.build();
    }

    /**
     * Only fields present in the message overwrite this user.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // A null message or one of another type throws ProtoException before any field changes.
        if (message == null || !(message instanceof CommonMessages.User)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        final CommonMessages.User m = (CommonMessages.User) message;
        if (m.hasUserId()) {
            // Each field is copied only when hasX reports it present. Fields missing from the
            // message keep this user's current values, so reusing an instance can keep stale data.
            userId = m.getUserId();
        }
        if (m.hasUserUid()) {
            userUid = m.getUserUid();
        }
        if (m.hasUsername()) {
            username = m.getUsername();
        }
        if (m.hasEmail()) {
            email = m.getEmail();
        }
        if (m.hasFirstName()) {
            firstName = m.getFirstName();
        }
        if (m.hasLastName()) {
            lastName = m.getLastName();
        }
        if (m.hasOrgId()) {
            orgId = m.getOrgId();
        }
        if (m.hasParentOrgId()) {
            parentOrgId = m.getParentOrgId();
        }
        if (m.hasOrgName()) {
            orgName = m.getOrgName();
        }
        if (m.hasOffered()) {
            offered = m.getOffered();
        }
        if (m.hasOfferedBytes()) {
            offeredBytes = m.getOfferedBytes();
        }
        if (m.hasBlocked()) {
            blocked = m.getBlocked();
        }
        if (m.hasAutoOfferSelf()) {
            autoOfferSelf = m.getAutoOfferSelf();
        }
        if (m.hasAllowLocalFolders()) {
            allowLocalFolders = m.getAllowLocalFolders();
        }
        if (m.hasFriendshipStatus()) {
            friendshipStatus = m.getFriendshipStatus();
        }
        // An empty list leaves the current bag untouched. A non-empty list replaces the whole bag,
        // so keys not in the message are dropped.
        if (m.getPropertiesCount() > 0) {
            properties = new Properties();
            for (UtilsMessages.KeyValuePair kvPair : m.getPropertiesList()) {
                properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
        // nickname, locked key and twitter travel as properties (their own proto fields stay unused)
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // User does not override hashCode, so this prints Object's identity hash. Names, email and
        // properties are left out of the text.
        buffer.append(LangUtils.getClassShortName(getClass())).append('@').append(hashCode()).append('[');
        buffer.append("userId=").append(userId);
        buffer.append(", username=").append(username);
        buffer.append(", orgName=").append(orgName);
        buffer.append(", status=").append(friendshipStatus);
        buffer.append(", offered=").append(offered);
        buffer.append(", offeredBytes=").append(offeredBytes);
        buffer.append(']');
        return buffer.toString();
    }
}
