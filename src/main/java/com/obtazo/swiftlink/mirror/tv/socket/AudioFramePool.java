/*
 * Receives package entities, checks that their content parses as a frame-data message, and hands
 * each valid one to the processor that ReceivedProcessorFactory picks for its type. Processing
 * runs on one background thread, so processors run one at a time in arrival order rather than on
 * the caller's thread. Types with no processor are logged and dropped.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.socket.impl.PackageEntityListener;
import com.obtazo.swiftlink.mirror.tv.socket.impl.ReceivedProcessor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class AudioFramePool implements PackageEntityListener {

    private Logger mLogger = Logger.getLogger(getClass());

    /**
     * One worker thread keeps processing strictly sequential; processors need not be thread-safe
     * against each other.
     */
    private final Executor mReceivedRequestExecutor = Executors.newFixedThreadPool(1);
    private MirrorService mMirrorService;

    public AudioFramePool(MirrorService mirrorService) {
        mMirrorService = mirrorService;
    }

    @Override
    public void onPackageEntityReceived(final PackageProto.PackageEntity entity, final boolean fromTcp) {
        PackageProto.EntityType type = entity.getType();

        try {
            // The parsed result is discarded; this call only acts as a check, because content that
            // fails to parse throws and skips dispatch entirely.
            ScreenMirrorProto.FrameDataEntity.parseFrom(entity.getContent());
            // The processor is chosen before queuing, so an unknown type never occupies the worker
            // thread.
            final ReceivedProcessor receivedProcessor = ReceivedProcessorFactory.createReceivedProcessor(type);
            if (receivedProcessor != null) {
                mReceivedRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        receivedProcessor.onReceived(entity, fromTcp);
                    }
                });
            } else {
                mLogger.error("Invalid received processor type:" + type);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }
}
