/*
 * Builds a bordered panel for one backup set that holds two titled inner groups, one for its
 * destinations and one for its files to back up, each with its own grid form. The set's config is
 * looked up by id in the shared ConfigModel, and this panel observes both that set model and the
 * global ConfigModel. Any update from either refreshes the title and re-lays out the panel.
 * setPortletMode switches colors, margins and destination help between a compact portlet view and
 * a full view. Disposal detaches both observers, and a title click opens the set's settings.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.ShowSettingsBackupSetAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("serial")
public class BackupSetPortlet extends StyleableGroup implements IModelObserver, StyleableGroup.Event {

	private BackupSetDestinationsComposite destinations;

	private CPGridFormBuilder form;

	private FilesToBackupComposite filesToBackup;
	private BackupSetConfigModel config;

	private CPGridFormBuilder destinationsForm;
	private CPGridFormBuilder filesToBackUpForm;
	private StyleableGroup filesGroup;
	private StyleableGroup destinationsGroup;

	/**
	 * Null means no mode has been applied yet, which lets the first setPortletMode call run fully
	 * even when the inherited mode already matches.
	 */
	private Boolean portlet = null;

	public BackupSetPortlet(Composite parent, DestinationParent layoutParent, long backupSetId, boolean portletMode) {
		super(parent, null, SWT.NONE);
		// The returned model is dereferenced at once, so backupSetId must name a set known to
		// ConfigModel.
		this.config = ConfigModel.getInstance().getBackupSet(backupSetId);
		this.config.addObserver(this);
		this.form = new CPGridFormBuilder(this);

		setTitleFont(CPFont.PORTLET_TITLE_BOLD);
		setBorderColor(CPColor.PORTLET_BORDER);
		setFillColor(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
		setBackground(CPColor.BACKGROUND);
		setBorderWidth(1);

		// The title is set here only when a set exists and its name has a value; refreshTitle may
		// later replace it or clear it.
		if (config.hasSet() && LangUtils.hasValue(config.getSet().name.getValue())) {
			String title = config.getSet().name.getValue();
			setTitle(title);
		}

		// Registers this panel for its own group events, which is how title clicks reach
		// handleEvent.
		addListener(getListener(), this);

		this.destinationsGroup = form.createStyleableGroup(null);
		destinationsGroup.setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
		this.destinationsForm = new CPGridFormBuilder(destinationsGroup);
		destinationsForm.layout().margin(CPLayout.Portlet.MARGINS);
		destinationsGroup.setTitleFont(CPFont.PORTLET_TITLE);
		destinationsGroup.setTitleColor(CPColor.PORTLET_TITLE);
		destinationsGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
		destinationsGroup.setFillColor(CPColor._CommonColor.WHITE);
		destinationsGroup.setBorderWidth(1);
		String title = CPText.getString("Destinations.title");
		destinationsGroup.setTitle(title);
		this.destinations = new BackupSetDestinationsComposite(destinationsGroup, layoutParent, config);
		destinationsForm.layout(destinations).fill(true, false);

		this.filesGroup = form.createStyleableGroup(null);
		filesGroup.setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
		this.filesToBackUpForm = new CPGridFormBuilder(filesGroup);
		filesToBackUpForm.layout().margin(CPLayout.Portlet.MARGINS);
		filesGroup.setTitleFont(CPFont.PORTLET_TITLE);
		filesGroup.setTitleColor(CPColor.PORTLET_TITLE);
		filesGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
		filesGroup.setFillColor(CPColor._CommonColor.WHITE);
		filesGroup.setBorderWidth(1);
		String filesTitle = filesGroup.getString("FilesToBackUp.title");
		filesGroup.setTitle(filesTitle);
		this.filesToBackup = new FilesToBackupComposite(filesGroup, layoutParent, config);
		filesToBackUpForm.layout(filesToBackup).fill(true, false);

		// This must run after both groups, both forms and the destinations composite exist,
		// because setPortletMode dereferences all of them.
		setPortletMode(portletMode);

		// Runs once with the mode already set, so the initial title follows refreshTitle's rule:
		// the title is cleared outside portlet mode.
		handleModelUpdate(config);

		ConfigModel.getInstance().addObserver(this);

		final BackupSetPortlet self = this;
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				ConfigModel.getInstance().removeObserver(self);
				config.removeObserver(self);
			}
		});
	}

	@Override
	public void setPortletMode(boolean portlet) {
		// Returns early only when the requested mode matches the current one and a mode was
		// applied before.
		if (isPortletMode() == portlet && this.portlet != null) {
			return;
		}
		this.portlet = portlet;
		super.setPortletMode(portlet);
		if (portlet) {
			destinationsGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
			filesGroup.setBorderColor(CPColor.BACKUP_SET_PORTLET_BORDER);
			destinationsForm.getComposite().setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
			filesToBackUpForm.getComposite().setBackground(CPColor.BACKUP_SET_PORTLET_BACKGROUND);
			// Portlet mode uses margins 13, 7, 13, 17 and spacing 7, while the full view sets
			// spacing 8 and leaves margins as they were.
			form.layout().compact().margin(13, 7, 13, 17).spacing(7);
		} else {
			destinationsGroup.setBorderColor(CPColor.PORTLET_BORDER);
			filesGroup.setBorderColor(CPColor.PORTLET_BORDER);
			destinationsForm.getComposite().setBackground(CPColor.BACKGROUND);
			filesToBackUpForm.getComposite().setBackground(CPColor.BACKGROUND);
			form.layout().compact().spacing(8);
		}
		// Help is shown in the destinations list only in the full view.
		destinations.setShowHelp(!portlet);
		destinationsForm.getComposite().redraw();
		filesToBackUpForm.getComposite().redraw();
		redraw();
	}

	public long getBackupSetId() {
		return config.getId();
	}

	@Override
	public void layout(boolean changed, boolean all) {
		// Fill data for the two inner forms is re-applied on every layout pass before the
		// inherited layout runs, so both groups stay stretched horizontally.
		form.layout(destinationsForm).fill(true, false);
		form.layout(filesToBackUpForm).fill(true, false);
		super.layout(changed, all);
	}

	public void handleModelUpdate(ConfigModel model) {
		refreshTitle();
		layout(true, true);
	}

	/**
	 * Same refresh as the ConfigModel overload, triggered by changes to this set alone.
	 */
	public void handleModelUpdate(BackupSetConfigModel model) {
		refreshTitle();
		layout(true, true);
	}

	private void refreshTitle() {
		// A title appears only in portlet mode with a set present; otherwise it is set to null.
		// setTitle is skipped when the name already matches.
		if (config.hasSet() && isPortletMode()) {
			String correctTitle = config.getSet().name.getValue();
			String currentTitle = getTitle();
			if (!LangUtils.equals(correctTitle, currentTitle)) {
				setTitle(correctTitle);
			}
		} else {
			setTitle(null);
		}

	}

	public void handleEvent(StyleableGroup.Event.TitleClickEvent event) {
		// Runs the settings action for this set's id.
		if (config != null) {
			ActionManager.run(new ShowSettingsBackupSetAction(config.getId()));
		}
	}
}
