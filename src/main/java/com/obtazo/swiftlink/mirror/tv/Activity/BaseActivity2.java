/*
 * Base activity that inflates a subclass layout into a shared frame, can rotate that frame by the
 * application's angle, keeps a network label and icon in step with hotspot or connection state,
 * and answers pair requests that arrive over EventBus. onCreate runs inflateContent, then
 * applyRotation, then the initData, initViews and initListeners hooks, and registers for events.
 * onResume adds network listeners whose callbacks call refreshNetworkStatus, and onDestroy undoes
 * the registrations, pending refreshes and the pair dialog. A pair request reaching the current
 * activity either gets a consent posted at once or goes through showPairDialog, whose buttons post
 * the answer and record it with AlbumDeviceManager and analytics.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsManager;
import app.cloud2.DeviceType2;
import app.util.AuthResult;
import app.util.ConsentHolder;
import app.util.EmptyPlaceholder;
import app.util.NetworkUtil;
import app.util.PairInfo2;
import app.util.PairType;

import com.obtazo.swiftlink.mirror.analytics.model.EventPairResult;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.MusicPlayerActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.ConnectDialog;
import com.obtazo.swiftlink.mirror.tv.ui.dialog.PairModeDialog;

import app.mirror.MirrorState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity2 extends AppCompatActivity
		implements NetworkUtil.ConnectivityListener, NetworkUtil.HotspotListener {

	/**
	 * Shared singleton; this activity adds itself as a listener on every onResume and removes
	 * itself only in onDestroy.
	 */
	protected NetworkUtil networkManager = NetworkUtil.getInstance();
	private String tag = "BaseActivity";

	/**
	 * Becomes true only when a refresh finds a Wi-Fi connection; while it is false,
	 * scheduleNetworkRefresh keeps polling.
	 */
	private boolean networkAvailable = false;
	/**
	 * Set when an unknown SSID hid the text and icon, so the next refresh can show them again
	 * before re-evaluating.
	 */
	private boolean networkHiddenForUnknownSsid = false;

	/**
	 * Main-looper handler used only for the delayed network refresh; onDestroy clears it so no
	 * refresh runs afterwards.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());


	/**
	 * The one pair dialog this activity owns; showPairDialog cancels it before replacing it, and
	 * onDestroy cancels and clears it.
	 */
	ConnectDialog pairDialog;

	private TextView deviceNameView, networkTextView;
	private ImageView networkIconView;
	private ConstraintLayout contentLayout;

	/**
	 * Only these activities flip the application idle flag, to false in onResume and back to true
	 * in onDestroy.
	 */
	private boolean isMediaActivity() {
		return this instanceof MusicPlayerActivity
				|| this instanceof WebViewActivity
				|| this instanceof PdfOpenActivity;
	}

	/**
	 * Static, so the listener captures no activity; while the dialog is up the application is
	 * marked busy with pairing.
	 */
	private static void onConnectDialogShow(DialogInterface dialog) {
		MirrorApplication.getInstance().setIdle(false);
		MirrorApplication.getInstance().setPairDialogShowing(true);
	}

	private static void onConnectDialogDismiss(DialogInterface dialog) {
		MirrorApplication.getInstance().setIdle(true);
		MirrorApplication.getInstance().setPairDialogShowing(false);
	}

	/**
	 * Queues one refreshNetworkStatus call 1500 ms later; clearing the handler first keeps at most
	 * one refresh pending, and nothing is queued once Wi-Fi has set networkAvailable.
	 */
	private void scheduleNetworkRefresh() {
		if (networkAvailable) {
			return;
		}
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshNetworkStatus();
			}
		}, 1500);
	}

	/**
	 * Answers Deny without any dialog while mirroring or while the application is busy. Otherwise
	 * it replaces any earlier dialog and PairModeDialog fragment and shows a ConnectDialog whose
	 * three buttons are agree, deny and open the pair-mode settings.
	 */
	private void showPairDialog(final String deviceName, final String deviceId, final DeviceType2 deviceType) {
		if ((MirrorManager.getInstance().getState() == MirrorState.Mirroring)
				|| MirrorApplication.getInstance().isBusy()) {
			EventBus.getDefault().post(new ConsentHolder(AuthResult.Deny));
			return;
		}
		if (pairDialog != null) {
			pairDialog.cancel();
		}
		Fragment prev = getSupportFragmentManager().findFragmentByTag("PairModeDialog");
		if (prev != null) {
			// 已经添加到Activity中的dialogFragment不能再次add，否则报错如下：
			// Fragment already added
			// 所以先移除再add
			if (prev instanceof DialogFragment) {
				DialogFragment dialogFragment = (DialogFragment) prev;
				if (dialogFragment.isResumed()) {
					dialogFragment.dismiss();
				}
			}
			// Removing the old fragment here lets the third button add a new PairModeDialog under
			// the same tag.
			getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
		pairDialog = new ConnectDialog(this, getString(R.string.pairDevice)
				.replace("[device_name]", deviceName),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Both answers reset the dialog before recording the choice. Yes stores
						// the device as paired; No stores nothing.
						pairDialog.cancelAndReset();
						AlbumDeviceManager.getInstance().addDevice(deviceName, deviceId, deviceType);
						EventBus.getDefault().post(new ConsentHolder(AuthResult.Agree));

						AnalyticsManager.getInstance().queueEvent(new EventPairResult("Yes", deviceType.name()).toJson(), NeroMessage.EVENT_PAIR_RESULT);
					}

				}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pairDialog.cancelAndReset();
				// The No path passes null name, id and type to addDevice before posting Deny.
				AlbumDeviceManager.getInstance().addDevice(null, null, null);
				EventBus.getDefault().post(new ConsentHolder(AuthResult.Deny));

				AnalyticsManager.getInstance().queueEvent(new EventPairResult("No", deviceType.name()).toJson(), NeroMessage.EVENT_PAIR_RESULT);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Exceptions from show, such as an IllegalStateException after the activity state
				// is saved, are printed and dropped so the click cannot crash the activity.
				try {
					new PairModeDialog().show(getSupportFragmentManager(), "PairModeDialog");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Both listeners are set before show so the first show already updates the application
		// flags.
		pairDialog.setOnShowListener(BaseActivity2::onConnectDialogShow);
		pairDialog.setOnDismissListener(BaseActivity2::onConnectDialogDismiss);

		pairDialog.show();
	}

	protected boolean shouldKeepBackground() {
		return true;
	}

	protected boolean shouldRotateContent() {
		return true;
	}

	/**
	 * Rotates the content frame by the application angle in degrees, and does nothing when the
	 * angle is 0, no content was inflated, or the subclass opts out. In landscape the frame gets
	 * the screen height as width and the width as height: on a 1920x1080 screen it becomes
	 * 1080x1920, and a 90 degree rotation makes it cover the display. Constraining all four sides
	 * to 0, the parent id, centres the frame so it rotates about the screen centre.
	 */
	protected void applyRotation() {
		int rotation = MirrorApplication.getInstance().getAngle();
		if (rotation == 0
				|| null == contentLayout) {
			return;
		}

		if (!shouldRotateContent()) {
			return;
		}

		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
		// swap the content size when the rotation changes the orientation
		if (!MirrorApplication.getInstance().isPortrait()) {
			params.width = getResources().getDisplayMetrics().heightPixels;
			params.height = getResources().getDisplayMetrics().widthPixels;
		}
		params.topToTop = 0;
		params.bottomToBottom = 0;
		params.leftToLeft = 0;
		params.rightToRight = 0;
		contentLayout.setLayoutParams(params);
		contentLayout.setRotation(rotation);
	}

	/**
	 * Adds the layout to layout_base_content at match_parent. A 0 id, the getContentLayoutId
	 * default, returns before contentLayout is set, so applyRotation then skips rotation.
	 * Inflating with a null root drops the layout's own root parameters.
	 */
	public void inflateContent(int layoutResId) {
		if (0 == layoutResId) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentLayout = findViewById(R.id.layout_base_content);
		View targetView = inflater.inflate(layoutResId, null);
		if (!shouldKeepBackground()) {
			targetView.setBackgroundColor(Color.TRANSPARENT);
		}
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		contentLayout.addView(targetView, params);
	}

	/**
	 * The view is kept so onResume can re-read the device name each time the activity resumes.
	 */
	protected void bindDeviceName(TextView textView) {
		if (null == textView) {
			return;
		}
		deviceNameView = textView;
		textView.setText(MirrorApplication.getInstance().getDeviceName());
	}

	/**
	 * Only stores the icon; refreshNetworkStatus hides or shows it together with the text.
	 */
	protected void bindNetworkIcon(ImageView imageView) {
		if (null == imageView) {
			return;
		}
		networkIconView = imageView;
	}
	
	/**
	 * Picks the label in this order: hotspot SSID, Wi-Fi SSID, a wired label, else a no-network
	 * message. Nothing happens until bindNetworkText supplies the text view.
	 */
	protected void refreshNetworkStatus() {
		if (null == networkTextView) {
			return;
		}
		// Views hidden for an unknown SSID are shown again at the next refresh.
		if (networkHiddenForUnknownSsid) {
			networkHiddenForUnknownSsid = false;
			networkTextView.setVisibility(View.VISIBLE);
			networkIconView.setVisibility(View.VISIBLE);
		}
		if (networkManager.isHotspotEnabled()) {
			String ssid = networkManager.getHotspotSsid();
			// An SSID equal to the localized unknown-network string hides both views, though the
			// text is still set.
			if (TextUtils.equals(ssid, getString(R.string.unknown_wifi))) {
				networkTextView.setVisibility(View.GONE);
				networkIconView.setVisibility(View.GONE);
				networkHiddenForUnknownSsid = true;
			}
			networkTextView.setText(ssid);
		} else if (networkManager.isConnected()) {
			if (networkManager.isConnectedToWifi()) {
				String ssid = networkManager.getConnectionSsid();
				if (TextUtils.equals(ssid, getString(R.string.unknown_wifi))) {
					networkTextView.setVisibility(View.GONE);
					networkIconView.setVisibility(View.GONE);
					networkHiddenForUnknownSsid = true;
				}
				networkTextView.setText(ssid);
				networkAvailable = true;
			} else {
				networkTextView.setText(getString(R.string.wired_network));
				networkAvailable = false;
			}
			// Reached on both connected branches, but it returns at once after Wi-Fi, so only a
			// wired connection keeps polling every 1.5 s.
			scheduleNetworkRefresh();
		} else {
			networkTextView.setText(getString(R.string.no_usable_network));
			networkAvailable = false;
		}
	}

	/**
	 * Binding refreshes immediately so the label is correct without waiting for a callback.
	 */
	protected void bindNetworkText(TextView textView) {
		if (null == textView) {
			return;
		}
		networkTextView = textView;
		refreshNetworkStatus();
	}

	/**
	 * The arguments are ignored; refreshNetworkStatus reads the current state from networkManager.
	 */
	@Override
	public void onConnectivityChanged(boolean connected, int conType, String ip, String ssid) {
		refreshNetworkStatus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base layout must be set first because it supplies layout_base_content for
		// inflateContent.
		setContentView(R.layout.activity_base_layout);

		// Inflation comes before applyRotation, which needs contentLayout, and before the hooks,
		// so subclasses can find their views.
		inflateContent(getContentLayoutId());
		applyRotation();
		initData(savedInstanceState);
		initViews();
		initListeners();

		// Paired with unregister(this) in onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onHotspotChanged(boolean started, String hostname, String ip) {
		refreshNetworkStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		if (null != pairDialog) {
			pairDialog.cancel();
			pairDialog = null;
		}

		EventBus.getDefault().unregister(this);

		networkManager.removeConnectivityListener(this);
		networkManager.removeHotspotListener(this);

		if (isMediaActivity()) {
			MirrorApplication.getInstance().setIdle(true);
		}
	}

	/**
	 * Runs on the main thread and only in the current activity, so each request gets a single
	 * answer. Types other than PAIR are ignored, and send-pair modes other than 1 and 2 always
	 * show the dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetRequestEvent(PairInfo2 target) {
		if (!MirrorApplication.getInstance().isCurrentActivity(this)) {
			return;
		}
		if (target.type == PairType.PAIR) {
			String id = target.target.getId();
			// mode 1: accept every request; mode 2: ask only for devices not paired yet
			if (MirrorApplication.getInstance().getSendPairMode() == 1) {
				EventBus.getDefault().post(new ConsentHolder(AuthResult.Agree));
				AlbumDeviceManager.getInstance().addDevice(target.target.getName(), target.target.getId(), DeviceType2.fromValue(target.target.getType()));
				return;
			} else if (MirrorApplication.getInstance().getSendPairMode() == 2) {
				// A null id counts as an unpaired device and leads to the dialog.
				if (null != id && AlbumDeviceManager.getInstance().hasDevice(id)) {
					EventBus.getDefault().post(new ConsentHolder(AuthResult.Paired));
				} else {
					showPairDialog(target.target.getName(), target.target.getId(), DeviceType2.fromValue(target.target.getType()));
				}
			} else {
				showPairDialog(target.target.getName(), target.target.getId(), DeviceType2.fromValue(target.target.getType()));
			}
		}
	}

	/**
	 * Clears the controller's pairing flag, printing and dropping any exception, then closes the
	 * pair dialog if it is showing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotPairCancelEvent(EmptyPlaceholder mMessage) {

		Log.d(tag, "onGotPairCancelEvent");
		if (!MirrorApplication.getInstance().isCurrentActivity(this)) {
			return;
		}
		try {
			MirrorManager.getInstance().getController().setPairingDevice(false);
		} catch (Exception e) {
			e.printStackTrace();

		}
		if (null != pairDialog && pairDialog.isShowing()) {
			pairDialog.cancelAndReset();
		}
	}

	@Override
	protected void onResume() {
		// This rebuilds application components if they are not initialized when an activity
		// resumes. It runs before super.onResume so that the lifecycle callbacks initBase registers
		// record this activity as the current one.
		if (!MirrorApplication.getInstance().isReady()) {
			Log.d("BaseActivity", "re-init MirrorApplication");
			MirrorApplication.getInstance().initBase();
			MirrorApplication.getInstance().init2();
			Log.d("BaseActivity", "re-init MirrorApplication done");
		}
		super.onResume();

		if (isMediaActivity()) {
			MirrorApplication.getInstance().setIdle(false);
		}

		networkManager.addConnectivityListener(this, true);
		networkManager.addHotspotListener(this, true);

		// Rebinding re-reads the device name each time the activity resumes.
		if (null != deviceNameView) {
			bindDeviceName(deviceNameView);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Empty hooks for subclasses, called from onCreate in the order initData, initViews,
	 * initListeners.
	 */
	protected void initListeners() {

	}

	protected void initData(Bundle savedInstanceState) {
	}

	/**
	 * Subclasses return their layout id; 0 means no content is inflated.
	 */
	protected int getContentLayoutId() {
		return 0;
	}

	protected void initViews() {
	}
}
