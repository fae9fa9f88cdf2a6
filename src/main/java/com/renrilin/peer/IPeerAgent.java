package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 *
 * A peer agent binds itself to a session in startUp() and
 * releases it again in tearDown().
 * 
 */
public interface IPeerAgent {

	/**
	 * In this method the peer agent is expected to register itself with the provided session.
	 * @param session the session to which this peer agent is being bound.
	 */
	public void startUp(Session session)  throws AgentStartUpException;

	/**
	 * In this method the peer agent is expected to unregister itself with the provided session
	 * and remove itself from any classes that might hold references to it.
	 * @param session the session to which this peer is currently bound.
	 */
	public void tearDown(Session session) throws AgentTearDownException;


}
