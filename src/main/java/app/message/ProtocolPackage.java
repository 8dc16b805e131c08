package app.message;

import app.socket.NetworkStatus;

import com.google.protobuf.i0_2;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

/**
 * Outgoing package: serialized to proto, matched by id, and given feedback.
 */
public interface ProtocolPackage {
    i0_2 toProtoEntity();

    boolean matchesId(byte[] id);

    void setCallback(NetworkStatus callback);

    boolean isAckRequired();

    void handleFeedback(PackageProto.FeedbackEntity feedback);
}
