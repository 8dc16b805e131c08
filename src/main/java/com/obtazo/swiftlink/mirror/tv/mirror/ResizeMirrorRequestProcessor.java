/*
 * Carries a mirror size fraction in a protobuf message and returns it, tagged ResizeScreenMirror,
 * as this request's payload.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.util.Pair;

import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.message.AbstractRequestPackage;

public class ResizeMirrorRequestProcessor extends AbstractRequestPackage {
    private ScreenMirrorProto.MirrorSizeEntity mEntity;

    /**
     * The float is stored unchanged in the size percent field with no range check, so 0.5f is sent
     * as 0.5, not 50.
     */
    public ResizeMirrorRequestProcessor(float quality) {
        mEntity = ScreenMirrorProto.MirrorSizeEntity.newBuilder()
                .setMirrorSizePercent(quality).build();
    }

    @Override
    protected Pair<PackageProto.EntityType, MessageLite> createPayload() {
        return new Pair(PackageProto.EntityType.ResizeScreenMirror, mEntity);
    }

    @Override
    public String toString() {
        return super.toString() + "Mirror size percent:" + mEntity.getMirrorSizePercent();
    }
}
