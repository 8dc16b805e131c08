/*
 * Callback with no arguments that NetworkSpeedMonitor.notifyListeners invokes on each registered
 * listener.
 */
package app.util;

public interface SpeedListener {
   void onSpeedUpdated();
}
