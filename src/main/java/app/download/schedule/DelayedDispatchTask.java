/*
 * Timer task that releases items from a DelayedTaskScheduler whose delays have run out. Under the
 * scheduler's lock it measures the milliseconds since lastUpdate, collects expired items and keeps
 * the rest with their delays reduced. It then schedules a single follow-up task for the first
 * remaining item and runs the expired callbacks.
 */
package app.download.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Dispatches scheduled items and calls registered callbacks.
 */
public class DelayedDispatchTask extends TimerTask {

    private DelayedTaskScheduler queue;

    public DelayedDispatchTask(DelayedTaskScheduler queue) {
        super();
        this.queue = queue;
    }

    @Override
    public void run() {
        synchronized (this.queue) { // lock

            TreeSet<DelayedItem> remainItems = new TreeSet<DelayedItem>(new DelayedTaskComparator());
            // Example: lastUpdate was 300 ms ago and the delays are 200 and 500. The first item
            // fires, the second keeps a delay of 200, and a new task is scheduled 200 ms out.
            int delta = (int) ((new Date().getTime() - this.queue.lastUpdate.getTime()));

            List<DelayedItem> processItems = new ArrayList<>();

            for (DelayedItem delayedItem : this.queue.items) {
                // Expired items without a callback are dropped, not kept.
                if (delayedItem.delay <= delta) {
                    if (delayedItem.callback != null) {
                        processItems.add(delayedItem);
                    }
                } else {
                    delayedItem.delay = delayedItem.delay - delta;
                    remainItems.add(delayedItem);
                }
            }

            this.queue.items.clear();

            // remain items
            this.queue.items = remainItems;

            // schedule items
            if (remainItems.size() > 0) {
                try {
                    // lastUpdate is reset here so the next run measures elapsed time from this
                    // rescheduling.
                    this.queue.lastUpdate = new Date(); // Now
                    this.queue.timer.schedule(new DelayedDispatchTask(this.queue), this.queue.items.first().delay);
                } catch (java.lang.OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // process elapsed items
            for (DelayedItem i : processItems) {
                // Each callback is isolated, so one that throws does not stop the rest; callbacks
                // still run while the scheduler lock is held.
                try {
                    i.callback.execute(i.payload);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // unlock
        }
    }
}
