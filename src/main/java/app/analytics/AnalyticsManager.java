/*
 * Sends app analytics and feedback to the HTTP analytics server, each request on a newly started
 * thread. startInitialize runs initialize in the background once per instance, guarded by a fair
 * lock and a flag; it queues the launch events and, when a previous stop time exists, the stop
 * event. queueEvent wraps JSON in a NeroMessage and hands it to sendMessage, which posts it
 * synchronously to the single-message endpoint. sendTvFeedback zips log files and posts them
 * together with an EVENT_TV_FEEDBACK message as multipart data to the file endpoint. getInstance
 * hands out the shared instance.
 */
package app.analytics;

import android.content.Context;
import android.util.Log;

import app.album.http.HttpRequester;
import app.album.http.Outcome;
import app.album.http.StatusCode;
import app.logging.LogManager;
import app.util.DensityUtil;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.ZipUtil;

import com.obtazo.swiftlink.mirror.analytics.model.EventApplicationStart;
import com.obtazo.swiftlink.mirror.analytics.model.EventFirstLaunch;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AnalyticsManager {

    private static final Logger logger = Logger.getLogger(AnalyticsManager.class);

    /**
     * Builds a new map on each call, so a caller can add headers without touching the map another
     * caller got.
     */
    public static Map<String, String> jsonHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * The boundary is wrapped in quotes; sendTvFeedback passes the same md5-based UUID string it
     * gives to both part builders, so the header and the body parts use one boundary.
     */
    public static Map<String, String> multipartHeaders(String boundary) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data; boundary=\"" + boundary + "\"");
        return headers;
    }

    /**
     * The analytics server: the setting "analytics.base.url" (a system property) points it
     * elsewhere, e.g. at the stand-in on this machine (stubs/java/stubs/server/AnalyticsServer).
     */
    static String baseUrl() {
        return System.getProperty("analytics.base.url", "https://analytics.example");
    }

    /**
     * Passed as the last argument of every request this class makes.
     */
    private final int timeoutMs = 70000;

    /**
     * volatile so that the unlocked first read in getInstance never sees a partly built instance.
     */
    private static volatile AnalyticsManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads that both saw null from creating two instances.
     */
    public static AnalyticsManager getInstance() {
        if (null == instance) {
            synchronized (instanceLock) {
                if (null == instance) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fair lock that serializes initialize; with the initialized flag it keeps the launch events
     * from being queued twice when startInitialize is called more than once.
     */
    private ReentrantLock lock = new ReentrantLock(true);

    /**
     * Set before any event is queued and never reset, so a failed initialize is not retried.
     */
    private boolean initialized = false;

    AnalyticsManager() {

    }

    /**
     * Queues the first-launch and device-info events (first launch only), then the
     * application-start event, then the stop event if a stop time was recorded; each event is sent
     * on its own thread, so arrival order at the server is not guaranteed.
     */
    private void initialize() {
        try {
            lock.lock();
            if (initialized) {
                return;
            }
            initialized = true;

            Log.d("NeroAnalyticsManager", "initCertificate:" +
                            "MirrorApplication.getInstance().isFirstLaunch()+ " +
                            MirrorApplication.getInstance().isFirstLaunch()
                    );
            // The first-launch and device-info events are queued before the flag is
            // cleared, so later starts skip them.
            if (MirrorApplication.getInstance().isFirstLaunch()) {
                Log.d("NeroAnalyticsManager", "init: EventFirstLaunch first sent");
                queueEvent((new EventFirstLaunch()).toJson(), NeroMessage.EVENT_FIRST_START);
                queueEvent(LogManager.buildDeviceInfo(MirrorApplication.getInstance()).toJson(), NeroMessage.EVENT_DECODER_INFO);
                MirrorApplication.getInstance().markNotFirstLaunch();
            }
            queueEvent((new EventApplicationStart()).toJson(), NeroMessage.EVENT_APPLICATION_START);
            // Only a positive last stop time is reported; 0 is treated as no previous stop.
            if (MirrorApplication.getInstance().getLastStopTime() > 0) {
                sendTimestampEvent();
            }
        } catch (Exception e) {
            // The exception is only logged; because initialized is already true, any events after
            // the failing step are skipped for good.
            Log.d("NeroAnalyticsManager", "init: NeroAnalyticsManager error \n " + Log.getStackTraceString(e));
        } finally {
            lock.unlock();
        }
    }

    private void dispatchMessage(NeroMessage message) {
        sendMessage(message);
    }

    /**
     * Same request as sendMessage except that the seventh argument is true; the outcome is only
     * logged and this method does not retry.
     */
    private void sendStopEvent(final Map header, final String rawMessage) {

        HttpRequester httpRequester = new HttpRequester();
        Outcome outcome = httpRequester.postForm(
                baseUrl() + "/api/Message/AddSingleMessage",
                header,
                rawMessage,
                app.album.http.ContentType.App_Json,
                2,
                false,
                true,
                timeoutMs
        );

        Log.d("NeroAnalyticsManager", "sendStopEvent error:" + outcome.status);
    }

    /**
     * Returns at once; initialize runs on a new thread, so callers must not assume the launch
     * events are queued when this returns.
     */
    public void startInitialize() {
        new Thread(() -> initialize()).start();
        Log.d("NeroAnalyticsManager", "init: NeroAnalyticsManager init");
    }

    /**
     * Builds the message on the caller's thread, then sends it on a new thread per event;
     * sendMessage's result is discarded, so a failed event is lost.
     */
    public void queueEvent(String raw, int eventId) {
        final NeroMessage message = (new NeroMessage(eventId)).addContent(raw).build();
        new Thread(() -> dispatchMessage(message)).start();
    }

    /**
     * Blocks on the HTTP call; returns true only when the outcome status is StatusCode.Ok, and
     * false for any other status or any exception.
     */
    public boolean sendMessage(NeroMessage message) {
        final String rawMessage = JsonUtils.toJson(message);
        Log.d("NeroAnalyticsManager", "sendEvent: " + rawMessage);

        try {
            final Map<String, String> header = jsonHeaders();
            HttpRequester httpRequester = new HttpRequester();
            Outcome outcome = httpRequester.postForm(
                    baseUrl() + "/api/Message/AddSingleMessage",
                    header,
                    rawMessage,
                    app.album.http.ContentType.App_Json,
                    2,
                    false,
                    false,
                    timeoutMs
            );
            Log.d("NeroAnalyticsManager", "sendEvent error:" + outcome.status);
            return outcome.status == StatusCode.Ok;
        } catch (Exception e) {
            Log.d("NeroAnalyticsManager", "sendEvent error:" + e.getMessage());
            return false;
        }
    }

    public void sendRateFeedback(boolean like, int eventId) {
        JSONObject content = new JSONObject();
        try {
            content.put("event_page", "rate_dialog");
            content.put("button_name", "like");
            // event_value is 1 for like and 0 otherwise.
            content.put("event_value", like ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the first put throws, content stays empty and nothing is queued; a later failure
        // still sends the fields already added.
        if (content.length() != 0) {
            queueEvent(content.toString(), eventId);
        }
    }

    /**
     * EVENT_APPLICATION_STOP carries the last stop time as its client date. The body and headers are built on
     * the caller's thread and posted on a new one.
     */
    public void sendTimestampEvent() {
        final NeroMessage message = new NeroMessage(NeroMessage.EVENT_APPLICATION_STOP);
        message.setClientDateMS(MirrorApplication.getInstance().getLastStopTime());
        message.build();
        final String rawMessage = JsonUtils.toJson(message);
        Log.d("NeroAnalyticsManager", "sendEvent: message " + rawMessage);
        final Map<String,String> header = jsonHeaders();
        new Thread( () -> sendStopEvent(header,rawMessage)).start();
    }

    /**
     * Returns at once; all work runs on a new thread, and feedbackCallback, if given, is called on
     * that thread after the temporary zip is deleted, with true only when the upload returned
     * StatusCode.Ok.
     */
    public void sendTvFeedback(
            final Context context,
            final String appInfo,
            final FeedbackCallback feedbackCallback
    ) {

        Log.d("NeroAnalyticsManager", "sendTVFeedBack: " + appInfo);

        new Thread(new Runnable() {
            public void run() {
                Log.d("NeroAnalyticsManager", "sendTVFeedBack new thread run: ");
                boolean isSuccess = false;
                File zipFile = null;
                try {
                    File[] logs = LogManager.listLogFiles(context);
                    Log.d("NeroAnalyticsManager", "sendTVFeedBack logs is null? :" + (logs == null));
                    zipFile = File.createTempFile("android-tv-feedback", ".zip");
                    Log.d("NeroAnalyticsManager", "sendTVFeedBack zipFile:" + zipFile);
                    // With no log files the zip is replaced by a plain file holding a fixed text,
                    // so the upload always carries a file part.
                    if (null != logs && logs.length > 0) {
                        Log.d("NeroAnalyticsManager", "sendTVFeedBack log files:" + logs.length);
                        ZipUtil.zipFiles(logs, zipFile);
                    } else {
                        FileOutputStream stream = new FileOutputStream(zipFile);
                        stream.write("no valid content".getBytes());
                        stream.close();
                        Log.d("NeroAnalyticsManager", "sendTVFeedBack no log file");
                    }
                    ByteArrayOutputStream byteOutputStream =
                            new ByteArrayOutputStream();
                    String deviceIdentifier = DensityUtil.getPrimaryIdentifier(MirrorApplication.getInstance().getApplicationContext());
                    String appIdentifier = DensityUtil.getAppIdentifier(MirrorApplication.getInstance().getApplicationContext());
                    // uuid = md5(device_id + '_' + app_id + '_' + client_timestamp)
                    String uuid = deviceIdentifier + '_' + appIdentifier + '_' + System.currentTimeMillis();
                    // Hashing and nameUUIDFromBytes turn the id string into UUID form; because the
                    // current time is part of the input, the boundary differs on each call.
                    String md5Str = UUID.nameUUIDFromBytes(DensityUtil.md5(uuid)).toString();

                    byteOutputStream.write(
                            FileUtils.buildFilePart(
                                    zipFile,
                                    md5Str
                            )
                    );
                    byteOutputStream.write(
                            (new NeroMessage(NeroMessage.EVENT_TV_FEEDBACK))
                                    .addContent(appInfo)
                                    .build()
                                    .getFormDataBytes(md5Str)
                    );
                    // The body is the file part followed by the EVENT_TV_FEEDBACK message part.
                    byte[] body = byteOutputStream.toByteArray();
                    Log.d("NeroAnalyticsManager", "sendTVFeedBack: file length = "+ body.length);
                    final Map<String,String> header = multipartHeaders(md5Str);
                    HttpRequester httpRequester = new HttpRequester();
                    // Posts the whole buffer, from offset 0 for body.length bytes.
                    Outcome outcome = httpRequester.postBytes(
                            baseUrl() + "/api/v2/Message/AddMessageFile",
                            header,
                            body,
                            0,
                            body.length,
                            2,
                            false,
                            true,
                            timeoutMs
                    );
                    if (outcome.status == StatusCode.Ok) {
                        isSuccess = true;
                    }
                    Log.d("NeroAnalyticsManager", "events has been sent:" + isSuccess);

                } catch (Exception e) {
                    // Any failure, including listing or zipping logs, leaves isSuccess false; the
                    // callback below still runs.
                    e.printStackTrace();
                    Log.d("NeroAnalyticsManager", "sendTVFeedBack Exception " + e.toString());
                } finally {
                    // Deleted whether or not the upload succeeded, so temporary zips are not left
                    // behind.
                    if (null != zipFile) {
                        zipFile.delete();
                    }
                }

                if (null != feedbackCallback) {
                    feedbackCallback.onResult(isSuccess);
                }
            }
        }).start();


    }

    /**
     * onResult is called on the worker thread started by sendTvFeedback, so UI work must be posted
     * to the main thread.
     */
    public interface FeedbackCallback {
        public void onResult(boolean isSuccess);
    }
}
