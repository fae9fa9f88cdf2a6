/*
 * Background work tied to one session: it counts as valid only while that session is not closed,
 * uses the session id as its string id, and has priority 0.
 */
package com.renrilin.messaging;

import com.renrilin.queue.ABackgroundWork;

public abstract class ASessionWork extends ABackgroundWork {
    private final Session session;
    
    public ASessionWork(String workName, Session session) {
        super(workName);
        this.session = session;
    }
    
    @Override
    public boolean isValid() {
        // session invalid if its closed
        boolean closed = session.isClosed();
        return !closed;
    }
    
    @Override
    public String getId() {
        return String.valueOf(session.getSessionId());
    }
    
    @Override
    public int getPriority() {
        return 0;
    }
}
