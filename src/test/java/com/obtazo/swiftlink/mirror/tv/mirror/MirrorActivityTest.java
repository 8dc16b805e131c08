package com.obtazo.swiftlink.mirror.tv.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;


/**
 * The mirror screen (J7): the order in which queued frames reach the renderer, and what the remote's
 * keys do to the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MirrorActivityTest {

    private static MirrorFrame frame(int type, int index) {
        return new MirrorFrame(new byte[]{0, 0, 0, 1, 0x41, 1}, type, index);
    }

    /**
     * The service MirrorManager binds, as the home screen does; the phone's client info is set as
     * the exchange sets it.
     */
    private static ServiceController<MirrorService> bindService(Application app) {
        ServiceController<MirrorService> controller = Robolectric.buildService(MirrorService.class);
        MirrorService service = controller.create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MirrorService.class), service.onBind(new Intent()));
        MirrorManager manager = MirrorManager.getInstance();
        manager.init(app);
        manager.setDisplayMetrics(app.getResources().getDisplayMetrics());
        manager.connectService();
        shadowOf(Looper.getMainLooper()).idle();
        service.setClientInfo(ScreenMirrorProto.ClientInfo.newBuilder()
                .setType(ScreenMirrorProto.ClientType.Android).setName("Pixel").setVersion("5.0.0")
                .setScreenWidth(1080).setScreenHeight(2340).build());
        return controller;
    }

    @Test
    public void framesLeaveTheQueueByIndexAndStaleOnesAreDropped() {
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).get();
        // Taken by index, not by arrival.
        activity.onFrameData(frame(0, 2));
        activity.onFrameData(frame(0, 1));
        assertEquals(1, activity.takeFrame().mFrameIndex);
        assertEquals(2, activity.takeFrame().mFrameIndex);
        // A key frame drops the ordinary frames queued before it.
        activity.onFrameData(frame(0, 3));
        activity.onFrameData(frame(0, 4));
        activity.onFrameData(frame(1, 5));
        activity.onFrameData(frame(0, 6));
        assertEquals(5, activity.takeFrame().mFrameIndex);
        assertEquals(6, activity.takeFrame().mFrameIndex);
        // A config frame starts the queue afresh.
        activity.onFrameData(frame(0, 7));
        activity.onFrameData(frame(2, 8));
        MirrorFrame config = activity.takeFrame();
        assertEquals(8, config.mFrameIndex);
        assertEquals(2, config.mFrameDataType);
        // For a MediaTek decoder SEI units (NAL type 6) are not queued.
        activity.setMtk(true);
        activity.onFrameData(new MirrorFrame(new byte[]{0, 0, 0, 1, 0x06, 5}, 0, 9));
        activity.onFrameData(frame(0, 10));
        assertEquals(10, activity.takeFrame().mFrameIndex);
        // A backlog over 24 frames is cut down to 24 before a frame is handed out: 30 queued, the
        // 6 lowest are dropped.
        for (int i = 20; i < 50; i++) {
            activity.onFrameData(frame(0, i));
        }
        assertEquals(26, activity.takeFrame().mFrameIndex);
    }

    @Test
    public void remoteKeysScaleRotateAndPauseThePicture() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MirrorService> service = bindService(app);
        ActivityController<MirrorActivity> controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        MirrorActivity activity = controller.get();
        // Image mirroring (no codec info): a 1080x2340 phone in a 1920x1080 window is drawn
        // 498x1080 on a SurfaceView.
        activity.onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                .setScreenWidth(1080).setScreenHeight(2340).setMirrorSizePercent(1f).build());
        LinearLayout container = activity.findViewById(R.id.texture_view_container);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // UP makes the picture fill the screen, DOWN brings back its own size.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surfaceView.getLayoutParams().width);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(498, surfaceView.getLayoutParams().width);
        assertEquals(1080, surfaceView.getLayoutParams().height);

        // In fill mode UP steps through fit (1920/498), 2x and 3x; the fill step is skipped in
        // portrait; DOWN steps back.
        MirrorApplication.getInstance().toggleFillMode();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1920f / 498, surfaceView.getScaleX(), 0.001f);
        assertEquals(1920f / 498, surfaceView.getScaleY(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(3f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(3f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(2f, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1920f / 498, surfaceView.getScaleX(), 0.001f);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1f, surfaceView.getScaleX(), 0.001f);
        MirrorApplication.getInstance().toggleFillMode();

        // Images turn a quarter at a time: RIGHT clockwise, LEFT back.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(90, MirrorActivity.rotation);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(270, MirrorActivity.rotation);

        // CENTER pauses (the pause view shows) and resumes.
        View pauseView = activity.findViewById(R.id.layoutPauseView);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, pauseView.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.GONE, pauseView.getVisibility());

        controller.pause().stop().destroy();
        MirrorManager.getInstance().disconnectService();
        service.destroy();
    }
}
