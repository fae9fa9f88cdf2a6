package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;

/**
 * A ConfigItem holding a list of regex patterns, some of which may apply to one OS only.
 */
public class PatternListConfigItem extends ConfigItem<OsPatternList>
{
	private static final long serialVersionUID = 1L;

	public PatternListConfigItem()
	{
		super(new OsPatternList());
	}

	public void addPattern(String pattern)
	{
		getValue().addPattern(pattern);
	}

	public void addPatterns(IPatternList patterns)
	{
		getValue().addPatterns(patterns);
	}

	public void clear()
	{
		getValue().clear();
	}
}
