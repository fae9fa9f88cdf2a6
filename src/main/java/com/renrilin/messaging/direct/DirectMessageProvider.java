/*
 * Links two listeners inside one process without a network. A single local listener is registered
 * first with openLocalSession. Each later openRemoteSession builds a Session around a new
 * DirectMessageSender, using the caller's listener, and announces it to both listeners. The order
 * of announcement is sessionCreated to both, then sessionReady to both. Security is always off,
 * and start/stop do nothing. closeLocal clears the listener so that another can be registered.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.util.Map;

/**
 * IMessageProvider
 * 
 * 
 */
public class DirectMessageProvider implements IMessageProvider {

	/**
	 * The listener registered by openLocalSession, or null when none is registered. Every session
	 * opened afterwards is announced to it.
	 */
	private ISessionListener localSessionListener;

	public DirectMessageProvider() {
		super();
	}

	public ISecurityProvider getSecurityProvider() {
		return null;
	}

	public boolean isSecurityEnabled() {
		return false;
	}

	public boolean isPublicKeySecurityRequired() {
		return false;
	}

	public void start() {
		// Nothing to do on start ...
	}

	public void stop() {
		// Nothing to do on stop ...
	}

	public synchronized void openLocalSession(ISessionListener listener) throws IOException {
		openLocalSession(listener, null);
	}

	/**
	 * The location is ignored. A second call while a listener is held throws IOException, even
	 * when the same listener is passed again.
	 */
	public synchronized void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
		if (localSessionListener == null) {
			this.localSessionListener = listener;
			return;
		}
		throw new IOException("Local ISessionListener already exists! localSessionListener=" + localSessionListener + ", listener=" + listener);
	}

	public Object openRemoteSession(ISessionListener listener) throws IOException {
		return openRemoteSession(listener, null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData) throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	/**
	 * The location, bindLocation and sessionData arguments are not used. A local listener must be
	 * registered first, or IOException is thrown.
	 */
	public Object openRemoteSession(ISessionListener remoteListener, ILocation location, ILocation bindLocation, Map<Object, Object> sessionData)
	        throws IOException {
		if (localSessionListener == null) {
			throw new IOException("Local ISessionListener MISSING when trying to open 'remote' session! remoteListener=" + remoteListener);
		}

		// Create Session...
		DirectMessageSender sender = new DirectMessageSender();
		// The session is built before sender.setSession, because setSession reads the session id
		// to name the sender's two queue threads.
		Session session = newSession(sender, remoteListener);
		sender.setSession(session);

		// Notify creation...
		localSessionListener.sessionCreated(session);
		// Both listeners get sessionCreated before either gets sessionReady.
		remoteListener.sessionCreated(session);

		// Notify ready
		localSessionListener.sessionReady(session);
		remoteListener.sessionReady(session);

		return session;
	}

	/**
	 * The session's own listener is the remote one, so closeSession later notifies that listener
	 * rather than the local one.
	 */
	private final Session newSession(DirectMessageSender sender, ISessionListener listener) {
		Session session = new Session(UniqueId.generateId(), sender, listener);
		session.setDirect(true);
		session.setMessageProvider(this);
		return session;
	}

	/**
	 * Only the session's own listener, which is the remote listener for sessions opened here,
	 * receives sessionEnded.
	 */
	public void closeSession(Session session) {
		ISessionListener listener = session.getSessionListener();
		if (listener != null) {
			listener.sessionEnded(session);
		}
	}

	public void removeSession(Session session) {
		// Nothing unique to do ...
	}

	/**
	 * Clears the listener whatever location is given. Sessions already open keep running, and
	 * openLocalSession can register a new listener.
	 */
	public void closeLocal(ILocation location) {
		this.localSessionListener = null;
	}
}
