/*
 * Sends text modification and both kinds of selection events to the single abstract handleModify,
 * so a subclass handles any change of a control in one place.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;

public abstract class ControlChangeAdapter implements ControlChangeListener {

    public abstract void handleModify(TypedEvent e);

    public void modifyText(ModifyEvent e) {
        handleModify(e);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        handleModify(e);
    }

    public void widgetSelected(SelectionEvent e) {
        handleModify(e);
    }
}
