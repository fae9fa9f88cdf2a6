package com.ixlatra.desktop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemProperty;
import com.renrilin.utils.SystemPropertyValues;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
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
 * desktop reaches is the sign-in panel, which shows the account the service is registered to.
 */
public class CPDesktopTest {

    private static final Path RESOURCES = Paths.get(System.getProperty("user.dir"), "002_com/src/main/resources");
    private static final String USERNAME = "ann@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> processes = new ArrayList<Process>();
    private int uiPort;
    private int authorityPort;
    private Thread desktop;
    private String userHome;

    @Before
    public void setUp() throws Exception {
        Assume.assumeTrue("no X display", System.getenv("DISPLAY") != null);
        uiPort = freePort();
        authorityPort = freePort();
        int peerPort = freePort();
        File conf = tmp.newFolder("conf");
        Files.copy(RESOURCES.resolve("conf/default.service.xml"), conf.toPath().resolve("default.service.xml"));
        Files.copy(RESOURCES.resolve("conf/service.log.properties"), conf.toPath().resolve("service.log.properties"),
                StandardCopyOption.REPLACE_EXISTING);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config id=\"service\" version=\"3\">\n"
                + "<location>127.0.0.1:" + peerPort + "</location>\n"
                + "<serviceUIConfig><serviceHost>127.0.0.1</serviceHost><servicePort>" + uiPort + "</servicePort></serviceUIConfig>\n"
                + "</config>\n";
        Files.write(conf.toPath().resolve("test.service.xml"), xml.getBytes(StandardCharsets.UTF_8));
        Files.write(conf.toPath().resolve("custom.properties"), ("address=127.0.0.1:" + authorityPort + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        if (desktop != null) {
            Display display = Display.findDisplay(desktop);
            if (display != null && !display.isDisposed()) {
                display.syncExec(new Runnable() {
                    public void run() {
                        MainWindow window = MainWindow.getInstance();
                        if (window != null && !window.isDisposed()) {
                            window.getShell().dispose();
                        }
                    }
                });
            }
            desktop.join(30000);
            System.setProperty("user.home", userHome);
            System.clearProperty(SystemProperty.BUILD_ENV);
            System.clearProperty(SystemProperty.COMMON_DATA_FOLDER);
            SystemProperties.init();
        }
        for (Process p : processes) {
            p.destroyForcibly();
        }
    }

    @Test
    public void signInPanelShowsTheServicesAccount() throws Exception {
        start("authority.out", "authority.stub.AuthorityStub", "port=" + authorityPort);
        start("service.out", CPService.class.getName(), "config=conf/test.service.xml");
        waitForPort(authorityPort);
        waitForPort(uiPort);
        register();

        // The desktop keeps its files in the working folder; the dev data folder setting moves them here.
        userHome = System.getProperty("user.home");
        String desktopFolder = tmp.newFolder("desktop").getPath();
        System.setProperty("user.home", desktopFolder);
        System.setProperty(SystemProperty.BUILD_ENV, SystemPropertyValues.BUILD_ENV_DEV);
        System.setProperty(SystemProperty.COMMON_DATA_FOLDER, desktopFolder);
        SystemProperties.init();
        desktop = new Thread(new Runnable() {
            public void run() {
                CPDesktop.secondaryMain(new String[] { "servicePort=" + uiPort });
            }
        }, "desktop");
        desktop.start();

        long end = System.currentTimeMillis() + 60000;
        final boolean[] shown = new boolean[1];
        while (!shown[0] && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            Display display = Display.findDisplay(desktop);
            if (display == null || display.isDisposed()) {
                continue;
            }
            display.syncExec(new Runnable() {
                public void run() {
                    MainWindow window = MainWindow.getInstance();
                    shown[0] = window != null && !window.isDisposed() && window.getShell().isVisible()
                            && showsText(window.getShell(), USERNAME);
                }
            });
        }
        assertTrue("the main window does not show the service's account " + USERNAME, shown[0]);
    }

    /** Registers the account at the service, as the desktop's login panel does. */
    private void register() throws Exception {
        Receiver receiver = new Receiver();
        receiver.client = new UIClient("CPDesktopTest", receiver, new Location("127.0.0.1", uiPort));
        try {
            receiver.client.connect(IServiceMessage.class);
            while (true) {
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
        private final BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(20);
        private UIClient client;

        public void connected() {
            client.sendRequest(new LoginRequestMessage("Ann", "Tester", USERNAME, "secret12", true, "", null));
        }

        public void disconnected() {
        }

        public void receiveMessage(Message msg) {
            answers.add(msg);
        }
    }

    private static boolean showsText(Control control, String text) {
        if (control instanceof Text && control.isVisible() && text.equals(((Text) control).getText())) {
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
        StringBuilder cp = new StringBuilder(RESOURCES.toString());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(),
                "-Duser.home=" + tmp.getRoot(), mainClass, arg);
        pb.directory(tmp.getRoot());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(tmp.getRoot(), outName));
        processes.add(pb.start());
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("port " + port + " never opened");
    }
}
