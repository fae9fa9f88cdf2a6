package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

/**
 * Base for per-computer messages. The first token is always the guid, and subclasses skip it in
 * their own fromBytes.
 */
public abstract class ComputerTokenMessage extends TokenMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = -7000997651981402044L;

    /**
     * -1 until a constructor or fromBytes sets it.
     */
    private long guid = -1L;

    public ComputerTokenMessage() {
    }

    public ComputerTokenMessage(final long guid) {
        super(new Object[] { new Long(guid) });
        this.guid = guid;
    }

    public ComputerTokenMessage(final Object[] values) {
        // values[0] must be the guid, because fromBytes reads the first token as one. The guid
        // field is taken from it when it is a number.
        super(values);
        if (values != null && values.length > 0 && values[0] instanceof Number) {
            this.guid = ((Number) values[0]).longValue();
        }
    }

    @Override
    public Object getSource() {
        // The message itself is the event source.
        return this;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    public long getGuid() {
        return this.guid;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        final String strId = tokens.nextToken();
        if (strId != null) {
            // A non-numeric first token throws NumberFormatException.
            this.guid = new Long(strId).longValue();
        }
    }
}
