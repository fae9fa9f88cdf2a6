/*
 * Sends a list of computers plus a reset flag as tokens: the flag first, then one property string
 * per computer. The constructor builds that token list through toArray and keeps its own copy of
 * the computers. fromBytes parses the flag, then turns each remaining token back into a Computer.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ComputersMessage extends TokenMessage implements IServiceMessage, ITrayMessage, IEvent {

    private static final long serialVersionUID = 8955453133666975075L;

    private boolean reset;
    /**
     * This list is final and is never replaced; the constructor and fromBytes only add to it, and
     * getComputers returns the list itself.
     */
    private final List<Computer> computers = new ArrayList<Computer>();

    public ComputersMessage() {
        super();
    }

    public ComputersMessage(final List<Computer> computers, final boolean reset) {
        super(toArray(reset, computers));
        this.reset = reset;
        this.computers.addAll(computers);
    }

    public boolean isReset() {
        return this.reset;
    }

    public List<Computer> getComputers() {
        return this.computers;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }

        String v = tokens.nextToken();
        // An empty token leaves reset false.
        if (LangUtils.hasValue(v)) {
            this.reset = Boolean.valueOf(v);
        }

        while (tokens.hasMoreTokens()) {
            v = tokens.nextToken();
            final Computer c = Computer.fromProperty(v);
            // Tokens for which Computer.fromProperty returns null are dropped, so fewer computers
            // can come back than were sent.
            if (c != null) {
                this.computers.add(c);
            }
        }
    }

    @Override
    public long getRemoteId() {
        return 8955453133666975075L;
    }

    @Override
    public String getName() {
        // Uses this class's own name even when the runtime type is a subclass.
        return ComputersMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    /**
     * With reset true and two computers, the array is ["true", p1, p2], where p1 and p2 are each
     * computer's toProperty string.
     */
    private static Object[] toArray(final boolean reset, final List<Computer> computers) {
        final List<String> list = new ArrayList<String>();
        list.add(new Boolean(reset).toString());
        for (final Computer c : computers) {
            list.add(c.toProperty());
        }
        return list.toArray();
    }
}
