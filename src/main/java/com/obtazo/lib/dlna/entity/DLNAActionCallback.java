package com.obtazo.lib.dlna.entity;

/**
 * Result of an asynchronous DLNAManager action: whether it succeeded, the error, and the action's
 * value where it has one (TransportInfo, PositionInfo, the port, the pairing result).
 */
public interface DLNAActionCallback {
    void onResult(boolean success, DLNAError error, Object obj);
}
