/*
 * Lays out one checkbox per Weekday value in a single row and keeps them in an EnumMap keyed by
 * day. getWeekdays and setWeekdays convert between the checkbox states and an EnumSet. Labels are
 * the short weekday names of the default locale.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.Weekday;

import java.text.DateFormatSymbols;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

/**
 * A checkbox for each day of the week; a change reaches the form listeners as a ModifyEvent.
 */
public class WeekSelector extends AppComposite {

    private final CPGridFormBuilder form;
    private final Map<Weekday, Button> days = new EnumMap<Weekday, Button>(Weekday.class);

    public WeekSelector(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        form = new CPGridFormBuilder(this);
        // One column per Weekday value keeps all the checkboxes on one line.
        form.layout().compact().columns(Weekday.values().length).spacing(4);
        // DateFormatSymbols numbers the days 1 (Sunday) to 7, in the order of Weekday.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (Weekday day : Weekday.values()) {
            Button b = form.createCheckbox();
            b.setText(names[day.ordinal() + 1]);
            days.put(day, b);
        }
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        form.addListeners(listeners);
    }

    /**
     * Walks the EnumMap in ordinal order and collects each ticked day; with no ticks the result is
     * an empty set, never null.
     */
    public EnumSet<Weekday> getWeekdays() {
        EnumSet<Weekday> result = EnumSet.noneOf(Weekday.class);
        for (Map.Entry<Weekday, Button> e : days.entrySet()) {
            if (e.getValue().getSelection()) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    public void setWeekdays(EnumSet<Weekday> weekdays) {
        for (Map.Entry<Weekday, Button> e : days.entrySet()) {
            // A null set clears every checkbox. Days missing from the set are unticked, so the
            // call replaces the selection rather than adding to it.
            e.getValue().setSelection(weekdays != null && weekdays.contains(e.getKey()));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each checkbox is also set on its own, not only the composite that holds them.
        super.setEnabled(enabled);
        for (Button b : days.values()) {
            b.setEnabled(enabled);
        }
    }
}
