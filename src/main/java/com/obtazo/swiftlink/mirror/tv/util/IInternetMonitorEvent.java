/*
 * Callback that InternetSpeedMonitor runs on each registered listener when unstable network is
 * reported.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public interface IInternetMonitorEvent {
    void onUnstableNetwork();
}
