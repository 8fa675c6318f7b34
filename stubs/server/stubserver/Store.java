// Stand-in for the YonBike API server (and Google geolocation): the in-memory state (accounts,
// yons, settings, fences, rides as GPS positions, cell towers, shares, OAuth tokens), loaded from
// stubs/server/seed.json at start and changed by the calls for the server's life.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    /** Dates go out as ISO 8601 with offset, e.g. 2026-12-17T10:15:30-03:00. */
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** Seed keys of a yon that are not sent as they are. */
    private static final Set<String> YON_INTERNAL_KEYS = Set.of("user_id", "last_seen_minutes_ago",
            "expires_in_days", "created_days_ago", "settings", "speed_alert", "fences", "live");

    static final class User {
        long id;
        String email, password, token, name, gender, imei;
        float height, weight;
        LocalDate birthday;
        Integer idnt;
        final Map<String, String> devices = new LinkedHashMap<>();
        String resetToken;
    }

    static final class Yon {
        long id, userId;
        JsonObject api;
        Instant lastDate, expiration, created;
        JsonObject settings, speedAlert, live;
        final List<JsonObject> fences = new ArrayList<>();
        int liveStep;
        boolean inviteBonusGiven;
    }

    static final class Pos {
        double lat, lng, alt;
        long time;
        boolean stopped;
    }

    static final class Ride {
        long id, yonId;
        final List<Pos> positions = new ArrayList<>();

        Instant start() {
            return Instant.ofEpochSecond(positions.get(0).time);
        }

        Instant finish() {
            return Instant.ofEpochSecond(positions.get(positions.size() - 1).time);
        }
    }

    static final class TwitterRequest {
        String token, secret, callback, verifier;
    }

    final ZoneId zone;
    final List<User> users = new ArrayList<>();
    final List<Yon> yons = new ArrayList<>();
    final List<Ride> rides = new ArrayList<>();
    final List<JsonObject> availableYons = new ArrayList<>();
    final List<JsonObject> cellTowers = new ArrayList<>();
    final List<JsonObject> shares = new ArrayList<>();
    final Map<String, TwitterRequest> twitterRequests = new HashMap<>();
    final Map<String, String> twitterAccessTokens = new HashMap<>();
    final byte[] partnerLogoPng;
    private long nextId = 1000;

    Store(Path seedFile) throws IOException {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
        zone = ZoneId.of(seed.get("zone").getAsString());
        Instant now = Instant.now();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.email = o.get("email").getAsString();
            u.password = o.get("password").getAsString();
            u.token = o.get("authentication_token").getAsString();
            u.name = str(o, "name");
            u.gender = str(o, "gender");
            u.height = o.has("height") ? o.get("height").getAsFloat() : 0;
            u.weight = o.has("weight") ? o.get("weight").getAsFloat() : 0;
            u.birthday = o.has("birthday") ? LocalDate.parse(o.get("birthday").getAsString()) : null;
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("yons")) {
            JsonObject o = e.getAsJsonObject();
            Yon y = new Yon();
            y.id = o.get("id").getAsLong();
            y.userId = o.get("user_id").getAsLong();
            y.api = new JsonObject();
            for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                if (!YON_INTERNAL_KEYS.contains(f.getKey())) {
                    y.api.add(f.getKey(), f.getValue());
                }
            }
            if (o.has("last_seen_minutes_ago")) {
                y.lastDate = now.minus(Duration.ofMinutes(o.get("last_seen_minutes_ago").getAsLong()));
            }
            y.expiration = now.plus(Duration.ofDays(o.get("expires_in_days").getAsLong()));
            y.created = now.minus(Duration.ofDays(o.get("created_days_ago").getAsLong()));
            y.settings = o.has("settings") ? o.getAsJsonObject("settings") : defaultSettings();
            y.speedAlert = o.has("speed_alert") ? o.getAsJsonObject("speed_alert") : defaultSpeedAlert();
            y.live = o.has("live") ? o.getAsJsonObject("live") : null;
            if (o.has("fences")) {
                for (JsonElement f : o.getAsJsonArray("fences")) {
                    y.fences.add(f.getAsJsonObject());
                }
            }
            yons.add(y);
        }
        LocalDate today = LocalDate.now(zone);
        for (JsonElement e : seed.getAsJsonArray("rides")) {
            JsonObject o = e.getAsJsonObject();
            Ride r = new Ride();
            r.id = o.get("id").getAsLong();
            r.yonId = o.get("yon_id").getAsLong();
            long start = ZonedDateTime.of(today.plusDays(o.get("day_offset").getAsLong()),
                    LocalTime.parse(o.get("start").getAsString()), zone).toEpochSecond();
            for (JsonElement pe : o.getAsJsonArray("points")) {
                JsonArray a = pe.getAsJsonArray();
                Pos p = new Pos();
                p.lat = a.get(0).getAsDouble();
                p.lng = a.get(1).getAsDouble();
                p.time = start + a.get(2).getAsLong();
                p.stopped = a.get(3).getAsInt() != 0;
                p.alt = a.size() > 4 ? a.get(4).getAsDouble() : 0;
                r.positions.add(p);
            }
            rides.add(r);
        }
        for (JsonElement e : seed.getAsJsonArray("available_yons")) {
            availableYons.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("cell_towers")) {
            cellTowers.add(e.getAsJsonObject());
        }
        partnerLogoPng = Base64.getDecoder().decode(seed.get("partner_logo_png").getAsString());
    }

    synchronized long newId() {
        return ++nextId;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    String format(Instant instant, ZoneId zoneId) {
        return instant == null ? null : DATE_FORMAT.format(instant.atZone(zoneId));
    }

    static JsonObject defaultSettings() {
        return new JsonParser().parse("{\"gps_mode\": 1, \"enable_crash_alert\": true, \"storage_frequency\": 30,"
                + " \"enable_push_alerts\": true, \"enable_spy_mode\": false, \"enable_alerts\": true,"
                + " \"enable_fence_alerts\": true, \"enable_email_alerts\": false, \"enable_share_location\": false,"
                + " \"enable_fitness_mode\": false, \"sending_frequency\": 5}").getAsJsonObject();
    }

    static JsonObject defaultSpeedAlert() {
        return new JsonParser().parse("{\"value\": 0, \"alert_by_push\": false, \"alert_by_email\": false}")
                .getAsJsonObject();
    }

    User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByToken(String email, String token) {
        User u = email == null ? null : userByEmail(email);
        return u != null && u.token.equals(token) ? u : null;
    }

    Yon yonOf(User user, long id) {
        for (Yon y : yons) {
            if (y.id == id && y.userId == user.id) {
                return y;
            }
        }
        return null;
    }

    boolean imeiTaken(String imei) {
        for (Yon y : yons) {
            if (imei.equals(str(y.api, "imei"))) {
                return true;
            }
        }
        return false;
    }

    JsonObject availableYon(String imei) {
        for (JsonObject a : availableYons) {
            if (a.get("imei").getAsString().equals(imei)) {
                return a;
            }
        }
        return null;
    }

    List<Ride> ridesOf(long yonId) {
        List<Ride> list = new ArrayList<>();
        for (Ride r : rides) {
            if (r.yonId == yonId) {
                list.add(r);
            }
        }
        list.sort((a, b) -> Long.compare(a.positions.get(0).time, b.positions.get(0).time));
        return list;
    }

    Ride rideOf(User user, long rideId) {
        for (Ride r : rides) {
            if (r.id == rideId && yonOf(user, r.yonId) != null) {
                return r;
            }
        }
        return null;
    }

    /** New yon from an available-yon entry, which leaves the available list. */
    Yon createYon(User user, JsonObject available, String name) {
        Yon y = new Yon();
        y.id = newId();
        y.userId = user.id;
        y.api = new JsonObject();
        y.api.addProperty("id", y.id);
        y.api.addProperty("imei", available.get("imei").getAsString());
        y.api.add("product_type", available.get("product_type"));
        y.api.addProperty("name", name);
        y.api.addProperty("status", "active");
        y.api.addProperty("latitude", 0.0);
        y.api.addProperty("longitude", 0.0);
        y.api.addProperty("theft_mode", false);
        y.api.addProperty("spy_mode", false);
        y.api.addProperty("fitness_mode", false);
        y.api.addProperty("gps_mode", 1);
        Instant now = Instant.now();
        y.created = now;
        y.expiration = now.plus(Duration.ofDays(365));
        y.settings = defaultSettings();
        y.speedAlert = defaultSpeedAlert();
        yons.add(y);
        availableYons.remove(available);
        return y;
    }

    /** The yon as the API sends it; a moving yon (live data in the seed) advances one step per read. */
    JsonObject yonJson(Yon y, String baseUrl) {
        Instant now = Instant.now();
        if ("active".equals(str(y.api, "status")) && y.expiration.isBefore(now)) {
            y.api.addProperty("status", "inactive");
        }
        if (y.live != null && "active".equals(str(y.api, "status"))) {
            advanceLive(y, now);
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> f : y.api.entrySet()) {
            o.add(f.getKey(), f.getValue());
        }
        o.addProperty("id", y.id);
        putDate(o, "expiration_date", y.expiration);
        putDate(o, "last_date", y.lastDate);
        putDate(o, "created_at", y.created);
        String logo = str(y.api, "partner_logo");
        if (logo != null && logo.startsWith("/")) {
            o.addProperty("partner_logo", baseUrl + logo);
        }
        return o;
    }

    private void putDate(JsonObject o, String key, Instant instant) {
        if (instant != null) {
            o.addProperty(key, format(instant, zone));
        }
    }

    private void advanceLive(Yon y, Instant now) {
        JsonObject l = y.live;
        int steps = l.get("steps").getAsInt();
        int step = ++y.liveStep;
        double angle = 2 * Math.PI * (step % steps) / steps;
        double radius = l.get("radius_m").getAsDouble();
        JsonArray center = l.getAsJsonArray("center");
        double lat = center.get(0).getAsDouble() + radius * Math.cos(angle) / 111320.0;
        double lng = center.get(1).getAsDouble()
                + radius * Math.sin(angle) / (111320.0 * Math.cos(Math.toRadians(center.get(0).getAsDouble())));
        double minH = l.get("min_height").getAsDouble();
        double maxH = l.get("max_height").getAsDouble();
        y.api.addProperty("latitude", Math.round(lat * 1e6) / 1e6);
        y.api.addProperty("longitude", Math.round(lng * 1e6) / 1e6);
        y.api.addProperty("speed", round2(l.get("speed_kmh").getAsDouble() * (1 + 0.12 * Math.sin(step * 0.9))));
        y.api.addProperty("motor_height", round2(minH + (maxH - minH) * (0.5 + 0.5 * Math.sin(step / 7.0))));
        y.api.addProperty("motor_battery_voltage",
                round2(Math.max(13.2, l.get("battery_voltage").getAsDouble() - 0.002 * step)));
        if (y.api.has("battery") && !y.api.get("battery").isJsonNull()) {
            y.api.addProperty("battery", Math.max(5.0, round2(y.api.get("battery").getAsDouble() - 0.01)));
        }
        y.api.addProperty("known_satellites", l.get("known_satellites").getAsInt() + step % 2);
        y.api.addProperty("satellites_in_use", l.get("satellites_in_use").getAsInt() - step % 3);
        y.lastDate = now;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("authentication_token", u.token);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("gender", u.gender);
        o.addProperty("height", u.height);
        o.addProperty("weight", u.weight);
        if (u.birthday != null) {
            o.addProperty("birthday", format(u.birthday.atStartOfDay(zone).toInstant(), zone));
        }
        o.addProperty("imei", u.imei);
        if (u.idnt != null) {
            o.add("idnt", new JsonPrimitive(u.idnt));
        }
        return o;
    }
}
