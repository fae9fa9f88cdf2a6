/*
 * Form layout builder that applies the shared CPLayout margin on both axes and the text spacing
 * when it is constructed.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormLayoutBuilder;

public class CPFormLayoutBuilder extends FormLayoutBuilder {
	public CPFormLayoutBuilder(AppComposite appComposite) {
		super(appComposite);
		this.margin(CPLayout.MARGIN, CPLayout.MARGIN).spacing(CPLayout.SPACING_TEXT);
	}
}
