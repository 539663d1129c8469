/*
 * Stand-in for the app's servers (the console API, the driver back-end, the log server and AMap's
 * REST API), which can't be reached from here. A small HTTP server on a loopback port: it keeps
 * every request it is sent (in memory and as files in its data folder) and answers through the
 * endpoints that each area of the app installs (see install()). start() sets the system property
 * jt.backend.url (URL_PROPERTY) to its base URL; the clients that the code points at fixed hosts send there instead.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackEnd {
    /** The setting that points the app's clients at this stand-in: its base URL, ending in "/". */
    private static final String URL_PROPERTY = "jt.backend.url";

    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A header by its name, case-insensitively. */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final File dir;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private BackEnd(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
    }

    /** Starts the stand-in on a free loopback port with its data in dir, and sets URL_PROPERTY. */
    public static BackEnd start(File dir) throws IOException {
        BackEnd backEnd = new BackEnd(dir);
        backEnd.install();
        backEnd.server.start();
        System.setProperty(URL_PROPERTY, backEnd.url());
        return backEnd;
    }

    /** The endpoints of each area of the app. */
    private void install() {
        LogServer.install(this);
        DriverApi.install(this);
        ConsoleApi.install(this);
        OfflineApi.install(this);
    }

    /** Answers requests whose path starts with prefix (the longest prefix wins). */
    public void route(String prefix, Endpoint endpoint) {
        endpoints.put(prefix, endpoint);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public File dir() {
        return dir;
    }

    /** Every request received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
        if (url().equals(System.getProperty(URL_PROPERTY))) System.clearProperty(URL_PROPERTY);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
            keep(request);
            Endpoint endpoint = null;
            String best = "";
            for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
                if (request.path.startsWith(e.getKey()) && e.getKey().length() >= best.length()) {
                    best = e.getKey();
                    endpoint = e.getValue();
                }
            }
            Reply reply = endpoint == null
                    ? new Reply(404, "text/plain", ("no endpoint for " + request.path).getBytes(StandardCharsets.UTF_8))
                    : endpoint.handle(request);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException | IOException e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, msg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(msg);
            }
        } finally {
            exchange.close();
        }
    }

    private void keep(Request request) throws IOException {
        int n;
        synchronized (received) {
            received.add(request);
            n = received.size();
        }
        File folder = new File(dir, "requests");
        folder.mkdirs();
        String name = String.format("%04d_%s_%s.txt", n, request.method, request.path.replaceAll("[^A-Za-z0-9._-]", "_"));
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            StringBuilder head = new StringBuilder(request.method + " " + request.path
                    + (request.query == null ? "" : "?" + request.query) + "\n");
            request.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append('\n'));
            out.write(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
            out.write(request.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
