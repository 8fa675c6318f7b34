/*
 * A form for a fence's name, secondary email and four alert switches, which also shows the current
 * user's email in its own field. Once the activity exists, the fragment registers itself with
 * FenceActivity and, when editing, fills the form from the stored fence; setDataForFence copies
 * the form back into a Fence.
 */
package br.com.renretra.yonbike.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.activities.FenceActivity;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.model.User;

public class FenceNotificationsFragment extends BaseFragment
{
    /**
     * Bound in onCreateView and read back by setDataForFence.
     */
    SwitchCompat alertByEmail;
    SwitchCompat alertByPush;
    SwitchCompat alertEnter;
    SwitchCompat alertExit;
    EditText fieldSecondaryEmail;
    EditText fieldName;
    
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_fence_notifications, container, false );
        
        alertByEmail = (SwitchCompat) view.findViewById( R.id.switch_alert_by_email );
        alertByPush = (SwitchCompat) view.findViewById( R.id.switch_alert_by_push );
        alertEnter = (SwitchCompat) view.findViewById( R.id.switch_alert_enter );
        alertExit = (SwitchCompat) view.findViewById( R.id.switch_alert_exit );
        
        fieldSecondaryEmail = (EditText) view.findViewById( R.id.field_secondary_email );
        fieldName = (EditText) view.findViewById( R.id.field_name );
        EditText fieldPrimaryEmail = (EditText) view.findViewById( R.id.field_primary_email );
        // Shown for reference only; setDataForFence never reads this field, so edits to it are not
        // stored.
        fieldPrimaryEmail.setText( User.getCurrent().email );
        
        return view;
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        getFenceActivity().setNotificationsFragment( this );

        // Runs after onCreateView, so the views are already bound; when a fence is being created,
        // the layout's defaults are kept.
        if ( getFenceActivity().isEditing() )
        {
            Fence fence = getFenceActivity().getFence();

            alertByEmail.setChecked( fence.alertByEmail );
            alertByPush.setChecked( fence.alertByPush );
            alertEnter.setChecked( fence.alertEnter );
            alertExit.setChecked( fence.alertExit );
            fieldSecondaryEmail.setText( fence.secondaryEmail );
            fieldName.setText( fence.name );
        }
    }

    /**
     * Needs onCreateView to have run, since it reads the views directly; the fence's primary email
     * is left unchanged.
     */
    public void setDataForFence( Fence fence )
    {
        fence.name = fieldName.getText().toString();
        fence.secondaryEmail = fieldSecondaryEmail.getText().toString();

        fence.alertByEmail = alertByEmail.isChecked();
        fence.alertByPush = alertByPush.isChecked();
        fence.alertEnter = alertEnter.isChecked();
        fence.alertExit = alertExit.isChecked();
    }

    private FenceActivity getFenceActivity()
    {
        return ( FenceActivity ) getActivity();
    }
}
