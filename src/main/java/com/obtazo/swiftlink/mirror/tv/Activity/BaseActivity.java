/*
 * A base screen that keeps a network-name label in step with Wi-Fi, wired and hotspot changes, and
 * shows a pairing prompt when another device asks to pair. Subclasses hand over their views
 * through setDeviceName, setWifiName and setWifiIcon. The network listeners, registered in
 * onResume, then redraw the label through setWifiName. On a wired network, a main-thread handler
 * retries that redraw on a timer. Pairing events arrive through EventBus while the screen is
 * started; the prompt's buttons report the user's choice to AlbumDeviceManager, post a response
 * event and send an analytics event.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.analytics.model.EventPairResult;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.database.DeviceType;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.tv.ui.ConnectDialog;
import com.obtazo.swiftlink.mirror.tv.util.Events;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity implements NetworkUtil.OnConnectivityChangedListener,
        NetworkUtil.OnApChangedListener {
    /**
     * Holds the pairing dialog most recently created. A new request replaces it, and a
     * PairCancelEvent closes it.
     */
    ConnectDialog connectDialog;
    protected NetworkUtil mNetworkUtil = NetworkUtil.getInstance();
    private TextView mDeviceName;
    private TextView mWifiName;
    private ImageView mWifiIcon;
    /**
     * True only after a Wi-Fi name has been shown. While it is false, setNetWorkInfoAndQrCode
     * schedules another redraw.
     */
    private boolean setQRCodeSuccess = false;
    /**
     * Bound to the main looper, so retries touch the views on the UI thread; onDestroy clears it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume but removed only in onDestroy. Each callback simply re-runs
        // setWifiName.
        mNetworkUtil.registerOnConnectivityChangedListener(this, true);
        mNetworkUtil.registerOnApChangedListener(this, true);

        // Refreshes the name only once a subclass has supplied the label, reusing the stored view.
        if (mDeviceName != null) {
            setDeviceName(mDeviceName);
        }
    }

    protected void setDeviceName(TextView deviceName) {
        if (deviceName == null) {
            return;
        }
        // The view is kept so onResume can refresh the text later.
        mDeviceName = deviceName;
        mDeviceName.setText(MirrorApplication.getInstance().getDeviceName());
    }

    protected void setBg(ViewGroup motherLayout) {
        MirrorApplication.getInstance().setBg(motherLayout);
    }

    protected void setWifiName(TextView wifiName) {
        // The label is stored and drawn at once, and it is redrawn on each network callback from
        // then on.
        mWifiName = wifiName;
        setWifiName();
    }

    /**
     * Only stores the view; it takes effect on the next setWifiName call, which shows or hides it
     * together with the label.
     */
    protected void setWifiIcon(ImageView imageView) {
        mWifiIcon = imageView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so pairing requests are handled only
        // while the screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNetworkUtil.unregisterOnConnectivityChangedListener(this);
        mNetworkUtil.unregisterOnApChangedListener(this);
        // Drops any pending retry so it cannot run after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConnectivityChanged(boolean connected, int networkType, String networkName, String ip) {
        setWifiName();
    }

    @Override
    public void onApStatusChanged(boolean enabled, String ssid, String ip) {
        setWifiName();
    }

    /**
     * Show the name of the current network.
     */
    protected void setWifiName() {
        if (mWifiName == null) {
            return;
        }
        // Both views are made visible first, so a name hidden by an earlier call reappears.
        mWifiName.setVisibility(View.VISIBLE);
        if (mWifiIcon != null) {
            mWifiIcon.setVisibility(View.VISIBLE);
        }

        CharSequence strName = null;
        // An enabled hotspot takes precedence over the LAN state, and its SSID is shown without
        // scheduling a retry.
        if (mNetworkUtil.isApEnabled()) {
            strName = mNetworkUtil.getApSSID();

            // The views are hidden but the text is still set. They are made visible again at the
            // start of the next call.
            if (TextUtils.equals(strName, getString(R.string.unknown_wifi))) {
                mWifiName.setVisibility(View.INVISIBLE);
                mWifiIcon.setVisibility(View.INVISIBLE);
            }
            mWifiName.setText(strName);
        } else if (mNetworkUtil.isLAN()) {
            if (mNetworkUtil.isWiFi()) {
                strName = mNetworkUtil.getSSID();

                if (TextUtils.equals(strName, getString(R.string.unknown_wifi))) {
                    mWifiName.setVisibility(View.INVISIBLE);
                    mWifiIcon.setVisibility(View.INVISIBLE);
                }
                mWifiName.setText(strName);
                // A known Wi-Fi state counts as success, so the call below only cancels any
                // pending retry.
                setQRCodeSuccess = true;
                setNetWorkInfoAndQrCode();
            } else {
                // A wired connection leaves the flag false, which makes the call below schedule
                // another check.
                strName = getString(R.string.wired_network);
                mWifiName.setText(strName);
                setQRCodeSuccess = false;
                setNetWorkInfoAndQrCode();
            }
        } else {
            // With no network the flag is cleared but nothing is scheduled, so the retry loop ends
            // here.
            strName = getString(R.string.no_usable_network);
            mWifiName.setText(strName);
            setQRCodeSuccess = false;
        }
    }

    private void setNetWorkInfoAndQrCode() {
        // Removing first keeps at most one retry pending. Example on a wired network: a call at 0
        // ms posts a retry for 1500 ms, and that retry lands in the wired branch again and posts
        // another one. The label is therefore re-checked every 1.5 s until Wi-Fi appears or the
        // network is lost.
        mHandler.removeCallbacksAndMessages(null);
        if (!setQRCodeSuccess) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setWifiName();
                }
            }, 1500);
        }
    }

    private void showAlertDialog(final String mName, final String mKey, final DeviceType mDeviceType) {
        AlertDialog.Builder mDialogBuilder;
        if (Build.VERSION.SDK_INT >= 21) {
            mDialogBuilder = new AlertDialog.Builder(BaseActivity.this, android.R.style.Theme_Material_Light_Dialog);
        } else {
            mDialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        }
        if (AlbumDeviceManager.getInstance().isDevicePaired(mKey)) {
            EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Paired));
        } else {
            mDialogBuilder.setMessage(getString(R.string.pairDevice).replace( "[device_name]", mName));
            mDialogBuilder.setCancelable(false);
            mDialogBuilder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    AlbumDeviceManager.getInstance().notifyPairDevice(null, null, null);
                    EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Deny));
                }
            });
            mDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    AlbumDeviceManager.getInstance().notifyPairDevice(mName, mKey, mDeviceType);
                    EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Agree));
                }
            });
            mDialogBuilder.show();
        }
    }
    /**
     * Any earlier dialog is cancelled first so only one prompt is on screen. The device name
     * replaces the [device_name] placeholder in the message.
     */
    private void showDialog(final String mName, final String mKey, final DeviceType mDeviceType) {

        if (connectDialog != null) {
            connectDialog.cancel();
        }

        connectDialog = new ConnectDialog(BaseActivity.this, getString(R.string.pairDevice).replace("[device_name]", mName), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting passes the device's name, key and type on. Denying, below, passes
                // nulls instead.
                AlbumDeviceManager.getInstance().notifyPairDevice(mName, mKey, mDeviceType);
                EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Agree));
                // Records the answer and the device type's name before the dialog is closed.
                NeroAnalyticsManager.getInstance().sendEvent(new EventPairResult("Yes", mDeviceType.name()).toJson(), 17);
                connectDialog.cancel();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumDeviceManager.getInstance().notifyPairDevice(null, null, null);
                EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Deny));
                NeroAnalyticsManager.getInstance().sendEvent(new EventPairResult("No", mDeviceType.name()).toJson(), 17);
                connectDialog.cancel();
            }

        });
        connectDialog.show();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(final Events.PairDeviceEvent event) {
        // Only events whose error field equals PAIR open a prompt.
        if (event.error == Events.EventRequest.PAIR) {
            // While mirroring, the request is dropped without a prompt and no response event is
            // posted.
            if (MirrorManager.getInstance().getMirrorStatus() != MirrorStatus.Mirroring) {
                showDialog(event.deviceInfo.getDeviceName(), event.deviceInfo.getDeviceKey(), DeviceType.fromValue(event.deviceInfo.getDeviceType()));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPairCancelEvent(final Events.PairCancelEvent event) {
        // Closes the prompt only if one exists and is still showing, so a late cancel does
        // nothing.
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.cancel();
        }
    }

}
