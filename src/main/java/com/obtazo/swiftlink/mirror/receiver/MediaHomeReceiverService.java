/*
 * Runs a DLNA media renderer as an Android service: onCreate builds a MediaRendererDevice with a
 * persistent UUID and fills in its AVTransport, ConnectionManager and RenderingControl callbacks.
 * Start intents become numbered messages on a MediaHomeHandler, which runs start, stop, state
 * notification and activity launch on the main looper. SetAVTransportURI turns the controller's
 * URI and metadata into a PlaybackQueue held on MirrorApplication. It then either opens the player
 * or image activity, or, when the app is in the background or the screen is locked, records the
 * action on the queue; other transport commands use the same split and go to MediaHomeRemote when
 * the app is in front. The reported transport state comes from the front activity and the player
 * state, and notifyPlayerStateChange publishes it as a LastChange event.
 */
package com.obtazo.swiftlink.mirror.receiver;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.obtazo.swiftlink.mirror.analytics.model.EventDLNAReceiver;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.Activity.ImageActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.MainActivity;
import com.obtazo.swiftlink.mirror.tv.Activity.PlayerActivity;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.analytics.AnalyticsManager;
import app.download.schedule.HttpMessageUtils;
import app.download.schedule.ValueHolder;
import app.media.DeviceUtils;
import app.media.Logger2;
import app.media.LoggerProvider;
import app.media.M3u8Parser;
import app.media.MediaUtils;
import app.media.NetworkLocks;
import app.media.PlaybackQueue;
import app.media.PlaylistItem;
import app.playback.MediaHomeRemote;
import app.playback.PlayerControl;
import app.storage.StorageUtils;
import app.util.FileUtils;

public class MediaHomeReceiverService extends Service {
	/**
	 * onStartCommand compares incoming actions with these strings case-insensitively, so a
	 * sender's capitalisation does not matter.
	 */
	public static String startDeviceAction = "com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiver.startDevice";
	public static String stopDeviceAction = "com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiver.stopDevice";
	public static String playerStateChangeAction = "com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiver.playerStateChange";
	public static String newPlayAction = "com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiver.newPlay";
	public static String playerDestroyedAction = "com.obtazo.swiftlink.mirror.receiver.MediaHomeReceiver.playerDestroyed";
	/** The home screen starts the service with this action: it starts the renderer device. */
	public static final String ACTION = startDeviceAction;

	private final static String TAG = "MediaHomeReceiverService";

	private static final Logger2 logger = LoggerProvider.getLogger();

	/**
	 * Holds the service only through a WeakReference, so queued messages do not keep a destroyed
	 * service alive; once it has been collected, handleMessage returns without doing anything.
	 */
	private static class MediaHomeHandler extends Handler {
		private WeakReference<MediaHomeReceiverService> serviceRef = null;

		public MediaHomeHandler(MediaHomeReceiverService s) {
			serviceRef = new WeakReference<MediaHomeReceiverService>(s);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaHomeReceiverService service = null;
			if (serviceRef == null) {
				return;
			} else {
				service = serviceRef.get();
				if (service == null)
					return;
			}
			// Codes: 1 starts the device, 2 stops the service, 4 calls networkUpdated, 3 and 6
			// both publish the transport state, and 5 opens the media activity; any other code is
			// ignored.
			switch (msg.what) {
				case 1:
					service.startDevice();
					break;
				case 2:
					service.stopSelf();
					break;
				case 4:
					service.releaseRootDevice();
					break;
				case 3:
				case 6:
					service.notifyPlayerStateChange();
					break;
				case 5:
					service.launchMediaActivity();
					break;
			}
		}
	}

	/**
	 * Created in initRootDevice during onCreate; every other method dereferences it without a null
	 * check, so none may run before onCreate.
	 */
	protected MediaRendererDevice rootDevice;
	private Handler messageHandler;
	/**
	 * Non-null exactly while network locks are held: startDevice creates and acquires them once,
	 * and stopDevice releases them and clears the field.
	 */
	private NetworkLocks dlnaServer = null;
	/**
	 * Port loaded from the "PORT" preference, 0 when none was saved; startDevice passes it to
	 * startServer as the preferred port.
	 */
	private int port = 0;
	/**
	 * Same object as this, kept so the anonymous callback objects can pass the service as a
	 * Context.
	 */
	private Service serviceContext;

	private static String zeroTime = "00:00:00";
	private static String emptyText = "";
	private static String networkType = "NETWORK";
	private static String supportedTransportActions= "Play,Stop,Pause,Seek,X_DLNA_SeekTime,Next";
	/**
	 * Read only by index: transportStates[4] is NO_MEDIA_PRESENT, [0] STOPPED, [1]
	 * PAUSED_PLAYBACK, [2] PLAYING, [3] TRANSITIONING.
	 */
	private static String[] playModes = new String[]{"NORMAL", "REPEAT_ONE","REPEAT_ALL", "RANDOM", "SHUFFLE"};
	private static String[] transportStates = new String[]{"STOPPED", "PAUSED_PLAYBACK", "PLAYING", "TRANSITIONING","NO_MEDIA_PRESENT"};
	private static String[] statusValues = new String[]{"OK", "ERROR"};
	/**
	 * Updated by getTransportState whenever the computed state differs, ignoring case.
	 */
	static private String lastTransportState = "";

	/**
	 * Pending start, stop and release messages are dropped first, so the latest request wins: a
	 * queued start followed by this call leaves only the stop. State and launch messages (3, 5, 6)
	 * stay queued.
	 */
	private void requestStopService() {
		cancelPendingMessages();
		messageHandler.sendEmptyMessage(2);
	}

	private void requestStartDevice() {
		cancelPendingMessages();
		messageHandler.sendEmptyMessage(1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is driven only through startService intents.
		return null
				;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.err.println("service onCreate");
		// serviceContext is assigned after this call, but the callbacks read it only when a
		// controller invokes them, which needs the server started by a later message.
		initRootDevice();
		messageHandler = new MediaHomeHandler(this);
		serviceContext = this;
		Log.d(TAG, "onCreate: " +  getCacheDir().getPath());
		// Hands the cache directory path to StorageUtils before any playback code can need it.
		StorageUtils.setCacheDir(getCacheDir().getPath());
	}

	@Override
	public void onDestroy() {
		System.err.println("service onDestroy");
		// Stops the server and releases the network locks, so nothing stays bound once the service
		// is gone.
		stopDevice();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the system delivers when it restarts a sticky service, is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (startDeviceAction.equalsIgnoreCase(action)) {
				requestStartDevice();
			} else if (stopDeviceAction.equalsIgnoreCase(action)) {
				requestStopService();
			} else if (playerStateChangeAction.equalsIgnoreCase(action)) {
				messageHandler.sendEmptyMessage(3);
			} else if (newPlayAction.equalsIgnoreCase(action)) {
				messageHandler.sendEmptyMessage(5);
			} else if (playerDestroyedAction.equalsIgnoreCase(action)) {
				messageHandler.sendEmptyMessage(6);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		System.err.println("service onTaskRemoved");
		stopDevice();
	}

	protected void initRootDevice() {
		// The renderer UUID is persisted in the "DMR_SERVICE" preferences, so controllers see the
		// same device across restarts. On first run it is a name-based UUID derived from
		// ANDROID_ID, which gives the same value for the same device even after the preferences
		// are cleared.
		String uuid = getSharedPreferences("DMR_SERVICE", MODE_PRIVATE).getString("UUID", "");
		if (uuid == null || uuid.isEmpty()) {
			uuid = UUID.nameUUIDFromBytes(
					Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()).toString();
			if(uuid == null || uuid.isEmpty()) {
				uuid = UUID.randomUUID().toString();
			}
			SharedPreferences.Editor editor = getSharedPreferences("DMR_SERVICE", MODE_PRIVATE).edit();
			editor.putString("UUID", uuid);
			// commit writes synchronously, so the UUID is stored before the device is built.
			editor.commit();
		}
		port = getSharedPreferences("DMR_SERVICE", MODE_PRIVATE).getInt("PORT", 0);
		// The friendly name is the device model joined to the app name, with " - " between them.
		rootDevice = new MediaRendererDevice(uuid, Build.MODEL + " - " + getResources().getString(R.string.app_name));
		Log.d(TAG, "creatRootDevice: " + rootDevice.rootDevice.description);
		// currentUri holds the unescaped metadata from the last accepted SetAVTransportURI.
		// getMediaInfo returns it as is, and getPositionInfo escapes it again.
		rootDevice.avTransportHandler = new MediaRendererDevice.AVTransportHandler() {
			private String currentUri = "";
			private String currentMetaData = "";
			private String nextUri = "";
			@Override
			public synchronized void setAVTransportURI(long instanceId, String currentURI, String currentURIMetaData, String mediaType) {
				logger.debug("MH SetAVTransportURI " + currentURI + "    \n" + currentURIMetaData +"    \n" + mediaType);

				// Both the URI and the metadata are required; a call missing either is rejected
				// before the previous queue is touched.
				if (currentURI == null || currentURI.isEmpty() || currentURIMetaData == null || currentURIMetaData.isEmpty()){
					logger.error("SetAVTransportURI has a null param, CurrentURI =" + currentURI + ",  CurrentURIMetaData=" + currentURIMetaData);
					return;
				}

				// The old queue is cleared first. If the playlist parse yields nothing,
				// clientManager stays null, and the error branch below logs it.
				MirrorApplication.getInstance().clientManager = null;
				MirrorApplication.getInstance().hasAudioFlag = true;

				// The metadata arrives XML-escaped, so it is unescaped before media type detection
				// and before it is stored.
				String originalMetaData = HttpMessageUtils.unescapeXml(currentURIMetaData);
				int kind = MediaUtils.detectMediaType(originalMetaData, currentURI);
				this.currentUri = originalMetaData;

				// Kind 5 is a playlist. It is fetched and parsed from the URI on the calling
				// thread, playback starts at the first item marked selected (or 0 if none is), and
				// every item is tagged with mediaType.
				if(kind == 5){
					//For parsing Play List :
					List<PlaylistItem> playListItems = M3u8Parser.parseFromUrl(currentURI);
					if (playListItems != null && playListItems.size()>0){
						int iIndex = 0 ;
						for (int i = 0; i < playListItems.size(); i++){
							if(playListItems.get(i).isSelected()){
								iIndex = i;
								break;
							}
						}
						for (PlaylistItem item : playListItems) {
							item.setExtra(mediaType);
						}
						MirrorApplication.getInstance().clientManager = new PlaybackQueue(playListItems, iIndex, true, M3u8Parser.getLastError());
						logger.debug("SetAVTransportURI PLAY_LIST, hashcode"+ String.valueOf(MirrorApplication.getInstance().clientManager.hashCode()));
					}
				}else {
					PlaylistItem newItem = new PlaylistItem();
					String fileRoot = null;

					if (!currentURI.isEmpty()) {
						int nIndex = currentURI.lastIndexOf("/") + 1;
						newItem.setPath(currentURI.substring(nIndex, currentURI.length()));
						fileRoot = currentURI.substring(0, nIndex);
					}

					newItem.setExtra(mediaType);
					newItem.setKind(kind);
					newItem.setSize(MediaUtils.parseDurationAttribute(originalMetaData));

					// Kinds 0 and 3 take a resolution only when the parser returns exactly two
					// values; kinds 1 and 4 have their remaining fields filled from the metadata.
					if (newItem.isKindZeroOrThree()) {
						int[] indexes = MediaUtils.parseResolution(originalMetaData);
						if (indexes != null && indexes.length == 2) {
							newItem.setIndexes(indexes);
						}
					} else if (newItem.isKindOneOrFour()) {
						MediaUtils.parseMetadata(originalMetaData, newItem);
					}

					List<PlaylistItem> newList = new ArrayList<>();
					newList.add(newItem);

					// Wraps the single item in a one-entry queue starting at index 0, with
					// fileRoot as the last argument.
					MirrorApplication.getInstance().clientManager = new PlaybackQueue(newList, 0, false, fileRoot);
					logger.debug("SetAVTransportURI no PLAY_LIST");
				}

				// An activity cannot be brought forward from the background or behind the lock
				// screen, so there the SetUri action is only recorded on the queue with argument
				// -1; otherwise the media activity is launched at once.
				if (MirrorApplication.getInstance().clientManager != null) {
					if(isOnBackground(serviceContext) || isOnScreenLock()){
						logger.debug("MHR on background or locked! save MH action to PLManager");
						MirrorApplication.getInstance().clientManager.applyAction(PlaybackQueue.PlaybackAction.SetUri, -1);
					}else {
						logger.debug("Directly callActivity");
						launchMediaActivity();
					}
				}else {
					logger.error("SetAVTransportURI get a null PLManager!");
				}

			}

			@Override
			public void setPlayMode(long instanceId, String newPlayMode) {
				logger.debug("MH SetPlayMode " + newPlayMode);
			}
			@Override
			public void getDeviceCapabilities(long instanceId, ValueHolder<String> playMedia, ValueHolder<String> recMedia, ValueHolder<String> recQualityModes) {
				playMedia.value = networkType;
				recMedia.value = "Unknown";
				recQualityModes.value = "Unknown";
			}
			@Override
			public synchronized void previous(long instanceId, String speed) {
				logger.debug("MH set Previous");
				if(isOnBackground(serviceContext) || isOnScreenLock()){
					PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
					if (queue != null)
						queue.applyAction(PlaybackQueue.PlaybackAction.Prev, -1);
				}else {
					MediaHomeRemote.sendPrev(serviceContext, speed);
				}

			}
			@Override
			public synchronized void stop(long instanceId, String speed) {
				logger.debug("MH set Stop ");
				if(isOnBackground(serviceContext) || isOnScreenLock()){
					PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
					if (queue != null)
						queue.applyAction(PlaybackQueue.PlaybackAction.Stop, -1);
				}else {
					MediaHomeRemote.sendStop(serviceContext, speed);
				}
			}
			@Override
			public synchronized void play(long instanceId, String parameter, String speed) {
				logger.debug("MH set Play");
				// Play is ignored until a queue exists, and also until it has a current item and
				// some activity name is recorded as current.
				if (MirrorApplication.getInstance().clientManager == null) {
					return;
				}
				// only react once an item is queued and some activity is known to be in front
				if (MirrorApplication.getInstance().clientManager.getCurrentItem() != null
						&& ((MirrorApplication) getApplication()).currentActivityName != null) {
					if(isOnBackground(serviceContext) || isOnScreenLock()){
						MirrorApplication.getInstance().clientManager.applyAction(PlaybackQueue.PlaybackAction.Play, -1);
					}else {
						// When MainActivity is in front, the media activity is launched first
						// (possibly waiting for it, see launchMediaActivity) and then Play is
						// sent.
						if (((MirrorApplication) getApplication()).isCurrentActivityName(MainActivity.class.getName())) {
							launchMediaActivity();
						}
						MediaHomeRemote.sendPlay(serviceContext, speed);
					}
				}
			}
			@Override
			public void patentActivation(long instanceId, String action, ValueHolder<String> reason, String parameter) {
				logger.debug("MH set PatentActivation");
				// Unlike the other commands, nothing is recorded in the background or when locked;
				// the request is simply dropped.
				if(isOnBackground(serviceContext) || isOnScreenLock())
					return;
				MediaHomeRemote.sendParentActivation(serviceContext, parameter);
			}
			@Override
			public synchronized void seek(long instanceId, String type, String num, String target) {
				logger.debug("MH set Seek");
				// The seek target is converted to seconds once. In the background those seconds
				// are the queue action argument; in front they are sent with target.
				int seconds = MediaUtils.parseDuration(num);
				if(isOnBackground(serviceContext) || isOnScreenLock()){
					PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
					if (queue != null)
						queue.applyAction(PlaybackQueue.PlaybackAction.Seek, seconds);
				}else {
					MediaHomeRemote.sendSeek(serviceContext, seconds, target);
				}
			}
			@Override
			public synchronized void pause(long instanceId, String speed) {
				logger.debug("MH set Pause");
				if(isOnBackground(serviceContext) || isOnScreenLock()){
					PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
					if (queue != null)
						queue.applyAction(PlaybackQueue.PlaybackAction.Pause, -1);
				}else {
					MediaHomeRemote.sendPause(serviceContext, speed);
				}
			}
			@Override
			public void getCurrentTransportActions(long instanceId, ValueHolder<String> actions) {
				actions.value = supportedTransportActions;
			}
			@Override
			public void getMediaInfo(long instanceId, ValueHolder<Long> nrTracks, ValueHolder<String> mediaDuration, ValueHolder<String> currentURI, ValueHolder<String> currentURIMetaData, ValueHolder<String> nextURI, ValueHolder<String> nextURIMetaData, ValueHolder<String> playMedium, ValueHolder<String> recordMedium, ValueHolder<String> writeStatus) {
				// connectionHelper is null when no player exists, and the duration then reads
				// "00:00:00".
				PlayerControl playerControl = ((MirrorApplication)getApplication()).connectionHelper;

				nrTracks.value = 0l;
				mediaDuration.value = playerControl != null ? MediaUtils.formatHoursMinutesSeconds(playerControl.getDuration()) : zeroTime;
				PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
				// currentURI is left unset when there is no queue or no current item.
				if (queue != null && queue.getCurrentItem() != null){
					currentURI.value = queue.getCurrentItem().getFullPath();
				}
				currentURIMetaData.value = this.currentUri;
				nextURI.value = this.currentMetaData;
				nextURIMetaData.value = this.nextUri;
				playMedium.value = "NETWORK";
				recordMedium.value = "Unknown";
				writeStatus.value = "Unknown";
			}
			@Override
			public void getTransportInfo(long instanceId, ValueHolder<String> currentTransportState, ValueHolder<String> currentTransportStatus, ValueHolder<String> currentSpeed) {
				currentTransportState.value = getTransportState(serviceContext);
				// The status is always "OK" and the speed always "1"; only the state varies.
				currentTransportStatus.value = statusValues[0];
				currentSpeed.value = "1";
			}
			@Override
			public void getTransportSettings(long instanceId, ValueHolder<String> playMode, ValueHolder<String> recQualityMode) {
				playMode.value = playModes[0];
				recQualityMode.value = "";
			}
			@Override
			public void getPositionInfo(long instanceId, ValueHolder<Long> track,
									  ValueHolder<String> trackDuration, ValueHolder<String> trackMetaData,
									  ValueHolder<String> trackURI, ValueHolder<String> relTime,
									  ValueHolder<String> absTime, ValueHolder<Integer> relCount,
									  ValueHolder<Integer> absCount) {
				// With a player, relative and absolute times both come from the same position, and
				// absCount follows it. Without one, the times are empty, the counts are 0, and
				// trackURI falls back to "" when the queue or item is missing.
				PlayerControl playerControl = ((MirrorApplication)getApplication()).connectionHelper;
				track.value = 0l;
				int iPosition = 0;
				if (playerControl != null){
					trackDuration.value = MediaUtils.formatHoursMinutesSeconds(playerControl.getDuration());
					trackMetaData.value = HttpMessageUtils.escapeXml(currentUri);
					PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
					trackURI.value = (queue != null && queue.getCurrentItem() != null) ? queue.getCurrentItem().getFullPath() : "";
					relTime.value = MediaUtils.formatHoursMinutesSeconds(playerControl.getPosition());
					absTime.value = MediaUtils.formatHoursMinutesSeconds(playerControl.getPosition());
					relCount.value = playerControl.getPosition();
					iPosition = playerControl.getPosition();
				}else {
					trackDuration.value = zeroTime;
					trackMetaData.value = "";
					try {
						trackURI.value = MirrorApplication.getInstance().clientManager.getCurrentItem().getFullPath();
					}catch(Exception ex){
						trackURI.value = "";
					}
					relTime.value = "";
					absTime.value = "";
					relCount.value = 0;
				}
				absCount.value = iPosition;
			}
			@Override
			public synchronized void next(long instanceId, String speed) {
				logger.debug("MH set Next");
				if(isOnBackground(serviceContext) || isOnScreenLock()){
					PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
					if (queue != null)
						queue.applyAction(PlaybackQueue.PlaybackAction.Next, -1);
				}else {
					MediaHomeRemote.sendNext(serviceContext, speed);
				}
			}

		};
		// Reports a single connection with ID "0"; the sink list is the cached string from
		// buildProtocolInfo.
		rootDevice.connectionManagerHandler = new MediaRendererDevice.ConnectionManagerHandler() {
			@Override
			public void getProtocolInfo(ValueHolder<String> source, ValueHolder<String> sink) {
				source.value = emptyText;
				sink.value = MediaHomeReceiverService.getProtocolInfo();
			}
			@Override
			public void getCurrentConnectionIDs(ValueHolder<String> connectionIDs) {
				connectionIDs.value = "0";
			}
			@Override
			public void getConnectionInfo(int connectionID, ValueHolder<Integer> rcsID, ValueHolder<Integer> avTransportID,
										  ValueHolder<String> protocolInfo, ValueHolder<String> peerConnectionManager,
										  ValueHolder<Integer> peerConnectionID, ValueHolder<String> direction, ValueHolder<String> status) {
				rcsID.value = avTransportID.value = 0;
				protocolInfo.value = "";
				peerConnectionManager.value = "";
				peerConnectionID.value = -1;
				direction.value = "Input";
				status.value = "OK";
			}
		};
		rootDevice.renderingControlHandler = new MediaRendererDevice.RenderingControlHandler() {
			// Volume percentage remembered when mute is turned on, so unmuting can restore it.
			private int lastVolume = 0;

			@Override
			public void listPresets(long instanceId, ValueHolder<String> currentPresetNameList) {
				currentPresetNameList.value = "Unknown";
			}
			@Override
			public void selectPreset(long instanceId, String presetName) {
			}
			@Override
			public void getBrightness(long l, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setBrightness(long l, char i) {
			}
			@Override
			public void getContrast(long l, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setContrast(long l, char i) {
			}
			@Override
			public void getSharpness(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setSharpness(long instanceId, char arg1) {
			}
			@Override
			public void getRedVideoGain(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setRedVideoGain(long instanceId, char arg1) {
			}
			@Override
			public void getGreenVideoGain(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setGreenVideoGain(long instanceId, char arg1) {
			}
			@Override
			public void getBlueVideoGain(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setBlueVideoGain(long instanceId, char arg1) {
			}
			@Override
			public void getRedVideoBlackLevel(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setRedVideoBlackLevel(long instanceId, char arg1) {
			}
			@Override
			public void getGreenVideoBlackLevel(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setGreenVideoBlackLevel(long instanceId, char arg1) {
			}
			@Override
			public void getBlueVideoBlackLevel(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setBlueVideoBlackLevel(long instanceId, char arg1) {
			}
			@Override
			public void getColorTemperature(long instanceId, ValueHolder<Character> character) {
				character.value = 0;
			}
			@Override
			public void setColorTemperature(long instanceId, char arg1) {
			}
			@Override
			public void getHorizontalKeystone(long instanceId, ValueHolder<Short> integer) {
				integer.value = 0;
			}
			@Override
			public void setHorizontalKeystone(long instanceId, short arg1) {
			}
			@Override
			public void getVerticalKeystone(long instanceId, ValueHolder<Short> integer) {
				integer.value = 0;
			}
			@Override
			public void setVerticalKeystone(long instanceId, short arg1) {
			}
			@Override
			public void getMute(long instanceId, String channel, ValueHolder<Boolean> value) {
				// Muted is reported whenever the volume percentage reads 0, whatever the channel.
				value.value = DeviceUtils.getVolumePercent(serviceContext) == 0 ? true : false;
			}
			@Override
			public void setMute(long instanceId, String channel, boolean arg2) {
				Service context = serviceContext;
				int volume;
				if (arg2) {
					DeviceUtils.muteVolume(context);
					lastVolume = DeviceUtils.getVolumePercent(serviceContext);
					if(lastVolume == 0)
						return;
					volume = 0;
				}else {
					DeviceUtils.unmuteVolume(context);
					if(DeviceUtils.getVolumePercent(serviceContext) != 0)
						return;
					volume = lastVolume;
					if(volume == 0)
						return;
				}
				DeviceUtils.setVolumePercent(volume, serviceContext);
			}
			@Override
			public void getVolume(long instanceId, String channel, ValueHolder<Character> value) {
				// The percentage is cast to a char, so 40% is reported as the numeric value 40.
				value.value = (char)DeviceUtils.getVolumePercent(serviceContext);
			}
			@Override
			public void setVolume(long instanceId, String channel, int arg2) {
				DeviceUtils.setVolumePercent(arg2, serviceContext);
			}
			@Override
			public void getVolumeDBRange(long instanceId, String channel, ValueHolder<Short> minValue, ValueHolder<Short> maxValue) {
				// A dB range of 0 to 0, with dB get and set doing nothing, leaves controllers only
				// the percentage volume.
				minValue.value = 0;
				maxValue.value = 0;
			}
			@Override
			public void getVolumeDB(long instanceId, String channel, ValueHolder<Short> value) {
				value.value = 0;
			}
			@Override
			public void setVolumeDB(long instanceId, String channel, short arg2) {
			}
			@Override
			public void getLoudness(long instanceId, String channel, ValueHolder<Boolean> value) {
				value.value = false;
			}
			@Override
			public void setLoudness(long instanceId, String channel, boolean arg2) {
			}
		};
		// Initial LastChange, protocol info and connection IDs are published before the server
		// starts, so the first controller queries already get values.
		rootDevice.updateLastChange("0");
		rootDevice.setSourceProtocolInfo(emptyText);
		rootDevice.setSinkProtocolInfo(buildProtocolInfo());
		rootDevice.setCurrentConnectionIDs("0");
		rootDevice.setRenderingLastChange("0");
	}

	private void startDevice() {
		// Locks are acquired only when none are held, so repeated start messages do not stack
		// them.
		if(dlnaServer == null) {
			dlnaServer = new NetworkLocks(this);
			dlnaServer.acquireLocks();
		}
		System.err.println("startDevice");
		int systemAssignedPort;
		// startServer returns the port actually bound. When it is positive and differs from the
		// stored one, it is saved: a stored 0 with a bound 49152 saves 49152, which is requested
		// on the next start.
		if ((systemAssignedPort = rootDevice.startServer(180, port)) != port && systemAssignedPort > 0) {
			SharedPreferences.Editor editor = getSharedPreferences("DMR_SERVICE", MODE_PRIVATE).edit();
			editor.putInt("PORT", systemAssignedPort);
			editor.commit();
		}
	}

	private void stopDevice() {
		System.err.println("stopDevice");
		rootDevice.stopServer();
		// The null check lets stopDevice run after the locks were already released, as when
		// onTaskRemoved is followed by onDestroy.
		if(dlnaServer != null) {
			dlnaServer.releaseLocks();
			dlnaServer = null;
		}
	}

	static String getProtocolInfo() {
		return buildProtocolInfo();
	}

	/**
	 * Does nothing unless MirrorApplication reports itself active and the queue has a current item
	 * with a non-empty path. It queues an analytics event with the file name and path before
	 * choosing the activity.
	 */
	private void launchMediaActivity(){

		String activityName = "";
		String logtxt;
		Intent intent = new Intent();
		int kind;

			if(!MirrorApplication.getInstance().isActive()){
				Log.i(TAG, "AllowDLNA: refuse by isAllowDLNA()");
				return;
			}

			PlaybackQueue queue = MirrorApplication.getInstance().clientManager;
			if (queue == null || queue.getCurrentItem() ==null || queue.getCurrentItem().getFullPath() == null || queue.getCurrentItem().getFullPath().isEmpty()) {
				logger.error("callActivity, PLManager has a invalid value");
				return;
			}

			kind = queue.getCurrentItem().getKind();
			logger.debug("callActivity, type =" + String.valueOf(kind));
			logger.debug(queue.getCurrentItem().getFullPath());

			String fullPath= queue.getCurrentItem().getFullPath();

			EventDLNAReceiver eventStart = new EventDLNAReceiver("", FileUtils.getFileName(fullPath), fullPath);
			AnalyticsManager.getInstance().queueEvent(eventStart.toJson(), NeroMessage.EVENT_DLNA_RECEIVER);

			// Kinds 0, 1, 3 and 4 open PlayerActivity, kind 2 opens ImageActivity, and any other
			// kind returns without starting anything.
			switch (kind) {
				case 0:
				case 1:
				case 3:
				case 4:
					activityName = PlayerActivity.class.getName();
					intent.setClass(serviceContext, PlayerActivity.class);
					logtxt = "callActivity, video or audio";
					break;
				case 2:
					activityName = ImageActivity.class.getName();
					intent.setClass(serviceContext, ImageActivity.class);
					logtxt = "callActivity, image";
					break;
				default:
					logger.debug("callActivity, just return");
					return;
			}
			logger.debug(logtxt);
		// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses the
		// target when it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		serviceContext.startActivity(intent);
		// off the main thread, wait (about 2 seconds at most) for the started activity to come to the front
		int nWaitTimes = 0;
		// Polls every 100 ms and leaves after the 21st sleep, about 2.1 seconds. On the main
		// looper it does not wait at all, since blocking there would stop the activity from
		// starting. An interrupted sleep is printed and does not advance the count.
		while(Looper.myLooper() != Looper.getMainLooper() && !activityName.equals(((MirrorApplication)getApplication()).currentActivityName)){
			try {
				Thread.sleep(100);
				nWaitTimes++;
				if(nWaitTimes>20)
					break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears only start, stop and release requests, so state notifications and launches already
	 * queued still run.
	 */
	private void cancelPendingMessages() {
		messageHandler.removeMessages(1);
		messageHandler.removeMessages(2);
		messageHandler.removeMessages(4);
	}

	/**
	 * With PlayerActivity or ImageActivity in front, states map as follows: 1 is PLAYING, 2 is
	 * PAUSED_PLAYBACK, 4 is TRANSITIONING, 5 is STOPPED, and any other value is NO_MEDIA_PRESENT.
	 * With neither in front, NO_MEDIA_PRESENT is returned once hasAudioFlag is set
	 * (SetAVTransportURI sets it), otherwise STOPPED.
	 */
	private static String getTransportState(Service context) {
		PlayerControl playerControl = null;
		int playerState = 0;
		String retval = "";
		if (MirrorApplication.getInstance().isCurrentActivityName(PlayerActivity.class.getName()) || MirrorApplication.getInstance().isCurrentActivityName(ImageActivity.class.getName())) {
			if(MirrorApplication.getInstance().isCurrentActivityName(ImageActivity.class.getName())){
				// The image viewer publishes its state through the static
				// ImageActivity.displayState rather than a player object.
				playerState = ImageActivity.displayState;
			}else {
				playerControl = MirrorApplication.getInstance().connectionHelper;
				if (playerControl != null)
					playerState = playerControl.getState();
				else
					return transportStates[4];
			}
			switch(playerState) {
				case 2:
					retval = transportStates[1];
					break;
				// State 3 depends on the queue: PAUSED_PLAYBACK when isAutoplay is true, STOPPED
				// when false, NO_MEDIA_PRESENT when there is no queue.
				case 3:
					if(MirrorApplication.getInstance().clientManager != null) {
						if (MirrorApplication.getInstance().clientManager.isAutoplay()) {
							retval = transportStates[1];
							break;
						} else{
							retval = transportStates[0];
							break;
						}
					} else{
						retval = transportStates[4];
						break;
					}
				case 4:
					retval = transportStates[3];
					break;
				case 1:
					retval = transportStates[2];
					break;
				case 5:
					retval = transportStates[0];
					break;
				default:
					retval = transportStates[4];
			}
		} else {
			if(MirrorApplication.getInstance().hasAudioFlag )
				return transportStates[4];
			else
				return transportStates[0];
		}

		// The early returns above leave lastTransportState unchanged; only states computed through
		// the switch are recorded.
		if(retval != null && !retval.equalsIgnoreCase(lastTransportState)){
			lastTransportState = retval;
		}

		return retval;
	}

	/**
	 * Cache for buildProtocolInfo; an empty string means it has not been built yet in this
	 * process.
	 */
	private static String protocolInfo = "";

	@SuppressLint("NewApi")
	private static String buildProtocolInfo() {
        if (!protocolInfo.isEmpty())
            return protocolInfo;
        protocolInfo = "http-get:*:image/jpeg:*";
        protocolInfo += ",http-get:*:image/PNG:*";
        protocolInfo += ",http-get:*:image/bmp:*";
        protocolInfo += ",http-get:*:image/gif:*";
        protocolInfo += ",http-get:*:image/tiff:*";
		protocolInfo += ",http-get:*:video/mp4:*";
        int numberCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numberCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Encoders are skipped because a renderer only needs to decode what it receives.
            if (codecInfo.isEncoder())
                continue;
            String [] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                protocolInfo += ",http-get:*:" + types[j] + ":*";
            }
        }
        return protocolInfo;
    }

	/**
	 * Finds the process named after this package and returns true only when its importance equals
	 * IMPORTANCE_BACKGROUND. Other levels, or no matching process, count as not background.
	 */
	private boolean isOnBackground(Context context){
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
			if (runningAppProcessInfo.processName.equals(context
					.getPackageName())) {
				if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
					logger.debug("isOnBackground");
					return true;
				}
				break;
			}
		}
		return false;
	}

	private boolean isOnScreenLock(){
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// True while the keyguard restricts input, that is, while the lock screen is showing.
		boolean flag = keyguardManager.inKeyguardRestrictedInputMode();
		if(flag){
			logger.debug("isOnScreenLock");
			return true;
		}
		return false;
	}
	
	/**
	 * Message 4 lands here; it tells the device that the network changed rather than destroying
	 * it.
	 */
	private void releaseRootDevice() {
		rootDevice.networkUpdated();
	}
	

	/**
	 * The state is computed twice, once for the log and once for the event. The event text is
	 * already XML-escaped because LastChange is carried inside the eventing XML; PLAYING, for
	 * example, yields "&lt;TransportState val=&quot;PLAYING&quot;/&gt;" inside InstanceID 0.
	 */
	private void notifyPlayerStateChange() {
		logger.debug("notifyPlayerStateChange -- " + getTransportState(serviceContext));
		String state = String.format("&lt;TransportState val=&quot;%s&quot;/&gt;", getTransportState(serviceContext));
		String eventText = "&lt;Event xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/AVT/&quot;&gt;&lt;InstanceID val=&quot;0&quot;&gt;" + state + "&lt;/InstanceID&gt;&lt;/Event&gt;";
		rootDevice.updateLastChange(eventText);
	}
}
