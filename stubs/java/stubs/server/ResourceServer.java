package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the resource servers of the wallpaper themes and the background music, which
 * can't be reached here. It listens on this machine (loopback) and serves what it finds in the
 * data directory it is given:
 * <ul>
 * <li>{@code wallpaper/<theme>/...}: each folder is a theme. {@code /wallpaper/wallpaper.json} is
 * the theme manifest built from the folders (version from {@code wallpaper/version}, 1 without
 * it; a theme is horizontal when its first photo is wider than high, a video theme when its files
 * are videos; its name is the folder's name), {@code /wallpaper/thumbnail/<theme>.zip} zips the
 * theme's {@code thumbnail/} folder (its photos when it has none), and
 * {@code /wallpaper/<theme>/<file>} is a file of the theme.</li>
 * <li>{@code music/...}: {@code /music/music.json} lists the tracks (version from
 * {@code music/version}), {@code /music/<file>} is a track.</li>
 * </ul>
 * The app finds it through the settings "wallpaper.base.url" and "music.base.url" (set them to
 * http://127.0.0.1:PORT/wallpaper/ and http://127.0.0.1:PORT/music/).
 *
 * Run: java stubs.server.ResourceServer [port] [data dir]
 */
public class ResourceServer extends LoopbackServer {

    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mkv", "mov", "webm", "avi", "ts", "3gp");

    private final File dataDir;

    public ResourceServer(int port, File dataDir) throws IOException {
        super(port);
        this.dataDir = dataDir;
        server.createContext("/wallpaper/", this::handleWallpaper);
        server.createContext("/music/", this::handleMusic);
    }

    /** The value for the app's "wallpaper.base.url" setting. */
    public String getWallpaperBaseUrl() {
        return getBaseUrl() + "/wallpaper/";
    }

    /** The value for the app's "music.base.url" setting. */
    public String getMusicBaseUrl() {
        return getBaseUrl() + "/music/";
    }

    private void handleWallpaper(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/wallpaper/".length());
        File root = new File(dataDir, "wallpaper");
        if (path.equals("wallpaper.json")) {
            send(exchange, 200, null, wallpaperManifest(root).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("thumbnail/") && path.endsWith(".zip")) {
            File theme = inside(root, path.substring("thumbnail/".length(), path.length() - ".zip".length()));
            if (theme == null || !theme.isDirectory()) {
                send(exchange, 404, null, new byte[0]);
                return;
            }
            File thumbnails = new File(theme, "thumbnail");
            send(exchange, 200, null, zip(thumbnails.isDirectory() ? files(thumbnails) : photos(theme)));
        } else {
            sendFile(exchange, inside(root, path));
        }
    }

    private void handleMusic(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/music/".length());
        File root = new File(dataDir, "music");
        if (path.equals("music.json")) {
            StringBuilder json = new StringBuilder("{\"version\":" + version(root) + ",\"music_files\":[");
            List<File> tracks = files(root);
            for (int i = 0; i < tracks.size(); i++) {
                String name = tracks.get(i).getName();
                json.append(i > 0 ? "," : "").append("{\"file\":").append(quote(name))
                        .append(",\"en\":").append(quote(baseName(name))).append('}');
            }
            send(exchange, 200, null, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            sendFile(exchange, inside(root, path));
        }
    }

    private String wallpaperManifest(File root) {
        StringBuilder json = new StringBuilder("{\"version\":" + version(root) + ",\"content\":[");
        File[] themes = root.listFiles(File::isDirectory);
        if (themes != null) {
            Arrays.sort(themes);
            boolean first = true;
            for (File theme : themes) {
                List<File> files = files(theme);
                if (files.isEmpty()) {
                    continue;
                }
                boolean video = isVideo(files.get(0));
                json.append(first ? "" : ",").append("{\"folder\":").append(quote(theme.getName()))
                        .append(",\"thumbnail_folder\":").append(quote(theme.getName()))
                        .append(",\"is_horizonal\":").append(video || isWide(files.get(0)) ? 1 : 0)
                        .append(",\"is_video\":").append(video ? 1 : 0)
                        .append(",\"translation\":{\"en\":").append(quote(theme.getName().replace('_', ' '))).append('}')
                        .append(",\"files\":[");
                for (int i = 0; i < files.size(); i++) {
                    json.append(i > 0 ? "," : "").append(quote(files.get(i).getName()));
                }
                json.append("]}");
                first = false;
            }
        }
        return json.append("]}").toString();
    }

    private static int version(File root) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(new File(root, "version").toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 1;
        }
    }

    /** The plain files of a folder (no "version" file, no hidden ones), sorted by name. */
    private static List<File> files(File dir) {
        List<File> result = new ArrayList<>();
        File[] list = dir.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && !f.getName().equals("version"));
        if (list != null) {
            Arrays.sort(list);
            result.addAll(Arrays.asList(list));
        }
        return result;
    }

    private static List<File> photos(File dir) {
        List<File> result = new ArrayList<>();
        for (File f : files(dir)) {
            if (!isVideo(f)) {
                result.add(f);
            }
        }
        return result;
    }

    private static boolean isVideo(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static boolean isWide(File photo) {
        try {
            BufferedImage image = ImageIO.read(photo);
            return image == null || image.getWidth() >= image.getHeight();
        } catch (IOException e) {
            return true;
        }
    }

    private static byte[] zip(List<File> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The file at path under root, or null when the path leaves root. */
    private static File inside(File root, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.getCanonicalFile().toPath()) ? file : null;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }


    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        send(exchange, 200, null, Files.readAllBytes(file.toPath()));
    }


    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File dataDir = new File(args.length > 1 ? args[1] : "resource-data");
        ResourceServer server = new ResourceServer(port, dataDir);
        server.start();
        System.out.println("ResourceServer serving " + dataDir.getAbsolutePath() + "; wallpaper.base.url="
                + server.getWallpaperBaseUrl() + " music.base.url=" + server.getMusicBaseUrl());
    }
}
