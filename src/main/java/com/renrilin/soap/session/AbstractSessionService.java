/*
 * Base class that gives services session handling by handing each call to the shared
 * SessionManager instance, which creates, removes and validates sessions by id.
 */
package com.renrilin.soap.session;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.session.Session;
import com.renrilin.session.SessionManager;
import com.renrilin.soap.exceptions.ForbiddenException;

public abstract class AbstractSessionService 
{
	private static final Logger log = LoggerFactory.getLogger(AbstractSessionService.class.getName());
	
	public Session validateSession(String sessionId) throws ForbiddenException
	{
		SessionManager sm = SessionManager.getInstance();		
		// isValid also pushes the session's expiry forward by the manager's timeout, so each
		// successful validation keeps the session alive.
		if (!sm.isValid(sessionId))
		{
			log.warn("Session ID is not valid. Throwing ForbiddenException. id="+sessionId);
			throw new ForbiddenException();
		}
		return sm.getSession(sessionId);
	}	
	
    public Session createSession()
    {
    	SessionManager sm = SessionManager.getInstance();
    	return sm.createSession();
    }
    
    public void removeSession(String sessionId)
    {
    	SessionManager sm = SessionManager.getInstance();
    	sm.removeSession(sessionId);
    }
}
