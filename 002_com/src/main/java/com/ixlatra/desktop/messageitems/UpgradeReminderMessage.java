package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Reminds a free or trial user that the paid version does more; it can be closed.
 */
public class UpgradeReminderMessage extends MessageItem {

    public UpgradeReminderMessage(AppComposite parent) {
        super(parent, SWT.NONE, null);
    }

    @Override
    protected boolean isClosable() {
        return true;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("UpgradeReminder.title", CPText.getAppName());
    }

    @Override
    public String generateBody() {
        return CPText.getString("UpgradeReminder.message", CPText.getAppName());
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
        Button button = form.createButton("button.upgrade");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new LaunchBrowserAction("upgrade", true));
            }
        });
        return form;
    }
}
