/*
 * Runs delayed callbacks with a single java.util.Timer that waits for the shortest pending delay.
 * Items sit in a TreeSet ordered by delay. Whenever the first item changes, the timer is cancelled
 * and the remaining delays are cut by the time since lastUpdate. A fresh Timer then starts a
 * DelayedDispatchTask for the new first delay. Every change locks on this.
 */
package app.download.schedule;

import java.util.Date;
import java.util.Timer;
import java.util.TreeSet;

public class DelayedTaskScheduler {
	protected Timer timer;
	TreeSet<DelayedItem> items;
	Date lastUpdate;

	public DelayedTaskScheduler() {
		timer = null;
		items = new TreeSet<DelayedItem>(new DelayedTaskComparator());
	}
	
	/**
	 * Subtracts the milliseconds since lastUpdate from every pending delay and clamps at 0. For
	 * example, 300 ms after lastUpdate the delays 200 and 1000 become 0 and 700.
	 */
	private void elapse() {
		synchronized (this) {
			int milliseconds = (int) (new Date().getTime() - lastUpdate.getTime());
			for (DelayedItem item : items) {
				item.delay -= milliseconds;
				if (item.delay < 0) {
					item.delay = 0;
				}
			}
		}
	}
	
	public void schedule(Object owner, int millis, ExpiryCallback callback) {
		synchronized (this) {
			// A zero or negative delay is raised to 1 ms.
			if (millis <= 0) {
				millis = 1;
			}
			cancel(owner);
			
			if (timer != null) {
				timer.cancel();
				// Once the old timer is stopped, the existing delays are rebased to now so they
				// match the new lastUpdate set below.
				elapse();
			}
			
			try {
				// add new task
				DelayedItem item = new DelayedItem(owner, millis, callback);
				this.items.add(item);
				
				timer = new Timer();
				lastUpdate = new Date();
				
				// let it rip
				this.timer.schedule(new DelayedDispatchTask(this), items.first().delay);
			} catch (OutOfMemoryError memory) {
				memory.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void cancelAll() {
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				items.clear();
			}
		}
	}
	
	public void cancel(Object owner) {
		synchronized (this) {
			if (items.size() == 0)
				return;

			// When the matching item is not first, it is removed without touching the timer, since
			// the timer only waits for the first item.
			if (items.first().hashCode() != owner.hashCode()) {
				for (DelayedItem item : items) {
					if (item.hashCode() == owner.hashCode()) {
						this.items.remove(item);
						return;
					}
				}
				return;
			}

			// else, get the first item.
			timer.cancel();
			DelayedItem item = items.first();
			items.remove(item);
			elapse();
			if (items.size() > 0) {
				try {
					// let it rip
					timer = new Timer();
					lastUpdate = new Date();
					timer.schedule(new DelayedDispatchTask(this), items.first().delay);
				} catch (OutOfMemoryError memory) {
					memory.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				timer = null;
			}
		}
	}
}
