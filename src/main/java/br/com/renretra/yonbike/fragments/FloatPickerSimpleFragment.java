/*
 * A dialog for picking a whole number from one wheel up to a given maximum, reported as a float.
 * The arguments from newInstance carry the maximum, title resource and starting value into
 * onCreate. onCreateDialog builds the view, and OK passes the wheel value to the listener set with
 * setListener.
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

public class FloatPickerSimpleFragment extends DialogFragment
{
    private static final String TITLE_KEY = "title";
    private static final String MAX_VALUE_KEY = "max_value";
    private static final String SELECTED_VALUE_KEY = "selected_value";
    private int maxValue;
    private float selectedValue;
    private int title;
    private NumberPicker intPicker;
    /**
     * Held only in this field; without it, OK just closes the dialog.
     */
    private FloatPickerListener listener;

    public interface FloatPickerListener
    {
        void onFloatPicked( float value );
    }

    static FloatPickerSimpleFragment newInstance( int maxValue, int titleRes, float selectdValue )
    {
        FloatPickerSimpleFragment f = new FloatPickerSimpleFragment();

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
        // Gives whole values only, widened to float, so 4 becomes 4.0.
        return intPicker.getValue();
    }

    /**
     * Called from onCreateDialog, not by the fragment lifecycle; it binds intPicker, which
     * getvalue reads.
     */
    public View onCreateView()
    {
        View v = View.inflate( getActivity(), R.layout.fragment_simple_float_picker, null );
        intPicker = ( NumberPicker ) v.findViewById( R.id.picker_int );
        intPicker.setMaxValue( maxValue );
        // The fraction is truncated, so a starting value of 2.7 shows 2; a zero or negative value
        // leaves the wheel where it starts.
        if ( selectedValue > 0 )
        {
            int intValue = (int) selectedValue;
            intPicker.setValue( intValue );
        }
        return v;
    }
}
