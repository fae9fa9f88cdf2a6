/*
 * Grid layout builder that applies the shared CPLayout margin on both axes and the text spacing
 * when it is constructed.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutBuilder;

import org.eclipse.swt.widgets.Composite;

public class CPGridLayoutBuilder extends GridLayoutBuilder {
	public CPGridLayoutBuilder(Composite composite) {
		super(composite);
		this.margin(CPLayout.MARGIN, CPLayout.MARGIN).spacing(CPLayout.SPACING_TEXT);
	}
}
