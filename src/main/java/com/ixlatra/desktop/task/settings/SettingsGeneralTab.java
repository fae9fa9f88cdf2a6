/*
 * Builds the General tab of the desktop settings panel as an SWT form whose controls are bound to
 * values in the shared service config and to this computer's name. The constructor builds the rows
 * with form events ignored, adds rows that depend on the OS or app mode, and registers as an
 * observer of the computer and config models. Each model update refreshes the fields and shows or
 * hides the inbound, alerts and Twitter rows. The settings panel then calls isModified, validate,
 * save and revert, and save copies every unlocked field value into a config object made by the
 * submit event.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.form.ConfigFormFieldLanguage;
import com.ixlatra.desktop.form.ConfigFormFieldSpinner;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayMinutesNotMillis;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsGeneralTab extends AppComposite implements ISettingsTab {
    private static final Logger log = LoggerFactory.getLogger(ControlGroups.class.getName());

    /**
     * Keys for grouping controls in the layout: SIZE1 is a shared vertical size group that
     * layoutControls uses to give the form rows one height, and TWITTER collects the Twitter icon,
     * label and button so one include call shows or hides them together.
     */
    private enum ControlGroups {
        SIZE1, TWITTER
    }

    /**
     * Outer form for the whole tab; it ignores events while the constructor builds it and stops
     * ignoring them as the constructor's last step.
     */
    private final CPMigFormBuilder form;

    private final ModelFormFieldText<ComputerModel> nameField;
    private final ConfigFormFieldTextLong userIdleDelayField;
    private final ConfigFormFieldSpinner idleThrottleRateField;
    private final ConfigFormFieldSpinner activeThrottleRateField;
    /**
     * The battery field is null unless the service OS is Windows or Macintosh, and the systray
     * field is null unless it is Windows; every later use checks for null first.
     */
    private final ConfigFormFieldSpinner runOnBatteryPowerField;
    private final ConfigFormFieldCheckbox systrayField;
    /**
     * Null unless the local OS is Macintosh and not the Tiger version; this checks the local
     * system properties, not the service OS.
     */
    private final Button menuBarButton;
    private final ConfigFormFieldCheckbox pathsField;
    private final ConfigFormFieldLanguage langField;

    /**
     * Three-column grid inside the alerts group, holding the delivery time row and the email and
     * Twitter rows.
     */
    private final CPGridFormBuilder notifyForm;
    private final ConfigFormFieldCombo notifyTimeField;
    private final Button emailButton;
    private final Button twitterButton; // null unless Twitter alerts are available
    /**
     * Assigned once in the constructor; handleModelUpdate(ConfigModel) shows or hides this pair
     * and relabels the button.
     */
    private Button inboundButton;
    private Label inboundLabel;

    /**
     * The settings panel is attached as the form's listener before any control exists, so every
     * control the form creates reports through it.
     */
    public SettingsGeneralTab(Composite parent, final SettingsPanel listener) {
        super(parent, "Settings.General", SWT.NONE);

        // Paired with AppTimer.end under the same simple class name at the end of the constructor.
        AppTimer.begin(this.getClass().getSimpleName());

        form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs());
        form.setIgnoreEvents(true);

        form.addListeners(listener);
        // Captured so the anonymous modify listeners can call this tab's private throttle methods.
        final SettingsGeneralTab self = this;

        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();

        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();

        /* Name */
        {
            form.createLabel("name");
            final Text nameText = form.createTextInput();
            // The name field reads its value from this computer's display name by overriding
            // getValueFromModel.
            nameField = new ModelFormFieldText<ComputerModel>(myComputer, nameText) {
                @Override
                protected String getValueFromModel(ComputerModel model) {
                    return model.getDisplayName();
                }
            };
            // we don't want these computer names to be too long
            new TextFilter(nameText).setMaxChars(30);
        }

        /* Inbound */
        {
            inboundLabel = form.createLabel("inboundBackup");
            inboundButton = form.createButton("button.configure");
            inboundButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // A new dialog is created on the main window's shell for each click.
                    SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
                    dlg.open();
                }
            });
        }

        /* User Idle Delay */
        {
            form.createLabel("userIdleDelay");

            final Text userIdleDelayText = form.createTextInput();
            // Allows the same 1 to 999 range that validate checks, so typed input and validation
            // agree.
            new TextFilter(userIdleDelayText).setMinNum(1).setMaxNum(999);

            form.createLabel("time.minutes");

            // The text shows minutes, as the label beside it and validate's minutes range show,
            // and the converter maps between that display and the stored userIdleDelay value.
            userIdleDelayField = new ConfigFormFieldTextLong(sc.userIdleDelay, new DisplayMinutesNotMillis(1L),
                    userIdleDelayText);
        }

        // Unit label shared by both throttle rows, the localized percent text followed by " CPU".
        final String percentCPU = CPText.getString("_percent") + " CPU";

        /* Idle CPU Throttle Rate */
        {
            form.createLabel("userAwayThrottle");
            Spinner idleThrottleRate = form.createSpinner();
            // A throttle rate is a percentage from 0 to 100, moving by 1 per step and by 10 per
            // page.
            idleThrottleRate.setMinimum(0).setMaximum(100).setIncrement(1).setPageIncrement(10);
            idleThrottleRateField = new ConfigFormFieldSpinner(sc.serviceBackup.backup.idleThrottleRate, idleThrottleRate);
            // Each edit calls idleThrottleRateChanged, which keeps the idle rate from falling
            // below the active rate.
            idleThrottleRate.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    self.idleThrottleRateChanged();
                }
            });
            Label lbl = form.createLabel();
            SWTUtil.setText(lbl, percentCPU);
        }

        /* Active CPU Throttle Rate */
        {
            form.createLabel("userPresentThrottle");
            Spinner activeThrottleRate = form.createSpinner();
            activeThrottleRate.setMinimum(0).setMaximum(100).setIncrement(1).setPageIncrement(10);
            activeThrottleRateField = new ConfigFormFieldSpinner(sc.serviceBackup.backup.activeThrottleRate,
                    activeThrottleRate);
            // Each edit calls activeThrottleRateChanged, the mirror of the idle listener.
            activeThrottleRate.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    self.activeThrottleRateChanged();
                }
            });

            Label lbl = form.createLabel();
            SWTUtil.setText(lbl, percentCPU);
        }

        /* Run on battery power - OK for Windows and Macintosh at this point. */
        final Os os = SystemModel.getInstance().getServiceOs();
        // Decided by the OS the service runs on, from SystemModel, not by the OS running this
        // desktop.
        if (os == Os.Windows || os == Os.Macintosh) {
            form.createLabel("Settings.General.minimumBatteryPercent");
            Spinner batterySpinner = form.createSpinner();
            batterySpinner.setMinimum(0).setMaximum(100).setIncrement(1).setPageIncrement(10);
            runOnBatteryPowerField = new ConfigFormFieldSpinner(sc.serviceBackup.minimumBatteryPercent, batterySpinner);
            form.createLabel("_percent");
        } else {
            runOnBatteryPowerField = null;
        }

        /* Systray - Windows only at this point */
        if (os == Os.Windows) {
            form.createLabel("panel.preferences.systray.label");
            Button btn = form.createCheckbox();
            systrayField = new ConfigFormFieldCheckbox(sc.systrayOnStartup, btn);
        } else {
            systrayField = null;
        }

        /* Menu Bar - Macintosh only at this point */
        if (SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOsVersion(OsVersion.MacTiger)) {
            form.createLabel("panel.preferences.menuBar.label");
            Button btn = form.createButton("panel.preferences.menuBar.button");
            // The launch target comes from a localized template filled with the app's base name.
            final String launchCommand = com.renrilin.i18n.Text.getInstance().getString(
                    "menuBar.launchPathTemplate",
                    CPDesktop.getAppBaseName());
            btn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    try {
                        // Runs the macOS open command with -a and that target; a failure to start
                        // it is only logged, and the user sees no message.
                        ProcessBuilder builder = new ProcessBuilder("open", "-a", launchCommand);
                        builder.start();
                    } catch (IOException e1) {
                        log.error("Unable to open the menu bar", e1);
                    }
                }

            });
            menuBarButton = btn;
        } else {
            menuBarButton = null;
        }

        /* Full Pathnames */
        {
            form.createLabel("showFullFilePath");
            Button btn = form.createCheckbox();
            pathsField = new ConfigFormFieldCheckbox(sc.serviceUI.showFullFilePath, btn);
        }

        /* Language */
        {
            // The language row uses a note label rather than a plain form label.
            form.createNoteLabel("locale");

            Combo combo = form.createCombo();
            langField = new ConfigFormFieldLanguage(sc.serviceUI.locale, combo);
            // The combo also reports its changes directly to the settings panel.
            combo.addModifyListener(listener);
        }

        /* Alerts */
        {
            final StyleableGroup group = form.createStyleableGroup("Notify");
            group.setFillColor(CPColor._CommonColor.WHITE);
            this.notifyForm = new CPGridFormBuilder(group);
            notifyForm.setIgnoreEvents(true);
            notifyForm.layout().columns(3).margin(8, 8);
            // The alerts group spans both columns of the outer form, fills the width and sits 8
            // pixels below the row above.
            form.layout(group).growx().span(2).indent(0, 8);
            group.setTitleFont(CPFont.PORTLET_TITLE);
            group.setTitleColor(CPColor.PORTLET_TITLE);
            // Border
            group.setBorderColor(CPColor.PORTLET_BORDER);
            group.setBorderWidth(1);
            // Title
            group.setTitle(group.getString("title"));
            // Spacing
            notifyForm.skip();
        }
        /* Alert Delivery Time */
        {

            notifyForm.createLabel("deliveryTime");

            Combo combo = notifyForm.createCombo("deliveryTimeValues");
            // The combo's choices come from the NotifyDeliveryTime constants, bound to the
            // notifyDeliveryTime config value.
            notifyTimeField = new ConfigFormFieldCombo(sc.serviceBackup.notifyDeliveryTime, combo, CPConstant.NotifyDeliveryTime.values());

        }
        /* Email */
        {
            // Each alert row fills the three grid columns in order: an icon label, a text label,
            // then the configure button.
            Label lbl = notifyForm.createLabel();
            lbl.setImage(CPImage.getImage("icon_envelope"));

            lbl = notifyForm.createLabel("email");
            notifyForm.layout(lbl).indentY(1);

            emailButton = notifyForm.createButton("button.configure");

            emailButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    SettingsBackupEmailDialog dlg = new SettingsBackupEmailDialog(MainWindow.getInstance().getShell());
                    dlg.open();
                }
            });
        }
        /* Twitter */
        {
            final AppModel appModel = AppModel.getInstance();
            // The Twitter row exists only for consumer mode with a browser available; otherwise
            // twitterButton stays null and notifyForm keeps ignoring events and gets no listeners.
            if (appModel.isConsumer() && appModel.isBrowserAvailable()) {
                Label img = notifyForm.createLabel();
                img.setImage(CPImage.getImage("icon_social_twitter"));

                Label lbl = notifyForm.createLabel("twitter");
                notifyForm.layout(lbl).indentY(2);

                twitterButton = notifyForm.createButton("button.configure");
                twitterButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        SettingsBackupTwitterDialog dlg = new SettingsBackupTwitterDialog(MainWindow.getInstance().getShell());
                        dlg.open();
                    }
                });
                // Grouping these three controls lets handleModelUpdate(ConfigModel) include or
                // exclude the whole Twitter row with one call.
                notifyForm.layout().addGroupControls(ControlGroups.TWITTER, img, lbl, twitterButton);

                // Enable and add listener only if button configuration is possible
                notifyForm.setIgnoreEvents(false);
                notifyForm.addListeners(listener);
            } else {
                twitterButton = null;
            }
        }

        // Registers for updates from the cpc computer, this computer and the config model; the
        // handleModelUpdate overloads below take ComputerModel and ConfigModel.
        SocialNetworkModel.getInstance().getCpc().addObserver(this);
        myComputer.addObserver(this);
        conf.addObserver(this);

        // do this last
        form.setIgnoreEvents(false);

        AppTimer.end(this.getClass().getSimpleName());
    }

    /**
     * Called when the tab becomes visible and after each config update, so it re-applies every
     * constraint each time rather than relying on earlier ones.
     */
    @Override
    public void layoutControls() {
        // Text fields sit 2 pixels from their unit labels on Macintosh and at the standard text
        // spacing elsewhere.
        final String textLabelGap = SystemProperties.isOs(Os.Macintosh)
                                                                       ? "2px"
                                                                       : CPMigLayout.SPACING_TEXT;
        // Starts from the base form-in-tabs constraints with empty row constraints before setting
        // the per-control constraints below.
        form.layout().set(CPMigLayout.createFormInTabs().rowContraints(""));
        form.layout(nameField.getControl()).size("50px:200px:200px", null).sizeGroupY(ControlGroups.SIZE1);

        form.layout(userIdleDelayField.getControl()).gap(null, textLabelGap, null, null);
        form.layout(idleThrottleRateField.getControl()).gap(null, textLabelGap, null, null);
        form.layout(activeThrottleRateField.getControl()).gap(null, textLabelGap, null, null);

        form.layout(pathsField.getControl()).sizeGroupY(ControlGroups.SIZE1);

        if (systrayField != null) {
            form.layout(systrayField.getControl()).sizeGroupY(ControlGroups.SIZE1);
        }

        if (menuBarButton != null) {
            form.layout(menuBarButton).sizeGroupY(ControlGroups.SIZE1);
        }

        if (runOnBatteryPowerField != null) {
            form.layout(runOnBatteryPowerField.getControl()).gap(null, textLabelGap, null, null);
            // split(2) puts the field and the following unit label in one cell, and the sizeGroupY
            // call gives that row the shared SIZE1 height.
            form.layout(runOnBatteryPowerField.getControl()).split(2).sizeGroupY(ControlGroups.SIZE1);
        }

        // The idle delay box has a fixed 45 pixel width, enough for three digits, and is also
        // split with its minutes label.
        form.layout(userIdleDelayField.getControl()).split(2).sizeGroupY(ControlGroups.SIZE1).size("45px!", null);
        form.layout(idleThrottleRateField.getControl()).split(2).sizeGroupY(ControlGroups.SIZE1);
        form.layout(activeThrottleRateField.getControl()).split(2).sizeGroupY(ControlGroups.SIZE1);
    }

    @Override
    public void setVisible(boolean visible) {
        // Recomputes the layout every time the tab is shown, so rows included or excluded while it
        // was hidden are laid out correctly.
        super.setVisible(visible);
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    /**
     * Raising the active rate above the idle rate lifts the idle rate to match; for example idle
     * 20 with active set to 50 leaves both at 50, and the values then being equal, the opposite
     * check finds nothing to change.
     */
    private void activeThrottleRateChanged() {
        int idle = idleThrottleRateField.getValue();
        int active = activeThrottleRateField.getValue();
        if (idle < active) {
            idleThrottleRateField.setValue(active);
        }
    }

    /**
     * Lowering the idle rate below the active rate lowers the active rate to match; for example
     * active 50 with idle set to 30 leaves both at 30.
     */
    private void idleThrottleRateChanged() {
        int idle = idleThrottleRateField.getValue();
        int active = activeThrottleRateField.getValue();
        if (idle < active) {
            activeThrottleRateField.setValue(idle);
        }
    }

    @Override
    public boolean isBackupDataLost() {
        // Changes on this tab never cause loss of backup data.
        return false; // no backup data to lose
    }

    @Override
    public boolean isModified() {
        // Fields are checked in a fixed order, and the first modified one throws
        // SettingModifiedException carrying its name, so one catch handles every case.
        try {
            if (nameField.isModified()) {
                throw new SettingModifiedException("machineName");
            }

            if (userIdleDelayField.isModified()) {
                throw new SettingModifiedException("userIdleDelayField");
            }

            if (idleThrottleRateField.isModified()) {
                throw new SettingModifiedException("idleThrottleRateField");
            }

            if (activeThrottleRateField.isModified()) {
                throw new SettingModifiedException("activeThrottleRateField");
            }

            if (runOnBatteryPowerField != null && runOnBatteryPowerField.isModified()) {
                throw new SettingModifiedException("runOnBatteryPowerField");
            }

            if (systrayField != null && systrayField.isModified()) {
                throw new SettingModifiedException("systrayField");
            }

            if (pathsField.isModified()) {
                throw new SettingModifiedException("showFullFilePathButton");
            }

            if (langField.isModified()) {
                throw new SettingModifiedException("locale");
            }

            if (notifyTimeField.isModified()) {
                throw new SettingModifiedException("notifyDeliveryTime");
            }
        } catch (SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return true;
        }

        // Reached only when no checked field is modified; the menu bar, inbound, email and Twitter
        // buttons open dialogs or commands and are not checked here.
        return false;
    }

    @Override
    public void revert() {
        // Calls update(true) on each bound field, where the model handlers call update(false);
        // optional fields are touched only when present.
        nameField.update(true);
        idleThrottleRateField.update(true);
        activeThrottleRateField.update(true);
        userIdleDelayField.update(true);

        if (runOnBatteryPowerField != null) {
            runOnBatteryPowerField.update(true);
        }

        if (systrayField != null) {
            systrayField.update(true);
        }

        pathsField.update(true);
        langField.update(true);

        notifyTimeField.update(true);
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        // Returns without touching the event when nothing changed, so no config or computer object
        // is created.
        if (!isModified()) {
            return;
        }

        final ServiceConfig sc = event.createConfig();
        final BackupConfig bc = sc.serviceBackup.backup;

        // The name is written only when changed and non-empty, through a computer object the event
        // creates; a blank name is left for validate to report.
        if (nameField.isModified() && !nameField.isEmpty()) {
            Computer c = event.createComputer();
            c.setName(nameField.getValue());
        }

        // Every other unlocked field value is copied into the new config even if unchanged, and a
        // locked setting is never written.
        if (!userIdleDelayField.isLocked()) {
            sc.userIdleDelay.setValue(userIdleDelayField.getValue());
        }

        if (!idleThrottleRateField.isLocked()) {
            bc.idleThrottleRate.setValue(idleThrottleRateField.getValue());
        }

        if (!activeThrottleRateField.isLocked()) {
            bc.activeThrottleRate.setValue(activeThrottleRateField.getValue());
        }

        if (runOnBatteryPowerField != null && !runOnBatteryPowerField.isLocked()) {
            final Integer minBattery = runOnBatteryPowerField.getValue();
            sc.serviceBackup.minimumBatteryPercent.setValue(minBattery);
        }

        if (systrayField != null && !systrayField.isLocked()) {
            final boolean on = systrayField.getValue();
            sc.systrayOnStartup.setValue(on);
        }

        if (!pathsField.isLocked()) {
            final boolean show = pathsField.getValue();
            sc.serviceUI.showFullFilePath.setValue(show);
        }

        if (!langField.isLocked()) {
            final String locale = langField.getValue();
            sc.serviceUI.locale.setValue(locale);
        }

        if (!notifyTimeField.isLocked()) {
            String value = notifyTimeField.getValue();
            sc.serviceBackup.notifyDeliveryTime.setValue(value);
        }
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // A missing or empty machine name adds MACHINE_NAME_BLANK.
        if (!LangUtils.hasValue(nameField.getValue())) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.MACHINE_NAME_BLANK));
        }

        // The idle delay is read back from the text control as minutes; 0 or 1000 adds
        // INVALID_MINUTES, while 1 and 999 pass.
        int userIdleDelayMinutes = SWTUtil.getInt(userIdleDelayField.getControl());
        if ((userIdleDelayMinutes < 1) || (userIdleDelayMinutes > 999)) {
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_MINUTES));
        }
    }

    /**
     * Refreshes the name field, then enables the Twitter button only for an update whose guid
     * matches the cpc computer, and only when the row exists.
     */
    public void handleModelUpdate(ComputerModel model) {
        nameField.update(false);

        ComputerModel cpc = SocialNetworkModel.getInstance().getCpc();
        if (model.getGuid() == cpc.getGuid() && twitterButton != null) {
            UserModel user = SocialNetworkModel.getInstance().getMyUser();
            boolean setup = user.isTwitterEnabled();
            boolean connected = ComputerListModel.getInstance().isConnected(cpc);
            // Enabled when the user has Twitter set up or the cpc computer is connected; otherwise
            // disabled.
            twitterButton.setEnabled(setup || connected);
        }
    }

    public void handleModelUpdate(ConfigModel model) {
        // The inbound row is hidden only when listenForBackup is locked and off; if it is locked
        // on, or not locked at all, the row stays.
        final boolean inboundLocked = model.getConfig().servicePeer.listenForBackup.isLocked()
                &&
                !model.getConfig().servicePeer.listenForBackup.getValue();
        form.layout(inboundLabel).include(!inboundLocked);
        form.layout(inboundButton).include(!inboundLocked);
        if (!inboundLocked) {
            // The button reads "configure" while listening for backups is on and "enable..." while
            // it is off.
            final String name = model.getConfig().servicePeer.listenForBackup.getValue()
                                                                                        ? CPText.getString("button.configure")
                                                                                        : CPText.getString("button.enable")
                                                                                                + "...";
            SWTUtil.setText(inboundButton, name);
        }

        // Pulls the current config into every bound field, skipping the optional fields that were
        // not created.
        nameField.update(false);
        userIdleDelayField.update(false);
        idleThrottleRateField.update(false);
        activeThrottleRateField.update(false);

        if (runOnBatteryPowerField != null) {
            runOnBatteryPowerField.update(false);
        }

        if (systrayField != null) {
            systrayField.update(false);
        }

        pathsField.update(false);
        langField.update(false);

        // hide the alerts section when all email alerts are locked off
        final boolean visible = isAlertsVisible(model);
        form.layout(notifyForm.getComposite()).include(visible);

        notifyTimeField.update(false);

        if (twitterButton != null) {
            final ServiceConfig sc = model.getConfig();
            final ServiceBackupConfig sbc = sc.serviceBackup;
            // Each Twitter alert counts as available when it is on or not locked, and the row is
            // shown if any counts; all three locked off hides it.
            final boolean status = sbc.backupStatusTwitterEnabled.getValue() || !sbc.backupStatusTwitterEnabled.isLocked();
            final boolean warn = sbc.warningTwitterEnabled.getValue() || !sbc.warningTwitterEnabled.isLocked();
            final boolean severe = sbc.severeTwitterEnabled.getValue() || !sbc.severeTwitterEnabled.isLocked();
            final boolean showTwitter = status || warn || severe;
            notifyForm.layout().include(showTwitter, ControlGroups.TWITTER);
        }

        // Let Java layout engine run
        layoutControls();
        layout(true, true);
    }

    /**
     * For consumers the backup alerts section is always shown; otherwise it is shown unless every email alert is
     * locked off.
     */
    private boolean isAlertsVisible(ConfigModel model) {
        if (AppModel.getInstance().isConsumer()) {
            return true;
        }

        final ServiceConfig sc = model.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        // Each email alert counts when it is on or not locked; visible ends false only when all
        // three are locked and off.
        boolean visible = sbc.backupStatusEmailEnabled.getValue() || !sbc.backupStatusEmailEnabled.isLocked();
        visible |= sbc.warningEmailEnabled.getValue() || !sbc.warningEmailEnabled.isLocked();
        visible |= sbc.severeEmailEnabled.getValue() || !sbc.severeEmailEnabled.isLocked();

        return visible;
    }
}
