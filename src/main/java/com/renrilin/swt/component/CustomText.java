/*
 * Wraps a read-only SWT Text in a composite whose FillLayout gives the inner control all the
 * space, and forwards text, font, colour and listener calls to it. The font and colour setters
 * change both the wrapper and the inner Text so the two look like one control, and a null text is
 * shown as empty.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Text that reads like a label (no border, the parent's background) but can be selected and
 * copied.
 */
public class CustomText extends Composite {

    private final Text text;

    public CustomText(AppComposite parent, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // The caller's style bits are added to READ_ONLY, for example SWT.WRAP or SWT.MULTI, so no
        // style makes the field editable.
        text = new Text(this, SWT.READ_ONLY | style);
        text.setBackground(parent.getBackground());
        setBackground(parent.getBackground());
    }

    public Text getTextControl() {
        return text;
    }

    public void setText(String s) {
        text.setText(s == null ? "" : s);
    }

    public String getText() {
        return text.getText();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        text.setFont(font);
    }

    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        text.setForeground(color);
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        // Guards calls that arrive before the text field is assigned in the constructor.
        if (text != null) {
            text.setBackground(color);
        }
    }

    public void addModifyListener(ModifyListener l) {
        text.addModifyListener(l);
    }

    public void addKeyListener(KeyListener l) {
        text.addKeyListener(l);
    }
}
