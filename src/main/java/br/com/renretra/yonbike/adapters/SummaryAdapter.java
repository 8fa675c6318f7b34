/*
 * Shows summary statistics as list rows, each with an icon, a label and a formatted value. The
 * rows come from SummaryItem.getItemsForCurrentYon, which filters the enum by the current user's
 * yon type once, when the adapter is constructed. getView then asks each row's item to format its
 * value from the one Summary passed to the constructor. Because the item list is fixed at
 * construction, a later change of the current yon does not change which rows appear.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Summary;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.ApplicationHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SummaryAdapter extends ArrayAdapter<SummaryAdapter.SummaryItem> {

    private final Summary summary;

    public SummaryAdapter(Context context, Summary summary) {
        super(context, R.layout.item_summary, SummaryItem.getItemsForCurrentYon());
        this.summary = summary;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is, and a new one is inflated only when none is passed
        // in.
        if(convertView == null)
            convertView = View.inflate(getContext(), R.layout.item_summary, null);

        SummaryItem item = getItem(position);

        TextView tvLabel = (TextView) convertView.findViewById(R.id.txt_summary_label);
        tvLabel.setText(item.labelRes);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_icon);
        imageView.setImageResource(item.iconRes);

        TextView tvValue = (TextView) convertView.findViewById(R.id.txt_summary_value);
        tvValue.setText(item.getValueFormatted(getContext(), summary));

        return convertView;
    }

    /**
     * Statistic rows in display order before filtering, each pairing an icon drawable with a label
     * string.
     */
    public enum SummaryItem {

        MAX_HEIGHT          (R.drawable.stats_ic_distance       , R.string.ride_max_height),
        AVERAGE_PACE        (R.drawable.stats_ic_rhythm         , R.string.ride_average_rate),
        SPEED_AVERAGE       (R.drawable.stats_ic_speed          , R.string.ride_average_speed),
        SPEED_MAX           (R.drawable.stats_ic_max_speed      , R.string.ride_max_speed),
        CALORIES            (R.drawable.ic_stats_calories       , R.string.ride_calories),
        ACCELERATION_MAX    (R.drawable.stats_ic_max_acceleration, R.string.ride_max_acceleration),
        STOPS               (R.drawable.stats_ic_stops          , R.string.ride_stops),
        MAX_DISTANCE        (R.drawable.stats_ic_distance       , R.string.ride_max_distance);

        public final int iconRes;
        public final int labelRes;

        SummaryItem(int iconRes, int labelRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }

        public static ArrayList<SummaryItem> getItemsForCurrentYon() {
            // Starts from all eight constants and removes some based on two flags of the yon type.
            ArrayList<SummaryItem> items = new ArrayList<SummaryItem>(Arrays.asList(values()));

            // This requires a current user with a yon, because the type is read without any null
            // check.
            YonType yonType = User.getCurrent().getYon().type;

            // When health data is shown, ACCELERATION_MAX is removed; otherwise AVERAGE_PACE and
            // CALORIES are removed. With health data on and events data off, the result is
            // AVERAGE_PACE, SPEED_AVERAGE, SPEED_MAX, CALORIES and STOPS, which is five rows.
            if(yonType.shouldDisplayHealthData()) {
                items.remove(ACCELERATION_MAX);
            } else {
                items.remove(AVERAGE_PACE);
                items.remove(CALORIES);
            }

            // When events data is shown, STOPS is removed; otherwise MAX_HEIGHT and MAX_DISTANCE
            // are removed. Together the two flags leave between four and six rows.
            if(yonType.shouldDisplayEventsData()) {
                items.remove(STOPS);
            } else {
                items.remove(MAX_HEIGHT);
                items.remove(MAX_DISTANCE);
            }

            return items;
        }

        public String getValueFormatted(Context context, Summary summary) {
            // Every current constant has a case, so result is set for each of them; a constant
            // added without a case would return null.
            String result = null;

            switch (this) {
                case MAX_HEIGHT:
                    result = context.getString(R.string.global_value_distance_m, ApplicationHelper.formatFloat(summary.maxHeight));
                    break;
                case CALORIES:
                    result = context.getString(R.string.global_value_calories_kcal, String.valueOf(summary.calories));
                    break;
                case AVERAGE_PACE:
                    result = context.getString(R.string.global_value_average_rate_mink, summary.getAveragePaceTime());
                    break;
                case SPEED_AVERAGE:
                    // String.format without a Locale uses the device's default locale, so 12.345
                    // becomes "12.35" or "12,35" depending on that locale.
                    result = context.getString(R.string.global_value_speed_kmh, String.format("%.2f", summary.averageSpeed));
                    break;
                case ACCELERATION_MAX:
                    result = context.getString(R.string.global_value_acceleration_ms2, String.format("%.2f", summary.maxAcceleration));
                    break;
                case SPEED_MAX:
                    result = context.getString(R.string.global_value_speed_kmh, summary.getMaxSpeedFormatted());
                    break;
                case MAX_DISTANCE:
                    result = context.getString(R.string.global_value_distance_m, ApplicationHelper.formatFloat(summary.maxDistance));
                    break;
                case STOPS:
                    // Stops are shown as a bare count with no unit template.
                    result = String.valueOf(summary.stopAmount);
                    break;
            }

            return result;
        }
    }
}
