package com.renrilin.utils;

import com.renrilin.watcher.ISystemCheck;

/**
 * A watcher that logs statistics about a BatchQueue periodically.
 *
 */
public class BatchQueueCheck implements ISystemCheck {
    // run every 10 minutes
    private static final long DELAY = 1 * 60 * 10 * 1000;
    private final BatchQueue<?> batchQueue;

    public BatchQueueCheck(BatchQueue<?> bq) {
        this.batchQueue = bq;
    }

    public long getDelay() {
        // 600,000 ms.
        return DELAY;
    }

    public boolean performCheck() {
        // report also clears the interval counters, so each log line covers one period.
        batchQueue.report();
        return true;
    }
}
