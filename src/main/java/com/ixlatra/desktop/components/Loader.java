/*
 * Places an indeterminate progress bar in a fixed 40 by 10 cell beside a wrapping label, in a
 * two-column grid. Texts go through getString with the key, so they resolve under the id taken
 * from the parent. Font and colour changes are passed on to the label.
 */
package com.ixlatra.desktop.components;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * A busy indicator with a text beside it. The text is given by key, resolved with the parent's id.
 */
public class Loader extends AppComposite {

    private final ProgressBar icon;
    private final Label label;

    public Loader(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        new GridLayoutBuilder(this).compact().columns(2).spacing(6);
        icon = new ProgressBar(this, SWT.INDETERMINATE);
        GridLayoutDataBuilder.create(icon).size(40, 10).align(SWT.BEGINNING, SWT.CENTER);
        label = new Label(this, SWT.WRAP);
        GridLayoutDataBuilder.create(label).fill(true, false).align(SWT.FILL, SWT.CENTER);
    }

    public void setText(String key, Object... params) {
        label.setText(getString(key, params));
        layout(true);
    }

    public void hideIcon() {
        // include(false) takes the bar out of the layout, and layout(true) then places the label
        // without it.
        GridLayoutDataBuilder.create(icon).include(false);
        layout(true);
    }

    public void showIcon() {
        GridLayoutDataBuilder.create(icon).include(true);
        layout(true);
    }

    @Override
    public void setFont(Font font) {
        // The composite itself holds no text, so the font is passed to the label too.
        super.setFont(font);
        label.setFont(font);
    }

    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        label.setForeground(color);
    }
}
