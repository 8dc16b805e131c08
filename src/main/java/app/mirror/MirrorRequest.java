package app.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

/**
 * A request of the TV to the sender, sent by MirrorService.sendMirrorRequest: the mirror size.
 */
public interface MirrorRequest {
    ScreenMirrorProto.MirrorSizeEntity getRequestEntity();
}
