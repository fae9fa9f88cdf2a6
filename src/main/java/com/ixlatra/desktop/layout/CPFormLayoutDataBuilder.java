package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.FormLayoutDataBuilder;

/**
 * Form layout data with the desktop's text spacing between neighbours.
 */
public class CPFormLayoutDataBuilder extends FormLayoutDataBuilder {

    public CPFormLayoutDataBuilder() {
        spacing(CPLayout.SPACING_TEXT, CPLayout.SPACING_TEXT);
    }

    @Override
    public CPFormLayoutDataBuilder spacing(int x, int y) {
        super.spacing(x, y);
        return this;
    }
}
