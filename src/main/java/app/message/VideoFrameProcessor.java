/*
 * Decodes each incoming frame-data package and, when a mirror service is running, passes the frame
 * to its listeners.
 */
package app.message;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import org.apache.log4j.Logger;

/**
 * 用于处理视频数据包
 */
public class VideoFrameProcessor implements PackageProcessor {

    private static Logger logger = Logger.getLogger("AudioMirrorDataProcessor");

    /**
     * Off by default; when true, a debug line is logged for every received frame.
     */
    boolean debugEnabled = false;

    /**
     * 收到视频数据的处理
     *
     * @param tcpEntity 数据包
     */
    @Override
    public ProtocolPackage process(PackageProto.PackageEntity tcpEntity, boolean isSecure) {
        try {
            ScreenMirrorProto.FrameDataEntity videoFrame = ScreenMirrorProto.FrameDataEntity.parseFrom(tcpEntity.getContent());
            if (debugEnabled) {
                logger.debug("Receive tcp frame data, frameIndex:" + videoFrame.getFrameIndex() +
                        " packageTotal:" + videoFrame.getPackageTotal() +
                        " packageIndex:" + videoFrame.getPackageIndex() +
                        " frameType:" + videoFrame.getDataType());
            }

            MirrorService service = MirrorManager.getInstance().getService();
            // With no service, the frame is dropped without any log.
            if (service != null) {
                // The payload is copied out of the ByteString into a new array for the
                // MirrorFrame.
                MirrorFrame rdt = new MirrorFrame(videoFrame.getData().toByteArray(), videoFrame.getDataType(),
                        videoFrame.getFrameIndex(), videoFrame.getFrameIndex(),
                        videoFrame.getPresentationTime());
                service.notifyFrameListeners(rdt);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        // No reply package is ever returned.
        return null;
    }
}
