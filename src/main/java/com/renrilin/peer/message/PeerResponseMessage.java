/*
 * Base for peer responses, holding an error set that starts empty and grows through addError or
 * fromProtobuf. Each error is stored twice: msgErrors holds strings in the form "enum class
 * name|constant name", and the transient errors holds the matching enum constants. Only the
 * strings travel, through Java serialization or protobuf. The enum set is rebuilt from them by
 * readObject, fromObject and addError(String), and isSuccess, firstError and contains read it.
 */
package com.renrilin.peer.message;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class PeerResponseMessage extends ResponseMessage implements IPeerMessage, IProtobufSerializable {

    private static final long serialVersionUID = 1687245234235646141L;

    private static final Logger log = LoggerFactory.getLogger(PeerResponseMessage.class.getName());

    private Set<String> msgErrors = new HashSet<String>();

    /**
     * Being transient, it is not restored by default deserialization; readObject rebuilds it from
     * msgErrors.
     */
    private transient Set<Enum> errors = new HashSet<Enum>();

    /**
     * Field initializers do not run for a deserialized Serializable instance, so errors would be
     * null here without the new set created below.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        errors = new HashSet<Enum>();
        for (String str : msgErrors) {
            errors.add(str2enum(str));
        }
    }

    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid() {
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }

    @Override
    public void fromObject(Object o) {
        PeerResponseMessage msg = (PeerResponseMessage) o;
        // The other message's set is shared, not copied, so later addError calls on either message
        // change the strings of both.
        this.msgErrors = msg.msgErrors;
        errors.clear();
        for (String str : msgErrors) {
            Enum e = str2enum(str);
            this.errors.add(e);
        }
    }

    public boolean isSuccess() {
        return !LangUtils.hasElements(errors);
    }

    public Set<Enum> errorSet() {
        return this.errors;
    }

    public void addError(Enum error) {
        String str = enum2Str(error);
        this.msgErrors.add(str);
        this.errors.add(error);
    }

    /**
     * A string that cannot be turned back into an enum still goes into msgErrors as given, while
     * errors receives UNKNOWN_ERROR in its place.
     */
    public void addError(String error) {
        this.msgErrors.add(error);
        this.errors.add(str2enum(error));
    }

    public Set<String> errorMessageSet() {
        return msgErrors;
    }

    /**
     * errors is a HashSet, so with several errors the one returned is whichever the iteration
     * yields first. With no errors the result is null.
     */
    public Enum firstError() {
        Enum result = null;
        Iterator<Enum> iter = errors.iterator();
        if (iter.hasNext()) {
            result = iter.next();
        }
        return result;

    }

    public boolean contains(Enum error) {
        return errors.contains(error);
    }

    private String enum2Str(Enum error) {
        // For example, constant RED of enum a.Color becomes "a.Color|RED", which str2enum splits
        // back at the "|".
        String str = error.getClass().getName() + "|" + error.name();
        return str;
    }

    /**
     * The "|" is put in a character class so it is split on literally rather than read as regex
     * alternation. The enum is rebuilt by loading the class and invoking its static valueOf. Any
     * failure, such as a string with no "|" (index out of bounds), an unknown class or an unknown
     * constant, is logged and mapped to PeerError.UNKNOWN_ERROR.
     */
    private Enum str2enum(String str) {
        try {
            String[] split = str.split("[|]");
            Class<?> cls = Class.forName(split[0]);
            Method method = cls.getMethod("valueOf", String.class);
            Object oo = method.invoke(null, split[1]);
            Enum e = (Enum) oo;
            return e;
        } catch (Throwable e) {
            log.warn(PeerError.UNKNOWN_ERROR.name() + " is " + str);
            return PeerError.UNKNOWN_ERROR;
        }

    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[");
        buffer.append("remoteId=").append(getRemoteId());
        // The remote guid is looked up only when a session exists and a remote peer resolves from
        // it.
        if (getSession() != null) {
            buffer.append(", session=").append(getSession().getSessionId());

            if (getRemotePeer() != null) {
                buffer.append(", remoteGuid=").append(getRemoteGuid());
            }
        }

        if (!isSuccess()) {
            buffer.append(", errors=").append(this.errors);
        }
        buffer.append("] ");
        return buffer.toString();
    }

    /**
     * Only the string errors are written, so the receiver rebuilds the enums from the class names.
     */
    public Message toProtobuf() {
        PeerMessages.PeerResponseMessage.Builder builder = PeerMessages.PeerResponseMessage.newBuilder();
        if (errorMessageSet() != null) {
            for (Object error : errorMessageSet().toArray()) {
                builder.addErrors((String) error);
            }
        }
        assert builder.isInitialized();
        return builder.build();
    }

    /**
     * Each string goes through addError, so the incoming errors are added to any this response
     * already holds rather than replacing them.
     */
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof PeerMessages.PeerResponseMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }

        PeerMessages.PeerResponseMessage msg = (PeerMessages.PeerResponseMessage) message;
        if (msg.getErrorsCount() > 0) {
            for (String string : msg.getErrorsList()) {
                this.addError(string);
            }
        }
    }
}
