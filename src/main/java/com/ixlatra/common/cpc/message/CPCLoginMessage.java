/*
 * Carries a client's login or registration request, with identity, credentials, machine details,
 * key material and sync dates, and turns it to and from a protobuf CommonMessages.CPCLoginMessage.
 * One constructor builds a registration request carrying a password. The other builds a key-based
 * login request carrying a login key. fromObject copies every wire field from another instance,
 * toString gives a log line, and equals and hashCode compare every field except the deprecated
 * proClient flag and the transient LDAP result. toProtobuf writes only non-null fields, and
 * fromProtobuf reads optional fields only when present.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.ComputerType;
import com.ixlatra.common.OrgType;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.Collections;
import java.util.Properties;

/**
 * Sent as a request message and serialised two ways: Java serialisation, keyed by
 * serialVersionUID, and the protobuf mapping below.
 */
public class CPCLoginMessage extends CPCRequestMessage implements ISecureMessage, IProtobufSerializable {
    private static final long serialVersionUID = -4175573412081964802L;

    /**
     * Both constructors assert this is positive, but fromProtobuf accepts any value the wire
     * carries.
     */
    private long guid;
    private String username;
    private String password;
    /**
     * Set only by the login constructor, fromObject or fromProtobuf; its presence with no password
     * is what marks an automatic key login.
     */
    private DataKey loginKey;
    private boolean register;
    private String registrationKey;
    private String appCode;
    private String computerName;
    private String address;
    private int port;
    private String firstName;
    private String lastName;
    /**
     * Neither constructor fills this, so it is null unless setProperties, fromObject or
     * fromProtobuf supplies it.
     */
    private Properties properties;
    /**
     * Both constructors derive this from orgType, true only for ENTERPRISE; it is not written by
     * toProtobuf, so a deserialised message keeps the default false.
     */
    @Deprecated
    private boolean proClient; // Deprecated, see orgType
    private OrgType orgType;
    private ComputerType computerType;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private MD5Value dataKeyChecksum;
    private X509PublicKey transportPublicKey;
    /**
     * A boxed Long so that null means no authentication date; the registration constructor sets it
     * to null explicitly.
     */
    private Long authDate;
    private String productVersion;
    private Long configDate;
    private Long socialNetworkDate;

    /**
     * Transient, and also left out of equals, hashCode, fromObject and the protobuf mapping, so it
     * lives only on the instance it was set on.
     */
    private transient Object ldapLookupResult;

    public CPCLoginMessage() {
        super();
    }
    
    /**
     * For registration, password required but not login key.
     */
    public CPCLoginMessage(String inUsername, String inPassword, long inGuid, String inAppCode, boolean inRegister,
            String inFirstName, String inLastName, String inRegistrationKey, String inComputerName, String inAddress,
            int inPort, OrgType inOrgType, ComputerType computerType, DataKey inDataKey,
            SecureDataKey inSecureDataKey, MD5Value inDataKeyChecksum, String pVersion, Long cDate, Long socialDate) {
        super();
        // These checks run only when the JVM has assertions enabled; otherwise a zero guid or
        // empty username passes through unchecked.
        assert inGuid > 0;
        assert LangUtils.hasValue(inUsername);
        assert LangUtils.hasValue(inPassword);
        assert inOrgType != null;
        guid = inGuid;
        username = inUsername;
        password = inPassword;
        appCode = inAppCode;
        register = inRegister;
        registrationKey = inRegistrationKey;
        computerName = inComputerName;
        address = inAddress;
        port = inPort;
        firstName = inFirstName;
        lastName = inLastName;
        // The deprecated flag is kept in step with orgType here, so a caller reading isProClient
        // sees the same answer as orgType == ENTERPRISE.
        proClient = (inOrgType == OrgType.ENTERPRISE);
        orgType = inOrgType;
        this.computerType = computerType;
        dataKey = inDataKey;
        secureDataKey = inSecureDataKey;
        dataKeyChecksum = inDataKeyChecksum;
        // The registration path sends no auth date, and loginKey, transportPublicKey and
        // properties stay null as well.
        authDate = null;
        productVersion = pVersion;
        this.configDate = cDate;
        this.socialNetworkDate = socialDate;
    }

    /**
     * For login, login key required but not password.
     */
    public CPCLoginMessage(String inUsername, DataKey inLoginKey, long inGuid, String inAppCode, String inComputerName,
            String inAddress, int inPort, OrgType inOrgType, ComputerType inComputerType,
            MD5Value inDataKeyChecksum, Long inAuthDate, String pVersion, Long cDate, Long socialDate) {
        super();
        // The login key must be non-null and non-empty, while password, register, names and
        // registration key are left at their defaults: null, false, null.
        assert inGuid > 0;
        assert LangUtils.hasValue(inUsername);
        assert inLoginKey != null && inLoginKey.length() > 0;
        assert inOrgType != null;
        guid = inGuid;
        username = inUsername;
        loginKey = inLoginKey;
        appCode = inAppCode;
        computerName = inComputerName;
        address = inAddress;
        port = inPort;
        proClient = (inOrgType == OrgType.ENTERPRISE);
        orgType = inOrgType;
        computerType = inComputerType;
        // The login path never carries key material, only its checksum, so both keys are forced to
        // null.
        dataKey = null;
        secureDataKey = null;
        dataKeyChecksum = inDataKeyChecksum;
        authDate = inAuthDate;
        productVersion = pVersion;
        this.configDate = cDate;
        this.socialNetworkDate = socialDate;
    }

    /**
     * Returns the serialVersionUID constant, so every instance of this class reports the same
     * remote id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * All three tests must hold: no usable password, not a registration, and a login key present.
     * A message from the login constructor passes, because password is null, register is false and
     * loginKey is asserted non-null. One from the registration constructor fails on its asserted
     * password.
     */
    public boolean isAutoLoginViaSecurityKey() {
        return !LangUtils.hasValue(password) && !isRegister() && getLoginKey() != null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public DataKey getLoginKey() {
        return loginKey;
    }

    public String getAppCode() {
        return appCode;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public long getGuid() {
        return guid;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Stores the caller's object by reference, so later changes to it show up in equals, hashCode
     * and toProtobuf.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Deprecated
    public boolean isProClient() {
        return proClient;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public ComputerType getComputerType() {
        return computerType;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    public Object getLdapLookupResult() {
        return ldapLookupResult;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    /**
     * Set by server-side code after the message arrives; nothing in this class reads it.
     */
    public void setLdapLookupResult(Object inLdapLookupResult) {
        ldapLookupResult = inLdapLookupResult;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    /**
     * Neither constructor sets this key, so it reaches the wire only if it is set here first.
     */
    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public Long getAuthDate() {
        return authDate;
    }
    
    public String getProductVersion() {
        return productVersion;
    }

    public Long getConfigDate() {
        return configDate;
    }

    public Long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    /**
     * Copies every field except ldapLookupResult. Objects such as properties and the keys are
     * assigned by reference, so both instances then share them.
     */
    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException if handed anything other than a CPCLoginMessage.
        final CPCLoginMessage o2 = (CPCLoginMessage) o;
        guid = o2.guid;
        username = o2.username;
        password = o2.password;
        appCode = o2.appCode;
        register = o2.register;
        registrationKey = o2.registrationKey;
        computerName = o2.computerName;
        address = o2.address;
        port = o2.port;
        firstName = o2.firstName;
        lastName = o2.lastName;
        loginKey = o2.loginKey;
        properties = o2.properties;
        proClient = o2.proClient;
        orgType = o2.orgType;
        computerType = o2.computerType;
        dataKey = o2.dataKey;
        secureDataKey = o2.secureDataKey;
        dataKeyChecksum = o2.dataKeyChecksum;
        transportPublicKey = o2.transportPublicKey;
        authDate = o2.authDate;
        productVersion = o2.productVersion;
        configDate = o2.configDate;
        socialNetworkDate = o2.socialNetworkDate;
    }

    /**
     * Produces one log line whose content depends on which kind of request this is. A login
     * message with guid 7 and port 443 reads, in part, "guid=7, ... loginKey=...,
     * address=host:443".
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(guid);
        buffer.append(", productVersion=").append(productVersion);
        if (authDate != null) {
            buffer.append(", authDate=").append(authDate);
        }
        buffer.append(", username=").append(username);
        // The password branch prints only whether a password is present, a true or false, together
        // with the registration fields. The key branch prints the login key instead.
        if (LangUtils.hasValue(password)) {
            buffer.append(", password=").append(LangUtils.hasValue(password));
            buffer.append(", register=").append(register);
            buffer.append(", registrationKey=").append(registrationKey);
        } else {
            buffer.append(", loginKey=").append(loginKey);
        }
        buffer.append(", orgType=").append(orgType);
        buffer.append(", computerType=").append(computerType);
        buffer.append(", address=").append(address).append(":").append(port);
        buffer.append(", computerName = ").append(computerName);
        // The checksum is printed as hex and skipped when null, since asHex would need an instance
        // to call.
        if (dataKeyChecksum != null) {
            buffer.append(", dataKeyChecksum = ").append(dataKeyChecksum.asHex());
        }
        buffer.append(", configDate=").append(configDate);
        buffer.append(", socialNetworkDate=").append(socialNetworkDate);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Uses the usual prime-31 fold over the same fields equals compares, so equal messages always
     * hash alike. proClient and ldapLookupResult are excluded from both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((appCode == null) ? 0 : appCode.hashCode());
        result = prime * result + ((authDate == null) ? 0 : authDate.hashCode());
        result = prime * result + ((computerName == null) ? 0 : computerName.hashCode());
        result = prime * result + ((configDate == null) ? 0 : configDate.hashCode());
        result = prime * result + ((socialNetworkDate == null) ? 0 : socialNetworkDate.hashCode());
        result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
        result = prime * result + ((dataKeyChecksum == null) ? 0 : dataKeyChecksum.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        // Folds the 64-bit guid into an int by XOR-ing its halves; for example guid 4294967297,
        // which is 2^32 + 1, gives 1 XOR 1 = 0.
        result = prime * result + (int) (guid ^ (guid >>> 32));
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((loginKey == null) ? 0 : loginKey.hashCode());
        result = prime * result + ((orgType == null) ? 0 : orgType.hashCode());
        result = prime * result + ((computerType == null) ? 0 : computerType.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + port;
        result = prime * result + ((productVersion == null) ? 0 : productVersion.hashCode());
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (register ? 1231 : 1237);
        result = prime * result + ((registrationKey == null) ? 0 : registrationKey.hashCode());
        result = prime * result + ((secureDataKey == null) ? 0 : secureDataKey.hashCode());
        result = prime * result + ((transportPublicKey == null) ? 0 : transportPublicKey.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // CPCLoginMessage and the relation stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CPCLoginMessage other = (CPCLoginMessage) obj;
        if (address == null) {
            if (other.address != null) {
                return false;
            }
        } else if (!address.equals(other.address)) {
            return false;
        }
        if (appCode == null) {
            if (other.appCode != null) {
                return false;
            }
        } else if (!appCode.equals(other.appCode)) {
            return false;
        }
        if (authDate == null) {
            if (other.authDate != null) {
                return false;
            }
        } else if (!authDate.equals(other.authDate)) {
            return false;
        }
        if (computerName == null) {
            if (other.computerName != null) {
                return false;
            }
        } else if (!computerName.equals(other.computerName)) {
            return false;
        }
        if (configDate == null) {
            if (other.configDate != null) {
                return false;
            }
        } else if (!configDate.equals(other.configDate)) {
            return false;
        }
        if (socialNetworkDate == null) {
            if (other.socialNetworkDate != null) {
                return false;
            }
        } else if (!socialNetworkDate.equals(other.socialNetworkDate)) {
            return false;
        }
        if (dataKey == null) {
            if (other.dataKey != null) {
                return false;
            }
        } else if (!dataKey.equals(other.dataKey)) {
            return false;
        }
        if (dataKeyChecksum == null) {
            if (other.dataKeyChecksum != null) {
                return false;
            }
        } else if (!dataKeyChecksum.equals(other.dataKeyChecksum)) {
            return false;
        }
        if (firstName == null) {
            if (other.firstName != null) {
                return false;
            }
        } else if (!firstName.equals(other.firstName)) {
            return false;
        }
        if (guid != other.guid) {
            return false;
        }
        if (lastName == null) {
            if (other.lastName != null) {
                return false;
            }
        } else if (!lastName.equals(other.lastName)) {
            return false;
        }
        if (loginKey == null) {
            if (other.loginKey != null) {
                return false;
            }
        } else if (!loginKey.equals(other.loginKey)) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough here.
        if (orgType != other.orgType) {
            return false;
        }
        if (computerType != other.computerType) {
            return false;
        }
        if (password == null) {
            if (other.password != null) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (port != other.port) {
            return false;
        }
        if (productVersion == null) {
            if (other.productVersion != null) {
                return false;
            }
        } else if (!productVersion.equals(other.productVersion)) {
            return false;
        }
        if (properties == null) {
            if (other.properties != null) {
                return false;
            }
        } else if (!properties.equals(other.properties)) {
            return false;
        }
        if (register != other.register) {
            return false;
        }
        if (registrationKey == null) {
            if (other.registrationKey != null) {
                return false;
            }
        } else if (!registrationKey.equals(other.registrationKey)) {
            return false;
        }
        if (secureDataKey == null) {
            if (other.secureDataKey != null) {
                return false;
            }
        } else if (!secureDataKey.equals(other.secureDataKey)) {
            return false;
        }
        if (transportPublicKey == null) {
            if (other.transportPublicKey != null) {
                return false;
            }
        } else if (!transportPublicKey.equals(other.transportPublicKey)) {
            return false;
        }
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        return true;
    }

    /**
     * Null fields are simply not set, which leaves them absent on the wire. guid, shouldRegister
     * and port are primitives and are always written.
     */
    @Override
    public Message toProtobuf() {
        CommonMessages.CPCLoginMessage.Builder builder = CommonMessages.CPCLoginMessage.newBuilder();
        builder.setGuid(guid);
        if (username != null) {
            builder.setUsername(username);
        }
        if (password != null) {
            builder.setPassword(password);
        }
        // Keys and checksums are copied into ByteStrings, so later changes to their backing arrays
        // do not alter the built message.
        if (loginKey != null) {
            builder.setLoginKey(ByteString.copyFrom(loginKey.array()));
        }

        builder.setShouldRegister(register);
        if (registrationKey != null) {
            builder.setRegistrationKey(registrationKey);
        }
        if (appCode != null) {
            builder.setAppCode(appCode);
        }
        if (computerName != null) {
            builder.setComputerName(computerName);
        }
        if (address != null) {
            builder.setAddress(address);
        }
        builder.setPort(port);
        if (firstName != null) {
            builder.setFirstName(firstName);
        }
        if (lastName != null) {
            builder.setLastName(lastName);
        }

        if (properties != null) {
            // propertyNames also lists keys from the Properties defaults table, so inherited
            // entries are sent too. It throws ClassCastException if any key is not a String.
            for (final Object key : Collections.list(properties.propertyNames())) {
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                // Each value is sent as UTF-8 bytes inside a generic key/value pair. fromProtobuf
                // decodes it the same way, so text round-trips unchanged.
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        if (orgType != null) {
            // Enums cross between Java and protobuf by constant name; valueOf throws
            // IllegalArgumentException if the protobuf enum has no constant with that name.
            builder.setOrgType(CommonMessages.OrgType.valueOf(orgType.name()));
        }
        if (computerType != null) {
            builder.setComputerType(CommonMessages.ComputerType.valueOf(computerType.name()));
        }
        if (dataKey != null) {
            builder.setDataKey(ByteString.copyFrom(dataKey.array()));
        }
        if (secureDataKey != null) {
            builder.setSecureDataKey(ByteString.copyFrom(secureDataKey.array()));
        }
        if (dataKeyChecksum != null) {
            builder.setDataKeyChecksum(ByteString.copyFrom(dataKeyChecksum.array()));
        }
        
        if (transportPublicKey != null) {
            builder.setTransportPublicKey(ByteString.copyFrom(transportPublicKey.array()));
        }
        if (authDate != null) {
            builder.setAuthDate(authDate);
        }
        if (productVersion != null) {
            builder.setProductVersion(productVersion);
        }
        if (configDate != null) {
            builder.setConfigDate(configDate);
        }
        if (socialNetworkDate != null) {
            builder.setSocialNetworkDate(socialNetworkDate);
        }

        // Checked only with assertions enabled; build() itself still throws if a required protobuf
        // field was left unset.
        assert (builder.isInitialized());
        return builder.build();

    }

    /**
     * Overwrites fields on this instance. Optional fields guarded by has-checks keep their
     * previous value when absent, which for a freshly constructed instance is null.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and any other message type with ProtoException rather than a
        // ClassCastException.
        if (message != null && message instanceof CommonMessages.CPCLoginMessage) {

            CommonMessages.CPCLoginMessage incomingMessage = (CommonMessages.CPCLoginMessage) message;

            guid = incomingMessage.getGuid();
            // String fields are read without has-checks, so an unset one becomes the protobuf
            // default rather than null. isAutoLoginViaSecurityKey relies on LangUtils.hasValue,
            // not a null check, to see a missing password.
            username = incomingMessage.getUsername();
            password = incomingMessage.getPassword();

            // The login key is rebuilt only when present, so a registration message leaves
            // loginKey as it was.
            if (incomingMessage.hasLoginKey()) {
                loginKey = new DataKey(incomingMessage.getLoginKey().toByteArray());
            }
            register = incomingMessage.getShouldRegister();
            registrationKey = incomingMessage.getRegistrationKey();
            appCode = incomingMessage.getAppCode();
            computerName = incomingMessage.getComputerName();
            address = incomingMessage.getAddress();
            port = incomingMessage.getPort();
            firstName = incomingMessage.getFirstName();
            lastName = incomingMessage.getLastName();

            // Deal with prop messages

            if (incomingMessage.getPropertiesCount() > 0) {
                // A new Properties object is created only if pairs arrived. With none, properties
                // keeps its old value instead of becoming an empty set.
                properties = new Properties();
                for (UtilsMessages.KeyValuePair kvPair : incomingMessage.getPropertiesList()) {
                    properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
                }
            }

            if (incomingMessage.hasOrgType()) {
                // Maps by name, as toProtobuf does, so both enums must keep matching constant
                // names.
                orgType = OrgType.valueOf(incomingMessage.getOrgType().name());
            }
            if (incomingMessage.hasComputerType()) {
                computerType = ComputerType.valueOf(incomingMessage.getComputerType().name());
            }
            if (incomingMessage.hasDataKey()) {
                dataKey = new DataKey(incomingMessage.getDataKey().toByteArray());
            }
            if (incomingMessage.hasSecureDataKey()) {
                secureDataKey = new SecureDataKey(incomingMessage.getSecureDataKey().toByteArray());
            }
            if (incomingMessage.hasDataKeyChecksum()) {
                dataKeyChecksum = new MD5Value(incomingMessage.getDataKeyChecksum().toByteArray());
            }
            if (incomingMessage.hasTransportPublicKey()) {
                transportPublicKey = new X509PublicKey(incomingMessage.getTransportPublicKey().toByteArray());
            }
            if (incomingMessage.hasAuthDate()) {
                authDate = incomingMessage.getAuthDate();
            }
            // Read unconditionally like the other strings, unlike the three date fields below.
            productVersion = incomingMessage.getProductVersion();

            // configDate, socialNetworkDate and authDate are read only when present, so an unset
            // value stays null instead of becoming 0.
            if (incomingMessage.hasConfigDate()) {
                configDate = incomingMessage.getConfigDate();
            }
            if (incomingMessage.hasSocialNetworkDate()) {
                socialNetworkDate = incomingMessage.getSocialNetworkDate();
            }
        } else {
            // The class name is put in the message so the failing type can be identified from
            // logs.
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + ". The incoming protobuf message is invalid.");
        }

    }

}
