/*
 * A message box whose shell, made by the base class, gets the application images before it is
 * handed back to the base class.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.MessageBox;

import org.eclipse.swt.widgets.Shell;

/**
 * The desktop's message box, with the application icon.
 */
public class CPMessageBox extends MessageBox {

    public CPMessageBox(Shell parent) {
        super(parent);
    }

    @Override
    protected Shell createShell() {
        Shell shell = super.createShell();
        shell.setImages(CPImage.getApplicationImages());
        return shell;
    }
}
