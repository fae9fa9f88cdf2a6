package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog of the desktop. open() builds the shell, lets the subclass fill it
 * (createControls), sizes it to getDefaultSize, centres it on the parent and waits until it is
 * closed. Texts are looked up as "<id>.<key>", falling back to the bare key.
 */
public abstract class CPDialog extends Dialog implements IModelObserver {

    private final String id;
    private final IListener listener;
    private Shell shell;
    private AppComposite app;

    public CPDialog(Shell parent) {
        this(parent, null);
    }

    public CPDialog(Shell parent, String id) {
        this(parent, id, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public CPDialog(Shell parent, String id, int style) {
        super(parent, style);
        this.id = LangUtils.hasValue(id) ? id : getClass().getSimpleName();
        this.listener = new UIListener(this, parent.getDisplay());
        String title = getString("title");
        if (!title.startsWith("!")) {
            setText(title);
        }
    }

    public abstract void createControls(AppComposite app);

    /**
     * Width and height of the dialog; -1 takes the preferred size (the default: a dialog that sets
     * no size fits its content).
     */
    public Point getDefaultSize() {
        return new Point(-1, -1);
    }

    public void open() {
        shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        shell.setImages(CPImage.getApplicationImages());
        shell.setLayout(new FillLayout());
        app = new AppComposite(shell, id, SWT.NONE);
        app.setBackground(CPColor.BACKGROUND);
        app.setBackgroundMode(SWT.INHERIT_DEFAULT);
        createControls(app);
        if (shell.isDisposed()) {
            return; // the dialog closed itself while it was being built
        }
        resize();
        Rectangle p = getParent().getBounds();
        Point s = shell.getSize();
        shell.setLocation(p.x + (p.width - s.x) / 2, p.y + (p.height - s.y) / 2);
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    public void close() {
        if (shell != null && !shell.isDisposed()) {
            shell.close();
        }
    }

    public Shell getShell() {
        return shell != null ? shell : getParent();
    }

    public boolean isDisposed() {
        return shell == null || shell.isDisposed();
    }

    public IListener getListener() {
        return listener;
    }

    public String getString(String key, Object... objects) {
        Text txt = Text.getInstance();
        String result = txt.getString(id + "." + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) {
            result = txt.getString(key, objects);
        }
        return result;
    }

    public Color getBackgroundColor() {
        return app != null ? app.getBackground() : CPColor.BACKGROUND;
    }

    public void layout() {
        app.layout(true, true);
    }

    public void layout(boolean changed, boolean all) {
        app.layout(changed, all);
    }

    public void pack() {
        shell.pack();
    }

    /**
     * Sizes the shell to getDefaultSize, computing a -1 width or height.
     */
    public void resize() {
        Point def = getDefaultSize();
        Point pref = shell.computeSize(def.x, def.y);
        shell.setSize(def.x == -1 ? pref.x : def.x, def.y == -1 ? pref.y : def.y);
    }

    /**
     * Grows the shell by the height of diff. The width stays, since a child that fills the width
     * widens with the shell and would grow it again.
     */
    public void grow(Point diff) {
        Point s = shell.getSize();
        shell.setSize(s.x, s.y + diff.y);
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        showErrorsDialog(getShell(), errors);
    }

    /**
     * One message box listing the errors' texts.
     */
    public static void showErrorsDialog(Shell shell, Collection<CPErrors.Error> errors) {
        StringBuilder sb = new StringBuilder();
        for (CPErrors.Error error : errors) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(Errors.get(error));
        }
        CPMessageBox mb = new CPMessageBox(shell);
        mb.setTitle(Text.getInstance().getString("Error.title")).setMessage(sb.toString())
                .setButtonStyle(MessageBox.ButtonStyle.OK);
        mb.open();
    }
}
