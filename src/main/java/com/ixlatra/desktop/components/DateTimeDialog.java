/*
 * Dialog that lets the user pick a date on a calendar and a time of day, starting from a given
 * instant in milliseconds. createControls builds the calendar, the time field and an OK/Cancel
 * row, then seeds both pickers from the initial time. The submit handler combines the pickers into
 * a millisecond result, while the cancel handler sets the result to zero; both close the dialog.
 * Callers read getResult after open returns and treat zero as no choice, as the demo in main does.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DateTimeDialog extends CPDialog implements FormEvent.Listener {

    // PARAMETERS
    private final long timeInMillis;

    // UI
    private DateTime date;
    private DateTime time;
    private SubmitForm submitForm;

    // RESULTS
    private long result = 0;

    /**
     * Delegates with a null id.
     */
    public DateTimeDialog(Shell parent, long timeInMillis) {
        this(parent, null, timeInMillis);
    }

    public DateTimeDialog(Shell parent, String id, long timeInMillis) {
        super(parent, id);
        this.timeInMillis = timeInMillis;
    }

    /**
     * Zero until OK is pressed, and set back to zero by Cancel.
     */
    public long getResult() {
        return result;
    }

    @Override
    public void createControls(AppComposite datetime) {
        final CPGridFormBuilder form = new CPGridFormBuilder(datetime);
        form.createLabel("message");
        // Both pickers are created directly on the composite, so the form builder only positions
        // them.
        this.date = new DateTime(datetime, SWT.CALENDAR);
        this.time = new DateTime(datetime, SWT.BORDER | SWT.TIME | SWT.SHORT);
        form.layout(this.date).align(SWT.CENTER, -1);
        form.layout(this.time).align(SWT.CENTER, -1);
        form.skip();
        submitForm = form.createSubmitRow("button.ok", SubmitForm.CancelMode.CANCEL);
        submitForm.addListeners(this);

        // One Calendar seeds both widgets: the calendar takes its date fields and the time widget
        // its hour and minute.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        SWTUtil.setDateTime(date, c);
        SWTUtil.setDateTime(time, c);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        final Calendar c = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the result falls on a whole minute; picking 14:37
        // on a day gives that day's 14:37:00.000 in the default time zone.
        c.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), 0);
        c.set(Calendar.MILLISECOND, 0);
        result = c.getTimeInMillis();
        close();
    }

    /**
     * Edits need no handling; only submit and cancel change the result.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        result = 0L;
        close();
    }

    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        final Button b = form.createButton("Show");
        final Label l = form.createLabel();
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DateTimeDialog dialog = new DateTimeDialog(app.getShell(), "DateTimeDialog", Time.getNowInMillis());
                dialog.open();
                long value = dialog.getResult();
                String datetime;
                // A result of zero or less counts as cancelled and leaves the label empty.
                if (value > 0) {
                    final Date date = new Date(value);
                    final int hour = Time.getHourOfDay(date);
                    final int min  = Time.getMinute(date);
                    // 23:59 is shown as a date alone; any other time is shown with the date and a
                    // short time.
                    if ((hour == 23) && (min == 59)) {
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        datetime = dateFormat.format(date);
                    } else {
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        datetime = dateFormat.format(date);
                    }
                } else {
                    datetime = "";
                }
                l.setText(datetime);
                app.layout(true, true);
            }
        });
        app.run();
    }
}
