/*
 * Starts an AuthorityStub on a free local port before each test and stops it after every Client
 * peer has been closed. Each Client builds a secured peer, connects it to the stub and finishes
 * the version exchange in its constructor, before a test can call login. login then runs two
 * blocking requests in order: first the auth rules, whose salt shapes the password hash, then the
 * login itself. Version answers and social-network pushes queue in each Client's received queue
 * for the tests to poll.
 */
package authority.stub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.ComputerType;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.perm.PermissionUtils;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service's login to the authority stand-in over the peer layer, with a client joined as the
 * service's PeerController and Authorizer join it: a secured peer that connects to the authority,
 * sends its version, then asks for the auth rules and logs in through BlockingRequester. The
 * service's own login runs in ServiceLoginTest.
 */
public class AuthorityLoginTest {

	private AuthorityStub authority;
	private int port;
	/**
	 * Each Client adds itself here before connecting, so close() shuts its peer even when the
	 * connect or version assertions fail.
	 */
	private final List<Client> clients = new ArrayList<Client>();

	/** A computer's peer joined to the authority; the CPC messages reach it as CPCReceiver gets them. */
	public class Client implements IPeerAgent {
		final long guid;
		final Peer peer;
		final RemotePeer cpc;
		/**
		 * Only the typed receiveMessage overloads fill this; the constructor and the tests poll it
		 * with timeouts.
		 */
		final BlockingQueue<IMessage> received = new LinkedBlockingQueue<IMessage>();

		Client(long guid) throws Exception {
			this.guid = guid;
			MessageProviderOptions options = new MessageProviderOptions();
			options.name = "Peer" + guid;
			// With security enabled, the provider gets a fresh 2048-bit RSA key pair, so each
			// Client has its own keys.
			options.securityEnabled = true;
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			options.keyPair = generator.generateKeyPair();
			peer = PeerFactory.getInstance().create(new PeerLocation(guid, "127.0.0.1", 0), new MessageProvider(options));
			clients.add(this);
			peer.addAgent(this);
			// the authority computer as SocialNetworkModel makes it, pointed at the stand-in
			Computer authorityComputer = new Computer(AuthorityStub.GUID);
			authorityComputer.setAddress("127.0.0.1:" + port);
			authorityComputer.setCpc(true);
			cpc = peer.getPeerGroup().connectPeer(authorityComputer.getLocation(), authorityComputer.getPublicLocation());
			// Polls every 100 ms for up to 20 seconds; the assertion after the loop turns a
			// timeout into a clear failure.
			long end = System.currentTimeMillis() + 20000;
			while (!cpc.isConnected() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue("not connected to the authority", cpc.isConnected());
			// PeerController.onJoined
			cpc.sendMessage(new CPCVersionMessage2(CPVersion.getVersion()));
			// poll gives null after 10 seconds; null passes the cast, so assertNotNull reports the
			// missing answer.
			CPCVersionResponseMessage2 version = (CPCVersionResponseMessage2) received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no version answer", version);
			// The answer must carry an empty patch-file list.
			assertTrue(version.getPatchFiles().isEmpty());
		}

		public void startUp(Session session) {
			// Registers this agent, wrapped in a MessageReceiverProxy, as the session's receiver
			// for ICPCSourceMessage messages.
			session.setMessageReceiver(new MessageReceiverProxy(this), ICPCSourceMessage.class);
		}

		public void tearDown(Session session) {
		}

		/**
		 * This overload queues nothing; received is filled only by the two overloads below.
		 */
		public void receiveMessage(IMessage msg) {
		}

		public void receiveMessage(CPCVersionResponseMessage2 msg) {
			received.add(msg);
		}

		public void receiveMessage(CPCSocialNetworkChangedMessage msg) {
			received.add(msg);
		}

		CPCLoginResponseMessage login(boolean register, String username, String password) {
			// The rules are fetched first because the password hash below uses their salt; each
			// request waits at most 10000 ms.
			BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> rulesRequester = new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(
					cpc, new CPCAuthRulesRequestMessage(!register, username, null)).setWaitTime(10000);
			CPCAuthRulesResponseMessage rulesResponse = rulesRequester.sendAndBlock();
			assertTrue("no auth rules", rulesResponse != null && rulesResponse.isSuccess());
			AuthorizeRules rules = rulesResponse.getRules();
			// Authorizer.getAuthorizePassword
			String hash = rules.getSalt() != null ? StringHasher.C42.hash(password, rules.getSalt()) : StringHasher.C42.hash(password);
			// A new DataKey for every login; its secure form is built from the plain password, and
			// its checksum is sent with it.
			DataKey dataKey = new DataKey();
			CPCLoginMessage request = new CPCLoginMessage(username, hash, guid, "CPD", register, "A", "B", null, "box" + guid,
					"127.0.0.1", 4242, OrgType.BUSINESS, ComputerType.COMPUTER, dataKey, SecureDataKey.create(dataKey, password),
					dataKey.getChecksum(), "1", null, 0L);
			BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(
					cpc, request).setWaitTime(10000);
			CPCLoginResponseMessage response = requester.sendAndBlock();
			// A null response means no answer came within the 10-second wait.
			assertNotNull("no login answer", response);
			return response;
		}
	}

	@Before
	public void start() throws Exception {
		// as CPService.start resolves licence permissions
		PermissionUtils.init(C42PermissionBackup.Backup.class);
		// Binding port 0 lets the system pick a free port; the socket closes before the stub binds
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		authority = new AuthorityStub(port);
		authority.start();
	}

	@After
	public void close() {
		// Every client peer is closed before the stub stops.
		for (Client c : clients) {
			PeerFactory.getInstance().closePeer(c.peer);
		}
		authority.stop();
	}

	/**
	 * True when any computer matches all three: guid, self flag and user id.
	 */
	private static boolean has(Collection<Computer> computers, long guid, boolean self, int userId) {
		for (Computer c : computers) {
			if (c.getGuid() == guid && c.isSelf() == self && c.getUserId() == userId) {
				return true;
			}
		}
		return false;
	}

	/** Two computers of one user see each other: the second login reaches the first one too. */
	@Test
	public void aSecondComputerOfTheUserIsHandedToTheFirst() throws Exception {
		Client first = new Client(1001L);
		Client second = new Client(1002L);
		// The first client registers the account; its user id is the one both computers must
		// carry.
		int userId = first.login(true, "cid@example.com", "secret1").getUserId();
		CPCLoginResponseMessage msg = second.login(false, "cid@example.com", "secret1");
		assertNull("the stand-in grants no licence", msg.getLicense());
		// The second's login answer lists the first computer, not marked self, under the same
		// user.
		assertTrue(has(msg.getSocial().getComputers(), 1001L, false, userId));
		// The constructor already took the version answer from received, so the next message
		// expected is the push.
		IMessage pushed = first.received.poll(10, TimeUnit.SECONDS);
		assertTrue("no social network pushed: " + pushed, pushed instanceof CPCSocialNetworkChangedMessage);
		Collection<Computer> computers = ((CPCSocialNetworkChangedMessage) pushed).getComputers();
		assertTrue(has(computers, 1002L, false, userId));
		assertTrue(has(computers, 1001L, true, userId));
	}

	/** A request whose thread is interrupted (a cancel) gives no answer and leaves the interrupt set. */
	@Test
	public void anInterruptedRequestKeepsTheInterrupt() throws Exception {
		Client client = new Client(1003L);
		// The interrupt is set before sendAndBlock, which uses its default wait time here.
		Thread.currentThread().interrupt();
		CPCAuthRulesResponseMessage response = new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(
				client.cpc, new CPCAuthRulesRequestMessage(false, "dan@example.com", null)).sendAndBlock();
		// Thread.interrupted() checks and clears the flag, so the interrupt does not carry into
		// the @After method.
		assertTrue("the interrupt was lost", Thread.interrupted());
		assertNull(response);
	}
}
