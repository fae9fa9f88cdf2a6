/*
 * A single-button row built with no alert object. isClosable returns true so the row can be
 * dismissed. The button runs LaunchBrowserAction with "upgrade" through ActionManager, and both
 * title and body take the app name.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

/**
 * Reminds a free or trial user that the paid version does more; it can be closed.
 */
public class UpgradeReminderMessage extends SingleButtonMessage {

    public UpgradeReminderMessage(AppComposite parent) {
        super(parent, null, "button.upgrade");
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
    protected void buttonSelected() {
        ActionManager.run(new LaunchBrowserAction("upgrade", true));
    }
}
