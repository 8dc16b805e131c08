/*
 * Parses each frame-data package and hands the frame to the service's frame pool. In adaptive mode
 * with encoding enabled, it may answer with a Received feedback that carries the frame index and
 * the local frame count from VideoFrameMonitor. Timing lives in static fields shared by all calls,
 * so feedback is spaced across packages rather than per instance. MAC clients get no feedback.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.util.FeedbackInfo;

import org.apache.log4j.Logger;

import app.message.FeedbackPackage;
import app.message.PackageProcessor;
import app.message.ProtocolPackage;

import app.util.CommonUtils;
import app.util.VideoFrameMonitor;

public class ScreenMirrorDataProcessor implements PackageProcessor {

    private static Logger logger          = Logger.getLogger("ScreenMirrorDataProcessor");
    /**
     * Written by ScreenMirrorBeginProcessor from each accepted begin package.
     */
    static boolean        throughUdp      = false;
    static boolean        debugLog        = false;
    /**
     * Start of the current feedback window in epoch milliseconds; 0 means no window has started
     * yet.
     */
    static long           lastFrameTimeMillis = 0;

    @Override
    public ProtocolPackage process(final PackageProto.PackageEntity packageEntity, boolean fromUdp) {
        try {
            final ScreenMirrorProto.FrameDataEntity frameDataEntity = ScreenMirrorProto.FrameDataEntity.parseFrom(packageEntity.getContent());
            if (debugLog) {
                logger.debug("frame data, Index:" +
                             frameDataEntity.getFrameIndex() +
                             " Type:" +
                             frameDataEntity.getDataType() + " " +
							 frameDataEntity.getPackageIndex() + "/" + frameDataEntity.getPackageTotal() + " " +
							 frameDataEntity.getTotalLength());
            }
            final MirrorService mirrorService = MirrorManager.getInstance().getService();
            if (mirrorService != null) {
                // With no service running, the frame is dropped without an error.
                mirrorService.getFramePool().putFrameData(frameDataEntity);
            }
            if (MirrorApplication.getInstance().isAdaptiveMode() && MirrorManager.getInstance().isEncodeEnabled() && (MirrorManager.getInstance().getService() != null)) {
                final ScreenMirrorProto.ClientInfo clientInfo = MirrorManager.getInstance().getService().getClientInfo();
                // For MAC clients the method returns before any timing logic, so those clients
                // never receive frame feedback here.
                if (clientInfo != null && clientInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)) {
                    CommonUtils.compareVersionStrings("2.0.17(121)", clientInfo.getVersion());
                    return null;
                }
                // Starts a new window on the first frame, or after a gap of more than 5 s in
                // either direction. For example, with last = 1000 and now = 7000, the gap is 6000,
                // so last becomes 7000 and the check below sees 0 and sends nothing.
                if (lastFrameTimeMillis == 0 || Math.abs(System.currentTimeMillis() - lastFrameTimeMillis) > 5000) {
                    lastFrameTimeMillis = System.currentTimeMillis();
                }
                // Sends at most one feedback per window longer than 500 ms. For example, with last
                // = 1000 and now = 1600, the gap is 600 > 500, so feedback is returned and last
                // becomes 1600.
                if (System.currentTimeMillis() - lastFrameTimeMillis > 500) {
                    lastFrameTimeMillis = System.currentTimeMillis();
                    String frameInfoData = FeedbackInfo.CreateFrameInfoAsJson(frameDataEntity.getFrameIndex(), VideoFrameMonitor.getInstance().getFrameCount());
                    // The feedback reuses the frame package's id.
                    ProtocolPackage protocolPackage = new FeedbackPackage(packageEntity.getId(), PackageProto.FeedbackType.Received, frameInfoData);
                    return protocolPackage;
                }
            }
        } catch (InvalidProtocolBufferException e) {
           e.printStackTrace();
        }
        return null;
    }

}
