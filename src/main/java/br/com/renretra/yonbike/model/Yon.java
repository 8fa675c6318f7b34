/*
 * Holds a tracked device as received from the API, plus the derived values the UI and map draw
 * from it. Many answers depend on the YonType capability flags combined with the device's own mode
 * fields. isOnlineModeOn and shouldUpdateShortly build on those flags,
 * shouldApplyAlertColorToMarker builds on them too, and getPoolingIntervalMillis picks a refresh
 * period from the result. Display helpers format dates, battery, speed and similar fields through
 * Android resources. They return the "not available" string when the source value is null.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.util.ApplicationHelper;
import br.com.renretra.yonbike.util.MapPlotHelper;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Dados do Yon
 */
public class Yon implements Serializable {

    private static final long serialVersionUID = 6567106224789686231L;

    /**
     * Preferência para o Yon selecionado
     */
    public static final String CURRENT_YON = "current_yon";

    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_HIDDEN = "hidden";
    public static final String STATUS_INACTIVE = "inactive";

    /**
     * A latitude or longitude exactly equal to this is treated as no real fix by
     * hasAccurateLocation.
     */
    private static final double INVALID_COORD = 0.0;

    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    // Mês de 30 dias e ano de 12 desses meses
    private static final long ONE_MONTH_MILLIS = 30 * ONE_DAY_MILLIS;

    /**
     * 12 × 30 days, so a "year" here is 360 days, not a calendar year.
     */
    private static final long ONE_YEAR_MILLIS = 12 * ONE_MONTH_MILLIS;

    /**
     * Intervalos de atualização dos dados do Yon
     */
    private static final long SHORT_INTERVAL = 4 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Default refresh period of one minute, used when neither live data nor short updates apply.
     */
    private static final long LONG_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

    /**
     * One-second period, chosen only for live-data types while the live feed works.
     */
    private static final long LIVE_INTERVAL = DateUtils.SECOND_IN_MILLIS;

    @SerializedName("id")
    public long id;

    @SerializedName("imei")
    public String imei;

    @SerializedName("product_type")
    public YonType type;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("speed")
    public float speed;

    @SerializedName("motor_height")
    public float height;

    @SerializedName("name")
    public String name;

    @SerializedName("motor_battery_voltage")
    public float batteryVoltage;

    @SerializedName("known_satellites")
    public int knownSatellites;

    @SerializedName("satellites_in_use")
    public int satellitesInUse;

    /**
     * Boxed so a missing battery level stays null. The battery helpers treat null as unknown.
     */
    @SerializedName("battery")
    public Float battery;

    @SerializedName("lac")
    public long locationAreaCode;

    @SerializedName("mnc")
    public long mobileNetworkCode;

    @SerializedName("mcc")
    public long mobileCountryCode;

    @SerializedName("cid")
    public long cellId;

    @SerializedName("chip_number")
    public String chipNumber;

    @SerializedName("status")
    public String status;

    /**
     * Filled from the API's "theft_mode" key. isOnlineModeOn reads it when the type has no
     * GPS-mode settings.
     */
    @SerializedName("theft_mode")
    public boolean onlineMode;

    @SerializedName("spy_mode")
    public boolean spyMode;

    @SerializedName("expiration_date")
    public Date expireDate;

    @SerializedName("last_date")
    public Date lastUpdateDate;

    @SerializedName("created_at")
    public Date createAt;

    @SerializedName("fitness_mode")
    public boolean fitnessMode;

    @SerializedName("marker_icon")
    public YonMarkerIcon markerIconFigure;

    @SerializedName("gps_mode")
    public int gpsMode;

    @SerializedName("partner_logo")
    public String partnerLogo;

    /**
     * Picks the icon by percentage thresholds. Below 33 shows empty, 33 up to below 66 shows half,
     * and 66 or more shows full. Null also shows half; for example, 50 and null both give
     * ic_battery_half_charge.
     */
    public int getBatteryStatusImage() {
        int img = R.drawable.ic_battery_half_charge;
        if (battery != null) {
            if (battery < 33f) {
                img = R.drawable.ic_battery_empty_charge;
            } else if (battery < 66f) {
                // carga média: mantém a imagem padrão
            } else {
                img = R.drawable.ic_battery_full_charge;
            }
        }
        return img;
    }

    public boolean isActive() {
        return STATUS_ACTIVE.equals(status);
    }

    public boolean isHidden() {
        return STATUS_HIDDEN.equals(status);
    }

    public boolean isExpired() {
        return STATUS_INACTIVE.equals(status);
    }

    public String getBattery(Context context) {
        if (battery == null) {
            return context.getString(R.string.global_not_available);
        }
        // Rounds to a whole number before formatting, so 65.6 is shown as 66.
        return context.getString(R.string.fragment_my_yons_battery, Math.round(battery));
    }

    public String getExpireString(Context context) {
        if (expireDate == null) {
            return context.getString(R.string.global_not_available);
        }
        // Builds a new formatter on each call from the localized date pattern resource.
        return new SimpleDateFormat(context.getString(R.string.format_date)).format(expireDate);
    }

    public String getActivationDateFormatted(Context context) {
        if (createAt == null) {
            return context.getString(R.string.global_not_available);
        }
        return new SimpleDateFormat(context.getString(R.string.format_date)).format(createAt);
    }

    /**
     * Splits the remaining time into 30-day months and 360-day years. It then picks a phrase by
     * which parts are non-zero, and the last plural is keyed on the last part's count. For
     * example, 400 days left gives years 1, months 1 (400/30=13, 13%12) and days 10 (400%30), so
     * the first branch applies. A past or null expiry gives "not available".
     */
    public String getTimeLeft(Context context) {
        if (expireDate == null || expireDate.getTime() < System.currentTimeMillis()) {
            return context.getString(R.string.global_not_available);
        }
        long millisLeft = expireDate.getTime() - System.currentTimeMillis();
        // Integer division truncates first, then the modulo keeps only the days beyond whole
        // months. With under one day left this is 0, and the final return prints zero days.
        int days = (int) (millisLeft / ONE_DAY_MILLIS % 30);
        int months = (int) (millisLeft / ONE_MONTH_MILLIS % 12);
        int years = (int) (millisLeft / ONE_YEAR_MILLIS);

        String dayText = context.getResources()
                .getQuantityString(R.plurals.plural_time_left_day, days, days);
        String monthText = context.getResources()
                .getQuantityString(R.plurals.plural_time_left_month, months, months);
        String yearText = context.getResources()
                .getQuantityString(R.plurals.plural_time_left_year, years, years);
        String and = context.getResources().getString(R.string.activity_credits_label_and);

        if (years >= 1) {
            if (months > 0 && days > 0) {
                return yearText + " " + monthText + " " + and + " " + dayText + " "
                        + context.getResources().getQuantityString(R.plurals.plural_time_left_text, days, days);
            } else if (months > 0) {
                return yearText + " " + and + " " + monthText + " "
                        + context.getResources().getQuantityString(R.plurals.plural_time_left_text, months, months);
            } else if (days > 0) {
                return yearText + " " + and + " " + dayText + " "
                        + context.getResources().getQuantityString(R.plurals.plural_time_left_text, days, days);
            } else {
                return yearText + " "
                        + context.getResources().getQuantityString(R.plurals.plural_time_left_text, years, years);
            }
        } else if (months > 0) {
            if (days > 0) {
                return monthText + " " + and + " " + dayText + " "
                        + context.getResources().getQuantityString(R.plurals.plural_time_left_text, days, days);
            } else {
                return monthText + " "
                        + context.getResources().getQuantityString(R.plurals.plural_time_left_text, months, months);
            }
        }
        return dayText + " "
                + context.getResources().getQuantityString(R.plurals.plural_time_left_text, days, days);
    }

    public String getLastUpdateDateFormatted(Context context) {
        if (lastUpdateDate == null) {
            return context.getString(R.string.global_not_available);
        }
        return new SimpleDateFormat(context.getString(R.string.format_date_with_hours)).format(lastUpdateDate);
    }

    /**
     * Stops at the first hidden Yon. An empty list gives false.
     */
    public static boolean hasHidden(List<Yon> yons) {
        for (Yon yon : yons) {
            if (yon.isHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordena os Yons: ativos primeiro, depois expirados, depois os demais
     */
    public static void sortByStatus(List<Yon> yons) {
        // Orders active first, then inactive (expired), then any other status. For example,
        // [hidden, active, inactive] becomes [active, inactive, hidden]. Two Yons with the same
        // status compare equal, and Collections.sort keeps their relative order.
        Collections.sort(yons, new Comparator<Yon>() {
            @Override
            public int compare(Yon yon1, Yon yon2) {
                if (yon1.status.equals(yon2.status)) {
                    return 0;
                }
                if (yon1.isActive()) {
                    return -1;
                }
                if (yon1.isExpired()) {
                    return yon2.isActive() ? 1 : -1;
                }
                return 1;
            }
        });
    }

    /**
     * Marker shape comes from the chosen or default icon. Its background turns to the alert color
     * whenever shouldApplyAlertColorToMarker is true.
     */
    public BitmapDescriptor buildMarkerIconBitmapDescriptor(Context context) {
        Drawable markerDrawable = getMarkerIconFigure()
                .buildMarkerDrawable(context, type, shouldApplyAlertColorToMarker());
        return MapPlotHelper.buildBitmapDescriptorFromDrawable(markerDrawable);
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public int getColor(Context context) {
        return context.getResources().getColor(type.colorRes);
    }

    /**
     * Cor do Yon com opacidade reduzida (alfa 0xFF passa a 0x55)
     */
    public int getFillColor(Context context) {
        // The subtraction changes only the alpha byte when the source color's alpha is at least
        // 0xAA. For example, 0xFF336699 becomes 0x55336699.
        return getColor(context) - 0xAA000000;
    }

    public String getCompleteName(Context context) {
        return context.getString(type.nameRes, name);
    }

    /**
     * Falls back to the type's default icon when the API sent no marker_icon.
     */
    public YonMarkerIcon getMarkerIconFigure() {
        return markerIconFigure == null ? type.getDefault() : markerIconFigure;
    }

    /**
     * Uses the same 33 threshold as the empty-battery image. Unknown battery never counts as low.
     */
    public boolean lowBattery() {
        return battery != null && battery < 33f;
    }

    public boolean sentLocation() {
        return lastUpdateDate != null;
    }

    public String getBatteryVoltageFormatted(Context context) {
        return context.getString(R.string.global_value_voltage_v, ApplicationHelper.formatFloat(batteryVoltage));
    }

    public String getSpeedFormatted(Context context) {
        return context.getString(R.string.global_value_speed_kmh, ApplicationHelper.formatFloat(speed));
    }

    public String getHeightFormatted(Context context) {
        return context.getString(R.string.global_value_distance_m, ApplicationHelper.formatFloat(height));
    }

    public String getSatellitesCountFormatted(Context context) {
        return context.getString(R.string.global_value_satellites_count, satellitesInUse, knownSatellites);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so two snapshots of the same device with different positions
        // are equal.
        return o instanceof Yon && ((Yon) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, matching equals.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Needs a reported location date and both coordinates different from 0.0.
     */
    public boolean hasAccurateLocation() {
        return sentLocation()
                && latitude != INVALID_COORD && longitude != INVALID_COORD;
    }

    /**
     * Compares exactly the inputs that shape the drawn marker (type, icon, alert color) plus its
     * position. Other field changes do not count.
     */
    public boolean markersAreIdentical(Yon other) {
        return other != null
                && type == other.type
                && getMarkerIconFigure() == other.getMarkerIconFigure()
                && shouldApplyAlertColorToMarker() == other.shouldApplyAlertColorToMarker()
                && latitude == other.latitude
                && longitude == other.longitude;
    }

    public boolean shouldUpdateShortlyDueToOnlineModeOn() {
        // Never true for MOTOR or MOTOR_DRONE, because their type excludes this case.
        return type.shouldUpdateShortlyWhenOnlineModeOn() && isOnlineModeOn();
    }

    /**
     * Types with fitness settings (BIKE, PET) also need fitnessMode on.
     * shouldDisplayGPSModeSettings is false for every type, so the onlineMode flag decides the
     * second part.
     */
    public boolean isOnlineModeOn() {
        return (!type.shouldDisplayFitnessModeSettings() || fitnessMode)
                && (type.shouldDisplayGPSModeSettings() ? gpsMode == GPSMode.ONLINE.code : onlineMode);
    }

    public boolean shouldApplyAlertColorToMarker() {
        // Only MOTOR shows the spy mode on the tracker, so spyMode turns the marker to the alert
        // color only for that type.
        return shouldUpdateShortlyDueToOnlineModeOn()
                || (type.shouldDisplaySpyModeOnTracker() && spyMode);
    }

    /**
     * The fitness condition must hold first. After that, MOTOR always qualifies, and the other
     * types qualify through online mode. For example, a BIKE with fitnessMode false never updates
     * shortly, even with onlineMode on.
     */
    public boolean shouldUpdateShortly() {
        return (!type.shouldDisplayFitnessModeSettings() || fitnessMode)
                && (type.shouldAlwaysUpdateShortly()
                || shouldUpdateShortlyDueToOnlineModeOn()
                || (type.shouldDisplayGPSModeSettings() && gpsMode == GPSMode.CUSTOM.code));
    }

    /**
     * For example, a drone with a working live feed gives 1 s. MOTOR gives 4 s, because it has no
     * fitness settings and always updates shortly. A BIKE without fitness mode gives 60 s.
     */
    public long getPoolingIntervalMillis(boolean liveDataIsWorking) {
        return type.shouldDisplayLiveData() && liveDataIsWorking ?
                LIVE_INTERVAL :
                shouldUpdateShortly() ?
                        SHORT_INTERVAL :
                        LONG_INTERVAL;
    }

}
