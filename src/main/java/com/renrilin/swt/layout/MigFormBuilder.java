/*
 * Builds SWT forms laid out with MiG layout constraint strings. Each MigFormBuilder creates a
 * MigLayoutBuilder for its composite from layout, column and row strings, and keeps a
 * MigLayoutDataBuilder template bound to no control; layout(Control) clones it for a control. The
 * create overrides call the base class for the widget and then attach MiG constraints, such as
 * label width ranges, checkbox and text indents, fixed widths and growing rules. Sub-forms, made
 * by instance or static createForm, go through createInstance, so they get whatever class
 * LangUtils supplies and otherwise a default-settings MigFormBuilder.
 */
package com.renrilin.swt.layout;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Used for creating a form with labels and controls.
 */
public class MigFormBuilder extends AbstractFormBuilder {

    private static final Logger log = LoggerFactory.getLogger(MigFormBuilder.class.getName());

    /**
     * Built once in the constructor from the given strings and never replaced.
     */
    private final MigLayoutBuilder layout;
    /**
     * Template bound to no control; unlike FormBuilder there is no setter, so each layout(Control)
     * call starts from the same settings.
     */
    private MigLayoutDataBuilder layoutData;

    public MigFormBuilder(AppComposite composite, Font font) {
        // Defaults to the layout string "nocache" with empty column and row constraints.
        this(composite, "nocache", "", "", font);
    }

    public MigFormBuilder(AppComposite composite, IMigLayout layout, Font font) {
        // Note the order: the interface returns column constraints before row constraints here,
        // matching the parameter order of the five-argument constructor.
        this(composite, layout.getLayout(), layout.getColumnContraints(), layout.getRowContraints(), font);
    }

    public MigFormBuilder(AppComposite composite, String layout, String columns, String rows, Font font) {
        super(composite, font);
        this.layout = new MigLayoutBuilder(composite, layout, columns, rows);
        this.layoutData = new MigLayoutDataBuilder(null);
    }

    /**
     * A null lookup, a missing AppComposite constructor or any Throwable while building gives a
     * logged warning and a MigFormBuilder with default strings and a null font.
     */
    public static MigFormBuilder createInstance(final AppComposite composite) {
        Class<?> implClass = LangUtils.getImplClass(MigFormBuilder.class, MigFormBuilder.class);
        if (implClass == null) {
            return new MigFormBuilder(composite, null);
        }

        try {
            Constructor constructor = implClass.getConstructor(new Class[] { AppComposite.class });
            Object impl = constructor.newInstance(new Object[] { composite });
            return (MigFormBuilder) impl;
        } catch (Throwable e) {
            log.warn("Unable to create " + MigFormBuilder.class.getName() + ", " + e.toString(), e);
            return new MigFormBuilder(composite, null);
        }
    }

    public MigLayoutBuilder layout() {
        return layout;
    }

    public MigLayoutDataBuilder layout(Control c) {
        // Returns a fresh clone bound to c, so constraints set on it stay with that control and
        // leave the template as it was.
        return layoutData.clone(c);
    }

    public MigLayoutDataBuilder layout(MigFormBuilder form) {
        // Treats another form as one control of this layout, through its composite.
        return layout(form.getComposite());
    }

    /**
     * Creates a new sub-form and returns its form builder.
     */
    public MigFormBuilder createForm() {
        return this.createForm(null, this.getDefaultStyle());
    }

    public MigFormBuilder createForm(String id) {
        return this.createForm(id, this.getDefaultStyle());
    }

    public MigFormBuilder createForm(String id, int style) {
        AppComposite c = this.createChild(id, style);
        // Sub-forms go through createInstance, so they get default layout strings and a null font
        // rather than this form's settings.
        return MigFormBuilder.createInstance(c);
    }

    /** Static equivalents of the sub-form factories **/
    public static MigFormBuilder createForm(AppComposite parent) {
        // Unlike the instance createForm methods, these default to SWT.NONE rather than
        // getDefaultStyle().
        return createForm(parent, null, SWT.NONE);
    }

    public static MigFormBuilder createForm(AppComposite parent, String id) {
        return createForm(parent, id, SWT.NONE);
    }

    public static MigFormBuilder createForm(AppComposite parent, String id, int style) {
        // Builds the child through the static AbstractFormBuilder.createChild, so no parent
        // builder instance is needed.
        AppComposite c = AbstractFormBuilder.createChild(parent, id, style);
        return MigFormBuilder.createInstance(c);
    }

    //
    // Create control shortcuts
    //

    @Override
    public Label createLabel() {
        Label lbl = super.createLabel();
        // In MiG's min:pref:max form, "w 5:pref:pref" lets the label shrink to 5 pixels but never
        // grow past its preferred width.
        this.layout(lbl).set("w 5:pref:pref");
        return lbl;
    }

    @Override
    public Label createLabel(String text) {
        Label lbl = super.createLabel(text);
        // This overload alone uses a 25-pixel minimum; the other label overloads use 5.
        this.layout(lbl).set("w 25:pref:pref");

        return lbl;
    }

    @Override
    public Label createLabel(String text, Object... textParams) {
        Label lbl = super.createLabel(text, textParams);
        this.layout(lbl).set("w 5:pref:pref");
        return lbl;
    }

    @Override
    public Label createLabel(String text, int style, Object... textParams) {
        Label lbl = super.createLabel(text, style, textParams);
        this.layout(lbl).set("w 5:pref:pref");
        return lbl;
    }

    @Override
    public Button createCheckbox() {
        Button button = super.createCheckbox();
        this.layout(button).indentCheckbox();
        return button;
    }

    @Override
    public Button createRadioButton(boolean independant) {
        Button b = super.createRadioButton(independant);
        if (independant) {
            // For an independent radio button the indent is set on the button's parent, not on the
            // button.
            this.layout(b.getParent()).indentCheckbox();
        } else {
            this.layout(b).indentCheckbox();
        }
        return b;
    }

    @Override
    public Text createTextInputReadOnly() {
        // Calls the base overload that takes an argument, passing null, before adding the
        // read-only indent.
        Text txt = super.createTextInputReadOnly(null);
        this.layout(txt).indentTextInputReadOnly();
        return txt;
    }

    @Override
    public Text createTextInput() {
        Text txt = super.createTextInput();
        this.layout(txt).indentTextInput();
        return txt;
    }

    public Text createTextInput(int width) {
        Text txt = super.createTextInput();
        // Keeps the builder returned by indentTextInput so the width can be chained onto the same
        // constraints.
        MigLayoutDataBuilder data = this.layout(txt).indentTextInput();
        if (width > 0) {
            // A positive width becomes a fixed MiG size; for example 120 gives "120px!", so
            // minimum, preferred and maximum all equal 120 pixels. A width of 0 or less leaves the
            // size unset.
            data.size(width + "px!", null);
        }
        return txt;
    }

    public CustomText createCustomText(int width){
        CustomText textInput = this.createCustomText();
        if (width > 0){
            // The width string carries "!" but no "px" unit, unlike createTextInput(int); a width
            // of 0 or less adds no size.
            this.layout(textInput).size(""+width+"!", null);
        }
        return textInput;
    }

    public Text createPasswordInput(int width) {
        Text textInput = this.createPasswordInput();
        if (width > 0) {
            this.layout(textInput).size("" + width + "!", null);
        }
        return textInput;
    }

    @Override
    public HorizontalRule createHorizontalRule() {
        HorizontalRule hr = super.createHorizontalRule();
        // growx stretches the rule across the width of its cell.
        this.layout(hr).growx();
        return hr;
    }

    public HorizontalRule createHorizontalRule(int span) {
        HorizontalRule hr = super.createHorizontalRule();
        // Spans span columns and then grows, so the rule covers the full width of those cells.
        this.layout(hr).span(span).growx();
        return hr;
    }

    /**
     * Lays out the form's composite again.
     */
    public void updateLayout() {
        this.getComposite().layout();
    }

    public void updateLayout(boolean changed) {
        this.getComposite().layout(changed);

    }

    public void updateLayout(boolean changed, boolean all) {
        // In SWT, changed=true discards cached layout data and all=true lays out every descendant
        // too; the demo listeners use both after changing visibility or text.
        this.getComposite().layout(changed, all);
    }

    /**
     * Group keys for the demo: one group is excluded from the layout when hidden, the other keeps
     * its space.
     */
    private static enum TestGroups {
        INCLUDE, VISIBLE
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        final MigFormBuilder form = new MigFormBuilder(app, null);
        // Two columns with rows in one size group ("sg"), so all rows take the same height.
        form.layout().columns(2).rows("sg");

        form.createLabel("!Always short:");
        SWTUtil.setText(form.createTextInputReadOnly(), "The first row second column");

        final Label length = form.createLabel("!This is a short label:");
        SWTUtil.setText(form.createTextInputReadOnly(), "The third row second column");

        form.createLabel("!Checkbox:");
        form.createCheckbox().setText("The second row second column");

        final Label includeLabel = form.createLabel("!Include or exclude:");
        final Text includeText = form.createTextInput();
        form.layout().addGroupControls(TestGroups.INCLUDE, includeLabel, includeText);

        final Label visibleLabel = form.createLabel("!Visible or hidden:");
        final Text visibleText = form.createTextInput();
        form.layout().addGroupControls(TestGroups.VISIBLE, visibleLabel, visibleText);

        List<Control> visibleControls = form.layout().getGroupControls(TestGroups.VISIBLE);
        for(Control control:visibleControls) {
            // MiG hidemode 0 keeps the space of an invisible control, so hiding the VISIBLE group
            // leaves a gap, while the INCLUDE group uses the layout's own hidemode.
            form.layout(control).hidemode(0);
        }


        final MigFormBuilder buttonRow = form.createForm();
        buttonRow.layout().columns(4).compact();
        // The button row spans both columns of the parent form and uses a compact layout of its
        // own with four columns.
        form.layout(buttonRow).span(2);
        final Button includeBtn = buttonRow.createButton("!Exclude");
        final Button visibleBtn = buttonRow.createButton("!Hide");
        final Button lengthBtn = buttonRow.createButton("!Long Label");

        includeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Each listener decides which state to switch to from the button's current text,
                // and then flips that text.
                if (includeBtn.getText().equals("Exclude")) {
                    form.layout().setVisible(false, TestGroups.INCLUDE);
                    includeBtn.setText("Include");
                } else {
                    form.layout().setVisible(true, TestGroups.INCLUDE);
                    includeBtn.setText("Exclude");
                }
                // A full relayout with cache flushing is needed for the hidden or shown group to
                // move the other rows.
                form.updateLayout(true, true);
            }
        });

        visibleBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (visibleBtn.getText().equals("Hide")) {
                    form.layout().setVisible(false, TestGroups.VISIBLE);
                    visibleBtn.setText("Show");
                } else {
                    form.layout().setVisible(true, TestGroups.VISIBLE);
                    visibleBtn.setText("Hide");
                }
                form.updateLayout(true, true);
            }
        });

        lengthBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (lengthBtn.getText().equals("Long Label")) {
                    length.setText("This is a very very very very very very long label:");
                    lengthBtn.setText("Short Label");
                } else {
                    length.setText("This is a short label:");
                    lengthBtn.setText("Long Label");
                }
                // A full relayout lets the first column widen or narrow to fit the label's new
                // text.
                form.updateLayout(true, true);
            }
        });

        app.run();
    }
}
