/*
 * Each open() builds a new modal shell: a wrapping message label, an optional confirmation
 * checkbox, and a row of buttons chosen by the ButtonStyle. The shell is centred over the parent,
 * and a nested event loop runs until the shell is disposed. The setters return this, so they can
 * be chained before open(). A button press stores its id and closes the shell, and getResult
 * returns that id afterwards. Button texts come from the Text bundle, with a fallback built from
 * the enum name.
 */
package com.renrilin.swt.component;

import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal message with a title and a row of buttons. open() waits until a button is pressed or the
 * box is closed; getResult() then tells which (CANCEL or NO when closed, by style).
 */
public class MessageBox {

    public enum ButtonStyle {
        OK, OKCANCEL, YESNO, YESNOCANCEL
    }

    public enum ButtonId {
        OK, CANCEL, YES, NO
    }

    private final Shell parent;
    private String title = "";
    private String message = "";
    private String confirm;
    private ButtonStyle buttonStyle = ButtonStyle.OK;
    /**
     * Null until open() is first called; open() sets the close answer before the box is shown.
     */
    private ButtonId result;
    /**
     * A later setButtonName call for the same id replaces the earlier key.
     */
    private final Map<ButtonId, String> buttonNames = new EnumMap<ButtonId, String>(ButtonId.class);

    public MessageBox(Shell parent) {
        this.parent = parent;
    }

    public MessageBox setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageBox setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Text of a checkbox the user must tick before the OK or Yes button is enabled.
     */
    public MessageBox setConfirm(String confirm) {
        this.confirm = confirm;
        return this;
    }

    /**
     * The text key of one button instead of its default text.
     */
    public MessageBox setButtonName(ButtonId id, String key) {
        buttonNames.put(id, key);
        return this;
    }

    public MessageBox setButtonStyle(ButtonStyle style) {
        this.buttonStyle = style;
        return this;
    }

    public ButtonId getResult() {
        return result;
    }

    /**
     * Protected so a subclass can supply a shell of another kind; open() lays out everything
     * inside whichever shell this returns.
     */
    protected Shell createShell() {
        return new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public ButtonId open() {
        final Shell shell = createShell();
        shell.setText(title == null ? "" : title);
        shell.setLayout(new GridLayout(1, false));
        Label label = new Label(shell, SWT.WRAP);
        label.setText(message == null ? "" : message);
        GridData ld = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The width hint of 360 makes long messages wrap instead of widening the dialog.
        ld.widthHint = 360;
        label.setLayoutData(ld);

        ButtonId[] ids;
        switch (buttonStyle) {
        case OKCANCEL:
            ids = new ButtonId[] { ButtonId.OK, ButtonId.CANCEL };
            break;
        case YESNO:
            ids = new ButtonId[] { ButtonId.YES, ButtonId.NO };
            break;
        case YESNOCANCEL:
            ids = new ButtonId[] { ButtonId.YES, ButtonId.NO, ButtonId.CANCEL };
            break;
        default:
            ids = new ButtonId[] { ButtonId.OK };
        }
        // Closing the box answers with the last button: Cancel, No or OK.
        result = ids[ids.length - 1];

        Button confirmBox = null;
        if (LangUtils.hasValue(confirm)) {
            confirmBox = new Button(shell, SWT.CHECK | SWT.WRAP);
            confirmBox.setText(confirm);
        }

        Composite row = new Composite(shell, SWT.NONE);
        // One equal-width column per button keeps the buttons in a single row, and the row is
        // aligned to the right of the shell.
        row.setLayout(new GridLayout(ids.length, true));
        row.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        for (int i = 0; i < ids.length; i++) {
            final ButtonId id = ids[i];
            Button b = new Button(row, SWT.PUSH);
            b.setText(getButtonText(id));
            b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // id is a separate final copy in each loop pass, so each listener records its
                    // own button.
                    result = id;
                    shell.close();
                }
            });
            // The first button (OK or Yes) is the default button, so Enter presses it. With a
            // confirm text, it starts disabled and follows the checkbox: ticking enables it and
            // unticking disables it again.
            if (i == 0) {
                shell.setDefaultButton(b);
                if (confirmBox != null) {
                    final Button first = b;
                    final Button box = confirmBox;
                    first.setEnabled(false);
                    box.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            first.setEnabled(box.getSelection());
                        }
                    });
                }
            }
        }
        shell.pack();
        // Without a parent, the shell keeps the position SWT gives it.
        if (parent != null) {
            org.eclipse.swt.graphics.Rectangle p = parent.getBounds();
            org.eclipse.swt.graphics.Point s = shell.getSize();
            // Example: a parent at x 100 with width 800 and a dialog 400 wide gives x = 100 + (800
            // - 400) / 2 = 300. A dialog wider than its parent ends up left of the parent's edge.
            shell.setLocation(p.x + (p.width - s.x) / 2, p.y + (p.height - s.y) / 2);
        }
        shell.open();
        Display display = shell.getDisplay();
        // The loop blocks the caller but keeps dispatching events until a button or the window
        // trim closes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    private String getButtonText(ButtonId id) {
        // The key is the custom name when one is set, otherwise "Global." plus the lower-case enum
        // name, for example Global.cancel.
        String key = buttonNames.containsKey(id) ? buttonNames.get(id) : "Global." + id.name().toLowerCase();
        String s = Text.getInstance().getString(key);
        // A result that starts with "!" is taken as a missing text, and the enum name is used
        // instead, capitalised: CANCEL becomes "Cancel".
        if (s.startsWith("!")) {
            return id.name().charAt(0) + id.name().substring(1).toLowerCase();
        }
        return s;
    }
}
