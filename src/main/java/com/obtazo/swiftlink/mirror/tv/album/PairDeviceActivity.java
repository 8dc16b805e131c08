/*
 * Shows a full-window, non-cancelable dialog asking whether a named device may use the album
 * service; start launches it from any context with name, key and numeric type extras. Accept
 * registers the device with AlbumDeviceManager, and deny calls addDevice with nulls. Both buttons
 * then finish the activity, and onDestroy queues a pair-result event with the answer and the
 * device type name.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import app.analytics.AnalyticsManager;

import com.obtazo.swiftlink.mirror.analytics.model.EventPairResult;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.R;

import app.cloud2.DeviceType2;

public class PairDeviceActivity extends Activity {

    private String deviceName;
    private String deviceKey;
    private DeviceType2 deviceType;
    /**
     * Stays "Other" when the activity is destroyed without a button press.
     */
    private String pairAnswer = "Other";

    public static void start(Context context, String name, String key, int type) {
        Intent intent = new Intent(context, PairDeviceActivity.class);
        intent.putExtra("key_device_name", name);
        intent.putExtra("key_device_key", key);
        intent.putExtra("key_device_type", type);
        // NEW_TASK is required when the caller is not an Activity, such as a service or
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        deviceName = getIntent().getStringExtra("key_device_name");
        deviceKey = getIntent().getStringExtra("key_device_key");
        // A missing type extra becomes 0 before it is mapped through DeviceType2.fromValue.
        deviceType = DeviceType2.fromValue(getIntent().getIntExtra("key_device_type", 0));


        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        // An empty name is replaced with the localized phone label before it fills the
        // [device_name] placeholder.
        if(deviceName.isEmpty())
            deviceName = getString(R.string.phone);
        builder.setMessage(getString(R.string.request_album_service).replace("[device_name]", deviceName));
        // Back presses and outside touches cannot dismiss the dialog, so only Accept or Deny
        // closes it.
        builder.setCancelable(false);


        builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlbumDeviceManager.getInstance().addDevice(null, null, null);
                pairAnswer = "No";
                finish();
            }
        });

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlbumDeviceManager.getInstance().addDevice(deviceName, deviceKey, deviceType);
                pairAnswer = "Yes";
                finish();
            }
        });
        builder.show();

    }

    @Override
    protected void onDestroy() {
        // The event is queued in onDestroy, so it is sent whether the activity closes through a
        // button or another path.
        AnalyticsManager.getInstance().queueEvent(
                new EventPairResult(pairAnswer, deviceType.name()).toJson(),
                NeroMessage.EVENT_PAIR_RESULT);
        super.onDestroy();
    }
}
