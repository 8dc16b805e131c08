/*
 * Central singleton that binds the mirror service and answers capability questions for a
 * connecting sender. After init stores a Context and loads the frame-rate table from a bundled
 * JSON asset, connectService starts and binds the service. The binding callbacks set the shared
 * service field and push its presence to registered StateListeners; most other methods forward to
 * that service, or return a neutral value while it is null. createClientInfo builds the reply
 * describing this receiver: it probes a MediaCodec decoder at shrinking sizes through
 * createVideoCapabilities and picks an expected frame rate through the nested table lookups in
 * getExpectRate. It also creates an AudioTrack per sender platform, each with a fixed PCM layout.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import codec.CodecFactory;
import framerate.BrandConfig;
import framerate.ClientTypeConfig;
import framerate.DecoderConfig;
import framerate.FuzzyDecoderConfig;
import framerate.ModelConfig;
import app.mirror.MirrorState;
import app.util.CommonUtils;
import app.util.NetworkUtil;
import app.socket.SocketCore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MirrorManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile MirrorManager instance = null;
    /**
     * The copy-on-write set lets notifyListeners iterate while listeners are added or removed.
     * Adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<StateListener> listeners = new CopyOnWriteArraySet<>();
    private Context context;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect. The forwarding
     * methods check it and become no-ops, or return null or Idle, while it is null.
     */
    private MirrorService service;

    /**
     * True from the moment connectService asks to bind until a binding callback fires,
     * disconnectService runs or the bind throws. It blocks a second bind request while one is
     * pending.
     */
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Epoch milliseconds set by markStartTime, and 0 until then. Both getStartTime and
     * getMirrorStartTime return it.
     */
    private long startTime = 0;
    private Logger logger = Logger.getLogger("MirrorManager");


    /**
     * Holds the last track made by the matching create method. A later call replaces the reference
     * without releasing the earlier track.
     */
    private AudioTrack windowsAudioTrack;
    private AudioTrack iosAudioTrack;
    private AudioTrack androidAudioTrack;
    private AudioTrack macAudioTrack;

    /**
     * Frame rate set by the caller through setTargetFrameRate; it stays 24 until set.
     */
    private int targetFrameRate = 24;
    private DisplayMetrics displayMetrics;
    /**
     * Null until setSessionId is called; it is only stored here and read back through
     * getSessionId.
     */
    private String sessionId = null;

    //持有connect的引用，为释放做准备
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * 与服务器端交互的接口方法 绑定服务的时候被回调，在这个方法获取绑定Service传递过来的IBinder对象，
         * 通过这个IBinder对象，实现宿主和Service的交互。
         */
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The cast works for a binder handed out by MirrorService's LocalBinder in the same
            // process. The service field becomes non-null here, and that is what listeners are
            // told next.
            service = ((MirrorService.LocalBinder) binder).getService();

            logger.info("Create a new mirror service");
            // Clearing the flag lets a later connectService call bind again.
            isConnecting.set(false);
            notifyListeners();

        }

        /**
         * 正常情况下是不被调用的，它的调用时机是当Service服务被意外销毁时， 例如内存的资源不足时这个方法才被自动调用。
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes the forwarding methods return early until
            // connectService binds again.
            service = null;
            logger.info("set mirror service to null");
            isConnecting.set(false);

            notifyListeners();
        }
    };

    /**
     * Tells each listener whether a service is currently bound. When called from the bindService
     * callbacks, this runs on the main thread.
     */
    private void notifyListeners() {
        for (StateListener listener : listeners) {
            listener.onStateChanged(service != null);
        }
    }

    /**
     * Fallback that getExpectRate returns whenever no table entry applies.
     */
    private final int defaultFrameRate = 24;
    /**
     * Parsed from the asset by loadFrameRateConfig. It stays null if the asset could not be read,
     * and getExpectRate then retries the load.
     */
    public List<ClientTypeConfig> frameRateConfigs;
    /**
     * Set by createClientInfo, which makes it false only when the sender's mirror mode is 2.
     */
    private boolean encodeEnabled = true;

    private MirrorManager() {
    }

    /**
     * The unsynchronized null test avoids locking after the first call. The second test inside the
     * lock stops two threads that both saw null from each building an instance.
     */
    public static MirrorManager getInstance() {
        if (instance == null) {
            synchronized (MirrorManager.class) {
                if (instance == null) {
                    instance = new MirrorManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before connectService, loadFrameRateConfig or getExpectRate, because those use the
     * stored context. It also fills frameRateConfigs up front.
     */
    public void init(Context context) {
        this.context = context;
        loadFrameRateConfig();
    }

    public boolean isEncodeEnabled() {
        return encodeEnabled;
    }


    /**
     * When the asset read returns null, the previous frameRateConfigs stays in place, so a failed
     * reload does not wipe a table that was already loaded.
     */
    public void loadFrameRateConfig() {
        String json = readAssetText(context, "frameRateConfig_v4.json");
        if (json != null) {
            frameRateConfigs = ClientTypeConfig.parse(json);
        }
    }

    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * While no service is bound the listener is not registered anywhere, so a call made before
     * onServiceConnected has no lasting effect.
     */
    public void attachCallback(MirrorService.MirrorStatusListener clientContext) {

        if (service != null) {
            service.registerStatusListener(clientContext);
        }
    }

    /**
     * Null is ignored. A new listener immediately receives the current bound state, so it does not
     * have to wait for the next connect or disconnect.
     */
    public void addListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);

            listener.onStateChanged(service != null);
        }
    }

    public void setTargetFrameRate(int targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
    }

    /**
     * Written under this object's lock. createClientInfo returns null while the field is still
     * null.
     */
    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        synchronized (this) {
            this.displayMetrics = displayMetrics;
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Stored by setClientType and read back by getMirroringClientType. createVideoCapabilities
     * uses its own parameter, not this field.
     */
    private ClientType clientType;

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    /**
     * Counterpart of attachCallback; nothing happens while no service is bound.
     */
    public void detachCallback(MirrorService.MirrorStatusListener clientContext) {
        if (service != null) {
            service.removeStatusListener(clientContext);
        }
    }

    public void removeListener(StateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * No-op while unbound. Otherwise it asks the service to restartDevice, the same call that
     * onDeviceNameChanged makes.
     */
    public void pauseMirror() {
        if (service == null) {
            return;
        }
        service.restartDevice();
    }

    /**
     * iOS audio: 44.1 kHz, stereo, 16-bit PCM, streamed on the music stream.
     */
    public AudioTrack createIosAudioTrack() {
        int sampRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int oriChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // getMinBufferSize depends on the device and the audio layout. All four create methods
        // double it before building their track.
        int bufSize = AudioTrack.getMinBufferSize(sampRate, oriChannelConfig, audioFormat);
        bufSize *= 2;
        logger.info("CreateIOSAudioTrack: bufferSize = " + bufSize);
        iosAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampRate, channelConfig, audioFormat,
                bufSize, AudioTrack.MODE_STREAM);
        return iosAudioTrack;
    }

    /**
     * Mac audio uses 48 kHz mono, unlike the stereo iOS and Windows tracks.
     */
    public AudioTrack createMacAudioTrack() {
        int sampRate = 48000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int oriChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufSize = AudioTrack.getMinBufferSize(sampRate, oriChannelConfig, audioFormat);
        bufSize *= 2;
        logger.info("CreateMacAudioTrack: bufferSize = " + bufSize);
        macAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampRate, channelConfig, audioFormat,
                bufSize, AudioTrack.MODE_STREAM);
        return macAudioTrack;
    }

    /**
     * Android audio uses 44.1 kHz mono 16-bit PCM and passes the same channel mask for sizing and
     * for the track.
     */
    public AudioTrack createAndroidAudioTrack() {
        int sampRate = 44100;
        int oriChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufSize = AudioTrack.getMinBufferSize(sampRate, oriChannelConfig, audioFormat);
        bufSize *= 2;
        logger.info("CreateNewAndroidAudioTrack: bufferSize = " + bufSize);
        androidAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampRate, oriChannelConfig, audioFormat, bufSize, AudioTrack.MODE_STREAM);
        return androidAudioTrack;
    }

    /**
     * Windows audio uses 48 kHz stereo 16-bit PCM.
     */
    public AudioTrack createWindowsAudioTrack() {
        int sampRate = 48000;
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int oriChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufSize = AudioTrack.getMinBufferSize(sampRate, oriChannelConfig, audioFormat);
        bufSize *= 2;
        logger.info("CreateWindowsAudioTrack: bufferSize = " + bufSize);
        windowsAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampRate, channelConfig, audioFormat, bufSize, AudioTrack.MODE_STREAM);
        windowsAudioTrack.getPlaybackParams().setSpeed(1.0f);
        return windowsAudioTrack;
    }

    /**
     * Releases at most one track per call, checking the Android, Mac and Windows fields in that
     * order. A field is nulled only after release returns normally.
     */
    public void closeAudioTrack() {
        logger.info("CloseAudioTrack");
        if (androidAudioTrack != null) {
            try {
                androidAudioTrack.release();
                androidAudioTrack = null;
                logger.info("release mAndroidAudioTrack ... ");
            } catch (Exception e) {

            }
        } else if (macAudioTrack != null) {
            try {
                macAudioTrack.release();
                macAudioTrack = null;
                logger.info("release mMacAudioTrack ... ");
            } catch (Exception e) {
                logger.error("mMacAudioTrack, release error");
            }
        } else if (windowsAudioTrack != null) {
            try {
                windowsAudioTrack.release();
                windowsAudioTrack = null;
                logger.info("release mWindowsAudioTrack ... ");
            } catch (Exception e) {
                logger.error("mWindowsAudioTrack, release error");
            }
        }
    }


    /**
     * Starts the service before binding, so the service stays in the started state apart from the
     * binding, then binds with BIND_AUTO_CREATE. The result arrives later through
     * serviceConnection.
     */
    public void connectService() {
        try {
            logger.info("connectService mIsConnecting:" + isConnecting.get());
            if (service == null) {
                // Skips the request while an earlier bind is still pending, so repeated calls
                // during startup do not bind twice.
                if (!isConnecting.get()) {
                    isConnecting.set(true);
                    Intent intent = new Intent(context, MirrorService.class);
                    context.startService(intent);
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    logger.info("connectService END:");
                }
            }
        } catch (Exception e) {
            logger.error("connectService Exception:" + e.toString());
            // Resetting the flag after a failed start or bind lets the next call try again.
            isConnecting.set(false);
        }
    }

    /**
     * 解除绑定
     */
    public void disconnectService() {
        logger.info("disconnectService");
        // Unbinding is attempted only if a service is bound or a bind is pending.
        if (service != null || isConnecting.get()) {
            // Cleared here because unbindService does not deliver onServiceDisconnected. Listeners
            // are not notified of this change.
            service = null;
            isConnecting.set(false);
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                logger.error("unbindService Exception:" + e.toString());
            }
        }
        try {
            // Runs even when nothing was bound, which ends the started state that connectService
            // created.
            context.stopService(new Intent(context, MirrorService.class));
        } catch (Exception e) {
            logger.error("stopService Exception:" + e.toString());
        }
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }

    /**
     * Returns null while no service is bound.
     */
    public ConnectionInfo getConnectionInfo() {
        if (service != null) {
            return service.createConnectionInfo();
        }
        return null;
    }

    /**
     * Walks the frame-rate table from broad to narrow: client type, then a model entry whose name
     * is a prefix of decoderName, then a fuzzy entry whose decoder name equals decoderName, then a
     * decoder entry for mimeType, then a brand entry matching brand and model. The deepest
     * matching level wins, and the first miss returns its parent's rate. For example, if the
     * client type matches but no model entry is a prefix of the decoder name, the client type's
     * own rate is returned.
     */
    public int getExpectRate(int targetClientType, String decoderName, String model, String mimeType, String brand) {
        ClientTypeConfig targetClientTypeConfig = null;
        int nNetWorkBand = NetworkUtil.getInstance().getNetworkBand();

        // The table is consulted only when the network band is neither 24 nor -1 and the app is in
        // portrait. In every other case the default of 24 is returned.
        if (nNetWorkBand != 24 && nNetWorkBand != -1 && MirrorApplication.getInstance().isPortrait()) {
            // This lazy reload covers an earlier failed asset read.
            if (frameRateConfigs == null) {
                loadFrameRateConfig();
            }
            if (frameRateConfigs != null && !frameRateConfigs.isEmpty()) {
                // The first config with the matching client type number wins; later entries with
                // the same number are ignored.
                for (ClientTypeConfig config : frameRateConfigs) {
                    if (config.getClientType() == targetClientType) {
                        targetClientTypeConfig = config;
                        break;
                    }
                }
                if (targetClientTypeConfig != null) {
                    // Passes decoderName, which findModelConfig tests as a case-insensitive prefix
                    // against each entry's model.
                    ModelConfig targetModelConfig = findModelConfig(targetClientTypeConfig, decoderName);

                    if (targetModelConfig == null) {
                        logger.info("getExpectRate: return targetClientTypeConfig ： " + targetClientTypeConfig.getFrameRate());
                        return targetClientTypeConfig.getFrameRate();
                    }
                    FuzzyDecoderConfig targetFuzzyDecoderConfig = findFuzzyDecoderConfig(targetModelConfig, decoderName);

                    if (targetFuzzyDecoderConfig == null) {
                        logger.info("getExpectRate: return targetFuzzyDecoderConfig ： " + targetModelConfig.getFrameRate());
                        return targetModelConfig.getFrameRate();
                    }

                    DecoderConfig targetDecoderConfig = findDecoderConfig(targetFuzzyDecoderConfig, mimeType);
                    if (targetDecoderConfig == null) {
                        logger.info("getExpectRate: return targetDecoderConfig ： " + targetFuzzyDecoderConfig.getFrameRate());
                        return targetFuzzyDecoderConfig.getFrameRate();
                    }

                    BrandConfig brandConfigInfo = findBrandConfig(targetDecoderConfig, brand, model);

                    if (brandConfigInfo == null) {
                        logger.info("getExpectRate: return brandConfigInfo ： " + targetDecoderConfig.getFrameRate());
                        return targetDecoderConfig.getFrameRate();
                    }

                    return brandConfigInfo.getFrameRate();
                }
            } else {
                // An empty table, or one that could not be read, also yields the default.
                return defaultFrameRate;
            }
            // Reached when no entry carries targetClientType.
            logger.info("getExpectRate: return defaultFrameRate 24");
        } else {
            logger.info("getExpectRate: return 24, wifiFrequency");
        }
        return defaultFrameRate;
    }

    /**
     * The first matching entry wins. For example, entries "c2.x" and "c2.x.avc" both match
     * "C2.X.AVC.DECODER" ignoring case, and whichever comes first in the list is returned. Null or
     * empty input returns null.
     */
    private ModelConfig findModelConfig(ClientTypeConfig targetClientTypeConfig, String model) {
        if (targetClientTypeConfig == null || TextUtils.isEmpty(model) || targetClientTypeConfig.getModelConfigs() == null) {
            return null;
        }

        for (ModelConfig config : targetClientTypeConfig.getModelConfigs()) {
            if (model.toLowerCase().startsWith(config.getModel().toLowerCase())) {
                return config;
            }
        }

        return null;
    }

    /**
     * Matches the entry's decoder name exactly, ignoring case, against the second argument;
     * getExpectRate passes the decoder name here.
     */
    private FuzzyDecoderConfig findFuzzyDecoderConfig(ModelConfig modelConfig, String mimeType) {
        if (modelConfig == null || TextUtils.isEmpty(mimeType) || modelConfig.getFuzzyDecoderConfigs() == null) {
            return null;
        }
        for (FuzzyDecoderConfig config : modelConfig.getFuzzyDecoderConfigs()) {
            if (config.getDecoderName().equalsIgnoreCase(mimeType)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Compares mime types for equality, ignoring case. An entry with a null mime type does not
     * match, because equalsIgnoreCase is called on the argument.
     */
    private DecoderConfig findDecoderConfig(FuzzyDecoderConfig modelConfig, String mimeType) {
        if (modelConfig == null || TextUtils.isEmpty(mimeType) || modelConfig.getDecoderConfigs() == null) {
            return null;
        }
        for (DecoderConfig config : modelConfig.getDecoderConfigs()) {
            if (mimeType.equalsIgnoreCase(config.getMimeType())) {
                return config;
            }
        }
        return null;
    }

    /**
     * The brand must match exactly, case included, while the model comparison ignores case. Both
     * strings must be non-empty or the method returns null.
     */
    public BrandConfig findBrandConfig(DecoderConfig targetDecoderConfig, String brand, String model) {
        if (TextUtils.isEmpty(model) || TextUtils.isEmpty(brand) || targetDecoderConfig == null || targetDecoderConfig.getBrandConfigs() == null) {
            return null;
        }
        for (BrandConfig config : targetDecoderConfig.getBrandConfigs()) {
            if (config.getBrand().equals(brand) && model.equalsIgnoreCase(config.getModel())) {
                return config;
            }
        }

        return null;
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8. Any
     * IOException is printed and turned into a null result.
     */
    public String readAssetText(Context context, String fileName) {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSessionId() {
        return sessionId;
    }


    /**
     * Receives true when a service is bound and false otherwise, both on registration and after
     * each binding callback.
     */
    public interface StateListener {
        void onStateChanged(boolean hasService);
    }

    /**
     * 利用MediaCodec 创建一个解码器，根据解码器尝试去配置编码设置（的宽高）
     * <p>
     * 若配置成功，则收集宽高，帧率，安全尺寸等信息，然后使用getDefaultFormat().toString()
     * 得到输出的format的字符串
     * <p>
     * 若配置失败，重试；全部失败时返回 null
     *
     * @param mimeType 解码器的 mime 类型
     */
    private ScreenMirrorProto.VideoCapabilities createVideoCapabilities(String mimeType, int mirrorScreenWidth, int mirrorScreenHeight, ClientType clientType, int senderType, String senderWifiStatus, String senderModel, String senderMimeType, String senderBrand) {

        // Up to four attempts share this builder: the sender's own size, a size capped at 1920 on
        // the long side, a 1080 stage, then a fixed safe size. Later attempts set the same fields
        // again, and each attempt creates and releases its own decoder.
        ScreenMirrorProto.VideoCapabilities.Builder builder = ScreenMirrorProto.VideoCapabilities.newBuilder();
        logger.info("getVideoCapabilities  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:" + mirrorScreenHeight);

        int sdkInt = Build.VERSION.SDK_INT;
        MediaCodec decoder = null;
        boolean isCodecConfigSuccess = false;
        String currentDecoder = "";
        try {
            decoder = CodecFactory.createDecoder(mimeType, senderWifiStatus);
            logger.info("Try to create decoder by sender size : " + mirrorScreenWidth + "*" + mirrorScreenHeight);
            MediaFormat format =
                    MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
            logger.info("after create decoder by sender size : " + mirrorScreenWidth + "*" + mirrorScreenHeight);
            // configure throws if the decoder rejects the size, which sends control to the catch
            // block and on to the next stage.
            decoder.configure(format, null, null, 0);
            MediaCodecInfo.VideoCapabilities videoCapabilities = decoder.getCodecInfo()
                    .getCapabilitiesForType(mimeType).getVideoCapabilities();
            // The hardware flag is 1 for hardware and 2 for software-only, and is set only from
            // API 29. At that level, the isHardwareAccelerated check a few lines below decides the
            // final value.
            if (sdkInt >= 29) {
                if (decoder.getCodecInfo().isSoftwareOnly()) {
                    builder.setIsHardwareAccelerated(2);
                } else {
                    builder.setIsHardwareAccelerated(1);
                }
            }
            Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
            builder.setMinFrameRate(frameRateRange.getLower());
            builder.setMaxFrameRate(frameRateRange.getUpper());
            if (sdkInt >= 29) {
                boolean isSupportHw = decoder.getCodecInfo().isHardwareAccelerated();
                builder.setIsHardwareAccelerated(isSupportHw ? 1 : 2);
            }
            Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
            builder.setMaxWidth(widthRange.getUpper());
            builder.setMinWidth(widthRange.getLower());

            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            builder.setMaxHeight(heightRange.getUpper());
            builder.setMinHeight(heightRange.getLower());
            // When the decoder reports a maximum below both the sender's width and 1000, the
            // sender's width is advertised instead. For example, a reported maximum of 960 with a
            // 1280-wide sender gives a max width of 1280.
            if (widthRange.getUpper() < mirrorScreenWidth && widthRange.getUpper() < 1000) {
                logger.info("Force set max width to mirrorScreenWidth:" + widthRange.getUpper() + "-->" + mirrorScreenWidth);
                builder.setMaxWidth(mirrorScreenWidth);
            }
            if (heightRange.getUpper() < mirrorScreenHeight && heightRange.getUpper() < 1000) {
                logger.info("Force set max height to mirrorScreenHeight" + heightRange.getUpper() + "-->" + mirrorScreenHeight);
                builder.setMaxHeight(mirrorScreenHeight);
            }
            builder.setWidthAlignment(videoCapabilities.getWidthAlignment());
            builder.setHeightAlignment(videoCapabilities.getHeightAlignment());
            // The advertised mirror scale runs from a quarter to full size in every stage.
            builder.setMinMirrorSize(1f / 4f);
            builder.setMaxMirrorSize(1f);
            currentDecoder = decoder.getName();
            builder.setDefaultDecoderName(currentDecoder);
            builder.setDefaultDecoderFormat(
                    decoder.getCodecInfo().getCapabilitiesForType(mimeType).getDefaultFormat().toString());
            isCodecConfigSuccess = true;
        } catch (Exception e) {
            isCodecConfigSuccess = false;
            logger.error("create decoder by size:" + mirrorScreenWidth + "*" + mirrorScreenHeight + "Exception:" + e.toString());
        } finally {
            if (decoder != null) {
                decoder.release();
            }
        }

        // 限制在1920以内重试
        if (!isCodecConfigSuccess) {
            // Reset so that, if creation fails, the finally block does not release the previous,
            // already released decoder a second time.
            decoder = null;
            try {
                // This stage creates a decoder and reads its alignment and size limits before
                // configuring, because the shrinking loops below need them.
                decoder = CodecFactory.createDecoder(mimeType, senderWifiStatus);
                logger.info("Try under 1920 again: mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight);
                MediaCodecInfo.CodecCapabilities codecCapabilities =
                        decoder.getCodecInfo().getCapabilitiesForType(mimeType);
                MediaCodecInfo.VideoCapabilities caps = codecCapabilities.getVideoCapabilities();
                int widthAlignment = caps.getWidthAlignment();
                int heightAlignment = caps.getHeightAlignment();
                //先判断一下是否大于 1920
                if (mirrorScreenWidth > mirrorScreenHeight && mirrorScreenWidth > 1920) {
                    mirrorScreenHeight = (int) (1920f / mirrorScreenWidth * mirrorScreenHeight);
                    mirrorScreenWidth = 1920;

                    logger.info(
                            "Landscape before calculate  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:" + mirrorScreenHeight);
                    // While the height is not a multiple of the height alignment, the loop tries
                    // to build a format. The first build that does not throw ends the loop;
                    // otherwise the height drops by one until it reaches the supported lower
                    // bound.
                    while (mirrorScreenHeight % heightAlignment != 0) {
                        try {
                            MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mirrorScreenHeight > codecCapabilities.getVideoCapabilities()
                                    .getSupportedHeights()
                                    .getLower()) {
                                mirrorScreenHeight--;
                            } else {
                                break;
                            }
                        }
                    }

                    logger.info(
                            "Landscape after calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:"
                                    + mirrorScreenHeight);
                } else if (mirrorScreenHeight > mirrorScreenWidth && mirrorScreenHeight > 1920) {// 我们是竖屏时，可能踩到这里
                    mirrorScreenWidth = (int) (1920f / mirrorScreenHeight * mirrorScreenWidth);
                    mirrorScreenHeight = 1920;
                    logger.info("Vertical before calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:"
                            + mirrorScreenHeight);
                    // Runs the same search as the landscape branch, stepping the width against the
                    // width alignment and the lower width bound.
                    while (mirrorScreenWidth % widthAlignment != 0) {
                        try {
                            MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mirrorScreenWidth > codecCapabilities.getVideoCapabilities()
                                    .getSupportedWidths()
                                    .getLower()) {
                                mirrorScreenWidth--;
                            } else {
                                break;
                            }
                        }
                    }
                    logger.info("Vertical after calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:"
                            + mirrorScreenHeight);
                }
                logger.info("Try under 1920 --> New size: mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight);
                // A square size, or one already within 1920, reaches configure unchanged.
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
                decoder.configure(format, null, null, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (decoder.getCodecInfo().isSoftwareOnly()) {
                        builder.setIsHardwareAccelerated(2);
                    } else {
                        builder.setIsHardwareAccelerated(1);
                    }
                }

                // Reuses the capabilities read before configure instead of querying the configured
                // decoder.
                MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
                builder.setMinFrameRate(frameRateRange.getLower());
                builder.setMaxFrameRate(frameRateRange.getUpper());
                Range<Integer> widthRangIntegerRange = videoCapabilities.getSupportedWidths();
                // Max width becomes the longer side when that side is under the decoder's width
                // limit, and otherwise the width itself. For example, 864x1920 with a limit of
                // 4096 gives a max width of 1920. Max height below follows the same rule against
                // the height limit.
                if (Math.max(mirrorScreenWidth, mirrorScreenHeight) < widthRangIntegerRange.getUpper()) {
                    builder.setMaxWidth(Math.max(mirrorScreenWidth, mirrorScreenHeight));
                } else {
                    builder.setMaxWidth(mirrorScreenWidth);
                }
                builder.setMinWidth(widthRangIntegerRange.getLower());

                Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                if (Math.max(mirrorScreenWidth, mirrorScreenHeight) < heightRange.getUpper()) {
                    builder.setMaxHeight(Math.max(mirrorScreenWidth, mirrorScreenHeight));
                } else {
                    builder.setMaxHeight(mirrorScreenHeight);
                }
                builder.setMinHeight(heightRange.getLower());

                builder.setWidthAlignment(videoCapabilities.getWidthAlignment());
                builder.setHeightAlignment(videoCapabilities.getHeightAlignment());
                builder.setMinMirrorSize(1f / 4f);
                builder.setMaxMirrorSize(1f);
                currentDecoder = decoder.getName();
                builder.setDefaultDecoderName(currentDecoder);
                builder.setDefaultDecoderFormat(decoder.getCodecInfo().getCapabilitiesForType(mimeType).getDefaultFormat().toString());
                isCodecConfigSuccess = true;
            } catch (Exception e) {
                isCodecConfigSuccess = false;
                logger.error("getVideoCapabilities:" + mirrorScreenWidth + "*" + mirrorScreenHeight + "Exception:" + e.toString());
            } finally {
                if (decoder != null) {
                    decoder.release();
                }
            }
        }

        //1920 失败后继续1080
        if (!isCodecConfigSuccess) {
            decoder = null;
            try {
                decoder = CodecFactory.createDecoder(mimeType, senderWifiStatus);
                MediaCodecInfo.CodecCapabilities codecCapabilities =
                        decoder.getCodecInfo().getCapabilitiesForType(mimeType);
                MediaCodecInfo.VideoCapabilities caps = codecCapabilities.getVideoCapabilities();
                int widthAlignment = caps.getWidthAlignment();
                int heightAlignment = caps.getHeightAlignment();
                // Starts from the sizes the previous stage left in the parameters. When the longer
                // side exceeds 1080, the shorter side is set to 1080, and the other side then goes
                // through the same alignment search as before.
                if (mirrorScreenWidth > mirrorScreenHeight && mirrorScreenWidth > 1080) {
                    mirrorScreenWidth = (int) (mirrorScreenWidth * 1080f / 1080);
                    mirrorScreenHeight = 1080;

                    logger.info(
                            "Landscape before calculate  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:" + mirrorScreenHeight);
                    while (mirrorScreenWidth % widthAlignment != 0) {
                        try {
                            MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mirrorScreenWidth > codecCapabilities.getVideoCapabilities()
                                    .getSupportedWidths()
                                    .getLower()) {
                                mirrorScreenWidth--;
                            } else {
                                break;
                            }
                        }
                    }
                    logger.info("Landscape after calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:"
                            + mirrorScreenHeight);
                } else if (mirrorScreenHeight > mirrorScreenWidth && mirrorScreenHeight > 1080) {
                    mirrorScreenHeight = (int) (mirrorScreenHeight * 1080f / 1080);
                    mirrorScreenWidth = 1080;

                    logger.info(
                            "Vertical before calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:"
                                    + mirrorScreenHeight);
                    while (mirrorScreenHeight % heightAlignment != 0) {
                        try {
                            MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mirrorScreenHeight > codecCapabilities.getVideoCapabilities()
                                    .getSupportedHeights()
                                    .getLower()) {
                                mirrorScreenHeight--;
                            } else {
                                break;
                            }
                        }
                    }
                    logger.info("Vertical after calculate:  mirrorScreenWidth:" + mirrorScreenWidth + " mirrorScreenHeight:"
                            + mirrorScreenHeight);
                }
                logger.info("Try under 1920 --> New size: mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight);
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, mirrorScreenWidth, mirrorScreenHeight);
                decoder.configure(format, null, null, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (decoder.getCodecInfo().isSoftwareOnly()) {
                        builder.setIsHardwareAccelerated(2);
                    } else {
                        builder.setIsHardwareAccelerated(1);
                    }
                }

                MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
                builder.setMinFrameRate(frameRateRange.getLower());
                builder.setMaxFrameRate(frameRateRange.getUpper());
                Range<Integer> widthRangIntegerRange = videoCapabilities.getSupportedWidths();
                if (Math.max(mirrorScreenWidth, mirrorScreenHeight) < widthRangIntegerRange.getUpper()) {
                    builder.setMaxWidth(Math.max(mirrorScreenWidth, mirrorScreenHeight));
                } else {
                    builder.setMaxWidth(mirrorScreenWidth);
                }
                builder.setMinWidth(widthRangIntegerRange.getLower());

                Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                if (Math.max(mirrorScreenWidth, mirrorScreenHeight) < heightRange.getUpper()) {
                    builder.setMaxHeight(Math.max(mirrorScreenWidth, mirrorScreenHeight));
                } else {
                    builder.setMaxHeight(mirrorScreenHeight);
                }
                builder.setMinHeight(heightRange.getLower());
                builder.setWidthAlignment(videoCapabilities.getWidthAlignment());
                builder.setHeightAlignment(videoCapabilities.getHeightAlignment());
                builder.setMinMirrorSize(1f / 4f);
                builder.setMaxMirrorSize(1f);
                currentDecoder = decoder.getName();
                builder.setDefaultDecoderName(currentDecoder);
                builder.setDefaultDecoderFormat(decoder.getCodecInfo().getCapabilitiesForType(mimeType).getDefaultFormat().toString());
                isCodecConfigSuccess = true;
            } catch (Exception e) {
                isCodecConfigSuccess = false;
                logger.error("getVideoCapabilities:" + mirrorScreenWidth + "*" + mirrorScreenHeight + "Exception:" + e.toString());
            } finally {
                if (decoder != null) {
                    decoder.release();
                }
            }
        }

        // Applies after the earlier stages whatever their outcome. A side under 600 discards a
        // success and forces the safe-size stage; for example, an 800x480 sender that configured
        // on the first try still ends up trying 1920x1080.
        if (mirrorScreenWidth < 600 || mirrorScreenHeight < 600) {
            logger.info("The size is too small mirrorScreenWidth: " + mirrorScreenWidth + "  mirrorScreenHeight:" + mirrorScreenHeight
                    + " Rollback to use safe size");
            isCodecConfigSuccess = false;
        }

        // 仍然失败时，使用安全尺寸 1920*1080 / 1080*1920
        if (!isCodecConfigSuccess) {
            decoder = null;
            try {
                decoder = CodecFactory.createDecoder(mimeType, senderWifiStatus);
                // Capabilities are read before configure and used for frame rates and alignment;
                // the size fields are pinned below.
                MediaCodecInfo.VideoCapabilities videoCapabilities = decoder.getCodecInfo()
                        .getCapabilitiesForType(mimeType)
                        .getVideoCapabilities();
                // Landscape gets 1920x1080, while portrait or square gets 1080x1920. Min and max
                // are pinned to the same value, so the sender is offered exactly one size.
                if (mirrorScreenWidth > mirrorScreenHeight) {
                    MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1920, 1080);
                    logger.info("Try 1920*1080");
                    decoder.configure(format, null, null, 0);

                    videoCapabilities.getSupportedWidths();
                    builder.setMaxWidth(1920);
                    builder.setMinWidth(1920);
                    videoCapabilities.getSupportedHeights();
                    builder.setMaxHeight(1080);
                    builder.setMinHeight(1080);
                } else {
                    logger.info("Try 1080*1920");
                    MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1080, 1920);
                    decoder.configure(format, null, null, 0);

                    videoCapabilities.getSupportedWidths();
                    builder.setMaxWidth(1080);
                    builder.setMinWidth(1080);
                    videoCapabilities.getSupportedHeights();
                    builder.setMaxHeight(1920);
                    builder.setMinHeight(1920);
                }

                if (sdkInt >= 29) {
                    if (decoder.getCodecInfo().isSoftwareOnly()) {
                        builder.setIsHardwareAccelerated(2);
                    } else {
                        builder.setIsHardwareAccelerated(1);
                    }
                }
                Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
                builder.setMinFrameRate(frameRateRange.getLower());
                builder.setMaxFrameRate(frameRateRange.getUpper());
                builder.setWidthAlignment(videoCapabilities.getWidthAlignment());
                builder.setHeightAlignment(videoCapabilities.getHeightAlignment());
                builder.setMinMirrorSize(1f / 4f);
                builder.setMaxMirrorSize(1f);
                currentDecoder = decoder.getName();
                builder.setDefaultDecoderName(currentDecoder);
                builder.setDefaultDecoderFormat(decoder.getCodecInfo().getCapabilitiesForType(mimeType).getDefaultFormat().toString());
                isCodecConfigSuccess = true;

            } catch (Exception e) {
                logger.error("fail to getVideoCapabilities for 1920*1080:" + e.toString());
                isCodecConfigSuccess = false;
            } finally {
                if (decoder != null) {
                    decoder.release();
                }
            }
        }

        String brand = Build.BRAND;
        brand.equalsIgnoreCase("Onyx");
        // A null result makes createClientInfo mark the codec as unsupported.
        if (!isCodecConfigSuccess) {
            return null;
        }

        // The expected frame rate is looked up with the clientType parameter's number and the name
        // of the decoder that configured last. The sender model, mime type and brand feed the
        // deeper levels of getExpectRate.
        if (!TextUtils.isEmpty(currentDecoder)) {
            builder.setExpectFrameRate(MirrorManager.getInstance().getExpectRate(clientType.getNumber(), currentDecoder, senderModel, senderMimeType, senderBrand));
        }

        return builder.build();
    }

    /**
     * Builds the receiver description sent back to a sender: device name, app version, locale,
     * this display's size and rotation, the adaptive-quality flag (1 on, 2 off), audio support,
     * identity and, when a mime type is given, decoder capabilities. It returns null until
     * setDisplayMetrics has supplied metrics, or when either sender dimension is not positive.
     */
    ScreenMirrorProto.ClientInfo createClientInfo(
            //用来了解解码 ： mime
            String mimeType,
            //发送方的屏幕宽高
            int mirrorScreenWidth, int mirrorScreenHeight,
            //发送方的设备类型
            ClientType senderType,
            //发送方的镜像模式
            int senderMirrorMode,
            //发送方的 app version
            String senderAppVer,
            //发送方的wifi状态
            String senderWifiStatus,
            //发送方的 model
            String senderModel,
            //发送方的 Mime Type
            String senderMimeType,
            //发送方的品牌
            String senderBrand) {
        if (displayMetrics == null || mirrorScreenWidth <= 0 || mirrorScreenHeight <= 0) {
            return null;
        }

        ScreenMirrorProto.ClientInfo.Builder builder = ScreenMirrorProto.ClientInfo.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.TV);
        builder.setName(MirrorApplication.getInstance().getDeviceName());
        builder.setVersion(CommonUtils.getVersionName(MirrorApplication.getInstance()));
        builder.setLanguage(CommonUtils.getLocaleString());
        builder.setScreenWidth(displayMetrics.widthPixels);
        builder.setScreenHeight(displayMetrics.heightPixels);
        builder.setRotateAngle(MirrorApplication.getInstance().getAngle());
        builder.setAdaptiveImageQuality(
                MirrorApplication.getInstance().isAdaptiveMode() ? 1 : 2);

        //设置是否支持音频
        if (senderType != ClientType.PC && senderType != ClientType.MAC) {
            if (senderType == ClientType.iOS) {
                CommonUtils.compareVersionStrings("2.0.34(1)", senderAppVer);
            }
        }
        // Audio support is set to true for every sender type.
        builder.setSupportAudio(true);

        //唯一id
        builder.setId(MirrorApplication.getInstance().getDeviceIdentity());
        //设置画面能力实体类的信息
        if (!TextUtils.isEmpty(mimeType)) {
            // Decoder probing runs only with a non-empty mime type. A null result or a missing
            // mime type sets notSupportCodec to true.
            ScreenMirrorProto.VideoCapabilities capabilities =
                    createVideoCapabilities(mimeType,
                            mirrorScreenWidth,
                            mirrorScreenHeight, senderType, senderMirrorMode, senderWifiStatus, senderModel, senderMimeType, senderBrand);

            if (capabilities != null) {
                builder.setVideoCapabilities(capabilities);
                builder.setNotSupportCodec(false);
            } else {
                builder.setNotSupportCodec(true);
            }
        } else {
            builder.setNotSupportCodec(true);
        }
        // A side effect read through isEncodeEnabled: mirror mode 2 turns encoding off and any
        // other value turns it on, until the next createClientInfo call.
        encodeEnabled = senderMirrorMode != 2;

        String brand = Build.BRAND;
        brand.contains("XGIMI");
        brand.contains("Samsung");
        brand.contains("Amazon");
        // Expect-encode is set to true in every case.
        builder.setExpectEncode(true);

        return builder.build();
    }


    public MirrorService getService() {
        return service;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns Idle while no service is bound, and otherwise the service's own status.
     */
    public MirrorState getServiceState() {
        if (service != null) {
            return service.getMirrorStatus();
        }
        return MirrorState.Idle;
    }

    /**
     * Same as getServiceState: Idle while no service is bound.
     */
    public MirrorState getState() {
        return getServiceState();
    }

    /**
     * The bound service's socket server, or null while no service is bound.
     */
    public SocketCore getController() {
        // Forwards to the service's streamer when a service is bound.
        return service != null ? service.getStreamer() : null;
    }

    public MirrorService getMirrorService() {
        return service;
    }

    /**
     * Returns the value last passed to setClientType, or null before that.
     */
    public ClientType getMirroringClientType() {
        return clientType;
    }

    public long getMirrorStartTime() {
        return startTime;
    }

    /**
     * The mirror screen takes a new track each time it starts rendering; its player releases the
     * track when it stops.
     */
    public AudioTrack getAndroidAudioTrack() {
        // Delegates to the create method, so every call builds a new AudioTrack and overwrites the
        // stored field. The three getters below behave the same way.
        return createAndroidAudioTrack();
    }

    public AudioTrack getIosAudioTrack() {
        return createIosAudioTrack();
    }

    public AudioTrack getMacAudioTrack() {
        return createMacAudioTrack();
    }

    public AudioTrack getWindowsAudioTrack() {
        return createWindowsAudioTrack();
    }

    /**
     * The UPnP device carries the device name, so it is registered again under the new one.
     */
    public void onDeviceNameChanged() {
        if (service != null) {
            service.restartDevice();
        }
    }
}
