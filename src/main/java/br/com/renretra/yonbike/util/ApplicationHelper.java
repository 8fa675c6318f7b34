/*
 * Stateless static helpers used across screens: text formatting for durations, numbers and days,
 * device and app identifiers, map bounds around a circle, binding a Yon list item view, toasts and
 * hiding the soft keyboard. Each method reads only its arguments and Android system services.
 */
package br.com.renretra.yonbike.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.views.YonTextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ApplicationHelper {

    /**
     * Splits seconds into hours, minutes and seconds, dropping fractions: 3725.5 gives minutes 62,
     * hours 1, minutes % 60 = 2 and seconds 5, printed as "01:02:05". Hours are not wrapped at 24.
     */
    public static String formatDuration(float seconds) {
        int minutes = (int) (seconds / 60.0f);
        int hours = minutes / 60;

        return String.format("%02d:%02d:%02d", hours, minutes % 60, (int) (seconds % 60.0f));
    }

    /**
     * Like formatDuration but without an hours field, so minutes keep growing past 59: 3725
     * seconds gives "62:05".
     */
    public static String formatDurationInMinutes(float seconds) {
        int minutes = (int) (seconds / 60.0f);

        return String.format("%02d:%02d", minutes, (int) (seconds % 60.0f));
    }

    /**
     * Uses the default locale, so the decimal separator follows the device, for example "3.14" or
     * "3,14".
     */
    public static String formatFloat(float value) {
        return String.format("%.2f", value);
    }

    /**
     * Returns the two-digit day of month in the device's default time zone, for example "07", or
     * the not-available string when date is null.
     */
    public static String formatDay(Context context, Date date) {
        String dayString;
        if (date == null) {
            dayString = context.getString(R.string.global_not_available);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            dayString = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        }
        return dayString;
    }

    /**
     * Prefers the telephony device id and falls back to the Secure ANDROID_ID when that is null.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();

        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    /**
     * True only when a telephony service exists and the SIM reports ready; no SIM, a locked SIM or
     * a device without telephony all give false.
     */
    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }

    /**
     * Returns the manifest version name, or "--" when the package lookup fails.
     */
    public static String getVersion(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "--";
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Offsets the centre by radius meters to the north, east, south and west and takes the bounds
     * of those four points, which encloses the whole circle. SphericalUtil.computeOffset takes the
     * distance in meters and the heading in degrees clockwise from north.
     */
    public static LatLngBounds getCircleBounds(LatLng center, double radius) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder()
            .include(SphericalUtil.computeOffset(center, radius, 0))
            .include(SphericalUtil.computeOffset(center, radius, 90d))
            .include(SphericalUtil.computeOffset(center, radius, 180d))
            .include(SphericalUtil.computeOffset(center, radius, 270d));

        return builder.build();
    }

    public static String getDeviceTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Binds one Yon to a list item view. The marker and photo views may be absent from the layout
     * and are null-checked; every other looked-up view must exist.
     */
    public static void formatYonItemView(Yon yon, View vi,
                                         View.OnClickListener markerIconClickListener) {

        Context context = vi.getContext();

        /* FINDING VIEWS */
        ImageView yonMarker = (ImageView) vi.findViewById(R.id.yon_marker);
        ImageView photo = (ImageView) vi.findViewById(R.id.photo);
        TextView expired = (TextView) vi.findViewById(R.id.expire_date);
        TextView battery = (TextView) vi.findViewById(R.id.battery);
        YonTextView name = (YonTextView) vi.findViewById(R.id.name);
        TextView modeOnTextView = (TextView) vi.findViewById(R.id.text_mode_on);
        View onlineModeOnIconView = vi.findViewById(R.id.image_online_mode_on_icon);
        TextView imei = (TextView) vi.findViewById(R.id.imei_text);

        int modeOnVisibility;

        // With no IMEI the text is set to null, leaving the view empty.
        imei.setText(yon.imei == null ? null : context.getString(R.string.fragment_my_yons_imei, yon.imei));

        name.setText(yon.getCompleteName(context));
        final String expireString = yon.getExpireString(context);

        // Expired and hidden Yons share the disabled look: the disabled logo, an expiry message
        // with the support phone, no battery, the secondary text colour and a hidden mode
        // indicator.
        if (yon.isExpired() || yon.isHidden()) {
            modeOnVisibility = View.GONE;

            if (photo != null) {
                photo.setImageResource(yon.type.logoDisabledRes);
            }

            expired.setText(context.getString(R.string.fragment_my_yons_yon_expired,
                    expireString, context.getString(R.string.support_contact_phone)));

            battery.setVisibility(View.GONE);

            name.setTextColor(context.getResources().getColor(R.color.secondary_color));
        } else {
            // Spy mode wins over online mode when both apply, because both share one text view and
            // one icon.
            if (yon.type.shouldDisplaySpyModeOnTracker() && yon.spyMode) {
                modeOnTextView.setText(R.string.fragment_my_yons_spy_mode_on);
                modeOnVisibility = View.VISIBLE;
            } else if (yon.shouldUpdateShortlyDueToOnlineModeOn()) {
                modeOnTextView.setText(R.string.fragment_my_yons_online_mode_on);
                modeOnVisibility = View.VISIBLE;
            } else {
                modeOnVisibility = View.GONE;
            }

            if (photo != null) {
                photo.setImageResource(yon.type.logoRes);
            }

            expired.setText(context.getString(R.string.fragment_my_yons_validate_date,
                    expireString));
            battery.setText(yon.getBattery(context));
            battery.setCompoundDrawablesWithIntrinsicBounds(yon.getBatteryStatusImage(), 0, 0, 0);
            battery.setVisibility(View.VISIBLE);
            name.setTextColor(context.getResources().getColor(yon.type.colorRes));
        }

        // The icon and the text share one visibility, so they always appear or hide together.
        modeOnTextView.setVisibility(modeOnVisibility);
        onlineModeOnIconView.setVisibility(modeOnVisibility);

        // Only the hidden state picks the background; an expired Yon that is not hidden keeps the
        // normal selector.
        vi.setBackgroundResource(yon.isHidden() ? R.drawable
                .selector_item_yon_hidden : R.drawable.selector_item_yon);

        if (yonMarker != null) {
            yonMarker.setImageDrawable(yon.getMarkerIconFigure()
                    .buildMarkerDrawable(context, yon.type, false));
            yonMarker.setOnClickListener(markerIconClickListener);
        }
    }

    /**
     * params[0] is the string resource id and must be given; an optional params[1] sets the
     * duration, otherwise LENGTH_SHORT is used.
     */
    public static void toast(Context context, int... params) {
        int length = Toast.LENGTH_SHORT;

        if (params.length > 1) {
            length = params[1];
        }

        Toast.makeText(context, params[0], length).show();
    }

    public static void toast(Context context, String string, int... length) {
        final int duration;

        // A null or empty duration array falls back to LENGTH_SHORT; only the first value is ever
        // used.
        if (length == null || length.length <= 0) {
            duration = Toast.LENGTH_SHORT;
        } else {
            duration = length[0];
        }

        Toast.makeText(context, string, duration).show();
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (currentFocus == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus
                .getWindowToken(), 0);
    }
}
