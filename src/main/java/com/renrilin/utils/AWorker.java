package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * An abstract implementation for a Worker.  A Worker (for
 * lack of a better name) is a thread that runs the same code 
 * over and over again.  The format is to define an initialize
 * method that prepares the worker for action.  Then call
 * doWork() over and over (with a delay between each) until
 * the worker is stopped.  At that time, finish() is
 * called and the worker has finished.
 * If an exception occurs in doWork and handleException returns
 * true the worker will keep going; if it returns false the
 * worker stops.  Exceptions from initialize or finish are
 * passed to handleException.
 * <p>
 * When this class is instantiated the thread is <code>null</code> 
 * and "stopped" is <code>true</code>.  If you 
 * call {@link #start()} the worker will be started in 
 * a new thread and initialize will be called.  
 * After that doWork() will get called over and over until either 
 * {@link #stop()} is called, or an exception occurs 
 * calling doWork() and handleException() returns false.<br>  
 * Typically handleException() would call method(s) on the
 * underlying class to reset itself before returning true or 
 * otherwise cleanup itself before returning false.  If
 * handleException returns false then the worker will 
 * abnormally terminate.  If handleException returns 
 * true then the worker will attempt to call doWork() again.<br> 
 * Sample: <br>
 * <pre>
 * 	worker.start();
 * 	...
 * 	worker.stop();
 * 	worker.start();  // stops any running thread and starts a new one
 * </pre>
 * 
 *      @see Runnable
 */
public abstract class AWorker implements Runnable 
{
    /**
     * Called every time {@link #doWork()}, {@link #initialize()} or
     * {@link #finish()} throws an exception. 
     * 
     * @param thr
     * 		the exception that was thrown
     * @return true if the worker should continue; false to stop it
     */
    protected abstract boolean handleException(Throwable thr);

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Called once before processing is performed. */
    protected void initialize() throws Exception {}

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Called once after processing is completed. */
    protected void finish() throws Exception {}
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    private final static Logger log = LoggerFactory.getLogger(AWorker.class.getName());
    
    /**
     * Returned by getThreadName; also the suffix of the name each new worker thread is given in
     * start.
     */
    private String threadName;  // name of this thread
    /**
     * Set false by the current thread when run begins. Set true only when the thread that finishes
     * is still the current one.
     */
    private boolean stopped = true;  // any time this is true this worker is not running
    /**
     * Replaced on every start. A previous thread keeps its own running flag and winds down on its
     * own.
     */
    private WorkerThread t;  // the thread the worker is running on
    /** Guards setting stopped in run against a thread that has replaced t. */
    private final Object stoppedLock = new Object();
    
    /**
     * @param threadName the name used for the worker thread
     */
    public AWorker(String threadName) 
    {
    	this.threadName = threadName;
    }
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
	public String getThreadName() 
	{
		return threadName;
	}
	
    //------------------------------------------------------------------------------------------//                                                                                                                             
	public void setThreadName(String threadName) 
	{
		this.threadName = threadName;
	}
	
    //------------------------------------------------------------------------------------------//                                                                                                                             
	/**
	 * If the current thread is a worker thread owned by "me" then its
	 * running flag is used; otherwise the flag of the latest started thread.
	 * 
	 * @return
	 * 		true if this worker is running
	 */
	public boolean isRunning()
	{
	    // A thread inside run sees its own flag. An old thread still finishing after a restart
	    // therefore reads false even though the new thread is running.
	    WorkerThread wt = getCurrentWorkerThread();
	    
	    if (wt != null) return wt.running;
	    else if (t != null) return t.running;
	    else return false;
	}
	
    //------------------------------------------------------------------------------------------//                                                                                                                             
	private WorkerThread getCurrentWorkerThread() {
	    
	    if (Thread.currentThread() instanceof WorkerThread) {
	        WorkerThread wt = (WorkerThread) Thread.currentThread();
	        // A WorkerThread belonging to another worker is not treated as ours.
	        if (wt.owner.equals(this)) return wt;
	    }
	    return null;
	}

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** @return true if we're not running (stopped); false otherwise */
	public boolean isStopped() 	{
		return stopped;
	}
    
	//------------------------------------------------------------------------------------------//                                                                                                                             
    /** Performs one unit of processing; called repeatedly while the worker is running. */
    protected abstract void doWork() throws java.lang.Throwable;
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** 
     * Gets called after each call to {@link #doWork()} before
     * the next call to doWork, as long as the worker is still running.
     */
	protected void delay() throws InterruptedException {};

	/**
	 * Once the initialize method is called then doWork will get called
	 * until a call to {@link #stop()} is made or an exception occurs.
	 * If an exception occurs in the doWork() the {@link #handleException(Throwable)}
	 * method is called.  If <code>handleException</code> returns <code>true</code>
	 * then the doWork will be called again on the next loop.<br><br>
	 * After the doWork method is called, if the worker is still
	 * running, the delay method is called.<br>
	 * After the delay method is called then doWork is called again.<br>
	 * Essentially this repeats until either stop() has been called or
	 * an exception occurs and handleException returns false.  
	 * 
	 * @see Runnable#run()
	 */
	public final void run()
    {
        // WorkerThread hands this object to Thread as its Runnable, so the thread's run lands
        // here.
        WorkerThread wt = getCurrentWorkerThread();

        // Only the most recently started thread runs the loop. A direct call to run from any other
        // thread returns at once. So does a thread that was replaced by a restart before it got
        // here.
        if (wt != null && wt.equals(t)) {
            
            // Cleared before initialize, so isStopped is already false while initialize runs.
            synchronized (stoppedLock) {
                stopped = false;
            }
			try {
				initialize();
			} catch (Throwable thr) {
				// The return value is ignored: the loop starts even if initialize failed.
				handleException(thr);
			}
			// Reads this thread's own flag, so stop, or a restart (which calls stop first), ends
			// this loop after the current doWork returns.
			while (wt.running) {
				try {
					doWork();
				} catch (Throwable thr) {
					if (!handleException(thr)) {
						// Leaving here skips delay, but finish below still runs.
						break;
					}
				}

				// Skips the delay once stopped, so shutdown is not held back by a pause.
				if (wt.running) {
					try {
						// An interrupt only cuts a delay short. The flag is cleared and the loop
						// continues, so interrupting does not stop the worker.
						delay();
					} catch (InterruptedException e) {
						// clear the interrupted flag and keep going
						Thread.interrupted();
					}
				}
			}// while

            try {
                // Runs after both a stop and a break out of the loop.
                finish(); // give underlying class a chance to cleanup
            } catch (Throwable thr) {
                handleException(thr);
            }
            
            // If a restart has already replaced t, the new thread has set stopped to false.
            // Leaving it alone keeps the new run from being reported as stopped.
            synchronized (stoppedLock) {
                if(wt.equals(t)) {  // if we're the current thread then we've stopped
                    stopped = true;
                    if (log.isTraceEnabled()) log.trace("AWorker stopped " + this);
                }
            }
            
        }// if threads are equals
    }

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Starts the worker in a normal priority, non-daemon thread. */
    public void start()
    {
        // Non-daemon threads keep the JVM alive until the worker stops.
        start(false); // not daemon
    }

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Starts the worker in a normal priority thread. */
    public void start(boolean daemon)
    {
        // 5 is Thread.NORM_PRIORITY.
        start(daemon, 5); // 5 = normal priority
    }

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Starts the worker. If the worker is already started then it is stopped and restarted. */
    public void start(boolean daemon, int threadPriority) {
        // This only flags the old thread and does not wait for it. The old thread's finish can
        // overlap the new thread's initialize.
        stop(); // make sure we're stopped

        // Assigned to t before starting, so the new thread passes the equals(t) check in run.
        t = new WorkerThread(this);
        // For example a hash of 12345 and threadName "Test" gives "W12345_Test".
        t.setName("W" + t.hashCode() + "_" + threadName);
        t.setDaemon(daemon);
        t.setPriority(threadPriority);
        t.start();
    }

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Stops the worker as soon as it's safe. */
    public void stop() {
		if (t != null) {
			// The flag is read only at the top of the loop, so a doWork in progress completes
			// first.
			t.running = false;
			// Releases a doWork or delay that is waiting on this object's monitor. Sleeps and
			// other blocking calls are not affected.
			wakeup();
		}
	}

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Wakes up the worker in case it called wait. */
    public void wakeup() 
    {
        synchronized (this) 
        {
            // Wakes only threads waiting on this worker object itself.
            notifyAll();
        };
    }

    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** Interrupts the worker from sleeping etc. */
    protected void interrupt()
    {
        // Reaches only the latest thread, not one left over from an earlier start.
        if(t != null)  t.interrupt();
    }
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** @return true if this is interruped; false otherwise */
    protected boolean isInterrupted()
    {
        if(t != null) return t.isInterrupted();
        return false;
    }
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    /** @return thread information */
    public String toString()
    {
		StringBuffer buffer = new StringBuffer();

		buffer.append(
				LangUtils.getClassShortName(getClass())).append(
				"@").append(hashCode()).append(
				"[ ");
		buffer.append("threadName = ").append(threadName);
		buffer.append(", stopped = ").append(stopped);
        if(t != null) {
    	    buffer.append(", running = ").append(t.running);
    	    buffer.append(", thread.isDaemon = ").append(t.isDaemon());
    	    buffer.append(", thread.isAlive = ").append(t.isAlive());
    	    buffer.append(", thread = ").append(t);
        }
        buffer.append("]");
        return buffer.toString();
    }
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    private class WorkerThread extends Thread
    {
    	private volatile boolean running;
    	private final AWorker owner;
    	
    	public WorkerThread(AWorker owner) {
			// Passing the owner as the Runnable makes Thread.run call AWorker.run.
			super(owner);
			this.owner = owner;
		}
    	
    	/**
    	 * running is set before the thread exists, so the loop sees true on its first check.
    	 */
    	public synchronized void start() {
			running = true;
	    	super.start();
    	}
    }
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    public static void main(String args[])
    {
    	TestWorker worker = new TestWorker("Test");
    	worker.start();
    	delay(3000);
    	// Restarting stops the first thread, which exits once its current wait ends or is woken by
    	// stop.
    	worker.start();
    	delay(2000);
    	worker.stop();
    	worker.start();
    	worker.stop();
    	worker.start();
    	delay(4000);
    	worker.stop();
    	System.out.println("worker=" + worker);
    }
    
    private static void delay(long ms) {
    	try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    //------------------------------------------------------------------------------------------//                                                                                                                             
    private static class TestWorker extends AWorker {

		public TestWorker(String threadName) {
			super(threadName);
		}

		protected void doWork() throws java.lang.Exception {
			System.out.println("DO WORK");
			synchronized(this) {
				// stop's notifyAll on this same object ends the wait early.
				wait(1000);
			}
		}
    	

		protected boolean handleException(Throwable thr) {
			return true;// continue
		}
    	
    };
}
