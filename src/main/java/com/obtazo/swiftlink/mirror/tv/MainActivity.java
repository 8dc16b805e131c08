/*
 * Hosts the TV app's main screen, where a column of four focusable items decides which of four
 * content fragments is shown in R.id.content. onCreate reuses fragments restored by tag, gives
 * MirrorManager the real display size, and connects the mirror, DLNA and album services before
 * starting InternetSpeedTestService and registering on the EventBus. Once MirrorManager reports a
 * connection, the activity follows mirror status and opens MirrorActivity on the step from
 * Prepared to Mirroring. A pair request posted on the EventBus becomes an accept or deny dialog,
 * and the answer is posted back as a PairDeviceResponseEvent. Back press unregisters the listeners
 * and disconnects the services, and onDestroy stops the speed test service and ends the process.
 */
package com.obtazo.swiftlink.mirror.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.analytics.UMengManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumManager;
import com.obtazo.swiftlink.mirror.tv.database.DeviceType;
import com.obtazo.swiftlink.mirror.tv.fragment.AboutFragment;
import com.obtazo.swiftlink.mirror.tv.fragment.AlbumFragment;
import com.obtazo.swiftlink.mirror.tv.fragment.HelpFragment;
import com.obtazo.swiftlink.mirror.tv.fragment.MirrorFragment;
import com.obtazo.swiftlink.mirror.tv.mirror.InternetSpeedTestService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorError;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.tv.socket.SocketCore;
import com.obtazo.swiftlink.mirror.tv.ui.MainLeftItem;
import com.obtazo.swiftlink.mirror.tv.ui.NewVersionDialog;
import com.obtazo.swiftlink.mirror.tv.ui.PrivacyStatementDialog;
import com.obtazo.swiftlink.mirror.tv.util.Events;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements View.OnFocusChangeListener,
        MirrorService.OnMirrorStatusListener, MirrorManager.OnConnectStatusChangedListener {

    /**
     * Set to the running activity in onCreate; volatile so a thread reading it through getInstance
     * sees that write.
     */
    private static volatile MainActivity instance;
    private Logger mLogger = Logger.getLogger(getClass());
    private MainLeftItem mMirrorItem;
    private MainLeftItem mAlbumItem;
    private MainLeftItem mAboutItem;
    private MainLeftItem mHelpItem;
    private FragmentManager mFragmentManager;
    private MirrorFragment mMirrorFragment;
    private AlbumFragment mAlbumFragment;
    private AboutFragment mAboutFragment;
    private HelpFragment mHelpFragment;
    private Fragment mCurrentFragment;
    private SocketCore socketCore;
    public Handler mHandler;
    /**
     * Bundle key under which onSaveInstanceState stores the class name of the shown fragment,
     * which is also that fragment's tag.
     */
    private final String KEY_CURRENT_ITEM = "key_current_item";
    /**
     * Previous mirror status, compared in onMirrorStatusChanged to catch the step from Prepared to
     * Mirroring; it starts at Idle, so a first report of Mirroring alone opens nothing.
     */
    private MirrorStatus mLastStatus = MirrorStatus.Idle;

    public static MainActivity getInstance() {
        if (instance == null) {
            synchronized (MainActivity.class) {
                if (instance == null) {
                    instance = new MainActivity();
                }
            }
        }

        return instance;
    }

    public MainActivity() {
    }

    private MirrorManager mMirrorManager;
    private NewVersionDialog mNewVersionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance() hands out this running screen from now on.
        instance = this;

        setContentView(R.layout.activity_main);

        mFragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the fragments, so the
        // fields are pointed at those instances, found by the class-name tags onFocusChange gives
        // them when it adds them.
        if (savedInstanceState != null) {
            mMirrorFragment = (MirrorFragment) mFragmentManager.findFragmentByTag(MirrorFragment.class.getName());
            mAlbumFragment = (AlbumFragment) mFragmentManager.findFragmentByTag(AlbumFragment.class.getName());
            mAboutFragment = (AboutFragment) mFragmentManager.findFragmentByTag(AboutFragment.class.getName());
            mHelpFragment = (HelpFragment) mFragmentManager.findFragmentByTag(HelpFragment.class.getName());
            // mCurrentFragment is restored as well, so the next focus change hides the fragment
            // that is actually on screen.
            String tag = savedInstanceState.getString(KEY_CURRENT_ITEM);
            if (tag != null) {
                mCurrentFragment = mFragmentManager.findFragmentByTag(tag);
            }
        }
        // On a first start, or when no fragment was found under a tag, a new one is made; it is
        // attached only when its item first gains focus.
        if (mMirrorFragment == null) {
            mMirrorFragment = new MirrorFragment();
        }
        if (mAlbumFragment == null) {
            mAlbumFragment = new AlbumFragment();
        }
        if (mAboutFragment == null) {
            mAboutFragment = new AboutFragment();
        }
        if (mHelpFragment == null) {
            mHelpFragment = new HelpFragment();
        }

        // The connect listener is registered before connectService is called, so
        // onConnectStatusChanged can attach the mirror status listener once the service is
        // reached.
        mMirrorManager = MirrorManager.getInstance();
        mMirrorManager.registerOnConnectStatusChangedListener(MainActivity.this);
        // getRealMetrics reports the full screen size, including the areas taken by system bars,
        // and MirrorManager is given that size.
        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        mMirrorManager.setDisplayMetrics(realDisplayMetrics);
        mMirrorManager.connectService();

        mMirrorItem = findViewById(R.id.mirror);
        mMirrorItem.setOnFocusChangeListener(this);
        mAlbumItem = findViewById(R.id.album);
        mAlbumItem.setOnFocusChangeListener(this);
        mAboutItem = findViewById(R.id.about);
        mAboutItem.setOnFocusChangeListener(this);
        mHelpItem = findViewById(R.id.help);
        mHelpItem.setOnFocusChangeListener(this);

        // Focusing the mirror item runs onFocusChange, which attaches MirrorFragment as the first
        // content.
        mMirrorItem.requestFocus();
        DLNAManager.getInstance().connectService();
        AlbumManager.getInstance().connectService();

        // Locale.equals needs an exact match, so the help item shows only for zh-CN; zh-TW or
        // plain zh hides it.
        if (Locale.getDefault().equals(new Locale("zh", "CN"))) {
            mHelpItem.setVisibility(View.VISIBLE);
        } else {
            mHelpItem.setVisibility(View.GONE);
        }

        // PrivacyStatementDialog is shown only when MirrorApplication reports a first launch.
        if (MirrorApplication.getInstance().isFirstLaunch()) {
            PrivacyStatementDialog dialog = new PrivacyStatementDialog();
            dialog.show(getSupportFragmentManager(), null);
        }


        // From API 26 the service is started with startForegroundService, which expects it to call
        // startForeground soon after; any exception is logged, and the rest of onCreate still
        // runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, InternetSpeedTestService.class));
            } else {
                startService(new Intent(this, InternetSpeedTestService.class));
            }
        } catch (Exception e) {
            mLogger.error("InternetSpeedTestThread" + e.toString());
        }



        // Registration comes last, so pair events reach onGetRequestEvent only once the views and
        // fragments exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved class name matches the tag used when onFocusChange adds the fragment, which
        // lets onCreate find it again.
        if (mCurrentFragment != null) {
            outState.putString(KEY_CURRENT_ITEM, mCurrentFragment.getClass().getName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both calls share one try; an exception is only logged and does not hold back the process
        // exit below.
        try {
            stopService(new Intent(this, InternetSpeedTestService.class));
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            mLogger.error("InternetSpeedTestThread" + e.toString());
        }
        // System.exit ends the whole process, and any state not released above goes with it.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // Listeners are removed before the services are disconnected, so no status or connect
        // callback reaches this activity after it leaves.
        mMirrorManager.unregisterMirrorStatusListener(this);
        mMirrorManager.unregisterOnConnectStatusChangedListener(this);
        mMirrorManager.disconnectService();
        AlbumManager.getInstance().disconnectService();
        DLNAManager.getInstance().disconnectService();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events are passed to AboutFragment only while it is the shown fragment; its result
        // is ignored, and default handling always follows.
        if (mCurrentFragment == mAboutFragment) {
            mAboutFragment.onKeyLongPress_Fragment(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * True between onResume and onPause.
     */
    private boolean mIsVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisible = true;
        // A NewVersionDialog held in the field is shown on resume and then cleared, so it appears
        // only once.
        if (mNewVersionDialog != null) {
            mNewVersionDialog.show(getSupportFragmentManager(), null);
            mNewVersionDialog = null;
        }

        UMengManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisible = false;
        UMengManager.onPause(this);
    }

    private void checkForUpdate() {
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        mFragmentManager = getSupportFragmentManager();

        // Only gaining focus switches content. The matching item is marked selected and the other
        // three unselected, so the chosen item keeps its selected state after focus moves into the
        // content.
        if (hasFocus) {
            Fragment fragment = null;
            String fragmentTag = "";
            switch (v.getId()) {
                case R.id.mirror:
                    fragment = mMirrorFragment;
                    fragmentTag = MirrorFragment.class.getName();
                    UMengManager.sendMainItemEventData("Main_Item_Mirror");
                    mMirrorItem.setSelected(true);
                    mAlbumItem.setSelected(false);
                    mAboutItem.setSelected(false);
                    mHelpItem.setSelected(false);
                    break;
                case R.id.album:
                    fragment = mAlbumFragment;
                    fragmentTag = AlbumFragment.class.getName();
                    UMengManager.sendMainItemEventData("Main_Item_Album");
                    mMirrorItem.setSelected(false);
                    mAlbumItem.setSelected(true);
                    mAboutItem.setSelected(false);
                    mHelpItem.setSelected(false);
                    break;
                case R.id.about:
                    fragment = mAboutFragment;
                    fragmentTag = AboutFragment.class.getName();
                    UMengManager.sendMainItemEventData("Main_Item_About");
                    mMirrorItem.setSelected(false);
                    mAlbumItem.setSelected(false);
                    mAboutItem.setSelected(true);
                    mHelpItem.setSelected(false);
                    break;
                case R.id.help:
                    fragment = mHelpFragment;
                    fragmentTag = HelpFragment.class.getName();
                    UMengManager.sendMainItemEventData("Main_Item_Help");
                    mMirrorItem.setSelected(false);
                    mAlbumItem.setSelected(false);
                    mAboutItem.setSelected(false);
                    mHelpItem.setSelected(true);
                    break;
            }

            try {
                // Focusing the item of the fragment already shown does nothing. Otherwise the
                // current fragment is hidden rather than removed, so each fragment keeps its views
                // and state between switches.
                if (fragment != null && fragment != mCurrentFragment) {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    if (mCurrentFragment != null) {
                        if (mCurrentFragment == mAboutFragment) {
                            // AboutFragment gets changeFocus before it is hidden.
                            mAboutFragment.changeFocus();
                        }
                        transaction.hide(mCurrentFragment);
                    }

                    mCurrentFragment = fragment;
                    // A fragment already attached, or one restored under this tag, is only shown.
                    // Otherwise it is added with its class name as tag, which is the tag
                    // onSaveInstanceState and onCreate rely on.
                    if (mCurrentFragment.isAdded() || mFragmentManager.findFragmentByTag(fragmentTag) != null) {
                        transaction.show(mCurrentFragment);
                    } else {
                        transaction.add(R.id.content, mCurrentFragment, mCurrentFragment.getClass().getName());
                    }
                    // commitAllowingStateLoss lets a switch go through after the state has been
                    // saved, where commit would throw; such a switch may be lost on recreation.
                    transaction.commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onMirrorStatusChanged(MirrorStatus status, MirrorError error) {
        // runOnUiThread puts the check and startActivity on the main thread; mLastStatus is
        // touched only inside these runnables, so statuses are compared in the order they arrive.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (status == MirrorStatus.Mirroring && mLastStatus == MirrorStatus.Prepared) { // when from selecting device to mirroring status
                    Intent intent = new Intent(MainActivity.this, MirrorActivity.class);
                    startActivity(intent);
                }

                // Updated for every status, so a sequence of Prepared, Mirroring, Mirroring opens
                // MirrorActivity only once.
                mLastStatus = status;
            }
        });
    }

    @Override
    public void onConnectStatusChanged(boolean isConnected) {
        // A report of disconnection is ignored; each report of a connection registers the status
        // listener.
        if (isConnected) {
            mMirrorManager.registerMirrorStatusListener(this);
        }
    }

    /**
     * Asks the user whether to pair a phone. A device that AlbumDeviceManager already has as
     * paired is answered Paired at once, with no dialog.
     */
    private void showAlertDialog(String phoneName, String mKey, DeviceType type) {

        AlertDialog.Builder builder = null;
        // The Material light dialog theme exists from API 21; older systems get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        if (AlbumDeviceManager.getInstance().isDevicePaired(mKey)) {
            // already paired, no confirmation needed
            EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Paired));
            return;
        } else {
            // The [device_name] placeholder in the pairDevice string is replaced with the phone's
            // name.
            builder.setMessage(getString(R.string.pairDevice).replace("[device_name]", phoneName));
        }
        // Not cancelable, so Back cannot close the dialog without one of the two answers.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.deny,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deny passes nulls to notifyPairDevice, whereas accept passes the phone's
                        // name, key and type.
                        AlbumDeviceManager.getInstance().notifyPairDevice(null, null, null);
                        // if user deny this app's request, need to notify album to do something
                        EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Deny));
                    }
                });
        builder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlbumDeviceManager.getInstance().notifyPairDevice(phoneName, mKey, type);
                        EventBus.getDefault().post(new Events.PairDeviceResponseEvent(Events.EventResponse.Agree));
                    }
                });
        builder.show();
    }

    /**
     * Delivered on the main thread, which the dialog needs. Only a request whose error field
     * equals PAIR opens it, and the raw device type is mapped through DeviceType.fromValue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRequestEvent(Events.PairDeviceEvent event) {
        if (event.error == Events.EventRequest.PAIR) {
            showAlertDialog(event.deviceInfo.getDeviceName(), event.deviceInfo.getDeviceKey(), DeviceType.fromValue(event.deviceInfo.getDeviceType()));
        }
    }

}
