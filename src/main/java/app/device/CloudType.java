package app.device;

/**
 * The drive a CloudAccount belongs to, from its account type; Unknown for any other type.
 */
public enum CloudType {
    OneDrive,
    GoogleDrive,
    Unknown
}
