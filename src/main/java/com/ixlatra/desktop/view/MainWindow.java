/*
 * Builds a shell split into a fixed-width task bar column and a stack-layout content area, which
 * shows either the login panel or one task panel at a time. Panels are created once by showTasks
 * and are found by their runtime class; their insertion order also orders the toggle buttons. One
 * listener is given to the login panel, every task panel and Services. The handleEvent methods
 * fall into requests from panels, which are forwarded to Services, and answers, which are routed
 * to the friend or settings panel. createContents must run before showLogin, showTasks or
 * showTask, since they use the task bar, content and stack it sets up.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.GuestRestoreWindow;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.UIListener;
import com.renrilin.swt.view.AppWindow;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

/**
 * The main window: the task buttons (backup, destinations, friends, settings) on the left and the
 * shown task panel on the right, or the login panel until the user is logged in. It carries out
 * what the panels ask for (saving friends, settings, data passwords ...) through Services and hands
 * the answers back to the panels.
 */
public class MainWindow extends AppWindow {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class.getName());

    /**
     * Set by the constructor to the newest window; getInstance returns null until one has been
     * built.
     */
    private static MainWindow self;

    private final IListener listener;
    /**
     * Task panels keyed by their runtime class; the insertion order is the order of the task
     * buttons and the order in which handleEvent(TaskEvent) tries them.
     */
    private final Map<Class<?>, TaskPanel> panels = new LinkedHashMap<Class<?>, TaskPanel>();
    /**
     * The toggle button of each panel, kept so that showTask can leave exactly one of them
     * selected.
     */
    private final Map<TaskPanel, Button> buttons = new LinkedHashMap<TaskPanel, Button>();
    private AppComposite main;
    private AppComposite taskBar;
    private AppComposite content;
    private StackLayout stack;
    private LoginPanel loginPanel;
    /**
     * The panel on top of the stack, null until the first showTask; showTask asks it to hide
     * before another panel takes its place.
     */
    private TaskPanel current;

    public static MainWindow getInstance() {
        return self;
    }

    public MainWindow(Display display) {
        super(display, "MainWindow", SWT.SHELL_TRIM);
        // Built around this window and its display, then handed to the login panel, the task
        // panels and Services as their listener.
        this.listener = new UIListener(this, display);
        // Registered as the instance before createContents has run, so callers of getInstance may
        // get a window without contents yet.
        self = this;
    }

    public IListener getListener() {
        return listener;
    }

    @Override
    protected Point getSize() {
        return new Point(CPLayout.WINDOW_SIZE.x, CPLayout.WINDOW_SIZE.y);
    }

    @Override
    protected Point getMinSize() {
        // The width cannot shrink below the fixed layout width; only the height may go down to
        // 400.
        return new Point(CPLayout.WINDOW_SIZE.x, 400);
    }

    @Override
    protected void createContents() {
        shell.setText(CPText.getAppName());
        shell.setImages(CPImage.getApplicationImages());
        shell.setBackground(CPColor.BACKGROUND);
        // Children that keep the default background inherit the shell's.
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setLayout(new org.eclipse.swt.layout.FillLayout());

        main = new AppComposite(shell, getId(), SWT.NONE);
        CPGridFormBuilder form = new CPGridFormBuilder(main);
        // Two columns: the task bar first, then the content.
        form.layout().compact().columns(2);

        taskBar = form.createChild("tasks", SWT.NONE);
        // The task bar column gets a fixed width and the content column takes the rest.
        form.layout(taskBar).align(SWT.FILL, SWT.FILL).size(CPLayout.LEFT_COLUMN_WIDTH, SWT.DEFAULT);

        content = form.createChild();
        // Only one child of content shows at a time, either the login panel or a task panel,
        // chosen through stack.topControl.
        stack = new StackLayout();
        content.setLayout(stack);
        form.layout(content).fill(true, true);

        shell.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                DesktopProperties props = DesktopProperties.getInstance();
                // A maximized size is not stored, so the stored rectangle keeps the last normal
                // bounds; when there are no desktop properties nothing is saved.
                if (props != null && !shell.getMaximized()) {
                    props.setWindowRectangle(shell.getLocation(), shell.getSize());
                }
            }

            @Override
            public void controlMoved(ControlEvent e) {
                // Moves store the same location and size that resizes do.
                controlResized(e);
            }
        });

        // The login state at the moment of creation picks the first view.
        if (AppModel.getInstance().isLoggedInAndAuthorized()) {
            showTasks();
        } else {
            showLogin();
        }
    }

    /**
     * Opens at the stored window position and size, or centred.
     */
    @Override
    public void open() {
        Rectangle rect = DesktopProperties.getInstance().getWindowRectangle();
        open(rect);
    }

    public void showLogin() {
        // Rebuilt when absent or disposed, because showTasks disposes the login panel once the
        // tasks are shown.
        if (loginPanel == null || loginPanel.isDisposed()) {
            loginPanel = new LoginPanel(content);
            loginPanel.addListener(listener);
        }
        // Hiding the task bar also drops its column, so the login panel gets the full width.
        setTaskBarVisible(false);
        stack.topControl = loginPanel;
        // Lays out content and all its descendants again, so the new top control is sized.
        content.layout(true, true);
    }

    /**
     * Builds the task panels (once) and shows the backup panel.
     */
    public void showTasks() {
        // Panels and the Services listener are set up only on the first call; later calls only
        // dispose the login panel and show the backup panel again.
        if (panels.isEmpty()) {
            CPGridFormBuilder taskForm = new CPGridFormBuilder(taskBar);
            taskForm.layout().margin(10, 10).spacing(4);
            addPanel(taskForm, new BackupPanel(content));
            // The destinations panel is added only for a source licence; otherwise no button is
            // made for it and getDestinationPanel returns null.
            if (AppModel.getInstance().getLicenseModel().isSource()) {
                addPanel(taskForm, new DestinationsPanel(content));
            }
            addPanel(taskForm, new FriendPanel(content));
            addPanel(taskForm, new SettingsPanel(content));

            Services services = Services.getInstance();
            // Registers for the answer messages that the handlers at the end pass on to the friend
            // and settings panels.
            services.addListener(listener, SaveFriendResponseMessage.class, RemoveFriendResponseMessage.class,
                    UpdateConfigResponseMessage.class, AccountResponseMessage.class, ChangePasswordResultMessage.class,
                    SaveDestinationResponseMessage.class, SecurityKeyTypeResponseMessage.class);
        }
        if (loginPanel != null && !loginPanel.isDisposed()) {
            loginPanel.dispose();
        }
        setTaskBarVisible(true);
        // The backup panel is shown with no event, so its onShow gets null.
        showTask(BackupPanel.class, null);
    }

    private void addPanel(CPGridFormBuilder taskForm, final TaskPanel panel) {
        panels.put(panel.getClass(), panel);
        // Events of any type from the panel reach this window's listener.
        panel.addListener(listener, IEvent.class);
        Button button = new Button(taskBar, SWT.TOGGLE);
        // The label is the window's string under the panel's button id.
        button.setText(main.getString(panel.getButtonId()));
        button.setFont(CPFont.TASK_TAB);
        taskForm.layout(button).fill(true, false);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // the panel's own event, e.g. the destinations panel builds its tabs on it
                try {
                    // A fresh instance of the panel's event class, which needs a public
                    // no-argument constructor; if there is none, the warning below is logged and
                    // no panel change happens.
                    showTask(panel.getClass(), (IEvent) panel.getEventClass().getConstructor().newInstance());
                } catch (ReflectiveOperationException ex) {
                    log.warn("Unable to show " + panel.getClass().getSimpleName() + ", " + ex);
                }
            }
        });
        buttons.put(panel, button);
    }

    private void setTaskBarVisible(boolean visible) {
        taskBar.setVisible(visible);
        ((org.eclipse.swt.layout.GridData) taskBar.getLayoutData()).exclude = !visible;
        // Setting exclude in the bar's GridData makes the grid skip it while hidden, so laying out
        // main again gives its column to the content.
        main.layout(true, true);
    }

    /**
     * Shows the panel of the class, unless the shown panel refuses to be hidden. The event (or
     * action) that asked for it is handed to the panel's onShow.
     */
    public void showTask(Class<?> panelClass, IEvent event) {
        // The lookup is by exact class; a class that was never registered only logs the warning.
        TaskPanel panel = panels.get(panelClass);
        if (panel == null) {
            log.warn("No task panel " + panelClass.getSimpleName());
            return;
        }
        // Showing the panel already on top skips hide() and just calls onShow with the new event;
        // when the current panel refuses to hide, the clicked button, which SWT has already
        // toggled on, is switched off again and the current panel stays.
        if (current != null && current != panel && !current.hide()) {
            buttons.get(panel).setSelection(false);
            return;
        }
        current = panel;
        // Exactly the shown panel's button ends up selected, whether the call came from a button
        // or from code.
        for (Map.Entry<TaskPanel, Button> e : buttons.entrySet()) {
            e.getValue().setSelection(e.getKey() == panel);
        }
        stack.topControl = panel;
        content.layout(true, true);
        // onShow runs after the layout, so the panel is already sized when it handles the event.
        panel.onShow(event);
        // Activates the shell, so a task opened from elsewhere comes to the front.
        shell.forceActive();
    }

    /**
     * These getters return null before showTasks has built the panels.
     */
    public BackupPanel getBackupPanel() {
        return (BackupPanel) panels.get(BackupPanel.class);
    }

    public DestinationsPanel getDestinationPanel() {
        return (DestinationsPanel) panels.get(DestinationsPanel.class);
    }

    public FriendPanel getFriendPanel() {
        return (FriendPanel) panels.get(FriendPanel.class);
    }

    public SettingsPanel getSettingsPanel() {
        return (SettingsPanel) panels.get(SettingsPanel.class);
    }

    /**
     * Opens the restore of a friend's files, or of one computer's archive, in its own window.
     */
    public void showLocalRestore(Integer userId, Long sourceGuid) {
        AppModel appModel = AppModel.getInstance();
        UserModel user;
        // With a user id that user is shown; otherwise the computer with sourceGuid supplies the
        // id of the user who owns it.
        if (userId != null) {
            user = appModel.getSocial().getUsers().getUser(userId);
        } else {
            ComputerModel source = appModel.getSocial().getComputers().getComputer(sourceGuid);
            user = appModel.getSocial().getUsers().getUser(source.getUserId());
        }
        GuestRestoreWindow window = new GuestRestoreWindow(shell, user);
        window.open();
        // A source is preselected in the opened window only when a guid was given.
        if (sourceGuid != null) {
            window.selectSource(sourceGuid);
        }
    }

    //
    // Requests of the panels
    //

    public void handleEvent(LoginPanel.Event.LoginSuccessEvent event) {
        log.info("Logged in");
        AppModel.getInstance().getLicenseModel().setLoggedIn(true);
        // The status answer lets CPDesktop load the models, if the licence allows it.
        Services.getInstance().getApplicationStatus();
    }

    public void handleEvent(TaskEvent event) {
        // The first panel, in button order, whose event class the event is an instance of is shown
        // with it; an event that no panel claims is dropped.
        for (TaskPanel panel : panels.values()) {
            if (panel.getEventClass().isInstance(event)) {
                showTask(panel.getClass(), event);
                return;
            }
        }
    }

    /**
     * A panel named by an alert link, e.g. "FriendPanel" or "friends".
     */
    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
        String name = event.getPanelName();
        for (TaskPanel panel : panels.values()) {
            String cls = panel.getClass().getSimpleName();
            // Three matches, all ignoring case: the class name ("friendpanel"), the class name
            // with "Panel" removed ("friend" finds FriendPanel), or a button id of "button_task_"
            // followed by the name. "friends" fails the first two for FriendPanel and can match
            // only through the button id.
            if (cls.equalsIgnoreCase(name) || cls.replace("Panel", "").equalsIgnoreCase(name)
                    || panel.getButtonId().equalsIgnoreCase("button_task_" + name)) {
                showTask(panel.getClass(), event);
                return;
            }
        }
    }

    /**
     * A closed alert row removes the alert in the service.
     */
    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {
        MessageItem item = (MessageItem) event.getSource();
        // A row without an alert is only closed on screen; no request goes to the service.
        if (item.getAlert() != null) {
            Services.getInstance().removeAlert(item.getAlert().getGuid());
        }
    }

    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        Services.getInstance().sendUseDataPassword(event.getPassword(), event.getSource());
    }

    public void handleEvent(FriendPanel.Event.FriendSubmitEvent event) {
        // The friend panel is passed with the request, while the answer handler further down shows
        // errors on it whatever the answer carries.
        Services.getInstance().saveFriend(event.getUserId(), event.getUser(), event.getUserProps(),
                event.isConfirmChangeLocation(), getFriendPanel());
    }

    public void handleEvent(FriendPanel.Event.RemoveFriendEvent event) {
        Services.getInstance().removeFriend(event.getUserId());
    }

    /**
     * Sends each part the settings changed; every request counts as one response the panel waits
     * for.
     */
    public void handleEvent(SettingsPanel.Event.SettingsSubmitEvent event) {
        // Example: a changed config and a new password raise the count by two, one for
        // updateConfig and one for changePassword; a submit with nothing changed sends nothing and
        // leaves the count as it was.
        SettingsPanel panel = getSettingsPanel();
        Services services = Services.getInstance();
        if (event.getConfig() != null) {
            panel.incrementResponses();
            services.updateConfig(event.getConfig(), panel);
        }
        // Account data and licence key go in one request, so either one, or both together, count
        // once.
        if (event.getUser() != null || event.getLicenseKey() != null) {
            panel.incrementResponses();
            // This request and the password change carry no panel, and their answers are handled
            // below without a context check.
            services.updateAccountInformation(event.getUser(), event.getLicenseKey(), event.isLicenseConfirmed());
        }
        if (event.getComputer() != null) {
            Computer computer = event.getComputer();
            panel.incrementResponses();
            // The computer's settings are saved as a destination under its own guid.
            services.saveDestination(computer.getGuid(), computer, null, panel);
        }
        if (event.getNewPassword() != null) {
            panel.incrementResponses();
            services.changePassword(event.getCurrentPasswordHash(), event.getNewPassword());
        }
        if (event.getSecurityKeyType() != null) {
            panel.incrementResponses();
            services.updateDataPassword(event.getSecurityKeyType(), event.getDataPassword(), event.getPrivateKey(), panel);
        }
    }

    //
    // Answers for the panels
    //

    public void handleEvent(SaveFriendResponseMessage msg) {
        // Errors from saving and from removing a friend are both shown on the friend panel.
        getFriendPanel().showErrors(msg.getErrors());
    }

    public void handleEvent(RemoveFriendResponseMessage msg) {
        getFriendPanel().showErrors(msg.getErrors());
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        // Only answers whose context is the settings panel are handled; config updates sent with
        // any other context are ignored here.
        if (msg.getContext() == getSettingsPanel()) {
            // as the settings dialogs do: the service answers with the config it keeps now
            if (msg.isSuccess()) {
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
            }
            getSettingsPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {
        if (msg.getContext() == getSettingsPanel()) {
            getSettingsPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(SecurityKeyTypeResponseMessage msg) {
        if (msg.getContext() == getSettingsPanel()) {
            getSettingsPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(AccountResponseMessage msg) {
        // The message itself goes along as the second argument, where every other answer passes
        // null.
        getSettingsPanel().showErrors(msg.getErrors(), msg);
    }

    public void handleEvent(ChangePasswordResultMessage msg) {
        getSettingsPanel().showErrors(msg.getErrors(), null);
    }
}
