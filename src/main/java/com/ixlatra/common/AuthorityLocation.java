/*
 * Describes a server location to connect to, extending the messaging Location with a secondary
 * address, credentials, a registration key, an address-hiding flag and a transport public key.
 * Credential strings may hold ${...} placeholders: parseString resolves them, useMachineUsername
 * applies it to the stored username and password, and isMissingParam reports what is still
 * unresolved. The raw password is kept apart from its resolved form, so getPassword gives the
 * resolved value while serialization writes the raw one. toProtobuf and fromProtobuf pass the base
 * address fields to Location.
 */
package com.ixlatra.common;

import com.renrilin.auth.PasswordUtil;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.net.Network;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Date;

public class AuthorityLocation extends Location implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = -6191889175835901874L;

    private static final Logger log = LoggerFactory.getLogger(AuthorityLocation.class.getName());

    private String secondaryAddress;

    // Used together with username and password for automatic registration.
    private String registrationKey;
    private String username;
    private String password;
    /**
     * Resolved form of password set by useMachineUsername. When it is non-empty, getPassword
     * returns it instead of the raw password, which keeps its placeholders.
     */
    private String transformedPassword;
    private boolean hideAddress;
    private X509PublicKey transportPublicKey;

    public AuthorityLocation() {
        // A port of 0 counts as unset, so the public server port (443) becomes the default; the
        // full-address constructor applies the same rule after parsing.
        if (getPort() == 0) {
            setPort(CPConstant.ServerPorts.PUBLIC_SERVER_PORT);
        }
    }
    
    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }
    
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Resolves both credentials with uname as the ${username} value and returns true if either
     * changed; empty fields are skipped. The username is overwritten in place, but the password
     * result goes into transformedPassword, so a later call resolves the raw template again and
     * ${generate} yields a fresh value each time. Example: username "${username}" with uname
     * "user1" becomes "user1" and the call returns true.
     */
    public boolean useMachineUsername(String uname) {
        boolean changed = false;

        // username
        if (LangUtils.hasValue(username)) {
            String parsedUsername = parseString(username, uname);
            if (!LangUtils.equals(username, parsedUsername)) {
                log.info("Transform username from " + username + " to " + parsedUsername);
                username = parsedUsername;
                changed |= true;
            }
        }

        // password
        if (LangUtils.hasValue(password)) {
            String parsedPassword = parseString(password, uname);
            if (!LangUtils.equals(password, parsedPassword)) {
                log.info("Transform password");
                transformedPassword = parsedPassword;
                changed |= true;
            }
        }

        return changed;
    }

    public String getRawPassword() {
        return password;
    }

    public String getPassword() {
        if (LangUtils.hasValue(transformedPassword)) {
            return transformedPassword;
        }

        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AuthorityLocation(String fullAddress) {
        super(fullAddress);

        if (getPort() == 0) {
            setPort(CPConstant.ServerPorts.PUBLIC_SERVER_PORT);
        }
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    /**
     * The deferred marker ${deferred} itself matches the placeholder pattern, so it is exempted.
     * isPasswordDeferred checks the raw password while getPassword is the one tested for
     * placeholders.
     */
    public boolean isMissingParam() {
        boolean missing = isMissingParam(username);
        missing |= (isMissingParam(getPassword()) && !isPasswordDeferred());

        return missing;
    }

    /**
     * True only for a non-empty string with "${" followed later by "}"; "pc-${computername}" is
     * true, while "pc-01" and null are false.
     */
    public static boolean isMissingParam(String str) {
        return LangUtils.hasValue(str) && str.matches(".*\\$\\{.*\\}.*");
    }

    /**
     * Case is ignored, so "${DEFERRED}" also counts; an empty or null password is never deferred.
     */
    public boolean isPasswordDeferred() {
        if (!LangUtils.hasValue(password)) {
            return false;
        }

        return password.equalsIgnoreCase(CPConstant.DEFERRED_PASSWORD);
    }

    /**
     * Placeholders are not checked here, so an unresolved ${...} still counts as a value.
     */
    public boolean isAutoRegister() {
        boolean auto = LangUtils.hasValue(username);
        auto &= LangUtils.hasValue(getPassword());
        auto &= LangUtils.hasValue(registrationKey);

        return auto;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    /**
     * transformedPassword has no setter and is assigned directly, so the copy keeps the resolved
     * password as well as the raw one.
     */
    public static AuthorityLocation copy(AuthorityLocation oldLoc) {
        AuthorityLocation newLoc = new AuthorityLocation(oldLoc.getFullAddress());
        newLoc.setTimeout(oldLoc.getTimeout());
        newLoc.setSecondaryAddress(oldLoc.getSecondaryAddress());
        newLoc.setRegistrationKey(oldLoc.getRegistrationKey());
        newLoc.setUsername(oldLoc.getUsername());
        newLoc.setPassword(oldLoc.getRawPassword());
        newLoc.transformedPassword = oldLoc.transformedPassword;
        newLoc.setHideAddress(oldLoc.isHideAddress());
        newLoc.setTransportPublicKey(oldLoc.getTransportPublicKey());

        return newLoc;
    }

    /**
     * Returns the input unchanged unless it holds a placeholder. Each known token is replaced
     * ignoring case: ${username} only when a username is given, ${computername} with the network
     * computer name, ${generate} and ${generated} with one shared 8-character generated password,
     * ${uniqueId} with a generated id, ${date} as yyyyMMdd and ${time} as HHmm. The indexOf > 0
     * tests still match, because a token always follows "${". Unknown placeholders are left as
     * they are, so isMissingParam stays true for the result.
     */
    public static String parseString(String original, String username) {
        if (!isMissingParam(original)) {
            return original;
        }

        // username
        if ((original.toLowerCase().indexOf("username") > 0)
                && LangUtils.hasValue(username)) {
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{username\\}", username);
        }

        // computername
        if (original.toLowerCase().indexOf("computername") > 0) {
            String systemComputerName = Network.getComputerName();
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{computername\\}", systemComputerName);
        }

        // generate
        if (original.toLowerCase().indexOf("generate") > 0) {
            String random = PasswordUtil.generatePassword(8);
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generated\\}", random);
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generate\\}", random);
        }

        // uniqueid
        if (original.toLowerCase().indexOf("uniqueid") > 0) {
            long unique = UniqueId.generateId();
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{uniqueId\\}", "" + unique);
        }

        // date,time
        if ((original.toLowerCase().indexOf("date") > 0)
                || (original.toLowerCase().indexOf("time") > 0)) {
            String date = Time.getTimeString(new Date(), "yyyyMMdd");
            String time = Time.getTimeString(new Date(), "HHmm");
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{date\\}", date);
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{time\\}", time);
        }

        return original;
    }

    /**
     * The secondary addresses are compared only when obj is also an AuthorityLocation; otherwise
     * the base Location result stands.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = super.equals(obj);
        if (equals && obj instanceof AuthorityLocation) {
            String st1 = this.getSecondaryAddress();
            String st2 = ((AuthorityLocation) obj).getSecondaryAddress();
            equals = (LangUtils.compare(st1, st2, false) == 0);
        }
        return equals;
    }

    /**
     * The password is never printed: the deferred marker shows as "deferred" and any other
     * non-empty raw password as "****".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("location=").append(getFullAddress());
        if (LangUtils.hasValue(secondaryAddress)) {
            buffer.append(", secondaryAddress=").append(secondaryAddress);
        }
        if (LangUtils.hasValue(getUsername())) {
            buffer.append(", username=").append(getUsername());
        }
        if (LangUtils.hasValue(getRawPassword())) {
            if (isPasswordDeferred()) {
                buffer.append(", password=deferred");
            } else {
                buffer.append(", password=****");
            }
        }
        if (LangUtils.hasValue(getRegistrationKey())) {
            buffer.append(", registrationKey=").append(getRegistrationKey());
        }
        buffer.append(", hideAddress=").append(isHideAddress());
        if (transportPublicKey != null) {
            buffer.append(", transportPublicKey=").append(transportPublicKey);
        }
        buffer.append(" ]");

        return buffer.toString();
    }

    public void setHideAddress(boolean hideAddress) {
        this.hideAddress = hideAddress;
    }

    public boolean isHideAddress() {
        return hideAddress;
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.AuthorityLocation.Builder b = CommonMessages.AuthorityLocation.newBuilder();

        b.setLocation((MessagingMessages.Location) super.toProtobuf());

        // Null fields are skipped because protobuf builder setters reject null. Only the raw
        // password is written; transformedPassword is not carried in the message.
        if (secondaryAddress != null)
        {
            b.setSecondaryAddress(secondaryAddress);
        }
        if (registrationKey != null) {
            b.setRegistrationKey(registrationKey);
        }
        if (username != null) {
            b.setUserName(username);
        }
        if (password != null) {
            b.setPassword(password);
        }
        b.setHideAddress(hideAddress);
        if (transportPublicKey != null) {
            b.setTransportPublicKey(ByteString.copyFrom(transportPublicKey.array()));
        }

        assert b.isInitialized();

        return b.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        CommonMessages.AuthorityLocation incomingAuthLoc;
        // Null or any other message type is rejected before any field changes.
        if ((message != null) && (message instanceof CommonMessages.AuthorityLocation)) {
            incomingAuthLoc = (CommonMessages.AuthorityLocation) message;
        } else {
            throw new ProtoException("Could not deserialize User. The incoming protobuf message is invalid.");
        }

        super.fromProtobuf(incomingAuthLoc.getLocation());
        // Unset string fields come back from protobuf getters as empty strings, so these fields
        // become "" rather than null.
        setSecondaryAddress(incomingAuthLoc.getSecondaryAddress());
        setRegistrationKey(incomingAuthLoc.getRegistrationKey());
        setUsername(incomingAuthLoc.getUserName());
        setPassword(incomingAuthLoc.getPassword());
        setHideAddress(incomingAuthLoc.getHideAddress());
        setTransportPublicKey(incomingAuthLoc.getTransportPublicKey().isEmpty() ? null
                : new X509PublicKey(incomingAuthLoc.getTransportPublicKey().toByteArray()));
    }
}
