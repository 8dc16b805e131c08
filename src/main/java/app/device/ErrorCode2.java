/*
 * Result codes: success, or failure in finding folders, listing files, authentication, network,
 * tokens, space or the volume, plus cancellation.
 */
package app.device;

public enum ErrorCode2 {
    Success,
    Failed_NOT_FIND_FOLDER,
    Failed_1001_TVS_FOLDER_NOT_EXIST,
    FailedOnListFiles,
    UNKNOWN,
    UNAUTHENTICATED,
    CANCELLED,
    NetworkError,
    NetworkErrorInDownload,
    TokenError,
    NotEnoughSpace,
    FailedWriteToVolume,
    VolumeChanged
}
