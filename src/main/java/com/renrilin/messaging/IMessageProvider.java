/*
 * Transport contract: start and stop it, listen on a local location, open remote sessions
 * (optionally with a local location and session options), close or remove sessions and local
 * endpoints, and expose its security provider and whether security or public-key security is
 * required.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.util.Map;

public interface IMessageProvider {
    void start();

    void stop();

    void openLocalSession(ISessionListener su, ILocation ll) throws IOException;

    Object openRemoteSession(ISessionListener su, ILocation rl) throws IOException;

    Object openRemoteSession(ISessionListener su, ILocation rl, Map<Object, Object> sessionOptions) throws IOException;

    Object openRemoteSession(ISessionListener su, ILocation ll, ILocation rl, Map<Object, Object> sessionOptions)
            throws IOException;

    void closeSession(Session session);

    void removeSession(Session session);

    void closeLocal(ILocation ll);

    ISecurityProvider getSecurityProvider();

    boolean isSecurityEnabled();

    boolean isPublicKeySecurityRequired();
}
