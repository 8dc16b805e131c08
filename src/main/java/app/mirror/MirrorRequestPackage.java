package app.mirror;

import android.util.Pair;

import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.message.AbstractRequestPackage;

/**
 * Asks the sender to resize the mirrored screen (entity type ResizeScreenMirror). No ack is awaited.
 */
public class MirrorRequestPackage extends AbstractRequestPackage {
    private final ScreenMirrorProto.MirrorSizeEntity request;

    public MirrorRequestPackage(ScreenMirrorProto.MirrorSizeEntity request) {
        this.request = request;
    }

    @Override
    protected Pair<PackageProto.EntityType, MessageLite> createPayload() {
        return new Pair<>(PackageProto.EntityType.ResizeScreenMirror, request);
    }
}
