/*
 * Runs the album HTTP server on the loopback interface and drives it over real HTTP as a paired
 * phone would. setUp registers one primary shared volume, initialises the file and device
 * managers, pairs device-1 and starts the server on whatever port it gets. The test uploads a
 * photo in two chunks, waits for the file, lists and deletes it, then checks the refusals for an
 * unpaired device and an unknown upload id. call sends the requests and parses each JSON reply.
 */
package app.album.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.obtazo.swiftlink.mirror.tv.album.AlbumDeviceManager;
import com.obtazo.swiftlink.mirror.tv.album.AlbumFileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import app.cloud2.DeviceType2;
import app.status.ResultCode;
import app.volume.VolumeManager;

/** The phone app's photo upload in chunks, listing and deleting over HTTP, and the pairing and upload_id rules. */
@RunWith(RobolectricTestRunner.class)
public class AlbumHttpServerTest {
    private int port;

    @Before
    public void setUp() {
        // httpd.HttpServer's setting: the loopback of this machine, any free port.
        System.setProperty("httpd.host", "127.0.0.1");
        System.setProperty("httpd.port", "0");
        Context context = RuntimeEnvironment.getApplication();
        // One shared storage volume, the one that holds the app's folders (<volume>/Android/data/<package>).
        File volume = context.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "Shared storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        VolumeManager.getInstance().registerStorageReceiver(context);
        AlbumFileManager.getInstance().init(context);
        AlbumDeviceManager.getInstance().init(context);
        // What the pairing dialog does once the user accepts the phone.
        AlbumDeviceManager.getInstance().addDevice("Phone", "device-1", DeviceType2.Android);
        AlbumHttpServer.getInstance().start();
        // With httpd.port 0 the port is only known after start, so it is read here for call to
        // use.
        port = AlbumHttpServer.getInstance().getListeningPort();
    }

    @After
    public void tearDown() {
        // The server is a singleton, so it is stopped and the properties cleared before any other
        // test starts its own.
        AlbumHttpServer.getInstance().stop();
        System.clearProperty("httpd.host");
        System.clearProperty("httpd.port");
    }

    @Test
    public void pairedPhoneUploadsListsAndDeletesAPhotoAndOthersAreRefused() throws Exception {
        // Each byte is i cast to byte, so the pattern repeats every 256 bytes; byte 300, for
        // example, holds 44.
        byte[] photo = new byte[3000];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        // The declared length, 3000, is exactly covered by the two chunks below: 2000 bytes and
        // then 1000.
        JSONObject init = call("/file/upload/init", "device-1", null,
                "{\"mime_type\":\"image/webp\",\"name\":\"beach.webp\",\"length\":3000,\"last_modified\":0,\"send_file_type\":0}");
        assertEquals(0, init.getInt("code"));
        String uploadId = init.getJSONObject("result").getString("upload_id");

        // Content-Range ends are inclusive, so bytes 0-1999 is 2000 bytes, matching copyOfRange(0,
        // 2000), whose end index is exclusive.
        JSONObject first = call("/file/upload/chunk?upload_id=" + uploadId, "device-1", "bytes 0-1999/3000",
                Arrays.copyOfRange(photo, 0, 2000));
        // The first chunk leaves bytes still to come, so its reply carries this message rather
        // than a finished result.
        assertEquals("Continue to upload", first.getString("msg"));
        JSONObject last = call("/file/upload/chunk?upload_id=" + uploadId, "device-1", "bytes 2000-2999/3000",
                Arrays.copyOfRange(photo, 2000, 3000));
        assertEquals(0, last.getInt("code"));
        // save_path comes from the last chunk's reply, but the file may not exist there yet.
        File saved = new File(last.getJSONObject("result").getString("save_path"));
        // The finished upload is moved into place on the upload thread.
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(3000, saved.length());

        // A null body makes this a GET for type 0, from index 0, at most 10 files; the one upload
        // must be the only file.
        JSONObject list = call("/file/list?type=0&index=0&count=10&id=device-1", "device-1", null, (byte[]) null);
        assertEquals(1, list.getJSONObject("result").getInt("total"));
        assertEquals(saved.getAbsolutePath(),
                list.getJSONObject("result").getJSONArray("files").getJSONObject(0).getString("path"));

        // The delete body is a JSON object whose files array holds the same absolute path the list
        // returned.
        JSONObject delete = call("/file/delete", "device-1", null,
                new JSONObject().put("files", new JSONArray().put(saved.getAbsolutePath())).toString());
        assertEquals(0, delete.getInt("code"));
        assertFalse(saved.exists());

        // A device id that was never paired still gets HTTP 200; the refusal is carried in code.
        JSONObject unpaired = call("/file/list?type=0&index=0&count=10", "stranger", null, (byte[]) null);
        assertEquals(ResultCode.UnPairedClient.getNumber(), unpaired.getInt("code"));

        // A paired device with an upload id that init never returned.
        JSONObject badId = call("/file/upload/chunk?upload_id=no-such-upload", "device-1", "bytes 0-9/10", new byte[10]);
        assertEquals(3, badId.getInt("code"));
        assertTrue(badId.getString("msg").startsWith("Upload id is invalid"));
    }

    /**
     * String bodies are sent as UTF-8 bytes.
     */
    private JSONObject call(String path, String deviceId, String contentRange, String body) throws Exception {
        return call(path, deviceId, contentRange, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A non-null body turns the request into a POST carrying that body, while null leaves
     * HttpURLConnection's default GET. Every reply, refusals included, must be HTTP 200 with a
     * JSON body.
     */
    private JSONObject call(String path, String deviceId, String contentRange, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("Device-Id", deviceId);
        if (contentRange != null) {
            connection.setRequestProperty("Content-Range", contentRange);
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // The connection is disconnected whether the body is parsed or parsing throws.
            connection.disconnect();
        }
    }
}
