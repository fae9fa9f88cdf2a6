/*
 * A dialog where the user types a passphrase twice and gets back a DataKey made from the first
 * entry's UTF-8 bytes. The first field is cut down to 56 UTF-8 bytes as the user types, and a
 * counter label shows the bit count, capped at 448. Form modify events drive
 * handleEvent(ModifyEvent), which enables OK only when the first field has a value and both fields
 * match. Submit stores the key and closes, and cancel clears it, so a caller reads getResult after
 * open returns and gets null unless the user submitted.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SecurityKeyCreateDialog extends CPDialog implements FormEvent.Listener {

    private final static Logger log = LoggerFactory.getLogger(SecurityKeyCreateDialog.class.getName());
    private final static int WIDTH = 400;

    private CPGridFormBuilder form;
    private Label messageLabel;
    private Text key1Text;
    private Label counter;
    private Text key2Text;
    private SubmitForm submit;
    private DataKey result;

    public SecurityKeyCreateDialog(Shell parent) {
        super(parent, null);
    }

    @Override
    public void createControls(AppComposite view) {
        // Inside the anonymous listener below, this refers to the listener, so the dialog is
        // captured as self.
        final SecurityKeyCreateDialog self = this;

        form = new CPGridFormBuilder(view);
        form.addListeners(this);

        messageLabel = form.createLabel("SecurityKey.Create.message");
        Label lbl = form.skip();
        form.layout(lbl).span(3);

        form.createLabel("SecurityKey.Create.key");
        key1Text = form.createTextInput(64);
        // Calling setText from inside this listener fires it again, but the second pass finds the
        // text already within 56 bytes and makes no further change.
        key1Text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                String originalText = self.key1Text.getText();
                String newText = self.crop(originalText);
                if (!LangUtils.equals(originalText, newText)) {
                    SWTUtil.setText(self.key1Text, newText);
                }
            }
        });

        // The counter starts at 0 bits out of 448, built from the same message key that the modify
        // handler later refreshes.
        String bitsText = form.getString("SecurityKey.Create.bits", 0, 448);
        counter = form.createLabel();
        SWTUtil.setText(counter, bitsText);

        form.createLabel("SecurityKey.Create.repeat");
        key2Text = form.createTextInput(64);

        form.skip();
        form.layout().columns(3);
        form.layout(messageLabel).span(3);
        form.layout(key1Text).size(WIDTH, -1);
        form.layout(counter).size(50, -1);
        form.layout(key2Text).size(WIDTH, -1);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).fill(true, false);

        submit.addListeners(this);
        // OK starts disabled because both fields are empty; the modify handler enables it once the
        // entries match.
        submit.setEnabled(false);
    }

    // Drops trailing characters until the UTF-8 form fits in 56 bytes
    private String crop(String text) {
        try {
            byte[] finalBytes = text.getBytes("UTF-8");
            if (finalBytes.length <= 56) {
                return text;
            }
            text = text.substring(0, text.length() - 1);
            return crop(text);
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported as unsupported, the text is returned as it stands, without
            // cropping.
            return text;
        }
    }

    public DataKey getResult() {
        return result;
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // A submit event can still arrive while OK is disabled, so it is ignored unless submitting
        // is enabled.
        if (!submit.isSubmitEnabled()) {
            return;
        }
        try {
            // Clearing result first means a failure in the steps below leaves getResult returning
            // null rather than an earlier key.
            result = null;
            String txt1 = key1Text.getText();
            byte[] bytes = txt1.getBytes("UTF-8");
            bytes = DataKey.extendOrTrim(bytes, true);
            result = new DataKey(bytes);
            // Closes only after result is set, so the caller reads the new key when open returns.
            close();
        } catch (UnsupportedEncodingException e) {
            // This shouldn't ever happen since UTF-8 is part of the Java spec
            log.warn(e.getMessage(), e);
        }
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        String txt1 = key1Text.getText();
        String txt2 = key2Text.getText();
        // For example, "abc" in both fields gives ready true, while an empty first field or "abc"
        // against "abd" disables OK.
        boolean ready = LangUtils.hasValue(txt1) && LangUtils.equals(txt1, txt2);
        submit.setEnabled(ready);
        long bits = 0;
        if (LangUtils.hasValue(txt1)) {
            try {
                byte[] bytes = txt1.getBytes("UTF-8");
                // Each UTF-8 byte counts as 8 bits. A single "é" (2 bytes) shows 16, and 60 bytes
                // would show 480 but is capped at 448, which is 56 bytes times 8.
                bits = 8 * bytes.length;
                if (bits > 448L) {
                    bits = 448L;
                }
            } catch (UnsupportedEncodingException e) {
                // This shouldn't ever happen since UTF-8 is part of the Java spec
                log.warn(e.getMessage(), e);
            }

        }
        String bitsText = form.getString("SecurityKey.Create.bits", bits, 448);
        SWTUtil.setText(counter, bitsText);
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel discards any key, so getResult returns null after the dialog closes.
        result = null;
        close();
    }

    /**
     * A stand-alone harness that opens the dialog from a button and prints the encoded key to
     * standard output when one is returned.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        Button btn = new Button(app, SWT.BORDER);
        btn.setText("Create Security Key");
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                SecurityKeyCreateDialog dlg = new SecurityKeyCreateDialog(app.getShell());
                dlg.open();
                if (dlg.getResult() != null) {
                    System.out.println(new String(dlg.getResult().encode()));
                }
            }
        });
        app.getShell().setSize(WIDTH, 300);
        app.run();
    }

}
