/*
 * Receives the renderer's new TransportState when a change is reported.
 */
package com.obtazo.lib.dlna.entity;

public interface TransportStateListener {
    void onTransportStateChanged(TransportState state);
}
