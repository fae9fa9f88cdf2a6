/*
 * Runs the SWT desktop end to end under an X display against a service and an authority process
 * started as child JVMs in a temporary folder. setUp picks free loopback ports and writes the
 * identity, config and properties files those processes read; tearDown closes the window, restores
 * the system properties useDesktopFolder changed and kills the processes. Each window test
 * registers an account over the UI port, runs the desktop on its own thread and polls that thread
 * through waitFor until a Check on MainWindow holds. Exceptions from the desktop thread and from
 * logging collect in one shared list that every wait and content assertion reads first.
 */
package com.ixlatra.desktop;

import static com.renrilin.net.LoopbackPorts.freePort;
import static com.renrilin.net.LoopbackPorts.waitForPort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.restore.RestoreTreeNode;
import com.ixlatra.desktop.task.restore.RestoreTreeSorter;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemProperty;
import com.renrilin.utils.SystemPropertyValues;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Under X (Xvfb), the desktop connects to a service started here (with the authority stand-in)
 * and shows what the service holds. The stand-in grants no licence, so the first screen the
 * desktop reaches is the sign-in panel, which shows the account the service is registered to;
 * the task panels are tried beginning behind the licence check, as the desktop goes on after it.
 */
public class CPDesktopTest {

    /**
     * Resolved against the working directory, so the tests must run from the project root; start
     * also puts this folder first on each child JVM's classpath.
     */
    private static final Path RESOURCES = Paths.get(System.getProperty("user.dir"), "src/main/resources");
    /**
     * Sent in the login request and then searched for as shown text on the sign-in panel.
     */
    private static final String USERNAME = "ann@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Child JVMs started by start; tearDown kills each one.
     */
    private final List<Process> processes = new ArrayList<Process>();
    /**
     * Written into the service config as its servicePort and passed to the desktop as
     * servicePort=.
     */
    private int uiPort;
    /**
     * Given to the authority process and written into custom.properties as the address the service
     * uses.
     */
    private int authorityPort;
    /**
     * Written as the service's location and expected in the network tab's reachable text.
     */
    private int peerPort;
    /**
     * Set only by the window tests; tearDown uses it to find the desktop's Display and skips the
     * UI cleanup when it is null.
     */
    private Thread desktop;
    /**
     * The user.home saved by useDesktopFolder and put back in tearDown.
     */
    private String userHome;
    /**
     * Assigned in runDesktop on the desktop thread and read by the reflective loadModels call,
     * which runs on that same thread.
     */
    private CPDesktop cpDesktop;
    /**
     * Synchronized because the desktop thread and the log appender add to it while the test thread
     * reads it.
     */
    private final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());

    @Before
    public void setUp() throws Exception {
        // Without DISPLAY every test here is skipped, the sorter test included, because this runs
        // before each of them.
        Assume.assumeTrue("no X display", System.getenv("DISPLAY") != null);
        uiPort = freePort();
        authorityPort = freePort();
        peerPort = freePort();
        // the service keeps its identity in ~/.lorbetec (user.home is the temporary folder)
        File identity = new File(tmp.newFolder(".lorbetec"), ".identity");
        // The guid depends on the port, e.g. uiPort 40000 gives guid=42000.
        Files.write(identity.toPath(), ("guid=" + (2000 + uiPort) + "\n").getBytes(StandardCharsets.UTF_8));
        File conf = tmp.newFolder("conf");
        Files.copy(RESOURCES.resolve("conf/default.service.xml"), conf.toPath().resolve("default.service.xml"));
        Files.copy(RESOURCES.resolve("conf/service.log.properties"), conf.toPath().resolve("service.log.properties"),
                StandardCopyOption.REPLACE_EXISTING);
        // two backup sets: the settings' backup tab shows its top (the sets list, files, destinations)
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config id=\"service\" version=\"3\">\n"
                + "<location>127.0.0.1:" + peerPort + "</location>\n"
                + "<serviceUIConfig><serviceHost>127.0.0.1</serviceHost><servicePort>" + uiPort + "</servicePort></serviceUIConfig>\n"
                + "<serviceBackupConfig><backupConfig><backupSets><backupSet id=\"1\"/><backupSet id=\"2\"><name>Documents</name></backupSet>"
                + "</backupSets></backupConfig></serviceBackupConfig>\n"
                + "</config>\n";
        // Backup set 2's name, Documents, is the text the settings backup tab must list; set 1 has
        // no name.
        Files.write(conf.toPath().resolve("test.service.xml"), xml.getBytes(StandardCharsets.UTF_8));
        // The child JVMs run in the temporary folder, so this conf folder is the one they see as
        // conf.
        Files.write(conf.toPath().resolve("custom.properties"), ("address=127.0.0.1:" + authorityPort + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        if (desktop != null) {
            // Finds the Display owned by the desktop thread, or null if it never made one.
            Display display = Display.findDisplay(desktop);
            if (display != null && !display.isDisposed()) {
                // Widgets may only be touched on the thread that owns the display, so the shell is
                // disposed through syncExec.
                display.syncExec(new Runnable() {
                    public void run() {
                        MainWindow window = MainWindow.getInstance();
                        if (window != null && !window.isDisposed()) {
                            window.getShell().dispose();
                        }
                    }
                });
            }
            // Waits at most 30 seconds for the desktop thread to end, so a desktop that hangs
            // cannot block teardown.
            desktop.join(30000);
            // Undoes useDesktopFolder: user.home comes back, the two properties go, and
            // SystemProperties.init reads the restored values.
            System.setProperty("user.home", userHome);
            System.clearProperty(SystemProperty.BUILD_ENV);
            System.clearProperty(SystemProperty.COMMON_DATA_FOLDER);
            SystemProperties.init();
        }
        for (Process p : processes) {
            // Kills the service and authority without waiting for them to shut down.
            p.destroyForcibly();
        }
    }

    @Test
    public void restoreTreeSortsTheSearchNodeFirstWhenDescending() {
        // Only node types are set, so the sorter decides by type: with ascending off, the search
        // node must come before the empty node, and a node equals itself.
        RestoreTreeNode root = new RestoreTreeNode(null, FileTreeNode.SpecialNode.TYPICAL);
        RestoreTreeNode search = new RestoreTreeNode(root, FileTreeNode.SpecialNode.SEARCH);
        RestoreTreeNode empty = new RestoreTreeNode(root, FileTreeNode.SpecialNode.EMPTY);
        RestoreTreeSorter sorter = new RestoreTreeSorter();
        sorter.setAscending(false);
        assertTrue(sorter.compare(search, empty) < 0);
        assertEquals(0, sorter.compare(empty, empty));
    }

    @Test
    public void signInPanelShowsTheServicesAccount() throws Exception {
        // The service must be running with a registered account before the desktop connects, or
        // there is no account to show.
        startServiceAndRegister();

        useDesktopFolder();
        desktop = new Thread(new Runnable() {
            public void run() {
                // Points the desktop at the service's UI port.
                CPDesktop.secondaryMain(new String[] { "servicePort=" + uiPort });
            }
        }, "desktop");
        desktop.start();

        // The check needs a visible shell with a Text or List holding USERNAME exactly; the
        // returned Display serves the key check below.
        Display display = waitFor("the main window shows the service's account " + USERNAME, new Check() {
            public boolean done(MainWindow window) {
                return window.getShell().isVisible() && showsText(window.getShell(), USERNAME);
            }
        });
        // Walks the whole shell, not only the sign-in panel, for unresolved text keys.
        assertNoTextKey(display, MainWindow.getInstance().getShell(), "the sign-in panel");
    }

    /**
     * Each task panel, each destinations tab and each settings tab shows content (the backup tab
     * lists the service's two backup sets), and nothing throws or logs an exception on the way. The desktop is run as CPDesktop.run does; once its
     * licence check has stopped it, the test goes on as the desktop does after the check
     * (CPDesktop.loadModels: the models are loaded and MainWindow.showTasks builds the panels).
     */
    @Test
    public void taskPanelsShowTheirContentBehindTheLicenceCheck() throws Exception {
        startServiceAndRegister();

        // Records WARN or worse events that carry a throwable, and WARN or worse messages with a
        // stack frame line such as "\tat com.x.Y.run(Y.java:10)".
        AppenderSkeleton logged = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getThrowableInformation() != null && event.getLevel().isGreaterOrEqual(Level.WARN)) {
                    failures.add(event.getThrowableInformation().getThrowable());
                } else if (event.getLevel().isGreaterOrEqual(Level.WARN) && event.getRenderedMessage().contains("\tat ")) {
                    // the program's Logger writes an exception's stack trace into the message
                    failures.add(new AssertionError(event.getRenderedMessage()));
                }
            }

            public void close() {
            }

            // append reads the event itself, so no layout is needed.
            public boolean requiresLayout() {
                return false;
            }
        };
        // Only logging in this JVM reaches the appender; the child processes log to their own
        // output files.
        org.apache.log4j.Logger.getRootLogger().addAppender(logged);
        try {
            // The properties must be set before the desktop thread starts, as the desktop reads
            // its folders when it starts.
            useDesktopFolder();
            desktop = new Thread(new Runnable() {
                public void run() {
                    runDesktop();
                }
            }, "desktop");
            desktop.start();
            // Only a visible shell is awaited, since the desktop stops at the licence check and
            // shows its first screen.
            final Display display = waitFor("the main window opens", new Check() {
                public boolean done(MainWindow window) {
                    return window.getShell().isVisible();
                }
            });
            // loadModels is private and is invoked reflectively on the desktop thread, where the
            // window's widgets live.
            display.syncExec(new Runnable() {
                public void run() {
                    try {
                        Method loadModels = CPDesktop.class.getDeclaredMethod("loadModels");
                        loadModels.setAccessible(true);
                        loadModels.invoke(cpDesktop);
                    } catch (ReflectiveOperationException e) {
                        // The wrapped exception surfaces in the test thread through syncExec.
                        throw new RuntimeException(e);
                    }
                }
            });
            // A non-null backup panel shows that the models loaded and the task panels were built.
            waitFor("the task panels are built", new Check() {
                public boolean done(MainWindow window) {
                    return window.getBackupPanel() != null;
                }
            });

            // the task buttons, as the user clicks them, in the order the panels were added
            final List<Button> buttons = new ArrayList<Button>();
            display.syncExec(new Runnable() {
                public void run() {
                    // Task buttons are the toggle-style buttons, collected depth first in creation
                    // order.
                    collectTaskButtons(MainWindow.getInstance().getShell(), buttons);
                }
            });
            // Four buttons match the four panels that shownPanel looks at.
            assertEquals("task buttons", 4, buttons.size());
            for (int i = 0; i < buttons.size(); i++) {
                final Button button = buttons.get(i);
                display.syncExec(new Runnable() {
                    public void run() {
                        // notifyListeners runs the selection listeners directly, as a click would,
                        // without an OS event.
                        button.notifyListeners(SWT.Selection, new Event());
                    }
                });
                // The panel checked is the one that became visible after this button.
                assertShowsContent(display, shownPanel(display), "task panel " + (i + 1));
            }
            for (DestinationsPanel.Tab tab : DestinationsPanel.Tab.values()) {
                ActionManager.runSynch(display, new ShowDestinationsAction(tab));
                // The shown control is the selected tab's content, read after the action has run.
                final Control shown = selectedTab(display, MainWindow.getInstance().getDestinationPanel());
                assertShowsContent(display, shown, tab.toString());
                if (tab == DestinationsPanel.Tab.FRIEND) {
                    // a backup code the service refuses: its error shows on the tab, which is not left loading
                    display.syncExec(new Runnable() {
                        public void run() {
                            List<Text> texts = shownControls(shown, Text.class, new ArrayList<Text>());
                            // The last shown Text is taken as the code field and the last shown
                            // Button as its submit button, relying on creation order from
                            // shownControls.
                            texts.get(texts.size() - 1).setText("ABCDEFGH1234");
                            List<Button> buttons = shownControls(shown, Button.class, new ArrayList<Button>());
                            buttons.get(buttons.size() - 1).notifyListeners(SWT.Selection, new Event());
                        }
                    });
                    // The same error text the service's refusal must produce on the tab; waiting
                    // for it also shows the tab is no longer loading.
                    final String refused = Errors.get(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE);
                    waitFor("the Friends tab shows: " + refused, new Check() {
                        public boolean done(MainWindow window) {
                            // Polled until some shown Label equals the error text, within
                            // waitFor's 60-second limit.
                            for (Label label : shownControls(shown, Label.class, new ArrayList<Label>())) {
                                if (label.getText().equals(refused)) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                }
            }
            for (SettingsPanel.Tabs tab : SettingsPanel.Tabs.values()) {
                ActionManager.runSynch(display, new ShowSettingsAction(tab));
                final Control shown = selectedTab(display, MainWindow.getInstance().getSettingsPanel());
                assertShowsContent(display, shown, tab.toString());
                if (tab == SettingsPanel.Tabs.BACKUP) {
                    // with two backup sets the tab's top lists them, above the set's files and destinations
                    final boolean[] listed = new boolean[1];
                    display.syncExec(new Runnable() {
                        public void run() {
                            listed[0] = showsText(shown, "Documents");
                        }
                    });
                    assertTrue("the backup tab does not list its backup sets", listed[0]);
                }
                if (tab == SettingsPanel.Tabs.NETWORK) {
                    // Test Port: the service tests its port with the authority stand-in, and the tab shows the result
                    display.syncExec(new Runnable() {
                        public void run() {
                            for (Button button : shownControls(shown, Button.class, new ArrayList<Button>())) {
                                // The button is matched by its localized label, so a changed text
                                // key here would leave the test waiting until it times out.
                                if (button.getText().equals(CPText.getString("Settings.Network.connectionDiscoveryButton"))) {
                                    button.notifyListeners(SWT.Selection, new Event());
                                }
                            }
                        }
                    });
                    // The result must appear as exact text in a shown Text or List; the port is
                    // the peerPort written into the service's location.
                    waitFor("the network tab shows port " + peerPort + " reachable", new Check() {
                        public boolean done(MainWindow window) {
                            return showsText(shown, "Reachable from the Internet on port " + peerPort);
                        }
                    });
                }
            }
        } finally {
            // Removed even when an assertion fails, so the appender does not outlive this test in
            // the root logger.
            org.apache.log4j.Logger.getRootLogger().removeAppender(logged);
        }
        // Catches exceptions logged after the last content check.
        assertTrue("desktop exceptions: " + failures, failures.isEmpty());
    }

    /** As CPDesktop.run, keeping the desktop; an exception that leaves its loop is a failure. */
    private void runDesktop() {
        // Sets up text, folders, display and fonts before creating CPDesktop.
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        CpdFolders.init();
        // Creating the Display here makes this thread the UI thread, which is what
        // Display.findDisplay(desktop) looks up.
        Display display = new Display();
        try {
            CPFont.loadFonts(display, new java.util.Properties());
            cpDesktop = new CPDesktop(display, new AppModel(AppUtil.getCommandLineProperties(new String[] { "servicePort=" + uiPort })));
            cpDesktop.start();
            // Standard SWT event loop: dispatch events, sleep when none are waiting, and stop when
            // the display is disposed or the desktop has closed.
            while (!display.isDisposed() && !cpDesktop.isClosed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            cpDesktop.stop();
        } catch (Throwable e) {
            e.printStackTrace();
            failures.add(e);
        } finally {
            // Disposing here lets waitFor and tearDown see the display as disposed once the thread
            // ends.
            display.dispose();
        }
    }

    private interface Check {
        boolean done(MainWindow window);
    }

    /**
     * Polls every 300 ms for up to 60 seconds, running the check on the desktop thread, and
     * returns that thread's Display once it holds. A recorded failure ends the wait at once, and
     * the thrown AssertionError names the wait and the failures.
     */
    private Display waitFor(String what, final Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        final boolean[] done = new boolean[1];
        while (System.currentTimeMillis() < end && failures.isEmpty()) {
            Thread.sleep(300);
            Display display = Display.findDisplay(desktop);
            // The desktop may not have made its Display yet, or it is already gone; keep polling.
            if (display == null || display.isDisposed()) {
                continue;
            }
            try {
                display.syncExec(new Runnable() {
                    public void run() {
                        MainWindow window = MainWindow.getInstance();
                        // A missing or disposed window counts as not done, so the check only sees
                        // a live window.
                        done[0] = window != null && !window.isDisposed() && check.done(window);
                    }
                });
            } catch (NullPointerException e) {
                continue; // SWT lists a display before it is made: its lock is not there yet
            }
            if (done[0]) {
                return display;
            }
        }
        throw new AssertionError("not done: " + what + "; exceptions: " + failures);
    }

    /**
     * Descends through composites depth first, so buttons come in the order their parents hold
     * them.
     */
    private static void collectTaskButtons(Control control, List<Button> buttons) {
        if (control instanceof Button && (control.getStyle() & SWT.TOGGLE) != 0) {
            buttons.add((Button) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collectTaskButtons(child, buttons);
            }
        }
    }

    /** The shown controls of the type under the control, in the order they were made. */
    private static <T extends Control> List<T> shownControls(Control control, Class<T> type, List<T> found) {
        // SWT's isVisible needs the control and all its ancestors visible, so nothing under a
        // hidden parent is collected.
        if (type.isInstance(control) && control.isVisible()) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                shownControls(child, type, found);
            }
        }
        return found;
    }

    /**
     * Returns the last of the four panels that is visible, or null when none is;
     * assertShowsContent reports null as not shown.
     */
    private static Control shownPanel(Display display) {
        final Control[] shown = new Control[1];
        display.syncExec(new Runnable() {
            public void run() {
                MainWindow w = MainWindow.getInstance();
                for (TaskPanel p : new TaskPanel[] { w.getBackupPanel(), w.getDestinationPanel(), w.getFriendPanel(), w.getSettingsPanel() }) {
                    if (p.isVisible()) {
                        shown[0] = p;
                    }
                }
            }
        });
        return shown[0];
    }

    private static Control selectedTab(Display display, final Composite panel) {
        final Control[] shown = new Control[1];
        display.syncExec(new Runnable() {
            public void run() {
                TabFolder folder = findTabFolder(panel);
                assertNotNull("no tabs in " + panel, folder);
                // Takes the control of the tab item selected in the first TabFolder found under
                // the panel.
                shown[0] = folder.getItem(folder.getSelectionIndex()).getControl();
            }
        });
        return shown[0];
    }

    /**
     * Depth-first search returning the first TabFolder found, or null.
     */
    private static TabFolder findTabFolder(Control control) {
        if (control instanceof TabFolder) {
            return (TabFolder) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                TabFolder found = findTabFolder(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The control is shown and holds at least one shown label, link, button or text with text. */
    private void assertShowsContent(Display display, final Control control, String name) {
        // Failures are checked first so a thrown exception is reported rather than its visible
        // effect.
        assertTrue(name + " threw: " + failures, failures.isEmpty());
        assertNotNull(name + " is not shown", control);
        final boolean[] content = new boolean[1];
        display.syncExec(new Runnable() {
            public void run() {
                // Content means the control is visible and it, or some visible descendant, has
                // non-empty text.
                content[0] = control.isVisible() && hasText(control);
            }
        });
        assertTrue(name + " shows no content", content[0]);
        assertNoTextKey(display, control, name);
    }

    /** No shown text is a text key without its text ("!key!") or an argument left unfilled ("{0}"). */
    private static void assertNoTextKey(Display display, final Control control, String name) {
        final String[] key = new String[1];
        display.syncExec(new Runnable() {
            public void run() {
                key[0] = findTextKey(control);
            }
        });
        assertNull(name + " shows a text key: " + key[0], key[0]);
    }

    /**
     * Returns the first suspect text found, depth first, or null.
     */
    private static String findTextKey(Control control) {
        // A hidden control hides its whole subtree, so neither it nor its children are checked.
        if (!control.isVisible()) {
            return null;
        }
        List<String> texts = new ArrayList<String>();
        // Only Label, Link, Button and Text contribute their own text; other controls add an empty
        // string.
        texts.add(control instanceof Label ? ((Label) control).getText()
                : control instanceof Link ? ((Link) control).getText()
                : control instanceof Button ? ((Button) control).getText()
                : control instanceof Text ? ((Text) control).getText() : "");
        if (control instanceof Combo) {
            texts.addAll(Arrays.asList(((Combo) control).getItems()));
        }
        if (control instanceof TabFolder) {
            for (TabItem item : ((TabFolder) control).getItems()) {
                texts.add(item.getText());
            }
        }
        for (String text : texts) {
            // Matches "!Backup.title!" or "Copy {0} files"; "Done!" and "a ! b !" do not match, as
            // a key needs non-space characters between two bangs. (?s) lets the match span line
            // breaks.
            if (text.matches("(?s).*(![^!\\s]+!|\\{\\d+\\}).*")) {
                return text;
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                String key = findTextKey(child);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Same traversal as findTextKey, stopping at the first non-empty text.
     */
    private static boolean hasText(Control control) {
        if (!control.isVisible()) {
            return false;
        }
        String text = control instanceof Label ? ((Label) control).getText()
                : control instanceof Link ? ((Link) control).getText()
                : control instanceof Button ? ((Button) control).getText()
                : control instanceof Text ? ((Text) control).getText() : "";
        if (text.length() > 0) {
            return true;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                if (hasText(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The desktop keeps its files in the working folder; the dev data folder setting moves them here. */
    private void useDesktopFolder() throws IOException {
        // Saved for tearDown, which restores it only when the desktop thread was set.
        userHome = System.getProperty("user.home");
        // TemporaryFolder refuses an existing name, so this can run once per test.
        String desktopFolder = tmp.newFolder("desktop").getPath();
        System.setProperty("user.home", desktopFolder);
        System.setProperty(SystemProperty.BUILD_ENV, SystemPropertyValues.BUILD_ENV_DEV);
        System.setProperty(SystemProperty.COMMON_DATA_FOLDER, desktopFolder);
        // Re-reads the properties just set so the desktop picks up the dev data folder.
        SystemProperties.init();
    }

    /** The authority stand-in and the service, with an account registered as the login panel does. */
    private void startServiceAndRegister() throws Exception {
        // Both processes are launched before waiting on either port.
        start("authority.out", "authority.stub.AuthorityStub", "port=" + authorityPort);
        start("service.out", CPService.class.getName(), "config=conf/test.service.xml");
        waitForPort(authorityPort, "authority port");
        // The UI port must be listening before register connects to it.
        waitForPort(uiPort, "service UI port");
        register();
    }

    /** Registers the account at the service, as the desktop's login panel does. */
    private void register() throws Exception {
        // The login request goes out from connected, after connect at this end; answers are read
        // until a LoginResponseMessage arrives, and any other message is skipped.
        Receiver receiver = new Receiver();
        receiver.client = new UIClient("CPDesktopTest", receiver, new Location("127.0.0.1", uiPort));
        try {
            receiver.client.connect(IServiceMessage.class);
            while (true) {
                // Each wait is up to 150 seconds; a null means no answer came in that time and
                // fails the test.
                Message m = receiver.answers.poll(150, TimeUnit.SECONDS);
                assertNotNull("no answer to the login request", m);
                if (m instanceof LoginResponseMessage) {
                    return;
                }
            }
        } finally {
            receiver.client.stop();
        }
    }

    /** Public: the messaging hands the answers to it by reflection. */
    public static class Receiver implements IClientReceiver {
        /**
         * add throws IllegalStateException once 20 unread answers are waiting.
         */
        private final BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(20);
        /**
         * Set before connect is called, since connected uses it to send the request.
         */
        private UIClient client;

        public void connected() {
            // Registers the USERNAME account with a password, as the login panel would.
            client.sendRequest(new LoginRequestMessage("Ann", "Tester", USERNAME, "secret12", true, "", null));
        }

        public void disconnected() {
        }

        public void receiveMessage(Message msg) {
            answers.add(msg);
        }
    }

    /**
     * Checks only visible Text and List controls, and only exact matches; Labels are not looked
     * at.
     */
    private static boolean showsText(Control control, String text) {
        if (control instanceof Text && control.isVisible() && text.equals(((Text) control).getText())) {
            return true;
        }
        // A List matches when one of its items equals the text.
        if (control instanceof org.eclipse.swt.widgets.List && control.isVisible()
                && Arrays.asList(((org.eclipse.swt.widgets.List) control).getItems()).contains(text)) {
            return true;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                if (showsText(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void start(String outName, String mainClass, String arg) throws IOException {
        // Each classpath entry is made absolute because the child runs in another folder, e.g.
        // target/classes becomes <project>/target/classes.
        StringBuilder cp = new StringBuilder(RESOURCES.toString());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        // The child JVM is the same java as this one, with user.home set to the temporary folder
        // so the service finds .lorbetec/.identity there.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(),
                "-Duser.home=" + tmp.getRoot(), mainClass, arg);
        // The temporary folder is the working folder, so conf/test.service.xml resolves to the
        // file setUp wrote.
        pb.directory(tmp.getRoot());
        pb.redirectErrorStream(true);
        // Output and errors go together into one file in the temporary folder.
        pb.redirectOutput(new File(tmp.getRoot(), outName));
        processes.add(pb.start());
    }

}
