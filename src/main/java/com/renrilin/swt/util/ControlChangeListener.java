package com.renrilin.swt.util;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;

/**
 * One callback for text changes and selections of a form control.
 */
public interface ControlChangeListener extends ModifyListener, SelectionListener {

    void handleModify(TypedEvent e);
}
