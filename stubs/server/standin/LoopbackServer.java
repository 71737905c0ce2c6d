/*
 * Loopback stand-in for the vendor's server (update files, licence downloads, usage reports)
 * and for the Wi-Fi adapter's HTTP API, listening on 127.0.0.1:80. Started in-process by the
 * Robolectric tests and the start runner; host names reach it through stubs/hosts
 * (-Djdk.net.hosts.file) and the adapter address is pointed at 127.0.0.1 by a system property.
 * Plain JDK (com.sun.net.httpserver), Java 8, no dependencies.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoopbackServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 80;
    private static LoopbackServer instance;

    /** Forms posted to /index.php/Home/Index/addRecord, in arrival order (thread-safe). */
    public final List<Map<String, String>> reports =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The adapter behind /deviceInfo, /deviceState, /connectionState and /rom. */
    public volatile AdapterModel adapter = new AdapterModel();
    private volatile File updateDir;
    private final HttpServer server;

    /** Starts the server once (daemon threads, 127.0.0.1:80) and returns the running instance. */
    public static synchronized LoopbackServer start() throws IOException {
        if (instance == null) instance = new LoopbackServer();
        return instance;
    }

    private LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/update/", guarded("GET", this::update));
        server.createContext("/index.php/Home/Index/addRecord", guarded("POST", this::report));
        server.createContext("/deviceInfo", guarded("GET", ex -> json(ex, adapter.deviceInfoJson())));
        server.createContext("/deviceState", guarded("GET", ex -> json(ex, adapter.deviceStateJson())));
        server.createContext("/connectionState",
                guarded("GET", ex -> json(ex, adapter.connectionStateJson())));
        server.createContext("/rom", guarded("POST", this::rom));
        // HttpServer's dispatcher thread inherits daemon status from the thread calling start().
        Thread starter = new Thread(server::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Directory served under /update/ (null: every file is 404). */
    public LoopbackServer setUpdateDir(File dir) {
        updateDir = dir;
        return this;
    }

    public File getUpdateDir() {
        return updateDir;
    }

    /** Clears recorded reports and restores a default adapter; the update dir is left alone. */
    public void reset() {
        reports.clear();
        adapter = new AdapterModel();
    }

    private void update(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/update/".length());
        if (name.startsWith("license/")) { // the licence side never issues a licence
            send(ex, 403, "text/plain", "licence refused");
            return;
        }
        File dir = updateDir;
        File file = dir == null || name.isEmpty() ? null : new File(dir, name).getCanonicalFile();
        if (file == null || !file.getPath().startsWith(dir.getCanonicalPath() + File.separator)
                || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private void report(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(readBody(ex), StandardCharsets.US_ASCII).split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        reports.add(Collections.unmodifiableMap(form));
        send(ex, 200, "text/plain", "ok");
    }

    private void rom(HttpExchange ex) throws IOException {
        byte[] rom = multipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex)).get("rom");
        if (rom == null || rom.length == 0) {
            send(ex, 400, "text/plain", "missing rom");
            return;
        }
        adapter.rom = rom;
        send(ex, 200, "text/plain", "ok");
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    /** Parts of a multipart/form-data body by name (empty map if it is not one). */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        String delim = "--" + b.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int headersEnd = s.indexOf("\r\n\r\n", pos);
            int next = headersEnd < 0 ? -1 : s.indexOf("\r\n" + delim, headersEnd);
            if (next < 0) break;
            Matcher n = PART_NAME.matcher(s.substring(pos, headersEnd));
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            pos = next + 2;
        }
        return parts;
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    /** Answers 405 to other methods, 500 on errors, and always closes the exchange. */
    private static HttpHandler guarded(String method, Handler h) {
        return ex -> {
            try {
                if (!method.equalsIgnoreCase(ex.getRequestMethod())) send(ex, 405, "text/plain", "method not allowed");
                else h.handle(ex);
            } catch (RuntimeException | IOException e) {
                try {
                    send(ex, 500, "text/plain", String.valueOf(e));
                } catch (IOException | RuntimeException ignored) { // headers already sent
                }
            } finally {
                ex.close();
            }
        };
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + (type.startsWith("text/") ? "; charset=utf-8" : ""), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
