/*
 * Lists the map marker figures, each tied to a drawable and to the name the API uses for it.
 * buildMarkerDrawable stacks a tinted background under the figure, using the alert color or the
 * type's color. getDefault picks a figure per YonType, and get resolves an API name without regard
 * to case.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import br.com.renretra.yonbike.R;

public enum YonMarkerIcon {

    BIKE(R.drawable.ic_map_bike, "BIKE"),
    MOTOR(R.drawable.ic_map_speedometer, "MOTOR"),
    DRONE(R.drawable.ic_map_drone, "MOTOR_DRONE"),
    TRAIN(R.drawable.ic_map_train, "MOTOR_TRAIN"),
    SCOOTER(R.drawable.ic_map_scooter, "MOTOR_SCOOTER"),
    TRACTOR(R.drawable.ic_map_tractor, "MOTOR_TRACTOR"),
    AIR_PLANE(R.drawable.ic_map_air_plane, "MOTOR_PLANE"),
    CAR(R.drawable.ic_map_car, "MOTOR_CAR"),
    BAG_PURSE(R.drawable.ic_map_purse, "BAG_PURSE"),
    BACKPACK(R.drawable.ic_map_backpack, "BAG_BACKPACK"),
    SUITCASE(R.drawable.ic_map_suitcase, "BAG_SUITCASE"),
    CARGO_PACK(R.drawable.ic_map_pack, "CARGO"),
    BOAT(R.drawable.ic_map_boat, "MOTOR_BOAT"),
    SHIP(R.drawable.ic_map_ship, "MOTOR_SHIP"),
    TRUCK(R.drawable.ic_map_truck, "MOTOR_TRUCK"),
    JETSKI(R.drawable.ic_map_jet_ski, "MOTOR_JETSKI"),
    FOUR_WHEELER(R.drawable.ic_map_four_wheeler, "MOTOR_FOUR_WHEELER"),
    MOTORCYCLE(R.drawable.ic_map_motorcycle, "MOTOR_MOTORCYCLE"),
    MOTORCYCLE_ELECTRIC(R.drawable.ic_map_electric_motorcycle, "MOTOR_MOTORCYCLE_ELECTRIC"),
    PET_CAT(R.drawable.ic_map_cat, "PET_CAT"),
    PET_DOG(R.drawable.ic_map_dog, "PET_DOG"),
    PET_FOOT(R.drawable.ic_map_foot, "PET"),
    STICKER_KEY(R.drawable.ic_map_key, "STICKER_KEYS"),
    STICKER_WALLET(R.drawable.ic_map_wallet, "STICKER_WALLET"),
    KART(R.drawable.ic_map_kart_bike, "MOTOR_KART");

    public final int iconRes;
    /**
     * Compared without regard to case in get. Several names share a prefix such as "MOTOR_", but
     * each full name is distinct.
     */
    public final String apiName;

    YonMarkerIcon(int iconRes, String apiName) {
        this.iconRes = iconRes;
        this.apiName = apiName;
    }

    public Drawable buildMarkerDrawable(Context context, YonType yonType, boolean applyAlertColor) {
        Drawable markerIconDrawable = ContextCompat.getDrawable(context, iconRes);
        // mutate() gives this background its own drawable state, so the color filter does not tint
        // other users of the same resource.
        Drawable markerBGDrawable = ContextCompat.getDrawable(context, R.drawable.ic_map_marker_bg).mutate();
        int bgColorRes = applyAlertColor ? R.color.mode_alert : yonType.colorRes;
        // MULTIPLY tints the background by the chosen color.
        markerBGDrawable.setColorFilter(context.getResources().getColor(bgColorRes), PorterDuff.Mode.MULTIPLY);
        // The array order puts the background at the bottom and the figure drawn over it.
        return new LayerDrawable(new Drawable[]{markerBGDrawable, markerIconDrawable});
    }

    /**
     * Each of the eight YonType constants has a case here. For example, PET gives PET_FOOT and
     * STICKER gives STICKER_KEY.
     */
    public static YonMarkerIcon getDefault(YonType yonType) {
        switch (yonType) {
            case BIKE:
                return BIKE;
            case MOTOR:
                return MOTOR;
            case MOTOR_DRONE:
                return DRONE;
            case MOTOR_KART:
                return KART;
            case BAG:
                return BAG_PURSE;
            case PET:
                return PET_FOOT;
            case CARGO:
                return CARGO_PACK;
            case STICKER:
                return STICKER_KEY;
        }
        return null;
    }

    /**
     * apiName must not be null, because toLowerCase is called on it. Matching ignores case, so
     * "motor_car" gives CAR. Unknown names give null.
     */
    public static YonMarkerIcon get(String apiName) {
        String lowerApiName = apiName.toLowerCase();
        for (YonMarkerIcon icon : YonMarkerIcon.values()) {
            if (icon.apiName.toLowerCase().equals(lowerApiName)) {
                return icon;
            }
        }
        return null;
    }
}
