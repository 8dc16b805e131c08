/*
 * Declares what a renderer calls on its frame source: fetch the config frame and mirror frames,
 * and report the first shown frame and each received frame.
 */
package com.obtazo.swiftlink.mirror.tv.render;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorFrame;

public interface MirrorFrameProvider {

    public MirrorFrame getConfigFrame();

    public MirrorFrame getMirrorFrame();

    public void onFirstFrameShowed();

    public void onMirrorFrameReceived(MirrorFrame frame);

}
