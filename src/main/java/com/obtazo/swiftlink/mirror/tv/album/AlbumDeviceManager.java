/*
 * Keeps the in-memory set of paired devices, saves new ones through a DAO, and answers the album's
 * "/device/list" and "/device/cover" requests. Those requests arrive both from an HTTP path
 * (handleRequest) and from a raw socket request line (processSocketRequest). init must run first:
 * it stores the Context and DAO and loads saved devices on a background thread, after which
 * listeners get a fresh snapshot. Pairing is a handshake on this object's monitor.
 * requestConnection broadcasts a pairing intent and waits up to ten seconds, while addDevice ends
 * with notify, waking the waiter, which then checks whether the key is known.
 */
package com.obtazo.swiftlink.mirror.tv.album;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.tv.database.AlbumDatabase;

import app.cloud2.Device2;
import app.cloud2.DeviceDao;
import app.cloud2.DeviceType2;

import app.album.http.ApiResult;
import app.status.ResultCode;
import app.util.AppConstants;
import app.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public class AlbumDeviceManager {

    private Logger logger = Logger.getLogger("AlbumDeviceManager");
    private static volatile AlbumDeviceManager instance;
    /**
     * Thread-safe set that request handlers, the init loader thread and listeners all read; each
     * loop walks a snapshot, so a device added during a loop is not seen by that loop.
     */
    private final CopyOnWriteArraySet<Device2> devices = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<DeviceListener> listeners = new CopyOnWriteArraySet<>();
    private Context context;
    private DeviceDao database;
    private Device2 localDevice;

    /**
     * Builds the placeholder local device; it enters devices only through getDevices, not here.
     */
    private AlbumDeviceManager() {
        this.localDevice = new Device2();
        this.localDevice.setId(1000000);
        this.localDevice.setName("Sample");
        this.localDevice.setType(DeviceType2.Android);
        this.localDevice.setKey("1001TVs_" + "Sample" + "_" + "Device");
    }

    // Appends "_<n>" until no known device has the same name, restarting the scan after each change.
    private String uniqueDeviceName(String name) {
        int i = 1;
        Iterator<Device2> iterator = devices.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(name)) {
                // Example: with "TV" and "TV_1" known, "TV" becomes "TV_1", the rescan matches
                // that too, and it becomes "TV_1_2"; suffixes stack rather than replace.
                name = name + "_" + i;
                i++;
                iterator = devices.iterator();
            }
        }
        return name;
    }

    /**
     * Returns thumbnails of the first count MY_ALBUM_PHOTO files, in the order getFileListByType
     * gives them, as one binary body. A null or non-numeric count makes Integer.valueOf throw,
     * which the outer catch turns into an Unknown result.
     */
    private httpd.HttpServer.ApiResponse buildCoverResponse(String countStr)
    {
        try {
            int count = Integer.valueOf(countStr);
            int maxCount = 10;
            if (count <= 0 || count > maxCount) {
                return ApiResult.codeAndMessage(ResultCode.InvalidParam.getNumber(), "count is invalid:" + count);
            }

            List<File> localFileList = AlbumFileManager.getInstance().getFileListByType("MY_ALBUM_PHOTO");


            if (localFileList.isEmpty()) {
                return ApiResult.codeAndMessage(ResultCode.Not_Found.getNumber(), "No cover, value is " + countStr);
            }

            List<byte[]> bytesList = new  ArrayList<byte[]>();
            int imageSize = 0;

            // The actual number of images to fetch, limited by both the requested count
            // and the available local files, capped at the 10-image limit.
            count = Math.min(count, localFileList.size());

            for (int i = 0; i < count; i++) {
                try {
                    boolean success = false;
                    // Prefers the cached thumbnail; if none exists or it reads back null, success
                    // stays false and one is generated from the file below.
                    if (ThumbnailManager.getInstance().isThumbnailExist(localFileList.get(i)))
                    {
                        byte[] imageData = ThumbnailManager.getInstance().getThumbnail( localFileList.get(i));
                        if (imageData != null)
                        {
                            bytesList.add(imageData);
                            // Each entry costs a 4-byte length prefix plus its bytes, so the
                            // running sum sizes the buffer exactly.
                            imageSize += (4 + imageData.length);
                            success = true;
                        }
                    }

                    if (success == false)
                    {
                        // Generates the thumbnail, hands it to ThumbnailManager to cache for later
                        // requests, and sends it PNG-encoded.
                        Bitmap bitmap = MediaUtils.getThumbnail(context,localFileList.get(i).getAbsolutePath(), 3);
                        if (bitmap != null)
                        {
                            ThumbnailManager.getInstance().getOrSaveThumbnail(bitmap,localFileList.get(i));

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] imageData = stream.toByteArray();

                            bytesList.add(imageData);
                            imageSize += (4 + imageData.length);
                        }
                    }
                }
                catch(Exception e)
                {
                    // log the error and continue with the next file
                    logger.error("Exception on getCover: " + i + "/" + count + " Message:" + e.getMessage());
                }
            }

            // Every file can fail on its own without aborting the loop; if all fail, the reply is
            // Not_Found rather than an error.
            if (bytesList.isEmpty())
            {
                return ApiResult.codeAndMessage(ResultCode.Not_Found.getNumber(), "No cover, value is " + countStr);
            }
            else
            {
                // Per image, a big-endian int length (ByteBuffer's default order) and then the
                // bytes. Example: images of 100 and 250 bytes give 4+100+4+250 = 358 bytes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(imageSize);
                for (byte[] data : bytesList) {
                    byteBuffer.putInt(data.length);
                    byteBuffer.put(data);
                }

                return ApiResult.binary(byteBuffer.array());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception on getCover: " + e.getMessage() );
            return ApiResult.codeAndMessage(ResultCode.Unknown.getNumber(), e.getMessage());
        }
    }

    /**
     * Double-checked locking; the volatile field makes sure a thread that skips the lock sees a
     * fully built instance.
     */
    public static AlbumDeviceManager getInstance() {
        if (instance == null) {
            synchronized (AlbumDeviceManager.class) {
                if (instance == null) {
                    instance = new AlbumDeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Lists only Android and iOS devices with at least one photo or video, read straight from
     * devices; the set goes out as JSON under "devices".
     */
    private httpd.HttpServer.ApiResponse buildDeviceListResponse()
    {
        ApiResult result = new ApiResult();
        CopyOnWriteArraySet<Device2> devicesHasVideo = new CopyOnWriteArraySet<>();

        for (Device2 item : devices) {
            if (item.getType() == DeviceType2.Android || item.getType() == DeviceType2.IOS)
            {
                if (AlbumFileManager.getInstance().hasPhotoOrVideo(item)) {
                    devicesHasVideo.add(item);
                }
            }
        }
        result.result.put("devices", devicesHasVideo);
        return result.toGsonResponse();
    }

    /**
     * Each listener gets its own snapshot from getDevices, on whichever thread caused the change
     * (the init loader or the caller of addDevice).
     */
    private void notifyListeners() {
        for (DeviceListener listener : listeners) {
            listener.onDevicesChanged(getDevices());
        }
    }

    /**
     * Adds the local placeholder if the set doesn't already contain it, then returns a copy, so
     * callers can change the list without touching the set.
     */
    public List<Device2> getDevices() {
        if (!devices.contains(localDevice)) {
            devices.add(localDevice);
        }

        return new ArrayList<>(devices);
    }

    public Device2 findDevice(String key) {
        for (Device2 device : devices) {
            if (device.getKey().equals(key)) {
                return device;
            }
        }
        return null;
    }

    public String getDeviceName(String key)
    {
        for (Device2 device : devices) {
            if (device.getKey().equals(key)) {
                return device.getName();
            }
        }
        return null;
    }


    /**
     * Acts only while database is unset, so later calls keep the first Context. Loading runs on a
     * new thread, so devices may still be empty when init returns.
     */
    public void init(Context context) {
        try {
            if (database == null) {
                this.context = context;
                database = AlbumDatabase.getInstance(context).getDeviceDao();

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        List<Device2> list = database.getAll();
                        if (list != null) {
                            devices.addAll(list);
                            notifyListeners();
                        }
                    }
                });
                t.start();
            }
        }catch (Exception ex)
        {
            logger.error("Exception on " + "AlbumDeviceManager" + " - init, ex = " + ex);
        }

    }

    public boolean hasDevice(String key) {
        for (Device2 device : devices) {
            if (device.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the monitor, so it is serialised with requestConnection. A null name adds nothing but
     * still notifies. The DAO insert runs on a new thread after listeners are told, and it needs
     * init to have set database.
     */
    public void addDevice(String name, String key, DeviceType2 type) {
        synchronized (this) {
            if (name != null) {
                final Device2 device = new Device2();

                device.setName(uniqueDeviceName(name));
                device.setKey(key);
                device.setType(type);

                // Listeners and saving only run when the set reports the device as new.
                if (devices.add(device)) {
                    notifyListeners();

                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            try {
                                database.insert(device);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    t.start();
                }
            }
            // Wakes one thread waiting in requestConnection, whether or not a device was added;
            // the waiter decides by checking the key.
            this.notify();
        }
    }

    /**
     * Routes by URI prefix, so any path that starts with "/device/list" gets the list; for covers,
     * count comes from the query parameters.
     */
    public httpd.HttpServer.ApiResponse handleRequest(httpd.HttpServer.ApiRequest request)
    {
        String url = request.getUri();

        if (url.startsWith("/device/list")) {
            return buildDeviceListResponse();
        }

        if (url.startsWith("/device/cover")) {
            Map<String, String> params =  request.getParams();
            return buildCoverResponse(params.get("count"));
        }

        return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + url);
    }

    /**
     * Parses a raw line such as "GET /device/cover?count=3&x=1 HTTP/1.1": url runs from "/device/"
     * to the next space, giving "/device/cover?count=3&x=1", and count runs from after "count=" to
     * the first '&' before that space, giving "3". Only devices already paired under the id from
     * AlbumSettingManager are served, and any exception becomes Function_Not_Exist.
     */
    public httpd.HttpServer.ApiResponse processSocketRequest(String function, String deviceId)
    {
        try {
            int index = function.indexOf("/device/");
            int position = function.indexOf(" ", index);
            // indexOf gives -1 when no space follows the path, which fails this test; a missing
            // "/device/" makes index -1, so the substring below throws and the catch answers.
            if (position < index) {
                return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + function);
            }

            String url = function.substring(index, position);

            String clientDeviceId = AlbumSettingManager.getDeviceId(deviceId);

            Log.d("AlbumDeviceManager", "processFromSocket6001, DeviceId: " + clientDeviceId + "; url info: " + function);

            if (!TextUtils.isEmpty(clientDeviceId)) {
                if (AlbumDeviceManager.getInstance().hasDevice(clientDeviceId)) {
                    if (url.startsWith("/device/list")) {
                        return buildDeviceListResponse();
                    }

                    if (url.startsWith("/device/cover")) {
                        int paramPos =  function.indexOf("count=");

                        String countStr = "";
                        // If "count=" does not appear before the space, countStr stays empty and
                        // buildCoverResponse rejects it through its number-parse catch.
                        if ((paramPos > 0) && (position > paramPos)) {
                            paramPos = paramPos + 6;
                            int endPos = function.indexOf("&", paramPos);
                            countStr = function.substring(paramPos, (endPos >= 0 && endPos < position) ? endPos : position);
                        }
                        return buildCoverResponse(countStr);
                    }

                    return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(),"Function not exist:" + url);
                }

                return ApiResult.codeAndMessage(ResultCode.UnPairedClient.getNumber(),"Unpaired Device");
            } else {
                return ApiResult.codeAndMessage(3, "Device id is null" );
            }
        } catch (Exception e) {
            return ApiResult.codeAndMessage(ResultCode.Function_Not_Exist.getNumber(), "Function not exist:" + function);
        }
    }

    /**
     * Registers the listener and delivers the current snapshot at once, so it needn't wait for the
     * next change.
     */
    public void addListener(DeviceListener listener) {
        if (listener != null) {
            listeners.add(listener);
            listener.onDevicesChanged(getDevices());
        }
    }

    /**
     * Returns false at once for an empty name or key, and true for a key that is already known.
     * Otherwise it broadcasts a pairing request to MirrorBroadcastReceiver and waits up to 10 s on
     * this monitor; wait releases the lock so addDevice can run and notify. The answer is whether
     * the key is known afterwards, so a timeout or interrupt gives false unless the device was
     * added meanwhile.
     */
    public boolean requestConnection(String name, String key, DeviceType2 type) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(key)) {
            return false;
        }

        if (hasDevice(key)) {
            return true;
        }

        synchronized (this) {
            Intent intent = new Intent(AppConstants.PAIR_DEVICE_ACTION);
            intent.setComponent(new ComponentName(context, "com.obtazo.swiftlink.mirror.tv.MirrorBroadcastReceiver"));
            intent.putExtra("key_device_name", name);
            intent.putExtra("key_device_key", key);
            // The type travels as its ordinal, so the receiver must map it back through the same
            // DeviceType2 order.
            intent.putExtra("key_device_type", type.ordinal());
            context.sendBroadcast(intent);

            try {
                // Wait for response.
                this.wait(10*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return hasDevice(key);
        }
    }

    public interface DeviceListener {
        void onDevicesChanged(List<Device2> devices);
    }
}
