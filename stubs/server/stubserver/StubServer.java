// Stand-in for the YonBike API server (and Google geolocation): a small working replacement on
// loopback (JDK com.sun.net.httpserver with Gson) for https://api.service.example, the Maps
// geolocation API and Twitter's OAuth sign-in endpoints. State lives in memory, loaded from
// stubs/server/seed.json; start(port) runs it, applySystemProperties() points the app at it.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** Refused input or a failed check: answered with {"errors": [...]}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient List<String> errors;

        ApiException(int status, String... errors) {
            super(String.join("; ", errors));
            this.status = status;
            this.errors = Arrays.asList(errors);
        }
    }

    /** Answer already written by the handler (non-JSON bodies, redirects). */
    static final Object HANDLED = new Object();

    interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean signedIn;
        final Handler handler;

        Route(String method, String regex, boolean signedIn, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.signedIn = signedIn;
            this.handler = handler;
        }
    }

    /** One request: path groups, query, form fields, JSON body and the signed-in user. */
    static final class Req {
        final HttpExchange exchange;
        final Map<String, String> query;
        final Map<String, String> form = new LinkedHashMap<>();
        JsonObject json;
        final String body;
        Matcher path;
        Store.User user;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = header("Content-Type");
            if (type != null && type.contains("json") && !body.isEmpty()) {
                try {
                    JsonElement e = new JsonParser().parse(body);
                    json = e.isJsonObject() ? e.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    throw new ApiException(400, "JSON inválido.");
                }
            } else if (!body.isEmpty()) {
                form.putAll(parseForm(body));
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        long id(int group) {
            return Long.parseLong(path.group(group));
        }

        /** A value from the form, else the JSON body, else the query. */
        String param(String name) {
            if (form.containsKey(name)) {
                return form.get(name);
            }
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                return json.get(name).getAsString();
            }
            return query.get(name);
        }

        String required(String name, String message) {
            String v = param(name);
            if (v == null || v.trim().isEmpty()) {
                throw new ApiException(422, message);
            }
            return v;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    final Store store;

    private StubServer(int port, Path seed) throws IOException {
        store = new Store(seed);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        new Api(this).register();
        new OtherServices(this).register();
        server.createContext("/", this::dispatch);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. The seed is found by {@link #findSeed()}. */
    public static StubServer start(int port) throws IOException {
        return start(port, findSeed());
    }

    public static StubServer start(int port, Path seed) throws IOException {
        StubServer s = new StubServer(port, seed);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Points the app and twitter4j at this server: yonbike.api.url (APIClient endpoint, paths start
     * with /api/v2), yonbike.maps.url (MapsAPIClient endpoint) and twitter4j.oauth.*URL.
     */
    public void applySystemProperties() {
        String url = getUrl();
        System.setProperty("yonbike.api.url", url);
        System.setProperty("yonbike.maps.url", url);
        System.setProperty("twitter4j.oauth.requestTokenURL", url + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authenticationURL", url + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", url + "/oauth/access_token");
    }

    /**
     * The seed file: system property yonbike.stub.seed, else stubs/server/seed.json under the
     * working directory or under a parent of the compiled classes (target/test-classes).
     */
    public static Path findSeed() throws IOException {
        String prop = System.getProperty("yonbike.stub.seed");
        if (prop != null) {
            return Paths.get(prop);
        }
        Path relative = Paths.get("stubs", "server", "seed.json");
        if (Files.exists(relative)) {
            return relative;
        }
        try {
            Path dir = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParent()) {
                if (Files.exists(dir.resolve(relative))) {
                    return dir.resolve(relative);
                }
            }
        } catch (URISyntaxException | SecurityException e) {
            // falls through to the error below
        }
        throw new IOException("seed.json not found; set -Dyonbike.stub.seed=<path>");
    }

    void route(String method, String regex, boolean signedIn, Handler handler) {
        routes.add(new Route(method, regex, signedIn, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Req req = new Req(exchange);
            Object result = null;
            boolean found = false;
            synchronized (store) {
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(path);
                    if (!r.method.equals(exchange.getRequestMethod()) || !m.matches()) {
                        continue;
                    }
                    found = true;
                    req.path = m;
                    if (r.signedIn) {
                        req.user = store.userByToken(req.header("user_email"), req.header("user_token"));
                        if (req.user == null) {
                            throw new ApiException(401, "Acesso não autorizado: faça login novamente.");
                        }
                    }
                    result = r.handler.handle(req);
                    break;
                }
            }
            if (!found) {
                if (path.startsWith("/api/v2/")
                        && store.userByToken(req.header("user_email"), req.header("user_token")) == null) {
                    throw new ApiException(401, "Acesso não autorizado: faça login novamente.");
                }
                throw new ApiException(404, "Não encontrado.");
            }
            if (result != HANDLED) {
                sendJson(exchange, result instanceof Created ? 201 : 200,
                        result instanceof Created ? ((Created) result).body : (JsonElement) result);
            }
        } catch (ApiException e) {
            sendJson(exchange, e.status, errors(e.errors));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, errors(Arrays.asList("Erro interno do servidor.")));
        } finally {
            exchange.close();
        }
    }

    /** A created resource: answered 201. */
    static final class Created {
        final JsonElement body;

        Created(JsonElement body) {
            this.body = body;
        }
    }

    /** The body ApiError parses: {"errors": ["..."]}. */
    static JsonObject errors(List<String> messages) {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (String m : messages) {
            list.add(new com.google.gson.JsonPrimitive(m));
        }
        JsonObject o = new JsonObject();
        o.add("errors", list);
        return o;
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
