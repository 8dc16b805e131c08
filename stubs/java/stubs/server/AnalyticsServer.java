package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the analytics server, which can't be reached here. It listens on this machine
 * (loopback) and takes what the app posts there: single events and crash logs
 * (/api/Message/AddSingleMessage) and feedback uploads (/api/v2/Message/AddMessageFile). Each
 * request body is stored as one file in the store directory, named by its arrival number and
 * path; the reply is the plain acknowledgement {"code":0,"msg":"ok","result":""}.
 * The app finds it through the setting "analytics.base.url" (set it to http://127.0.0.1:PORT).
 *
 * Run: java stubs.server.AnalyticsServer [port] [store dir]
 */
public class AnalyticsServer extends LoopbackServer {

    private final File storeDir;
    private final AtomicInteger count = new AtomicInteger();

    public AnalyticsServer(int port, File storeDir) throws IOException {
        super(port);
        this.storeDir = storeDir;
        storeDir.mkdirs();
        server.createContext("/api/", this::handle);
    }

    /** The stored request bodies, oldest first. */
    public List<File> storedFiles() {
        File[] files = storeDir.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String name = String.format("%06d", count.incrementAndGet())
                    + exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]+", "_") + ".txt";
            Files.write(new File(storeDir, name).toPath(), body);
        } else {
            status = 405;
        }
        byte[] reply = "{\"code\":0,\"msg\":\"ok\",\"result\":\"\"}".getBytes(StandardCharsets.UTF_8);
        send(exchange, status, "application/json", reply);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "analytics-store");
        AnalyticsServer server = new AnalyticsServer(port, dir);
        server.start();
        System.out.println("analytics stand-in on " + server.getBaseUrl() + ", storing in " + dir.getAbsolutePath());
    }
}
