/*
 * Builds SWT forms on a grid layout. A GridFormBuilder owns one GridLayoutBuilder for its
 * composite, and each control gets its own GridLayoutDataBuilder, made through layout(...) or
 * directly by the sizing helpers and by the overrides that stretch progress bars, sliders and
 * horizontal rules. Sub-forms get their own GridLayoutBuilder with a set column count and copy the
 * parent's auto-flush flag. createInstance can swap in another class found through LangUtils,
 * falling back to GridFormBuilder itself. The methods at the end pass straight through to the
 * form's composite.
 */
package com.renrilin.swt.layout;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

/**
 * Used for creating a form with labels and controls.
 */
public class GridFormBuilder extends AbstractFormBuilder {
    private static final Logger log = LoggerFactory.getLogger(GridFormBuilder.class.getName());

    /**
     * Holds the grid settings for this form's composite only; sub-forms never share it.
     */
    private final GridLayoutBuilder layout;

    /**
     * A null lookup from LangUtils.getImplClass, a missing AppComposite constructor or any
     * Throwable while building or casting gives a logged warning and a plain GridFormBuilder.
     */
    public static GridFormBuilder createInstance(final AppComposite composite) {
        Class<?> implClass = LangUtils.getImplClass(GridFormBuilder.class, GridFormBuilder.class);
        if (implClass == null) {
            return new GridFormBuilder(composite);
        }

        try {
            Constructor constructor = implClass.getConstructor(new Class[] { AppComposite.class });
            Object impl = constructor.newInstance(new Object[] { composite });
            return (GridFormBuilder) impl;
        } catch (Throwable e) {
            log.warn("Unable to create " + GridFormBuilder.class.getName() + ", " + e.toString(), e);
            return new GridFormBuilder(composite);
        }
    }

    public GridFormBuilder(AppComposite composite) {
        this(composite, new GridLayoutBuilder(composite), null);
    }

    public GridFormBuilder(AppComposite composite, GridLayoutBuilder layout) {
        this(composite, layout, null);
    }

    public GridFormBuilder(AppComposite composite, GridLayoutBuilder layout, Font font) {
        super(composite, font);
        this.layout = layout;
    }

    /**
     * Creates a new sub-form with the provided number of columns and returns its form builder.
     */
    public GridFormBuilder createForm(int columns) {
        return this.createForm(null, columns, this.getDefaultStyle());
    }

    public GridFormBuilder createForm(int columns, int style) {
        return this.createForm(null, columns, style);
    }

    public GridFormBuilder createForm(String id, int columns) {
        return this.createForm(id, columns, this.getDefaultStyle());
    }

    public GridFormBuilder createForm(String id, int columns, int style) {
        AppComposite c = this.createChild(id, style);
        // Unlike the parent, the child is built without a font argument, so null reaches the base
        // builder; it gets its own grid with the requested columns, and auto-flush is copied so
        // the child behaves like its parent.
        GridFormBuilder form = new GridFormBuilder(c, new GridLayoutBuilder(c));
        form.layout().columns(columns);
        form.setAutoFlush(this.isAutoFlush());
        return form;
    }

    public GridLayoutBuilder layout() {
        return layout;
    }

    /**
     * A field whose control is still null gets a builder bound to no control, so settings chained
     * on it reach no widget.
     */
    public GridLayoutDataBuilder layout(ConfigFormField<?, ?> field) {
        if (field.getControl() != null) {
            return new GridLayoutDataBuilder(field.getControl());
        }
        return new GridLayoutDataBuilder();
    }

    public GridLayoutDataBuilder layout(Control c) {
        // The null branch mirrors layout(ConfigFormField) and returns an unbound builder rather
        // than failing.
        if (c != null) {
            return new GridLayoutDataBuilder(c);
        }
        return new GridLayoutDataBuilder();
    }

    /**
     * If last element was full span this method will make any future calls continue onto the next line in the grid.
     */
    public Label skip() {
        // An invisible label still takes a grid cell, which is how it moves later controls along
        // after a full-span element.
        Label l = new Label(this.getComposite(), SWT.NONE);
        l.setVisible(false);
        return l;
    }

    public Text createTextInput(int width) {
        Text textInput = this.createTextInput();
        // These width helpers build a GridLayoutDataBuilder directly; -1, the value of
        // SWT.DEFAULT, is passed for the height.
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public Text createTextInputReadOnly(int width) {
        Text textInput = this.createTextInputReadOnly();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public CustomText createCustomText(int width){
        CustomText textInput = this.createCustomText();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public Text createPasswordInput(int width) {
        Text textInput = this.createPasswordInput();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public HorizontalRule createHorizontalRule(int span) {
        HorizontalRule hr = this.createHorizontalRule();
        // Fills horizontally but not vertically and spans span columns, with -1 for the vertical
        // span; for example span 3 draws the rule across three columns.
        GridLayoutDataBuilder.create(hr).fill(true, false).span(span, -1);
        return hr;
    }

    @Override
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        ProgressBar bar = super.createProgress(skin, style);
        // Fills both ways, so the bar stretches over its whole cell.
        GridLayoutDataBuilder.create(bar).fill(true, true);
        return bar;
    }

    @Override
    public Slider createSlider(int minimum, int maximum, int thumb, int increment, int pageIncrement) {
        Slider slider = super.createSlider(minimum, maximum, thumb, increment, pageIncrement);
        GridLayoutDataBuilder.create(slider).fill(true, false);
        return slider;
    }

    //
    // Convenience Methods
    //

    public void setInclude(boolean include) {
        // Shows or hides the whole sub-form through SWTUtil rather than by calling setVisible on
        // the composite directly.
        SWTUtil.setVisible(this.getComposite(), include);
    }

    /**
     * Places another form as one cell of this grid by building layout data for that form's
     * composite.
     */
    public GridLayoutDataBuilder layout(AbstractFormBuilder totalForm) {
        return layout(totalForm.getComposite());
    }

    public boolean isDisposed() {
        return getComposite().isDisposed();
    }

    public Display getDisplay() {
        return getComposite().getDisplay();
    }

    public void layout(boolean changed, boolean all) {
        getComposite().layout(changed, all);
    }
}
