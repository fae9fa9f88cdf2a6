/*
 * Shows a web page in a resizable window built around an SWT Browser, and copies the page title
 * into the window title. open blocks, running the display's event loop until the window is
 * disposed. It records in AppModel whether a browser could be created: true once the URL is set,
 * false when SWT raises an SWTError. With a parent shell, the window is sized 30 pixels smaller
 * than the parent and centred over its client area. main is a standalone entry that sets up text,
 * the model and fonts, then opens a configured URL.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class HelpDialog {
    private static final Logger log = LoggerFactory.getLogger(HelpDialog.class.getName());

    private final Shell parentShell;

    public HelpDialog(Shell parentShell) {
        super();
        this.parentShell = parentShell;
    }

    /**
     * Must run on the display thread, since it creates widgets and pumps the event loop. It
     * returns only once the window is closed or an SWT exception or error ends it.
     */
    public void open(String location) {
        // Created without a parent, so the shell is a top-level window even when parentShell is
        // set.
        final Shell shell = new Shell(SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setLayout(new FillLayout());
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        shell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        shell.setImages(CPImage.getApplicationImages());
        try {
            final Browser browser = new Browser(shell, SWT.NONE);
            browser.addTitleListener(new TitleListener() {
                @Override
                public void changed(TitleEvent event) {
                    shell.setText(event.title);
                }
            });
            browser.setUrl(location);

            AppModel.getInstance().setBrowserAvailable(true);

            shell.layout(true, true);

            if (parentShell != null) {
                final Point parentSize = parentShell.getSize();
                // Example: an 800x600 parent gives a 770x570 window.
                final Point mySize = new Point(parentSize.x - 30, parentSize.y - 30);
                shell.setSize(mySize);
                Rectangle displayArea = parentShell.getClientArea();
                int x = displayArea.width / 2 - mySize.x / 2;
                // Example: with an 800x580 client area and a 770x570 window, x = 400 - 385 = 15
                // and y = 592/2 - 285 = 11. Both offsets are added to the parent's location.
                int y = (displayArea.height + 12) / 2 - mySize.y / 2;
                Point loc = new Point(parentShell.getLocation().x + x, parentShell.getLocation().y + y);
                shell.setLocation(loc);
            }

            shell.open();

            Display display = shell.getDisplay();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (SWTException e) {
            e.printStackTrace();
        } catch (SWTError e) {
            AppModel.getInstance().setBrowserAvailable(false);
            log.warn("Unable to show help browser. Not available on plateform. " + e.getMessage(), e);
        } finally {
            if (!shell.isDisposed()) {
                shell.dispose();
            }
        }
    }

    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        new AppModel();
        final Display display = Display.getDefault();

        CPFont.loadFonts(display, new Properties());

        HelpDialog dlg = new HelpDialog(null);
        String location = AppModel.getInstance().getConfigModel().getUrl("url.helpArchiveEncryptionKey");
        dlg.open(location);
    }
}
