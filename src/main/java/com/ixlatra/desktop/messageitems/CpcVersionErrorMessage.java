/*
 * Builds an alert row with no alert object, driven by the computer's DisconnectedCode. The code
 * stored in the row chooses the body text. handleModelUpdate shows, hides or rebuilds the row as
 * the code changes, and always lays out the parent afterwards.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.IComputer.DisconnectedCode;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;

/**
 * Shown while the central server refuses this computer's version (older or newer than it
 * accepts); hidden otherwise.
 */
public class CpcVersionErrorMessage extends MessageItem {

    /**
     * Stays NONE when no ComputerModel is given; only NEW_VERSION selects the new-version text.
     */
    private DisconnectedCode code = DisconnectedCode.NONE;

    public CpcVersionErrorMessage(AppComposite parent, ComputerModel cpc, AlertsListModel alerts) {
        super(parent, SWT.NONE, null);
        if (cpc != null) {
            code = cpc.getDisconnectedCode();
        }
    }

    @Override
    public String generateTitle() {
        return CPText.getString("CpcVersionError.title");
    }

    @Override
    public String generateBody() {
        // Any code other than NEW_VERSION, NONE included, gives the old-version text.
        String key = DisconnectedCode.NEW_VERSION.equals(code) ? "CpcVersionError.newVersion" : "CpcVersionError.oldVersion";
        return CPText.getString(key, CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.WARNING_STYLE;
    }

    public void handleModelUpdate(ComputerModel cpc) {
        DisconnectedCode lCode = cpc.getDisconnectedCode();
        boolean show = DisconnectedCode.OLD_VERSION.equals(lCode) || DisconnectedCode.NEW_VERSION.equals(lCode);
        // Children are rebuilt only when a shown code differs from the stored one, for example
        // OLD_VERSION followed by NEW_VERSION. Hiding keeps the stored code, so a later return to
        // that same code reuses the existing children.
        if (show && !lCode.equals(code)) {
            code = lCode;
            for (org.eclipse.swt.widgets.Control c : getChildren()) {
                c.dispose();
            }
            create();
        }
        SWTUtil.setVisible(this, show);
        layoutParent();
    }
}
