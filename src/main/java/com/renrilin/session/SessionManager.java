package com.renrilin.session;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide session registry. Every access to sessionMap synchronizes on the map, and a daemon
 * timer periodically purges sessions past their expiry.
 */
public class SessionManager 
{
	private static Logger log = LoggerFactory.getLogger(SessionManager.class.getName());
	//...source of the unguessable part of session ids
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Built when the class loads. Each instance, this one included, starts its own monitor timer
	 * in the constructor.
	 */
	private static final SessionManager self = new SessionManager();

	private final HashMap sessionMap = new HashMap();
    private Timer timer = null;
    //...in milliseconds.  Default timeout is 10 minutes.
    private long sessionTimeout = 10*60*1000;	
    //...in milliseconds.  Default delay is 1 minute.  Hence, 1 minute timeouts would be 
    //   out by up to 2 minutes.
    private long sessionMonitorDelay = 1*60*1000;	
    
    public SessionManager()
    {
    	startSessionMonitor();
    }
    
    public static SessionManager getInstance()
    {
    	return self;
    }

	/**
	 * @param 	sessionTimeout
	 */
	public void setTimeout(long sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * @param delay (milliseconds)
	 * 		Sets the frequency of the SessionMonitor run().
	 * 		Cancels the current timer and restarts it with the
	 *      new delay.
	 */
	public void setDelay(long delay)
	{
		// A scheduled TimerTask's period cannot change, so the old timer is cancelled and a new
		// one is started with the new delay.
		sessionMonitorDelay = delay;
		stopSessionMonitor();
		startSessionMonitor();
	}
	
    /**
     * A valid id slides the session's expiry to now plus the current timeout, so a session that
     * keeps being checked does not age out.
     */
    public boolean isValid(String sessionId) 
    {	        
		boolean valid;
		synchronized (sessionMap)
		{
			valid = sessionMap.containsKey(sessionId);
			if (valid) 
			{
				Session s = (Session) sessionMap.get(sessionId);
				//...update the expired time every time we use it
				s.setExpiresTimestamp(new Timestamp(System.currentTimeMillis() + sessionTimeout));
			}
			else 
			{
				log.warn("Provided sessionId is INVALID. id="+sessionId);
				log.warn("Current sessionMap size="+sessionMap.size());
			}
		}
		return valid;
	}

	/**
     * Retrieve the session using the ID obtained from the login.
     * @param sessionId
     * @return the session, or null if there is none for the id
     */
    public Session getSession(String sessionId)
    {
		Session session;
		synchronized (sessionMap)
		{
			session = (Session) sessionMap.get(sessionId);
		}
		return session;
    }
    
    public Session createSession(String prefix)
    {
		final String PREFIX = "ws";
		String prefixHashCode = "";
		
		if (prefix != null)
			prefixHashCode = String.valueOf(prefix.hashCode());
		
		//...our ouput sessionId will be:
		//   PREFIXHASHCODE[timestamp][random]
		//   where timestamp is the session create time in millis.
		long now = System.currentTimeMillis();
		// The id is "ws", then the prefix's hashCode (a negative hash adds a '-'), then creation
		// millis, then 64 random bits in hex. The hex part is up to 16 digits because leading
		// zeros are dropped.
		String sessionId = PREFIX + prefixHashCode + now + Long.toHexString(random.nextLong());
		//...add the session with the timestamped id
		Session session = new Session(sessionId, now, now+sessionTimeout);		
		synchronized (sessionMap)
		{
			sessionMap.put(sessionId, session);
		}
		log.debug("New session created");
        return session;
    }
    
    public Session createSession()
    {
    	return createSession(null);
    }

	/**
	 * @param sessionId
	 */
	public void removeSession(String sessionId) 
	{
		synchronized (sessionMap)
		{
			sessionMap.remove(sessionId);
		}
	}

	public void stopSessionMonitor()
	{
		// A cancelled Timer cannot be reused, which is why startSessionMonitor always builds a new
		// one.
		timer.cancel();
	}

	public void startSessionMonitor()
	{
		//...by making it a daemon, the timer won't keep the app running
		//...when it should exit because everything else is done.
		timer = new Timer(true);
		timer.schedule(new SessionMonitor(), sessionMonitorDelay, sessionMonitorDelay);
	}
	
	class SessionMonitor extends TimerTask
	{
		public void run()
		{
			// Everything is caught because an exception escaping run() would terminate the Timer
			// and stop all later purges.
			try
			{
				long nowInMillis = System.currentTimeMillis();
				Timestamp now = new Timestamp(nowInMillis);
				synchronized (sessionMap)
				{
					// A zero or negative timeout turns purging off entirely.
					if (sessionMap.isEmpty() || sessionTimeout <= 0)
						return;
					Set sessionKeys = sessionMap.keySet();
					Iterator i = sessionKeys.iterator();
					while (i.hasNext())
					{				
						String sessionId = (String)i.next();
						Session session = (Session)sessionMap.get(sessionId);
						if (session.getExpiresTimestamp().before(now))
						{
							log.debug("Monitor removing sessionId="+session.getId());
							//...remove the session through the iterator; removing it from
							//   the map directly would cause a ConcurrentModificationException
							i.remove();
						}
					}
				}
			}
			catch (Exception e)
			{
				log.warn("Unhandled Exception cleaning up sessions", e);
			}
		}
	}
}
