package com.renrilin.swt.component;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Composite with a text id and its own event publisher. Texts are looked up as "<id>.<key>",
 * falling back to the bare key ("!text" is the text itself); events reach this composite's
 * handleEvent methods through getListener().
 */
public class AppComposite extends Composite {

    protected final IListener listener = new UIListener(this);
    private final Publisher publisher = new Publisher();
    private final String id;

    public AppComposite(Composite parent) {
        this(parent, null, SWT.NONE);
    }

    /**
     * Without an id the simple class name is the id (a child that shares its parent's texts is
     * given the parent's id).
     */
    public AppComposite(Composite parent, String id, int style) {
        super(parent, style);
        if (LangUtils.hasValue(id)) {
            this.id = id;
        } else {
            this.id = getClass().getSimpleName();
        }
    }

    /**
     * Creates a display, a shell filled by one AppComposite, for small test programs; see run().
     */
    public static AppComposite createApp() {
        return createApp("App");
    }

    public static AppComposite createApp(String appName) {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setText(appName);
        shell.setLayout(new FillLayout());
        AppComposite app = new AppComposite(shell, appName, SWT.NONE);
        // the test programs give its children GridData
        app.setLayout(new GridLayout());
        return app;
    }

    /**
     * Opens the shell and runs the event loop until it is closed.
     */
    public void run() {
        Shell shell = getShell();
        Display display = shell.getDisplay();
        if (!shell.isVisible()) {
            shell.open();
        }
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getString(String key, Object... objects) {
        Text txt = Text.getInstance();
        // a key that starts with "!" is literal text
        String result = txt.getString(key != null && key.startsWith("!") ? key : id + "." + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) {
            result = txt.getString(key, objects);
        }
        return result;
    }

    public IListener getListener() {
        return listener;
    }

    public void addListener(IListener listener, Class<?>... eventClassTypes) {
        for (Class<?> cls : eventClassTypes) {
            publisher.addListener(listener, cls);
        }
    }

    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    /**
     * Sets the layout data of the children; subclasses that lay out again on demand override it.
     */
    public void layoutControls() {
    }

    /**
     * Lays out the parent and all its descendants, for when this composite changes size.
     */
    public void layoutParent() {
        getParent().layout(true, true);
    }

    /**
     * Sends a UIRefreshEvent to this composite's handlers every millis until it is disposed.
     */
    public void scheduleRefresh(final int millis) {
        final AppComposite self = this;
        getDisplay().timerExec(millis, new Runnable() {

            public void run() {
                if (self.isDisposed()) {
                    return;
                }
                listener.handleEvent(new UIRefreshEvent(self));
                scheduleRefresh(millis);
            }
        });
    }

    public static class UIRefreshEvent implements IEvent {

        private final Object source;

        public UIRefreshEvent(Object source) {
            this.source = source;
        }

        public String getName() {
            return LangUtils.getClassShortName(getClass());
        }

        public Object getSource() {
            return source;
        }
    }
}
