/*
 * Lists four connection phases: idle, accepting, connected and disconnected.
 */
package app.socket;

public enum ConnectionState {
    Idle,
    Accepting,
    Connected,
    Disconnected
}
