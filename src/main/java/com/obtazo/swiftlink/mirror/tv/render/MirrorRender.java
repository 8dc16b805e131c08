/*
 * Declares the renderer contract: start binds a view, a surface, the mirror settings and a frame
 * provider, and stop ends that run.
 */
package com.obtazo.swiftlink.mirror.tv.render;

import android.view.Surface;
import android.view.View;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

public interface MirrorRender {

    public void start(View view, Surface surface, ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity, MirrorFrameProvider provider);

    public void stop();

}
