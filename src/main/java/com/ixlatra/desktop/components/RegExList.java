/*
 * Edits a working copy of the pattern list given to update, kept beside a second copy that serves
 * as the baseline for telling whether anything changed. add and the remove button change the
 * working copy, rebuild the shown list from it and notify the listeners. update replaces both
 * copies unless there are unsaved changes and force is not set. The shown rows follow the order of
 * getPatternStrings, which the remove handler relies on.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

/**
 * An editable list of exclusion patterns. Plain text is stored escaped and shown as typed; regular
 * expressions are stored and shown as they are. Additions and removals notify the modify
 * listeners.
 */
public class RegExList extends AppComposite {

    private final org.eclipse.swt.widgets.List list;
    private final Button remove;
    private final List<ModifyListener> listeners = new ArrayList<ModifyListener>();
    private IPatternList original = new PatternList();
    private IPatternList value = new PatternList();

    public RegExList(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact().spacing(4);
        list = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        form.layout(list).fill(true, true);
        remove = form.createButton("button.remove");
        form.layout(remove).align(SWT.END, SWT.CENTER);
        remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The pattern strings are read once before any removal, so the selection indices,
                // which follow the order the list was filled in, still map to the right patterns.
                List<String> patterns = value.getPatternStrings();
                for (int index : list.getSelectionIndices()) {
                    value.removePattern(patterns.get(index));
                }
                refresh();
                fireModify();
            }
        });
    }

    /**
     * Shows the patterns; unless forced, only while the list is unchanged.
     */
    public void update(boolean force, IPatternList patterns) {
        if (force || !isModified()) {
            // Two clones keep the caller's list and the baseline apart from the working copy that
            // edits change.
            original = (IPatternList) patterns.clone();
            value = (IPatternList) patterns.clone();
            refresh();
        }
    }

    public void add(String text, boolean regex) {
        // Plain text is escaped so that it matches literally; a regex is stored as typed.
        value.addPattern(regex ? text : PatternList.escape(text));
        refresh();
        fireModify();
    }

    public IPatternList getValue() {
        return value;
    }

    public boolean isModified() {
        return !original.equals(value);
    }

    public void addModifyListener(ModifyListener l) {
        listeners.add(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        remove.setEnabled(enabled);
    }

    /**
     * Clears the widget and refills it from the working copy, so the display matches value after
     * each change.
     */
    private void refresh() {
        list.removeAll();
        for (String p : value.getPatternStrings()) {
            list.add(PatternList.isEscaped(p) ? PatternList.unescape(p) : p);
        }
    }

    private void fireModify() {
        Event ev = new Event();
        // The event names the list widget as its source.
        ev.widget = list;
        ModifyEvent me = new ModifyEvent(ev);
        for (ModifyListener l : listeners) {
            l.modifyText(me);
        }
    }
}
