/*
 * Horizontal slider for choosing how often new backup versions are kept, with a label beside it
 * describing the chosen interval in words. Scale positions 1 to maxIntervals map in reverse onto
 * BackupConfig.VERSION_INTERVALS, so the right-hand end reads entry 0 and counts as unlimited. A
 * user drag updates the label and publishes a ModifyEvent to listeners added through
 * addFormListener. The setters change the selection in code, so they update the label themselves
 * and resync selectedIndex. setMaximumFrequency moves the top of the range and carries the
 * selection along where needed.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public class FrequencyScale extends AppComposite {

    private CPGridFormBuilder form;
    private final Publisher publisher = new Publisher();
    /**
     * Number of scale positions, and also the offset that turns a position into an array index.
     */
    private final int maxIntervals;
    /**
     * When true, a selection sitting at the maximum follows the maximum whenever
     * setMaximumFrequency moves it.
     */
    private final boolean stickyMaximum;
    private Scale scale;
    private Label desc;
    /**
     * -1 means no selection recorded yet, so the first selection event always counts as a change.
     */
    private int selectedIndex = -1;

    public FrequencyScale(AppComposite parent, String id, int maxIntervals, boolean stickyMaximum) {
        super(parent, id, SWT.NONE);
        final FrequencyScale self = this;
        this.maxIntervals = maxIntervals;
        this.stickyMaximum = stickyMaximum;

        form = new CPGridFormBuilder(this);
        form.layout().columns(2).margin(0, 0);

        scale = new Scale(this, SWT.HORIZONTAL);
        scale.setIncrement(1);
        scale.setMinimum(1);
        scale.setMaximum(this.maxIntervals);
        scale.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Only a real change of position relabels and notifies, so repeated selection
                // events at the same position stay silent.
                boolean changed = self.selectedIndex == -1 || self.selectedIndex != self.scale.getSelection();
                self.selectedIndex = self.scale.getSelection();
                if (changed) {
                    final String txt = self.getNewVersionsDesc();
                    self.desc.setText(txt);
                    // Listeners receive this component as the event source.
                    self.publisher.send(new FormEvent.ModifyEvent(self));
                }
            }
        });
        form.layout(scale).size(200, -1);

        desc = form.createLabel();
        form.layout(desc).size(100, -1);

        // Starts at the right-hand end, which isUnlimited reports as unlimited. SWT does not fire
        // selection events for setSelection, so the label is filled in directly, and selectedIndex
        // stays -1.
        scale.setSelection(maxIntervals);
        final String txt = getNewVersionsDesc();
        desc.setText(txt);

        layout(true, true);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        scale.setEnabled(enabled);
    }

    public void addFormListener(FormEvent.Listener l) {
        publisher.addListener(l.getListener(), FormEvent.class);
    }

    public int getFrequency() {
        // FIXME from FrequencyField:
        //      backups can be hour, day, week, etc plus weekly, monthly, etc.
        //      So the frequency is in minutes and then set in the retention list for unlimited
        //
        // translate scale number to minutes
        final int i = this.scale.getSelection();
        // Example: with maxIntervals 10, position 10 reads entry 0 and position 1 reads entry 9.
        return BackupConfig.VERSION_INTERVALS[this.maxIntervals - i];
    }

    public void setFrequency(int f) {
        try {
            // The requested minutes are snapped by BackupConfig.getValidInterval before the
            // search.
            final int validFrequency = BackupConfig.getValidInterval(f, true);
            for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
                final int interval = BackupConfig.VERSION_INTERVALS[i];
                // The first entry in array order that is at least the valid frequency picks the
                // position; with maxIntervals 10, a match at entry 3 selects position 7.
                if (interval >= validFrequency) {
                    // found a slot, select it
                    int newIndex = this.maxIntervals - i;
                    // A position above the maximum currently set by setMaximumFrequency is clamped
                    // to that maximum.
                    if (newIndex > this.scale.getMaximum()) {
                        newIndex = this.scale.getMaximum();
                    }
                    this.scale.setSelection(newIndex);
                    return;
                }
            }
            // Not found, leave the selection as is

        } finally {
            // The finally block runs on both the found and the not-found path, so afterwards the
            // label and selectedIndex match the scale.
            final String txt = getNewVersionsDesc();
            this.desc.setText(txt);
            this.selectedIndex = this.scale.getSelection();
        }
    }

    /**
     * Unlimited means the selection is at the scale's current maximum, which setMaximumFrequency
     * can move.
     */
    public boolean isUnlimited() {
        final int index = this.scale.getSelection();
        final int max = this.scale.getMaximum();
        return index == max;
    }

    public void setMaximumFrequency(int f) {
        // Captured before the maximum changes, so a selection that sat at the old top can follow
        // to the new one.
        final boolean unlimited = isUnlimited();
        for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
            final int interval = BackupConfig.VERSION_INTERVALS[i];
            // Entries below f are skipped; if no entry reaches f, the method changes nothing.
            if (interval < f) {
                continue;
            } else {
                // Found the right slot so use this.
                int newMaxIndex = this.maxIntervals - i;
                this.scale.setMaximum(newMaxIndex);

                // Adjust selection if it needs it
                if ((unlimited && stickyMaximum) || this.scale.getSelection() > newMaxIndex) {
                    this.scale.setSelection(newMaxIndex);
                }
                final String txt = getNewVersionsDesc();
                this.desc.setText(txt);
                this.selectedIndex = this.scale.getSelection();
                return;
            }
        }
    }

    /**
     * Gets the description of the new versions
     *
     * @return versions Description of versions
     */
    private String getNewVersionsDesc() {
        // Unit sizes in minutes, with a month taken as 30 days and a year as 365 days.
        final int minute = 1;
        final int HOUR = 60;
        final int DAY = 24 * HOUR;
        final int WEEK = 7 * DAY;
        final int MONTH = 30 * DAY;
        final int YEAR = 365 * DAY;

        // v is the interval in minutes at the current position, read through getFrequency.
        int v = getFrequency();

        final String MINUTE  = "time.minute";
        final String MINUTES = "time.minutes";
        final String HOURS   = "time.hours";
        final String HOUR2    = "time.hour";
        final String DAYS    = "time.days";
        final String DAY2     = "time.day";
        final String WEEKS   = "time.weeks";
        final String WEEK2    = "time.week";
        final String MONTHS  = "time.months";
        final String MONTH2   = "time.month";
        final String YEARS   = "time.years";
        final String YEAR2    = "time.year";

        // Every minute
        if (v == minute) {
            final String period = form.getString(MINUTE);
            return form.getString("time.every.single", period);
        }

        // Every < hour minutes
        if (v < HOUR) {
            // Exact unit values use the singular text; values between units use the plural text
            // with a count, so 45 passes 45 and the minutes text.
            final String period = form.getString(MINUTES);
            return form.getString("time.every.plural", v, period);
        }

        // Every hour
        if (v == HOUR) {
            final String period = form.getString(HOUR2);
            return form.getString("time.every.single", period);
        }

        // Every < day hours
        if (v < DAY) {
            // Example: v = 120 passes a count of 2 with the hours text.
            final String period = form.getString(HOURS);
            float value = v / HOUR;
            return form.getString("time.every.plural", value, period);
        }

        // Every day
        if (v == DAY) {
            final String period = form.getString(DAY2);
            return form.getString("time.every.single", period);
        }

        // Every < week days
        if (v < WEEK) {
            final String period = form.getString(DAYS);
            float value = v / DAY;
            return form.getString("time.every.plural", value, period);
        }

        // Every week
        if (v == WEEK) {
            final String period = form.getString(WEEK2);
            return form.getString("time.every.single", period);
        }

        // Every < month weeks
        if (v < MONTH) {
            final String period = form.getString(WEEKS);
            float value = v / WEEK;
            return form.getString("time.every.plural", value, period);
        }

        // EVERY_MONTH
        if (v == MONTH) {
            final String period = form.getString(MONTH2);
            return form.getString("time.every.single", period);
        }

        // Every < 26 weeks days
        if (v < 26 * WEEK) {
            // Between a month and 26 weeks the count is in days: 86 400 minutes is shown as 60
            // days.
            final String period = form.getString(DAYS);
            float value = v / DAY;
            return form.getString("time.every.plural", value, period);
        }

        // Every < year months
        if (v < YEAR) {
            // From 26 weeks up to a year, the count switches to 30-day months.
            final String period = form.getString(MONTHS);
            float value = v / MONTH;
            return form.getString("time.every.plural", value, period);
        }

        // Every year
        if (v == YEAR) {
            final String period = form.getString(YEAR2);
            return form.getString("time.every.single", period);
        }

        if (YEAR < v) {
            // Beyond 365 days, the count is in whole years.
            final String period = form.getString(YEARS);
            float value = v / YEAR;
            return form.getString("time.every.plural", value, period);
        }

        // Unreachable
        assert (false);
        // Every value of v falls into one of the branches above, so this return is never reached.
        return "";
    }

}
