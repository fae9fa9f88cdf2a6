/*
 * Dialog that asks for one text value, showing a name label and a text input. The input can have
 * an optional filter, initial value and unit label, and OK and Cancel buttons sit below it. The
 * fluent setters must be called before createControls builds the form, because it reads their
 * fields. OK is enabled only while the input is non-empty. Submitting stores the text in result
 * and closes the dialog, while cancelling only closes it.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CPInputDialog extends CPDialog implements FormEvent.Listener {

    private String name;
    private String value;
    private String postfix;
    private TextFilter filter;

    private CPGridFormBuilder form;
    private Text input;
    private SubmitForm submit;

    /**
     * Stays null unless the dialog is submitted while OK is enabled.
     */
    private String result;

    public CPInputDialog(Shell parent) {
        super(parent);
    }

    public CPInputDialog setValue(String value) {
        this.value = value;
        return this;
    }

    public CPInputDialog setPostfix(String postfix) {
        this.postfix = postfix;
        return this;
    }

    public CPInputDialog setName(String name) {
        this.name = name;
        return this;
    }

    public CPInputDialog setFilter(TextFilter filter) {
        this.filter = filter;
        return this;
    }

    public String getResult() {
        return result;
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);
        form.layout().columns(2);
        form.addListeners(this);

        Label lbl;

        // Name
        lbl = form.createLabel();
        SWTUtil.setText(lbl, name);
        form.layout(lbl).fill(true, false).span(2);

        // Input
        input = form.createTextInput();
        if (filter != null) {
            filter.setText(input);
        }
        form.layout(input).fill(true, false);
        if (LangUtils.hasValue(value)) {
            SWTUtil.setText(input, value);
        }

        // Postfix
        if (LangUtils.hasValue(postfix)) {
            // With a postfix, the two-column row holds the input plus a unit label; without one,
            // the input spans both columns so the row stays full.
            lbl = form.createLabel();
            SWTUtil.setText(lbl, postfix);
        } else {
            form.layout(input).span(2);
        }

        // Submit Form
        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).fill(true, false);
        submit.addListeners(this);
        // Submit starts enabled only if the text is non-empty. The ModifyEvent handler enables it
        // only while the text is non-empty.
        submit.setEnabled(LangUtils.hasValue(input.getText()));

        // this might not always have the desired effect
        // -- sometimes we'd rather have the entire shell re-layout than just the parent
        getParent().layout(true, true);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // Rejects a submit event while OK is disabled, so result is never set to an empty string.
        if (!submit.isSubmitEnabled()) {
            return;
        }
        // result is stored before close so that getResult still returns it afterwards.
        result = input.getText();
        close();
    }

    public void handleEvent(FormEvent.ModifyEvent evt) {
        submit.setEnabled(LangUtils.hasValue(input.getText()));
    }

    public void handleEvent(FormEvent.CancelEvent evt) {
        close();
    }

}
