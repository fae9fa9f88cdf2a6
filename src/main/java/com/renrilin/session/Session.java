/*
 * Holds one session: its id, a creation time, an optional expiry time and a map of attributes read
 * and written through get, put and remove, which does no locking of its own.
 */
package com.renrilin.session;

import java.sql.Timestamp;
import java.util.HashMap;

public class Session 
{
	private final HashMap container = new HashMap();
	private String id = null;
	private Timestamp created = null;
	private Timestamp expires = null;
	
	public Session(String id, long created)
	{
		this(id, created, 0);
	}
	
	public Session(String id, long created, long expires)
	{
		this.id = id;
		this.created = new Timestamp(created);
		// An expires value of zero or less, as the two-argument constructor passes, leaves the
		// expiry null.
		if (expires > 0) this.expires = new Timestamp(expires);
	}

	public String getId()
	{
		return id;
	}

	public Timestamp getCreationTimestamp()
	{
		return created;
	}

	public Timestamp getExpiresTimestamp()
	{
		return expires;
	}

	public void setExpiresTimestamp(Timestamp expiresTimestamp)
	{
		expires = expiresTimestamp;
	}
	
	public Object get(Object key)
	{
		return container.get(key);
	}
	
	public void put(Object key, Object value)
	{	
		container.put(key,value);
	}

	public void remove (Object key)
	{
		container.remove(key);
	}

}
