package com.renrilin.utils.pool;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An item the pool can copy, hand out and retire. keyHash() is the key for checked-out tracking,
 * so it must stay stable while the item is out and differ between items out at the same time.
 */
public interface Poolable extends Serializable {
	
	/**
	 * get a copy of the item
	 * @param defConfig
	 * @return
	 * @throws Exception
	 */
	public Poolable getCopy(HashMap defConfig) throws Exception;
	
	/**
	 * set the state
	 * @param state -- set it to good or retire
	 */
	public void setState(boolean state);
	
	/**
	 * get the state -- true good, false bad/retired
	 * @return
	 */
	public boolean getState();
	
	/**
	 * get a hash for the Poolable (used for keeping track in maps)
	 * @return
	 */
	public String keyHash();
	
	/**
	 * set a config on the item, overrides the default config
	 * @param config
	 */
	@SuppressWarnings("unchecked")
	public void updateConfig(HashMap config);
	
	/**
	 * get the config
	 * @return
	 */
	public HashMap getConfig();
}
