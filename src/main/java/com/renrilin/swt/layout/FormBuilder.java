/*
 * Builds SWT forms whose controls are placed with form-layout attachments. Each FormBuilder holds
 * a FormLayoutBuilder for its composite and a FormLayoutDataBuilder template; layout(Control)
 * clones that template onto a control, and the control-creating helpers call it to set a width.
 * Sub-forms made by createForm reuse the parent's FormLayoutBuilder instance and font but start
 * with a fresh template. createInstance can swap in another class found through LangUtils and
 * falls back to FormBuilder itself when that fails.
 */
package com.renrilin.swt.layout;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Used for creating a form with labels and controls.
 */
public class FormBuilder extends AbstractFormBuilder {
    private static final Logger log = LoggerFactory.getLogger(FormBuilder.class.getName());

    /**
     * One instance can serve a whole tree of forms, because createForm hands this same object to
     * each child builder.
     */
    private final FormLayoutBuilder layout;
    /**
     * Template that every layout(Control) call clones, so replacing it changes how each control
     * created after that point is placed, not the controls already laid out.
     */
    private FormLayoutDataBuilder layoutData;

    /**
     * Looks up a replacement class through LangUtils.getImplClass and builds it reflectively
     * through a public constructor taking one AppComposite. A null lookup, a missing constructor
     * or any Throwable from construction or the cast ends in a logged warning and a plain
     * FormBuilder.
     */
    public static FormBuilder createInstance(final AppComposite composite) {
        Class<?> implClass = LangUtils.getImplClass(FormBuilder.class, FormBuilder.class);
        if (implClass == null) {
            return new FormBuilder(composite);
        }

        try {
            Constructor constructor = implClass.getConstructor(new Class[] { AppComposite.class });
            Object impl = constructor.newInstance(new Object[] { composite });
            return (FormBuilder) impl;
        } catch (Throwable e) {
            log.warn("Unable to create " + FormBuilder.class.getName() + ", " + e.toString(), e);
            return new FormBuilder(composite);
        }
    }

    public FormBuilder(AppComposite composite) {
        // Builds a new FormLayoutBuilder for the composite and passes a null font to the base
        // builder.
        this(composite, new FormLayoutBuilder(composite), null);
    }

    public FormBuilder(AppComposite composite, FormLayoutBuilder layout, Font font) {
        super(composite, font);
        this.layout = layout;
        // Each builder starts with its own default template, so a template set on a parent does
        // not carry into its sub-forms.
        this.layoutData = new FormLayoutDataBuilder();
    }

    /**
     * Used for changing the settings when creating the next field. This is used when a control has a weird next or below setting or has some
     * other odd thing. It can be changed back again with this method later.
     * 
     * @param layoutData
     */
    public void setFormLayoutDataBuilder(FormLayoutDataBuilder layoutData) {
        // The new template stays in force for all later layout(Control) calls until it is replaced
        // again.
        this.layoutData = layoutData;
    }

    public FormLayoutBuilder layout() {
        return layout;
    }

    public FormLayoutDataBuilder layout(Control c) {
        // Returns a clone of the current template bound to c, so settings chained on the result do
        // not change the template.
        return layoutData.clone(c);
    }

    /**
     * Creates a new sub-form and returns its form builder.
     */
    public FormBuilder createForm() {
        return this.createForm(null, this.getDefaultStyle());
    }

    public FormBuilder createForm(int style) {
        return this.createForm(null, style);
    }

    public FormBuilder createForm(String id) {
        return this.createForm(id, this.getDefaultStyle());
    }

    public FormBuilder createForm(String id, int style) {
        AppComposite c = this.createChild(id, style);
        // The child shares this builder's FormLayoutBuilder and font; only the composite and the
        // layout-data template are new.
        return new FormBuilder(c, this.layout, this.getFont());
    }

    public Text createTextInput(int width) {
        Text textInput = this.createTextInput();
        // Sets only the width through the template clone; -1, the value of SWT.DEFAULT, is passed
        // for the height.
        this.layout(textInput).size(width, -1);
        return textInput;
    }
    
    public CustomText createCustomText(int width){
        CustomText textInput = this.createCustomText();
        this.layout(textInput).size(width, -1);
        return textInput;
    }

    public Text createPasswordInput(int width) {
        Text textInput = this.createPasswordInput();
        this.layout(textInput).size(width, -1);
        return textInput;
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();

        FormBuilder form = new FormBuilder(app, new FormLayoutBuilder(app), app.getFont());

        Label titleLabel = form.createLabel("!Title");
        Label oneLabel = form.createLabel("!One:");
        Text textInput = form.createTextInput();
        Label twoLabel = form.createLabel("!Two:");
        Label twoValueLabel = form.createLabel("!2");
        Label threeLabel = form.createLabel("!Three Three:");
        Button checkbox = form.createCheckbox();
        Label fourLabel = form.createLabel("!Four:");
        Label fourValueLabel = form.createLabel("!4");
        Label fiveLabel = form.createLabel("!Five:");
        Label fiveValueLabel = form.createLabel("!5");

        // Demo: the checkbox is the shared anchor that every value control on the right is placed
        // against with next(anchor, label), while each label is placed below the previous one.
        Control anchor = checkbox;
        new FormLayoutDataBuilder(oneLabel).below(titleLabel);
        new FormLayoutDataBuilder(textInput).next(anchor, oneLabel);
        new FormLayoutDataBuilder(twoLabel).below(oneLabel);
        new FormLayoutDataBuilder(twoValueLabel).next(anchor, twoLabel);
        new FormLayoutDataBuilder(threeLabel).below(twoLabel);
        new FormLayoutDataBuilder(checkbox).after(threeLabel);
        new FormLayoutDataBuilder(fourLabel).below(threeLabel);
        new FormLayoutDataBuilder(fourValueLabel).next(anchor, fourLabel);
        new FormLayoutDataBuilder(fiveLabel).below(fourLabel);
        new FormLayoutDataBuilder(fiveValueLabel).next(anchor, fiveLabel);

        fourLabel.setVisible(false);
        // Hides row four and re-attaches fiveLabel below threeLabel through the template clone, so
        // row five takes the place of the hidden row.
        form.layout(fiveLabel).below(threeLabel);
        fourValueLabel.setVisible(false);

        app.run();
    }
}
