/*
 * Outbound package contract: build the protobuf entity, match feedback by id, take a status
 * callback, report whether an ack is needed, and handle feedback.
 */
package app.message;

import app.socket.NetworkStatus;

import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

public interface ProtocolPackage {
    MessageLite toProtoEntity();

    boolean matchesId(byte[] id);

    void setCallback(NetworkStatus callback);

    boolean isAckRequired();

    void handleFeedback(PackageProto.FeedbackEntity feedback);
}
