/*
 * Wraps a RunWindow in a config item. The no-argument constructor leaves the value unset, and the
 * other builds the window from its run flag, start and end times and weekdays.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.utils.Weekday;

import java.util.EnumSet;

/**
 * A config item holding a run window (written with the RunWindowXmlTransformer).
 */
public class RunWindowConfigItem extends ConfigItem<RunWindow> {

	private static final long serialVersionUID = 2419072781329167335L;

	public RunWindowConfigItem() {
	}

	public RunWindowConfigItem(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay, EnumSet<Weekday> days) {
		super(new RunWindow(alwaysRun, startTimeOfDay, endTimeOfDay, days));
	}
}
