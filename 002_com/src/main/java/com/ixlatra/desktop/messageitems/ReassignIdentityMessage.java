package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.desktop.view.ReassignIdentityDialog;
import com.ixlatra.service.CPText;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: this computer can take over the identity (and backups) of a former computer.
 */
public class ReassignIdentityMessage extends MessageItem {

    public ReassignIdentityMessage(Composite parent, ReassignIdentityAlert alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.reassignIdentity.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.reassignIdentity.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        GridFormBuilder form = parent.createForm(2, 64);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);
        form.layout(form.skip()).fill(true, false);
        Button button = form.createButton("button.reassign");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new ReassignIdentityDialog(getShell()).open();
            }
        });
        return form;
    }
}
