/*
 * Lays out a masked Text and a Label in a two-column grid, and refills the label each time the
 * text is modified, so the note follows the typed length. The minimum length is state shared with
 * that update, and setting it reruns the update at once. Fonts, enabling and the modify and key
 * listeners are passed on to the inner text.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A password input with a note beside it while the password is shorter than the minimum length.
 */
public class PasswordPrompt extends Composite {

    private final AppComposite parent;
    private final Text text;
    private final Label note;
    /**
     * Zero means the note never appears, since no length is below zero.
     */
    private int minimumLength = 0;

    public PasswordPrompt(AppComposite parent) {
        super(parent, SWT.NONE);
        this.parent = parent;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        text = new Text(this, SWT.BORDER | SWT.PASSWORD);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        note = new Label(this, SWT.NONE);
        note.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateNote();
            }
        });
    }

    private void updateNote() {
        int len = text.getText().length();
        // The note shows only when 0 < length < minimum. With a minimum of 8, "abc" gives the
        // message, while "" or an 8-character password gives an empty note.
        String s = len > 0 && len < minimumLength ? parent.getString("PasswordPrompt.tooShort", minimumLength) : "";
        note.setText(s);
        // The label's text, and so its width, has changed, so the composite lays out its children
        // again to resize it.
        layout(true);
    }

    public String getPassword() {
        return text.getText();
    }

    public void clear() {
        // Setting the text raises a modify event, which also empties the note.
        text.setText("");
    }

    public void setMaxChars(int max) {
        text.setTextLimit(max);
    }

    public void setMinimumLength(int min) {
        this.minimumLength = min;
        updateNote();
    }

    @Override
    public void setFont(Font font) {
        setFont(font, font);
    }

    /**
     * The font of the input and the font of the note.
     */
    public void setFont(Font font, Font noteFont) {
        super.setFont(font);
        text.setFont(font);
        note.setFont(noteFont);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    public void addModifyListener(ModifyListener l) {
        // Listeners are added to the inner text, so they run alongside the note update on each
        // modification.
        text.addModifyListener(l);
    }

    public void addKeyListener(KeyListener l) {
        text.addKeyListener(l);
    }
}
