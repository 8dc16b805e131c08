/*
 * Handles one received package and returns a package to send back, or null.
 */
package app.message;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public interface PackageProcessor {
    ProtocolPackage process(PackageProto.PackageEntity entity, boolean isSecure);
}
