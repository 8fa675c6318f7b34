/*
 * Geofence from the API, filled by Gson, with helpers that turn its enter and exit alert flags
 * into an icon and a display name, and its coordinates into a map LatLng. Identity rests on
 * remoteId alone: equals and hashCode ignore every other field, so two copies of one fence with
 * edited settings count as equal in sets and maps.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model fence from the yon api where the yon can send alerts.
 */
public class Fence implements Serializable {

    private static final long serialVersionUID = -5417331955634562574L;

    @SerializedName("id")
    public long remoteId;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("name")
    public String name;

    @SerializedName("radius_meters")
    public double radiusMeters;

    @SerializedName("alert_enter")
    public boolean alertEnter;

    @SerializedName("alert_exit")
    public boolean alertExit;

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("secondary_email")
    public String secondaryEmail;

    @SerializedName("alert_by_email")
    public boolean alertByEmail;

    @SerializedName("alert_by_push")
    public boolean alertByPush;


    /**
     * The three icons cover enter-and-exit, enter-only and everything else; a fence with neither
     * flag set still gets the exit icon.
     */
    public int getIconRes() {
        if (alertEnter) {
            if (alertExit) {
                return R.drawable.fences_ic_in_out;
            } else {
                return R.drawable.fences_ic_in;
            }
        } else {
            return R.drawable.fences_ic_out;
        }
    }

    /**
     * Branches the same way as getIconRes; the chosen string resource takes the fence name as its
     * format argument.
     */
    public String getCompleteName(Context context) {
        if (alertEnter) {
            if (alertExit) {
                return context.getString(R.string.fence_in_out, name);
            } else {
                return context.getString(R.string.fence_in, name);
            }
        } else {
            return context.getString(R.string.fence_out, name);
        }
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Fence && this.remoteId == ((Fence)o).remoteId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, which keeps it consistent
        // with equals.
        return (int) (remoteId ^ (remoteId >>> 32));
    }

}
