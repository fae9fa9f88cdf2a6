package authority.stub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.save.BackupClientStats;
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
import java.util.ArrayList;
import java.util.List;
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
public class ServiceLoginTest {

	private static final Path RESOURCES = Paths.get(System.getProperty("user.dir"), "002_com/src/main/resources");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int authorityPort;
	private AuthorityStub authority;
	private final List<Service> services = new ArrayList<Service>();

	@Before
	public void start() throws Exception {
		authorityPort = freePort();
		authority = new AuthorityStub(authorityPort);
		authority.start();
	}

	@After
	public void stop() throws Exception {
		for (Service s : services) {
			s.stop();
		}
		authority.stop();
	}

	/**
	 * A service child process in its own folder, with its own ports and user.home (so its own identity), and the UI
	 * client the desktop would connect to it.
	 */
	public class Service implements IClientReceiver {
		private final Process process;
		private final UIClient ui;
		private final CountDownLatch connected = new CountDownLatch(1);
		private final BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();

		Service() throws Exception {
			int peerPort = freePort(), uiPort = freePort();
			File root = tmp.newFolder();
			File conf = new File(root, "conf");
			conf.mkdir();
			for (String name : new String[] { "default.service.xml", "service.log.properties" }) {
				Files.copy(RESOURCES.resolve("conf/" + name), conf.toPath().resolve(name));
			}
			Files.write(conf.toPath().resolve("test.service.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config id=\"service\" version=\"3\">\n"
					+ "<location>127.0.0.1:" + peerPort + "</location>\n<serviceUIConfig><serviceHost>127.0.0.1</serviceHost><servicePort>"
					+ uiPort + "</servicePort></serviceUIConfig>\n</config>\n").getBytes(StandardCharsets.UTF_8));
			// ComputerUniqueId reads ~/.lorbetec/.identity before the machine's one: each service its own guid
			File identity = new File(root, ".lorbetec/.identity");
			identity.getParentFile().mkdir();
			Files.write(identity.toPath(), ("guid=" + (1001 + services.size()) + "\n").getBytes(StandardCharsets.UTF_8));
			Files.write(conf.toPath().resolve("custom.properties"), ("address=127.0.0.1:" + authorityPort + "\n").getBytes(StandardCharsets.UTF_8));

			StringBuilder cp = new StringBuilder(RESOURCES.toString());
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
			}
			ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp.toString(),
					"-Duser.home=" + root, CPService.class.getName(), "config=conf/test.service.xml");
			pb.directory(root);
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(root, "service.out"));
			process = pb.start();
			services.add(this);

			long end = System.currentTimeMillis() + 60000;
			while (!isOpen(uiPort)) {
				assertTrue("service UI port never opened", System.currentTimeMillis() < end && process.isAlive());
				Thread.sleep(300);
			}
			ui = new UIClient("CPD", this, new Location("127.0.0.1", uiPort));
			ui.connect(IServiceMessage.class);
			assertTrue("UI not connected", connected.await(20, TimeUnit.SECONDS));
		}

		/** The next message of the type, those before it dropped. */
		<T extends Message> T next(Class<T> type) throws InterruptedException {
			while (true) {
				Message m = answers.poll(60, TimeUnit.SECONDS);
				assertNotNull("no " + type.getSimpleName(), m);
				if (type.isInstance(m)) {
					return type.cast(m);
				}
			}
		}

		void stop() throws InterruptedException {
			if (ui != null) {
				ui.stop();
			}
			process.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
		}

		public void connected() {
			connected.countDown();
		}

		public void disconnected() {
		}

		public void receiveMessage(Message msg) {
			answers.add(msg);
		}
	}

	/** LoginPanel's request; the answer is the Authorizer's, sent when it has done with the authority. */
	private static LoginResponseMessage login(Service s, boolean register, String password) throws Exception {
		s.ui.sendMessage(new LoginRequestMessage("Ann", "Lee", "ann@example.com", password, register, null, null));
		return s.next(LoginResponseMessage.class);
	}

	@Test
	public void logsInToTheAuthorityAndAWrongPasswordIsRefused() throws Exception {
		Service service = new Service();
		// 9 and 13 letters: logging the request reads each password as Base64 text with a last unit of one letter
		LoginResponseMessage registered = login(service, true, "secret123");
		assertTrue(registered.getErrors().toString(), registered.isSuccess());

		LoginResponseMessage wrong = login(service, false, "secret1234567");
		assertFalse(wrong.isSuccess());
		assertTrue(wrong.getErrors().toString(), wrong.isError(CPErrors.Login.FAILED));
	}

	/** Asks as the desktop does; the answer holds the computers the service knows, itself marked. */
	private static List<Computer> computers(Service s) throws Exception {
		s.ui.sendMessage(new GetComputersMessage(false));
		return s.next(ComputersMessage.class).getComputers();
	}

	@Test
	public void twoComputersOfTheAccountSeeEachOtherAndABackupWithoutTheBackupPermissionIsRefused() throws Exception {
		Service a = new Service(), b = new Service();
		assertTrue(login(a, true, "secret1").isSuccess());
		assertTrue(login(b, false, "secret1").isSuccess());
		// A logs in again, so the authority's answer names B too
		assertTrue(login(a, false, "secret1").isSuccess());
		long guidA = self(computers(a)), guidB = self(computers(b));
		assertTrue(guidA != guidB);
		assertTrue(guids(computers(a)).contains(guidB));
		assertTrue(guids(computers(b)).contains(guidA));

		// AbstractDestinationsTab.clickStartBackup: B becomes a destination of A's default backup set
		a.ui.sendMessage(new GetConfigRequestMessage());
		ServiceConfig config = new ServiceConfig();
		config.fromXml(a.next(GetConfigResponseMessage.class).getConfigXml());
		config.serviceBackup.backup.backupSets.get(BackupSetConfig.DEFAULT_ID).destinations.add(new DestinationConfig(guidB));
		a.ui.sendMessage(new UpdateConfigRequestMessage(config, null, null));
		UpdateConfigResponseMessage updated = a.next(UpdateConfigResponseMessage.class);
		assertTrue(updated.getErrors().toString(), updated.isSuccess());
		Thread.sleep(5000); // the selector's and the peers' tries

		// with no licence the services are not authorized: they refuse each other's connects and no backup starts
		for (Computer c : computers(a)) {
			assertFalse(c.getGuid() == guidB && c.isConnected());
		}
		a.ui.sendMessage(new GetBackupStatsMessage(guidB));
		BackupClientStats stats = (BackupClientStats) a.next(BackupStatsMessage.class).getBackupStats();
		assertFalse(stats.isBackingUp());
		assertFalse(stats.isSelectedForBackup());
	}

	private static long self(List<Computer> computers) {
		for (Computer c : computers) {
			if (c.isSelf()) {
				return c.getGuid();
			}
		}
		throw new AssertionError("no computer is the service itself: " + computers);
	}

	private static List<Long> guids(List<Computer> computers) {
		List<Long> guids = new ArrayList<Long>();
		for (Computer c : computers) {
			guids.add(c.getGuid());
		}
		return guids;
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
