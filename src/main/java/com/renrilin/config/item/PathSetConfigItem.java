package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;

/**
 * The PathSetConfigItem class is a ConfigItem that stores Path objects.
 */
public class PathSetConfigItem extends ConfigItem<PathSet>
{	
	private static final long serialVersionUID = -6756882395707728054L;
	private boolean convertVariables;
	private String userHome;

	/**
	 * Construct a PathSetConfigItem.
	 */
	public PathSetConfigItem()
	{
		this(new PathSet());
	}

	/**
	 * Construct a PathSetConfigItem with the given value.
	 *
	 * @param pathSet The contents of this config item.
	 */
	public PathSetConfigItem(PathSet pathSet)
	{
		super(pathSet);
	}
	
	/**
	 * Adds a path.
	 *
	 * @param path Path to be added.
	 * @return True if the path was successfully added.
	 */
	public boolean addPath(Path path)
	{
		return super.getValue().addPath(path);
	}
	
	/**
	 * Removes a path by adding it as deselected.
	 *
	 * @param path Path to be removed.
	 * @return True if the path was successfully removed.
	 */
	public boolean removePath(Path path)
	{
		path.setSelected(false);
		return super.getValue().addPath(path);
	}
	
	/**
	 * Determines whether the ConfigItem is empty.
	 *
	 * @return If the set is empty a boolean.
	 */
	public boolean isEmpty()
	{
		return super.getValue() == null || super.getValue().isEmpty(); 
	}
	
	/**
	 * Empties the set.
	 */
	public void clear()
	{
		super.getValue().clear();
	}

	/**
	 * Converts variables in this object.
	 * @param userHome
	 */
	public void convertVariables(String userHome)
	{
		convertVariables = true;
		this.userHome = userHome;
	}
		
	/**
	 * @see com.renrilin.config.ConfigItem#setValue(Object)
	 * 
	 * Performs the variable conversion (if not yet done).
	 * 
	 */
	@Override
	public ConfigItem<PathSet> setValue(PathSet value)
	{
		if (convertVariables && !super.isLocked())
		{
			try
			{
				PathSetVariables.replaceVariables(value, userHome);
				value.resolveUndeterminedPaths();
			}
			finally 
			{
				convertVariables = false;
				userHome = null;
			}
		}
		
		return super.setValue(value);
	}
}
