package com.renrilin.swt.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

/**
 * Keeps at most one button of the group selected, each button mapped to a non-null id, and tells
 * group listeners of each new selection.
 */
public class ButtonGroup<B extends Button, V> implements SelectionListener {

    private final Map<B, V> buttons = new HashMap<B, V>();
    private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    public ButtonGroup<B, V> add(B button, V id) {
        // Only check, radio and toggle styles hold a selection state.
        assert (button.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0;
        assert id != null;
        // Adding a button again replaces its id.
        buttons.put(button, id);
        button.addSelectionListener(this);
        return this;
    }

    /**
     * Add a selection listener to the group of buttons.
     * 
     * @param listener
     *            selection listener
     */
    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * With a null or unknown id every button ends deselected. If several buttons share the id,
     * only the first in map order is selected.
     */
    public void setSelection(V selectedId) {
        // turn off all other ids, ...
        for (B button : buttons.keySet()) {
            V id = buttons.get(button);
            if (!id.equals(selectedId)) {
                button.setSelection(false);
            }
        }
        // ... then check to be sure the selected id is selected
        for (B button : buttons.keySet()) {
            V id = buttons.get(button);
            if (id.equals(selectedId)) {
                button.setSelection(true);
                break;
            }
        }
    }

    /**
     * Returns the id of the first selected button in map order, or null when none is selected.
     */
    public V getSelection() {
        for (B button : buttons.keySet()) {
            if (button.getSelection()) return buttons.get(button);
        }
        return null;
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        // don't do anything
    }

    public void widgetSelected(SelectionEvent e) {
        // Ignore the event fired for a button that is being deselected
        if (e.widget instanceof Button) {
            // A click also fires an event for the button being turned off; only the newly selected
            // button drives the group.
            if (!((Button) e.widget).getSelection()) return;
        }

        // turn off all other buttons, ...
        for (B button : buttons.keySet()) {
            if (button != e.getSource() && button.getSelection()) {
                button.setSelection(false);
            }
        }
        // ... then check to be sure the selected button is selected
        for (B button : buttons.keySet()) {
            if (button == e.getSource() && !button.getSelection()) {
                button.setSelection(true);
                break;
            }
        }

        // notify all listeners
        if (buttons.size() > 0) {
            for (SelectionListener listener : selectionListeners) {
                Event ev = new Event();
                // The widget is an arbitrary group member in map order, not the clicked button, so
                // listeners should read the state through getSelection().
                ev.widget = buttons.keySet().iterator().next();
                SelectionEvent se = new SelectionEvent(ev);
                listener.widgetSelected(se);
            }
        }
    }

    public void setEnabled(boolean b) {
        for (B button : buttons.keySet()) {
            button.setEnabled(b);
        }
    }
}
