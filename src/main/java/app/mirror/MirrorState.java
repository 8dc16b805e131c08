package app.mirror;

/**
 * State of the mirroring service. MirrorService.onStateChanged maps app.socket.ConnectionState to
 * this enum by ordinal, so the order matches it: Idle, Accepting -> Prepared, Connected ->
 * Mirroring, Disconnected.
 */
public enum MirrorState {
    Idle,
    Prepared,
    Mirroring,
    Disconnected
}
