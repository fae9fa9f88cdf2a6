/*
 * Describes one patch by version, url, md5 bytes and a messaging flag, and converts it to and from
 * the CommonMessages.PatchFile protobuf. The instance fromProtobuf fills an instance made with the
 * package-private constructor, setting only the fields the message carries, and the static list
 * overload does that for each element into an immutable list. toProtobuf always writes version and
 * flag but skips url and md5 when null, so a null comes back as null after a round trip. toString
 * shows only the version, formatted by CPVersionUtil.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersionUtil;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.CommonMessages;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.List;

public class PatchFile implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = 3740304822476639967L;

    private long version;
    private String url;
    private byte[] md5;
    private boolean useMessaging;

    PatchFile() {
        /* Package-private constructor for fromProtobuf method to use */
    }

    public PatchFile(final long version, final String url,
            final byte[] md5, final boolean useMessaging) {
        this.version = version;
        this.url = url;
        // The caller's array is stored as given, not copied.
        this.md5 = md5;
        this.useMessaging = useMessaging;
    }

    public long getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getMd5Bytes() {
        // Returns the stored array itself, so changes made by the caller alter this object.
        return md5;
    }

    public boolean isUseMessaging() {
        return useMessaging;
    }

    @Override
    public String toString() {
        return CPVersionUtil.asString(version);
    }

    @Override
    public void fromProtobuf(final Message message) throws ProtoException {
        // Null or any other message type is rejected here, so the cast below cannot fail.
        if (message == null || !(message instanceof CommonMessages.PatchFile)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        final CommonMessages.PatchFile patchFileMessage = (CommonMessages.PatchFile) message;

        // Fields absent from the message keep their current values; on a fresh instance that means
        // 0, null, null and false.
        if (patchFileMessage.hasVersion()) {
            version = patchFileMessage.getVersion();
        }

        if (patchFileMessage.hasUrl()) {
            url = patchFileMessage.getUrl();
        }

        if (patchFileMessage.hasMd5()) {
            md5 = patchFileMessage.getMd5().toByteArray();
        }

        if (patchFileMessage.hasUseMessaging()) {
            useMessaging = patchFileMessage.getUseMessaging();
        }
    }

    /**
     * An empty input gives an empty list; a null element makes fromProtobuf throw ProtoException,
     * aborting the whole list.
     */
    public static List<PatchFile> fromProtobuf( final List<CommonMessages.PatchFile> patches) throws ProtoException {
        final ImmutableList.Builder<PatchFile> patchListBuilder = ImmutableList.builder();

        for (final CommonMessages.PatchFile patch : patches) {
            final PatchFile javaPatch = new PatchFile();
            javaPatch.fromProtobuf(patch);
            patchListBuilder.add(javaPatch);
        }

        return patchListBuilder.build();
    }


    @Override
    public Message toProtobuf() {
        final CommonMessages.PatchFile.Builder builder = CommonMessages.PatchFile.newBuilder();
        builder.setVersion(version);
        if (url != null) {
            builder.setUrl(url);
        }
        if (md5 != null) {
            // copyFrom copies the bytes, so later changes to md5 do not alter the built message.
            builder.setMd5(ByteString.copyFrom(md5));
        }
        builder.setUseMessaging(useMessaging);

        // This check only runs when Java assertions are enabled.
        assert(builder.isInitialized());
        return builder.build();
    }


}
