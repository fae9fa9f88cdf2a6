/*
 * Version response message that carries a version number, a patch-required flag, a list of patch
 * files and a set of string properties such as a minimum version and a redirect address. It
 * supports two wire forms. One is Java serialization through toBytes and fromBytes, which write
 * and read the four fields in one fixed order; the other is protobuf through toProtobuf and
 * fromProtobuf. The nested PatchFile describes one patch by version, url, md5 bytes, size and a
 * useMessaging flag, and has its own protobuf mapping, which the outer message calls for each
 * patch. Reading from bytes accepts only a fixed set of classes.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersion;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Version response message between CPC Client and Server, carrying the patches to apply.
 */
public class CPCVersionResponseMessage2 extends PeerMessage implements ICPCSourceMessage, ISecureMessage, IVersionMessage,
                IProtobufSerializable {

    private static final long serialVersionUID = -5795313247234236037L;

    private static final Logger log = LoggerFactory.getLogger(CPCVersionResponseMessage2.class.getName());

    /**
     * One patch entry, Java-serializable for toBytes and protobuf-serializable for toProtobuf, so
     * a new field has to be added to both paths to travel either way.
     */
    public static class PatchFile implements Serializable, IProtobufSerializable {

        private static final long serialVersionUID = 3740304822476639967L;

        private long version;
        private String url;
        private byte[] md5;
        private long size;
        private boolean useMessaging;

        /**
         * Package-private so the outer fromProtobuf can create an empty entry and fill it; fields
         * keep their defaults (0, null, false) until set.
         */
        PatchFile() {
        }

        public PatchFile(long version, String url, byte[] md5, long size, boolean useMessaging) {
            this.version = version;
            this.url = url;
            this.md5 = md5;
            this.size = size;
            this.useMessaging = useMessaging;
        }

        public long getVersion() {
            return version;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns the stored array itself, not a copy, so writes to it change this patch.
         */
        public byte[] getMd5Bytes() {
            return md5;
        }

        public boolean isUseMessaging() {
            return useMessaging;
        }

        @Override
        public String toString() {
            // Prints only the version, formatted by CPVersion.asString; url, md5, size and the
            // flag are left out.
            return CPVersion.asString(version);
        }

        /**
         * Fields absent from the message keep their current values, which on a fresh entry means
         * 0, null or false. A null message or a message of the wrong type throws ProtoException.
         */
        public void fromProtobuf(Message message) throws ProtoException {
            if (message == null || !(message instanceof CommonMessages.PatchFile)) {
                throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
            }
            CommonMessages.PatchFile patchFileMessage = (CommonMessages.PatchFile) message;
            if (patchFileMessage.hasVersion()) {
                version = patchFileMessage.getVersion();
            }
            if (patchFileMessage.hasUrl()) {
                url = patchFileMessage.getUrl();
            }
            if (patchFileMessage.hasMd5()) {
                md5 = patchFileMessage.getMd5().toByteArray();
            }
            if (patchFileMessage.hasSize()) {
                size = patchFileMessage.getSize();
            }
            if (patchFileMessage.hasUseMessaging()) {
                useMessaging = patchFileMessage.getUseMessaging();
            }
        }

        public Message toProtobuf() {
            CommonMessages.PatchFile.Builder builder = CommonMessages.PatchFile.newBuilder();
            builder.setVersion(version);
            // url and md5 are set only when non-null because protobuf builder setters throw
            // NullPointerException on null; the receiving fromProtobuf then sees them as absent
            // and leaves them null.
            if (url != null) {
                builder.setUrl(url);
            }
            if (md5 != null) {
                builder.setMd5(ByteString.copyFrom(md5));
            }
            builder.setSize(size);
            builder.setUseMessaging(useMessaging);
            assert builder.isInitialized();
            return builder.build();
        }
    }

    private long version;
    private boolean patchRequired;
    /**
     * Both collections start empty, never null, so a fresh message serializes with no patches and
     * no properties.
     */
    private List<PatchFile> patches = new ArrayList<PatchFile>();
    private Properties properties = new Properties();

    public CPCVersionResponseMessage2() {
    }

    public CPCVersionResponseMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Reads the minimumVersion property and falls back to the version itself; for example, version
     * 42 with no such property gives "42" and so 42. A non-numeric value throws
     * NumberFormatException.
     */
    public long getMinimumVersion() {
        String s = getProperties().getProperty("minimumVersion", "" + getVersion());
        return Long.parseLong(s);
    }

    public boolean isPatchRequired() {
        return patchRequired;
    }

    public void setPatchRequired(boolean patchRequired) {
        this.patchRequired = patchRequired;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public List<PatchFile> getPatchFiles() {
        return patches;
    }

    public void addPatchFile(PatchFile patch) {
        // The check compares CPVersion.getVersion() with the patch's version and runs
        // only when assertions are enabled.
        assert (CPVersion.getVersion() >= patch.getVersion()) : "Attempt to add a patch newer than the current.";
        patches.add(patch);
    }

    public void setRedirectAddress(String address) {
        // Stored as a property, so the address travels in both the serialized and the protobuf
        // forms without a field of its own.
        setProperty("RedirectAddress", address);
    }

    public String getRedirectAddress() {
        return properties.getProperty("RedirectAddress");
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        try {
            // Writes version, flag, patches and properties in that order; fromBytes reads them
            // back in exactly this order, so the two methods must change together.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
            serOut.writeLong(version);
            serOut.writeBoolean(patchRequired);
            serOut.writeObject(patches);
            serOut.writeObject(properties);
            // Closing flushes the BufferedOutputStream into bos; reading bos before this would
            // miss buffered bytes.
            serOut.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            // Any failure is rethrown as a DebugRuntimeException that carries this message as
            // context.
            throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ". e=" + e.getMessage(), e, new Object[] { this });
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            // Only these classes may appear in the stream: ArrayList for the patch list,
            // PatchFile, byte[] for md5, and Properties with its superclass Hashtable, whose
            // descriptor is read along with it.
            ObjectInputStream serIn = createObjectInputStream(new BufferedInputStream(bis), ArrayList.class,
                PatchFile.class, byte[].class, Properties.class, Hashtable.class);
            version = serIn.readLong();
            patchRequired = serIn.readBoolean();
            // Fields are assigned as they are read, so if a later read fails, the ones already
            // read stay set and the rest keep their earlier values.
            patches = (List<PatchFile>) serIn.readObject();
            properties = (Properties) serIn.readObject();
            serIn.close();
        } catch (Throwable e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether nothing,
            // part or all of the data was read.
            log.warn("Unable to deserialize CPCVersionMessage " + LangUtils.getClassShortName(getClass()) + ", likely an old client. e=" + e.getMessage());
        }
    }

    /**
     * Returns a stream whose resolveClass throws InvalidClassException for any class name not
     * among the allowed ones, before that class is loaded.
     */
    private static ObjectInputStream createObjectInputStream(InputStream in, Class<?>... allowed) throws IOException {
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

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The hash code tells instances apart in logs; patches print through PatchFile.toString,
        // that is, as versions only.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(version);
        buffer.append(", required=").append(patchRequired);
        buffer.append(", patches=").append(patches);
        buffer.append(", properties=").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Scalars absent from the message keep their values. Patches and properties are replaced only
     * when the message has at least one entry, so an empty list leaves the existing ones in place.
     */
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCVersionResponseMessage2)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.CPCVersionResponseMessage2 versionMessage = (CommonMessages.CPCVersionResponseMessage2) message;
        if (versionMessage.hasVersion()) {
            version = versionMessage.getVersion();
        }
        if (versionMessage.hasPatchRequired()) {
            patchRequired = versionMessage.getPatchRequired();
        }
        if (versionMessage.getPatchesCount() > 0) {
            patches = new ArrayList<PatchFile>();
            for (CommonMessages.PatchFile patchFileMessage : versionMessage.getPatchesList()) {
                PatchFile p = new PatchFile();
                p.fromProtobuf(patchFileMessage);
                patches.add(p);
            }
        }
        if (versionMessage.getPropertiesCount() > 0) {
            properties = new Properties();
            for (UtilsMessages.KeyValuePair kvPair : versionMessage.getPropertiesList()) {
                // Each value arrives as bytes and is decoded as UTF-8, the same encoding
                // toProtobuf uses.
                properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }

    public Message toProtobuf() {
        CommonMessages.CPCVersionResponseMessage2.Builder builder = CommonMessages.CPCVersionResponseMessage2.newBuilder();
        builder.setVersion(version);
        builder.setPatchRequired(patchRequired);
        if (patches != null) {
            for (PatchFile patchFile : patches) {
                builder.addPatches((CommonMessages.PatchFile) patchFile.toProtobuf());
            }
        }
        if (properties != null) {
            // propertyNames also lists keys from any default Properties, and each value is sent as
            // UTF-8 bytes.
            for (Object key : Collections.list(properties.propertyNames())) {
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        assert builder.isInitialized();
        return builder.build();
    }
}
