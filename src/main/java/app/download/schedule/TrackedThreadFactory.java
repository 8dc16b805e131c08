/*
 * Names threads "name - Thread #n", counting from 1, and maps threads to runnables. register and
 * unregister act on the calling thread, so they must run on the thread itself. stopAndRemove,
 * called by TrackedThread.interrupt, drops the entry and closes Stoppable runnables.
 */
package app.download.schedule;

import java.util.Hashtable;
import java.util.concurrent.ThreadFactory;

public class TrackedThreadFactory implements ThreadFactory {

	private int threadCount;
	private Hashtable<Thread, Runnable> runnables;
	protected String name;
	
	public TrackedThreadFactory(String name) {
		this.name = name;
		this.threadCount = 1;
		this.runnables = new Hashtable<Thread, Runnable>();
	}

	public void register(Runnable runnable) {
		synchronized (this) {
			runnables.put(Thread.currentThread(), runnable);
		}
	}

	public void unregister() {
		synchronized (this) {
			runnables.remove(Thread.currentThread());
		}
	}
	
	protected void stopAndRemove(Thread thread) {
		Runnable runnable;
		// The lookup and removal happen under the lock, while close runs after it is released.
		synchronized (this) {
			runnable = runnables.get(thread);
			runnables.remove(thread);
		}
		if (runnable != null) {
			if (runnable instanceof Stoppable) {
				((Stoppable) runnable).close();
			}
		}
	}
	
	@Override
	public Thread newThread(Runnable runnable) {
		synchronized (this) {
			TrackedThread thread = new TrackedThread(this, runnable);
			thread.setName(String.format("%s - Thread #%d", name, threadCount++));
			return thread;
		}
	}

}
