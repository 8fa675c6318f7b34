/*
 * Holds one Yon's settings as Gson maps them to and from the API keys: alert switches, spy,
 * fitness and share toggles, GPS mode, two frequencies, and the owning yon_id.
 */
package br.com.renretra.yonbike.model;

import com.google.gson.annotations.SerializedName;

public class YonSettings {

    @SerializedName("gps_mode")
    public int gpsMode;

    @SerializedName("enable_crash_alert")
    public boolean enableCrashAlert;

    @SerializedName("storage_frequency")
    public int storageFrequencySeconds;

    @SerializedName("enable_push_alerts")
    public boolean enablePushAlerts;

    @SerializedName("enable_spy_mode")
    public boolean enableSpyMode;

    @SerializedName("enable_alerts")
    public boolean enableAlerts;

    @SerializedName("yon_id")
    public long yonId;

    @SerializedName("enable_fence_alerts")
    public boolean enableFencesAlerts;

    @SerializedName("enable_email_alerts")
    public boolean enableEmailAlerts;

    @SerializedName("enable_share_location")
    public boolean enableShare;

    @SerializedName("enable_fitness_mode")
    public boolean enableFitnessMode;

    @SerializedName("sending_frequency")
    public int sendFrequencyMinutes;
}
