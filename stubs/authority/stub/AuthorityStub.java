/*
 * Stand-in for the authority (central) server the service logs in to; that server is not part of
 * this project. It listens on loopback over the project's own peer messaging as the authority peer
 * (guid 42, the placeholder the service's model gives its authority) and answers the CPC messages
 * the service sends: version check, auth rules, login/register (the user and computer the request
 * names), the user's computers handed to each of them on login, config stored and handed back.
 * It keeps its users, computers and configs in memory.
 * It grants no licence and no paid feature: a login carries no licence, and the archive password
 * request is refused.
 *
 * java -cp <classpath> authority.stub.AuthorityStub [port=4282]   (listens on 127.0.0.1)
 */
package authority.stub;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.ICPCMessage;
import com.ixlatra.common.AuthorizeRules;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorityStub implements IPeerAgent {

	/** The guid the service's model gives its authority until the authority tells it another. */
	public static final long GUID = 42L;

	/** The authority's own user, owner of the authority computer. */
	private static final int AUTHORITY_USER = 1;

	private static class Account {
		User user;
		String passwordHash;
		DataKey loginKey = new DataKey();
		DataKey dataKey;
		SecureDataKey secureDataKey;
		long authDate = System.currentTimeMillis();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Each username's salt, handed out with the rules, so its password hashes compare. */
	private final Map<String, byte[]> salts = new HashMap<String, byte[]>();
	private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
	/** The session each computer last logged in on. */
	private final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private final Map<Long, Long> configDates = new HashMap<Long, Long>();
	private final Map<Long, String> configs = new HashMap<Long, String>();
	private final PeerLocation location;
	private Peer peer;
	private int lastUserId = AUTHORITY_USER;

	public AuthorityStub(int port) {
		this.location = new PeerLocation(GUID, "127.0.0.1", port);
	}

	public static void main(String[] args) throws Exception {
		int port = 4282;
		for (String arg : args) {
			if (arg.startsWith("port=")) {
				port = Integer.parseInt(arg.substring(5));
			}
		}
		new AuthorityStub(port).start();
		System.out.println("Authority stand-in listening on 127.0.0.1:" + port);
	}

	public synchronized void start() throws Exception {
		// secured like the service's own peer provider
		MessageProviderOptions options = new MessageProviderOptions();
		options.name = "Authority";
		options.securityEnabled = true;
		options.securityProviderPK = true;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		options.keyPair = generator.generateKeyPair();
		peer = PeerFactory.getInstance().create(location, new MessageProvider(options));
		peer.addAgent(this);
		peer.listen();
	}

	public synchronized void stop() {
		if (peer != null) {
			PeerFactory.getInstance().closePeer(peer);
			peer = null;
		}
	}

	public void startUp(Session session) {
		session.setMessageReceiver(new MessageReceiverProxy(this), ICPCMessage.class);
	}

	public void tearDown(Session session) {
	}

	public void receiveMessage(IMessage msg) {
	}

	public void receiveMessage(CPCVersionMessage2 msg) throws Exception {
		// the same build on both sides: the service's version is ours, no patches
		msg.getSession().sendMessage(new CPCVersionResponseMessage2(CPVersion.getVersion()));
	}

	public void receiveMessage(CPCAuthRulesRequestMessage msg) {
		CPCAuthRulesResponseMessage response = new CPCAuthRulesResponseMessage();
		AuthorizeRules rules = new AuthorizeRules(false, false);
		rules.setHashPassword(true);
		synchronized (this) {
			if (msg.isLogin() && !accounts.containsKey(msg.getUsername())) {
				response.addError(CPErrors.Login.FAILED);
			}
			byte[] salt = salts.get(msg.getUsername());
			if (salt == null) {
				salt = new byte[8];
				new SecureRandom().nextBytes(salt);
				salts.put(msg.getUsername(), salt);
			}
			rules.setSalt(salt);
		}
		response.setRules(rules);
		msg.reply(response);
	}

	public void receiveMessage(CPCLoginMessage msg) {
		CPCLoginResponseMessage response = new CPCLoginResponseMessage();
		synchronized (this) {
			Account account = accounts.get(msg.getUsername());
			if (msg.isRegister()) {
				if (account != null) {
					response.addError(CPErrors.Login.DUPLICATE_ACCOUNT);
				} else {
					account = new Account();
					account.user = new User();
					account.user.setUserId(++lastUserId);
					account.user.setUsername(msg.getUsername());
					account.user.setEmail(msg.getUsername());
					account.user.setFirstName(msg.getFirstName());
					account.user.setLastName(msg.getLastName());
					account.passwordHash = msg.getPassword();
					account.dataKey = msg.getDataKey();
					account.secureDataKey = msg.getSecureDataKey();
					accounts.put(msg.getUsername(), account);
				}
			} else if (account == null) {
				response.addError(CPErrors.Login.FAILED);
			} else if (msg.getLoginKey() != null ? !msg.getLoginKey().equals(account.loginKey)
					: !account.passwordHash.equals(msg.getPassword())) {
				response.addError(CPErrors.Login.FAILED);
			}
			Computer known = computers.get(msg.getGuid());
			if (response.isSuccess() && known != null && known.getUserId() != account.user.getUserId()) {
				response.addError(CPErrors.Login.DUPLICATE_GUID);
			}
			if (response.isSuccess()) {
				Computer c = new Computer(msg.getGuid(), msg.getComputerName(), account.user.getUserId(), false, false, true, false,
						false, false);
				c.setAddress(msg.getAddress() + ":" + msg.getPort());
				c.setAvailableTarget(true); // the user's computers may back up to each other
				computers.put(msg.getGuid(), c);

				response.setUserId(account.user.getUserId());
				response.setLoginKey(account.loginKey);
				response.setBackupKeys(account.dataKey, account.secureDataKey);
				response.setPassword(account.passwordHash);
				response.setAuthDate(account.authDate);
				response.setConfigDate(configDates.get(msg.getGuid()));
				response.setConfigXml(configs.get(msg.getGuid()));
				response.setSocial(social(account.user, msg.getGuid()));
				sessions.put(msg.getGuid(), msg.getSession());
			}
			msg.reply(response);
			if (response.isSuccess()) {
				pushSocial(account.user, msg.getGuid());
			}
		}
	}

	public synchronized void receiveMessage(CPCStoreConfigMessage msg) {
		// a config never stored yet has no date: it gets the date it is stored at
		long date = msg.getConfigDate() != null ? msg.getConfigDate() : System.currentTimeMillis();
		configDates.put(msg.getRemoteGuid(), date);
		configs.put(msg.getRemoteGuid(), msg.getConfigXml());
		msg.reply(new CPCConfigResponseMessage(date));
	}

	public synchronized void receiveMessage(CPCGetConfigMessage msg) {
		Long date = configDates.get(msg.getRemoteGuid());
		CPCConfigResponseMessage response = date != null ? new CPCConfigResponseMessage(date, configs.get(msg.getRemoteGuid()))
				: new CPCConfigResponseMessage();
		msg.reply(response);
	}

	/** An archive password is a paid feature: refused. */
	public void receiveMessage(CPCSecurityKeyTypeRequestMessage msg) {
		CPCSecurityKeyTypeResponseMessage response = new CPCSecurityKeyTypeResponseMessage();
		response.addError(CPErrors.Login.PERMISSION_DENIED);
		msg.reply(response);
	}

	/** The user's computers, the one it goes to marked as itself, and this authority with its own user. */
	private CPCSocialNetworkChangedMessage social(User me, long myGuid) {
		List<User> users = new ArrayList<User>();
		List<Computer> list = new ArrayList<Computer>();
		User authorityUser = new User();
		authorityUser.setUserId(AUTHORITY_USER);
		authorityUser.setUsername("authority");
		users.add(authorityUser);
		users.add(me);
		for (Computer c : computers.values()) {
			if (c.getUserId() == me.getUserId()) {
				Computer copy = (Computer) c.clone();
				copy.setSelf(c.getGuid() == myGuid);
				list.add(copy);
			}
		}
		Computer authority = new Computer(GUID, "Authority", AUTHORITY_USER, false, true, false, false, false, false);
		authority.setAddress(location.getFullAddress());
		list.add(authority);
		return new CPCSocialNetworkChangedMessage(GUID, System.currentTimeMillis(), users, list, new ArrayList<Object>(), false);
	}

	/** Tells the user's other logged-in computers of the one that just logged in. */
	private void pushSocial(User user, long loggedIn) {
		for (Map.Entry<Long, Session> e : sessions.entrySet()) {
			Computer c = computers.get(e.getKey());
			if (e.getKey() != loggedIn && c.getUserId() == user.getUserId()) {
				try {
					e.getValue().sendMessage(social(user, e.getKey()));
				} catch (Exception ex) {
					System.out.println("Unable to send the social network to " + e.getKey() + ": " + ex);
				}
			}
		}
	}
}
