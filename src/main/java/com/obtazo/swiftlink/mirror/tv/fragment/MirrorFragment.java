/*
 * Drives the TV screen that shows how to connect for mirroring: the network label, the IP address
 * and port, and a QR code built from the mirror connection info. Network and hotspot changes from
 * NetworkUtil call setSSID, which rewrites the label and, unless the mirror service is Idle,
 * rebuilds the QR code. Mirror status callbacks switch between the QR code and an error panel on
 * the UI thread. Once MirrorManager reports a connection, the fragment attaches itself as a mirror
 * callback. QR bitmaps are encoded on a background thread, and a request counter discards results
 * that have been superseded.
 */
package com.obtazo.swiftlink.mirror.tv.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;

import app.mirror.MirrorError;
import app.mirror.MirrorState;
import app.util.CommonUtils;

/**
 * Each listener callback ends up changing the visibility of the same group of views: IP, port, QR
 * image, scan tip, progress bar and error container.
 */
public class MirrorFragment extends Fragment implements NetworkUtil.OnConnectivityChangedListener, NetworkUtil.OnApChangedListener,
        MirrorService.MirrorStatusListener, MirrorManager.StateListener {

    private NetworkUtil mNetworkUtil;
    private MirrorManager mMirrorManager;
    private MirrorService mirrorService;
    /**
     * Holds the previous status seen by onMirrorStatusChanged, so a Prepared event generates a QR
     * code only on the step from Idle and not on a repeated Prepared.
     */
    private MirrorState mLastMirrorStatus = MirrorState.Idle;

    private TextView mIp;
    private TextView mPort;
    private TextView mNetworkName;
    private TextView mTvName;
    private ImageView mQRCode;
    private TextView mScanTip;
    private ProgressBar mProgressBar;
    private View mQRCodeErrorContainer;
    /**
     * Increases by one for each QR encode started; a finished encode is shown only if its number
     * still equals this value.
     */
    private int mQRCodeRequest;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_mirror, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIp = view.findViewById(R.id.tv_ip);
        mPort = view.findViewById(R.id.tv_port);
        mNetworkName = view.findViewById(R.id.tv_network);
        mTvName = view.findViewById(R.id.tv_device);
        mQRCode = view.findViewById(R.id.iv_qr_code);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mScanTip = view.findViewById(R.id.scan_tip);
        mQRCodeErrorContainer = view.findViewById(R.id.qr_code_error_container);
        mMirrorManager = MirrorManager.getInstance();
        mNetworkUtil = NetworkUtil.getInstance();
        // Listeners are registered only after every view field is bound, because their callbacks
        // write to those views.
        mNetworkUtil.registerOnConnectivityChangedListener(this, true);
        mNetworkUtil.registerOnApChangedListener(this, true);
        mMirrorManager.addListener(this);
        mTvName.setText(getString(R.string.device_name).replace("[device_name]", CommonUtils.getDeviceName(getContext())));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mNetworkUtil.unregisterOnConnectivityChangedListener(this);
        mNetworkUtil.unregisterOnApChangedListener(this);
        // Undoes the attachCallback made in onStateChanged, so mirror status updates stop reaching
        // a fragment whose views are gone.
        mMirrorManager.detachCallback(this);
        mMirrorManager.removeListener(this);
    }

    @Override
    public void onConnectivityChanged(boolean isNetworkConnected, int connectedType, String networkTypeName, String extraInfo) {
        setSSID();
    }

    @Override
    public void onApStatusChanged(boolean isApEnabled, String SSID, String networkName) {
        setSSID();
    }

    /**
     * Checks the hotspot first, then LAN (Wi-Fi or wired), then no network. IP and port are hidden
     * up front; only generateQRCode shows them again, and only for a valid address.
     */
    private void setSSID() {
        mIp.setVisibility(View.GONE);
        mPort.setVisibility(View.GONE);
        mNetworkName.setVisibility(View.VISIBLE);
        String SSID = null;
        if (mNetworkUtil.isApEnabled()) {
            SSID = mNetworkUtil.getApSSID();
            mNetworkName.setText(getString(R.string.hotspot_name).replace("[hotspot_name]", SSID));
            if (mMirrorManager.getServiceState() != MirrorState.Idle) {
                generateQRCode();
            }
        } else if (mNetworkUtil.isLAN()) {
            if (mNetworkUtil.isWiFi()) {
                SSID = mNetworkUtil.getSSID();
                // When the SSID is one of the unknown placeholders, the label is hidden. SSID
                // still holds the placeholder, so the link step below runs on the hidden view.
                if(SSID.equals(getString(R.string.unknown_wifi)) || SSID.equals(getString(R.string.unknown_hotspot))){
                    mNetworkName.setVisibility(View.GONE);
                }else{
                    mNetworkName.setText(getString(R.string.wifi_name).replace("[wifi_name]", SSID));
                }
            } else {
                mNetworkName.setText(getString(R.string.network_name).replace("[network_name]", getString(R.string.wired_network)));
            }
            if (mMirrorManager.getServiceState() != MirrorState.Idle) {
                generateQRCode();
            }
        } else {
            mNetworkName.setText(getString(R.string.network_name).replace("[network_name]", getString(R.string.no_usable_network)));
            // With no usable network there is nothing to encode, so the error panel replaces the
            // QR code whatever the mirror state is.
            showQRCodeError();
        }
        // Only the hotspot and Wi-Fi branches assign SSID, so the wired and no-network labels get
        // no clickable link.
        if (!TextUtils.isEmpty(SSID)) {
            // Makes the SSID text inside the label clickable. A click opens the tethering settings
            // while the hotspot is on, and the Wi-Fi settings otherwise.
            Link link = new Link(SSID).setTextColor(Color.parseColor("#007aff"))
                    .setTextColorOfHighlightedLink(getResources().getColor(R.color.focus_stroke)).setHighlightAlpha(.4f)
                    .setUnderlined(true)
                    .setBold(false)
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String text) {
                            try {
                                if (mNetworkUtil.isApEnabled()) {
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Targets a fixed activity inside the system settings package;
                                    // if the device has no such activity, startActivity throws and
                                    // the catch below absorbs it.
                                    ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
                                    intent.setComponent(cn);
                                    MirrorFragment.this.startActivity(intent);
                                } else {
                                    final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            LinkBuilder.on(mNetworkName).addLink(link).build();
        }
    }

    @Override
    public void onMirrorStatusChanged(MirrorState status, MirrorError error) {
        // The service can report after the fragment is detached, when getActivity would return
        // null, so updates are dropped in that case.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // States other than Idle and Prepared change no views but still update
                    // mLastMirrorStatus below.
                    switch (status) {
                        case Idle:
                            showQRCodeError();
                            break;
                        case Prepared:
                            // For example, Idle then Prepared on Wi-Fi generates a QR code; a
                            // second Prepared sees Prepared as the last status and skips it.
                            if (mLastMirrorStatus == MirrorState.Idle && (mNetworkUtil.isLAN() || mNetworkUtil.isApEnabled())) {
                                generateQRCode();
                            }
                            break;
                    }
                    mLastMirrorStatus = status;
                }
            });
        }
    }

    @Override
    public void onStateChanged(boolean isConnected) {
        // A disconnect does nothing here; the callback is detached only in onDestroyView.
        if (isConnected) {
            mMirrorManager.attachCallback(this);
        }
    }

    private void showQRCodeError() {
        mQRCode.setVisibility(View.INVISIBLE);
        mScanTip.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mQRCodeErrorContainer.setVisibility(View.VISIBLE);
    }

    private void generateQRCode() {
        // Clears the previous QR result and error first; the progress bar is left as it was until
        // a new encode starts.
        mQRCode.setVisibility(View.INVISIBLE);
        mScanTip.setVisibility(View.INVISIBLE);
        mQRCodeErrorContainer.setVisibility(View.INVISIBLE);
        ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        // A missing or invalid connection info shows the error panel instead of a code.
        if (connectionInfo == null || !connectionInfo.isValid()) {
            showQRCodeError();
        } else if (!connectionInfo.getIp().startsWith("169.254")) {//Discard 169.254 ip address
            mIp.setVisibility(View.VISIBLE);
            mIp.setText(getString(R.string.ip_address).replace("[ip]", connectionInfo.getIp()));
            mPort.setVisibility(View.VISIBLE);
            mPort.setText(getString(R.string.port).replace("[port]", String.valueOf(connectionInfo.getPort())));
            String qrCodeString = connectionInfo.getQRCodeString();
            mProgressBar.setVisibility(View.VISIBLE);
            createQRCodeBitmap(qrCodeString);
        }
    }

    private void createQRCodeBitmap(String qrString) {
        // Converts 350dp to pixels for a square bitmap, e.g. 700 x 700 at density 2.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getResources().getDisplayMetrics());
        // Captures this encode's number so the result can be matched against later requests.
        final int request = ++mQRCodeRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the main thread because encoding can be slow.
                Bitmap bitmap = CommonUtils.createQrCodeBitmap(qrString, size, size);
                // Checked after encoding finishes, since the fragment may have been detached while
                // the bitmap was being built.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If two encodes start as 1 and 2 and number 1 finishes last, it sees
                            // 1 != 2 and returns, so an older code never replaces a newer one.
                            if (request != mQRCodeRequest) {
                                return;
                            }
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mQRCode.setVisibility(View.VISIBLE);
                            mScanTip.setVisibility(View.VISIBLE);
                            mQRCode.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }
}
