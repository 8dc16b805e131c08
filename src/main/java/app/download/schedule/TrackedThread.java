/*
 * Thread whose interrupt first asks its factory to close the registered runnable, then sets the
 * interrupt flag.
 */
package app.download.schedule;

public class TrackedThread extends Thread {

	private TrackedThreadFactory registry;
	
	public TrackedThread(TrackedThreadFactory registry, Runnable runnable) {
		super(runnable);
		this.registry = registry;
	}
	
	@Override
	public void interrupt() {
		registry.stopAndRemove(this);
		super.interrupt();
	}
	
}
