package authority.stub;

import static com.renrilin.net.LoopbackPorts.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.User;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddFriendRequestMessage;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesRequestMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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

	private static final Path RESOURCES = Paths.get(System.getProperty("user.dir"), "src/main/resources");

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
		private final int peerPort = freePort();
		private final UIClient ui;
		private final CountDownLatch connected = new CountDownLatch(1);
		private final BlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
		/** The account's password hash as the service last told its UI (the desktop's LicenseModel). */
		private volatile String passwordHash;

		Service() throws Exception {
			int uiPort = freePort();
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

		/** The next message of the type within a minute, those before it dropped. */
		<T extends Message> T next(Class<T> type) throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (true) {
				Message m = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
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
			if (msg instanceof UpdateLicenseMessage && ((UpdateLicenseMessage) msg).getPassword() != null) {
				passwordHash = ((UpdateLicenseMessage) msg).getPassword();
			}
			answers.add(msg);
		}
	}

	/** LoginPanel's request; the answer is the Authorizer's, sent when it has done with the authority. */
	private static LoginResponseMessage login(Service s, boolean register, String password) throws Exception {
		return login(s, "ann@example.com", register, password);
	}

	private static LoginResponseMessage login(Service s, String email, boolean register, String password) throws Exception {
		s.ui.sendMessage(new LoginRequestMessage("Ann", "Lee", email, password, register, null, null));
		return s.next(LoginResponseMessage.class);
	}

	/** Sends the desktop's request and returns the service's answer of the type. */
	private static <T extends Message> T ask(Service s, Message request, Class<T> answer) throws Exception {
		s.ui.sendMessage(request);
		return s.next(answer);
	}

	/** SettingsSecurityTab: the current password hashed with the stored hash's salt. */
	private static ChangePasswordResultMessage changePassword(Service s, String current, String newPassword) throws Exception {
		ChangePasswordMessage change = new ChangePasswordMessage();
		change.setCurrentPasswordHash(StringHasher.C42.hash(current, StringHasher.C42.getSalt(s.passwordHash)));
		change.setNewPassword(newPassword);
		return ask(s, change, ChangePasswordResultMessage.class);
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

		// the password changes only with the right old one, and the new one logs in
		assertTrue(changePassword(service, "secret9", "secret2").isError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD));
		ChangePasswordResultMessage changed = changePassword(service, "secret123", "secret2");
		assertTrue(changed.getErrors().toString(), changed.isSuccess());
		assertTrue(login(service, false, "secret123").isError(CPErrors.Login.FAILED));
		assertTrue(login(service, false, "secret2").isSuccess());

		// a licence key is refused
		AccountResponseMessage account = ask(service, new AccountMessage(null, "ABCD-1234", false), AccountResponseMessage.class);
		assertTrue(account.getErrors().toString(), account.isError(CPErrors.LicenseActivation.LICENSE_DOES_NOT_EXIST));

		// the user's allowances come from the authority: attaching one's own archive gets as far as the folder
		Properties archive = new Properties();
		archive.setProperty("guid", String.valueOf(self(computers(service)).getGuid()));
		archive.setProperty("location", new File(tmp.getRoot(), "missing/archive").getPath());
		AttachArchiveResponseMessage attached = ask(service, new AttachArchiveRequestMessage(archive, null), AttachArchiveResponseMessage.class);
		assertTrue(attached.getErrors().toString(), attached.isError(CPErrors.Global.INVALID_MANIFEST_PATH));

		// registering another account on this computer is refused, which leaves no account behind
		assertTrue(login(service, "cid@example.com", true, "secret3").isError(CPErrors.Login.REATTEMPT_LOGIN));
		LoginResponseMessage retried = login(service, "cid@example.com", true, "secret3");
		assertTrue(retried.getErrors().toString(), retried.isSuccess());
	}

	/** The command; the authority's deauthorize message reaches the service within seconds. */
	private static void deauthorized(Service s, String command) throws Exception {
		long start = System.currentTimeMillis();
		s.ui.sendMessage(new CommandMessage(command));
		while (s.next(UpdateLicenseMessage.class).getReauthorizeError() != CPErrors.Reauthorize.DEAUTHORIZED) {
		}
		assertTrue(System.currentTimeMillis() - start < 10000);
		Thread.sleep(3000); // the service starts its peer layer again before one logs in
	}

	@Test
	public void theComputersRequestsAndDeauthorizeAreAnsweredAtOnce() throws Exception {
		Service service = new Service();
		assertTrue(login(service, true, "secret1").isSuccess());
		Computer first = self(computers(service));

		WebLoginKeyResponseMessage key = ask(service, new WebLoginKeyRequestMessage(), WebLoginKeyResponseMessage.class);
		assertTrue(key.getErrors().toString(), key.isSuccess() && key.getKey() != null);
		assertTrue(ask(service, new UserComputerUsagesRequestMessage(), UserComputerUsagesResponseMessage.class).isSuccess());
		assertTrue(ask(service, new SetupTwitterRequestMessage(0, "annlee", "token", "secret"), SetupTwitterResponseMessage.class)
				.isSuccess());
		Computer renamed = (Computer) first.clone();
		renamed.setName("Desk");
		assertTrue(ask(service, new SaveDestinationMessage(first.getGuid(), renamed, null), SaveDestinationResponseMessage.class)
				.isSuccess());
		assertTrue(login(service, false, "secret1").isSuccess());
		assertEquals("Desk", self(computers(service)).getName());

		// deauthorized, the computer leaves the account: logged in again it is a new one with a new backup code
		deauthorized(service, "deauthorize");
		assertTrue(login(service, false, "secret1").isSuccess());
		Computer again = self(computers(service));
		assertEquals(first.getGuid(), again.getGuid());
		assertFalse(first.getBackupCode().equals(again.getBackupCode()));

		// a new guid: deauthorized, the new guid comes with the next login, the old computer stays
		deauthorized(service, "guid new");
		assertTrue(login(service, false, "secret1").isSuccess());
		List<Computer> computers = computers(service);
		assertTrue(self(computers).getGuid() != first.getGuid());
		assertTrue(guids(computers).contains(first.getGuid()));
	}

	@Test
	public void friendsByBackupCode() throws Exception {
		Service a = new Service(), b = new Service();
		assertTrue(login(a, true, "secret1").isSuccess());
		assertTrue(login(b, "bob@example.com", true, "secret2").isSuccess());
		Computer bob = self(computers(b));

		AddFriendResponseMessage unknown = ask(a, new AddFriendRequestMessage("NOSUCH"), AddFriendResponseMessage.class);
		assertTrue(unknown.isError(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE));
		AddFriendResponseMessage added = ask(a, new AddFriendRequestMessage(bob.getBackupCode()), AddFriendResponseMessage.class);
		assertTrue(added.getErrors().toString(), added.isSuccess());
		assertEquals(bob.getUserId(), added.getFriendUserId());

		// Bob's computer becomes a destination of Ann's; she gives him a nickname
		assertTrue(ask(a, new AddFriendDestinationRequestMessage(bob.getBackupCode()), AddFriendDestinationResponseMessage.class)
				.isSuccess());
		User nickname = new User();
		nickname.setUserId(bob.getUserId());
		nickname.setNickname("Bobby");
		assertTrue(ask(a, new SaveFriendMessage(bob.getUserId(), nickname, null, false), SaveFriendResponseMessage.class).isSuccess());
		assertTrue(login(a, false, "secret1").isSuccess());
		Computer seen = computer(computers(a), bob.getGuid());
		assertTrue(seen.isAvailableTarget() && !seen.isOwn());

		// a reset gives Bob a new code; the old one is no longer known
		assertTrue(ask(b, new ResetBackupCodeRequestMessage(), ResetBackupCodeResponseMessage.class).isSuccess());
		assertTrue(login(b, "bob@example.com", false, "secret2").isSuccess());
		assertFalse(bob.getBackupCode().equals(self(computers(b)).getBackupCode()));
		assertTrue(ask(a, new AddFriendRequestMessage(bob.getBackupCode()), AddFriendResponseMessage.class)
				.isError(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE));

		assertTrue(ask(a, new RemoveFriendMessage(bob.getUserId()), RemoveFriendResponseMessage.class).isSuccess());
		assertTrue(login(a, false, "secret1").isSuccess());
		assertFalse(guids(computers(a)).contains(bob.getGuid()));
	}

	/** Test Port of Settings → Network: the stand-in, as the discovery server, reaches the service on its own port. */
	@Test
	public void thePortTestFindsTheServicesPortReachable() throws Exception {
		Service service = new Service();
		assertTrue(login(service, true, "secret1").isSuccess());
		service.ui.sendMessage(new CommandMessage("startConnectionDiscovery"));
		ConnectionDiscoveryStatus status;
		do {
			status = service.next(ConnectionDiscoveryStatusMessage.class).getStatus();
		} while (status.isRunning() || !status.isTested());
		assertEquals(service.peerPort, status.getValidExternalPort());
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
		long guidA = self(computers(a)).getGuid(), guidB = self(computers(b)).getGuid();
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

	private static Computer self(List<Computer> computers) {
		for (Computer c : computers) {
			if (c.isSelf()) {
				return c;
			}
		}
		throw new AssertionError("no computer is the service itself: " + computers);
	}

	private static Computer computer(List<Computer> computers, long guid) {
		for (Computer c : computers) {
			if (c.getGuid() == guid) {
				return c;
			}
		}
		throw new AssertionError("no computer " + guid + ": " + computers);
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

}
