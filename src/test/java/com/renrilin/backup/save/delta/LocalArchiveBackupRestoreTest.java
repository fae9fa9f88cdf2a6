package com.renrilin.backup.save.delta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backs up a folder the way the backup engine joins its parts: each file is cut into blocks against
 * the client's block lookup cache, new blocks go to the archive on the destination (a local folder),
 * the file's version is saved there; then each file is restored from its block list into another
 * folder.
 */
public class LocalArchiveBackupRestoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backsUpAFolderAndRestoresTheSameBytes() throws Exception {
        File src = tmp.newFolder("src");
        Random random = new Random(42);
        byte[] big = new byte[200 * 1024];
        random.nextBytes(big);
        Files.write(new File(src, "a.txt").toPath(), "hello backup\n".getBytes("UTF-8"));
        Files.write(new File(src, "b.bin").toPath(), big);
        Files.write(new File(src, "c.bin").toPath(), big); // the same content again
        Files.write(new File(src, "empty").toPath(), new byte[0]);

        ManifestManager client = ManifestManager.getInstance(new ManifestConfiguration(tmp.newFolder("cache").getPath(), 42L, 43L, true,
                false, 1L << 30));
        ManifestManager server = ManifestManager.getInstance(new ManifestConfiguration(tmp.newFolder("archive").getPath(), 42L, 43L,
                false, false, 1L << 30));
        assertTrue(client.initialize());
        assertTrue(server.initialize());
        final Manifest cm = client.openManifest();
        final Manifest sm = server.openManifest();
        ICipherPair cipher = new DataKey().getBackupCiphers().getDefaultCipherPair128();

        final int[] newBlocks = new int[1];
        IDeltaBlockStreamHandler handler = new IDeltaBlockStreamHandler() {
            public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock) throws java.io.IOException {
                long blockNumber = cm.getSourceBlockManifest().getNewBlockNum();
                sourceBlock.setBlockNumber(blockNumber);
                cm.saveSourceBlock(sourceBlock);
                byte[] bytes = Arrays.copyOfRange(buffer, offset, offset + sourceBlock.getSourceLength());
                java.security.MessageDigest md5;
                try {
                    md5 = java.security.MessageDigest.getInstance("MD5");
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new java.io.IOException(e);
                }
                sm.saveBackupData(new BackupData(sourceBlock, new MD5Value(md5.digest(bytes)), ByteBuffer.wrap(bytes)));
                newBlocks[0]++;
                return blockNumber;
            }

            public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
            }
        };
        IDeltaBlocksContext context = new IDeltaBlocksContext() {
            public Object getData() {
                return null;
            }
        };

        File[] files = src.listFiles();
        Arrays.sort(files);
        Map<String, long[]> blockLists = new HashMap<String, long[]>();
        Map<String, Long> timestamps = new HashMap<String, Long>();
        for (File f : files) {
            int before = newBlocks[0];
            DeltaBlockOutputStream out = new DeltaBlockOutputStream(cm.getBlockLookupCache(), new BlockSizes(8 * 1024), handler, context,
                    new ExistingBlocks(cm.getBlockLookupCache(), new long[0]), true, null);
            out.write(Files.readAllBytes(f.toPath()), 0, (int) f.length());
            DeltaBlockResult result = out.finish();
            out.close();
            if (f.getName().equals("c.bin")) {
                assertEquals("c.bin holds no new blocks", before, newBlocks[0]);
            }

            long ts = System.currentTimeMillis();
            BackupFile bf = new BackupFile(FileId.getFileId(f.getPath()), FileId.getParentFileId(f), f);
            Version version = new Version(ts, f);
            version.setSourceChecksum(result.getSourceFileChecksum());
            SecureFileVersion sfv = new SecureFileVersion(new SecureBackupFile(bf, cipher), version);
            FileHistory fh = sm.getFileManifest().getFileHistory(bf.getFileId());
            VersionData vd = fh.newVersionData(version, (short) 4, -1L, result.getSourceBlocksChecksum(),
                    result.getBlockNumbers().toArray(), false);
            sm.saveBackupFile(sfv, vd, (byte) 0);
            blockLists.put(f.getName(), result.getBlockNumbers().toArray());
            timestamps.put(f.getName(), ts);
        }
        assertArrayEquals(blockLists.get("b.bin"), blockLists.get("c.bin"));

        File dest = tmp.newFolder("restored");
        for (File f : files) {
            FileId fileId = FileId.getFileId(f.getPath());
            assertNotNull(sm.getFileVersion(fileId, timestamps.get(f.getName())));
            long[] blocks = sm.getFileManifest().getFileHistory(fileId).getBlockList(timestamps.get(f.getName()));
            ByteArrayOutputStream restored = new ByteArrayOutputStream();
            for (long blockNumber : blocks) {
                BackupData bd = sm.getBackupData(blockNumber);
                ByteBuffer data = bd.getDataBuffer();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                restored.write(bytes);
            }
            File out = new File(dest, f.getName());
            Files.write(out.toPath(), restored.toByteArray());
            assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(out.toPath()));
        }
        client.closeManifest(cm);
        server.closeManifest(sm);
    }
}
