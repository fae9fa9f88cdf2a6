/*
 * Combo box for choosing a bandwidth limit, kept in KB/s, from fixed presets, "none", or a custom
 * value typed into a dialog. The combo items and optionValues are parallel lists, so item i shows
 * the label for optionValues.get(i). Choosing the "other" entry opens an input dialog in kbps. Its
 * result goes through setCustomRate into setRate, which selects a matching entry or inserts a new
 * custom entry at index 1. The ignoreEvents flag keeps these programmatic changes from re-entering
 * the modify handler, and each user selection ends by firing SWT.Modify to listeners added with
 * addModifyListener.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

public class BandwidthSelector extends AppComposite {

    private static final Logger log = LoggerFactory.getLogger(BandwidthSelector.class.getName());

    public static final int UNLIMITED_BANDWIDTH = 0;
    /**
     * Sentinel stored in optionValues for the "other" entry. The modify handler opens the custom
     * dialog when the selected value equals it, and getRate asserts it is never returned.
     */
    public static final int CUSTOM_BANDWIDTH = -42;
    private static final int MIN_CUSTOM_BANDWIDTH = 1; /* kbps */

    private static final float DEFAULT_RATE = 37.5F;
    /**
     * Ordered to match the labels built from RATE_LABELS: 0 pairs with "none", 12.5 with "100
     * kbps", 37.5 with "300 kbps", 256 with "2 Mbps" and CUSTOM_BANDWIDTH with "other".
     */
    private static final float[] DEFAULT_RATES = {UNLIMITED_BANDWIDTH, 12.5F, 25F, DEFAULT_RATE, 128F, 256F, CUSTOM_BANDWIDTH };
    private static final String KBPS = "kbps";
    private static final String RATE_LABELS = ",100 kbps,200 kbps,300 kbps,1 Mbps,2 Mbps,";
    private final List<Float> optionValues = new ArrayList<Float>();

    private final Combo bandwidthLimitCombo;

    private Float lastRate = null;
    private boolean ignoreEvents = false;

    public BandwidthSelector(Composite parent, Font font, ControlChangeListener listener, final String name) {
        super(parent, null, SWT.NONE);
        final BandwidthSelector self = this;

        ignoreEvents = true;
        for (Float val : DEFAULT_RATES) {
            optionValues.add(val);
        }

        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().columns(3).margin(0, 0);

        final TextFilter filter = new TextFilter();
        filter.setMinNum(MIN_CUSTOM_BANDWIDTH).setMaxNum(9999999);

        final String none = CPText.getString("Settings.Network.bandwidthSelector.none");
        final String other = CPText.getString("Settings.Network.bandwidthSelector.other");
        final String defaultRateLabels = none + RATE_LABELS + other;

        bandwidthLimitCombo = form.createCombo();
        // Splitting "none,100 kbps,200 kbps,300 kbps,1 Mbps,2 Mbps,other" on commas gives seven
        // labels, one per DEFAULT_RATES entry; empty pieces are not added.
        String[] rateList = defaultRateLabels.split("[,]");
        for (String rate : rateList) {
            if (LangUtils.hasValue(rate)) {
                bandwidthLimitCombo.add(rate);
            }
        }
        if (rateList.length > 0) {
            bandwidthLimitCombo.setVisibleItemCount(rateList.length);
        }
        bandwidthLimitCombo.select(0);
        bandwidthLimitCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent event) {
                if (ignoreEvents) {
                    return; // avoid recursion
                }

                int selectedIndex = bandwidthLimitCombo.getSelectionIndex();
                if (selectedIndex >= 0) {
                    float selectedValue = optionValues.get(selectedIndex);
                    if (selectedValue == CUSTOM_BANDWIDTH) {
                        CPInputDialog dlg = new CPInputDialog(getShell());
                        dlg.setName(name).setPostfix(KBPS).setFilter(filter);
                        dlg.open();
                        String result = dlg.getResult();
                        // A null or empty result, as when the dialog closes without OK, makes
                        // setCustomRate re-select the previous rate.
                        setCustomRate(result);
                    }
                    // Fired after every user selection, including a custom one, so listeners can
                    // read the final value through getRate.
                    notifyListeners(SWT.Modify, new Event());
                }
            }
        });

        // initialize to DEFAULT_RATE
        setRate(DEFAULT_RATE);

        if (listener != null) {
            addModifyListener(listener);
        }

        ignoreEvents = false; // construction is complete
    }

    private void setCustomRate(String resultInKbps) {
        // With no entry, the previous rate is restored so the combo does not stay on "other". If
        // no rate was ever set, nothing changes.
        if (!LangUtils.hasValue(resultInKbps)) {
            if (lastRate != null) {
                setRate(lastRate);
            }
            return;
        }

        // convert string value (user entered) to float KB/s
        float rate = DEFAULT_RATE;

        try {
            // The dialog value is in kbps while optionValues holds KB/s, so it is converted before
            // the lookup. A value that will not parse falls back to DEFAULT_RATE.
            float rateInKbps = Float.parseFloat(resultInKbps);
            rate = CPFormatter.toKBps(rateInKbps);
        } catch (NumberFormatException nfe) {
            log.warn("Invalid " + getId() + ".values=" + resultInKbps + nfe.getMessage(), nfe);
        }

        setRate(rate);
    }

    public void setRate(float rate) {
        try {
            // Set before select and add, which raise modify events, so the handler ignores them.
            // The finally block clears the flag even if a widget call throws.
            ignoreEvents = true;

            lastRate = rate;

            // convert rate in KiloBytes/sec to Kbps/kbps
            // rate will be a float but rateString will be an integer string
            float rateKbps;

            // go through all combo lists: May be default or saved custom
            boolean bandwidthFound = false;
            for (int i = 0; i < optionValues.size(); i++) {
                float value = optionValues.get(i); // KB
                // This is an exact float comparison. Only a rate identical to a stored value
                // reuses its entry, so setting 12.5 selects "100 kbps" instead of adding a custom
                // item.
                if (value == rate) {
                    bandwidthLimitCombo.select(i);
                    bandwidthFound = true;
                    break;
                }
            }
            if (!bandwidthFound) {
                rateKbps = CPFormatter.toKbps(rate);
                // Clamps the displayed number to the same upper limit the custom dialog's filter
                // uses.
                if (rateKbps > 9999999) {
                    rateKbps = 9999999;
                }

                // custom rate will be between none and 100 Kbps
                optionValues.add(1, rate); // KB
                // for display purpose
                Integer rateInt = (int) rateKbps;
                String rateString = rateInt.toString();
                // The item is inserted at index 1, the same position optionValues received just
                // above, which keeps item i paired with optionValues.get(i) and places the custom
                // entry right after "none". Each distinct rate that is not yet listed adds one
                // more entry.
                bandwidthLimitCombo.add(rateString + " " + KBPS, 1); // for visible combo list
                bandwidthLimitCombo.select(1);
            }

            // this might not always have the desired effect
            // -- sometimes we'd rather have the entire shell re-layout than just the parent
            getParent().layout(true, true);
        } finally {
            ignoreEvents = false;
        }
    }

    /* rate is returned in KB/s */
    public float getRate() {
        float selectedRate = DEFAULT_RATE; // KB
        int selectedIndex = bandwidthLimitCombo.getSelectionIndex();
        if (selectedIndex >= 0) {
            selectedRate = optionValues.get(selectedIndex); // KB
            assert (selectedRate != CUSTOM_BANDWIDTH);
        }
        return selectedRate;
    }

    public void addModifyListener(ModifyListener listener) {
        // Wrapping the listener in TypedListener lets the plain Event fired by notifyListeners
        // reach it as a ModifyEvent.
        addListener(SWT.Modify, new TypedListener(listener));
    }

    public void removeModifyListener(ModifyListener listener) {
        removeListener(SWT.Modify, listener);
    }
}
