package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the app's update server, which can't be reached here. It listens on this machine
 * (loopback) and offers one release: the APK file it is given, under the version it is given.
 * It answers the update config the app asks for (/api/release/android-tv/config and the
 * mainland-China path /api/release/androidtv/config) with
 * {"code":0,"msg":"ok","result":{"version":..,"download_url":..,"mandatory":..,"release_notes":..,
 * "hash":..,"size":..}}, where size and hash (SHA-1) are those of the file, and serves the file
 * itself at download_url. With no file it offers nothing: the config answer has no result.
 * The app finds it through the setting "update.base.url" (set it to http://127.0.0.1:PORT).
 *
 * Run: java stubs.server.UpdateServer [port] [apk file] [version] [mandatory] [release notes]
 */
public class UpdateServer extends LoopbackServer {

    private final File apk;
    private final String version;
    private final boolean mandatory;
    private final String releaseNotes;

    public UpdateServer(int port, File apk, String version, boolean mandatory, String releaseNotes) throws IOException {
        super(port);
        this.apk = apk;
        this.version = version;
        this.mandatory = mandatory;
        this.releaseNotes = releaseNotes;
        server.createContext("/api/release/", this::handleConfig);
        server.createContext("/download/", this::handleDownload);
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/api/release/android-tv/config") && !path.equals("/api/release/androidtv/config")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String result = "null";
        if (apk != null && apk.isFile()) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            result = "{\"version\":" + quote(version)
                    + ",\"download_url\":" + quote(getBaseUrl() + "/download/" + apk.getName())
                    + ",\"mandatory\":" + mandatory
                    + ",\"release_notes\":" + quote(releaseNotes)
                    + ",\"hash\":" + quote(sha1(bytes))
                    + ",\"size\":" + bytes.length + "}";
        }
        String reply = "{\"code\":0,\"msg\":\"ok\",\"result\":" + result + "}";
        send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        if (apk == null || !apk.isFile() || !apk.getName().equals(name)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }


    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }


    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File apk = args.length > 1 ? new File(args[1]) : null;
        String version = args.length > 2 ? args[2] : null;
        boolean mandatory = args.length > 3 && Boolean.parseBoolean(args[3]);
        String notes = args.length > 4 ? args[4] : "";
        UpdateServer server = new UpdateServer(port, apk, version, mandatory, notes);
        server.start();
        System.out.println("update stand-in on " + server.getBaseUrl()
                + (apk != null ? ", offering " + apk.getAbsolutePath() + " as version " + version : ", offering no release"));
    }
}
