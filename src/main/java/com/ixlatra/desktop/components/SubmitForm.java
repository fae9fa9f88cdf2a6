/*
 * Builds a four-column row of loader, wrapping message label, cancel button and submit button, and
 * moves it between states. setLoading shows the loader and disables submit. showErrors,
 * showWarning and showSuccess end loading and put text in the label. reset returns the row to
 * idle. All of these go through showMessage, which lays out this row and its parent again so the
 * wrapped label gets its new height. The loading flag and warningKey change only in these methods,
 * so isLoading and isWarning report the last state set.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * The bottom row of a form: a message area (loader, errors, warning or success) and the submit
 * button, with an optional cancel button. The buttons send FormEvent Submit and Cancel events to
 * the listeners given to addListeners.
 */
public class SubmitForm extends AppComposite {

    public enum CancelMode {
        NONE, CANCEL
    }

    private final GridFormBuilder form;
    private final Loader loader;
    private final Label message;
    private final Button submitButton;
    private final Button cancelButton;
    /**
     * True from setLoading until reset, showErrors, showWarning or showSuccess; hideLoader alone
     * does not clear it.
     */
    private boolean loading = false;
    /** The key of the warning shown, or null. */
    private String warningKey = null;
    /**
     * When false, showSuccess shows an empty message instead of the saved text.
     */
    private boolean showSuccess = true;

    public SubmitForm(AppComposite parent, String submitName, CancelMode cancelMode) {
        super(parent, parent.getId(), SWT.NONE);
        // The font is set last, once the widgets that setFont restyles exist.
        form = new GridFormBuilder(this, new GridLayoutBuilder(this), null);
        // Four columns match the four children created below, in this order: loader, message,
        // cancel, submit.
        form.layout().compact().columns(4).spacing(6);

        loader = new Loader(this);
        loader.setText("loading");
        // Kept out of the layout until setLoading, so an idle row has no gap in the loader's
        // column.
        GridLayoutDataBuilder.create(loader).include(false).align(SWT.BEGINNING, SWT.CENTER);

        message = form.createLabel(null, SWT.WRAP, new Object[0]);
        // The message is the only cell that fills horizontally, so it takes the spare width and
        // pushes the buttons to the right end.
        GridLayoutDataBuilder.create(message).fill(true, false).align(SWT.FILL, SWT.CENTER);

        cancelButton = form.createCancelButton("button.cancel");
        // With CancelMode.NONE the button still exists but takes no grid cell; setCancelButtonName
        // brings it into the layout later.
        GridLayoutDataBuilder.create(cancelButton).include(cancelMode == CancelMode.CANCEL).align(SWT.END, SWT.CENTER);

        submitButton = form.createSubmitButton(submitName);
        GridLayoutDataBuilder.create(submitButton).align(SWT.END, SWT.CENTER);

        setFont(parent.getFont());
    }

    public void addListeners(FormEvent.Listener... listeners) {
        form.addListeners(listeners);
    }

    public void setSubmitButtonName(String name) {
        submitButton.setText(getString(name));
        layout(true);
    }

    /**
     * Shows the cancel button with the text of the key.
     */
    public void setCancelButtonName(String name) {
        cancelButton.setText(getString(name));
        GridLayoutDataBuilder.create(cancelButton).include(true);
        layout(true);
    }

    /**
     * Only the submit button changes; the composite and the cancel button keep their state, so
     * cancel stays usable while submit is off.
     */
    @Override
    public void setEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    public boolean isSubmitEnabled() {
        return submitButton.getEnabled();
    }

    /**
     * SWT does not pass a composite's font on to existing children, so each child is given it
     * here.
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        message.setFont(font);
        loader.setFont(font);
        submitButton.setFont(font);
        cancelButton.setFont(font);
    }

    public void setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
    }

    /**
     * Shows the loader and disables submitting until reset.
     */
    public void setLoading() {
        loading = true;
        warningKey = null;
        showMessage("", null);
        GridLayoutDataBuilder.create(loader).include(true);
        submitButton.setEnabled(false);
        layout(true, true);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only takes the loader out of the layout; loading and the message stay as they are, so
     * callers wanting the idle state use reset.
     */
    public void hideLoader() {
        GridLayoutDataBuilder.create(loader).include(false);
        layout(true, true);
    }

    /**
     * Back to the plain row: no loader, no message, submit enabled.
     */
    public void reset() {
        loading = false;
        warningKey = null;
        hideLoader();
        showMessage("", null);
        submitButton.setEnabled(true);
    }

    /**
     * Puts the text of each error on its own line, so two errors give two lines; an empty
     * collection shows an empty message in the error colour. Submit is enabled again so the form
     * can be sent once more.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        loading = false;
        warningKey = null;
        hideLoader();
        StringBuilder sb = new StringBuilder();
        for (CPErrors.Error error : errors) {
            // The newline goes before every error but the first, so there is no leading or
            // trailing break.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(Errors.get(error));
        }
        showMessage(sb.toString(), CPColor.ERROR_TEXT);
        submitButton.setEnabled(true);
    }

    /**
     * Keeps the key so that isWarning(key) can later tell which warning is shown; the text uses
     * the same error colour as showErrors.
     */
    public void showWarning(String key, Object... params) {
        loading = false;
        warningKey = key;
        hideLoader();
        showMessage(getString(key, params), CPColor.ERROR_TEXT);
        submitButton.setEnabled(true);
    }

    public boolean isWarning() {
        return warningKey != null;
    }

    /**
     * key must not be null, since equals is called on it; when no warning is shown the result is
     * false.
     */
    public boolean isWarning(String key) {
        return key.equals(warningKey);
    }

    /**
     * Leaves the submit button as it is, so after setLoading it stays disabled until reset,
     * showErrors or showWarning enables it.
     */
    public void showSuccess() {
        loading = false;
        warningKey = null;
        hideLoader();
        showMessage(showSuccess ? getString("saved") : "", CPColor.SOFT_BLACK_TEXT);
    }

    /**
     * A null colour keeps the label's current foreground. The parent is laid out too, because a
     * wrapping label can change this row's height.
     */
    private void showMessage(String text, org.eclipse.swt.graphics.Color color) {
        message.setText(text);
        if (color != null) {
            message.setForeground(color);
        }
        layout(true, true);
        if (getParent() != null) {
            getParent().layout(true, true);
        }
    }
}
