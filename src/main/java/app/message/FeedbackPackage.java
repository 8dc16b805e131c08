/*
 * Builds a feedback reply to a received request, identified by requestId and holding one
 * FeedbackEntity fixed at construction; it inherits the no-op callback and the no-ack behaviour of
 * AbstractRequestPackage.
 */
package app.message;

import android.util.Pair;

import app.util.CommonUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

/**
 * The package for feedback messages
 *
 */
public class FeedbackPackage extends AbstractRequestPackage {
    private PackageProto.FeedbackEntity feedback;

    /**
     * Constructor the instance
     *
     */
    public FeedbackPackage(
            ByteString requestId
    ) {
        // Plain acknowledgement: type Received, no result, and error Ok.
        this(requestId, PackageProto.FeedbackType.Received, null, PackageProto.FeedbackError.Ok);
    }

    /**
     * Constructor the instance
     *
     * @param error The error if any
     */
    public FeedbackPackage(
            ByteString requestId,
            PackageProto.FeedbackError error
    ) {
        // Ok maps to Received and every other error maps to Refuse, so a non-Ok error produces a
        // Refuse that carries that error.
        this(
                requestId,
                error == PackageProto.FeedbackError.Ok
                        ? PackageProto.FeedbackType.Received
                        : PackageProto.FeedbackType.Refuse,
                null,
                error
        );
    }

    /**
     * Constructor the instance
     *
     */
    public FeedbackPackage(
            ByteString requestId,
            PackageProto.FeedbackType type,
            String text
    ) {
        // This form sets a message text but no error or result field.
        PackageProto.FeedbackEntity.Builder builder = PackageProto.FeedbackEntity.newBuilder();
        builder.setType(type);
        builder.setMessage(text);
        builder.setRequestId(requestId);
        feedback = builder.build();
    }

    /**
     * Constructor the instance
     *
     */
    public FeedbackPackage(
            ByteString requestId,
            PackageProto.FeedbackType type,
            byte[] result,
            PackageProto.FeedbackError error
    ) {
        PackageProto.FeedbackEntity.Builder builder = PackageProto.FeedbackEntity.newBuilder();
        builder.setType(type);
        // A null or empty result leaves the result field unset rather than storing zero bytes.
        if (null != result
                && result.length > 0) {
            builder.setResult(ByteString.copyFrom(result));
        }
        builder.setError(error);
        builder.setRequestId(requestId);
        feedback = builder.build();
    }

    /**
     * Constructor the instance
     *
     */
    public FeedbackPackage(
            ByteString requestId,
            byte[] result
    ) {
        // Data reply: type Data with error Ok; the result is stored only if it is non-empty.
        this(
                requestId,
                PackageProto.FeedbackType.Data,
                result,
                PackageProto.FeedbackError.Ok
        );
    }

    @Override
    protected Pair<PackageProto.EntityType, MessageLite> createPayload() {
        return new Pair<>(PackageProto.EntityType.Feedback, feedback);
    }

    @Override
    public String toString() {
        // Appends the request id as a UUID string after the base text, which ends with a newline.
        return super.toString()
                + "request id" + CommonUtils.bytesToUuidString(feedback.getRequestId().toByteArray());
    }
}
