/*
 * Runs UI work through a single-thread executor. Each runnable is wrapped so the worker thread
 * first waits on a shared throttle, then hands the work to the widget's display with syncExec.
 * Because syncExec blocks, only one UI task runs at a time, and the next queued task starts after
 * it finishes. Disposal of the widget or display is checked before queuing, before and after
 * throttling, and again on the UI thread, so a closed widget's work is dropped without error.
 */
package com.renrilin.swt.util;

import com.renrilin.utils.ThrottlerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Widget;

/**
 * 
 * Executes runnable tasks on the SWT thread one at a time, throttled.
 * 
 * Tasks submitted while another task is running are queued.
 * 
 * This is useful for tasks that make large updates to the view that do not have
 * to run immediately.
 * 
 */
public class SWTExec {

    private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core thread, one maximum thread and an unbounded queue keep the pool at a single thread;
     * tasks are rejected once the executor has been shut down.
     */
    private static final ThreadPoolExecutor exec = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, queue,
            new SWTRejectedTask());
    private static final ThrottlerManager throttler = new ThrottlerManager(1000);
    private static final ThrottlerManager.ThrottlerInstance throttle = throttler.getInstance();

    public static void run(final Widget w, final Runnable r) {
        if (w.isDisposed() || w.getDisplay().isDisposed()) {
            return;
        }
        Runnable task = getTask(w, r);
        exec.execute(task);
    }

    public static void runAndWait(final Widget w, Runnable r) {
        if (w.isDisposed() || w.getDisplay().isDisposed()) {
            return;
        }
        Runnable task = getTask(w, r);
        // Do not call this on the UI thread: the worker's syncExec needs that thread while the
        // caller waits here in get().
        Future f = exec.submit(task);
        try {
            f.get();
        } catch (ExecutionException e) {
            // A failure inside the task is rethrown unchecked; cancellation and interruption
            // return without rethrowing.
            throw new RuntimeException(e);
        } catch (CancellationException e) {
        } catch (InterruptedException e) {
        }
    }

    public static void shutdown() {
        // shutdownNow returns the tasks still queued; those made by submit are futures, and
        // cancelling them releases any runAndWait caller blocked in get().
        for (Runnable r : exec.shutdownNow()) {
            if (r instanceof Future) {
                ((Future<?>) r).cancel(false);
            }
        }
    }

    private static Runnable getTask(final Widget w, final Runnable r) {
        final Runnable uiTask = new SWTTask(w, r);
        Runnable task = new Runnable() {

            public void run() {
                if (w.isDisposed() || w.getDisplay().isDisposed()) {
                    return;
                }
                // smooth the flow a bit
                throttler.setRunDuration(800);
                throttle.throttle();
                // Checked again because the widget may have been disposed during the throttle
                // wait.
                if (w.isDisposed() || w.getDisplay().isDisposed()) {
                    return;
                }
                w.getDisplay().syncExec(uiTask);
            }
        };
        return task;
    }

    /**
     * Drops rejected tasks; a future from submit is cancelled, so its runAndWait caller catches
     * the CancellationException and returns.
     */
    private static class SWTRejectedTask implements RejectedExecutionHandler {

        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            // don't really care, just don't execute the task
            if (r instanceof Future) {
                ((Future<?>) r).cancel(false);
            }
        }
    }

    /**
     * Exposes the throttle instance that every queued task waits on.
     */
    public static ThrottlerManager.ThrottlerInstance getThrottler() {
        return throttle;
    }

    private static class SWTTask implements Runnable {

        private final Widget w;
        private final Runnable r;

        public SWTTask(Widget w, Runnable r) {
            this.w = w;
            this.r = r;
        }

        public void run() {
            if (w.isDisposed() || w.getDisplay().isDisposed()) {
                return;
            }
            r.run();
        }
    }

}
