package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;

/**
 * A large button with a picture and the text of its key, e.g. the ways to add a destination.
 */
public class BigImageButton extends AppComposite {

    private final Button button;

    public BigImageButton(AppComposite parent, Image image, String name) {
        super(parent, parent.getId(), SWT.NONE);
        setLayout(new FillLayout());
        button = new Button(this, SWT.PUSH | SWT.WRAP);
        button.setImage(image);
        button.setText(getString(name));
        button.setFont(CPFont.PORTLET_TITLE);
    }

    public void addSelectionListener(SelectionListener l) {
        button.addSelectionListener(l);
    }
}
