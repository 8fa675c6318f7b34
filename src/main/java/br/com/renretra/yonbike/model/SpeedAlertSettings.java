/*
 * Speed alert settings as exchanged with the API: the limit under the value key, and whether to
 * alert by push or email.
 */
package br.com.renretra.yonbike.model;

import com.google.gson.annotations.SerializedName;

public class SpeedAlertSettings {

    public static final Integer MAX_SPEED_IN_KMH = 10000;

    @SerializedName("value")
    public int speedLimit;

    @SerializedName("alert_by_push")
    public boolean shouldAlertByPush;

    @SerializedName("alert_by_email")
    public boolean shouldAlertByEmail;
}
