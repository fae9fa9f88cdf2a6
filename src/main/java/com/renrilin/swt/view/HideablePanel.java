package com.renrilin.swt.view;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A panel that can be hidden and shown again in its parent's layout.
 */
public class HideablePanel extends AppComposite {

    public HideablePanel(Composite parent) {
        super(parent, null, SWT.NONE);
    }

    /**
     * Hides the panel; returns true when it was hidden.
     */
    public boolean hide() {
        setVisible(false);
        layoutParent();
        return true;
    }

    public void show() {
        setVisible(true);
        layoutParent();
    }
}
