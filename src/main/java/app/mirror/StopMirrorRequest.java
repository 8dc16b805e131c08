package app.mirror;

import android.util.Pair;

import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.message.AbstractRequestPackage;

/**
 * Asks the sender to stop mirroring its screen. It has no content.
 */
public class StopMirrorRequest extends AbstractRequestPackage {
    @Override
    protected Pair<PackageProto.EntityType, MessageLite> createPayload() {
        return new Pair<>(PackageProto.EntityType.StopScreenMirror, null);
    }
}
