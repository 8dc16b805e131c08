/*
 * Handles a screen-mirror begin package by parsing a MirrorInfoEntity from its content and
 * applying it to the running MirrorService. The whole step runs under MirrorService.lock. It
 * updates the target frame rate, checks the codec parameters, and answers invalid ones with an
 * InvalidOperation feedback. Info identical to what the service already holds is ignored.
 * Otherwise the info is stored on the service, the UDP flag and the frame pool's codec flag are
 * set, and the change is reported together with the package id. Every other path returns null,
 * including a parse failure.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import org.apache.log4j.Logger;

import app.message.FeedbackPackage;
import app.message.PackageProcessor;
import app.message.ProtocolPackage;

import app.util.ToastUtil;

public class ScreenMirrorBeginProcessor implements PackageProcessor {

    private Logger        logger     = Logger.getLogger("ScreenMirrorBeginProcessor");
    private ScreenMirrorProto.MirrorInfoEntity mirrorInfo = null;
    /**
     * Instance lock held only around the duplicate check; the outer MirrorService.lock already
     * serializes the whole method.
     */
    private final Object  lock       = new Object();

    /**
     * Returns true whenever codec info is absent. When codec info is present, each of width,
     * height, bit rate, frame rate and I-frame interval must be non-zero. For example, 1920x1080
     * at 30 fps with a bit rate of 0 returns false.
     */
    private boolean isCodecInfoValid(final ScreenMirrorProto.MirrorInfoEntity mirrorInfo) {
        if (mirrorInfo.hasCodecInfo()) {
            mirrorInfo.getCodecInfo();
            final int    width       = mirrorInfo.getScreenWidth();
            final int    height      = mirrorInfo.getScreenHeight();
            final int    bitRate     = mirrorInfo.getCodecInfo().getBitRate();
            final int    frameRate   = mirrorInfo.getCodecInfo().getFrameRate();
            final int    iFrameInter = mirrorInfo.getCodecInfo().getIFrameInterval();
            if (width        == 0 ||
                height       == 0 ||
                bitRate      == 0 ||
                frameRate    == 0 ||
                iFrameInter  == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ProtocolPackage process(final PackageProto.PackageEntity packageEntity, boolean fromUdp) {
        try {
            synchronized (MirrorService.lock) {
                final ScreenMirrorProto.MirrorInfoEntity mirrorInfo = ScreenMirrorProto.MirrorInfoEntity.parseFrom(packageEntity.getContent());
                // This runs before validation, so a package rejected below has still set the
                // target frame rate. A begin without one (JPEG frames) keeps the current rate.
                if (mirrorInfo.getCodecInfo().getFrameRate() > 0) {
                    MirrorManager.getInstance().setTargetFrameRate(mirrorInfo.getCodecInfo().getFrameRate());
                }
                logger.info("ScreenMirrorBegin:" + mirrorInfo.toString());
                // Debug aid: while the app is toggled, it shows the frame rate and capture size as
                // a toast.
                if (MirrorApplication.getInstance().isToggled()) {
                    ToastUtil.getInstance().showLongTextToast(mirrorInfo.getCodecInfo().getFrameRate() + " " + mirrorInfo.getCaptureWidth() + " " + mirrorInfo.getCaptureHeight());
                }
                if (!isCodecInfoValid(mirrorInfo)) {
                    logger.error("Unsupported codec params");
                    // unsuccessful
                    FeedbackPackage feedbackPackage = new FeedbackPackage(packageEntity.getId(), PackageProto.FeedbackError.InvalidOperation);
                    return feedbackPackage;
                }

                final MirrorService mirrorService = MirrorManager.getInstance().getService();
                if (mirrorService != null) {
                    synchronized (lock) {
                        // Duplicates are found by comparing the text forms of the two protos. A
                        // repeated begin with equal fields returns before anything is reassigned,
                        // so reportMirrorInfoChanged is not called a second time.
                        if (mirrorService.currentMirrorInfo != null && mirrorService.currentMirrorInfo.toString().equals(mirrorInfo.toString())) {
                            logger.error("same screen mirror begin again");
                            return null;
                        }
                    }
                    mirrorService.currentMirrorInfo = mirrorInfo;
                    // Stored on the data processor's static field, so it applies to every frame
                    // processed after this begin.
                    ScreenMirrorDataProcessor.throughUdp = mirrorInfo.getThroughUdp();
                    // Tells the frame pool whether this session carries codec info, which the
                    // frame data that follows depends on.
                    mirrorService.getFramePool().setHasCodecInfo(mirrorInfo.hasCodecInfo());
                    mirrorService.reportMirrorInfoChanged(mirrorInfo, packageEntity.getId());
                } else {
                    logger.error("mirrorService is null");
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // A malformed payload only prints its trace; the method then returns null and the
            // sender gets no feedback.
            e.printStackTrace();
        }
        return null;
    }

}
