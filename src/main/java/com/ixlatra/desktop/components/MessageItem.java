/*
 * Builds a boxed message row. create() asks the subclass for its style, title, body and optional
 * button form, and lays them out in a two-column grid with a close link beside the title. The row
 * sends its own close and show-panel events to listeners added with addListener. Link clicks in
 * the body come back through handleEvent, since the body gets this row's listener, and are turned
 * into a show-panel event. Nothing is built until create() is called, so a subclass can be set up
 * first.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * One row of the message column on the backup panel: a title, a body and the subclass's buttons,
 * in a box of the subclass's style. create() builds it. A row for an alert can be closed, which
 * sends a MessageItemCloseEvent; a link in the body sends a MessageItemShowPanelEvent with its
 * href as the panel name.
 */
public abstract class MessageItem extends AppComposite {

    /**
     * The events this row sends, and the listener shape that receives them.
     */
    public interface Event {
        public interface Listener {
            IListener getListener();

            void handleEvent(MessageItemCloseEvent event);

            void handleEvent(MessageItemShowPanelEvent event);
        }

        public static class MessageItemCloseEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1L;

            public MessageItemCloseEvent(Object source) {
                super(source);
            }
        }

        public static class MessageItemShowPanelEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1L;
            private final String panelName;

            public MessageItemShowPanelEvent(Object source, String panelName) {
                super(source);
                this.panelName = panelName;
            }

            public String getPanelName() {
                return panelName;
            }
        }
    }

    private final IAlert alert;

    public MessageItem(Composite parent, int style, IAlert alert) {
        super(parent, null, style);
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    /**
     * The alert's guid, or the class name for rows without an alert.
     */
    public String getMessageId() {
        // Rows without an alert share one id per subclass, so two such rows of the same class get
        // the same id.
        return alert != null ? alert.getGuid() : getClass().getName();
    }

    public abstract String generateTitle();

    public abstract String generateBody();

    public abstract MessageItemStyle getMessageItemStyle();

    /**
     * The subclass's buttons, in a sub-form of the given form; none by default.
     */
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        return null;
    }

    /**
     * Rows for alerts can be closed.
     */
    protected boolean isClosable() {
        return alert != null;
    }

    public void addListener(IListener l) {
        addListener(l, Event.MessageItemCloseEvent.class, Event.MessageItemShowPanelEvent.class);
    }

    public void create() {
        final MessageItemStyle style = getMessageItemStyle();
        // Everything sits in an inner box that fills this row, so the border drawn on the box
        // frames the whole row.
        final AppComposite box = new AppComposite(this, getId(), SWT.NONE);
        setLayout(new org.eclipse.swt.layout.FillLayout());
        box.setBackground(style.getFillColor());
        box.setBackgroundMode(SWT.INHERIT_DEFAULT);
        box.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                Rectangle r = box.getClientArea();
                e.gc.setForeground(style.getBorderColor());
                // The rectangle is drawn one pixel inside the client area, e.g. from 0,0 to 299,79
                // for a 300 by 80 box, so its right and bottom edges stay visible.
                e.gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
            }
        });

        CPGridFormBuilder form = new CPGridFormBuilder(box);
        form.layout().columns(2).margin(10, 8).spacing(CPLayout.SPACING_TEXT);

        Label title = form.createLabel();
        // generateTitle is called twice, once to test it and once to show it; a null or empty
        // title leaves the label blank.
        title.setText(LangUtils.hasValue(generateTitle()) ? generateTitle() : "");
        title.setFont(CPFont.PORTLET_TITLE_BOLD);
        title.setForeground(style.getTextColor());
        form.layout(title).fill(true, false);

        // The link is created even when the row cannot be closed, so the title always has a
        // neighbour in the second column and the grid keeps two columns per row.
        Link close = form.createLink();
        if (isClosable()) {
            close.setText("<a>x</a>");
            close.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    sendEvent(new Event.MessageItemCloseEvent(MessageItem.this));
                }
            });
        }

        TextComposite body = form.createTextComposite(null);
        body.setText(generateBody());
        body.setForeground(style.getTextColor());
        body.setBackground(style.getFillColor());
        // Registering this row's listener lets link clicks in the body reach handleEvent below.
        body.addListener(getListener());
        form.layout(body).fill(true, false).span(2);

        AbstractFormBuilder buttons = createButtonForm(form);
        if (buttons != null) {
            // The subclass's form is laid out across both columns under the body.
            form.layout(buttons.getComposite()).fill(true, false).span(2);
        }
        layout(true, true);
    }

    public void handleEvent(TextComposite.Event.TextComponentLinkClickEvent event) {
        // The link's href is passed on as the name of the panel to show.
        sendEvent(new Event.MessageItemShowPanelEvent(this, event.getHref()));
    }
}
