package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * A config item for an {@link com.renrilin.utils.Os} instance.
 * 
 */
public class OsConfigItem<T extends String> extends ConfigItem<String>
{
	private static final long serialVersionUID = -1559426154614719330L;
	private static final Logger log = LoggerFactory.getLogger(OsConfigItem.class.getName());

	public OsConfigItem() { }

	public OsConfigItem(Os os)
	{
		super(os.name());
	}
	
	/**
	 * Returns the OS model represented by this config item.
	 *
	 * @return
	 */
	public Os get() 
	{
		try
		{
			return Os.valueOf(super.getValue());
		}
		catch (Throwable t)
		{
			DebugException e = new DebugException("Unable to read Os config item! " + this);
			log.warn("" + e.getMessage(), e);
			return SystemProperties.getOs();
		}
	}
	
	/**
	 * Sets the OS model represented by this config item.
	 */
	public void set(Os os)
	{
		super.setValue(os.name());
	}
}
