// Stand-in for the YonBike API server (and Google geolocation): the /api/v2 calls of
// api/APIClient.java (accounts, devices, yons, settings, speed alerts, fences, rides, shares) and
// the /third_party/available_yons search, working on the in-memory Store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.ApiException;
import stubserver.StubServer.Created;
import stubserver.StubServer.Req;

/**
 * register binds each method and path pattern to a handler. The handlers read the Req's parameters
 * and find the caller's yon or ride by the id in the path, answering 404 when it is not theirs.
 * They check input, throwing ApiException with 422 and Portuguese messages, then change the
 * Store's JSON objects and lists in place. Answers are JsonObject or JsonArray bodies, or Created
 * for new users, yons, fences and shares. Numbers are read leniently: a comma counts as a decimal
 * point, a missing value as 0 and an unparsable float as -1.
 */
final class Api {

    private static final String YON = "^/api/v2/yons/(\\d+)";
    private static final Set<String> STATUSES = Set.of("active", "hidden", "inactive");
    /** marker_icon values the app knows (YonMarkerIcon api names). */
    private static final Set<String> MARKER_ICONS = Set.of("BIKE", "MOTOR", "MOTOR_DRONE", "MOTOR_TRAIN",
            "MOTOR_SCOOTER", "MOTOR_TRACTOR", "MOTOR_PLANE", "MOTOR_CAR", "BAG_PURSE", "BAG_BACKPACK", "BAG_SUITCASE",
            "CARGO", "MOTOR_BOAT", "MOTOR_SHIP", "MOTOR_TRUCK", "MOTOR_JETSKI", "MOTOR_FOUR_WHEELER",
            "MOTOR_MOTORCYCLE", "MOTOR_MOTORCYCLE_ELECTRIC", "PET_CAT", "PET_DOG", "PET", "STICKER_KEYS",
            "STICKER_WALLET", "MOTOR_KART");
    private static final String[] FENCE_KEYS = {"name", "latitude", "longitude", "radius_meters", "alert_enter",
            "alert_exit", "enabled", "secondary_email", "alert_by_email", "alert_by_push"};
    private static final int INVITE_BONUS_DAYS = 30;

    private final StubServer server;
    private final Store store;

    Api(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("POST", "^/api/v2/users/authenticate$", false, this::login);
        server.route("POST", "^/api/v2/users$", false, this::registerUser);
        server.route("POST", "^/api/v2/users/reset_password$", false, this::resetPassword);
        server.route("PUT", "^/api/v2/users$", true, this::updateUser);
        server.route("PUT", "^/api/v2/users/change_password$", true, this::changePassword);
        server.route("POST", "^/api/v2/users/register_device$", true, this::registerDevice);
        server.route("DELETE", "^/api/v2/users/unregister_device$", true, this::unregisterDevice);
        server.route("GET", "^/api/v2/yons$", true, this::listYons);
        server.route("POST", "^/api/v2/yons$", true, this::addYon);
        server.route("GET", YON + "$", true, req -> yonJson(yon(req)));
        server.route("PUT", YON + "$", true, this::updateYon);
        server.route("PUT", YON + "/theft$", true, this::theft);
        server.route("GET", YON + "/settings$", true, req -> settingsJson(yon(req)));
        server.route("PUT", YON + "/settings$", true, this::updateSettings);
        server.route("GET", YON + "/speed_alert$", true, req -> yon(req).speedAlert);
        server.route("PUT", YON + "/speed_alert$", true, this::updateSpeedAlert);
        server.route("POST", YON + "/invite_friends$", true, this::inviteFriends);
        server.route("GET", YON + "/fences$", true, this::listFences);
        server.route("POST", YON + "/fences$", true, this::createFence);
        server.route("PUT", YON + "/fences/(\\d+)$", true, this::updateFence);
        server.route("DELETE", YON + "/fences/(\\d+)$", true, this::deleteFence);
        server.route("GET", YON + "/rides/monthly_rides$", true, req -> ridesSummary(req, false));
        server.route("GET", YON + "/rides$", true, req -> ridesSummary(req, true));
        server.route("GET", YON + "/rides/day_summary$", true, req -> daySummary(req, false));
        server.route("GET", YON + "/rides/day_map$", true, req -> daySummary(req, true));
        server.route("POST", YON + "/rides/share$", true, this::shareDay);
        server.route("DELETE", YON + "/rides/(\\d+)$", true, this::deleteRide);
        server.route("GET", "^/api/v2/rides/(\\d+)/map$", true,
                req -> RideStats.rideJson(store, ride(req), store.zone, req.user.weight, true));
        server.route("GET", "^/api/v2/rides/(\\d+)/laps$", true, req -> RideStats.laps(ride(req)));
        server.route("POST", "^/api/v2/rides/(\\d+)/share$", true, this::shareRide);
        server.route("GET", "^/third_party/available_yons/search$", false, this::searchAvailableYon);
    }

    // ---- accounts

    private Object login(Req req) {
        String email = req.param("email"), password = req.param("password");
        if (email == null || password == null || email.isEmpty() || password.isEmpty()) {
            throw new ApiException(422, "Informe o e-mail e a senha.");
        }
        Store.User user = store.userByEmail(email.trim());
        if (user == null || !user.password.equals(password)) {
            throw new ApiException(422, "E-mail ou senha inválidos.");
        }
        recordDevice(user, req);
        return store.userJson(user);
    }

    private Object registerUser(Req req) {
        List<String> errors = new ArrayList<>();
        String email = req.param("email"), password = req.param("password"), name = req.param("name");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("E-mail inválido.");
        } else if (store.userByEmail(email.trim()) != null) {
            errors.add("E-mail já está em uso.");
        }
        if (password == null || password.length() < 6) {
            errors.add("A senha deve ter pelo menos 6 caracteres.");
        } else if (!password.equals(req.param("password_confirmation"))) {
            errors.add("A confirmação não confere com a senha.");
        }
        if (name == null || name.trim().isEmpty()) {
            errors.add("Nome não pode ficar em branco.");
        }
        String gender = req.param("gender");
        if (gender != null && !gender.isEmpty() && !gender.equals("male") && !gender.equals("female")) {
            errors.add("Sexo inválido.");
        }
        LocalDate birthday = null;
        String birthdayParam = req.param("birthday");
        if (birthdayParam != null && !birthdayParam.isEmpty()) {
            birthday = parseDate(birthdayParam);
            if (birthday == null) {
                errors.add("Data de nascimento inválida.");
            }
        }
        String imei = req.param("imei");
        JsonObject available = null;
        if (imei != null && !imei.isEmpty()) {
            try {
                available = checkAvailable(imei, req.param("idnt"));
            } catch (ApiException e) {
                errors.addAll(e.errors);
            }
        }
        if (!errors.isEmpty()) {
            throw new ApiException(422, errors.toArray(new String[0]));
        }
        Store.User user = new Store.User();
        user.id = store.newId();
        user.email = email.trim();
        user.password = password;
        user.token = Store.newToken();
        user.name = name.trim();
        user.gender = gender;
        user.birthday = birthday;
        user.height = parseFloat(req.param("height"));
        user.weight = parseFloat(req.param("weight"));
        if (available != null) {
            user.imei = imei;
            user.idnt = available.get("product_type").getAsInt();
            store.createYon(user, available, user.name);
        }
        store.users.add(user);
        return new Created(store.userJson(user));
    }

    /**
     * Only a reset token is stored and the message is returned; no e-mail goes out here, though
     * the message says instructions were sent.
     */
    private Object resetPassword(Req req) {
        String email = req.required("email", "Informe o e-mail.");
        Store.User user = store.userByEmail(email.trim());
        if (user == null) {
            throw new ApiException(422, "E-mail não encontrado.");
        }
        user.resetToken = Store.newToken();
        JsonObject o = new JsonObject();
        o.addProperty("message", "Enviamos as instruções para " + user.email + ".");
        return o;
    }

    private Object updateUser(Req req) {
        float height = parseFloat(req.param("height")), weight = parseFloat(req.param("weight"));
        if (height <= 0 || weight <= 0) {
            throw new ApiException(422, "Informe altura e peso válidos.");
        }
        req.user.height = height;
        req.user.weight = weight;
        return store.userJson(req.user);
    }

    private Object changePassword(Req req) {
        String current = req.param("current_password"), password = req.param("password");
        if (current == null || !current.equals(req.user.password)) {
            throw new ApiException(422, "Senha atual incorreta.");
        }
        if (password == null || password.length() < 6) {
            throw new ApiException(422, "A nova senha deve ter pelo menos 6 caracteres.");
        }
        if (!password.equals(req.param("password_confirmation"))) {
            throw new ApiException(422, "A confirmação não confere com a nova senha.");
        }
        req.user.password = password;
        req.user.resetToken = null;
        return new JsonObject();
    }

    private Object registerDevice(Req req) {
        req.required("device_id", "Informe o identificador do aparelho.");
        recordDevice(req.user, req);
        return new JsonObject();
    }

    private void recordDevice(Store.User user, Req req) {
        String deviceId = req.param("device_id");
        if (deviceId != null && !deviceId.isEmpty()) {
            String token = req.param("push_token");
            user.devices.put(deviceId, token == null ? "" : token);
        }
    }

    private Object unregisterDevice(Req req) {
        String deviceId = req.required("device_id", "Informe o identificador do aparelho.");
        req.user.devices.remove(deviceId);
        return new JsonObject();
    }

    // ---- yons

    private Store.Yon yon(Req req) {
        Store.Yon y = store.yonOf(req.user, req.id(1));
        if (y == null) {
            throw new ApiException(404, "Yon não encontrado.");
        }
        return y;
    }

    private JsonObject yonJson(Store.Yon y) {
        return store.yonJson(y, server.getUrl());
    }

    private Object listYons(Req req) {
        JsonArray list = new JsonArray();
        for (Store.Yon y : store.yons) {
            if (y.userId == req.user.id) {
                list.add(yonJson(y));
            }
        }
        return list;
    }

    /**
     * The available-yon entry for an IMEI. idnt, when sent, must be the entry's product type code
     * or its identification code (hex on the box, sent as its decimal value).
     */
    private JsonObject checkAvailable(String imei, String idnt) {
        JsonObject available = store.availableYon(imei.trim());
        if (available == null) {
            throw new ApiException(422, store.imeiTaken(imei.trim()) ? "IMEI já cadastrado." : "IMEI não encontrado.");
        }
        if (idnt != null && !idnt.isEmpty()) {
            String type = available.get("product_type").getAsString();
            String code = String.valueOf(Integer.parseInt(available.get("idnt").getAsString(), 16));
            if (!idnt.trim().equals(type) && !idnt.trim().equals(code)) {
                throw new ApiException(422, "Código de identificação não confere com o IMEI.");
            }
        }
        return available;
    }

    private Object addYon(Req req) {
        String imei = req.required("imei", "Informe o IMEI.");
        String name = req.required("name", "Nome não pode ficar em branco.");
        JsonObject available = checkAvailable(imei, req.param("idnt"));
        return new Created(yonJson(store.createYon(req.user, available, name.trim())));
    }

    private Object searchAvailableYon(Req req) {
        String imei = req.required("imei", "Informe o IMEI.");
        JsonObject available = checkAvailable(imei, null);
        JsonObject o = new JsonObject();
        o.addProperty("imei", available.get("imei").getAsString());
        o.add("product_type", available.get("product_type"));
        return o;
    }

    private Object updateYon(Req req) {
        Store.Yon y = yon(req);
        String name = req.param("name"), status = req.param("status"), marker = req.param("marker_icon");
        if (name != null && name.trim().isEmpty()) {
            throw new ApiException(422, "Nome não pode ficar em branco.");
        }
        if (status != null && !STATUSES.contains(status)) {
            throw new ApiException(422, "Status inválido.");
        }
        if (status != null && status.equals("active") && y.expiration.isBefore(Instant.now())) {
            throw new ApiException(422, "Este Yon está expirado: renove os créditos para ativá-lo.");
        }
        if (marker != null && !MARKER_ICONS.contains(marker.toUpperCase())) {
            throw new ApiException(422, "Marcador inválido.");
        }
        if (name != null) {
            y.api.addProperty("name", name);
        }
        if (status != null) {
            y.api.addProperty("status", status);
        }
        if (marker != null) {
            y.api.addProperty("marker_icon", marker.toUpperCase());
        }
        return yonJson(y);
    }

    private Object theft(Req req) {
        Store.Yon y = yon(req);
        String mode = req.required("theft_mode", "Informe o modo online.");
        y.api.addProperty("theft_mode", Boolean.parseBoolean(mode));
        return yonJson(y);
    }

    private JsonObject settingsJson(Store.Yon y) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : y.settings.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        o.addProperty("yon_id", y.id);
        return o;
    }

    /** A whole YonSettings JSON body, or the single enable_spy_mode form field. */
    private Object updateSettings(Req req) {
        Store.Yon y = yon(req);
        for (Map.Entry<String, JsonElement> setting : Store.defaultSettings().entrySet()) {
            String key = setting.getKey();
            String value = req.param(key);
            if (value == null) {
                continue;
            }
            if (key.equals("gps_mode") || key.endsWith("_frequency")) {
                int n = (int) parseFloat(value);
                if (n < 0) {
                    throw new ApiException(422, "Frequência inválida.");
                }
                y.settings.addProperty(key, n);
            } else {
                y.settings.addProperty(key, Boolean.parseBoolean(value));
            }
        }
        y.api.addProperty("spy_mode", y.settings.get("enable_spy_mode").getAsBoolean());
        y.api.addProperty("fitness_mode", y.settings.get("enable_fitness_mode").getAsBoolean());
        if (y.settings.get("gps_mode").getAsInt() > 0) {
            y.api.addProperty("gps_mode", y.settings.get("gps_mode").getAsInt());
        }
        return settingsJson(y);
    }

    private Object updateSpeedAlert(Req req) {
        Store.Yon y = yon(req);
        float value = parseFloat(req.param("value"));
        if (value < 0 || value > 10000) {
            throw new ApiException(422, "Velocidade limite inválida.");
        }
        y.speedAlert.addProperty("value", (int) value);
        y.speedAlert.addProperty("alert_by_push", Boolean.parseBoolean(req.param("alert_by_push")));
        y.speedAlert.addProperty("alert_by_email", Boolean.parseBoolean(req.param("alert_by_email")));
        return y.speedAlert;
    }

    /** One invite bonus per yon: a later invite answers the yon unchanged. */
    private Object inviteFriends(Req req) {
        Store.Yon y = yon(req);
        if (y.inviteBonusGiven) {
            return yonJson(y);
        }
        y.inviteBonusGiven = true;
        Instant now = Instant.now();
        y.expiration = (y.expiration.isAfter(now) ? y.expiration : now).plus(Duration.ofDays(INVITE_BONUS_DAYS));
        if ("inactive".equals(Store.str(y.api, "status"))) {
            y.api.addProperty("status", "active");
        }
        return yonJson(y);
    }

    // ---- fences

    private Object listFences(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject f : yon(req).fences) {
            list.add(f);
        }
        return list;
    }

    private JsonObject fence(Store.Yon y, long id) {
        for (JsonObject f : y.fences) {
            if (f.get("id").getAsLong() == id) {
                return f;
            }
        }
        throw new ApiException(404, "Cerca não encontrada.");
    }

    private void fillFence(JsonObject fence, Req req) {
        if (req.json == null) {
            throw new ApiException(422, "Dados da cerca ausentes.");
        }
        String name = req.param("name");
        double lat = parseDouble(req.param("latitude")), lng = parseDouble(req.param("longitude"));
        String email = req.param("secondary_email");
        List<String> errors = new ArrayList<>();
        if (name == null || name.trim().isEmpty()) {
            errors.add("Nome não pode ficar em branco.");
        }
        if (!(parseDouble(req.param("radius_meters")) > 0)) {
            errors.add("O raio deve ser maior que zero.");
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180) || (lat == 0 && lng == 0)) {
            errors.add("Localização inválida.");
        }
        if (email != null && !email.isEmpty() && !email.contains("@")) {
            errors.add("E-mail secundário inválido.");
        }
        if (!errors.isEmpty()) {
            throw new ApiException(422, errors.toArray(new String[0]));
        }
        for (String key : FENCE_KEYS) {
            if (req.json.has(key)) {
                fence.add(key, req.json.get(key));
            } else if (!fence.has(key)) {
                fence.add(key, key.equals("name") || key.equals("secondary_email")
                        ? new com.google.gson.JsonPrimitive("") : new com.google.gson.JsonPrimitive(false));
            }
        }
    }

    private Object createFence(Req req) {
        Store.Yon y = yon(req);
        JsonObject fence = new JsonObject();
        fillFence(fence, req);
        fence.addProperty("id", store.newId());
        y.fences.add(fence);
        return new Created(fence);
    }

    private Object updateFence(Req req) {
        JsonObject fence = fence(yon(req), req.id(2));
        fillFence(fence, req);
        return fence;
    }

    private Object deleteFence(Req req) {
        Store.Yon y = yon(req);
        y.fences.remove(fence(y, req.id(2)));
        return new JsonObject();
    }

    // ---- rides

    private Store.Ride ride(Req req) {
        Store.Ride r = store.rideOf(req.user, req.id(1));
        if (r == null) {
            throw new ApiException(404, "Atividade não encontrada.");
        }
        return r;
    }

    private ZoneId zone(Req req) {
        String tz = req.param("time_zone");
        if (tz == null || tz.isEmpty()) {
            return store.zone;
        }
        try {
            return ZoneId.of(tz);
        } catch (Exception e) {
            throw new ApiException(422, "Fuso horário inválido.");
        }
    }

    private LocalDate day(Req req) {
        String d = req.param("date");
        LocalDate date = d == null ? null : parseDate(d);
        if (date == null) {
            throw new ApiException(422, "Data inválida.");
        }
        return date;
    }

    private Object ridesSummary(Req req, boolean byDay) {
        Store.Yon y = yon(req);
        return RideStats.summary(store, store.ridesOf(y.id), zone(req), req.user.weight, byDay);
    }

    private List<Store.Ride> ridesOfDay(Store.Yon y, LocalDate date, ZoneId zone) {
        List<Store.Ride> list = new ArrayList<>();
        for (Store.Ride r : store.ridesOf(y.id)) {
            if (RideStats.day(r, zone).equals(date)) {
                list.add(r);
            }
        }
        return list;
    }

    /** day_summary (Summary) or day_map (DayRides: the summary plus the day's rides with positions). */
    private Object daySummary(Req req, boolean withRides) {
        Store.Yon y = yon(req);
        ZoneId zone = zone(req);
        List<Store.Ride> rides = ridesOfDay(y, day(req), zone);
        JsonObject o = RideStats.of(rides).toJson(req.user.weight);
        if (withRides) {
            JsonArray list = new JsonArray();
            for (Store.Ride r : rides) {
                list.add(RideStats.rideJson(store, r, zone, req.user.weight, true));
            }
            o.add("rides", list);
        }
        return o;
    }

    private Object deleteRide(Req req) {
        Store.Yon y = yon(req);
        Store.Ride r = store.rideOf(req.user, req.id(2));
        if (r == null || r.yonId != y.id) {
            throw new ApiException(404, "Atividade não encontrada.");
        }
        store.rides.remove(r);
        return new JsonObject();
    }

    private JsonObject share(Req req) {
        JsonObject s = new JsonObject();
        s.addProperty("id", store.newId());
        s.addProperty("user_id", req.user.id);
        for (String key : new String[] {"facebook_access_token", "twitter_access_token", "twitter_access_secret",
                "comment"}) {
            s.addProperty(key, req.param(key));
        }
        s.addProperty("share_map", Boolean.parseBoolean(req.param("share_map")));
        s.addProperty("created_at", store.format(Instant.now(), store.zone));
        return s;
    }

    private Object shareRide(Req req) {
        Store.Ride r = ride(req);
        JsonObject s = share(req);
        s.addProperty("ride_id", r.id);
        store.shares.add(s);
        return new Created(s);
    }

    private Object shareDay(Req req) {
        Store.Yon y = yon(req);
        LocalDate date = day(req);
        if (ridesOfDay(y, date, zone(req)).isEmpty()) {
            throw new ApiException(422, "Nenhuma atividade neste dia.");
        }
        JsonObject s = share(req);
        s.addProperty("yon_id", y.id);
        s.addProperty("date", date.toString());
        store.shares.add(s);
        return new Created(s);
    }

    // ---- parsing

    private static final Pattern ISO_DAY = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}).*");

    /** A calendar day as sent: yyyy-MM-dd (optionally followed by a time). */
    static LocalDate parseDate(String value) {
        try {
            Matcher m = ISO_DAY.matcher(value.trim());
            if (m.matches()) {
                return LocalDate.parse(m.group(1));
            }
        } catch (Exception e) {
            // not a date
        }
        return null;
    }

    static double parseDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static float parseFloat(String value) {
        try {
            return value == null ? 0 : Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
