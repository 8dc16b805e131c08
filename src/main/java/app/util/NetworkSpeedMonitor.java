/*
 * A lazily created singleton that totals traffic bytes per wall-clock second. addTraffic adds to
 * the in and out counters. When the second changes, it stores the finished total in a 20-entry
 * history keyed by epoch second and resets both counters. Listeners sit in a copy-on-write set,
 * and notifyListeners calls each of them on demand. The lock guards only the history write, not
 * the counters.
 */
package app.util;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class NetworkSpeedMonitor {
   /**
    * volatile keeps the double-checked locking in getInstance from handing out a partly
    * constructed instance.
    */
   private static volatile NetworkSpeedMonitor instance;
   private final CopyOnWriteArraySet<SpeedListener> listeners;
   long inBytes = 0L;
   private Logger logger = Logger.getLogger("InternetSpeedMonitor");
   long lastSecond = 0L;
   ReentrantLock lock = new ReentrantLock();
   long outBytes = 0L;
   /**
    * Keeps the totals for the 20 most recently stored seconds.
    */
   LruCache<Long, Long> history = new LruCache<>(20);
   DecimalFormat format = new DecimalFormat("#.##");

   private NetworkSpeedMonitor(){
      this.listeners = new CopyOnWriteArraySet<>();
   }

   public static NetworkSpeedMonitor getInstance(){
      if(instance == null) {
         synchronized(NetworkSpeedMonitor.class) {
            if(instance == null) {
               instance = new NetworkSpeedMonitor();
            }
         }
      }
      return instance;
   }

   public void addTraffic(long bytes, boolean outgoing){
      // Seconds since the epoch, used as the bucket key.
      long nowSecond = System.currentTimeMillis() / 1000L;
      if(outgoing) {
         this.outBytes += bytes;
      } else {
         this.inBytes += bytes;
      }

      // A new second started: store the previous second's total and reset the counters
      if(this.lastSecond != nowSecond) {
         // The bytes of the call that crosses into a new second are already added, so they count
         // toward the previous second's total. On the very first call, that total is stored under
         // key 0.
         bytes = this.outBytes;
         bytes += this.inBytes;
         this.lock.lock();

         try {
            this.history.put(this.lastSecond, bytes);
         } finally {
            this.lock.unlock();
         }

         this.lastSecond = nowSecond;
         this.inBytes = 0L;
         this.outBytes = 0L;
      }
   }

   public void notifyListeners(){
      // The copy-on-write iterator works on a snapshot, so listeners added or removed meanwhile do
      // not disturb this loop.
      Iterator<SpeedListener> iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         iterator.next().onSpeedUpdated();
      }
   }

   public void removeListener(SpeedListener listener){
      if(listener != null) {
         this.listeners.remove(listener);
      }
   }
}
