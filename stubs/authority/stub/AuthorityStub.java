/*
 * Stand-in for the authority (central) server the service logs in to; that server is not part of
 * this project. It listens on loopback over the project's own peer messaging as the authority peer
 * (guid 42, the placeholder the service's model gives its authority) and answers the CPC messages
 * the service sends: version check, auth rules, login/register (the user and computer the request
 * names), the user's computers handed to each of them on login, config stored and handed back,
 * deauthorize and a new guid (given at the computer's next login), password change, account
 * details, friends added by backup code (as friends or destinations), saved and removed, backup
 * code reset, web login key, computer usages (none recorded), computer names, Twitter setup,
 * local-folder (child) computers, networks between known computers and invites; log copies (send.log)
 * are received into logs/<guid>/ of its working folder; the program's ConnectionDiscoveryServer on its peer answers
 * port tests as the discovery server; notifications and tweets are only printed. Each change goes out as the social network to the computers it concerns.
 * It keeps its users, computers and configs in memory.
 * It grants no licence and no paid feature: a login carries no licence, a licence key is refused,
 * and the archive password request is refused.
 *
 * java -cp <classpath> authority.stub.AuthorityStub [port=4282] [logs=logs]   (listens on 127.0.0.1)
 */
package authority.stub;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.IUser;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationResponseMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendRequestMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCInviteMessage;
import com.ixlatra.common.cpc.message.CPCInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCSendNotificationRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteRequestMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesRequestMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesResponseMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.common.cpc.message.ICPCLogCopyMessage;
import com.ixlatra.common.cpc.message.ICPCMessage;
import com.ixlatra.common.net.ConnectionDiscoveryServer;
import com.ixlatra.common.AuthorizeRules;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthorityStub implements IPeerAgent, CPCLogCopier.CPCLogCopierDone {

	/** The guid the service's model gives its authority until the authority tells it another. */
	public static final long GUID = IComputer.INITIAL_CPC_DEST_GUID;

	/** The authority's own user, owner of the authority computer. */
	private static final int AUTHORITY_USER = 1;

	private static class Account {
		User user;
		String passwordHash;
		DataKey loginKey = new DataKey();
		DataKey dataKey;
		SecureDataKey secureDataKey;
		long authDate = System.currentTimeMillis();
		/** This user's friends by user id, as this user sees them: nickname, space offered to them. */
		final Map<Integer, User> friends = new HashMap<Integer, User>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Each username's salt, handed out with the rules, so its password hashes compare. */
	private final Map<String, byte[]> salts = new HashMap<String, byte[]>();
	private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
	/** The session each computer last logged in on. */
	private final Map<Long, Session> sessions = new HashMap<Long, Session>();
	/** The guid a computer asked for (guid command), given to it at its next login. */
	private final Map<Long, Long> newGuids = new HashMap<Long, Long>();
	private final Map<Long, Long> configDates = new HashMap<Long, Long>();
	private final Map<Long, String> configs = new HashMap<Long, String>();
	private final SecureRandom random = new SecureRandom();
	private final PeerLocation location;
	private Peer peer;
	private ConnectionDiscoveryServer discovery;
	private int lastUserId = AUTHORITY_USER;

	private final CPCLogCopier logCopier;

	public AuthorityStub(int port) {
		this(port, new File("logs"));
	}

	public AuthorityStub(int port, File logsDir) {
		this.location = new PeerLocation(GUID, "127.0.0.1", port);
		this.logCopier = new CPCLogCopier(logsDir.getPath(), this);
	}

	public static void main(String[] args) throws Exception {
		int port = CPConstant.ServerPorts.ALTERNATE_PUBLIC_SERVER_PORT;
		File logsDir = new File("logs");
		for (String arg : args) {
			if (arg.startsWith("port=")) {
				port = Integer.parseInt(arg.substring(5));
			} else if (arg.startsWith("logs=")) {
				logsDir = new File(arg.substring(5));
			}
		}
		new AuthorityStub(port, logsDir).start();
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
		// the authority is also the discovery server that answers the services' port tests; unsecured, as its
		// DH-only mode never meets the services' listeners, which open with the public-key handshake
		discovery = new ConnectionDiscoveryServer(peer, false);
		discovery.start();
		peer.addAgent(discovery);
		peer.listen();
	}

	public synchronized void stop() {
		if (peer != null) {
			discovery.stop();
			PeerFactory.getInstance().closePeer(peer);
			peer = null;
		}
	}

	public void startUp(Session session) {
		session.setMessageReceiver(new MessageReceiverProxy(this), ICPCMessage.class);
		session.setMessageReceiver(new MessageReceiverProxy(this), ICPCLogCopyMessage.class);
	}

	public void receiveMessage(CPCLogCopyMessage msg) {
		logCopier.receiveMessage(msg);
	}

	public void receiveMessage(CPCLogCopyDoneMessage msg) {
		logCopier.receiveMessage(msg);
	}

	public void handleLogCopierDone(String filename, long guid, Long ticket) {
		System.out.println("Log of computer " + guid + " received: " + filename);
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
					// kept only once the computer is known to be free
					account = new Account();
					account.user = new User();
					account.user.setUsername(msg.getUsername());
					account.user.setEmail(msg.getUsername());
					account.user.setFirstName(msg.getFirstName());
					account.user.setLastName(msg.getLastName());
					// what a consumer account may do: back up to its other computers and to local folders
					account.user.setAutoOfferSelf(true);
					account.user.setAllowLocalFolders(true);
					account.passwordHash = msg.getPassword();
					account.dataKey = msg.getDataKey();
					account.secureDataKey = msg.getSecureDataKey();
				}
			} else if (account == null) {
				response.addError(CPErrors.Login.FAILED);
			} else if (msg.getLoginKey() != null ? !msg.getLoginKey().equals(account.loginKey)
					: !account.passwordHash.equals(msg.getPassword())) {
				response.addError(CPErrors.Login.FAILED);
			}
			Long newGuid = newGuids.get(msg.getGuid());
			long guid = newGuid != null ? newGuid : msg.getGuid();
			Computer c = computers.get(guid);
			if (response.isSuccess() && c != null && c.getUserId() != account.user.getUserId()) {
				response.addError(CPErrors.Login.DUPLICATE_GUID);
			}
			if (response.isSuccess()) {
				if (account.user.getUserId() == 0) {
					account.user.setUserId(++lastUserId);
					accounts.put(msg.getUsername(), account);
				}
				newGuids.remove(msg.getGuid());
				if (c == null) {
					c = new Computer(guid, msg.getComputerName(), account.user.getUserId(), false, false, true, false, false, false);
					c.setAvailableTarget(true); // the user's computers may back up to each other
					c.setBackupCode(newBackupCode());
					computers.put(guid, c);
				}
				c.setAddress(msg.getAddress() + ":" + msg.getPort());

				response.setNewGuid(newGuid);
				response.setUserId(account.user.getUserId());
				response.setLoginKey(account.loginKey);
				response.setBackupKeys(account.dataKey, account.secureDataKey);
				response.setPassword(account.passwordHash);
				response.setAuthDate(account.authDate);
				response.setConfigDate(configDates.get(guid));
				response.setConfigXml(configs.get(guid));
				response.setSocial(social(account, guid));
				sessions.put(guid, msg.getSession());
			}
			msg.reply(response);
			if (response.isSuccess()) {
				pushSocial(account, guid);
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

	/**
	 * The computer leaves the account (on a new guid only if asked to deactivate it, the new guid
	 * then comes with its next login) and is told it is deauthorized.
	 */
	public synchronized void receiveMessage(CPCDeauthorizeRequestMessage msg) {
		CPCDeauthorizeResponseMessage response = new CPCDeauthorizeResponseMessage();
		Account account = sender(msg, response);
		msg.reply(response);
		if (account == null) {
			return;
		}
		long guid = msg.getRemoteGuid();
		if (msg.getNewGuid() != null) {
			// the installation keeps its settings under the new guid
			newGuids.put(guid, msg.getNewGuid());
			if (!configDates.containsKey(msg.getNewGuid()) && configDates.containsKey(guid)) {
				configDates.put(msg.getNewGuid(), configDates.get(guid));
				configs.put(msg.getNewGuid(), configs.get(guid));
			}
		}
		if (msg.getNewGuid() == null || msg.isDeactivate()) {
			for (Iterator<Computer> i = computers.values().iterator(); i.hasNext();) {
				Computer c = i.next();
				if (c.getGuid() == guid || Long.valueOf(guid).equals(c.getParentGuid())) {
					i.remove();
				}
			}
		}
		send(sessions.remove(guid), new CPCDeauthorizeComputerMessage());
		pushSocial(account, guid);
	}

	/** The old password hash must match; the new one and the data key it secures are kept. */
	public synchronized void receiveMessage(CPCChangePasswordMessage msg) {
		CPCChangePasswordResponseMessage response = new CPCChangePasswordResponseMessage();
		Account account = sender(msg, response);
		if (account != null && !account.passwordHash.equals(msg.getCurrentPassword())) {
			response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
		} else if (account != null) {
			account.passwordHash = msg.getNewPassword();
			account.secureDataKey = msg.getBackupKey2();
			salts.put(account.user.getUsername(), StringHasher.C42.getSalt(msg.getNewPassword()));
		}
		msg.reply(response);
	}

	/** Name, username and email are kept; a licence key is refused. */
	public synchronized void receiveMessage(CPCAccountMessage msg) {
		CPCAccountResponseMessage response = new CPCAccountResponseMessage();
		Account account = sender(msg, response);
		User user = msg.getUser();
		if (account != null && LangUtils.hasValue(msg.getLicenseKey())) {
			response.addError(CPErrors.LicenseActivation.LICENSE_DOES_NOT_EXIST);
		} else if (account != null && user != null) {
			String username = user.getUsername();
			if (LangUtils.hasValue(username) && !username.equals(account.user.getUsername())) {
				if (accounts.containsKey(username)) {
					response.addError(CPErrors.Login.DUPLICATE_ACCOUNT);
				} else {
					accounts.put(username, accounts.remove(account.user.getUsername()));
					salts.put(username, salts.remove(account.user.getUsername()));
					account.user.setUsername(username);
				}
			}
			if (response.isSuccess()) {
				account.user.setFirstName(user.getFirstName());
				account.user.setLastName(user.getLastName());
				account.user.setEmail(user.getEmail());
			}
		}
		if (account != null) {
			response.setComputerCount(userComputers(account).size());
		}
		msg.reply(response);
		pushSocial(account);
		for (Account friend : friends(account)) {
			pushSocial(friend);
		}
	}

	/** Notifications go out by email or Twitter, which this stand-in has not: printed. */
	public synchronized void receiveMessage(CPCSendNotificationRequestMessage msg) {
		Computer c = computers.get(msg.getRemoteGuid());
		System.out.println("Notification " + msg.getNotification() + " by " + msg.getDeliveryMethod() + " for computer "
				+ msg.getRemoteGuid() + (c != null ? " of user " + c.getUserId() : "") + ": " + msg.getParams());
	}

	/** Tweets are printed. */
	public void receiveMessage(CPCTwitterRequestMessage msg) {
		System.out.println("Tweet from computer " + msg.getRemoteGuid() + ": status=" + msg.getStatusMessage() + ", followers="
				+ msg.getFollowersMessage());
	}

	/** The user who owns the backup code becomes a friend. */
	public synchronized void receiveMessage(CPCAddFriendRequestMessage msg) {
		CPCAddFriendResponseMessage response = new CPCAddFriendResponseMessage();
		Account friend = befriend(msg, msg.getFriendOfferCode(), false, response);
		if (friend != null) {
			response.setFriendUserId(friend.user.getUserId());
		}
		msg.reply(response);
	}

	/** The user who owns the backup code becomes a friend who offers this user space. */
	public synchronized void receiveMessage(CPCAddFriendDestinationRequestMessage msg) {
		CPCAddFriendDestinationResponseMessage response = new CPCAddFriendDestinationResponseMessage();
		befriend(msg, msg.getFriendOfferCode(), true, response);
		msg.reply(response);
	}

	/** This user's view of a friend: nickname and the space offered to them. */
	public synchronized void receiveMessage(CPCSaveFriendMessage msg) {
		CPCSaveFriendResponseMessage response = new CPCSaveFriendResponseMessage();
		Account account = sender(msg, response);
		User view = account != null && msg.getUser() != null ? account.friends.get(msg.getUser().getUserId()) : null;
		if (account != null && view == null) {
			response.addError(CPErrors.Global.PERMISSION_DENIED);
		} else if (view != null) {
			view.setNickname(msg.getUser().getNickname());
			view.setOffered(msg.getUser().isOffered());
			view.setOfferedBytes(msg.getUser().getOfferedBytes());
			pushSocial(account);
			pushSocial(account(view.getUserId()));
		}
		msg.reply(response);
	}

	public synchronized void receiveMessage(CPCRemoveFriendMessage msg) {
		CPCRemoveFriendResponseMessage response = new CPCRemoveFriendResponseMessage();
		Account account = sender(msg, response);
		if (account != null && account.friends.remove(msg.getUserId()) != null) {
			Account friend = account(msg.getUserId());
			friend.friends.remove(account.user.getUserId());
			pushSocial(account);
			pushSocial(friend);
		}
		msg.reply(response);
	}

	/** The computer gets a new backup code. */
	public synchronized void receiveMessage(CPCResetBackupCodeRequestMessage msg) {
		CPCResetBackupCodeResponseMessage response = new CPCResetBackupCodeResponseMessage();
		Account account = sender(msg, response);
		if (account != null) {
			computers.get(msg.getRemoteGuid()).setBackupCode(newBackupCode());
		}
		msg.reply(response);
		pushSocial(account);
	}

	/** A one-time key the website would take instead of the password. */
	public synchronized void receiveMessage(CPCWebLoginKeyRequestMessage msg) {
		CPCWebLoginKeyResponseMessage response = new CPCWebLoginKeyResponseMessage();
		if (sender(msg, response) != null) {
			response.setKey(Long.toHexString(random.nextLong()));
		}
		msg.reply(response);
	}

	/** No computer reports its usage to this stand-in: none. */
	public synchronized void receiveMessage(CPCUserComputerUsagesRequestMessage msg) {
		CPCUserComputerUsagesResponseMessage response = new CPCUserComputerUsagesResponseMessage();
		sender(msg, response);
		msg.reply(response);
	}

	/** One of the user's computers takes the name given. */
	public synchronized void receiveMessage(CPCSaveComputerMessage msg) {
		CPCSaveComputerResponseMessage response = new CPCSaveComputerResponseMessage();
		Account account = sender(msg, response);
		Computer c = msg.getComputer() != null ? computers.get(msg.getComputer().getGuid()) : null;
		if (account != null && (c == null || c.getUserId() != account.user.getUserId())) {
			response.addError(CPErrors.Global.PERMISSION_DENIED);
		} else if (account != null) {
			c.setName(msg.getComputer().getName());
		}
		msg.reply(response);
		pushSocial(account);
	}

	/** The user's Twitter screen name is kept; the tokens are for Twitter itself. */
	public synchronized void receiveMessage(CPCSetupTwitterRequestMessage msg) {
		CPCSetupTwitterResponseMessage response = new CPCSetupTwitterResponseMessage();
		Account account = sender(msg, response);
		if (account != null) {
			account.user.getProperties().setProperty(IUser.Property.TWITTER, Boolean.TRUE.toString());
			account.user.getProperties().setProperty(IUser.Property.TWITTER_SCREEN_NAME, msg.getScreenName());
		}
		msg.reply(response);
		pushSocial(account);
	}

	/** A local folder of the computer becomes its child computer, a destination of it. */
	public synchronized void receiveMessage(CPCSaveChildComputerMessage msg) {
		CPCSaveChildComputerResponseMessage response = new CPCSaveChildComputerResponseMessage();
		Account account = sender(msg, response);
		Computer known = computers.get(msg.getChildGuid());
		if (account != null && known != null && !Long.valueOf(msg.getRemoteGuid()).equals(known.getParentGuid())) {
			response.addError(CPErrors.Login.DUPLICATE_GUID);
		} else if (account != null) {
			Computer child = new Computer(msg.getChildGuid(), msg.getName(), account.user.getUserId(), false, false, true, false,
					false, false);
			child.setParentGuid(msg.getRemoteGuid());
			child.setAvailableTarget(true);
			computers.put(child.getGuid(), child);
		}
		msg.reply(response);
		pushSocial(account);
	}

	/** A backup between two computers this user sees: both must be known. */
	public synchronized void receiveMessage(CPCEstablishNetworkRequestMessage msg) {
		CPCEstablishNetworkResponseMessage response = new CPCEstablishNetworkResponseMessage();
		Account account = sender(msg, response);
		if (account != null && !(sees(account, computers.get(msg.getSrcGuid())) && sees(account, computers.get(msg.getDstGuid())))) {
			response.addError(CPErrors.Global.PERMISSION_DENIED);
		}
		msg.reply(response);
	}

	/** Asks the target computer to connect to the sender's address at the port given. */
	public synchronized void receiveMessage(CPCInviteRequestMessage msg) throws Exception {
		Account account = sender(msg, null);
		if (account != null && sees(account, computers.get(msg.getTargetGuid()))) {
			Computer source = computers.get(msg.getRemoteGuid());
			send(sessions.get(msg.getTargetGuid()),
					new CPCInviteMessage(source.getGuid(), Inet4Address.getAddress(source.getAddress()), msg.getPort()));
		}
	}

	/** Asks the target computer to test its connections again. */
	public synchronized void receiveMessage(CPCSpecialInviteRequestMessage msg) {
		Account account = sender(msg, null);
		if (account != null && sees(account, computers.get(msg.getTargetGuid()))) {
			send(sessions.get(msg.getTargetGuid()), new CPCSpecialInviteMessage(msg.getRemoteGuid()));
		}
	}

	/** The account of the computer that sent the message, if it logged in on its session; else LOGIN_REQUIRED. */
	private Account sender(IPeerMessage msg, CPCResponseMessage response) {
		Computer c = computers.get(msg.getRemoteGuid());
		if (c != null && sessions.get(c.getGuid()) == ((IMessage) msg).getSession()) {
			return account(c.getUserId());
		}
		if (response != null) {
			response.addError(CPErrors.Global.LOGIN_REQUIRED);
		}
		return null;
	}

	private Account account(int userId) {
		for (Account a : accounts.values()) {
			if (a.user.getUserId() == userId) {
				return a;
			}
		}
		return null;
	}

	/** The user's computers and those of the user's friends. */
	private static boolean sees(Account account, Computer c) {
		return c != null && (c.getUserId() == account.user.getUserId() || account.friends.containsKey(c.getUserId()));
	}

	private List<Account> friends(Account account) {
		List<Account> friends = new ArrayList<Account>();
		if (account != null) {
			for (int userId : account.friends.keySet()) {
				friends.add(account(userId));
			}
		}
		return friends;
	}

	private List<Computer> userComputers(Account account) {
		List<Computer> list = new ArrayList<Computer>();
		for (Computer c : computers.values()) {
			if (c.getUserId() == account.user.getUserId()) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * The sender and the owner of the backup code become friends, the owner offering the sender space
	 * if asked; the owner's account, or null with the error.
	 */
	private Account befriend(IPeerMessage msg, String code, boolean offered, CPCResponseMessage response) {
		Account account = sender(msg, response);
		if (account == null) {
			return null;
		}
		Account friend = null;
		for (Computer c : computers.values()) {
			if (LangUtils.hasValue(code) && code.equalsIgnoreCase(c.getBackupCode())) {
				friend = account(c.getUserId());
			}
		}
		if (friend == null || friend == account) {
			response.addError(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE);
			return null;
		}
		for (Account[] pair : new Account[][] { { account, friend }, { friend, account } }) {
			if (!pair[0].friends.containsKey(pair[1].user.getUserId())) {
				User view = new User();
				view.setUserId(pair[1].user.getUserId());
				pair[0].friends.put(view.getUserId(), view);
			}
		}
		if (offered) {
			friend.friends.get(account.user.getUserId()).setOffered(true);
		}
		pushSocial(account);
		pushSocial(friend);
		return friend;
	}

	private String newBackupCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append(letters.charAt(random.nextInt(letters.length())));
		}
		return code.toString();
	}

	/**
	 * The network as the computer sees it: the user, the user's computers (it marked as itself, the
	 * children of it alone), the user's friends with their computers, and this authority with its
	 * own user.
	 */
	private CPCSocialNetworkChangedMessage social(Account me, long myGuid) {
		List<User> users = new ArrayList<User>();
		List<Computer> list = new ArrayList<Computer>();
		User authorityUser = new User();
		authorityUser.setUserId(AUTHORITY_USER);
		authorityUser.setUsername("authority");
		users.add(authorityUser);
		users.add(me.user);
		for (User view : me.friends.values()) {
			User friend = (User) account(view.getUserId()).user.clone();
			friend.setFriendshipStatus(IUser.FriendshipStatus.ACCEPTED);
			friend.setNickname(view.getNickname());
			friend.setOffered(view.isOffered());
			friend.setOfferedBytes(view.getOfferedBytes());
			users.add(friend);
		}
		for (Computer c : computers.values()) {
			if (c.isChild() ? c.getParentGuid() == myGuid : sees(me, c)) {
				Computer copy = (Computer) c.clone();
				copy.setSelf(c.getGuid() == myGuid);
				if (c.getUserId() != me.user.getUserId()) {
					// a friend's computer: a destination if the friend offers space, a source if offered space
					Account friend = account(c.getUserId());
					copy.setOwn(false);
					copy.setBackupCode(null);
					copy.setAvailableTarget(friend.friends.get(me.user.getUserId()).isOffered());
					copy.setSource(me.friends.get(c.getUserId()).isOffered());
				}
				list.add(copy);
			}
		}
		Computer authority = new Computer(GUID, "Authority", AUTHORITY_USER, false, true, false, false, false, false);
		authority.setAddress(location.getFullAddress());
		list.add(authority);
		return new CPCSocialNetworkChangedMessage(GUID, System.currentTimeMillis(), users, list, new ArrayList<Object>(), true);
	}

	/** Tells each logged-in computer of the user, but the one given, the user's network as it is now. */
	private void pushSocial(Account account, long except) {
		if (account == null) {
			return;
		}
		for (Map.Entry<Long, Session> e : sessions.entrySet()) {
			Computer c = computers.get(e.getKey());
			if (e.getKey() != except && c != null && c.getUserId() == account.user.getUserId()) {
				send(e.getValue(), social(account, e.getKey()));
			}
		}
	}

	private void pushSocial(Account account) {
		pushSocial(account, 0L);
	}

	private static void send(Session session, IMessage msg) {
		if (session == null) {
			return;
		}
		try {
			session.sendMessage(msg);
		} catch (Exception ex) {
			System.out.println("Unable to send " + msg.getClass().getSimpleName() + ": " + ex);
		}
	}
}
