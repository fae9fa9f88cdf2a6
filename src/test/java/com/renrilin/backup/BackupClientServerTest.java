package com.renrilin.backup;

import static com.renrilin.net.LoopbackPorts.freePort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.backup.BackupComputer;
import com.renrilin.auth.License;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.maintenance.DefaultArchiveMaintenanceManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.perm.PermissionUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backups joined as the service's BackupController joins the engine: each computer a BackupManager
 * set up with its computers, the backup client and the backup server connected over a loopback peer
 * session, the backup set scanned and backed up; then a restore into another folder.
 */
public class BackupClientServerTest {

	private static final long CLIENT = 1001L, SERVER = 2002L, FOLDER = 3003L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What BackupController adds to the engine, reduced to the answers a quiet computer gives. */
	public static class Controller extends BackupManager {
		volatile CountDownLatch backupCompleted = new CountDownLatch(1);
		volatile CountDownLatch restoreStopped = new CountDownLatch(1);
		final CountDownLatch dataKeyRefused = new CountDownLatch(1);
		volatile CountDownLatch maintained = new CountDownLatch(1);
		volatile CountDownLatch validated = new CountDownLatch(1);

		Controller(IBackupIdentity self, BackupConfig config) {
			super(new BackupManagerContext(null, self, config, new DefaultArchiveMaintenanceManager(), new VolumeWatcher()));
		}

		@Override
		public DataKey getDataKey(BackupEntity backupEntity, DataKeyInfo dataKeyInfo) {
			DataKey key = (backupEntity instanceof BackupClient || backupEntity.isSameOwner()) ? getDataKey() : null;
			return key != null ? key : super.getDataKey(backupEntity, dataKeyInfo);
		}

		@Override
		public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
			return new BackupSourceIdentityProperties("user", "user@example.com", "org", 1, 0, "password", getSelf().getGuid(),
					targetGuid, SecurityKeyType.AccountPassword, getDataKey().getChecksum(), null);
		}

		public boolean isHostedDestination() {
			return false;
		}

		public boolean isSystemPaused() {
			return false;
		}

		public boolean isSystemBusy() {
			return false;
		}

		public boolean isBatteryBlocked() {
			return false;
		}

		public void watcherUnavailable() {
		}

		public long calculateNextBackupTimestamp(Long backupSetId, boolean hostedDestination) {
			return System.currentTimeMillis();
		}

		@Override
		public void handleEvent(BackupStoppedEvent event) {
			super.handleEvent(event);
			if (event.isCompleted() && event.getBackupEntity().isBackupClient()) {
				backupCompleted.countDown();
			}
		}

		@Override
		public void handleEvent(ArchiveMaintenanceEvent event) {
			super.handleEvent(event);
			// a queued job reports running=false too: only the end of a completed run counts
			if (event.getStats() != null && !event.getStats().isRunning() && event.getStats().isReductionCompleted()) {
				maintained.countDown();
			}
		}

		@Override
		public void handleEvent(ManifestValidationDoneEvent event) {
			super.handleEvent(event);
			validated.countDown();
		}

		public void handleEvent(DataKeyChecksumFailedEvent event) {
			dataKeyRefused.countDown();
		}

		@Override
		public void handleEvent(RestoreStoppedEvent event) {
			super.handleEvent(event);
			if (event.getBackupEntity().isBackupClient()) {
				restoreStopped.countDown();
			}
		}
	}

	/** One end of a peer session. */
	static class Peer implements ISessionListener {
		final CountDownLatch ready = new CountDownLatch(1);
		volatile Session session;

		public void sessionCreated(Session s) {
		}

		public void sessionReady(Session s) {
			session = s;
			ready.countDown();
		}

		public void sessionEnded(Session s) {
		}
	}

	private static BackupComputer computer(long guid, boolean self, boolean source, boolean target) {
		return new BackupComputer(new Computer(guid, "c" + guid, 1, self, false, true, source, target, true));
	}

	private static BackupConfig config(File home) {
		// as ServiceConfig.load sets them up
		BackupConfig config = new BackupConfig();
		File archives = new File(home, "backupArchives"), cache = new File(home, "cache");
		archives.mkdirs();
		cache.mkdirs();
		config.manifestPath.setValue(archives.getPath());
		config.cachePath.setValue(cache.getPath());
		return config;
	}

	private File src;
	private byte[] big;
	private final DataKey dataKey = new DataKey();
	private License license;

	@Before
	public void makeFolder() throws Exception {
		src = tmp.newFolder("src");
		big = new byte[300 * 1024];
		new Random(7).nextBytes(big);
		Files.write(new File(src, "a.txt").toPath(), "hello backup\n".getBytes("UTF-8"));
		Files.write(new File(src, "b.bin").toPath(), big);
		new File(src, "sub").mkdir();
		Files.write(new File(src, "sub/c.bin").toPath(), big);

		// as CPService.start registers the permissions and the backup rules
		PermissionUtils.init(C42PermissionBackup.Backup.class);
		BackupRuleFactory.initialize(new BackupConfig().noCompressionPatterns.getValue());
		license = new License(C42PermissionBackup.Backup.BACKUP);
	}

	/** A client computer with one backup set, the source folder, to the destination. */
	private Controller client(String home, long destination, Collection<IBackupIdentity> sources, IBackupIdentity target, DataKey key)
			throws Exception {
		BackupConfig config = config(tmp.newFolder(home));
		BackupSetConfig set = config.backupSets.getHighestPriorityBackupSet(); // the default set a new config holds
		set.backupPaths.pathSet.addPath(new Path(src));
		set.destinations.add(new DestinationConfig(destination));
		// backup always runs (the default), whatever the hours of its window: these leave out now
		LocalTime away = LocalTime.now().plusHours(12);
		set.backupRunWindow.getValue().setStartTimeOfDay(away.format(DateTimeFormatter.ofPattern("HH:mm")));
		set.backupRunWindow.getValue().setEndTimeOfDay(away.plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm")));
		Controller client = new Controller(computer(CLIENT, true, false, false), config);
		client.setUp(license, sources, Collections.singletonList(target), client, key);
		return client;
	}

	/** The destination computer: it knows the client as a source. */
	private Controller server() throws Exception {
		Controller server = new Controller(computer(SERVER, true, false, false), config(tmp.newFolder("server")));
		server.setUp(license, Collections.<IBackupIdentity> singletonList(computer(CLIENT, false, true, false)),
				Collections.<IBackupIdentity> emptyList(), server, null);
		server.start();
		return server;
	}

	/**
	 * A peer session over loopback, as the peer layer opens it: [client end, destination end].
	 */
	private static Session[] connect(MessageProvider clientPeer, MessageProvider serverPeer) throws Exception {
		Location location = new Location("127.0.0.1", freePort());
		Peer serverSide = new Peer();
		Peer clientSide = new Peer();
		serverPeer.openLocalSession(serverSide, location);
		clientPeer.openRemoteSession(clientSide, location);
		assertTrue(clientSide.ready.await(20, TimeUnit.SECONDS));
		assertTrue(serverSide.ready.await(20, TimeUnit.SECONDS));
		return new Session[] { clientSide.session, serverSide.session };
	}

	/**
	 * BackupController.connectClient, then the destination's connectSource, then the client's
	 * authorizeClient on the TargetBackupConnectedMessage2; the schedule starts the client.
	 */
	private static void backUp(Controller client, Controller server, long targetGuid, Session[] sessions) throws Exception {
		client.connectClient(CLIENT, targetGuid, sessions[0]);
		assertTrue(server.connectServer(CLIENT, targetGuid, sessions[1]));
		server.authorizeServer(CLIENT, targetGuid);
		client.authorizeClient(CLIENT, targetGuid);
		client.start();
	}

	/** Restores the folder into another one, queued as BackupController.queueRestore does. */
	private void restoreAndCompare(Controller client, long targetGuid) throws Exception {
		File dest = tmp.newFolder("restored");
		RestoreJob job = new RestoreJob(1, CLIENT, targetGuid);
		PathSet pathSet = new PathSet();
		pathSet.addPath(new Path(src));
		job.addRestoreGroup(pathSet, System.currentTimeMillis());
		job.setRestorePath(dest.getPath());
		job.setDataKey(dataKey);
		// on each RestoreStoppedEvent BackupController.queueRestore hands on the job again until it completes
		long end = System.currentTimeMillis() + 30000;
		do {
			client.restoreStopped = new CountDownLatch(1);
			client.getBackupClient(targetGuid).setRestoreJob(job);
			client.wakeupSelector(WakeupCode.QueueRestore);
			assertTrue("restore did not stop", client.restoreStopped.await(20, TimeUnit.SECONDS));
		} while (!job.isCompleted() && job.isAvailable(null) && System.currentTimeMillis() < end);
		assertTrue("restore not completed: " + job, job.isCompleted());
		assertArrayEquals(big, Files.readAllBytes(new File(dest, "src/b.bin").toPath()));
		assertArrayEquals(big, Files.readAllBytes(new File(dest, "src/sub/c.bin").toPath()));
		assertArrayEquals("hello backup\n".getBytes("UTF-8"), Files.readAllBytes(new File(dest, "src/a.txt").toPath()));
	}

	@Test
	public void backsUpToAnotherComputerAndRestoresTheSameBytes() throws Exception {
		afterBackup((client, server) -> restoreAndCompare(client, SERVER));
	}

	/** What a test does once the client's first backup to the destination has completed. */
	private interface AfterBackup {
		void run(Controller client, Controller server) throws Exception;
	}

	/** The client backed up to the destination over a loopback session; then the test's part. */
	private void afterBackup(AfterBackup part) throws Exception {
		Controller server = server();
		Controller client = client("client", SERVER, Collections.<IBackupIdentity> emptyList(), computer(SERVER, false, false, true),
				dataKey);
		MessageProvider serverPeer = new MessageProvider(new MessageProviderOptions());
		MessageProvider clientPeer = new MessageProvider(new MessageProviderOptions());
		serverPeer.start();
		clientPeer.start();
		try {
			backUp(client, server, SERVER, connect(clientPeer, serverPeer));
			assertTrue("backup did not complete", client.backupCompleted.await(20, TimeUnit.SECONDS));
			part.run(client, server);
		} finally {
			client.tearDown();
			server.tearDown();
			clientPeer.stop();
			serverPeer.stop();
		}
	}

	/**
	 * A rescan of every set backs up the changed file; the unchanged ones, whose times are finer
	 * than the seconds lstat gives, get no new version.
	 */
	@Test
	public void secondBackupOfUnchangedFilesAddsNoVersion() throws Exception {
		File a = new File(src, "a.txt"), b = new File(src, "b.bin"), c = new File(src, "sub/c.bin");
		b.setLastModified(1500000000123L);
		c.setLastModified(1500000000456L);
		afterBackup((client, server) -> {
			Files.write(a.toPath(), "changed\n".getBytes("UTF-8"));
			client.backupCompleted = new CountDownLatch(1);
			client.getBackupSetsManager().rescan(false, true, new Long[] { null }); // as backup.scan without a set id
			assertTrue("second backup did not complete", client.backupCompleted.await(20, TimeUnit.SECONDS));
			Manifest manifest = client.getBackupClient(SERVER).getManifestMgr().openManifest();
			try {
				assertEquals(2, manifest.getVersions(FileId.getFileId(a)).size());
				assertEquals(1, manifest.getVersions(FileId.getFileId(b)).size());
				assertEquals(1, manifest.getVersions(FileId.getFileId(c)).size());
			} finally {
				client.getBackupClient(SERVER).getManifestMgr().closeManifest(manifest);
			}
		});
	}

	/**
	 * Maintenance on the destination, as backup.maint asks for it, reduces the archive to the backup
	 * selection and logs it; the client's next validation replays the log on its own manifest. Run
	 * twice, every file still restores with the same bytes.
	 */
	@Test
	public void archiveMaintenanceTwiceKeepsEveryFileRestorable() throws Exception {
		afterBackup((client, server) -> {
			BackupClient target = client.getBackupClient(SERVER);
			for (int i = 0; i < 2; i++) {
				server.maintained = new CountDownLatch(1);
				target.maintainArchive(false);
				assertTrue("no maintenance on the destination", server.maintained.await(20, TimeUnit.SECONDS));
				client.validated = new CountDownLatch(1);
				target.validateManifest();
				assertTrue("client not in step after the destination's maintenance", client.validated.await(20, TimeUnit.SECONDS));
			}
			restoreAndCompare(client, SERVER);
		});
	}

	/**
	 * A local folder is a child computer of this one: the same service holds the backup client to
	 * it and the backup server writing the archive into the folder, joined over its own peer port.
	 */
	@Test
	public void backsUpToALocalFolderAndRestoresTheSameBytes() throws Exception {
		File folder = tmp.newFolder("usbdrive");
		Computer c = new Computer(FOLDER, "folder", 1, false, false, true, false, true, true);
		c.setParentGuid(CLIENT);
		BackupComputer archive = new BackupComputer(c);
		archive.setManifestPath(folder.getPath());
		Controller client = client("client", FOLDER, Collections.<IBackupIdentity> singletonList(archive), archive, dataKey);
		MessageProvider peer = new MessageProvider(new MessageProviderOptions());
		peer.start();
		try {
			backUp(client, client, FOLDER, connect(peer, peer));
			assertTrue("backup did not complete", client.backupCompleted.await(20, TimeUnit.SECONDS));
			assertTrue("no archive in the folder", new File(folder, "" + CLIENT).isDirectory());
			restoreAndCompare(client, FOLDER);
		} finally {
			client.tearDown();
			peer.stop();
		}
	}

	/**
	 * The destination holds an archive made under one data key; a computer of the same guid that
	 * comes with another key is refused, and the old archive is not handed to it.
	 */
	@Test
	public void backupWithTheWrongDataKeyIsRefused() throws Exception {
		Controller server = server();
		Controller first = client("client", SERVER, Collections.<IBackupIdentity> emptyList(), computer(SERVER, false, false, true),
				dataKey);
		MessageProvider serverPeer = new MessageProvider(new MessageProviderOptions());
		MessageProvider clientPeer = new MessageProvider(new MessageProviderOptions());
		serverPeer.start();
		clientPeer.start();
		Controller second = null;
		try {
			backUp(first, server, SERVER, connect(clientPeer, serverPeer));
			assertTrue("backup did not complete", first.backupCompleted.await(20, TimeUnit.SECONDS));
			first.tearDown();

			second = client("other", SERVER, Collections.<IBackupIdentity> emptyList(), computer(SERVER, false, false, true),
					new DataKey());
			backUp(second, server, SERVER, connect(clientPeer, serverPeer));
			assertTrue("the other key was not refused", server.dataKeyRefused.await(20, TimeUnit.SECONDS));
		} finally {
			if (second != null) {
				second.tearDown();
			}
			server.tearDown();
			clientPeer.stop();
			serverPeer.stop();
		}
	}

}
