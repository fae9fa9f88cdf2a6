/*
 * Places a picture button over a centred, wrapping caption in a compact one-column grid; the
 * button takes the spare space both ways, the caption only the width.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * A large button with a picture and, under it, its translated text, e.g. the ways to add a
 * destination.
 */
public class BigImageButton extends AppComposite {

    private final Button button;

    public BigImageButton(AppComposite parent, Image image, String name) {
        super(parent, parent.getId(), SWT.NONE);
        new GridLayoutBuilder(this).compact();
        button = new Button(this, SWT.PUSH);
        button.setImage(image);
        new GridLayoutDataBuilder(button).fill(true, true);
        Label text = new Label(this, SWT.CENTER | SWT.WRAP);
        // The name is shown as given, so the caller passes text that is already translated.
        text.setText(name);
        text.setFont(CPFont.PORTLET_TITLE);
        new GridLayoutDataBuilder(text).fill(true, false);
    }

    /**
     * Only clicks on the picture button reach the listener; the caption takes none.
     */
    public void addSelectionListener(SelectionListener l) {
        button.addSelectionListener(l);
    }
}
