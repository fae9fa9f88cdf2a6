package com.ixlatra.desktop.task;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * One task of the main window (backup, destinations, friends, settings), shown by its task button.
 * A scrolled panel puts its contents in a vertically scrolling area.
 */
public abstract class TaskPanel extends AppComposite implements IModelObserver {

    private final String buttonId;
    private final AppComposite contents;

    public TaskPanel(Composite parent, String buttonId, boolean scrolled) {
        this(parent, null, buttonId, scrolled);
    }

    public TaskPanel(Composite parent, String id, String buttonId, boolean scrolled) {
        super(parent, id, SWT.NONE);
        this.buttonId = buttonId;
        if (scrolled) {
            setLayout(new FillLayout());
            final ScrolledComposite sc = new ScrolledComposite(this, SWT.V_SCROLL);
            sc.setExpandHorizontal(true);
            sc.setExpandVertical(true);
            contents = new AppComposite(sc, getId(), SWT.NONE);
            contents.setLayout(new FillLayout());
            sc.setContent(contents);
            sc.addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    Rectangle r = sc.getClientArea();
                    sc.setMinSize(contents.computeSize(r.width, SWT.DEFAULT));
                }
            });
        } else {
            contents = this;
        }
    }

    /**
     * The composite the panel's widgets go in.
     */
    public AppComposite getContents() {
        return contents;
    }

    public String getButtonId() {
        return buttonId;
    }

    /**
     * The TaskEvent class that asks for this panel.
     */
    @SuppressWarnings("rawtypes")
    public abstract Class getEventClass();

    /**
     * Called each time the panel is shown, with the event or action that asked for it.
     */
    public void onShow(IEvent event) {
        layout(true, true);
        if (contents != this && contents.getParent() instanceof ScrolledComposite) {
            ScrolledComposite sc = (ScrolledComposite) contents.getParent();
            sc.setMinSize(contents.computeSize(sc.getClientArea().width, SWT.DEFAULT));
        }
    }

    /**
     * Called before another panel is shown; false keeps this one.
     */
    public boolean hide() {
        return true;
    }
}
