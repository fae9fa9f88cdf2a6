/*
 * Builds the constraints of a MiG layout for one composite and keeps them in seven string fields.
 * Each setter changes one field and calls apply. apply joins the free layout text with the insets,
 * gap, wrap and fill pieces into one comma-separated layout constraint, then sets a new MigLayout
 * with that and the column and row constraints on the composite. The constructor applies once, so
 * the composite has a layout right away. The group methods reach the controls through
 * getGroupControls and then lay the composite out again.
 */
package com.renrilin.swt.layout;

import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Keeps the layout, column and row constraints of a MiG layout and puts a fresh
 * net.miginfocom.swt.MigLayout on the composite after each change.
 */
public class MigLayoutBuilder extends AbstractLayoutBuilder {

    /**
     * Free layout constraint text from the constructor or set; the four pieces below are appended
     * after it.
     */
    private String layout;
    private String columns;
    private String rows;
    /**
     * insets, gap, wrap and fill each hold one whole MiG keyword with its arguments, or null when
     * unset; a piece that LangUtils.hasValue rejects is left out when joining.
     */
    private String insets;
    private String gap;
    private String wrap;
    private String fill;

    public MigLayoutBuilder(Composite composite, String layout, String columns, String rows) {
        super(composite);
        this.layout = layout;
        this.columns = columns;
        this.rows = rows;
        apply();
    }

    /**
     * Replaces all constraints with the given ones.
     */
    public MigLayoutBuilder set(IMigLayout l) {
        this.layout = l.getLayout();
        this.columns = l.getColumnContraints();
        this.rows = l.getRowContraints();
        // Clearing the four pieces keeps an earlier margin, spacing, wrap or fill from mixing with
        // the new constraints.
        this.insets = null;
        this.gap = null;
        this.wrap = null;
        this.fill = null;
        return apply();
    }

    public String getLayoutConstraints() {
        // A null layout starts an empty builder, so no leading comma appears; for example layout
        // "debug", insets "insets 0", wrap "wrap 3" and fill "fillx" give "debug,insets 0,wrap
        // 3,fillx".
        StringBuilder sb = new StringBuilder(layout == null ? "" : layout);
        for (String c : new String[] { insets, gap, wrap, fill }) {
            if (LangUtils.hasValue(c)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private MigLayoutBuilder apply() {
        // Each call replaces the composite's layout with a new MigLayout built from the current
        // fields, so later setters only take effect through apply.
        getComposite().setLayout(new net.miginfocom.swt.MigLayout(getLayoutConstraints(), columns, rows));
        return this;
    }

    public MigLayoutBuilder columns(String columns) {
        this.columns = columns;
        return apply();
    }

    /**
     * Wraps after the given number of columns.
     */
    public MigLayoutBuilder columns(int count) {
        return wrap(count);
    }

    public MigLayoutBuilder rows(String rows) {
        this.rows = rows;
        return apply();
    }

    public MigLayoutBuilder wrap(int count) {
        this.wrap = "wrap " + count;
        return apply();
    }

    public MigLayoutBuilder fill(boolean x, boolean y) {
        // Both true gives "fill", only one gives "fillx" or "filly", and neither gives null, which
        // drops the fill keyword.
        this.fill = x && y ? "fill" : x ? "fillx" : y ? "filly" : null;
        return apply();
    }

    public MigLayoutBuilder compact() {
        // Sets insets and gap together; a later margin or spacing call replaces only its own
        // piece.
        this.insets = "insets 0";
        this.gap = "gap 0 0";
        return apply();
    }

    public MigLayoutBuilder margin(String margin) {
        this.insets = "insets " + margin;
        return apply();
    }

    public MigLayoutBuilder margin(int width, int height) {
        // width goes to the left and right sides, height to the top and bottom.
        return margin(width, height, width, height);
    }

    public MigLayoutBuilder margin(LayoutData.Margin m) {
        return margin(m.left, m.top, m.right, m.bottom);
    }

    /**
     * For example margin(1, 2, 3, 4) gives "insets 2px 1px 4px 3px".
     */
    public MigLayoutBuilder margin(int left, int top, int right, int bottom) {
        // MiG insets are top left bottom right
        return margin(top + "px " + left + "px " + bottom + "px " + right + "px");
    }

    public MigLayoutBuilder spacing(int spacing) {
        return spacing(spacing, spacing);
    }

    public MigLayoutBuilder spacing(int x, int y) {
        // Horizontal gap first, then vertical: spacing(4, 2) gives "gap 4px 2px".
        this.gap = "gap " + x + "px " + y + "px";
        return apply();
    }

    /**
     * Shows or hides the controls of the groups; hidden ones take no room under hidemode 3.
     */
    public void setVisible(boolean visible, Enum... groups) {
        for (Enum group : groups) {
            for (Control c : getGroupControls(group)) {
                c.setVisible(visible);
            }
        }
        // Lays out the composite and all its descendants once, after every group has changed, so
        // the freed or taken space is recomputed.
        getComposite().layout(true, true);
    }

    /**
     * Includes the group's controls in the layout, or leaves them out with no room taken.
     */
    public void include(boolean include, Enum... groups) {
        for (Enum group : groups) {
            for (Control c : getGroupControls(group)) {
                // Each control's layout data is changed first; setVisible then shows or hides the
                // same controls and does the single relayout.
                new MigLayoutDataBuilder(c).include(include);
            }
        }
        setVisible(include, groups);
    }
}
