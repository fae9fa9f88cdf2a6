/*
 * Shows numbered help steps for adding a friend: a browser link, a link showing this computer's
 * backup code that opens the settings backup dialog, a link that attaches an archive, and a code
 * field with an Add button. Entering a code by pressing Enter or clicking Add runs an
 * AddFriendAction with the response proxy, and receiveMessage then clears the field and either
 * reports success and opens the friend view or shows the errors. The panel also observes this
 * computer's model so that step two is rewritten whenever the backup code changes. An optional
 * SubmitForm, supplied through setSubmitForm, shows loading, success and error states; every use
 * of it is skipped while it is null.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.AddFriendAction;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.renrilin.lang.LibPathHacker;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class FriendHelp extends AppComposite implements IModelObserver {

    private final CPGridFormBuilder form;
    private final GridFormBuilder listForm;
    private final Link helpStep2;
    private final Link helpStep3;
    private final Text helpStep4;
    private final Button helpStep4Button;
    private SubmitForm submitForm;
    /**
     * Holds the code shown in step two; handleModelUpdate compares against it to skip redundant
     * text updates.
     */
    private String backupCode;
    /**
     * Passed to every AddFriendAction so the reply can reach receiveMessage; it is built with this
     * panel's display.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    public FriendHelp(final AppComposite parent) {
        super(parent, "FriendPanel", SWT.NONE); //$NON-NLS-1$

        final FriendHelp self = this;
        final String appName = CPText.getAppName();

        form = new CPGridFormBuilder(this);
        form.layout().compact().spacing(4, 15);
        Label lbl = form.createLabel("helpTitle", new Object[] { appName }); //$NON-NLS-1$
        lbl.setFont(CPFont.TASK_TAB);
        Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();
        lbl.setForeground(themeFontColor);

        // A two-column grid: each step places a bullet label in the first column and its content
        // in the second.
        listForm = form.createForm(2);

        lbl = listForm.createLabel("Global.list.bullet"); //$NON-NLS-1$
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        final Link lnk = listForm.createLink("helpStep1", appName); //$NON-NLS-1$
        lnk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // e.text is the target of the anchor the user clicked inside the link text.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });
        listForm.layout(lnk).fill(true, false);

        // The first value is read from SocialNetworkModel, while later updates come from
        // ComputerListModel's own computer through handleModelUpdate.
        backupCode = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();

        // An empty string is supplied when there is no code, so the message still gets two
        // arguments and shows an empty code.
        Object[] objects;
        if (LangUtils.hasValue(backupCode)) {
            objects = new Object[] { appName, backupCode };
        } else {
            objects = new Object[] { appName, "" }; //$NON-NLS-1$
        }

        lbl = listForm.createLabel("Global.list.bullet"); //$NON-NLS-1$
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        helpStep2 = listForm.createLink("helpStep2", objects); //$NON-NLS-1$
        helpStep2.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the General settings tab first, then the inbound backup dialog on top of
                // it.
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.GENERAL));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });
        listForm.layout(helpStep2).fill(true, false);

        lbl = listForm.createLabel("Global.list.bullet"); //$NON-NLS-1$
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
        helpStep3 = listForm.createLink("helpStep3"); //$NON-NLS-1$
        helpStep3.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new AttachArchiveAction());
            }
        });
        listForm.layout(helpStep3).fill(true, false);

        lbl = listForm.createLabel("Global.list.bullet"); //$NON-NLS-1$
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.CENTER);
        // A nested three-column row holding the prompt, the input and the Add button on one line.
        final GridFormBuilder step4Form = listForm.createForm(3);
        step4Form.layout().compact();
        step4Form.createLabel("helpStep4"); //$NON-NLS-1$
        helpStep4 = step4Form.createTextInput();
        // Typed characters are forced to upper case, so the code sent is always upper case.
        new TextFilter(helpStep4).setToUpper(true);
        helpStep4.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Acts on key release of a carriage return, so Enter submits just like the button.
                if (e.character == '\r') {
                    clickAddFriend();
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });
        helpStep4Button = step4Form.createButton("button.add"); //$NON-NLS-1$
        helpStep4Button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clickAddFriend();
            }
        });
        listForm.layout(step4Form).fill(true, false);
        listForm.layout().compact().spacing(4, 15);

        form.layout(listForm).fill(true, false);

        layout(true, true);

        // Registered after the widgets exist so an early update can already rewrite helpStep2; the
        // dispose listener below removes it.
        ComputerListModel.getInstance().getMyComputer().addObserver(this);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().getMyComputer().removeObserver(self);
            }
        });
    }

    /**
     * The form goes into its loading state before the request starts; the reply later ends that
     * state through receiveMessage.
     */
    private void clickAddFriend() {
        if (submitForm != null) {
            submitForm.setLoading();
        }
        final String lCode = SWTUtil.getText(helpStep4);
        ActionManager.run(new AddFriendAction(lCode, responseProxy));
    }

    /**
     * May be called at any time; until then every SubmitForm call in this class is skipped.
     */
    public void setSubmitForm(SubmitForm submit) {
        this.submitForm = submit;
    }

    /**
     * The field is cleared on both success and failure; only an empty error list counts as success
     * and opens the friend view for the returned user id.
     */
    public void receiveMessage(AddFriendResponseMessage msg) {
        SWTUtil.setText(helpStep4, ""); //$NON-NLS-1$
        if (msg.getErrors().isEmpty()) {
            if (submitForm != null) {
                submitForm.showSuccess();
            }
            ActionManager.run(new ShowFriendsAction(msg.getFriendUserId()));
        } else {
            if (submitForm != null) {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    /**
     * Updates for other computers are ignored, and so is one whose code equals the cached value,
     * so the link text changes only when this computer's backup code really changes.
     */
    public void handleModelUpdate(ComputerModel model) {
        if (model.isSelf()) {
            final String code = model.getBackupCode();
            if (!LangUtils.equals(code, backupCode)) {
                backupCode = code;
                final String appName = CPText.getAppName();

                Object[] objects;
                if (LangUtils.hasValue(code)) {
                    // backupCode already holds the new code here, so this is the same value as
                    // code.
                    objects = new Object[] { appName, backupCode };
                } else {
                    objects = new Object[] { appName, "" }; //$NON-NLS-1$
                }
                // Formats the same message key used when building step two, so the rewritten link
                // matches the original layout.
                final String txt = listForm.getString("helpStep2", objects); //$NON-NLS-1$
                SWTUtil.setText(helpStep2, txt);
            }
        }
    }

    /**
     * Builds a minimal app window holding only this panel, for viewing it on its own.
     */
    public static void main(String[] args) throws IOException {
        // Adds a relative library directory to the native library path before any widgets are
        // created.
        LibPathHacker.addDir("../c42_lib");
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        new AppModel();
        final AppComposite app = AppComposite.createApp();
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        final FriendHelp help = new FriendHelp(app);
        form.layout(help).fill(true, false);

        // The window is fixed at 400 by 300 pixels before the event loop starts.
        app.getShell().setSize(400, 300);

        app.run();
    }
}
