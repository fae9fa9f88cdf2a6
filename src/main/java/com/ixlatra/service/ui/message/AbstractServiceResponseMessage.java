/*
 * Base for service responses that collect CPErrors.Error values in a set, where an empty or null
 * set means success. The add methods return this so calls can be chained. getErrors hands out a
 * copy, while fromObject takes the other message's set by reference.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractServiceResponseMessage extends ResponseMessage implements IServiceMessage, IEvent, IServiceResponseMessage {

    private static final long serialVersionUID = 795107899307545395L;

    /**
     * Transient, so it is left out of default Java serialization of the message.
     */
    private transient Object source;

    /**
     * Being a HashSet, adding an error equal to one already present keeps a single entry, and
     * iteration order is unspecified.
     */
    private Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

    public boolean isSuccess() {
        // null also counts as success, since fromObject can copy a null set from another message.
        return errors == null || errors.size() == 0;
    }

    public IServiceResponseMessage addErrors(Enum... errors) {
        // Each enum becomes an Error without params, and passing no arguments changes nothing.
        for (Enum e : errors) {
            this.errors.add(new CPErrors.Error(e));
        }
        return this;
    }

    @SuppressWarnings({ "rawtypes" })
    public IServiceResponseMessage addError(Enum error, String... params) {
        CPErrors.Error error2 = new CPErrors.Error(error, params);
        errors.add(error2);
        return this;
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.ui.message.IServiceResponseMessage#addError(com.ixlatra.common.CPErrors.Error)
     */
    public IServiceResponseMessage addError(CPErrors.Error error) {
        errors.add(error);
        return this;
    }

    public void clearErrors() {
        errors.clear();
    }

    public boolean isError(Enum e) {
        // Builds a param-less Error for e and looks it up by equals, so the result depends on how
        // CPErrors.Error defines equality.
        return errors.contains(new CPErrors.Error(e));
    }

    public CPErrors.Error getError(Enum e) {
        // Linear scan comparing each error's id to e, returning the first match in set order, or
        // null if none.
        for (CPErrors.Error error : errors) {
            if (error.getId().equals(e)) {
                return error;
            }
        }

        return null;
    }

    public List<CPErrors.Error> getErrors() {
        return new ArrayList<CPErrors.Error>(errors);
    }

    public CPErrors.Error getFirstError() {
        // Precondition: at least one error. On an empty set, next throws NoSuchElementException.
        // With several errors, "first" is whichever the HashSet yields first.
        return errors.iterator().next();
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        final AbstractServiceResponseMessage msg = (AbstractServiceResponseMessage) o;
        // Shares the other message's set instead of copying it, so later changes to either
        // message's errors show in both.
        this.errors = msg.errors;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // needsSeparator inserts ", " only when both a session and errors are printed, giving the
        // form Name@hash[ session=…, errors=[…] ].
        boolean needsSeparator = false;
        if (getSession() != null) {
            needsSeparator = true;
            buffer.append("session=").append(getSession().getSessionId());
        }
        if (!isSuccess()) {
            if (needsSeparator) {
                buffer.append(", ");
            }
            needsSeparator = true;
            buffer.append("errors=").append(errors);
        }
        buffer.append(" ]");

        return buffer.toString();
    }
}
