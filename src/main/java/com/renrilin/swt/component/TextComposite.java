/*
 * Shows text in a wrapping SWT Link that fills the composite, after removing formatting tags but
 * keeping anchor tags. A selection on a link becomes a TextComponentLinkClickEvent, sent through
 * the inherited event mechanism. Colours and mouse listeners are passed on to the link because it
 * covers the whole area.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Link;

/**
 * Wrapping text with links. The text may hold <a href="x">..</a> links; <b>, <i> and <br>
 * tags are reduced to plain text. A click on a link sends a TextComponentLinkClickEvent with
 * its href.
 */
public class TextComposite extends AppComposite {

    public interface Event {
        public interface Listener {
            IListener getListener();

            void handleEvent(TextComponentLinkClickEvent event);
        }

        public static class TextComponentLinkClickEvent implements IEvent {
            private final Object source;
            private final String href;

            public TextComponentLinkClickEvent(Object source, String href) {
                this.source = source;
                this.href = href;
            }

            public String getHref() {
                return href;
            }

            public String getName() {
                return LangUtils.getClassShortName(getClass());
            }

            public Object getSource() {
                return source;
            }
        }
    }

    private final Link link;

    public TextComposite(AppComposite parent, Font font, Font boldFont, Font italicFont, Font boldItalicFont) {
        super(parent, parent.getId(), SWT.NONE);
        setLayout(new FillLayout());
        link = new Link(this, SWT.WRAP);
        // Without a font the link uses the parent's font. It also copies the parent's background
        // so it blends in.
        link.setFont(font != null ? font : parent.getFont());
        link.setBackground(parent.getBackground());
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For a clicked anchor, e.text holds its href.
                sendEvent(new Event.TextComponentLinkClickEvent(TextComposite.this, e.text));
            }
        });
    }

    public void setText(String text) {
        String s = text == null ? "" : text;
        // Line breaks become newlines. Then b, i, u, p, span and font tags are removed in any case
        // and with any attributes, while a tags stay for the Link. So "<B>Hi</b><br/>see <a
        // href="x">it</a>" becomes "Hi", a newline, then "see <a href="x">it</a>".
        s = s.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</?(b|i|u|p|span|font)(\\s[^>]*)?>", "");
        link.setText(s);
    }

    public String getText() {
        // Returns the stripped text, not the text passed to setText.
        return link.getText();
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        link.setBackground(color);
    }

    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        link.setForeground(color);
    }

    @Override
    public void addMouseListener(MouseListener l) {
        super.addMouseListener(l);
        // The link covers the composite, so clicks must be heard on both.
        link.addMouseListener(l);
    }

    /**
     * Registers for link clicks.
     */
    public void addListener(IListener l) {
        addListener(l, Event.TextComponentLinkClickEvent.class);
    }
}
