package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: a newer version can be downloaded.
 */
public class UpdateAvailableMessage extends MessageItem {

    private final UpdateAvailableAlert alert;

    public UpdateAvailableMessage(Composite parent, UpdateAvailableAlert alert) {
        super(parent, SWT.NONE, alert);
        this.alert = alert;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.updateAvailable.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.updateAvailable.message", CPText.getAppName(), alert.getAvailableVersion());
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
        Button button = form.createButton("button.download");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Program.launch(alert.getUrl());
            }
        });
        return form;
    }
}
