/*
 * Stand-in for the vendor's OTA backend and the factory router, which can't be had here: an HTTP
 * server on one folder of firmware files whose names carry their versions (update_1.0.0.0120.zip).
 * It answers the update check from the device's rom_version with the newest file of a higher build
 * number, serves those files, and serves the router's update.zip (the folder's update.zip) with its
 * md5.txt. Run: java -cp target/classes host.OtaBackend <folder> [port] [update_type]
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtaBackend {

    private static final Pattern VERSION = Pattern.compile("1\\.0\\.[0-9]{1,4}\\.([0-9]{4})");
    private static final Pattern ROM_VERSION = Pattern.compile("\"rom_version\"\\s*:\\s*\"([^\"]*)\"");

    /** Each request served, as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File mDir;
    private final String mUpdateType;
    private HttpServer mServer;

    public OtaBackend(File dir, String updateType) {
        mDir = dir;
        mUpdateType = updateType;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "firmware");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new OtaBackend(dir, args.length > 2 ? args[2] : "6").start(port);
        System.out.println("OtaBackend: serving " + dir.getCanonicalPath() + " on port " + port);
    }

    public OtaBackend start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/v1/ota/initial_checkupdate", this::check);
        mServer.createContext("/firmware/", ex -> sendFile(ex, new File(mDir, new File(ex.getRequestURI().getPath()).getName())));
        mServer.createContext("/otaupgrade/update.zip", ex -> sendFile(ex, new File(mDir, "update.zip")));
        mServer.createContext("/otaupgrade/md5.txt", ex -> {
            File bin = new File(mDir, "update.zip");
            if (!bin.isFile()) {
                send(ex, 404, "no update.zip");
            } else {
                send(ex, 200, bin.length() + "\n" + md5(bin) + "\n");
            }
        });
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The build number of a version (its last four digits), or -1 when the text carries none.
     */
    static int build(String text) {
        Matcher m = VERSION.matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private void check(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("OtaBackend: check " + body);
        Matcher rom = ROM_VERSION.matcher(body);
        int newestBuild = rom.find() ? build(rom.group(1)) : -1;
        File newest = null;
        File[] files = mDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && build(f.getName()) > newestBuild) {
                newest = f;
                newestBuild = build(f.getName());
            }
        }
        String result = "{\"ret\":1}";
        if (newest != null) {
            Matcher ver = VERSION.matcher(newest.getName());
            ver.find();
            result = String.format("{\"ret\":0,\"file_url\":\"http://%s/firmware/%s\",\"update_type\":\"%s\","
                    + "\"fw_ver\":\"%s\",\"file_md5\":\"%s\",\"file_size\":%d}",
                    ex.getRequestHeaders().getFirst("Host"), newest.getName(), mUpdateType, ver.group(),
                    md5(newest), newest.length());
        }
        send(ex, 200, "{\"status\":200,\"result\":" + result + "}");
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        log(ex, 200);
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        log(ex, status);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void log(HttpExchange ex, int status) {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        System.out.println("OtaBackend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
