/*
 * Base for alert rows with one button. Subclasses supply the text and buttonSelected.
 * createButtonForm adds a two-column sub-form whose first cell is an empty filler, so the button
 * sits at the right. Every click calls buttonSelected, and rows use the default style unless a
 * subclass overrides it.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A message row in the default style with one right-aligned button, which runs buttonSelected.
 */
public abstract class SingleButtonMessage extends MessageItem {

    private final String buttonKey;

    public SingleButtonMessage(Composite parent, IAlert alert, String buttonKey) {
        super(parent, SWT.NONE, alert);
        this.buttonKey = buttonKey;
    }

    protected abstract void buttonSelected();

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        // Two columns: the filler and the button.
        GridFormBuilder form = parent.createForm(2, 64);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);
        // The skipped first cell takes the spare width, so the button ends up at the right edge.
        form.layout(form.skip()).fill(true, false);
        Button button = form.createButton(buttonKey);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                buttonSelected();
            }
        });
        return form;
    }
}
