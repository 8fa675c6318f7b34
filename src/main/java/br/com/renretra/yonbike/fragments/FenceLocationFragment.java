/*
 * Lets the user place a circular fence on a map and hands its center and radius to the hosting
 * FenceActivity, which this fragment registers itself with. When a fence is being created, the
 * camera starts on the current yon and the fence circle follows the camera target. Its radius
 * comes from the visible map extent, scaled by the seek bar. When a fence is being edited, the
 * stored fence is drawn and framed together with the yon's marker or tower circle, until the edit
 * action switches to the same camera-following behavior. The yon marker is placed at once when its
 * location is accurate, otherwise after a cell-tower geolocation request, and setDataForFence
 * copies the drawn circle into a Fence.
 */
package br.com.renretra.yonbike.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.activities.FenceActivity;
import br.com.renretra.yonbike.api.GeolocationRequestBody;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.model.GeolocationResponse;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.util.ApplicationHelper;
import br.com.renretra.yonbike.util.FragmentCallback;
import br.com.renretra.yonbike.util.PlaceSuggestionsController;
import br.com.renretra.yonbike.util.PlacesApiClient;
import br.com.renretra.yonbike.util.YonMarkerManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FenceLocationFragment extends BaseMapFragment implements GoogleMap.OnCameraChangeListener,
SeekBar.OnSeekBarChangeListener, PlaceSuggestionsController.PlaceSuggestionsInterface, YonMarkerManager.ManagerInterface
{
    /**
     * Seek bar progress used when creating a fence and on entering edit mode; onProgressChanged
     * turns it into a scale of (45 + 10) / 100 = 0.55.
     */
    private static final int DEFAULT_SEEK_SCALE = 45;

    /**
     * Send item from the edit menu; hidden while this fragment is started and shown again on stop,
     * until setupEditMode shows it and drops the reference so those toggles stop.
     */
    private MenuItem sendAction;
    
    /**
     * Created by insertYonMarker and reset to null when the tower lookup fails, so the next
     * onMapSetUpCompleted tries again.
     */
    private YonMarkerManager yonMarkerManager;
    private PlaceSuggestionsController placeAutocompleteController;
    
    /**
     * Outer circle with radius scale * rawRadius; it stays null until the first insertFenceArea,
     * and onMapSetUpCompleted and onCameraChange test it to choose between inserting and updating.
     */
    private Circle fenceArea;
    /**
     * Small filled dot at the fence center whose radius is one hundredth of rawRadius.
     */
    private Circle fenceCenter;
    private SeekBar seekBar;
    /**
     * Multiplier from the seek bar, (progress + 10) / 100, so progress 0 still gives 0.1.
     */
    private float scale;

    /**
     * Set on the first measurement and never recomputed, so the axis chosen for the radius stays
     * fixed after that; null means nothing has been measured yet.
     */
    private Boolean horizontalWiderThenVertical = null;
    /**
     * Set once the edit action is taken; it keeps the menu from being inflated again and stops the
     * tower lookup from reframing the camera.
     */
    private boolean leftViewMode = false;
    private View infoView;

    /**
     * Unscaled radius: half the measured visible extent while the fence follows the camera, or the
     * stored fence radius in view mode.
     */
    private float rawRadius;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The edit and send menu is offered only when an existing fence is being edited.
        setHasOptionsMenu( getFenceActivity().isEditing() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_fence_location, container, false );

        AutoCompleteTextView autocomplete = (AutoCompleteTextView) view.findViewById( R.id.autocomplete_location );
        placeAutocompleteController = new PlaceSuggestionsController( autocomplete, this );
        
        seekBar = (SeekBar) view.findViewById( R.id.seek_fence_location_fragment );
        seekBar.setOnSeekBarChangeListener( this );
        
        infoView = view.findViewById( R.id.info_container );

        // When editing, the info box and the seek bar stay hidden until setupEditMode shows the
        // seek bar. When creating, the default progress is set here, which fires onProgressChanged
        // and sets scale before any circle exists.
        if ( getFenceActivity().isEditing() )
        {
            infoView.setVisibility( View.GONE );
            seekBar.setVisibility( View.GONE );
        }
        else
        {
            seekBar.setProgress( DEFAULT_SEEK_SCALE );
            view.findViewById( R.id.close_fence_location_seekbar_info ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    infoView.setVisibility( View.GONE );
                }
            } );
        }

        return view;
    }
    

    @Override
    public void onStart()
    {
        super.onStart();

        if ( sendAction != null )
        {
            sendAction.setVisible( false );
        }
    }

    @Override
    public void onStop()
    {
        if ( sendAction != null )
        {
            sendAction.setVisible( true );
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        
        getFenceActivity().setLocationFragment( this );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        // Once edit mode has been entered, the edit and send actions are not inflated again.
        if ( !leftViewMode )
        {
            inflater.inflate( R.menu.edit, menu );

            sendAction = menu.findItem( R.id.action_send );
            sendAction.setVisible( false );
        }

        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        // Edit taps are ignored while the activity reports loading, and unhandled items go to
        // super.
        if ( !getBaseActivity().isLoading() )
        {
            switch( item.getItemId() )
            {
                case R.id.action_edit :
                {
                    setupEditMode( item );
                    handled = true;
                    break;
                }
            }
        }

        if ( !handled )
        {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    @Override
    public int[] getMapPaddings()
    {
        // Only the fourth entry is nonzero, reserving the space given by fence_map_bottom_padding.
        return new int[] {0, 0, 0, (int)getResources().getDimension( R.dimen.fence_map_bottom_padding )}; 
    }

    @Override
    public void onMapSetUpCompleted()
    {
        // These null checks keep repeated setup calls from adding a second marker manager or
        // fence; the manager is created again only after a failed tower lookup has cleared it.
        if ( yonMarkerManager == null )
        {
            insertYonMarker();
        }
        
        if ( fenceArea == null )
        {
            if ( getFenceActivity().isEditing() )
            {
                setupViewMode();
            }
            else
            {
                // Creating a fence: the camera starts at zoom 14 on the yon, and the fence appears
                // on the first camera change reported to this listener.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom( User.getCurrent().getYon().getLatLng(), 14f );
                getMap().moveCamera( update );
                getMap().setOnCameraChangeListener( this );
            }
        }
    }

    private void setupViewMode()
    {
        Fence fence = getFenceActivity().getFence();
        
        // The progress is set while fenceArea is still null, so onProgressChanged only updates
        // scale; the circle drawn next is that scale times the stored radius.
        seekBar.setProgress( seekBar.getMax() );
        rawRadius = (float) fence.radiusMeters;
        insertFenceArea( fence.getLatLng() );
        
        final CameraUpdate update = buildCenterCameraUpdate();
        try
        {
            getMap().moveCamera( update );
        }
        catch ( IllegalStateException e )
        {
            e.printStackTrace();

            // Map not laid out yet: retry once the camera reports its first change
            getMap().setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener()
            {
                @Override
                public void onCameraChange( CameraPosition cameraPosition )
                {
                    // The listener removes itself before moving, so the camera change this move
                    // causes does not run it again.
                    getMap().setOnCameraChangeListener( null );
                    getMap().moveCamera( update );
                }
            } );
        }
    }

    /**
     * Frames the fence circle alone, or its union with the yon's position. That position is the
     * tower circle's bounds when one exists, otherwise the marker point. The result is padded by
     * fence_area_margin pixels.
     */
    private CameraUpdate buildCenterCameraUpdate()
    {
        LatLngBounds bounds = ApplicationHelper.getCircleBounds( fenceArea.getCenter(), fenceArea.getRadius() );

        if ( yonMarkerManager != null && yonMarkerManager.getMarker() != null )
        {
            // Seeded with the fence corners first, because the bounds variable is reused below for
            // the tower circle.
            LatLngBounds.Builder builder = LatLngBounds.builder()
                    .include( bounds.northeast ).include( bounds.southwest );

            Circle towerCircle = yonMarkerManager.getTowerCircle();
            if ( towerCircle == null )
            {
                builder.include( yonMarkerManager.getMarker().getPosition() );
            }
            else
            {
                bounds = ApplicationHelper.getCircleBounds( towerCircle.getCenter(), towerCircle.getRadius() );
                builder.include( bounds.northeast ).include( bounds.southwest );
            }
            
            bounds = builder.build();
        }
        
        return CameraUpdateFactory.newLatLngBounds( bounds,
                getResources().getDimensionPixelSize( R.dimen.fence_area_margin ) );
    }

    private void setupEditMode( MenuItem editAction )
    {
        // leftViewMode stops later menu inflation from bringing back the edit action. Send is
        // shown and then forgotten, so onStart and onStop leave it visible.
        leftViewMode = true;
        editAction.setVisible( false );

        sendAction.setVisible( true );

        sendAction = null;

        seekBar.setProgress( DEFAULT_SEEK_SCALE );
        seekBar.setVisibility( View.VISIBLE );

        // Called directly, so the fence jumps to the current camera target with a radius measured
        // from the current view, replacing the stored center and radius before later moves are
        // followed.
        onCameraChange( getMap().getCameraPosition() );
        getMap().setOnCameraChangeListener( this );
    }

    @Override
    public void onCameraChange( CameraPosition cameraPosition )
    {
        // Example: a visible extent measuring 2000 gives rawRadius 1000, an area radius of 550 at
        // the default scale of 0.55, and a center dot of 10.
        rawRadius = getCurrentDiameterMeters() / 2f;

        if ( fenceArea == null )
        {
            insertFenceArea( cameraPosition.target );
        }
        else
        {
            updateFenceArea( cameraPosition.target );
        }
    }

    /**
     * Uses whichever axis was shorter at the first measurement: the vertical distance when the
     * horizontal was wider, otherwise the horizontal distance.
     */
    private float getCurrentDiameterMeters()
    {
        LatLngBounds mapBounds = getMapBounds();
        return mapHorizontalAreaWiderThanVertical( mapBounds ) ? getVerticalDistance( mapBounds )
                : getHorizontalDistance( mapBounds );
    }

    private boolean mapHorizontalAreaWiderThanVertical( LatLngBounds mapBounds )
    {
        if ( horizontalWiderThenVertical == null )
        {
            horizontalWiderThenVertical = getHorizontalDistance( mapBounds ) > getVerticalDistance( mapBounds );
        }

        return horizontalWiderThenVertical;
    }

    private float getHorizontalDistance( LatLngBounds mapBounds )
    {
        // Measured along the equator between the two longitudes and cut to 90%, so it reflects the
        // longitude span, not the ground width at the map's latitude.
        return distanceBetween( new LatLng( 0, mapBounds.northeast.longitude ),
                new LatLng( 0, mapBounds.southwest.longitude ) ) * 0.9f;
    }

    private float getVerticalDistance( LatLngBounds mapBounds )
    {
        // Measured along the zero meridian between the two latitudes.
        return distanceBetween( new LatLng( mapBounds.northeast.latitude, 0 ),
                new LatLng( mapBounds.southwest.latitude, 0 ) );
    }

    private void insertFenceArea( LatLng target )
    {
        Yon yon = User.getCurrent().getYon();
        int yonColor = yon.getColor( getActivity() );
        int fillColor = yon.getFillColor( getActivity() );
        
        float width = getResources().getDimension( R.dimen.circle_stroke_width );
        // The outer circle is the fence itself, stroked and filled with the yon's colors. The
        // second circle keeps the default stroke width and is filled solid in the yon color to
        // mark the center.
        CircleOptions circleOptions = new CircleOptions().center( target ).radius( getAreaRadius() )
                .strokeColor( yonColor ).fillColor( fillColor ).strokeWidth( width );
        fenceArea = getMap().addCircle( circleOptions );
        
        circleOptions = new CircleOptions().center( target ).radius( getCenterRadius() )
                .strokeColor( yonColor ).fillColor( yonColor );
        fenceCenter = getMap().addCircle( circleOptions );
    }

    /**
     * Moves both circles and sets their radii again, since rawRadius changes with each camera
     * move.
     */
    private void updateFenceArea( LatLng target )
    {
        fenceCenter.setCenter( target );
        fenceCenter.setRadius( getCenterRadius() );

        fenceArea.setCenter( target );
        fenceArea.setRadius( getAreaRadius() );
    }
    
    private float getCenterRadius()
    {
        return rawRadius * 0.01f;
    }
    
    private float getAreaRadius()
    {
        return scale * rawRadius;
    }
    

    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        // Only the outer circle is resized, because the center dot depends on rawRadius alone. For
        // example, progress 90 gives (90 + 10) / 100 = 1.0.
        scale = ( progress + 10f ) / 100f;
        
        if ( fenceArea != null )
        {
            fenceArea.setRadius( getAreaRadius() );
        }
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
    }
    
    /**
     * Does nothing until a fence circle exists; otherwise it copies the circle's center and drawn
     * radius, which already includes the scale.
     */
    public void setDataForFence( Fence fence )
    {
        if ( fenceArea != null )
        {
            fence.latitude = fenceArea.getCenter().latitude;
            fence.longitude = fenceArea.getCenter().longitude;

            fence.radiusMeters = fenceArea.getRadius();
        }
    }

    private FenceActivity getFenceActivity()
    {
        return ( FenceActivity ) getActivity();
    }

    private LatLngBounds getMapBounds()
    {
        // Null before the map is available.
        return getMap() == null ? null : getMap().getProjection().getVisibleRegion().latLngBounds;
    }

    private void insertYonMarker()
    {
        yonMarkerManager = new YonMarkerManager( this );

        Yon yon = User.getCurrent().getYon();
        // An accurate location is plotted at once; otherwise the marker waits for the tower
        // geolocation request.
        if ( yon.hasAccurateLocation() )
        {
            yonMarkerManager.updateMarker( yon, yon.buildMarkerIconBitmapDescriptor( getActivity() ) , null );
        }
        else
        {
            requestYonTowerLocation();
        }
    }

    private void requestYonTowerLocation()
    {
        final Yon yon = User.getCurrent().getYon();

        // The server API key and a request body built from the yon go to the maps client's GSM
        // geolocation call, with callbacks routed through a FragmentCallback bound to this
        // fragment.
        String apiKey = getString( R.string.api_key_server );
        GeolocationRequestBody requestBody = new GeolocationRequestBody( yon );

        YonBikeApplication.getMapsClient().getGSMLocation( apiKey, requestBody, new FragmentCallback<GeolocationResponse>( this )
        {
            @Override
            public void onRequestSuccess( GeolocationResponse geolocationResponse, Response response )
            {
                yonMarkerManager.updateMarker( yon , yon.buildMarkerIconBitmapDescriptor( getActivity() ), geolocationResponse );
                // Reframes the camera so both the fence and the newly placed marker or tower
                // circle are in view, unless the user is editing a stored fence, which follows the
                // camera.
                if ( !leftViewMode ) getMap().animateCamera( buildCenterCameraUpdate() );
            }

            @Override
            public void onRequestFailure( RetrofitError error )
            {
                toast( getString( R.string.activity_yons_map_error_yon_location, yon.name ) );
                // Cleared so the next onMapSetUpCompleted creates a new manager and repeats the
                // lookup.
                yonMarkerManager = null;
            }
        } );
    }

    @Override
    public PlacesApiClient getPlacesApiClient()
    {
        // Null while the fragment is detached from the activity.
        return getFenceActivity() == null ? null : getFenceActivity().getPlacesApiClient();
    }

    @Override
    public LatLngBounds getSuggestionsBounds()
    {
        return getMapBounds();
    }

    @Override
    public Context getContext()
    {
        return getActivity();
    }

    @Override
    public void onPlaceSelected( LatLng placeLatLng )
    {
        // Zoom 14 matches the starting view; when this fragment is the camera listener, the fence
        // follows the camera to the chosen place.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom( placeLatLng, 14f );
        getMap().animateCamera( update );
    }
}
