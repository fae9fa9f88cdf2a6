/*
 * Carries the server's answer to a login: on success it holds the license, the login, data and
 * secure data keys, credentials, user and organization details, configuration, alert flags and a
 * free-form string property map. An instance is filled either by copying another instance through
 * fromObject or by converting from a protobuf message whose peerResponse field nests the
 * superclass state; toProtobuf builds that message the same way. The property map also stores the
 * welcome-alert flag, so that flag travels only through the repeated properties list, while the
 * other two alert flags have dedicated protobuf fields. toString, hashCode and equals all read the
 * same field set, and toString hides the password value and the config XML text.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

public class CPCLoginResponseMessage extends CPCResponseMessage implements ISecureMessage, IProtobufSerializable {

    private static final long serialVersionUID = 136962048763636368L;

    private CPLicense license;
    private DataKey loginKey;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private String password;
    private byte[] passwordSalt;
    /**
     * Defaults to 1000 * 60 * 60 * 24 = 86,400,000, which is 24 hours if the value is in
     * milliseconds; fromProtobuf keeps this default when the incoming message lacks the field.
     */
    private long reauthorizeInterval = 1000 * 60 * 60 * 24L;
    private int userId;
    private String orgName;
    private CPCSocialNetworkChangedMessage social;
    /**
     * Boxed so null can mean no config date; toProtobuf then leaves the field unset, whereas the
     * primitive authDate is always written, 0 included.
     */
    private Long configDate;
    private String configXml;
    private long authDate;
    /**
     * Null means no new GUID; toString and toProtobuf both skip it in that case.
     */
    private Long newGuid;

    private boolean showReassignIdentityAlert = false;
    private boolean showDuplicateIdentityAlert = false;

    /**
     * Created eagerly so getProperty and setProperty work on a fresh instance; fromObject and
     * fromProtobuf may swap in a different Properties object rather than filling this one.
     */
    private Properties properties = new Properties();

    /**
     * Returns the class's serialVersionUID, so the remote id and the Java serialization id are one
     * value and change together.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * @return the license
     */
    public CPLicense getLicense() {
        return license;
    }

    /**
     * @param license the license to set
     */
    public void setLicense(CPLicense license) {
        this.license = license;
    }

    /**
     * @return the data key
     */
    public DataKey getDataKey() {
        return dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    /**
     * @param lDataKey the data key to set
     * @param lSecureDataKey the secure data key to set
     */
    public void setBackupKeys(DataKey lDataKey, SecureDataKey lSecureDataKey) {
        this.dataKey = lDataKey;
        this.secureDataKey = lSecureDataKey;
    }

    /**
     * @param key
     *            the login key to set
     */
    public void setLoginKey(DataKey key) {
        this.loginKey = key;
    }

    /**
     * @return the login key
     */
    public DataKey getLoginKey() {
        return loginKey;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPassword() {
        return password;
    }

    public byte[] getPasswordSalt() {
        return passwordSalt;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordSalt(byte[] salt) {
        this.passwordSalt = salt;
    }

    /**
     * Properties.getProperty falls back to the map's defaults and returns null for a missing key
     * or a non-String value.
     */
    public String getProperty(final String key) {
        return properties.getProperty(key);
    }

    public String getProperty(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(final String name, final String value) {
        properties.setProperty(name, value);
    }

    /**
     * Returns the live map, not a copy, so edits through it change this message and what
     * toProtobuf sends.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Clears and then copies entries into the existing map, so a caller holding the object from
     * getProperties sees the new contents; only direct entries are copied, not the argument's
     * defaults, and a null argument throws only after the clear has already emptied the map.
     */
    public void setProperties(final Properties properties) {
        this.properties.clear();
        this.properties.putAll(properties);
    }

    public Long getConfigDate() {
        return configDate;
    }

    public void setConfigDate(Long configDate) {
        this.configDate = configDate;
    }

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public void setSocial(CPCSocialNetworkChangedMessage social) {
        this.social = social;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return social;
    }

    public void setAuthDate(long authDate) {
        this.authDate = authDate;
    }

    public long getAuthDate() {
        return authDate;
    }

    public void setNewGuid(Long newGuid) {
        this.newGuid = newGuid;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    public void setShowReassignIdentityAlert(boolean showReassignIdentityAlert) {
        this.showReassignIdentityAlert = showReassignIdentityAlert;
    }

    public boolean isShowReassignIdentityAlert() {
        return showReassignIdentityAlert;
    }

    public void setShowDuplicateIdentityAlert(boolean showDuplicateIdentityAlert) {
        this.showDuplicateIdentityAlert = showDuplicateIdentityAlert;
    }

    public boolean isShowDuplicateIdentityAlert() {
        return showDuplicateIdentityAlert;
    }

    /**
     * Stores "true" or "false" under the key cpc.showWelcomeAlert, so the flag goes wherever the
     * property map goes, including the protobuf properties list, and is lost if setProperties
     * installs entries without that key.
     */
    public void setShowWelcomeAlert(boolean showDuplicateIdentityAlert) {
        setProperty("cpc.showWelcomeAlert", new Boolean(showDuplicateIdentityAlert).toString());
    }

    /**
     * A value accepted by LangUtils.hasValue is parsed with Boolean's String constructor, which
     * yields true only for "true" in any letter case, so "TRUE" gives true and "yes" or "1" give
     * false; any other value gives false.
     */
    public boolean isShowWelcomeAlert() {
        String propertyValue = getProperty("cpc.showWelcomeAlert");
        if (LangUtils.hasValue(propertyValue)) {
            Boolean b = new Boolean(propertyValue);
            return b;
        } else {
            return false;
        }
    }

    /**
     * Makes this message a shallow copy of another CPCLoginResponseMessage after the superclass
     * copies its part; any other argument type throws ClassCastException. The keys, license, salt
     * array and property map become shared references, so a later setProperty on either object
     * shows in both.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCLoginResponseMessage msg = (CPCLoginResponseMessage) o;
        this.license = msg.license;
        this.dataKey = msg.dataKey;
        this.secureDataKey = msg.secureDataKey;
        this.loginKey = msg.loginKey;
        this.reauthorizeInterval = msg.reauthorizeInterval;
        this.userId = msg.userId;
        this.orgName = msg.orgName;
        this.properties = msg.properties;
        this.password = msg.password;
        this.passwordSalt = msg.passwordSalt;
        this.social = msg.social;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
        this.authDate = msg.authDate;
        this.newGuid = msg.newGuid;
        this.showReassignIdentityAlert = msg.showReassignIdentityAlert;
        this.showDuplicateIdentityAlert = msg.showDuplicateIdentityAlert;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Builds the detailed form only for a successful response; a failure falls back to the
     * superclass text, which lists the errors. The password appears only as passwordExists and the
     * config XML only as hasConfigXml. Null keys, a null newGuid and false alert flags are left
     * out, and includeSocial decides whether the social message is appended.
     */
    public String toString(boolean includeSocial) {
        if (isSuccess()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.getClass().getSimpleName());
            // The number after "@" is this class's field-based hashCode, so two equal messages
            // print the same id and the id changes whenever a field changes.
            buffer.append("@").append(hashCode());
            buffer.append("[ ");
            buffer.append("authDate=").append(authDate);
            buffer.append(", userId=").append(userId);
            buffer.append(", license=").append(license);

            if (loginKey != null) {
                buffer.append(", loginKey=" + loginKey.toString());
            }
            if (dataKey != null) {
                buffer.append(", dataKey=" + dataKey.toString());
            }
            if (secureDataKey != null) {
                buffer.append(", secureDataKey=" + secureDataKey.toString());
            }
            buffer.append(", orgName=").append(orgName);
            buffer.append(", passwordExists=").append(LangUtils.hasValue(password));
            buffer.append(", reauthorizeInterval=").append(reauthorizeInterval);
            if (newGuid != null) {
                buffer.append(", newGuid=").append(newGuid);
            }
            if (showReassignIdentityAlert) {
                buffer.append(", showReassignIdentityAlert");
            }
            if (showDuplicateIdentityAlert) {
                buffer.append(", showDuplicateIdentityAlert");
            }
            buffer.append(", configDate=").append(configDate);
            buffer.append(", hasConfigXml=").append(configXml != null);
            if (includeSocial) {
                buffer.append(", social=").append(social);
            }
            // The superclass description is appended last, nested inside these brackets.
            buffer.append(", super=" + super.toString());
            buffer.append(" ]");

            return buffer.toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Mixes every field that equals compares, using multiplier 31, so equal messages hash alike;
     * superclass state is left out. Longs are folded by XOR of their high and low halves, e.g.
     * authDate 4294967301 (2^32 + 5) becomes 5 ^ 1 = 4, and booleans add 1231 or 1237. Since every
     * field is mutable, a message must not be changed while it is a key in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (authDate ^ (authDate >>> 32));
        result = prime * result + ((configDate == null) ? 0 : configDate.hashCode());
        result = prime * result + ((configXml == null) ? 0 : configXml.hashCode());
        result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
        result = prime * result + ((license == null) ? 0 : license.hashCode());
        result = prime * result + ((loginKey == null) ? 0 : loginKey.hashCode());
        result = prime * result + ((newGuid == null) ? 0 : newGuid.hashCode());
        result = prime * result + ((orgName == null) ? 0 : orgName.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        // Hashes the salt by content, so two separate arrays with the same bytes give the same
        // value, matching Arrays.equals in equals.
        result = prime * result + Arrays.hashCode(passwordSalt);
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());
        result = prime * result + (int) (reauthorizeInterval ^ (reauthorizeInterval >>> 32));
        result = prime * result + ((secureDataKey == null) ? 0 : secureDataKey.hashCode());
        result = prime * result + (showDuplicateIdentityAlert ? 1231 : 1237);
        result = prime * result + (showReassignIdentityAlert ? 1231 : 1237);
        result = prime * result + ((social == null) ? 0 : social.hashCode());
        result = prime * result + userId;
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain one;
     * compares the same fields hashCode uses and ignores superclass state.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CPCLoginResponseMessage other = (CPCLoginResponseMessage) obj;
        if (authDate != other.authDate)
            return false;
        if (configDate == null) {
            if (other.configDate != null)
                return false;
        } else if (!configDate.equals(other.configDate))
            return false;
        if (configXml == null) {
            if (other.configXml != null)
                return false;
        } else if (!configXml.equals(other.configXml))
            return false;
        if (dataKey == null) {
            if (other.dataKey != null)
                return false;
        } else if (!dataKey.equals(other.dataKey))
            return false;
        if (license == null) {
            if (other.license != null)
                return false;
        } else if (!license.equals(other.license))
            return false;
        if (loginKey == null) {
            if (other.loginKey != null)
                return false;
        } else if (!loginKey.equals(other.loginKey))
            return false;
        if (newGuid == null) {
            if (other.newGuid != null)
                return false;
        } else if (!newGuid.equals(other.newGuid))
            return false;
        if (orgName == null) {
            if (other.orgName != null)
                return false;
        } else if (!orgName.equals(other.orgName))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        // Compares salt bytes by content; two null salts count as equal.
        if (!Arrays.equals(passwordSalt, other.passwordSalt))
            return false;
        if (properties == null) {
            if (other.properties != null)
                return false;
        } else if (!properties.equals(other.properties))
            return false;
        if (reauthorizeInterval != other.reauthorizeInterval)
            return false;
        if (secureDataKey == null) {
            if (other.secureDataKey != null)
                return false;
        } else if (!secureDataKey.equals(other.secureDataKey))
            return false;
        if (showDuplicateIdentityAlert != other.showDuplicateIdentityAlert)
            return false;
        if (showReassignIdentityAlert != other.showReassignIdentityAlert)
            return false;
        if (social == null) {
            if (other.social != null)
                return false;
        } else if (!social.equals(other.social))
            return false;
        if (userId != other.userId)
            return false;
        return true;
    }

    /**
     * Writes the superclass state into peerResponse first, then each object field only when
     * non-null, while reauthorizeInterval, userId, authDate and both alert flags are always
     * written. Each key is sent as the bytes from its array(), copied into a ByteString.
     */
    @Override
    public Message toProtobuf() {
        CommonMessages.CPCLoginResponseMessage.Builder builder = CommonMessages.CPCLoginResponseMessage.newBuilder();

        // Superclass serialization
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());

        // Tag data
        if (this.license != null) {
            // The license converts itself; the cast throws ClassCastException if that returns a
            // different message type.
            builder.setLicense((UtilsMessages.License) this.license.toProtobuf());
        }

        if (this.loginKey != null) {
            builder.setLoginKey(ByteString.copyFrom(this.loginKey.array()));
        }

        if (this.dataKey != null) {
            builder.setDataKey(ByteString.copyFrom(this.dataKey.array()));
        }

        if (this.secureDataKey != null) {
            builder.setSecureDataKey(ByteString.copyFrom(this.secureDataKey.array()));
        }

        if (this.password != null) {
            builder.setPassword(this.password);
        }

        if (this.passwordSalt != null) {
            builder.setPasswordSalt(ByteString.copyFrom(this.passwordSalt));
        }

        builder.setReauthorizeInterval(this.reauthorizeInterval);

        builder.setUserId(this.userId);

        if (this.orgName != null) {
            builder.setOrgName(this.orgName);
        }

        if (this.social != null) {
            builder.setSocialNetworkChangedMessage((CommonMessages.CPCSocialNetworkChangedMessage) this.social.toProtobuf());
        }

        if (this.configDate != null) {
            builder.setConfigDate(this.configDate.longValue());
        }

        if (this.configXml != null) {
            builder.setConfigXml(this.configXml);
        }

        builder.setAuthDate(this.authDate);

        if (this.newGuid != null) {
            builder.setNewGuid(this.newGuid);
        }

        builder.setShowReassignIdentityAlert(this.showReassignIdentityAlert);
        builder.setShowDuplicateIdentityAlert(this.showDuplicateIdentityAlert);

        // Properties go out as a repeated key/value list with values encoded as UTF-8 bytes;
        // propertyNames also walks the map's defaults, so default entries are sent as ordinary
        // pairs, in the map's enumeration order rather than insertion order.
        if (this.properties != null) {
            // Add each property to builder
            for (final Object key : Collections.list(properties.propertyNames())) {
                final UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(this.properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }

        // Checked only when assertions are enabled; otherwise build() itself throws if a required
        // field is missing.
        assert builder.isInitialized();
        return builder.build();
    }

    /**
     * Rejects null or any other message type with ProtoException, then overwrites only the fields
     * present in the message. Absent fields keep their current values, so a fresh instance keeps
     * the one-day reauthorizeInterval and an empty property map, while a reused instance can keep
     * values from an earlier message.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCLoginResponseMessage)) {
            // Throw a deserialize error, bad message type
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.CPCLoginResponseMessage msg = (CommonMessages.CPCLoginResponseMessage) message;

        // Superclass deserialization
        if (msg.hasPeerResponse()) {
            // Without a nested peer response the superclass part stays as it was.
            super.fromProtobuf(msg.getPeerResponse());
        }

        if (msg.hasLicense()) {
            // Builds a fresh license rather than updating the old one, so a license shared with
            // another message through fromObject is left untouched.
            this.license = new CPLicense();
            this.license.fromProtobuf(msg.getLicense());
        }

        if (msg.hasLoginKey()) {
            // Each key is rebuilt from the received bytes through its byte-array constructor.
            this.loginKey = new DataKey((msg.getLoginKey().toByteArray()));
        }

        if (msg.hasDataKey()) {
            this.dataKey = new DataKey((msg.getDataKey().toByteArray()));
        }

        if (msg.hasSecureDataKey()) {
            this.secureDataKey = new SecureDataKey((msg.getSecureDataKey().toByteArray()));
        }

        if (msg.hasPassword()) {
            this.password = msg.getPassword();
        }

        if (msg.hasPasswordSalt()) {
            this.passwordSalt = msg.getPasswordSalt().toByteArray();
        }

        if (msg.hasReauthorizeInterval()) {
            this.reauthorizeInterval = msg.getReauthorizeInterval();
        }

        if (msg.hasUserId()) {
            this.userId = msg.getUserId();
        }

        if (msg.hasOrgName()) {
            this.orgName = msg.getOrgName();
        }

        if (msg.hasSocialNetworkChangedMessage()) {
            CPCSocialNetworkChangedMessage s = new CPCSocialNetworkChangedMessage();
            s.fromProtobuf(msg.getSocialNetworkChangedMessage());
            this.social = s;
        }

        if (msg.hasConfigDate()) {
            this.configDate = new Long(msg.getConfigDate());
        }

        if (msg.hasConfigXml()) {
            this.configXml = msg.getConfigXml();
        }

        if (msg.hasAuthDate()) {
            this.authDate = msg.getAuthDate();
        }

        if (msg.hasNewGuid()) {
            this.newGuid = new Long(msg.getNewGuid());
        }

        if (msg.hasShowReassignIdentityAlert()) {
            this.showReassignIdentityAlert = msg.getShowReassignIdentityAlert();
        }

        if (msg.hasShowDuplicateIdentityAlert()) {
            this.showDuplicateIdentityAlert = msg.getShowDuplicateIdentityAlert();
        }

        // Replaces the map only when at least one pair arrives; with zero pairs the existing map,
        // possibly shared through fromObject, is kept. Values are decoded from UTF-8, mirroring
        // toProtobuf, and a repeated key keeps its last value.
        if (msg.getPropertiesCount() > 0) {
            this.properties = new Properties();
            for (final UtilsMessages.KeyValuePair kvPair : msg.getPropertiesList()) {
                this.properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }

        return;
    }

}
