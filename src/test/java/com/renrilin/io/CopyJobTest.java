/*
 * Runs FileCopier on CopyJobs over files in a temporary folder and checks the copied content, the
 * file and byte counts, conflict handling and a move. It then checks that JobQueue wakes threads
 * blocked in waitUntilCompleted when the last job is finished or canceled. The waiter helper
 * starts a daemon thread and spins until that thread is WAITING, so finish or cancel runs only
 * after the wait has begun.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.queue.JobQueue;

public class CopyJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws Exception {
		// Creates any missing parent folders, so nested paths such as sub/b.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void copiesAVerifiedTreeAndCountsItsFiles() throws Exception {
		File src = new File(tmp.getRoot(), "src/docs");
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "sub/b.txt"), "bravo!");
		File dst = new File(tmp.getRoot(), "dst");

		CopyJob job = new CopyJob(7);
		// The docs folder itself is copied into dst, so its files land under dst/docs.
		job.add(new CopyJob.CopyTask(src.getPath(), dst.getPath(), CopyJob.Option.VERIFY));
		assertTrue(new FileCopier().copy(job));

		assertFalse(String.valueOf(job.getFirstError()), job.isError());
		assertEquals("alpha", read(new File(dst, "docs/a.txt")));
		assertEquals("bravo!", read(new File(dst, "docs/sub/b.txt")));
		assertEquals(2, job.getTotalNumFiles());
		assertEquals(2, job.getCompletedNumFiles());
		// 11 is the bytes of both files together: 5 for "alpha" plus 6 for "bravo!".
		assertEquals(11, job.getCompletedNumBytes());
		// the staging directory is gone and the source stays
		assertEquals(1, dst.list().length);
		assertTrue(new File(src, "a.txt").exists());
	}

	@Test
	public void anExistingFileFailsTheJobUnlessOverwriteOrMoveAllowsIt() throws Exception {
		File src = new File(tmp.getRoot(), "src/a.txt");
		write(src, "new");
		File dst = new File(tmp.getRoot(), "dst");
		write(new File(dst, "a.txt"), "old");

		CopyJob refused = new CopyJob(1);
		refused.add(new CopyJob.CopyTask(src.getPath(), dst.getPath(), CopyJob.Option.CONFLICT_ERROR));
		// copy still returns true; the conflict is reported through the job's first error instead,
		// and the old file is left untouched.
		assertTrue(new FileCopier().copy(refused));
		assertEquals(CopyJob.Error.FILE_ALREADY_EXISTS, refused.getFirstError());
		assertEquals("old", read(new File(dst, "a.txt")));

		CopyJob moved = new CopyJob(2);
		// MOVE together with CONFLICT_OVERWRITE replaces the old file and removes the source.
		moved.add(new CopyJob.CopyTask(src.getPath(), dst.getPath(), CopyJob.Option.MOVE,
				CopyJob.Option.CONFLICT_OVERWRITE));
		assertTrue(new FileCopier().copy(moved));
		assertFalse(String.valueOf(moved.getFirstError()), moved.isError());
		assertEquals("new", read(new File(dst, "a.txt")));
		assertFalse(src.exists());
		// After a successful move there is nothing left to revert.
		assertTrue(moved.getMoveRevertTasks().isEmpty());
	}

	private static Thread waitUntilCompleted(JobQueue<CopyJob> queue) throws Exception {
		// An interrupt ends the wait without a trace; the tests judge the thread only by whether
		// it is still alive.
		Thread t = new Thread(() -> {
			try {
				queue.waitUntilCompleted();
			} catch (InterruptedException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// Spins until the thread is blocked, so the finish or cancel in the caller cannot run
		// before the wait has started.
		while (t.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		return t;
	}

	@Test
	public void everyWaiterOfTheCopyQueueReturnsWhenItsLastJobEnds() throws Exception {
		JobQueue<CopyJob> queue = new JobQueue<CopyJob>();
		queue.add(new CopyJob(3));
		Thread first = waitUntilCompleted(queue);
		Thread second = waitUntilCompleted(queue);
		// getNextJob takes job 3, the only job, and finishing it must wake both waiters.
		queue.finish(queue.getNextJob(), true);
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive() || second.isAlive());
	}

	@Test
	public void aWaiterOfTheCopyQueueReturnsWhenItsLastJobIsCanceled() throws Exception {
		JobQueue<CopyJob> queue = new JobQueue<CopyJob>();
		queue.add(new CopyJob(4));
		Thread waiter = waitUntilCompleted(queue);
		// Cancels by the id given to the constructor, 4, the last job in the queue.
		queue.cancel(4);
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}
}
