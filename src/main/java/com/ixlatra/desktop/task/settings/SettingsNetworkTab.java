/*
 * Settings tab that shows the service's network details and edits its bandwidth limits, message
 * buffer sizes and QoS (DSCP) values, each as a WAN/LAN pair in a three-column grid. The
 * constructor builds the widgets and registers the tab as an observer of the config model and two
 * computer models. The two handleModelUpdate overloads push model values into the widgets.
 * isModified compares the widgets with the stored config, and save copies editable values into a
 * new config from the submit event. qosList and the two QoS combos must stay index-aligned; addQOS
 * is the only place that grows them.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.CPInputDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ConnectionDiscoveryStatusText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayBinaryKiloBytesNotBytes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;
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

/**
 * The settings panel drives this tab through ISettingsTab: revert reloads the widgets from the
 * models, isModified detects edits and save writes them out. Between those calls, model changes
 * arrive through the observer callbacks.
 */
public class SettingsNetworkTab extends AppComposite implements ISettingsTab {
    private static final Logger log = LoggerFactory.getLogger(SettingsNetworkTab.class.getName());

    /**
     * Text prefix for QoS combo items that addQOS inserts at runtime; for example, value 46 is
     * shown as "DSCP-46".
     */
    private static final String DSCP_PREFIX = "DSCP-";
    /**
     * Size argument passed to createTextInput for each of the four buffer size fields.
     */
    private final static int MSG_BUFFER_TEXT_SIZE = 40;
    /**
     * Fixed width for the left-column labels of the rate and buffer rows, so the WAN and LAN
     * columns line up under their headers.
     */
    private final static int LABEL_WIDTH = 225;

    /**
     * Observed; its service config is both the source of displayed values and the baseline
     * isModified compares against.
     */
    private final ConfigModel config;
    /**
     * Observed; its addresses and connection discovery status fill the read-only fields at the
     * top.
     */
    private final ComputerModel thisComputer;
    /**
     * Observed; whether ComputerListModel reports it connected decides if the discovery button can
     * be enabled.
     */
    private final ComputerModel cpcComputer;

    /**
     * Three-column grid: label, WAN control, LAN control.
     */
    private final CPGridFormBuilder form;

    /**
     * WAN selectors use the highBandwidthRate and lowBandwidthRate settings, LAN selectors the
     * lan-prefixed ones; each is disabled when its setting is locked.
     */
    private final BandwidthSelector lowBandwidthSelector;
    private final BandwidthSelector highBandwidthSelector;
    private final BandwidthSelector lanLowBandwidthSelector;
    private final BandwidthSelector lanHighBandwidthSelector;

    // NOTE, it's important the qosList is synced up with the Combo items
    private List<Integer> qosList = new ArrayList<Integer>();
    /**
     * Each combo's item i maps to qosList.get(i), except the last item, which opens the custom
     * DSCP prompt.
     */
    private final Combo lanBandwidthQOS;
    private final Combo wanBandwidthQOS;

    private final Text internalAddress;
    private final Text externalAddress;
    private final Text connectionDiscoveryStatus;
    private final Button connectionDiscoveryButton;

    /**
     * Each field binds one servicePeer buffer size setting to its text box and reports its own
     * modified and locked state.
     */
    private ConfigFormFieldTextInteger wanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger wanOutboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanInboundMessageBufferSize;
    private ConfigFormFieldTextInteger lanOutboundMessageBufferSize;

    public SettingsNetworkTab(final Composite tabFolder, final AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Network", SWT.NONE);
        AppTimer.begin(this.getClass().getSimpleName());
        assert parent instanceof FormEvent.Listener;

        // These four values must match, in order, the leading items of the bandwidthQOS.values
        // list, because getSelectedBandwidthQOS reads them by combo index. For example, index 1
        // gives 0 and index 3 gives 8.
        qosList.add(2);
        qosList.add(0);
        qosList.add(4);
        qosList.add(8);

        this.config = appModel.getConfigModel();
        // Observer registration makes the matching handleModelUpdate overload run whenever the
        // model changes.
        config.addObserver(this);

        this.thisComputer = appModel.getSocial().getMyComputer();
        thisComputer.addObserver(this);

        this.cpcComputer = appModel.getSocial().getCpc();
        cpcComputer.addObserver(this);

        final ServiceConfig sc = config.getConfig();

        // Macintosh gets a smaller top margin than other platforms.
        int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        this.form = new CPGridFormBuilder(this);
        form.addListeners((FormEvent.Listener) parent);
        form.layout().columns(3).margin(15, topMargin, 15, SWT.DEFAULT).spacing(5, 5);

        form.createLabel("ipaddress.internalLabel");
        this.internalAddress = form.createTextInputReadOnly();
        // Span 2 stretches the read-only address across both the WAN and LAN columns.
        form.layout(internalAddress).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            internalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        // Outside Macintosh, the read-only text is shifted left by CPLayout.SPACING_TEXT.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            form.layout(internalAddress).indentX(-CPLayout.SPACING_TEXT);
        }

        form.createLabel("ipaddress.externalLabel");
        this.externalAddress = form.createTextInputReadOnly();
        form.layout(externalAddress).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            externalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            form.layout(externalAddress).indentX(-CPLayout.SPACING_TEXT);
        }

        this.connectionDiscoveryButton = form.createButton("Settings.Network.connectionDiscoveryButton");
        // Starts disabled; handleModelUpdate(ComputerModel) enables it once cpcComputer is
        // connected and no discovery is running.
        connectionDiscoveryButton.setEnabled(false);
        connectionDiscoveryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new CommandAction("startConnectionDiscovery", false));
            }
        });
        this.connectionDiscoveryStatus = form.createTextInputReadOnly();
        form.layout(connectionDiscoveryStatus).fill(true, false).span(2);
        if (SystemProperties.isOs(Os.Macintosh)) {
            connectionDiscoveryStatus.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        } else {
            form.layout(connectionDiscoveryStatus).indentX(-CPLayout.SPACING_TEXT);
        }
        // Each skip leaves one grid cell empty. These two skips and the one below fill a blank row
        // after the discovery button and status row.
        form.skip();
        form.skip();

        // add wirless if service can support
        form.skip();
        // Checks the OS the service runs on, not the desktop's own OS; the interface and wireless
        // rows exist only when the service runs on Macintosh or Windows.
        Os os = SystemModel.getInstance().getServiceOs();
        if (os == Os.Macintosh || os == Os.Windows) {

            form.createLabel("Settings.Network.Interfaces.label");
            Button btn = form.createButton("button.configure");
            btn.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    SettingsNetworkInterfacesDialog dlg = new SettingsNetworkInterfacesDialog(MainWindow.getInstance().getShell());
                    dlg.open();
                }

            });

            form.skip();
            form.createLabel("Settings.Network.Wireless.label");
            btn = form.createButton("button.configure");
            btn.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    SettingsNetworkWirelessDialog dlg = new SettingsNetworkWirelessDialog(MainWindow.getInstance().getShell());
                    dlg.open();
                }

            });

            // This skip ends the wireless row, and the next three leave a blank row.
            form.skip();
            form.skip();
            form.skip();
            form.skip();
        }

        //OFFSET
        form.skip();

        Label label = form.createLabel("WAN");
        form.layout(label).indent(15, 0);
        // The WAN header joins the HiddenLan group as well, so both headers disappear together
        // when the LAN column is hidden.
        form.layout().addGroupControls(Controls.HiddenLan, label);

        label = form.createLabel("LAN");
        form.layout(label).indent(15, 0);
        form.layout().addGroupControls(Controls.HiddenLan, label);

        // Macintosh nudges every WAN/LAN control 2 pixels left.
        final int xIndent = SystemProperties.isOs(Os.Macintosh) ? -2 : 0;

        // WAN high rate limit
        String name = form.getString("bandwidthRate.high");
        Label lbl = form.createLabel();
        lbl.setText(name);
        form.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        // The localized label text doubles as the selector's name; the LAN selector below reuses
        // the same name.
        this.highBandwidthSelector = form.createBandwidthSelector(name);
        form.layout(highBandwidthSelector).indent(xIndent, 0);

        // LAN high rate limit
        this.lanHighBandwidthSelector = form.createBandwidthSelector(name);
        form.layout(lanHighBandwidthSelector).indent(xIndent, 0);

        // WAN low rate limit
        name = form.getString("bandwidthRate.low");
        lbl = form.createLabel();
        lbl.setText(name);
        form.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        this.lowBandwidthSelector = form.createBandwidthSelector(name);
        form.layout(lowBandwidthSelector).indent(xIndent, 0);

        this.lanLowBandwidthSelector = form.createBandwidthSelector(name);
        form.layout(lanLowBandwidthSelector).indent(xIndent, 0);

        // WAN outbound buffer size
        lbl = form.createLabel("outboundMessageBufferSize");
        form.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        // A nested two-column form puts the text box and its "KB" label together in one grid cell.
        GridFormBuilder outboundForm = form.createForm(2);
        outboundForm.addListeners((FormEvent.Listener) parent);
        outboundForm.layout().compact();
        Text outboundText = outboundForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        // Typed input is limited to whole numbers from 1 to 99999.
        new TextFilter(outboundText).setMinNum(1).setMaxNum(99999);
        // The converter passed here governs how the stored setting is shown and read back in the
        // text box next to the KB label.
        this.wanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.outboundMessageBufferSize, new DisplayBinaryKiloBytesNotBytes(), outboundText);
        outboundForm.layout(outboundText).indent(xIndent, 0);
        lbl = outboundForm.createLabel("!KB");
        outboundForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);

        // LAN outbound buffer size
        outboundForm = form.createForm(2);
        outboundForm.addListeners((FormEvent.Listener) parent);
        outboundForm.layout().compact();
        outboundText = outboundForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(outboundText).setMinNum(1).setMaxNum(99999);
        this.lanOutboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.siteLocalOutboundMessageBufferSize, new DisplayBinaryKiloBytesNotBytes(), outboundText);
        outboundForm.layout(outboundText).indent(xIndent, 0);
        lbl = outboundForm.createLabel("!KB");
        outboundForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);
        // Only the LAN "KB" label is grouped here; the LAN field's control joins the HiddenLan
        // group at the end of the constructor.
        form.layout().addGroupControls(Controls.HiddenLan, lbl);

        // WAN inbound buffer size
        lbl = form.createLabel("inboundMessageBufferSize");
        form.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        GridFormBuilder inboundForm = form.createForm(2);
        inboundForm.addListeners((FormEvent.Listener) parent);
        inboundForm.layout().compact();
        Text inboundText = inboundForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(inboundText).setMinNum(1).setMaxNum(99999);
        this.wanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.inboundMessageBufferSize, new DisplayBinaryKiloBytesNotBytes(), inboundText);
        inboundForm.layout(inboundText).indent(xIndent, 0);
        lbl = inboundForm.createLabel("!KB");
        inboundForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);

        // LAN inbound buffer size
        inboundForm = form.createForm(2);
        inboundForm.addListeners((FormEvent.Listener) parent);
        inboundForm.layout().compact();
        inboundText = inboundForm.createTextInput(MSG_BUFFER_TEXT_SIZE);
        new TextFilter(inboundText).setMinNum(1).setMaxNum(99999);
        this.lanInboundMessageBufferSize = new ConfigFormFieldTextInteger(sc.servicePeer.siteLocalInboundMessageBufferSize, new DisplayBinaryKiloBytesNotBytes(), inboundText);
        inboundForm.layout(inboundText).indent(xIndent, 0);
        lbl = inboundForm.createLabel("!KB");
        inboundForm.layout(lbl).indent(CPLayout.SPACING_TEXT, 0);
        form.layout().addGroupControls(Controls.HiddenLan, lbl);

        // QOS label
        form.createNoteLabel("bandwidthQOS.label");

        // WAN QOS values
        this.wanBandwidthQOS = form.createCombo("bandwidthQOS.values");
        form.layout(wanBandwidthQOS).indent(xIndent, 2);

        // LAN QOS values
        this.lanBandwidthQOS = form.createCombo("bandwidthQOS.values");
        form.layout(lanBandwidthQOS).indent(xIndent, 2);
        // add a listener for the last combo item, which allows users to enter a custom DSCP value
        final SettingsNetworkTab tab = this;
        // One listener serves both combos. It returns early while setIgnoreEvents has flagged the
        // combos, so handleModelUpdate's own selections never prompt. Choosing the last item opens
        // a prompt for a number from 0 to 254. Valid input is added to both combos and selected in
        // this one.
        ModifyListener qosModifyListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                Combo combo = (Combo) e.widget;
                Object data = e.widget.getData("IGNORE_EVENTS");
                if (data != null && data instanceof Boolean && (Boolean) data) {
                    // special case, ignore it
                    return;
                }
                // Only the last item triggers the prompt; choosing any other item is left for
                // isModified and save to read later.
                int selectedIndex = combo.getSelectionIndex();
                if (selectedIndex == combo.getItemCount() - 1) {
                    TextFilter filter = new TextFilter();
                    filter.setMinNum(0).setMaxNum(254).setMaxChars(3);
                    CPInputDialog dlg = new CPInputDialog(tab.getShell());
                    dlg.setName(CPText.getString("Settings.Network.bandwidthQOS.customDSCP")) //
                            .setFilter(filter);
                    dlg.open();
                    String result = dlg.getResult();
                    boolean added = false;
                    if (LangUtils.hasValue(result)) {
                        try {
                            // valid DSCP values are even numbers between 0 to 254, so require the last bit to be 0
                            int qos = Integer.valueOf(result) & 0xfe;

                            // addQOS returns the existing index if the masked value is already
                            // listed. For example, entering 47 is masked to 46, and entering 3 is
                            // masked to 2, which reselects the first item.
                            addQOS(qos);
                            setSelectedBandwidthQOS(qos, combo);
                            added = true;
                        } catch (NumberFormatException exception) {
                            log.warn("Unable to add DSCP to QOS combo.", e);
                        }
                    }
                    // On cancel, empty or unparsable input, the combo returns to the saved config
                    // value, so the custom item is never left selected.
                    if (!added) {
                        if (combo == lanBandwidthQOS) {
                            Integer qos = ConfigModel.getInstance().getConfig().serviceBackup.lanTcpTrafficClass.getValue();
                            setSelectedBandwidthQOS(qos, lanBandwidthQOS);
                        } else {
                            Integer qos = ConfigModel.getInstance().getConfig().serviceBackup.wanTcpTrafficClass.getValue();
                            setSelectedBandwidthQOS(qos, wanBandwidthQOS);
                        }
                    }
                }
            }
        };
        lanBandwidthQOS.addModifyListener(qosModifyListener);
        wanBandwidthQOS.addModifyListener(qosModifyListener);

        // group controls based on whether it is hidden if a Business service (CPBE)
        form.layout().addGroupControls(Controls.HiddenLan, //
                lanHighBandwidthSelector, //
                lanLowBandwidthSelector, //
                lanOutboundMessageBufferSize.getControl(), //
                lanInboundMessageBufferSize.getControl(), //
                lanBandwidthQOS);
        // For business services, the LAN controls grouped above are hidden.
        if (AppModel.getInstance().isBusiness()) {
            form.layout().setVisible(Controls.HiddenLan, false);
        }

        // Closes the timing started by AppTimer.begin at the top of the constructor.
        AppTimer.end(this.getClass().getSimpleName());
    }

    /**
     * 
     * Prevent recursive events by setting the data on the combo's to indicate the event should be
     * ignored.
     * 
     * @param ignore
     */
    private void setIgnoreEvents(boolean ignore) {
        // The flag is a data key on each combo that the QoS modify listener reads: Boolean true
        // suppresses it, and null lets it run again.
        if (ignore) {
            lanBandwidthQOS.setData("IGNORE_EVENTS", new Boolean(true));
            wanBandwidthQOS.setData("IGNORE_EVENTS", new Boolean(true));
        } else {
            lanBandwidthQOS.setData("IGNORE_EVENTS", null);
            wanBandwidthQOS.setData("IGNORE_EVENTS", null);
        }

    }

    /**
     * Compares each widget with the stored config in a fixed order. The first difference throws
     * SettingModifiedException, whose name is trace-logged before returning true. Any other
     * Throwable is also treated as modified. Rates are compared as exact floats.
     */
    @Override
    public boolean isModified() {
        final ServiceConfig sc = config.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        try {
            float highBandwidthRate = highBandwidthSelector.getRate();
            if (highBandwidthRate != sbc.highBandwidthRate.getValue()) {
                throw new SettingModifiedException("highBandwidthRate");
            }
            float lowBandwidthRate = lowBandwidthSelector.getRate();
            if (lowBandwidthRate != sbc.lowBandwidthRate.getValue()) {
                throw new SettingModifiedException("lowBandwidthRate");
            }
            float lanHighBandwidthRate = lanHighBandwidthSelector.getRate();
            if (lanHighBandwidthRate != sbc.lanHighBandwidthRate.getValue()) {
                throw new SettingModifiedException("lanHighBandwidthRate");
            }
            float lanLowBandwidthRate = lanLowBandwidthSelector.getRate();
            if (lanLowBandwidthRate != sbc.lanLowBandwidthRate.getValue()) {
                throw new SettingModifiedException("lanLowBandwidthRate");
            }
            if (wanOutboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("wanOutboundMessageBufferSize");
            }
            if (wanInboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("wanInboundMessageBufferSize");
            }
            if (lanOutboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("lanOutboundMessageBufferSize");
            }
            if (lanInboundMessageBufferSize.isModified()) {
                throw new SettingModifiedException("lanInboundMessageBufferSize");
            }

            Integer configTrafficClass = sbc.lanTcpTrafficClass.getValue();
            int selectedTrafficClass = getSelectedBandwidthQOS(lanBandwidthQOS);
            // The Integer is unboxed for this comparison, so a null config value throws and is
            // caught below, which yields true.
            if (configTrafficClass != selectedTrafficClass) {
                throw new SettingModifiedException("lanBandwidthQOS");
            }
            configTrafficClass = sbc.wanTcpTrafficClass.getValue();
            selectedTrafficClass = getSelectedBandwidthQOS(wanBandwidthQOS);
            // The int is autoboxed and compared with equals against the stored Integer.
            if (!configTrafficClass.equals(selectedTrafficClass)) {
                throw new SettingModifiedException("wanBandwidthQOS");
            }
            // Success
            return false;
        } catch (SettingModifiedException pe) {
            if (log.isTraceEnabled()) {
                log.trace(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return true;
        }
    }

    /**
     * Returns false unconditionally for this tab.
     */
    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * Reloads every widget from the models. Buffer fields get update(true) here, while
     * handleModelUpdate(ConfigModel) passes false.
     */
    @Override
    public void revert() {
        // Refreshes the addresses, the discovery status text and the discovery button.
        handleModelUpdate(thisComputer);
        handleModelUpdate(config);
        wanOutboundMessageBufferSize.update(true);
        wanInboundMessageBufferSize.update(true);
        lanOutboundMessageBufferSize.update(true);
        lanInboundMessageBufferSize.update(true);
    }

    /**
     * Does nothing unless isModified finds a difference. Otherwise it copies values into the
     * config created by the event. Disabled selectors and combos are skipped (handleModelUpdate
     * disables them when their setting is locked), and so are locked buffer fields.
     */
    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return;
        }
        final ServiceConfig sc = event.createConfig();

        if (highBandwidthSelector.isEnabled()) {
            final float highBandwidthRate = highBandwidthSelector.getRate();
            sc.serviceBackup.highBandwidthRate.setValue(highBandwidthRate);
        }
        if (lowBandwidthSelector.isEnabled()) {
            final float lowBandwidthRate = lowBandwidthSelector.getRate();
            sc.serviceBackup.lowBandwidthRate.setValue(lowBandwidthRate);
        }
        if (lanHighBandwidthSelector.isEnabled()) {
            final float highBandwidthRate = lanHighBandwidthSelector.getRate();
            sc.serviceBackup.lanHighBandwidthRate.setValue(highBandwidthRate);
        }
        if (lanLowBandwidthSelector.isEnabled()) {
            final float lowBandwidthRate = lanLowBandwidthSelector.getRate();
            sc.serviceBackup.lanLowBandwidthRate.setValue(lowBandwidthRate);
        }
        if (lanBandwidthQOS.isEnabled()) {
            final int qos = getSelectedBandwidthQOS(lanBandwidthQOS);
            sc.serviceBackup.lanTcpTrafficClass.setValue(qos);
        }
        if (wanBandwidthQOS.isEnabled()) {
            final int qos = getSelectedBandwidthQOS(wanBandwidthQOS);
            sc.serviceBackup.wanTcpTrafficClass.setValue(qos);
        }
        if (!wanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.outboundMessageBufferSize.setValue(wanOutboundMessageBufferSize.getValue());
        }
        if (!wanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.inboundMessageBufferSize.setValue(wanInboundMessageBufferSize.getValue());
        }
        if (!lanOutboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalOutboundMessageBufferSize.setValue(lanOutboundMessageBufferSize.getValue());
        }
        if (!lanInboundMessageBufferSize.isLocked()) {
            sc.servicePeer.siteLocalInboundMessageBufferSize.setValue(lanInboundMessageBufferSize.getValue());
        }
    }

    /**
     * Empty: this tab has no reset behavior.
     */
    @Override
    public void reset() {
    }

    /**
     * Empty: this tab adds no validation errors.
     */
    @Override
    public void validate(Set<CPErrors.Error> errors) {
    }

    /**
     * Converts the combo selection to a QoS value through qosList. No selection (-1), or the
     * custom last item, fails the assertion when assertions are on and otherwise returns 0.
     */
    private int getSelectedBandwidthQOS(Combo bandwidthQOS) {
        int selected = bandwidthQOS.getSelectionIndex();
        if (selected < 0 || selected >= (bandwidthQOS.getItemCount() - 1)) {
            assert !(selected < 0 | selected >= (bandwidthQOS.getItemCount() - 1)) : "Invalid Combo selected index.";
            return 0;
        } else {
            return qosList.get(selected);
        }
    }

    /**
     * Finds the combo index for a QoS value, adding a DSCP item first if the value is not yet
     * listed. It calls select only when the index differs from the current selection.
     */
    private void setSelectedBandwidthQOS(int qos, Combo bandwidthQOS) {
        int index = qosList.indexOf(qos);
        if (index < 0) {
            index = addQOS(qos);
        }
        // When assertions are off, an out-of-range index still reaches select below.
        if (index < 0 | index >= (bandwidthQOS.getItemCount() - 1)) {
            assert !(index < 0 | index >= (bandwidthQOS.getItemCount() - 1)) : "Invalid index, qosList is out of sync with Combo.";
        }
        if (index != bandwidthQOS.getSelectionIndex()) {
            bandwidthQOS.select(index);
        }
    }

    /*
     * Add a QOS value to the Combo item arrays.
     * 
     * @param qos
     * 
     * @return the list index of the QOS, which correspond to the Combo index selected
     */
    private int addQOS(int qos) {
        // Appends the value to qosList and inserts the matching item just before the last item of
        // both combos, so list and combo indexes stay equal. For example, from [2,0,4,8], adding
        // 46 returns 4, and "DSCP-46" goes to index 4 in both combos, pushing the custom item to
        // index 5.
        int i = qosList.indexOf(qos);

        if (i < 0) {
            qosList.add(qos);
            i = qosList.size() - 1;
            // insert it before the "Custom..." item
            lanBandwidthQOS.add(DSCP_PREFIX + qos, lanBandwidthQOS.getItemCount() - 1);
            wanBandwidthQOS.add(DSCP_PREFIX + qos, wanBandwidthQOS.getItemCount() - 1);
        }

        return i;
    }

    /**
     * Runs for any observed ComputerModel. The address and status fields change only when the
     * model is thisComputer. For other models, the button state depends on cpcComputer's
     * connection alone.
     */
    @Override
    public void handleModelUpdate(ComputerModel model) {
        boolean discoveryEnabled = ComputerListModel.getInstance().isConnected(cpcComputer);

        boolean myComputer = thisComputer.getGuid() == model.getGuid();
        if (myComputer) {
            String str = model.getFullAddress();
            SWTUtil.setText(internalAddress, str);

            str = model.getDisplayPublicAddress();
            SWTUtil.setText(externalAddress, str);

            ConnectionDiscoveryStatus status = model.getConnectionDiscoveryStatus();
            // A running discovery keeps the button disabled; a null status counts as not running.
            discoveryEnabled = discoveryEnabled && (status == null || !status.isRunning());

            str = ConnectionDiscoveryStatusText.getStatusLine(status);
            SWTUtil.setText(connectionDiscoveryStatus, str);
        }
        connectionDiscoveryButton.setEnabled(discoveryEnabled);
    }

    /**
     * Reads the config field rather than the argument. It reloads every selector, buffer field and
     * combo, disabling each one whose setting is locked. The ignore flag is set for the whole
     * update and cleared in finally, so the QoS listener works again even if a step throws.
     */
    @Override
    public void handleModelUpdate(ConfigModel model) {
        try {
            // prevent the QOS combo listeners from reacting to these updates
            setIgnoreEvents(true);
            final ServiceConfig sc = config.getConfig();
            final ServiceBackupConfig sbc = sc.serviceBackup;

            // update WAN high bandwidth and the selector
            float highRate = sbc.highBandwidthRate.getValue();
            highBandwidthSelector.setRate(highRate);
            highBandwidthSelector.setEnabled(!sbc.highBandwidthRate.isLocked());

            // update WAN low bandwidth and the selector
            float lowRate = sbc.lowBandwidthRate.getValue();
            lowBandwidthSelector.setRate(lowRate);
            lowBandwidthSelector.setEnabled(!sbc.lowBandwidthRate.isLocked());

            // update LAN high bandwidth and the selector
            float lanHighRate = sbc.lanHighBandwidthRate.getValue();
            lanHighBandwidthSelector.setRate(lanHighRate);
            lanHighBandwidthSelector.setEnabled(!sbc.lanHighBandwidthRate.isLocked());

            // update LAN low bandwidth and the selector
            float lanLowRate = sbc.lanLowBandwidthRate.getValue();
            lanLowBandwidthSelector.setRate(lanLowRate);
            lanLowBandwidthSelector.setEnabled(!sbc.lanLowBandwidthRate.isLocked());

            // update WAN and LAN buffer sizes
            wanOutboundMessageBufferSize.update(false);
            wanInboundMessageBufferSize.update(false);
            lanOutboundMessageBufferSize.update(false);
            lanInboundMessageBufferSize.update(false);

            // A stored traffic class missing from qosList is added as a DSCP item by
            // setSelectedBandwidthQOS before it is selected.
            Integer qos = sbc.lanTcpTrafficClass.getValue();
            setSelectedBandwidthQOS(qos, lanBandwidthQOS);
            lanBandwidthQOS.setEnabled(!sbc.lanTcpTrafficClass.isLocked());

            qos = sbc.wanTcpTrafficClass.getValue();
            setSelectedBandwidthQOS(qos, wanBandwidthQOS);
            wanBandwidthQOS.setEnabled(!sbc.wanTcpTrafficClass.isLocked());
        } finally {
            setIgnoreEvents(false);
        }

    }

    // Layout Object

    private static enum Controls {
        /**
         * For Business services (CPBE) the LAN controls are hidden.
         */
        HiddenLan;
    }
}
