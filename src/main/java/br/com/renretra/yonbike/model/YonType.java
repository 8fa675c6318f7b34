/*
 * Lists the device families, and resolves each family's colors, drawables, strings and themes by
 * resource name when the enum is initialized. It also maps numeric API type codes and constant
 * names back to a type. Its boolean methods are the capability flags that screens and Yon's update
 * and marker logic read. Loading the enum needs YonBikeApplication.getContext() to be usable,
 * because every constant's constructor looks up its resources through it.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.YonBikeApplication;

public enum YonType {

    /**
     * The string is the family suffix in resource names. MOTOR, MOTOR_DRONE and MOTOR_KART all
     * pass "motor", so they share the same resources.
     */
    BIKE("bike"),
    MOTOR("motor"),
    MOTOR_DRONE("motor"),
    MOTOR_KART("motor"),
    PET("pet"),
    CARGO("cargo"),
    BAG("bag"),
    STICKER("sticker");

    public final int colorRes;
    public final int drawerBgRes;
    public final int drawerLogoRes;
    public final int logoRes;
    public final int logoDisabledRes;
    public final int nameRes;
    public final int shareRes;
    public final int onlineBtnRes;
    public final int tabBgRes;
    public final int darkColorRes;
    public final int accentColorRes;
    public final int theme;
    public final int themeNoActionBar;

    /**
     * Runs once per constant when the enum class first loads. For BIKE, colorRes comes from color
     * "yon_bike" and theme from style "Theme.Yonbike". One missing name throws, which fails the
     * whole enum initialization.
     */
    YonType(String name) {
        colorRes = getId("yon_" + name, "color");
        drawerBgRes = getId("drawer_" + name + "_bg", "drawable");
        drawerLogoRes = getId("drawer_logo_" + name, "drawable");
        logoRes = getId("yon" + name + "_device_photo", "drawable");
        logoDisabledRes = getId("yon" + name + "_device_disabled_photo", "drawable");
        nameRes = getId("yon_" + name + "_name", "string");
        shareRes = getId("activity_share_description_" + name, "string");
        onlineBtnRes = getId("selector_online_mode_" + name, "drawable");
        tabBgRes = getId("tab_bg_" + name, "drawable");
        darkColorRes = getId("yon_" + name + "_dark", "color");
        accentColorRes = getId("yon_" + name + "_accent", "color");
        theme = getId("Theme.Yon" + name, "style");
        themeNoActionBar = getId("Theme.Yon" + name + ".NoActionBar", "style");
    }

    private int getId(String idName, String type) {
        Context context = YonBikeApplication.getContext();
        int resId = context.getResources().getIdentifier(idName, type, context.getPackageName());
        // getIdentifier returns 0 when no resource has that name and type.
        if (resId == 0) {
            throw new RuntimeException("Resource com nome " + idName + " não encontrado para o tipo " + type);
        }
        return resId;
    }

    public YonMarkerIcon getDefault() {
        return YonMarkerIcon.getDefault(this);
    }

    /**
     * Numeric product type codes from the API, turned into types by get.
     */
    private static final int API_TYPE_LAMP = 1;
    private static final int API_TYPE_TUBE = 2;
    private static final int API_TYPE_MOTOR = 3;
    private static final int API_TYPE_BAG = 4;
    private static final int API_TYPE_PET = 5;
    private static final int API_TYPE_CARGO = 6;
    private static final int API_TYPE_STICKER = 7;
    private static final int API_TYPE_DRONE = 8;
    private static final int API_TYPE_KART = 9;

    /**
     * LAMP and TUBE both give BIKE. A code with no case, such as 0, gives null.
     */
    public static YonType get(int apiType) {
        switch (apiType) {
            case API_TYPE_MOTOR:
                return MOTOR;
            case API_TYPE_BAG:
                return BAG;
            case API_TYPE_PET:
                return PET;
            case API_TYPE_CARGO:
                return CARGO;
            case API_TYPE_STICKER:
                return STICKER;
            case API_TYPE_DRONE:
                return MOTOR_DRONE;
            case API_TYPE_LAMP:
            case API_TYPE_TUBE:
                return BIKE;
            case API_TYPE_KART:
                return MOTOR_KART;
        }
        return null;
    }

    /**
     * The match is exact and case-sensitive on the constant name, so "bike" gives null. Null or
     * unknown input gives null instead of throwing.
     */
    public static YonType getByName(String typeName) {
        if (BIKE.name().equals(typeName)) {
            return BIKE;
        } else if (MOTOR.name().equals(typeName)) {
            return MOTOR;
        } else if (MOTOR_DRONE.name().equals(typeName)) {
            return MOTOR_DRONE;
        } else if (MOTOR_KART.name().equals(typeName)) {
            return MOTOR_KART;
        } else if (PET.name().equals(typeName)) {
            return PET;
        } else if (BAG.name().equals(typeName)) {
            return BAG;
        } else if (CARGO.name().equals(typeName)) {
            return CARGO;
        } else if (STICKER.name().equals(typeName)) {
            return STICKER;
        }
        return null;
    }

    /**
     * Only drones take the one-second live interval in Yon.getPoolingIntervalMillis.
     */
    public boolean shouldDisplayLiveData() {
        return this == MOTOR_DRONE;
    }

    public boolean shouldDisplayEventsData() {
        return this == MOTOR_DRONE || this == MOTOR_KART;
    }

    public boolean shouldDisplayHealthData() {
        return this == BIKE || this == PET;
    }

    public boolean shouldDisplayProfile() {
        return this == BIKE;
    }

    public boolean shouldDisplayFrequencySettings() {
        return this == CARGO || this == PET || this == BAG;
    }

    public boolean shouldDisplaySpyModeOnSettings() {
        return this == MOTOR || this == BIKE || this == CARGO || this == BAG;
    }

    /**
     * Makes MOTOR use the short interval whatever its modes are, as long as the fitness condition
     * passes.
     */
    public boolean shouldAlwaysUpdateShortly() {
        return this == MOTOR;
    }

    public boolean shouldDisplaySpyModeOnTracker() {
        // Ties the tracker's spy-mode display to the MOTOR-only rule above.
        return shouldAlwaysUpdateShortly();
    }

    /**
     * True for every type except MOTOR and MOTOR_DRONE.
     */
    public boolean shouldUpdateShortlyWhenOnlineModeOn() {
        return !shouldAlwaysUpdateShortly() && !shouldDisplayLiveData();
    }

    public boolean shouldDisplayLapsOnRideDetails() {
        return this == BIKE;
    }

    public boolean shouldDisplayFitnessModeSettings() {
        // For these types, Yon requires fitnessMode on before it reports online mode or short
        // updates.
        return this == PET || this == BIKE;
    }

    public boolean shouldDisplayCrashAlertSettings() {
        return this != PET;
    }

    public boolean shouldDisplayGPSModeSettings() {
        // Returns false for every type, so Yon never reads gpsMode and uses onlineMode instead.
        return false;
    }

}
