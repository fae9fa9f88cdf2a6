/*
 * Splash screen shown while the desktop app starts and connects. The constructor sizes the
 * borderless window to its splash background image. It also installs a display-wide ESC filter
 * that closes the window and is removed when the shell is disposed. createContents lays out the
 * logo, version, a status loader and a yes/no row at fixed positions, leaving the loader and the
 * row hidden. The show methods switch between the connecting, upgrading, connect-failed and blank
 * states. Each queues its widget changes with asyncExec and skips them once the shell is disposed.
 * Yes sends a RetryEvent to registered listeners; No closes the whole display.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.UIListener;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * This window serves as the <i>Splash Screen</i>.
 * 
 */
public class SplashWindow extends AppWindow implements FormEvent.Listener {

    private static final Logger log = LoggerFactory.getLogger(SplashWindow.class.getName());

    /**
     * UIListener built from this window and its shell, handed out by getListener.
     */
    private final IListener listener;

    // ===========================================================
    // Layout Components
    // ===========================================================

    private Loader message;

    /**
     * Yes/no row, made visible only in the connect-failed state.
     */
    private SubmitForm submit;

    /**
     * Image size in pixels, set in the constructor. getSize and getMinSize both return it, so the
     * window matches the image exactly.
     */
    private Point splashImageSize;

    public SplashWindow(Display display) {
        super(display, SWT.NO_TRIM);

        // Captured for the ESC filter, because inside its anonymous class this refers to the
        // filter.
        final SplashWindow self = this;

        // The matching AppTimer.end is at the end of createContents.
        AppTimer.begin("SplashWindow");

        // Set icons
        if (!SystemProperties.isOs(Os.Macintosh)) {
            shell.setImages(CPImage.getApplicationImages());
        }

        // set title
        final String applicationName = CPText.getAppName();
        if (LangUtils.hasValue(applicationName)) {
            shell.setText(applicationName);
        }

        // Set image as the background; the window is sized to the image.
        final boolean plus = DesktopProperties.getInstance().isPlus();
        final Image image = CPImage.getSplashImage(plus);
        // The image also supplies the window size, so construction fails instead of going on
        // without it.
        if (image == null) {
            throw new RuntimeException("Failed to read splash image, plus=" + plus);
        }
        shell.setBackgroundImage(image);
        // INHERIT_FORCE makes child widgets draw over the splash image rather than painting their
        // own backgrounds.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);

        splashImageSize = new Point(image.getBounds().width, image.getBounds().height);

        listener = new UIListener(this, getShell());

        // ESC closes the splash window
        final Display filterDisplay = shell.getDisplay();
        final org.eclipse.swt.widgets.Listener escFilter = new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                switch (e.keyCode) {
                case SWT.ESC:
                    self.close();
                    break;
                }
            }
        };
        // Added to the display rather than the shell, so ESC closes the splash whichever window
        // has focus.
        filterDisplay.addFilter(SWT.KeyDown, escFilter);
        // The filter lives only as long as the splash shell.
        shell.addListener(SWT.Dispose, new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                filterDisplay.removeFilter(SWT.KeyDown, escFilter);
            }
        });
    }

    @Override
    protected void createContents() {
        // Left edge in pixels shared by the logo, loader, button row, version and patent labels.
        final int x = 37;
        SkinProperties skin = SkinProperties.getInstance();
        shell.setLayout(new FillLayout());
        AppComposite app = new AppComposite(shell, this.getClass().getSimpleName(), shell.getStyle());
        final Color fontcolor = skin.getSplashFontColor();
        app.setForeground(fontcolor);

        CPFormBuilder form = new CPFormBuilder(app);
        form.layout().compact();

        // CP Logo
        if (!skin.isFileRead() || skin.includeSplashLogo()) {
            Image logoImage = CPImage.getImage("logo_splash");
            final ImageWidget logo = form.createImage(logoImage);
            form.layout(logo).location(x, 50);
        }

        // Version
        final String versionText = CPVersion.getProductVersion();
        final Label version = form.createLabel();
        version.setText(form.getString("version", versionText));
        version.setFont(CPFont.SMALL);

        // Loader
        final String applicationName = CPText.getAppName();
        // Starts with the upgrading text but hidden; the show methods set the text and visibility
        // later.
        message = form.createLoader("upgrading", applicationName);
        message.setForeground(fontcolor);
        message.setVisible(false);
        message.setFont(CPFont.SMALL);

        // Submit Row
        submit = form.createSubmitRow("button.yes"); // TODO: retry should be renamed
        // No is the cancel button, whose CancelEvent closes the display; Yes is the submit that
        // triggers a retry.
        submit.setCancelButtonName("button.no");
        submit.setVisible(false);
        submit.hideLoader();
        submit.addListeners(this);
        submit.setFont(CPFont.SMALL);

        // Example: the loader sits at y 195, and the button row at 195 + 35 +
        // CPLayout.SPACING_BUTTONS.
        final int y = 195;
        form.layout(message).location(x, y);
        form.layout(submit).location(x, y + 35 + CPLayout.SPACING_BUTTONS).size(-1, -1);

        final Label patent = form.createLabel();
        patent.setText("U.S. Patent No. 7,310,736");
        patent.setFont(CPFont.SMALL);

        form.layout(version).location(x, 275);
        form.layout(patent).location(x, 290);

        log.info("SHOW SplashWindow");
        AppTimer.end("SplashWindow");
    }

    @Override
    protected Point getSize() {
        // Returns a new Point, so a caller changing it leaves splashImageSize untouched.
        return new Point(splashImageSize.x, splashImageSize.y);
    }

    @Override
    protected Point getMinSize() {
        return new Point(splashImageSize.x, splashImageSize.y);
    }

    @Override
    public void close() {
        log.trace("Closing SplashWindow");

        super.close();
    }

    public void showNone() {
        final SplashWindow self = this;
        // Checked before asyncExec, because a disposed shell can no longer supply its display.
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Checked again because the shell may be disposed between queuing and running.
                if (self.shell.isDisposed()) {
                    return;
                }
                message.setVisible(false);
                submit.setVisible(false);
                shell.layout(true, true);
            }
        });
    }

    public void showUpgrading() {
        log.info("Show upgrading message on SplashWindow");

        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                final SplashWindow self = SplashWindow.this;
                if (self.shell.isDisposed()) {
                    return;
                }
                final String applicationName = CPText.getAppName();
                message.setText("upgrading", applicationName);
                message.setVisible(true);
                submit.setVisible(false);
                message.hideIcon();
                shell.layout(true, true);
            }
        });
    }

    public void showConnectFailedMessage() {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                final SplashWindow self = SplashWindow.this;
                if (self.shell.isDisposed()) {
                    return;
                }
                message.hideIcon();
                // This is the only state that shows the yes/no row, asking whether to try again.
                message.setText("connectFailed");
                submit.setVisible(true);
                message.setVisible(true);
                shell.layout(true, true);
            }
        });
    }

    public void showConnectingMessage() {
        if (shell.isDisposed()) {
            return;
        }

        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                final SplashWindow self = SplashWindow.this;
                if (self.shell.isDisposed()) {
                    return;
                }

                final String applicationName = CPText.getAppName();
                message.setText("connecting", applicationName);
                message.setVisible(true);
                submit.setVisible(false);
                message.hideIcon();
                shell.layout(true, true);
            }
        });
    }

    public IListener getListener() {
        return listener;
    }

    // ===========================================================
    // FormEvent.SubmitEvent.Listener
    // ===========================================================

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // asyncExec runs tasks in the order they were queued. So the failed-state update queued
        // here runs before the retry event queued below.
        showConnectFailedMessage();

        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Sent from a queued UI task, so listeners run after the current button event has
                // finished.
                sendEvent(new Event.RetryEvent(SplashWindow.this));
            }
        });
    }

    // This dialog is not currently processing any form changes.
    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Closing the Display ends the whole SWT application, not just this window.
        log.warn("EXIT - unable to connect to " + CPService.class.getSimpleName());
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().getDisplay().close();
        }
    }

    // ===========================================================
    // Listeners
    // ===========================================================

    public interface Event {

        /**
         * Raised when the user chooses Yes to retry the connection.
         */
        static class RetryEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6015168870560627062L;

            public RetryEvent(Object source) {
                super(source);
            }
        }

        static interface Listener {
            public void handleEvent(RetryEvent event);
        }

    }

    /**
     * Registers each given listener for RetryEvent only.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.RetryEvent.class);
        }
    }

}
