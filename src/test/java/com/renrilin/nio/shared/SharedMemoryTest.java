package com.renrilin.nio.shared;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Allocation from the shared ring buffer that the backup hands its messages in.
 */
public class SharedMemoryTest {

    @Test
    public void freeingABlockWakesTheWaiterThatNowFits() throws Exception {
        SharedMemory memory = new SharedMemory(100);
        SharedMemoryBuffer first = memory.allocate(50);
        memory.allocate(10);
        // both wait: 40 bytes are left at the end, none at the start
        Thread large = waitToAllocate(memory, 80, new CountDownLatch(1));
        CountDownLatch smallDone = new CountDownLatch(1);
        Thread small = waitToAllocate(memory, 45, smallDone);
        try {
            // 50 bytes free at the start: enough for 45, not for 80
            first.free();
            assertTrue("waiter for 45 bytes still blocked", smallDone.await(5, TimeUnit.SECONDS));
        } finally {
            memory.close();
            large.join(5000);
            small.join(5000);
        }
    }

    private static Thread waitToAllocate(final SharedMemory memory, final int length, final CountDownLatch done)
            throws InterruptedException {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    memory.allocate(length);
                    done.countDown();
                } catch (SharedMemory.SharedMemoryClosedException e) {
                    // released by close
                }
            }
        };
        t.start();
        while (t.getState() != Thread.State.WAITING && t.isAlive()) {
            Thread.sleep(10);
        }
        return t;
    }
}
