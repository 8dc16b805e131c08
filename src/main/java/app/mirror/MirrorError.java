package app.mirror;

/**
 * Error reported with a MirrorState. MirrorService.onStateChanged maps app.socket.NetworkStatus to
 * this enum by ordinal, so the order matches it.
 */
public enum MirrorError {
    Ok,
    Unknown,
    SelfNetworkDown,
    TargetClosed,
    TargetNetworkDown
}
