/*
 * Holds a long version plus a Properties map of string settings, and converts them to and from two
 * wire forms: Java object serialization through toBytes and fromBytes, and a protobuf message
 * through toProtobuf and fromProtobuf. fromBytes reads through a stream that accepts only the
 * Properties and Hashtable classes. getMinimumVersion derives its answer from the stored
 * properties, so it reflects whichever decoder last set or replaced them.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Version message between CPC Client and Server.
 */
public class CPCVersionMessage2 extends PeerMessage implements ICPCMessage, ISecureMessage, IVersionMessage,
    IProtobufSerializable {

    /**
     * Also returned by getRemoteId, so the serialization identifier doubles as this message type's
     * remote id.
     */
    private static final long serialVersionUID = -8411545339692804744L;

    private static final Logger log = LoggerFactory.getLogger(CPCVersionMessage2.class.getName());

    /**
     * Key names for entries in the properties map; setProperty accepts any key, not only these.
     */
    public interface Property {
        public static final String OS_NAME = "os.name";
        public static final String OS_VERSION = "os.version";
        public static final String OS_ARCH = "os.arch";
        public static final String JAVA_VERSION = "java.version";
        public static final String TIMEZONE = "timezone";

    }

    private long version;
    /**
     * Starts empty rather than null, so getMinimumVersion and toBytes work on a newly constructed
     * message.
     */
    private Properties properties = new Properties();

    public CPCVersionMessage2() {
    }

    public CPCVersionMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Reads the "minimumVersion" property and falls back to this message's version; version 5 with
     * no such property gives 5. A non-numeric value throws NumberFormatException.
     */
    public long getMinimumVersion() {
        String s = getProperties().getProperty("minimumVersion", "" + getVersion());
        return Long.parseLong(s);
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
            // The long is written before the object, and fromBytes reads them in the same order;
            // reordering either side breaks decoding.
            serOut.writeLong(version);
            serOut.writeObject(properties);
            // Closing flushes the BufferedOutputStream into bos, so reading bos before close could
            // return truncated bytes.
            serOut.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ". e=" + e.getMessage(), e, new Object[] { this });
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            // Hashtable must be allowed as well, because resolveClass is also called for the
            // superclass descriptor of a serialized Properties.
            ObjectInputStream serIn = createObjectInputStream(new BufferedInputStream(bis), Properties.class,
                Hashtable.class);
            // Fields are assigned as they are read, so a failure after readLong leaves the new
            // version alongside the old properties.
            version = serIn.readLong();
            properties = (Properties) serIn.readObject();
            serIn.close();
        } catch (Throwable e) {
            log.warn("Unable to deserialize CPCVersionMessage " + LangUtils.getClassShortName(getClass()) + ", likely an old client. e=" + e.getMessage());
        }
    }

    /**
     * Returns a stream whose resolveClass rejects any class name not in allowed with
     * InvalidClassException before the class is resolved.
     */
    private static ObjectInputStream createObjectInputStream(InputStream in, Class<?>... allowed) throws IOException {
        // Matching is by fully qualified name, such as java.util.Properties, which is the form
        // ObjectStreamClass.getName reports.
        final Set<String> names = new HashSet<String>();
        for (Class<?> c : allowed) {
            names.add(c.getName());
        }
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!names.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in version message");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Each property, including defaults reached through propertyNames, becomes a key/value pair
     * whose value is encoded as UTF-8. An empty set writes no pairs.
     */
    public com.google.protobuf.Message toProtobuf() {
        CommonMessages.CPCVersionMessage2.Builder builder = CommonMessages.CPCVersionMessage2.newBuilder();
        builder.setVersion(version);
        if (properties != null) {
            // Collections.list copies the enumeration into a list before the loop runs.
            for (Object key : Collections.list(properties.propertyNames())) {
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        // This check runs only when assertions are enabled.
        assert builder.isInitialized();
        return builder.build();
    }

    /**
     * A missing version leaves the current one. Zero incoming pairs keep the existing properties
     * instead of clearing them; otherwise the properties are replaced.
     */
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // A message of the wrong type is turned into a ProtoException here rather than failing
        // with ClassCastException at the cast below.
        if (message == null || !(message instanceof CommonMessages.CPCVersionMessage2)) {
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
                + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.CPCVersionMessage2 incomingVersion = (CommonMessages.CPCVersionMessage2) message;

        // hasVersion separates an unset field from an explicit 0, so only a present value
        // overwrites the current version.
        if (incomingVersion.hasVersion()) {
            version = incomingVersion.getVersion();
        }
        if (incomingVersion.getPropertiesCount() > 0) {
            // A fresh Properties drops keys missing from the incoming list; for example, a local
            // minimumVersion disappears if the sender sent other properties without it.
            properties = new Properties();
            for (UtilsMessages.KeyValuePair kvPair : incomingVersion.getPropertiesList()) {
                // Values are decoded as UTF-8, mirroring the encoding used in toProtobuf.
                properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(version);
        // The properties are printed through Hashtable.toString, in the form {key=value, ...}.
        buffer.append(", ").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
