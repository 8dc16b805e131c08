/*
 * Wraps a frame index and a package index in a protobuf message and returns it, tagged
 * ResendMirrorData, as this request's payload, with both indices added to the text form.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.util.Pair;

import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.message.AbstractRequestPackage;

public class ResendMissedFrameRequestProcessor extends AbstractRequestPackage {
    private ScreenMirrorProto.MissingFrameEntity mEntity;

    /**
     * The message is built once here, so each call to createPayload returns the same entity.
     */
    public ResendMissedFrameRequestProcessor(int frameIndex, int packageIndex) {
        mEntity = ScreenMirrorProto.MissingFrameEntity.newBuilder()
                .setFrameIndex(frameIndex).setPackageIndex(packageIndex).build();
    }

    @Override
    protected Pair<PackageProto.EntityType, MessageLite> createPayload() {
        return new Pair(PackageProto.EntityType.ResendMirrorData, mEntity);
    }

    @Override
    public String toString() {
        return super.toString() + "FrameIndex:" + mEntity.getFrameIndex() + " PackageIndex:" + mEntity.getPackageIndex();
    }
}
