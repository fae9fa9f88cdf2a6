package authority.stub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A service started in its own folder, its authority address set in conf/custom.properties to the
 * stand-in, logs in as the desktop does: a LoginRequestMessage over its UI port.
 */
public class ServiceLoginTest implements IClientReceiver {

	private static final Path RESOURCES = Paths.get(System.getProperty("user.dir"), "002_com/src/main/resources");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AuthorityStub authority;
	private Process service;
	private UIClient ui;
	private final CountDownLatch connected = new CountDownLatch(1);
	private final BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();

	@Before
	public void start() throws Exception {
		int authorityPort = freePort(), peerPort = freePort(), uiPort = freePort();
		authority = new AuthorityStub(authorityPort);
		authority.start();

		File conf = tmp.newFolder("conf");
		for (String name : new String[] { "default.service.xml", "service.log.properties" }) {
			Files.copy(RESOURCES.resolve("conf/" + name), conf.toPath().resolve(name));
		}
		Files.write(conf.toPath().resolve("test.service.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config id=\"service\" version=\"3\">\n"
				+ "<location>127.0.0.1:" + peerPort + "</location>\n<serviceUIConfig><serviceHost>127.0.0.1</serviceHost><servicePort>"
				+ uiPort + "</servicePort></serviceUIConfig>\n</config>\n").getBytes(StandardCharsets.UTF_8));
		Files.write(conf.toPath().resolve("custom.properties"), ("address=127.0.0.1:" + authorityPort + "\n").getBytes(StandardCharsets.UTF_8));

		StringBuilder cp = new StringBuilder(RESOURCES.toString());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
		}
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(),
				"-Duser.home=" + tmp.getRoot(), CPService.class.getName(), "config=conf/test.service.xml");
		pb.directory(tmp.getRoot());
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(tmp.getRoot(), "service.out"));
		service = pb.start();

		long end = System.currentTimeMillis() + 60000;
		while (!isOpen(uiPort)) {
			assertTrue("service UI port never opened", System.currentTimeMillis() < end && service.isAlive());
			Thread.sleep(300);
		}
		ui = new UIClient("CPD", this, new Location("127.0.0.1", uiPort));
		ui.connect(IServiceMessage.class);
		assertTrue("UI not connected", connected.await(20, TimeUnit.SECONDS));
	}

	@After
	public void stop() throws Exception {
		if (ui != null) {
			ui.stop();
		}
		if (service != null) {
			service.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
		}
		authority.stop();
	}

	public void connected() {
		connected.countDown();
	}

	public void disconnected() {
	}

	public void receiveMessage(Message msg) {
		answers.add(msg);
	}

	/** LoginPanel's request; the answer is the Authorizer's, sent when it has done with the authority. */
	private LoginResponseMessage login(boolean register, String password) throws Exception {
		ui.sendMessage(new LoginRequestMessage("Ann", "Lee", "ann@example.com", password, register, null, null));
		while (true) {
			Message m = answers.poll(60, TimeUnit.SECONDS);
			assertNotNull("no login answer", m);
			if (m instanceof LoginResponseMessage) {
				return (LoginResponseMessage) m;
			}
		}
	}

	@Test
	public void logsInToTheAuthorityAndAWrongPasswordIsRefused() throws Exception {
		LoginResponseMessage registered = login(true, "secret1");
		assertTrue(registered.getErrors().toString(), registered.isSuccess());

		LoginResponseMessage wrong = login(false, "secret2");
		assertFalse(wrong.isSuccess());
		assertTrue(wrong.getErrors().toString(), wrong.isError(CPErrors.Login.FAILED));
	}

	private static boolean isOpen(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
