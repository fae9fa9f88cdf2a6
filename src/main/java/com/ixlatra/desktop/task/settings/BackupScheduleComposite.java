/*
 * Builds an SWT form for editing a backup run window. A combo chooses between its first entry,
 * which getSchedule maps to always-run, and its second, which enables the from/to time pickers and
 * the weekday selector. setSchedule pushes a RunWindow into the controls, and getSchedule reads
 * them back into a new one, with times formatted by BackupConfig.getTimeFormat. Combo changes,
 * becoming visible and disable-mode changes all run through layoutControls, which includes or
 * excludes the detail area and then re-lays out the supplied layoutParent. Modify events from the
 * inner forms are passed on to a ControlChangeListener when one came from a parent form builder.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPAppComposite;
import com.ixlatra.desktop.components.WeekSelector;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;

import java.util.Calendar;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

public class BackupScheduleComposite extends AppComposite implements FormEvent.Listener {
    private static final Logger log = LoggerFactory.getLogger(BackupScheduleComposite.class.getName());

    /**
     * Its layout(true, true) is called at the end of every layoutControls pass, so size changes
     * here reach the surrounding window; it must not be null.
     */
    private final AppComposite layoutParent;

    private CPGridFormBuilder form;
    private Label fromLabel;
    private Combo combo;
    private DateTime fromTime;
    private Label toLabel;
    private DateTime toTime;
    private WeekSelector weekSelector;
    /**
     * Placeholder cell from detailForm.skip(); with wrap on it fills the cell beside timesForm,
     * which pushes the week selector onto its own row.
     */
    private Label wrap;
    /**
     * Stays null unless this was built through the AbstractFormBuilder constructor; while null,
     * modify events go nowhere.
     */
    private ControlChangeListener listener = null;
    /**
     * When true the detail area stays included even with the first combo entry selected, though
     * its controls remain disabled.
     */
    private boolean disableMode = false;

    private GridFormBuilder detailForm;

    private GridFormBuilder timesForm;

    public BackupScheduleComposite(Composite parent, AppComposite layoutParent) {
        this(parent, layoutParent, 0);
    }

    public BackupScheduleComposite(AbstractFormBuilder form, AppComposite layoutParent) {
        this(form.getComposite(), layoutParent, 0);
        // Assigned only after the delegated constructor has finished, so changes made during
        // construction are not forwarded.
        this.listener = form.getChangeListener();
    }

    public BackupScheduleComposite(Composite parent, AppComposite layoutParent, int style) {
        super(parent, null, style);

        this.layoutParent = layoutParent;
        final BackupScheduleComposite self = this;

        form = new CPGridFormBuilder(this);
        form.addListeners(this);

        combo = form.createCombo("Global.Schedule.options");
        // Every change of combo selection re-runs layoutControls to show or hide the detail area
        // and to enable or disable its controls.
        combo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                self.layoutControls();
            }
        });

        detailForm = form.createForm(2);
        detailForm.addListeners(this);

        // Nested inside detailForm so the from/to labels and pickers form their own two-column
        // grid beside the week selector.
        timesForm = detailForm.createForm(2);
        timesForm.addListeners(this);

        fromLabel = timesForm.createLabel("Global.Schedule.from");
        toLabel = timesForm.createLabel("Global.Schedule.to");

        fromTime = timesForm.createDateTime(SWT.TIME | SWT.SHORT);
        toTime = timesForm.createDateTime(SWT.TIME | SWT.SHORT);

        wrap = detailForm.skip();

        weekSelector = new WeekSelector(detailForm.getComposite());
        weekSelector.addFormListeners(this);

        // Starts on the first entry (always run) until setSchedule is called.
        combo.select(0);

        wrap(false);

        // Must come last: layoutControls touches every control and layoutParent, and only here are
        // all of them assigned.
        layoutControls();
    }

    /**
     * Times and weekdays are read even when always-run is selected, so the returned window still
     * carries whatever the pickers and selector show.
     */
    public RunWindow getSchedule() {
        RunWindow schedule = new RunWindow();
        schedule.setAlwaysRun(combo.getSelectionIndex() == 0);

        int hrs = fromTime.getHours();
        int min = fromTime.getMinutes();
        String time = BackupConfig.getTimeFormat(hrs, min);
        schedule.setStartTimeOfDay(time);

        hrs = toTime.getHours();
        min = toTime.getMinutes();
        time = BackupConfig.getTimeFormat(hrs, min);
        schedule.setEndTimeOfDay(time);

        EnumSet<Weekday> weekdays = weekSelector.getWeekdays();
        schedule.setDays(weekdays);

        return schedule;
    }

    public void setSchedule(RunWindow schedule) {
        // Any schedule not flagged always-run selects the second entry.
        combo.select(schedule.isAlwaysRun() ? 0 : 1);
        setTimeControl(fromTime, schedule.getStartTimeOfDay());
        setTimeControl(toTime, schedule.getEndTimeOfDay());
        weekSelector.setWeekdays(schedule.getDays());
    }

    /**
     * Parses an H:MM string into the control, e.g. "9:30" gives colon index 1, hours 9, minutes
     * 30. An empty value, a colon at the start or end such as ":30" or "9:", or non-numeric parts
     * all land in the catch, which logs the value and sets the control to the current time rather
     * than failing.
     */
    private void setTimeControl(DateTime c, String v) {
        try {
            if (!LangUtils.hasValue(v)) {
                throw new RuntimeException();
            }
            int colonIndex = v.indexOf(":");
            if ((colonIndex <= 0) || (colonIndex >= v.length() - 1)) {
                throw new RuntimeException();
            }
            String[] values = v.split(":");

            final int hours = Integer.parseInt(values[0]);
            final int minutes = Integer.parseInt(values[1]);

            c.setHours(hours);
            c.setMinutes(minutes);
        } catch (Throwable e) {
            log.warn("Unable to set run window DateTime control, bad format. " + v, e);
            SWTUtil.setDateTime(c, Calendar.getInstance());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renrilin.swt.component.AppComposite#layoutControls()
     */
    @Override
    public void layoutControls() {
        form.layout().margin(0, 0).columns(1);

        form.layout(detailForm).fill(true, false);

        detailForm.layout().margin(4, 0, 0, 8).columns(2).spacing(8);
        detailForm.layout(weekSelector).align(SWT.LEFT, SWT.TOP);
        detailForm.layout(timesForm).align(SWT.LEFT, SWT.TOP);

        timesForm.layout().margin(0, 0).columns(2).spacing(8, 2);
        detailForm.layout(toLabel);
        detailForm.layout(toTime).fill(true, false);
        detailForm.layout(fromLabel);
        detailForm.layout(fromTime).fill(true, false);

        // Only the second entry enables the pickers and selector; the detail area is included for
        // that entry or whenever disable mode is on.
        final int index = combo.getSelectionIndex();
        form.layout(detailForm).include(disableMode || (index == 1));
        weekSelector.setEnabled(index == 1);
        fromTime.setEnabled(index == 1);
        toTime.setEnabled(index == 1);

        // Lays out from the parent down through all descendants so space added or removed here is
        // reflected around this composite.
        layoutParent.layout(true, true);
    }

    public void wrap(boolean wrap) {
        // Does nothing while the detail area is hidden, leaving its wrap layout as it was.
        if (!this.detailForm.getComposite().getVisible()) {
            return;
        }

        // With wrap on, the placeholder takes the cell next to timesForm, so the week selector
        // drops to the next row and spans both columns; with it off, the selector sits beside
        // timesForm in one column.
        this.detailForm.layout(this.wrap).include(wrap);
        this.detailForm.layout(this.weekSelector).span(wrap ? 2 : 1);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.renrilin.swt.layout.FormEvent.Listener#handleEvent(com.renrilin.swt.layout
     * .FormEvent.SubmitEvent)
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // no submission events will bubble up.
    }

    // Listener
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Any inner form change is reported as a TypedEvent whose widget is this composite, not
        // the inner control that changed.
        if (listener != null) {
            TypedEvent e = new TypedEvent(this);
            e.widget = this;
            listener.handleModify(e);
        }
    }
    // Listener
    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // no cancel events will bubble up.
    }

    /**
     * Re-lays out at once so the new mode takes effect without waiting for a combo change.
     */
    public void setDisableMode(boolean hideMode) {
        this.disableMode = hideMode;
        layoutControls();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is recomputed only when becoming visible; hiding needs no pass.
        if (visible) {
            layoutControls();
        }
    }

    /**
     * Standalone harness that opens this composite in an application window, using the window
     * itself as layoutParent.
     */
    public static void main(String[] args) {
        AppComposite app = CPAppComposite.createApp();

        new BackupScheduleComposite(app, app, 0);

        app.getShell().setSize(400, 300);
        app.run();
    }

}
