/*
 * Wraps an SWT Shell as a window that can also publish events. The constructor fixes the id and
 * sets the shell title from text looked up under that id. open builds the contents, sizes and
 * places the shell, sends WindowReadyEvent to listeners and only then shows the shell. Subclasses
 * shape the window by overriding createContents, getSize and getMinSize. The open flag follows
 * open and close calls, apart from the shell's disposed state.
 */
package com.renrilin.swt.view;

import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AppWindow extends Publisher {

    public static final int     DEFAULT_WIDTH  = 500;
    public static final int     DEFAULT_HEIGHT = 500;

    private final String        id;
    protected Shell             shell;
    protected boolean           open;

    public AppWindow(Display display, int style) {
        this(display, null, style);
    }

    /**
     * When LangUtils.hasValue rejects the id, the simple class name is used instead, so a subclass
     * named Foo looks up Foo.title.
     */
    public AppWindow(Display display, String id, int style) {
        if (LangUtils.hasValue(id)) {
            this.id = id;
        } else {
            this.id = getClass().getSimpleName();
        }
        this.shell = new Shell(display, style);
        String title = getString("title");
        // A title wrapped in exclamation marks is taken as a missing entry and leaves the shell
        // untitled.
        if (LangUtils.hasValue(title) && !(title.startsWith("!") && title.endsWith("!")))
            this.shell.setText(title);
    }

    public String getId() {
        return id;
    }

    /**
     * Tries the id-qualified key first, such as Foo.title, and falls back to the bare key when
     * that result comes back wrapped in exclamation marks.
     */
    public String getString(String key, Object... objects) {
        Text txt = Text.getInstance();
        String result = txt.getString(id + "." + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) { // then try text without id
            result = txt.getString(key, objects);
        }
        return result;
    }

    public void open() {
        open(null);
    }

    /**
     * Centers when rect is null; otherwise the given rectangle is changed in place to fit the
     * display client area. Centering example: a 1920 by 1080 area and the default 500 by 500 size
     * give x 710 and y 290.
     */
    public void open(Rectangle rect) {
        createContents();
        if (rect == null) {
            // center
            Rectangle displayArea = this.shell.getDisplay().getPrimaryMonitor().getClientArea();
            int width = getSize().x;
            int height = getSize().y;

            int x = displayArea.width / 2 - width / 2;
            int y = displayArea.height / 2 - height / 2;
            rect = new Rectangle(x, y, width, height);
        } else {
            Rectangle disp = this.shell.getDisplay().getClientArea();
            // reserve 22 pixels at the top on Mac
            if (SystemProperties.getOs().equals(Os.Macintosh)) {
                disp.y += 22;
                disp.height -= 22;
            }

            if (rect.width > disp.width)
                rect.width = disp.width;
            if (rect.height > disp.height)
                rect.height = disp.height;
            // Shrinking comes first so this shift can keep the whole window inside; with area x 0
            // and width 1440, a rect at x 1200 with width 400 moves to x 1040.
            if (rect.x + rect.width > disp.x + disp.width)
                rect.x = disp.width + disp.x - rect.width;
            if (rect.x < disp.x)
                rect.x = disp.x;
            if (rect.y + rect.height > disp.y + disp.height)
                rect.y = disp.height + disp.y - rect.height;
            if (rect.y < disp.y)
                rect.y = disp.y;
        }

        this.shell.setSize(rect.width, rect.height);
        this.shell.setMinimumSize(getMinSize());
        this.shell.setLocation(rect.x, rect.y);
        open = true;
        // Listeners get the event after size and location are set but before the shell is shown.
        send(new AppWindowEvent.WindowReadyEvent(this));
        this.shell.open();
    }

    protected Point getSize() {
        return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    protected Point getMinSize() {
        return new Point(100, 100);
    }

    protected void createContents() {
    }

    public boolean isDisposed() {
        return this.shell.isDisposed();
    }

    public Shell getShell() {
        return shell;
    }

    public void show() {
        this.shell.setVisible(true);
        shell.forceFocus();
        shell.forceActive();
        shell.setMinimized(false);
    }

    public void close() {
        open = false;
        this.shell.dispose();
    }

    public boolean isOpen() {
        return open;
    }
}
