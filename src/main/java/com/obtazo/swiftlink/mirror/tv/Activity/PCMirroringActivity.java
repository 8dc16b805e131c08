/*
 * Shows the steps for mirroring a computer to this device, along with the device name, the network
 * name and icon, and, once a usable address is known, the IP and port to connect to. onCreate
 * looks up the views, builds the step texts, hands the real screen metrics to MirrorManager and
 * installs a focus guard. Network callbacks rebuild the step 2 text from MirrorManager's
 * connection info. The demo video reaches BaseVideoActivity through getVideoContainer,
 * getCoverImageRes and getVideoUri, and onResume starts it only in landscape.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import base.BaseVideoActivity;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import app.mirror.MirrorState;

import org.apache.log4j.Logger;

import app.util.SpanUtil;

// 继承自BaseVideoActivity，用于电脑镜像功能的活动
public class PCMirroringActivity extends BaseVideoActivity{

    // 日志记录器
    private Logger logger = Logger.getLogger("PCMirroringActivity");
    protected TextView step2Title;
    private TextView step3Title;
    private TextView step1Title;
    protected TextView wifiNameText;
    protected TextView deviceNameText;
    protected ImageView wifiIconImage;
    private ConstraintLayout videoCard;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    /**
     * Last view that held focus; the global focus listener uses it to pull focus back when focus
     * is lost. It stays null until the first focus change.
     */
    private View lastFocusedView;
    private ScrollView step1Scroll;

    private Uri videoUri;

    private MirrorState mirrorState = MirrorState.Idle;

    private MirrorManager mirrorManager;

    @Override
    protected int getContentLayoutId() {
        if(MirrorApplication.getInstance().isLandscape()){
            return R.layout.activity_pcmirroring;
        }else{
            return R.layout.activity_pcmirroring_portrait;
        }
    }

    // 初始化视图组件
    protected void initViews6() {
        step2Title = findViewById(R.id.pc_mirror_step2_title);
        wifiNameText = findViewById(R.id.pc_mirror_wifi_name);
        deviceNameText = findViewById(R.id.pc_mirror_device_name);
        wifiIconImage = findViewById(R.id.pc_mirror_activity_wifi_icon);
        step1Scroll = findViewById(R.id.pc_mirror_step1);
        videoCard = findViewById(R.id.pc_mirror_video_card);
        setupStepTexts();
        // Keeps the step 1 scroll area out of D-pad focus; onKeyDown scrolls it directly instead.
        step1Scroll.setFocusable(false);
    }

    /**
     * 初始化MirrorManager并设置设备名称和WiFi信息
     */
    private void initMirrorDisplay(){
        mirrorManager = MirrorManager.getInstance();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including areas used by system bars.
        display.getRealMetrics(displayMetrics);
        mirrorManager.setDisplayMetrics(displayMetrics);
        bindDeviceName(deviceNameText);
        bindNetworkIcon(wifiIconImage);
        bindNetworkText(wifiNameText);
    }

    // 设置步骤文本内容
    private void setupStepTexts() {
        step3Title = findViewById(R.id.pc_mirror_step3_title);
        step1Title = findViewById(R.id.pc_mirror_step1_title);
        String pcMirrorPre = getString(R.string.pc_mirror_step1_content);
        // The [PRODUCT_NAME] placeholder in the resource string is replaced by the app name before
        // the step label is prefixed.
        String pcMirrorAfter = pcMirrorPre.replace("[PRODUCT_NAME]", getString(R.string.app_name));
        String step1 = getString(R.string.step_1) + " " + pcMirrorAfter;
        // Step 1 and step 2 go through SpanUtil.applyColorSpans with the accent color; step 3 is
        // set as plain text.
        SpanUtil.applyColorSpans(step1Title, step1, getColor(R.color.color_DABDFF));
        String step3 = getString(R.string.step_3) + " " + getString(R.string.pc_mirroring_step3_content_send).replace("[PRODUCT_NAME]", getString(R.string.app_name));
        step3Title.setText(step3);
        String step2 = getString(R.string.step_2) + " " + getString(R.string.pc_mirroring_step2_content);
        SpanUtil.applyColorSpans(step2Title, step2, getColor(R.color.color_DABDFF));
    }

    @Override
    protected void refreshNetworkStatus(){
        // The base class refresh runs first. Step 2 is then rebuilt only when the connection info
        // is valid, the view exists and the address is not link-local (169.254.x.x); otherwise the
        // text from setupStepTexts or from the last update stays.
        super.refreshNetworkStatus();
        // 更新步骤文本内容,包括ip地址和端口显示
        ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        if(connectionInfo != null && connectionInfo.isValid() && step2Title != null &&
                !connectionInfo.getIp().startsWith("169.254")){
            String step21 = getString(R.string.step_2) + " " + getString(R.string.pc_mirroring_step2_content);
            String step22 = getResources().getString(R.string.ip_and_port).replace("[_IP_]", "{" + connectionInfo.getIp() + "}");
            step22 = step22.replace("[_PORT_]", "{" + String.valueOf(connectionInfo.getPort())+"}");
            String step2AfterReplace = step21 + "\n" + step22;
            SpanUtil.applyColorSpans(step2Title, step2AfterReplace, getColor(R.color.color_DABDFF));
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, int type, String ssid, String ip) {
        // Connectivity and hotspot changes both just rebuild the network status and step texts;
        // their arguments are not used.
        refreshNetworkStatus();
    }

    @Override
    public void onHotspotChanged(boolean isConnected, String ssid, String ip) {
        refreshNetworkStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews6();
        initMirrorDisplay();
        // android.resource URI of the raw video in this app's package, later returned by
        // getVideoUri.
        videoUri = Uri.parse("android.resource://" + MirrorApplication.getInstance().getPackageName() + "/" + R.raw.pc_mirror_video);
        // 设置返回按钮点击监听器
        findViewById(R.id.pc_mirror_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 获取根视图并监听焦点变化
        View rootView = getWindow().getDecorView().getRootView();
        // When focus would be lost entirely, it is sent back to the last focused view. If none has
        // been recorded yet, the resulting exception sends focus to the back button instead.
        rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // 空焦点处理
                if (newFocus == null) {
                    try {
                        lastFocusedView.requestFocus(); // 重新请求上一个有焦点的View焦点
                    } catch (Exception e) {
                        findViewById(R.id.pc_mirror_back).requestFocus();
                    }
                } else {
                    lastFocusedView = newFocus; // 更新最后一个获得焦点的View
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    // 处理按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down jump the step 1 scroll to its top or bottom, and the key is still passed to
        // super, so normal focus movement also happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                step1Scroll.fullScroll(ScrollView.FOCUS_UP);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                step1Scroll.fullScroll(ScrollView.FOCUS_DOWN);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected ConstraintLayout getVideoContainer() {
        return videoCard;
    }

    @Override
    protected int getCoverImageRes() {
        return R.mipmap.pc_mirroring;
    }

    @Override
    protected Uri getVideoUri() {
        return videoUri;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In portrait the video is never scheduled.
        if(MirrorApplication.getInstance().isLandscape()){
            scheduleVideo();
        }
    }
}
