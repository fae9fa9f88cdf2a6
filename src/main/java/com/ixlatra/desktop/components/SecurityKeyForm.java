/*
 * A composite showing a security key in a text area, with links to create one from a passphrase,
 * import one from a file and, in setup mode only, generate or export one. The text area shows a
 * faded placeholder while it holds no key. getSecurityKey treats that placeholder, or empty text,
 * as no key. Every key change goes through setSecurityKey, which replaces the text and fires a
 * form modify event. handleEvent(ModifyEvent) then updates the export link and forwards the event
 * to listeners added through addFormListener. A verify listener refuses single typed characters,
 * so content arrives by paste, file import or the links.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SecurityKeyForm extends AppComposite implements FormEvent.Listener {

    private final static Logger log = LoggerFactory.getLogger(SecurityKeyForm.class.getName());

    private final CPGridFormBuilder form;
    private final GridFormBuilder menu;
    private final Text keyText;
    private final Link createLink;
    private final Link importLink;
    private final Link exportLink;

    public SecurityKeyForm(Composite parent, boolean setup) {
        super(parent, "SecurityKey", SWT.NONE);
        final SecurityKeyForm self = this;
        form = new CPGridFormBuilder(this);
        form.addListeners(this);

        // The setup flag chooses the intro message and later decides whether the generate and
        // export links exist.
        String messageName = setup ? "messageNew" : "messageExisting";
        Label lbl = form.createLabel(messageName);
        form.layout(lbl).span(2).fill(true, false);

        // The placeholder is read once here, and the listeners compare the text against it to tell
        // "no key" apart from real content.
        final String helpMsg = getString("empty");
        keyText = form.createTextArea(SWT.NONE);
        SWTUtil.setText(keyText, helpMsg);
        keyText.setForeground(CPColor.FADED_TEXT);
        keyText.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                // Code can mark the widget with a Boolean IGNORE_EVENTS set to true so that its
                // own edits bypass the filtering below.
                Object data = e.widget.getData("IGNORE_EVENTS");
                if (data != null && data instanceof Boolean && (Boolean) data) {
                    // Skip events flagged to be ignored
                    return;
                }
                // Delete and Backspace clear the whole field rather than one character, and the
                // key edit itself is cancelled.
                if (e.keyCode == 127 || e.keyCode == 8) { // Delete and Backspace
                    SWTUtil.setText(keyText, "");
                    e.doit = false;
                } else {
                    // A one-character insertion is refused, which blocks typing. Longer text, such
                    // as a paste, is allowed, and when the field already holds more than one
                    // character it is cleared first so the pasted text replaces it.
                    if (LangUtils.length(e.text) == 1) {
                        e.doit = false;
                    } else if (LangUtils.length(keyText.getText()) > 1 && LangUtils.hasValue(e.text)) {
                        // This should trigger when the user selects everything and tries to paste
                        SWTUtil.setText(keyText, "");
                    }
                }
            }
        });
        keyText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // Placeholder text is drawn faded and anything else in hard black, so this also
                // applies after the programmatic changes in setSecurityKey.
                final boolean help = helpMsg.equals(keyText.getText());
                if (help) {
                    keyText.setForeground(CPColor.FADED_TEXT);
                } else {
                    keyText.setForeground(CPColor.HARD_BLACK_TEXT);
                }
            }
        });
        keyText.addFocusListener(new FocusListener() {
            // Leaving the field empty, or still showing the placeholder, restores the placeholder.
            public void focusLost(FocusEvent event) {
                String txt = keyText.getText();
                boolean help = helpMsg.equals(txt);
                if (help || !LangUtils.hasValue(txt)) {
                    SWTUtil.setText(keyText, self.getString("empty"));
                }
            }

            // Gaining focus clears the placeholder so a paste lands in an empty field.
            public void focusGained(FocusEvent event) {
                String txt = keyText.getText();
                boolean help = helpMsg.equals(txt);
                if (help) {
                    SWTUtil.setText(keyText, "");
                }
            }
        });

        // The links sit in a nested one-column form placed in the second column beside the text
        // area.
        menu = form.createForm(1);
        createLink = menu.createLink("create");
        createLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.clickCreate();
            }
        });
        if (setup) {
            Link generateLink = menu.createLink("generate");
            generateLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    self.clickGenerate();
                }
            });
        }
        importLink = menu.createLink("import");
        importLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                self.clickImport();
            }
        });
        if (setup) {
            exportLink = menu.createLink("export");
            exportLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    self.clickExport();
                }
            });
        } else {
            // exportLink is final and so must be assigned on both paths; checkExportEnabledState
            // returns early when it is null.
            exportLink = null;
        }
        int lineHeight = keyText.getLineHeight();
        form.layout().compact().spacing(2).columns(2);
        // The text area is sized to two lines of text and stretches to fill the space in both
        // directions.
        form.layout(keyText).size(SWT.DEFAULT, 2 * lineHeight).fill(true, true);
        menu.layout().compact();
        form.layout(menu).align(SWT.DEFAULT, SWT.TOP);

        // Sets the starting export state. With the placeholder showing, getSecurityKey returns
        // null and export starts disabled.
        checkExportEnabledState();
    }

    public void addFormListener(FormEvent.Listener l) {
        form.addListeners(l);
    }

    protected void clickCreate() {
        // The dialog returns null when cancelled, in which case the current key is left unchanged.
        SecurityKeyCreateDialog dlg = new SecurityKeyCreateDialog(getShell());
        dlg.open();
        DataKey key = dlg.getResult();
        if (key != null) {
            setSecurityKey(key);
        }
    }

    protected void clickExport() {
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        String selected = fd.open();
        // A null or empty path means the user cancelled the file dialog, so nothing is written.
        if (!LangUtils.hasValue(selected)) {
            return;
        }
        File file = new File(selected);
        boolean write = true;
        // Overwriting an existing file needs a Yes in the confirmation box; any other answer skips
        // the write.
        if (file.exists()) {
            String title = form.getString("FileAlreadyExists.title");
            String msg = form.getString("FileAlreadyExists.message", selected);
            CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.YESNO);
            mb.open();
            write = mb.getResult().equals(MessageBox.ButtonId.YES);
        }
        if (write) {
            try {
                DataKey key = getSecurityKey();
                FileUtility.writeBytes(selected, key.encode().getBytes());
            } catch (Throwable e) {
                log.warn("Unable to write file for export security key, " + e.getMessage(), e);
                String title = CPText.getString("alert.systemError.title");
                String msg = CPText.getString("Error.writeFile");
                CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OK);
                mb.open();
            }
        }
    }

    protected void clickImport() {
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
        String selected = fd.open();
        if (LangUtils.hasValue(selected)) {
            try {
                byte[] bytes = FileUtility.readBytes(selected);
                // An unreadable path raises an error, but an empty file is silently ignored.
                if (bytes != null && bytes.length > 0) {
                    // The file's bytes are turned into text with the platform default charset
                    // before being parsed as an encoded key.
                    DataKey key = new DataKey(new String(bytes));
                    setSecurityKey(key);
                }
            } catch (Throwable e) {
                log.warn("Unable to read file for import security key, " + e.getMessage(), e);
                String title = CPText.getString("alert.systemError.title");
                String msg = CPText.getString("Error.readFile");
                CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OK);
                mb.open();
            }
        }
    }

    protected void clickGenerate() {
        DataKey key = new DataKey();
        setSecurityKey(key);
    }

    public DataKey getSecurityKey() {
        String helpMsg = getString("empty");
        String txt1 = keyText.getText();
        // Only text that has a value and differs from the placeholder becomes a key, and
        // surrounding whitespace is trimmed first.
        if (LangUtils.hasValue(txt1) && !txt1.equals(helpMsg)) {
            return new DataKey(txt1.trim());
        }
        return null;
    }

    public boolean isEmpty() {
        String txt1 = keyText.getText();
        return !LangUtils.hasValue(txt1);
    }

    /**
     * A key counts as valid only if its byte array is exactly 56 bytes (448 bits). A null key, a
     * null array or any exception yields false.
     */
    private static boolean isValid(DataKey key) {
        try {
            if (key == null) {
                return false;
            }
            byte[] bytes = key.array();
            return (bytes != null && bytes.length == 56);
        } catch (Throwable t) {
            // Ignore the exception and return to the caller
            return false;
        }
    }

    public void setSecurityKey(DataKey key) {
        // A non-null key shows its encoded form, and null puts back the placeholder.
        if (key != null) {
            SWTUtil.setText(keyText, "");
            SWTUtil.setText(keyText, key.encode());
        } else {
            String helpMsg = getString("empty");
            SWTUtil.setText(keyText, helpMsg);
        }
        // Fires the modify event explicitly, so the export link and outside listeners react to
        // keys set from code.
        form.sendModifyEvent(keyText);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
    }

    /**
     * Updates the export link before forwarding the event, so listeners see the form already
     * updated.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
        checkExportEnabledState();
        sendEvent(event);
    }

    private void checkExportEnabledState() {
        if (exportLink == null) {
            return;
        }
        DataKey key = getSecurityKey();
        boolean enableExport = isValid(key);
        exportLink.setEnabled(enableExport);
    }

    public void handleEvent(FormEvent.CancelEvent event) {
    }

    /**
     * A stand-alone harness that shows the form in setup mode, so all four links appear.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        SecurityKeyForm form = new SecurityKeyForm(app, true);
        new CPGridFormBuilder(app).layout(form).fill(true, true);
        app.getShell().setSize(400, 300);
        app.run();
    }
}
