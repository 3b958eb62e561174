/*
 * Stand-in for the app's server, which can't be had here: a JDK-only HTTP server that answers the
 * app's requests from a data folder. It listens on port 80 (the hplus API's fixed host is pointed
 * at this machine by stubs/backend/hosts), and on request it also plays the Ace Stream engine on
 * 127.0.0.1:6878. Each request is logged (method, path, parameters, User-Agent, Referer, Cookie).
 *
 * The data folder:
 *   backend.properties  allowed (client addresses, comma-separated), referer (the app's
 *                       url_referer), packages (optional package allow-list, comma-separated)
 *   replies/<script>    one "key<TAB>reply" a line: the reply of a POST script (fpt2.php,
 *                       fpt6.php, fpt8.php, fpt9.php, get-5-2.php, getlinkvideo) to the posted
 *                       id (or url)
 *   ace/<id>            the Ace Stream engine's stream of that id
 *   anything else       served as a file: channel lists (channel/NAME.php), pages, playlists, media
 * A GET that no file serves is the access check.
 *
 * Run alone: java stubs/backend/StubBackend.java stubs/backend/sample [--ace]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StubBackend {

    /** One logged request. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String userAgent;
        public final String referer;
        public final String cookie;

        Request(String method, String path, Map<String, String> params, String userAgent,
                String referer, String cookie) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.userAgent = userAgent;
            this.referer = referer;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + " User-Agent=" + userAgent
                    + " Referer=" + referer + " Cookie=" + cookie;
        }
    }

    private final Path data;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private HttpServer server;
    private HttpServer aceEngine;

    public StubBackend(Path data) {
        this.data = data;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The Ace Stream engine stand-in runs only when asked, so both of the app's branches run. */
    public void startAceEngine() throws IOException {
        aceEngine = HttpServer.create(new InetSocketAddress("127.0.0.1", 6878), 0);
        aceEngine.createContext("/", this::handleAce);
        aceEngine.start();
    }

    public void stop() {
        for (HttpServer s : new HttpServer[] {server, aceEngine}) {
            if (s != null) {
                s.stop(0);
            }
        }
        server = null;
        aceEngine = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = log(exchange);
        String path = exchange.getRequestURI().getPath();
        Path file = data.resolve(path.substring(1)).normalize();
        String script = file.getFileName() == null ? "" : file.getFileName().toString();
        if (script.equals("country-5-v2.php")) {
            reply(exchange, 200, isAllowed(exchange, settings()) ? "1" : "0");
        } else if (file.startsWith(data) && Files.isRegularFile(file)) {
            reply(exchange, 200, Files.readAllBytes(file));
        } else if (exchange.getRequestMethod().equals("POST")) {
            String key = params.containsKey("id") ? params.get("id") : params.get("url");
            String answer = lookup(data.resolve("replies").resolve(script), key);
            reply(exchange, answer == null ? 404 : 200, answer == null ? "" : answer);
        } else {
            reply(exchange, 200, checkAccess(exchange, params) ? "1" : "0");
        }
    }

    private boolean checkAccess(HttpExchange exchange, Map<String, String> params) throws IOException {
        Properties settings = settings();
        String packages = settings.getProperty("packages", "");
        if (!params.containsKey("vmt")) {
            return packages.isEmpty();
        }
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        return isAllowed(exchange, settings)
                && params.get("vmt").equals(new SimpleDateFormat("yyyyMM").format(new Date()))
                && settings.getProperty("referer", "").equals(
                        exchange.getRequestHeaders().getFirst("Referer"))
                && userAgent != null && !userAgent.isEmpty()
                && (packages.isEmpty() || list(packages).contains(params.get("pa")));
    }

    private void handleAce(HttpExchange exchange) throws IOException {
        Map<String, String> params = log(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/webui/api/service") && "get_version".equals(params.get("method"))) {
            reply(exchange, 200, params.get("callback") + "({\"result\":{\"version\":\"3.1\"}})");
        } else if (path.equals("/ace/getstream") && params.containsKey("id")
                && Files.isRegularFile(data.resolve("ace").resolve(params.get("id")))) {
            reply(exchange, 200, Files.readAllBytes(data.resolve("ace").resolve(params.get("id"))));
        } else {
            reply(exchange, 404, "");
        }
    }

    private Map<String, String> log(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                params, exchange.getRequestHeaders().getFirst("User-Agent"),
                exchange.getRequestHeaders().getFirst("Referer"),
                exchange.getRequestHeaders().getFirst("Cookie"));
        requests.add(request);
        System.out.println("backend: " + request);
        return params;
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static boolean isAllowed(HttpExchange exchange, Properties settings) {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        return list(settings.getProperty("allowed", "")).contains(client);
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        Path file = data.resolve("backend.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                settings.load(reader);
            }
        }
        return settings;
    }

    private static List<String> list(String commaSeparated) {
        return Arrays.asList(commaSeparated.trim().split("\\s*,\\s*"));
    }

    private static String lookup(Path table, String key) throws IOException {
        if (key == null || !Files.isRegularFile(table)) {
            return null;
        }
        for (String line : Files.readAllLines(table)) {
            int tab = line.indexOf('\t');
            if (tab >= 0 && line.substring(0, tab).equals(key)) {
                return line.substring(tab + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = new StubBackend(Paths.get(args[0]).toAbsolutePath());
        backend.start();
        if (args.length > 1 && args[1].equals("--ace")) {
            backend.startAceEngine();
        }
        System.out.println("backend: serving " + args[0] + " on port 80");
    }
}
