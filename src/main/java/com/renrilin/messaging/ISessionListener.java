package com.renrilin.messaging;

/**
 * Told when a session is created (receivers are set here), when it is ready to carry messages
 * and when it has ended.
 */
public interface ISessionListener {
    void sessionCreated(Session session);

    void sessionReady(Session session);

    void sessionEnded(Session session);
}
