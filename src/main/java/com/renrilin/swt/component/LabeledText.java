/*
 * Wraps a bordered single-line Text in a FillLayout composite and forwards text, selection,
 * listener and enabled calls to it. The label becomes the Text's message hint, and a null label or
 * null text becomes empty.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text input that shows its label inside the box while it is empty.
 */
public class LabeledText extends Composite {

    private final Text text;

    public LabeledText(AppComposite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, SWT.BORDER | SWT.SINGLE);
    }

    public void setLabel(String label) {
        // The message is drawn inside the box only while the field holds no text.
        text.setMessage(label == null ? "" : label);
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String s) {
        text.setText(s == null ? "" : s);
    }

    public void selectAll() {
        text.selectAll();
    }

    public void addModifyListener(ModifyListener l) {
        text.addModifyListener(l);
    }

    public void addKeyListener(KeyListener l) {
        text.addKeyListener(l);
    }

    public void addFocusListener(FocusListener l) {
        text.addFocusListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner Text is set as well, so that it reports and shows the disabled state itself
        // rather than only its parent.
        text.setEnabled(enabled);
    }
}
