package com.obtazo.lib.dlna.entity;

/**
 * Transport state of the renderer being controlled. Idle means no URI has been set yet.
 */
public enum TransportState {
    Idle,
    Stopped,
    Playing,
    Paused,
    ;

    /**
     * Maps an AVTransport TransportState value (UPnP AVTransport:1) to this state.
     */
    public static TransportState fromUpnpValue(String value) {
        switch (value) {
            case "PLAYING":
            case "TRANSITIONING":
                return Playing;
            case "PAUSED_PLAYBACK":
            case "PAUSED_RECORDING":
                return Paused;
            case "NO_MEDIA_PRESENT":
                return Idle;
            default:
                return Stopped;
        }
    }
}
