// Stand-in for the YonBike API server (and Google geolocation): the services beside the YonBike
// API on the same server: Google's /geolocation/v1/geolocate over the seed's cell-tower table,
// Twitter's OAuth 1.0a sign-in endpoints (request token, authenticate page that redirects to the
// callback, access token; signatures are not verified, the verifier is) and the partner logo.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Req;

/**
 * register adds these routes to the same StubServer; the error, page, logo and Twitter handlers
 * write their own response through StubServer.send and return HANDLED. geolocate answers with the
 * seed location and accuracy of the first sent tower whose four codes match a seed entry,
 * otherwise with a Google-style 404 error. Each Twitter request token stays in
 * store.twitterRequests from request_token until access_token, which checks the verifier set by
 * authenticate, drops the request and records the new token and secret.
 */
final class OtherServices {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long TWITTER_USER_ID = 4815162342L;
    private static final String TWITTER_SCREEN_NAME = "yonbike_demo";

    private final StubServer server;
    private final Store store;

    OtherServices(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("POST", "^/geolocation/v1/geolocate$", false, this::geolocate);
        server.route("POST", "^/oauth/request_token$", false, this::requestToken);
        server.route("GET", "^/oauth/authenticate$", false, this::authenticate);
        server.route("POST", "^/oauth/access_token$", false, this::accessToken);
        server.route("GET", "^/oauth/[^/]+$", false,
                req -> html(req, 200, "<p>Login com o Twitter concluído. Você já pode voltar ao app.</p>"));
        server.route("GET", "^/partner_logo\\.png$", false, req -> {
            StubServer.send(req.exchange, 200, "image/png", store.partnerLogoPng);
            return StubServer.HANDLED;
        });
    }

    // ---- Google geolocation

    private Object geolocate(Req req) throws IOException {
        if (req.json == null || !req.json.has("cellTowers")) {
            return googleError(req, 400, "parseError", "Parse Error");
        }
        for (JsonElement e : req.json.getAsJsonArray("cellTowers")) {
            JsonObject cell = e.getAsJsonObject();
            for (JsonObject tower : store.cellTowers) {
                if (same(tower, "mcc", cell, "mobileCountryCode") && same(tower, "mnc", cell, "mobileNetworkCode")
                        && same(tower, "lac", cell, "locationAreaCode") && same(tower, "cid", cell, "cellId")) {
                    JsonObject location = new JsonObject();
                    location.add("lat", tower.get("lat"));
                    location.add("lng", tower.get("lng"));
                    JsonObject o = new JsonObject();
                    o.add("location", location);
                    o.add("accuracy", tower.get("accuracy"));
                    return o;
                }
            }
        }
        return googleError(req, 404, "notFound", "Not Found");
    }

    private static boolean same(JsonObject tower, String towerKey, JsonObject cell, String cellKey) {
        return cell.has(cellKey) && tower.get(towerKey).getAsLong() == cell.get(cellKey).getAsLong();
    }

    private Object googleError(Req req, int code, String reason, String message) throws IOException {
        JsonObject o = new JsonParser().parse("{\"error\":{\"errors\":[{\"domain\":\"geolocation\",\"reason\":\""
                + reason + "\",\"message\":\"" + message + "\"}],\"code\":" + code + ",\"message\":\"" + message
                + "\"}}").getAsJsonObject();
        StubServer.sendJson(req.exchange, code, o);
        return StubServer.HANDLED;
    }

    // ---- Twitter OAuth

    /** OAuth parameters from the Authorization header, the form body and the query. */
    private static Map<String, String> oauthParams(Req req) {
        Map<String, String> params = new LinkedHashMap<>(req.query);
        params.putAll(req.form);
        String auth = req.header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) {
                params.put(m.group(1), java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private Object requestToken(Req req) throws IOException {
        Map<String, String> p = oauthParams(req);
        if (p.get("oauth_consumer_key") == null || p.get("oauth_consumer_key").isEmpty()
                || p.get("oauth_callback") == null) {
            return text(req, 401, "Could not authenticate you.");
        }
        Store.TwitterRequest t = new Store.TwitterRequest();
        t.token = Store.newToken();
        t.secret = Store.newToken();
        t.callback = p.get("oauth_callback");
        store.twitterRequests.put(t.token, t);
        return text(req, 200, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret
                + "&oauth_callback_confirmed=true");
    }

    /** The sign-in page signs the stand-in account in at once and redirects to the callback. */
    private Object authenticate(Req req) throws IOException {
        Store.TwitterRequest t = store.twitterRequests.get(req.query.get("oauth_token"));
        if (t == null) {
            return html(req, 401, "<p>Token de acesso inválido ou expirado.</p>");
        }
        t.verifier = Store.newToken().substring(0, 12);
        String callback = t.callback.contains(":") ? t.callback : server.getUrl() + "/oauth/" + t.callback;
        String location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token="
                + URLEncoder.encode(t.token, StandardCharsets.UTF_8) + "&oauth_verifier="
                + URLEncoder.encode(t.verifier, StandardCharsets.UTF_8);
        req.exchange.getResponseHeaders().set("Location", location);
        StubServer.send(req.exchange, 302, "text/html; charset=utf-8",
                ("<a href=\"" + location + "\">Continuar</a>").getBytes(StandardCharsets.UTF_8));
        return StubServer.HANDLED;
    }

    private Object accessToken(Req req) throws IOException {
        Map<String, String> p = oauthParams(req);
        Store.TwitterRequest t = store.twitterRequests.get(p.get("oauth_token"));
        if (t == null) {
            return text(req, 401, "Invalid request token.");
        }
        if (t.verifier == null || !t.verifier.equals(p.get("oauth_verifier"))) {
            return text(req, 401, "Error processing your OAuth request: Invalid oauth_verifier parameter");
        }
        store.twitterRequests.remove(t.token);
        // Every access token carries the same fixed user id and screen name, whoever signs in,
        // where Twitter gives the signed-in account's own.
        String token = TWITTER_USER_ID + "-" + Store.newToken();
        String secret = Store.newToken();
        store.twitterAccessTokens.put(token, secret);
        return text(req, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id="
                + TWITTER_USER_ID + "&screen_name=" + TWITTER_SCREEN_NAME);
    }

    private static Object text(Req req, int status, String body) throws IOException {
        StubServer.send(req.exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        return StubServer.HANDLED;
    }

    private static Object html(Req req, int status, String body) throws IOException {
        StubServer.send(req.exchange, status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Twitter</title></head><body>" + body
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return StubServer.HANDLED;
    }
}
