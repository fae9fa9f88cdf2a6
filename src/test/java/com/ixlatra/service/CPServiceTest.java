/*
 * Runs the service as a separate JVM and checks it from outside. setUp writes a small config into
 * a temporary conf folder, and each test calls start, waits for the UI port, then talks to the
 * process through runCommand and its Receiver. Tests end the process either with the shutdown
 * command or, failing that, through tearDown. The uiPort and service fields carry state from setUp
 * to start, runCommand and tearDown, so setUp must run first.
 */
package com.ixlatra.service;

import static com.renrilin.net.LoopbackPorts.freePort;
import static com.renrilin.net.LoopbackPorts.waitForPort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import authority.stub.AuthorityStub;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the service as its own process in a temporary folder, on free ports, and talks to it the
 * way ConsoleApp does.
 */
public class CPServiceTest {

    /**
     * Resolved against the working directory, so the tests expect to run from the project root;
     * used both as the source of the copied conf files and as the first classpath entry of the
     * child JVM.
     */
    private static final Path RESOURCES = Paths.get(System.getProperty("user.dir"), "src/main/resources");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Chosen in setUp and written into test.service.xml, so the service's UI listener and
     * runCommand use the same port.
     */
    private int uiPort;
    /**
     * Null until a test calls start.
     */
    private Process service;

    @Before
    public void setUp() throws Exception {
        // Two separate free ports: one for the UI connection and one for the peer location.
        uiPort = freePort();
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
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Kills the process when a test failed before shutdown or left it running; does
            // nothing if it has already exited.
            service.destroyForcibly();
        }
    }

    @Test
    public void answersCommandAndStopsOnShutdown() throws Exception {
        service = start("service.out");
        // The UI client can connect only once the service listens, so the command is sent after
        // this wait.
        waitForPort(uiPort, "service UI port");

        // The child JVM runs on the test's classpath, so its version string must equal
        // CPVersion.asString() here.
        List<CommandResult> results = runCommand("version").getResults();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(CPVersion.asString(), results.get(0).getResult());

        // A true result from waitFor means the process ended within 60 seconds.
        runCommandNoAnswer("shutdown");
        assertTrue("service did not stop", service.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    public void secondStartOnTakenPortReportsAlreadyRunning() throws Exception {
        // Binding the UI port first makes the service find it busy. The socket stays open until
        // waitFor returns, because the wait happens inside the try block.
        try (ServerSocket taken = new ServerSocket(uiPort, 50, InetAddress.getByName("127.0.0.1"))) {
            service = start("second.out");
            assertTrue("service did not exit", service.waitFor(120, TimeUnit.SECONDS));
        }
        // Holds stdout and stderr together, because start merges the two streams.
        String out = new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("second.out")), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("CPService is already running on") && out.contains(String.valueOf(uiPort)));
    }

    private Process start(String outName) throws IOException {
        // Classpath entries are made absolute because the child runs in the temporary folder: a
        // relative entry such as target/classes would otherwise resolve there.
        StringBuilder cp = new StringBuilder(RESOURCES.toString());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        // Uses the same Java installation as the test. The config path is relative to the working
        // directory set on the next line, and user.home points at the temporary folder.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(),
                "-Duser.home=" + tmp.getRoot(), CPService.class.getName(), "config=conf/test.service.xml");
        pb.directory(tmp.getRoot());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(tmp.getRoot(), outName));
        return pb.start();
    }

    /** Sends a command as ConsoleApp does and waits for the service's answer. */
    private CommandResponseMessage runCommand(String command) throws Exception {
        // The client is assigned after construction because UIClient needs the receiver, and the
        // receiver's connected callback needs the client to send the command.
        Receiver receiver = new Receiver(command);
        receiver.client = new UIClient("ConsoleApp", receiver, new Location("127.0.0.1", uiPort));
        try {
            receiver.client.connect(IServiceMessage.class);
            // Messages other than a CommandResponseMessage are skipped. Each poll waits up to 30
            // seconds, and a timeout fails with an AssertionError, which runCommandNoAnswer relies
            // on.
            while (true) {
                Message m = receiver.answers.poll(30, TimeUnit.SECONDS);
                assertNotNull("no answer to " + command, m);
                if (m instanceof CommandResponseMessage) {
                    return (CommandResponseMessage) m;
                }
            }
        } finally {
            // Runs whether an answer came or the wait failed.
            receiver.client.stop();
        }
    }

    /** Public, as the client hands messages on by reflection (as to ConsoleApp). */
    public static class Receiver implements IClientReceiver {
        /**
         * Holds up to 10 messages; add throws IllegalStateException once the queue is full.
         */
        final BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(10);
        final String command;
        UIClient client;

        Receiver(String command) {
            this.command = command;
        }

        public void connected() {
            client.sendMessage(new CommandMessage(command));
        }

        public void disconnected() {
        }

        public void receiveMessage(Message msg) {
            answers.add(msg);
        }
    }

    @Test
    public void heapSizeAlreadyKeptStartsWithoutRestart() throws Exception {
        Path xml = tmp.getRoot().toPath().resolve("conf/test.service.xml");
        // Inserts javaMemoryHeapMax 1024m just before the closing config tag, so the service is
        // asked for the heap size that run.conf already sets.
        Files.write(xml, new String(Files.readAllBytes(xml), StandardCharsets.UTF_8)
                .replace("</config>", "<javaMemoryHeapMax>1024m</javaMemoryHeapMax></config>").getBytes(StandardCharsets.UTF_8));
        File bin = tmp.newFolder("bin");
        Files.write(bin.toPath().resolve("run.conf"), "JAVA_OPTS=\"-Xmx1024m\"\n".getBytes(StandardCharsets.UTF_8));
        File script = new File(bin, "restartLinux.sh");
        // A restart script whose only effect is to create a file named restarted, so any restart
        // the service asks for leaves a trace.
        Files.write(script.toPath(), "#!/bin/sh\ntouch restarted\n".getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        service = start("service.out");
        waitForPort(uiPort, "service UI port");
        // the upgrades have run once the service saved the version they ran for
        Path my = tmp.getRoot().toPath().resolve("conf/my.service.xml");
        long end = System.currentTimeMillis() + 60000;
        // (?s) lets .* span line breaks, so the whole file matches once a lastKnownVersion element
        // starting with a digit appears anywhere in it. The loop polls every 500 ms until the
        // 60-second deadline.
        while (!(Files.exists(my) && new String(Files.readAllBytes(my), StandardCharsets.UTF_8).matches("(?s).*<lastKnownVersion>\\d+.*"))) {
            assertTrue("upgrades did not run", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        runCommandNoAnswer("shutdown");
        assertTrue("service did not stop", service.waitFor(60, TimeUnit.SECONDS));
        // The heap setting already matched, so the restart script must not have been run.
        assertFalse("restart requested", new File(bin, "restarted").exists());
    }

    @Test
    public void sendLogWithoutArgumentSendsTheCurrentServiceLog() throws Exception {
        int authorityPort = freePort();
        File received = tmp.newFolder("received");
        AuthorityStub authority = new AuthorityStub(authorityPort, received);
        authority.start();
        try {
            // Directs the service's log upload to the local authority on authorityPort.
            Files.write(tmp.getRoot().toPath().resolve("conf/custom.properties"),
                    ("address=127.0.0.1:" + authorityPort + "\n").getBytes(StandardCharsets.UTF_8));
            // its own identity (ComputerUniqueId reads ~/.lorbetec/.identity first), not the machine's
            Files.createDirectory(tmp.getRoot().toPath().resolve(".lorbetec"));
            Files.write(tmp.getRoot().toPath().resolve(".lorbetec/.identity"), "guid=1001\n".getBytes(StandardCharsets.UTF_8));
            service = start("service.out");
            waitForPort(uiPort, "service UI port");
            // the home copy is read first, so it is kept current: it holds the keys the service saved
            assertTrue(new String(Files.readAllBytes(tmp.getRoot().toPath().resolve(".lorbetec/.identity")),
                    StandardCharsets.UTF_8).contains("transportPublicKey"));

            CommandResult result = runCommand("send.log").getResults().get(0);
            assertTrue(String.valueOf(result.getResult()), result.isSuccess());
            // the stand-in unpacks it as <timestamp>-service.log; send.log dumps into the current log before it sends it
            long end = System.currentTimeMillis() + 60000;
            // The upload arrives asynchronously, so the received folder is polled for up to 60
            // seconds.
            while (!receivedLogHolds(received, "-service.log", "START DUMP all")) {
                assertTrue("no log received", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        } finally {
            authority.stop();
        }
    }

    /**
     * Walks dir recursively and returns true at the first file whose path ends with suffix and
     * whose content holds text; try-with-resources closes the walk stream.
     */
    private static boolean receivedLogHolds(File dir, String suffix, String text) throws IOException {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // The cast lets a for-each loop run over the stream, so the method can return as soon
            // as a file matches.
            for (Path f : (Iterable<Path>) files::iterator) {
                if (f.toString().endsWith(suffix) && new String(Files.readAllBytes(f), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void runCommandNoAnswer(String command) throws Exception {
        try {
            // Only an AssertionError is swallowed, such as the one runCommand raises when no
            // answer comes within 30 seconds; other exceptions still fail the test.
            runCommand(command);
        } catch (AssertionError e) {
            // the service may end before it answers
        }
    }

}
