package app.mirror;

import android.util.Pair;

import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.message.AbstractRequestPackage;

/**
 * Asks the sender to restart its encoder, so that a new config frame follows. It has no content.
 */
public class RestartCodecRequest extends AbstractRequestPackage {
    @Override
    protected Pair<PackageProto.EntityType, MessageLite> createPayload() {
        return new Pair<>(PackageProto.EntityType.RestartCodec, null);
    }
}
