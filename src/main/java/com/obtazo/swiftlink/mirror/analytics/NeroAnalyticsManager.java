/*
 * Sends analytics messages, feedback uploads and beta-feature checks to HTTP endpoints. Event
 * methods build a NeroMessage, serialize it with JsonConvert and post it. sendEventToServer and
 * sendTVFeedBack run the blocking post on the RxJava io scheduler and report on the main thread,
 * while submitFeaturesResult and sendStopEvent start plain threads. checkBetaFeatures and
 * submitFeaturesResult RSA-encrypt their JSON into an EncryptedBody and add identity headers.
 * checkBetaFeatures queries on the calling thread, AES-decrypts the reply and writes two feature
 * flags into MirrorApplication.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obtazo.swiftlink.mirror.BuildConfig;
import com.obtazo.swiftlink.mirror.analytics.model.CheckBetaFeaturesBody;
import com.obtazo.swiftlink.mirror.analytics.model.EncryptedBody;
import com.obtazo.swiftlink.mirror.analytics.model.EncryptedResponse;
import com.obtazo.swiftlink.mirror.analytics.model.FeaturesResultBody;
import com.obtazo.swiftlink.mirror.analytics.model.NeroMessage;
import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;
import com.obtazo.swiftlink.mirror.encrypt.RSAEncryptHelper;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.http.ContentType;
import com.obtazo.swiftlink.mirror.tv.http.NetRequestError;
import com.obtazo.swiftlink.mirror.tv.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.tv.http.NetRequestUtil;
import com.obtazo.swiftlink.mirror.tv.log.LoggerManager;
import com.obtazo.swiftlink.mirror.tv.util.FileUtil;
import com.obtazo.swiftlink.mirror.tv.util.Hardware;
import com.obtazo.swiftlink.mirror.tv.util.JsonConvert;
import com.obtazo.swiftlink.mirror.tv.util.ZipUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public class NeroAnalyticsManager {
    private static final Object mLocker = new Object();
    private static NeroAnalyticsManager _instance = null;
    public final static String TAG = "NeroAnalyticsManager";
    public static final String FEED_BACK_FILE_NAME = "Feedback.zip";

    /**
     * Package-private, so code in this package can create instances besides the one getInstance
     * shares.
     */
    NeroAnalyticsManager() {
    }

    /**
     * The unlocked null check skips the lock once the instance exists, and the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static NeroAnalyticsManager getInstance() {
        if (_instance == null) {
            synchronized (mLocker) {
                if (_instance == null) {
                    _instance = new NeroAnalyticsManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Builds a new mutable map on each call, so a caller can add headers without affecting other
     * requests.
     */
    public static Map<String,String> getDefaultHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/json");
        return header;
    }

    /**
     * The boundary is quoted inside the header value, so "abc" gives multipart/form-data;
     * boundary="abc". The body must be built with the same boundary string, as sendTVFeedBack
     * does.
     */
    public static Map<String,String> getMultiHeader(String boundfyCode) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "multipart/form-data; boundary=\"" + boundfyCode + "\"");
        return header;
    }

    /**
     * build is called before sending so the message is complete when it is serialized. The post
     * runs asynchronously through sendEventToServer, so this returns before the request finishes.
     */
    public void sendEvent(String content, int category) {
        NeroMessage message = new NeroMessage(category);
        message.addContent(content);
        message.build();
        sendEventToServer(message);
    }

    /**
     * like=true becomes event_value 1 and false becomes 0. The length check skips sending only
     * when an exception stopped even the first field from being stored.
     */
    public void sendRateMeEvent(boolean like, int category) {
        JSONObject rateMeJsonObject = new JSONObject();
        try {
            rateMeJsonObject.put("event_page","rate_dialog");
            rateMeJsonObject.put("button_name","like");
            rateMeJsonObject.put("event_value",like?1:0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rateMeJsonObject.length()!=0){
            sendEvent(rateMeJsonObject.toString(),category);
        }
    }

    /**
     * Runs the network request on the calling thread. Every failure is printed and swallowed.
     * Flags already set before an exception stay set.
     */
    public void checkBetaFeatures(){
        Log.d(TAG, "CheckBetaFeatures start:");
        try {
            CheckBetaFeaturesBody checkBetaFeaturesBody = new CheckBetaFeaturesBody();
            String rawText = JsonConvert.toJson(checkBetaFeaturesBody);
            Log.d(TAG, "CheckBetaFeatures rawText:" + rawText);
            RSAEncryptHelper rsaEncryptHelper = new RSAEncryptHelper();

            String rsaEncryptResult;

            // A null RSA result ends the check without any request being made.
            if ((rsaEncryptResult = rsaEncryptHelper.encryptByRSA(rawText)) != null) {
                EncryptedBody encryptedBody = new EncryptedBody(rsaEncryptResult);
                String finalBody = encryptedBody.toJson();
                Log.d(TAG, "CheckBetaFeatures finalBody:" + finalBody);
                EncryptedResponse encryptedResponse = CheckFeatures(finalBody);
                Log.d(TAG, "CheckBetaFeatures EncryptedResponse:" + encryptedResponse);

                if (encryptedResponse != null) {
                    // the body's MD5 is the AES key of the response
                    final String md5 =  checkBetaFeaturesBody.getMD5();
                    Log.d(TAG, "CheckBetaFeatures md5 obtained");
                    Log.d(TAG, "CheckBetaFeatures getCheckResult:" + encryptedResponse.getCheckResult());
                    String decryptedContent = AESEncryptHelper.decrypt(encryptedResponse.getCheckResult(),md5);
                    Log.d(TAG, "CheckBetaFeatures decryptedContent:" + decryptedContent);
                    // Strips a literal prefix from the decrypted text before parsing. The rest
                    // must be a JSON object holding a features array of objects with key and value
                    // strings.
                    JSONObject jsonStr = new JSONObject(decryptedContent.replace("decryptedContent:", ""));
                    JSONArray features = jsonStr.getJSONArray("features");
                    Log.d(TAG, "CheckBetaFeatures features:" + features);
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject item = (JSONObject) features.get(i);
                        String key = item.getString("key");
                        String value = item.getString("value");
                        // Keys and values are compared ignoring case, so "OPEN" also turns a
                        // feature on. Any other value turns it off, and other keys are ignored. If
                        // a key repeats, its last entry wins.
                        if(key.equalsIgnoreCase("sync_mode_decode")){
                            if(value.equalsIgnoreCase("open")){
                                MirrorApplication.getInstance().setSyncModeDecode(true);
                            }else{
                                MirrorApplication.getInstance().setSyncModeDecode(false);
                            }
                        }else if (key.equalsIgnoreCase("pc_sound_decode")){
                            if(value.equalsIgnoreCase("open")){
                                MirrorApplication.getInstance().setPcSoundDecode(true);
                            }else{
                                MirrorApplication.getInstance().setPcSoundDecode(false);
                            }
                        }

                    }
                } else {
                    Log.d(TAG, "CheckBetaFeatures checkFeature response == null!");
                }
            } else {// encrypt failed
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once after starting a thread, so the outcome is never reported back to the
     * caller. If RSA encryption yields null, nothing is sent.
     */
    public void submitFeaturesResult(FeaturesResultBody featuresResultBody){
        String memo_body = JsonConvert.toJson(featuresResultBody);
        Log.d(TAG, "submitFeaturesResult_success    memo_body :" + memo_body);
        RSAEncryptHelper rsaEncryptHelper = new RSAEncryptHelper();
        String rsaEncryptResult;
        if ((rsaEncryptResult = rsaEncryptHelper.encryptByRSA(memo_body)) == null) {
            return;
        }
        EncryptedBody encryptedBody = new EncryptedBody(rsaEncryptResult);
        final String finalBody = encryptedBody.toJson();
        // The same identity headers that CheckFeatures sends.
        final Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Unique-Id", MirrorApplication.getInstance().getPhoneIdentity());
        headerMap.put("Client-Version", BuildConfig.VERSION_NAME);
        headerMap.put("Package-Name", BuildConfig.APPLICATION_ID);
        Log.d(TAG, "submitFeaturesResult success    finalBody :" + finalBody);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String finalUrl = "https://events.example/api/BetaTest/Submit";
                try {
                    NetRequestResult result = NetRequestUtil.executePostRequest(finalUrl, headerMap,
                            finalBody, ContentType.App_Json, 2, false, false);
                    Log.d(TAG, "submitFeaturesResult success    "+finalUrl+" mNetErrorCode :" + result.mNetErrorCode);
                    // Only an Ok result logs the server response. Other results are dropped after
                    // their error code is logged, and exceptions are only logged.
                    if(result.mNetErrorCode == NetRequestError.Ok){
                        Log.d(TAG, "submitFeaturesResult successresult :" + result.mServerResponse);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "sendEvent error :" + finalUrl+"--------" + e.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Builds JSON with one feature entry plus device fields, shaped like
     * {"features":[{"key","value","memo","version"}],"brand","model","board","device"}. If a put
     * throws, the exception is printed and the partly filled object is still returned.
     */
    public String getFeaturesString(String key,String value,String memo){
        JSONObject featureJsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("key",key);
            object.put("value",value);
            object.put("memo",memo);
            object.put("version",BuildConfig.VERSION_NAME);
            jsonArray.put(object);
            featureJsonObject.put("features",jsonArray);
            featureJsonObject.put("brand",Build.BRAND);
            featureJsonObject.put("model",Build.MODEL);
            featureJsonObject.put("board",Build.BOARD);
            featureJsonObject.put("device",Build.DEVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return featureJsonObject.toString();
    }

    /**
     * Posts synchronously. Returns the parsed EncryptedResponse only when the request is Ok, a
     * server response exists and its code is 0. Every other outcome returns null, including an
     * exception such as a null result.
     */
    public EncryptedResponse CheckFeatures(String finalBody){
        final Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Unique-Id", MirrorApplication.getInstance().getPhoneIdentity());
        headerMap.put("Client-Version", BuildConfig.VERSION_NAME);
        headerMap.put("Package-Name", BuildConfig.APPLICATION_ID);
        NetRequestResult result=null;
        try {
            String finalUrl = "https://events.example/api/BetaTest/Query";
            result = NetRequestUtil.executePostRequest(finalUrl, headerMap,
                    finalBody, ContentType.App_Json, 2, false, false);
            if(result.mNetErrorCode == NetRequestError.Ok&&result.mServerResponse!=null&&result.mServerResponse.mCode== 0){
                Log.d(TAG, "CheckFeatures: mJsonResult "+result.mNetErrorCode+"     "+result.mServerResponse.toString());
                return EncryptedResponse.fromJson(result.mServerResponse.mJsonResult);
            }
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error :" + e.getMessage());
            return null;
        }
        return null;

    }

    /**
     * The blocking sendEvent runs on the io scheduler, and its success flag is logged on the main
     * thread. The Disposable handed to onSubscribe is not stored, so the request cannot be
     * cancelled from here.
     */
    public void sendEventToServer(NeroMessage content) {
        Observable.<Boolean>create(emitter -> {
            Log.d(TAG, "sendEventToServer: sending");
            emitter.onNext(sendEvent(content));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(final Boolean data) {
                    Log.d(TAG, "events sent successfully: " + data);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.toString());
                    // RxJava sends no onComplete after onError, so the completion log is triggered
                    // here to appear in both cases.
                    onComplete();
                }

                @Override
                public void onComplete() {
                    Log.d(TAG, "events has been sent(or not)");
                }
            });
    }

    /**
     * Blocking post of the message JSON. Returns true only when the result is NetRequestError.Ok
     * and false on any exception.
     */
    public boolean sendEvent(NeroMessage content) {
        String messageJson = JsonConvert.toJson(content);
        Log.d(TAG, "sendEvent: crash : " + messageJson);
        try {
            NetRequestResult nerorr = NetRequestUtil.executePostRequest("https://events.example/api/Message/AddSingleMessage", getDefaultHeader(), messageJson, ContentType.App_Json, 2, false, false);
            Log.d(TAG, "sendEvent error :send");
            return nerorr.mNetErrorCode == NetRequestError.Ok;
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error 11111:" + e.getMessage());
            return false;
        }
    }

    /**
     * Sends a category 13 message stamped with the stored last stop time, posting it on a plain
     * thread whose result is ignored.
     */
    public void sendStopEvent() {
        NeroMessage message = new NeroMessage(13);
        message.setClientDateMS(MirrorApplication.getInstance().getPrefKeyLastStopTime());
        message.build();
        String messageJson = JsonConvert.toJson(message);
        Log.d(TAG, "sendEvent: message " + messageJson);
        final Map<String, String> headerMap = getDefaultHeader();
        Thread tred = new Thread(() -> {
                NetRequestUtil.executePostRequest("https://events.example/api/Message/AddSingleMessage", headerMap, messageJson, ContentType.App_Json, 2, false, true);
        });
        tred.start();
    }
    public interface NeroAnalyticsManagerListener {
        void onResult(boolean result);
    }


    /**
     * Zips the log files into a temp file, then writes the zip part and a category 5 message part
     * into one multipart body with a shared boundary, and posts it on the io scheduler. The
     * listener receives the Ok flag on the main thread. On an exception onError only logs, so the
     * listener is not called.
     */
    public void sendTVFeedBack(Context context, String content, NeroAnalyticsManagerListener listener) {
        Observable.<Boolean>create(emitter -> {
            File zipFile = null;
            try {
                File[] list = LoggerManager.GetLogFiles(context);
                // The temp file is created even when there are no log files, so an empty file
                // still becomes the file part. The finally block deletes it whether the upload
                // succeeds or fails.
                zipFile = File.createTempFile("feedback", ".zip");
                if (list != null) {
                    if (list.length > 0) {
                        ZipUtil.zipFiles(list, zipFile);
                    }
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // The current time makes the seed differ on each call, so each upload gets its own
                // name-based UUID as the boundary.
                String deviceId = Hardware.getAndroidId(MirrorApplication.getInstance().getApplicationContext()) + "_"
                        + Hardware.getUserSerial(MirrorApplication.getInstance().getApplicationContext()) + "_"
                        + System.currentTimeMillis();
                String boundaryCode = UUID.nameUUIDFromBytes(Hardware.md5(deviceId)).toString();

                bos.write(FileUtil.getZipFileFormDataBytes(zipFile, boundaryCode));

                NeroMessage message = new NeroMessage(5);
                message.addContent(content);
                message.build();
                // The message part follows the zip part and must use the same boundary that
                // getMultiHeader puts in the header.
                bos.write(message.getFormDataBytes(boundaryCode));

                byte[] data = bos.toByteArray();
                Log.d(TAG, "sendTVFeedBack: file length = " + data.length);

                // Posts the whole assembled array, from offset 0 for its full length.
                NetRequestResult nrr = NetRequestUtil.executePostRequest("https://events.example/api/v2/Message/AddMessageFile", getMultiHeader(boundaryCode), data, 0, data.length, 2, false, true);
                emitter.onNext(nrr.mNetErrorCode== NetRequestError.Ok);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            } finally {
                if (zipFile != null) {
                    zipFile.delete();
                }
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(final Boolean data) {
                    if (listener != null) {
                        listener.onResult(data);
                    }
                }

                @Override
                public void onError(Throwable e) {

                    Log.e(TAG, e.toString());
                }

                @Override
                public void onComplete() {
                    Log.d(TAG, "events has been sent(or not)");
                }
            });
    }

    /**
     * Only logs. None of the other methods here depend on it having run.
     */
    public void init() {
        Log.d(TAG, "init: NeroAnalyticsManager init");
    }
}
