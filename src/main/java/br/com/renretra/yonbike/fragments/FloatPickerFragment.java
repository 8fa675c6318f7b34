/*
 * A dialog for picking a number with two decimal places, using an integer wheel up to a maximum
 * and a hundredths wheel from 0 to 99. newInstance stores the maximum, the title resource and the
 * starting value as arguments, and onCreate reads them back. onCreateDialog builds the picker
 * view; OK reports the combined value to the listener set with setListener, while Cancel just
 * closes the dialog.
 */
package br.com.renretra.yonbike.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import br.com.renretra.yonbike.R;

import net.simonvt.numberpicker.NumberPicker;

public class FloatPickerFragment extends DialogFragment
{
    private static final String TITLE_KEY = "title";
    private static final String MAX_VALUE_KEY = "max_value";
    private static final String SELECTED_VALUE_KEY = "selected_value";
    private int maxValue;
    private float selectedValue;
    private int title;
    private NumberPicker intPicker;
    private NumberPicker floatPicker;
    /**
     * Held only in this field, not in the arguments, so it must be set on each instance; without
     * it, OK only closes the dialog.
     */
    private FloatPickerListener listener;

    public interface FloatPickerListener
    {
        void onFloatPicked( float value );
    }

    /**
     * The arguments keep these values with the fragment when the framework recreates it.
     */
    static FloatPickerFragment newInstance( int maxValue, int titleRes, float selectdValue )
    {
        FloatPickerFragment f = new FloatPickerFragment();

        Bundle args = new Bundle();
        args.putInt( MAX_VALUE_KEY, maxValue );
        args.putInt( TITLE_KEY, titleRes );
        args.putFloat( SELECTED_VALUE_KEY, selectdValue );
        f.setArguments( args );

        return f;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        maxValue = getArguments().getInt( MAX_VALUE_KEY );
        selectedValue = getArguments().getFloat( SELECTED_VALUE_KEY );
        title = getArguments().getInt( TITLE_KEY );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
        dialog.setTitle( title );
        dialog.setPositiveButton( R.string.global_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                if ( listener != null )
                    listener.onFloatPicked( getvalue() );
            }
        } );
        dialog.setNegativeButton( R.string.global_cancel, null );
        dialog.setView( onCreateView() );
        return dialog.create();
    }

    public void setListener( FloatPickerListener listener )
    {
        this.listener = listener;
    }

    private float getvalue()
    {
        // Example: wheels at 3 and 7 give 3 + 7 / 100 = 3.07.
        return intPicker.getValue() + ( floatPicker.getValue() ) / 100f;
    }

    /**
     * This is not the lifecycle onCreateView overload. It builds the dialog's content, is called
     * from onCreateDialog, and binds the pickers that getvalue reads.
     */
    public View onCreateView()
    {
        View v = View.inflate( getActivity(), R.layout.fragment_float_picker, null );
        intPicker = ( NumberPicker ) v.findViewById( R.id.picker_int );
        intPicker.setMaxValue( maxValue );

        floatPicker = ( NumberPicker ) v.findViewById( R.id.picker_decimal );
        floatPicker.setMaxValue( 99 );
        // A zero or negative starting value leaves both wheels where the picker starts them.
        if ( selectedValue > 0 )
        {
            int intValue = (int) selectedValue;
            // Rounded to the hundredth, since 1.68f - 1 is a little under 0.68. For example, 2.5
            // gives 2 and 50.
            int floatValue = Math.round( ( selectedValue - intValue ) * 100 );
            intPicker.setValue( intValue );
            floatPicker.setValue( floatValue );
        }
        return v;
    }
}
