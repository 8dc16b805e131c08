package app.message;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

/**
 * Receives each incoming package together with its isSecure flag.
 */
public interface PackageListener {
    /**
     * Notify when a new package is received.
     *
     * @param entity The content of the protocol package.
     */
    void onPackageReceived(
            PackageProto.PackageEntity entity,
            boolean isSecure
    );
}
