package br.com.renretra.yonbike.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import br.com.renretra.yonbike.R;

/**
 * Dialog com opção de alterar uma frequência (horas, minutos e segundos)
 */
public class FrequencyChooserDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /** Tipo utilizado para alterar frequência de horas e minutos */
    public static final int FREQUENCY_IN_MINUTES = 1;

    /** Tipo utilizado para alterar frequência de horas, minutos e segundos */
    public static final int FREQUENCY_IN_SECONDS = 0;

    /**
     * Defaults to 0, which is FREQUENCY_IN_SECONDS, so the seconds picker shows unless setType
     * says otherwise.
     */
    private int type;
    private int valueSeconds;
    ChooserListener listener;

    //Views
    View contentView;
    NumberPicker hoursPicker;
    NumberPicker minutesPicker;
    NumberPicker secondsPicker;
    TextView hoursMinutesSeparator;
    TextView minutesSecondsSeparator;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.ok, this)
               .setNegativeButton(R.string.frequency_chooser_dialog_cancel_button, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
        );

        View view = View.inflate(getActivity(), R.layout.dialog_frequency_chooser, null);
        // Binds the pickers and runs setupViews, so setValueSeconds and setType must be called
        // before the dialog is created. setValueSeconds does not touch pickers that are already
        // bound.
        setView(view);
        builder.setView(view);
        // Recreated by the system (after a rotation) it has lost its listener, type and value, so
        // it closes instead of dropping the choice; the settings screen loads its values again.
        if (listener == null) dismiss();

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reaches this method; the negative button has its own listener.
        // Pickers are null only if no view was bound, and then the listener gets cancel() instead
        // of a value.
        if(hoursPicker != null && minutesPicker != null && secondsPicker != null) {
            int hour = hoursPicker.getValue();
            int min = minutesPicker.getValue();
            int sec = secondsPicker.getValue();
            // In minutes mode the seconds picker was reset to 0, so seconds always arrive as 0.
            if(listener != null) listener.didSelectInterval(hour, min, sec);
        }else {
            if(listener != null) listener.cancel();
        }
    }

    /** set o tipo de seletor (minutos ou segundos) */
    public void setType(int type) {
        this.type = type;
        // If the view is not bound yet, setupViews applies the type later. This branch only hides
        // the seconds picker.
        if (secondsPicker != null && type == FREQUENCY_IN_MINUTES){
            secondsPicker.setVisibility(View.GONE);
            minutesSecondsSeparator.setVisibility(View.GONE);
            secondsPicker.setValue(0);
        }
    }

    /** o valor em segundos para conversão em horas, minutos e segundos */
    public void setValueSeconds(int valueSeconds) {
        this.valueSeconds = valueSeconds;
    }

    /** Seta um listener */
    public void setListener(ChooserListener listener) {
        this.listener = listener;
    }

    /** Seta a view de exibição */
    public void setView(View v) {
        if(v != null) {
            this.contentView = v;
            this.hoursPicker    = (NumberPicker) contentView.findViewById(R.id.hours_picker);
            this.minutesPicker  = (NumberPicker) contentView.findViewById(R.id.minutes_picker);
            this.secondsPicker  = (NumberPicker) contentView.findViewById(R.id.seconds_picker);
            this.hoursMinutesSeparator   = (TextView) contentView.findViewById(R.id.hours_minutes_separator);
            this.minutesSecondsSeparator = (TextView) contentView.findViewById(R.id.minutes_seconds_separator);
            setupViews();
        }
    }

    /** Configura as views desse DialogFragment */
    public void setupViews() {
        // Ranges are set before the values below so each setValue lands inside the picker's range.
        hoursPicker.setMaxValue(23);
        minutesPicker.setMaxValue(59);
        secondsPicker.setMaxValue(59);

        //Converte o valor em segundos para Horas, minutos e segundos
        int sec = this.valueSeconds % 60;
        // Example: 3725 s gives sec = 5, min = (3720 / 60) % 60 = 2, hour = (3725 - 125) / 3600 =
        // 1.
        int min = ((this.valueSeconds - sec) / 60) % 60;
        int hour = (this.valueSeconds - (min * 60 + sec)) / 3600;

        secondsPicker.setValue(sec);
        minutesPicker.setValue(min);
        hoursPicker.setValue(hour);

        if (type == FREQUENCY_IN_MINUTES) {
            secondsPicker.setVisibility(View.GONE);
            minutesSecondsSeparator.setVisibility(View.GONE);
            secondsPicker.setValue(0);
        }
    }


    /**
     * Dialog listener
     */
    public interface ChooserListener {
        void didSelectInterval(int hours, int minutes, int seconds);
        void cancel();
    }

}
