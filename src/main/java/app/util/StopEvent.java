package app.util;

/**
 * Posted by SocketCore when the sender asks to stop mirroring (POST /stop with its session id).
 */
public class StopEvent {
}
