package com.ixlatra.desktop.form;

import com.ixlatra.desktop.task.settings.BackupScheduleComposite;
import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;

/**
 * Field whose value is the RunWindow held by a BackupScheduleComposite. The composite's object
 * goes to the model unchanged.
 */
public class ConfigFormFieldRunWindow extends ConfigFormField<BackupScheduleComposite, RunWindow> {

	public ConfigFormFieldRunWindow(ConfigItem<RunWindow> model, BackupScheduleComposite schedule) {
		super(model, schedule);
	}

	@Override
	protected RunWindow getValueFromControl() {
		return getControl().getSchedule();
	}

	@Override
	protected void setValueInControl(RunWindow window) {
		// No null check is made here. The window goes straight to the composite.
		getControl().setSchedule(window);
	}

	/**
	 * Determine if this field is empty.
	 * 
	 * @return Returns true if empty or false otherwise.
	 */
	@Override
	public boolean isEmpty() {
		return false; // never empty
	}
}
