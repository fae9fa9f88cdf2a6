/*
 * MigLayout subclass that turns the CPLayout pixel constants into constraint strings and provides
 * preset forms. Each construction sets the same margin on all four sides, the text spacing,
 * wrapping after the given column count, hidemode 3 and a sizegroup row constraint. The static
 * factories build an instance and then adjust its margins or clear its constraints.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.MigLayout;

import java.util.Locale;

/**
 * @see MigLayout
 */
public class CPMigLayout extends MigLayout {
    //@formatter:off
    public static final String MARGIN = CPLayout.MARGIN + "px";
    public static final String MARGIN_TOP_TABS = CPLayout.MARGIN_TOP_TABS + "px";
    public static final String SPACING_LABELS = CPLayout.SPACING_LABELS + "px";
    public static final String SPACING_TEXT = CPLayout.SPACING_TEXT + "px";
    public static final String SPACING_BUTTONS = CPLayout.SPACING_BUTTONS + "px";
    public static final String SPACING_SMALL = CPLayout.SPACING_SMALL + "px";
    public static final String SPACING_STANDARD = CPLayout.SPACING_STANDARD + "px";
    /**
     * The width of a text field displaying a 3-digit. "px!" to ensure no growth.
     */
    public static final String TEXT_WIDTH_3DIGIT = "45px!";
    /**
     * Multiplication binds before string concatenation, so this yields "4px" on Macintosh and
     * "12px" elsewhere.
     */
    public static final String SPACING_DOUBLE_WIDE = CPLayout.SPACING_TEXT * 2 + "px";
    //@formatter:on

    public CPMigLayout() {
        this(2);
    }

    public CPMigLayout(int columns) {
        super();
        // Locale.ENGLISH keeps the digits ASCII; with MARGIN at 15 the string becomes "15px 15px
        // 15px 15px".
        margins(String.format(Locale.ENGLISH, "%1$dpx %1$dpx %1$dpx %1$dpx", CPLayout.MARGIN)).spacing(CPMigLayout.SPACING_TEXT)
            .wrap("" + columns).hidemode("3").rowContraints("sizegroup");
        // Only a two-column form gets preset column constraints; other column counts set none
        // here.
        if (columns == 2) {
            columnContraints("[shp 50][shp 100]");
        }
    }

    public static MigLayout createForm() {
        return new CPMigLayout();
    }

    public static MigLayout createForm(int columns) {
        return new CPMigLayout(columns);
    }
    
    public static MigLayout createFormInTabs() {
                // Only the first of the four margin values changes, so on Macintosh this gives
                // "5px 15px 15px 15px".
                return new CPMigLayout().margins(String.format(Locale.ENGLISH, "%1$s %2$s %2$s %2$s", MARGIN_TOP_TABS, MARGIN));
    }
    
    public static MigLayout createFreeForm() {
    	// The empty strings overwrite the constructor's sizegroup row constraint and any
    	// two-column constraints.
    	return new CPMigLayout().columnContraints("").rowContraints("");
    }
}
