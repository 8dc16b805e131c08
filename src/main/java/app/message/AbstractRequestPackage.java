package app.message;

import app.socket.NetworkStatus;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

/**
 * The base class for all request packages
 *
 */
public abstract class AbstractRequestPackage extends AbstractPackage {
    /**
     * Set the network status callback.
     *
     * @param callback The callback
     */
    @Override
    public void setCallback(
            NetworkStatus callback
    ) {
    }

    /**
     * Request packages never need an ack; the callback and feedback are ignored.
     */
    @Override
    public boolean isAckRequired() {
        return false;
    }

    /**
     * Process the feedback
     *
     * @param feedback The feedback message
     */
    @Override
    public void handleFeedback(
            PackageProto.FeedbackEntity feedback
    ) {

    }
}
