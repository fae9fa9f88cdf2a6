/*
 * Entry field for a sixteen-character registration key, split into four text boxes of four
 * characters separated by dash labels in a seven-column sub-form. Each box accepts at most four
 * letters or digits, uppercased, and filling one moves focus to the next through the ModifyEvent
 * handler. The first box also takes a pasted whole key, fills itself from the clipboard on focus
 * when the key is empty, and lets Delete or Tab act on the whole key when its text is fully
 * selected. getKey joins the boxes and lowercases the result, and setKey splits a key back into
 * the boxes with auto-advance switched off.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.lang.LibPathHacker;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class KeyText extends AppComposite implements FormEvent.Listener {

    /**
     * Width handed to the form builder for each of the four boxes.
     */
    private static final int WIDTH = 45;

    private final GridFormBuilder form = new CPGridFormBuilder(this);
    /**
     * Seven columns: the four boxes plus the three dash labels between them.
     */
    private final GridFormBuilder editForm = form.createForm(7);

    private final Text one;
    private final Text two;
    private final Text three;
    private final Text four;

    /**
     * Cleared by setKey so that its own text changes do not move focus from box to box.
     */
    private boolean traverse = true;

    public KeyText(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);

        form.layout().compact();

        final KeyText self = this;
        editForm.layout().compact();

        // KEY TEXT [ xxxx - xxxx - xxxx - xxxx ]
        one = createTextInput(editForm);
        one.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent event) {
                // Events carrying modifier state are left to normal handling.
                if (event.stateMask != 0) {
                    return;
                }
                // Strips every character that is not a letter or digit, so a pasted
                // "abcd-efgh-ijkl-mnop" becomes sixteen characters.
                final String text = event.text.replaceAll("[^a-zA-Z0-9]*", ""); // only allowed characters
                // Only inserted text that reduces to exactly sixteen characters is spread across
                // the boxes; any other text goes through unchanged.
                if (text.length() == 16) {
                    SWTUtil.setText(one, text.substring(0, 4));
                    SWTUtil.setText(two, text.substring(4, 8));
                    SWTUtil.setText(three, text.substring(8, 12));
                    SWTUtil.setText(four, text.substring(12));
                    four.traverse(SWT.TRAVERSE_TAB_NEXT);
                    // Cancelling the insert keeps the full text from also landing in the first
                    // box, and focus has already moved past the last box.
                    event.doit = false;

                    // Listeners hear a single modify event for the whole key.
                    editForm.sendModifyEvent(self);
                }// if 16 char
            }// verifyText
        }); // VerifyListener
        one.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
            }

            public void focusGained(FocusEvent e) {
                // If text box is empty, then try to grab the last thing put on the clipboard.
                final String k = getKey();
                // Only an empty key triggers the clipboard check, so existing input is not
                // overwritten on focus.
                if (LangUtils.hasValue(k)) {
                    return;
                }// If the text doesn't have a value, try the clipboard

                // Grab the contents of the clip brd and see if something is in there.
                final Clipboard clipboard = new Clipboard(getDisplay());
                final String contents = (String) clipboard.getContents(TextTransfer.getInstance());
                // The clipboard handle is released right after reading.
                clipboard.dispose();
                // Clipboard text that is not a valid registration key is ignored.
                if (CPValidation.isValidRegistrationKey(contents)) {
                    // woohoo! It's a match.
                    setKey(contents);
                    one.selectAll();
                    editForm.sendModifyEvent(self);
                }// isValidRegKey
            }// focusGained
        }); // FocusListener
        one.addKeyListener(new KeyListener() {

            public void keyReleased(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                // With the first box fully selected and a valid key present, Delete also clears
                // the other three boxes, so the whole key can be erased from the first box.
                if (e.character == SWT.DEL) {
                    final String text = one.getSelectionText();
                    if (LangUtils.length(text) == 4) {
                        final String k = getKey();
                        if (CPValidation.isValidRegistrationKey(k)) {
                            SWTUtil.setText(two, "");
                            SWTUtil.setText(three, "");
                            SWTUtil.setText(four, "");
                        }// isValid
                    }// if 4
                }// code = delete
            }// keyPressed
        }); // KeyListener
        one.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                switch (e.detail) {
                    case SWT.TRAVERSE_TAB_NEXT:
                        final String text = one.getSelectionText();
                        // Tab with the first box fully selected on a valid key skips the remaining
                        // boxes and leaves the widget.
                        if (LangUtils.length(text) == 4) {
                            final String k = getKey();
                            if (CPValidation.isValidRegistrationKey(k)) {
                                four.traverse(SWT.TRAVERSE_TAB_NEXT);
                                e.doit = false;
                            }// if is valid
                        }// if 4
                        break;
                }// detail
            }
        }); // TraverseListener

        editForm.createLabel("!-");
        two = createTextInput(editForm);

        editForm.createLabel("!-");
        three = createTextInput(editForm);

        editForm.createLabel("!-");
        four = createTextInput(editForm);

        // KeyText listens to its own sub-form's events to drive auto-advance.
        editForm.addListeners(this);
    }// KeyText

    /**
     * External listeners join the same sub-form, so they see the same modify events, including the
     * ones sent for pasted or clipboard keys.
     */
    public void addListeners(FormEvent.Listener... listeners) {
        editForm.addListeners(listeners);
    }

    public String getKey() {
        final StringBuilder key = new StringBuilder(16);
        key.append(one.getText());
        key.append(two.getText());
        key.append(three.getText());
        key.append(four.getText());
        // The filter keeps the boxes uppercase, so the joined key comes back lowercase; empty
        // boxes simply make it shorter.
        return key.toString().toLowerCase();
    }

    public void setKey(String key) {
        traverse = false;
        try {
            // A missing key or a string of sixteen zeros clears all four boxes.
            if (!LangUtils.hasValue(key) || "0000000000000000".equals(key)) {
                SWTUtil.setText(one, "");
                SWTUtil.setText(two, "");
                SWTUtil.setText(three, "");
                SWTUtil.setText(four, "");
                return;
            }// if no value

            // An invalid key leaves the current boxes unchanged.
            if (!CPValidation.isValidRegistrationKey(key)) {
                return;
            }// If it's not valid don't set it.

            // Dashes are removed before splitting into characters 0-4, 4-8, 8-12 and the rest.
            String trimDash = key.replaceAll("-", "");
            SWTUtil.setText(one, trimDash.substring(0, 4));
            SWTUtil.setText(two, trimDash.substring(4, 8));
            SWTUtil.setText(three, trimDash.substring(8, 12));
            SWTUtil.setText(four, trimDash.substring(12));
        } finally {
            // Restored in finally, so every exit, including the early returns, switches
            // auto-advance back on.
            traverse = true;
        }
    }

    private Text createTextInput(GridFormBuilder frm) {
        final Text t = frm.createTextInput(WIDTH);
        // The filter limits each box to four letters or digits and converts them to uppercase.
        TextFilter filter = new TextFilter(t);
        filter.setMaxChars(4);
        filter.setFilter("[a-zA-Z0-9]*");
        filter.setToUpper(true);
        return t;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        /*
         * Allows for automatic advancement to the next field when a field is full.
         */
        if (event.getSource() instanceof Text && traverse) {
            Text t = (Text) event.getSource();
            String text = t.getText();
            // A box reaching four characters moves focus on; for example, typing the fourth
            // character in box two moves to box three. The last box never advances.
            if (LangUtils.length(text) == 4 && t != four) {
                t.traverse(SWT.TRAVERSE_TAB_NEXT);
            } // if text length == 4 and not the last field
        } // if Text and do traverse
    }

    public void handleEvent(FormEvent.CancelEvent event) {
    }

    public static void main(String[] args) throws IOException {
        LibPathHacker.addDir("../c42_lib");
        final AppComposite app = AppComposite.createApp();
        // Plain text fields before and after the widget give focus somewhere to come from and go
        // to when trying out traversal.
        new Text(app, SWT.BORDER);
        final KeyText t = new KeyText(app);
        new Text(app, SWT.BORDER);
        final Label l = new Label(app, SWT.NONE);
        SWTUtil.setText(l, t.getKey());
        app.getShell().setSize(400, 300);
        app.run();
    }
}// class KeyText
