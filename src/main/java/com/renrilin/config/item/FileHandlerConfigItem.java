package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.FileHandlerParams;

/**
 * ConfigItem for FileHandler parameters.
 * 
 */
public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams>
{
	private static final long serialVersionUID = 1L;

	/**
	 * No-arg constructor.
	 */
	public FileHandlerConfigItem()
	{
		super(new FileHandlerParams());
	}
	
	/**
	 * Constructor with parameters.
	 * 
	 * @param pattern Pattern for log file names.
	 * @param limit Max size in bytes for log files.
	 * @param count Number of log files to cycle through.
	 * @param append Append to the current log file when a Logger instance is created?
	 */
	public FileHandlerConfigItem( String pattern, int limit, int count, boolean append )
	{
		super(new FileHandlerParams(pattern, limit, count, append));
	}

	/**
	 * Returns the pattern property.
	 * 
	 * @return
	 * @see com.renrilin.logging.FileHandlerParams#getPattern()
	 */
	public String getPattern()
	{
		return getValue().getPattern();
	}

	/**
	 * Sets the pattern property.
	 * 
	 * @param pattern
	 * @see com.renrilin.logging.FileHandlerParams#setPattern(String pattern)
	 */
	public void setPattern( String pattern )
	{
		super.getValue().setPattern(pattern);
	}

	/**
	 * Returns the limit property.
	 * 
	 * @return
	 * @see com.renrilin.logging.FileHandlerParams#getLimit()
	 */
	public int getLimit()
	{
		return getValue().getLimit();
	}

	/**
	 * Sets the limit property.
	 * 
	 * @param limit
	 * @see com.renrilin.logging.FileHandlerParams#setLimit(int limit)
	 */
	public void setLimit( int limit )
	{
		super.getValue().setLimit(limit);
	}

	/**
	 * Returns the count property.
	 * 
	 * @return
	 * @see com.renrilin.logging.FileHandlerParams#getCount()
	 */
	public int getCount()
	{
		return getValue().getCount();
	}

	/**
	 * Sets the count property.
	 * 
	 * @param count
	 * @see com.renrilin.logging.FileHandlerParams#setCount(int count)
	 */
	public void setCount( int count )
	{
		super.getValue().setCount(count);
	}

	/**
	 * Returns the append property.
	 * 
	 * @return
	 * @see com.renrilin.logging.FileHandlerParams#isAppend()
	 */
	public boolean isAppend()
	{
		return getValue().isAppend();
	}

	/**
	 * Sets the append property.
	 * 
	 * @param append
	 * @see com.renrilin.logging.FileHandlerParams#setAppend(boolean append)
	 */
	public void setAppend( boolean append )
	{
		super.getValue().setAppend(append);
	}
}
