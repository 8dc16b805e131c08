package model;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import app.mirror.MirrorRequest;

/**
 * A mirror size the TV asks the sender for, as a fraction of the sender's screen (0.75f is sent
 * as 0.75).
 */
public class MediaItem implements MirrorRequest {
    private final ScreenMirrorProto.MirrorSizeEntity entity;

    private MediaItem(float sizePercent) {
        entity = ScreenMirrorProto.MirrorSizeEntity.newBuilder().setMirrorSizePercent(sizePercent).build();
    }

    public static MediaItem fromSizePercent(float sizePercent) {
        return new MediaItem(sizePercent);
    }

    @Override
    public ScreenMirrorProto.MirrorSizeEntity getRequestEntity() {
        return entity;
    }
}
