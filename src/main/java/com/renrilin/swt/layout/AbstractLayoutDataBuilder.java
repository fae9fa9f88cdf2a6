/*
 * Declares a fluent builder for the layout data of one control; the control is fixed at
 * construction and read back through getControl. Each setter returns a builder so calls chain, and
 * subclasses decide what each setting writes. data and set expose the settings as a single string.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.widgets.Control;

/**
 * Base of the builders that set one control's layout data through chained calls.
 */
public abstract class AbstractLayoutDataBuilder {

    private final Control control;

    public AbstractLayoutDataBuilder(Control control) {
        this.control = control;
    }

    public Control getControl() {
        return control;
    }

    /**
     * Subclasses return a builder for the given control.
     */
    public abstract AbstractLayoutDataBuilder clone(Control control);

    /**
     * The settings are read and replaced as one string through data and set.
     */
    public abstract String data();

    public abstract AbstractLayoutDataBuilder set(String d);

    public abstract AbstractLayoutDataBuilder id(String id);

    public abstract AbstractLayoutDataBuilder wrap();

    public abstract AbstractLayoutDataBuilder wrap(String gapSize);

    public abstract AbstractLayoutDataBuilder skip();

    public abstract AbstractLayoutDataBuilder skip(int count);

    public abstract AbstractLayoutDataBuilder span(int xspan);

    public abstract AbstractLayoutDataBuilder span(int xspan, int yspan);

    public abstract AbstractLayoutDataBuilder split();

    public abstract AbstractLayoutDataBuilder split(int count);

    /**
     * Sizes, margins, gaps and positions are passed as strings, so their form is up to the
     * subclass.
     */
    public abstract AbstractLayoutDataBuilder size(String w, String h);

    public abstract AbstractLayoutDataBuilder margin(String left, String right, String top, String bottom);

    public abstract AbstractLayoutDataBuilder gap(String left, String right, String top, String bottom);

    public abstract AbstractLayoutDataBuilder location(String x, String y);

    public abstract AbstractLayoutDataBuilder pos(String x, String y);

    public abstract AbstractLayoutDataBuilder dock(String side);

    public abstract AbstractLayoutDataBuilder align(String x);

    public abstract AbstractLayoutDataBuilder align(String x, String y);

    public abstract AbstractLayoutDataBuilder includeHidden(boolean include);

    public abstract AbstractLayoutDataBuilder grow();

    public abstract AbstractLayoutDataBuilder growx();

    public abstract AbstractLayoutDataBuilder growy();

    public abstract AbstractLayoutDataBuilder include(boolean include);

    public abstract AbstractLayoutDataBuilder indent(int x, int y);

    public abstract AbstractLayoutDataBuilder indentTextInputReadOnly();

    public abstract AbstractLayoutDataBuilder indentCheckbox();

    public abstract AbstractLayoutDataBuilder indentTextInput();

    public abstract AbstractLayoutDataBuilder tag(String tag);

    public abstract AbstractLayoutDataBuilder x(String x);

    public abstract AbstractLayoutDataBuilder shiftLeft(String left);

    public abstract AbstractLayoutDataBuilder clear();
}
