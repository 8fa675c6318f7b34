// Stand-in for the YonBike API server (and Google geolocation): ride summaries computed from the
// stored GPS positions (haversine distance, durations, speeds, pace, stops, laps per km, calories)
// and their grouping by month and day in the time zone a call asks for.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class RideStats {

    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final Locale PT_BR = new Locale("pt", "BR");

    /** Totals of one or more rides; units as the app shows them (km, s, km/h, s per km, m, m/s2). */
    double distanceM, durationS, stoppedS, maxKmh, maxHeight, maxFromStartM, maxAcc, maxDec;
    int stops;

    private RideStats() {
    }

    static double distance(Store.Pos a, Store.Pos b) {
        double lat1 = Math.toRadians(a.lat), lat2 = Math.toRadians(b.lat);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    static RideStats of(List<Store.Ride> rides) {
        RideStats s = new RideStats();
        for (Store.Ride r : rides) {
            List<Store.Pos> p = r.positions;
            Store.Pos first = p.get(0);
            s.durationS += p.get(p.size() - 1).time - first.time;
            double lastSpeed = -1;
            long lastDt = 0;
            for (int i = 0; i < p.size(); i++) {
                Store.Pos cur = p.get(i);
                s.maxHeight = Math.max(s.maxHeight, cur.alt);
                s.maxFromStartM = Math.max(s.maxFromStartM, distance(first, cur));
                if (cur.stopped && (i == 0 || !p.get(i - 1).stopped)) {
                    s.stops++;
                }
                if (i == p.size() - 1) {
                    break;
                }
                Store.Pos next = p.get(i + 1);
                long dt = next.time - cur.time;
                double d = distance(cur, next);
                s.distanceM += d;
                if (cur.stopped) {
                    s.stoppedS += dt;
                }
                if (dt > 0) {
                    double speed = d / dt;
                    s.maxKmh = Math.max(s.maxKmh, speed * 3.6);
                    if (lastSpeed >= 0) {
                        double acc = (speed - lastSpeed) / ((dt + lastDt) / 2.0);
                        s.maxAcc = Math.max(s.maxAcc, acc);
                        s.maxDec = Math.max(s.maxDec, -acc);
                    }
                    lastSpeed = speed;
                    lastDt = dt;
                }
            }
        }
        return s;
    }

    double movingS() {
        return durationS - stoppedS;
    }

    double averageKmh() {
        return movingS() > 0 ? distanceM / 1000.0 / (movingS() / 3600.0) : 0;
    }

    /** Calories by a MET table over the average speed, for the user's weight (70 kg if unknown). */
    int calories(float weightKg) {
        double kmh = averageKmh();
        double met = kmh < 16 ? 4 : kmh < 19 ? 6.8 : kmh < 22 ? 8 : kmh < 25 ? 10 : 12;
        return (int) Math.round(met * (weightKg > 0 ? weightKg : 70) * movingS() / 3600.0);
    }

    /** GeneralSummary and Summary keys. */
    JsonObject toJson(float weightKg) {
        JsonObject o = new JsonObject();
        double km = distanceM / 1000.0;
        o.addProperty("distance", Store.round2(km));
        o.addProperty("duration", Math.round(durationS));
        o.addProperty("max_speed", Store.round2(maxKmh));
        o.addProperty("average_speed", Store.round2(averageKmh()));
        o.addProperty("average_rate", km > 0 ? Math.round(movingS() / km) : 0);
        o.addProperty("max_height", Store.round2(maxHeight));
        o.addProperty("stop_amount", stops);
        o.addProperty("stopped_time", Math.round(stoppedS));
        o.addProperty("max_mobile_distance", Store.round2(maxFromStartM));
        o.addProperty("rank", 0);
        o.addProperty("calories", calories(weightKg));
        o.addProperty("max_acceleration", Store.round2(maxAcc));
        o.addProperty("max_deceleration", Store.round2(maxDec));
        return o;
    }

    static JsonObject rideJson(Store store, Store.Ride r, ZoneId zone, float weightKg, boolean withPositions) {
        JsonObject o = of(List.of(r)).toJson(weightKg);
        o.addProperty("id", r.id);
        o.addProperty("yon_id", r.yonId);
        o.addProperty("start_time", store.format(r.start(), zone));
        o.addProperty("finish_time", store.format(r.finish(), zone));
        if (withPositions) {
            JsonArray positions = new JsonArray();
            for (Store.Pos p : r.positions) {
                JsonObject po = new JsonObject();
                po.addProperty("latitude", p.lat);
                po.addProperty("longitude", p.lng);
                po.addProperty("stopped", p.stopped);
                po.addProperty("gps_date", store.format(java.time.Instant.ofEpochSecond(p.time), zone));
                positions.add(po);
            }
            o.add("positions", positions);
        }
        return o;
    }

    /** One lap per full kilometre; the crossing time of each km mark is interpolated in its segment. */
    static JsonObject laps(Store.Ride r) {
        JsonArray laps = new JsonArray();
        long fastest = 0, slowest = 0;
        double covered = 0, lastMarkTime = r.positions.get(0).time;
        int km = 1;
        for (int i = 0; i < r.positions.size() - 1; i++) {
            Store.Pos a = r.positions.get(i), b = r.positions.get(i + 1);
            double d = distance(a, b);
            while (d > 0 && covered + d >= km * 1000.0) {
                double markTime = a.time + (km * 1000.0 - covered) / d * (b.time - a.time);
                long duration = Math.round(markTime - lastMarkTime);
                JsonObject lap = new JsonObject();
                lap.addProperty("km", km);
                lap.addProperty("duration", duration);
                lap.addProperty("speed", Store.round2(duration > 0 ? 3600.0 / duration : 0));
                laps.add(lap);
                fastest = km == 1 ? duration : Math.min(fastest, duration);
                slowest = Math.max(slowest, duration);
                lastMarkTime = markTime;
                km++;
            }
            covered += d;
        }
        JsonObject o = new JsonObject();
        o.addProperty("fastest", fastest);
        o.addProperty("lowest", slowest);
        o.add("laps", laps);
        return o;
    }

    static LocalDate day(Store.Ride r, ZoneId zone) {
        return r.start().atZone(zone).toLocalDate();
    }

    /**
     * RidesSummary: general summary plus months, newest first. With byDay each month lists its days
     * (the /rides call); otherwise its rides (monthly_rides).
     */
    static JsonObject summary(Store store, List<Store.Ride> rides, ZoneId zone, float weightKg, boolean byDay) {
        TreeMap<YearMonth, List<Store.Ride>> months = new TreeMap<>();
        for (Store.Ride r : rides) {
            months.computeIfAbsent(YearMonth.from(day(r, zone)), k -> new ArrayList<>()).add(r);
        }
        JsonArray monthsJson = new JsonArray();
        for (Map.Entry<YearMonth, List<Store.Ride>> m : months.descendingMap().entrySet()) {
            RideStats ms = of(m.getValue());
            JsonObject mo = new JsonObject();
            String name = m.getKey().getMonth().getDisplayName(TextStyle.FULL, PT_BR);
            mo.addProperty("date", Character.toUpperCase(name.charAt(0)) + name.substring(1) + " de " + m.getKey().getYear());
            mo.addProperty("distance", Store.round2(ms.distanceM / 1000.0));
            mo.addProperty("duration", Math.round(ms.durationS));
            JsonArray items = new JsonArray();
            if (byDay) {
                TreeMap<LocalDate, List<Store.Ride>> days = new TreeMap<>();
                for (Store.Ride r : m.getValue()) {
                    days.computeIfAbsent(day(r, zone), k -> new ArrayList<>()).add(r);
                }
                for (Map.Entry<LocalDate, List<Store.Ride>> d : days.descendingMap().entrySet()) {
                    RideStats ds = of(d.getValue());
                    JsonObject dayJson = new JsonObject();
                    dayJson.addProperty("date", store.format(d.getKey().atStartOfDay(zone).toInstant(), zone));
                    dayJson.addProperty("distance", Store.round2(ds.distanceM / 1000.0));
                    dayJson.addProperty("duration", Math.round(ds.durationS));
                    items.add(dayJson);
                }
                mo.add("days", items);
                mo.add("rides", new JsonArray());
            } else {
                List<Store.Ride> list = new ArrayList<>(m.getValue());
                for (int i = list.size() - 1; i >= 0; i--) {
                    items.add(rideJson(store, list.get(i), zone, weightKg, false));
                }
                mo.add("rides", items);
            }
            monthsJson.add(mo);
        }
        JsonObject o = new JsonObject();
        o.add("general_summary", of(rides).toJson(weightKg));
        o.add("months", monthsJson);
        return o;
    }
}
