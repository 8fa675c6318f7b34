/*
 * Creates or edits a fence using two tabs, one for location and one for notifications. An existing
 * fence arrives in the KEY_FENCE extra; otherwise the screen starts from a blank Fence. The send
 * action copies each tab fragment's input into that single fence, validates it, then creates it or
 * updates it on the server. On success the server's copy is returned as the result and the
 * activity finishes. PlacesApiClient receives the activity's start, stop, save-state and result
 * calls.
 */
package br.com.renretra.yonbike.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.FenceTabsAdapter;
import br.com.renretra.yonbike.fragments.FenceLocationFragment;
import br.com.renretra.yonbike.fragments.FenceNotificationsFragment;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.util.PlacesApiClient;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FenceActivity extends BaseActivity {

    private TabLayout                         mTabLayout;
    private PlacesApiClient                   placesApiClient;
    /**
     * The tab fragments are held weakly, so this activity never keeps a destroyed fragment alive.
     * A cleared reference means that tab's input is skipped when the fence is sent.
     */
    private WeakReference<FenceLocationFragment> locationReference;
    private WeakReference<FenceNotificationsFragment> notificationsReference;
    private ViewPager         viewPager;
    private Fence             fence;

    /**
     * Callers use these request codes with startActivityForResult; a RESULT_OK answer carries the
     * saved fence under KEY_FENCE.
     */
    public static final int    REQUEST_CREATE_FENCE = 666,
                               REQUEST_EDIT_FENCE   = 3215;

    public static final String KEY_FENCE            = "KEY_FENCE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence);

        Bundle extras = getIntent().getExtras();
        // The extra only supplies the fence to show; whether send creates or updates is decided
        // later by isEditing, from fence.remoteId.
        if (extras != null && extras.containsKey(KEY_FENCE)) {
            fence = (Fence) getIntent().getSerializableExtra(KEY_FENCE);
            getSupportActionBar().setTitle(fence.name);
        } else {
            fence = new Fence();
        }

        // Gets the saved state, so the places client can restore itself after the activity is
        // recreated.
        placesApiClient = new PlacesApiClient(this, savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.pager_fence);
        viewPager.setAdapter(new FenceTabsAdapter(getSupportFragmentManager(), this));

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        configTabLayout(mTabLayout);
        mTabLayout.setupWithViewPager(viewPager);

        // Hides any loading state at the end of setup, so the send action is accepted, since
        // onOptionsItemSelected ignores send while loading.
        hideLoading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean stopPropragation;

        // While a request is in flight, send is not handled again, which keeps a fence from being
        // submitted twice.
        if (isLoading()) {
            stopPropragation = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_send) {
            handleSendAction();

            stopPropragation = true;
        } else stopPropragation = super.onOptionsItemSelected(item);

        return stopPropragation;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        placesApiClient.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        placesApiClient.onStart();
    }

    @Override
    protected void onStop() {
        placesApiClient.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        // Every result goes to the places client first, whatever its request code, before the base
        // class sees it.
        placesApiClient.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gets all the necessary information about the Fence and sends it to
     * the server.
     */
    private void handleSendAction() {
        // Both tabs must write into the fence before the checks run. The checks stop at the first
        // failure, in this order: radius, name, alerts. For example, a radius of 5 with an empty
        // name shows the location tab and only the location message.
        setLocationData(fence);
        setNotificationData(fence);

        //Validate that the fence is valid
        if (fence.radiusMeters < 10) {
            viewPager.setCurrentItem(FenceTabsAdapter.POSITION_LOCATION);
            toast(R.string.activity_fence_validate_location);
        } else if (TextUtils.isEmpty(fence.name)) {
            viewPager.setCurrentItem(FenceTabsAdapter.POSITION_NOTIFICATIONS);
            toast(R.string.activity_fence_validate_notifications_name);
        } else if (!fence.alertEnter && !fence.alertExit) {
            viewPager.setCurrentItem(FenceTabsAdapter.POSITION_NOTIFICATIONS);
            toast(R.string.activity_fence_validate_notifications_alert);
        }
        //Update the Fence
        else if (isEditing()) {
            requestUpdateFence();
        }
        //Create a new Fence
        else {
            // New fences are always sent as enabled; an edit keeps whatever enabled value the
            // fence already has.
            fence.enabled = true;
            requestCreateFence(fence);
        }
    }

    /**
     * Request the creation of the given Fence
     *
     * @param fence Fence that is to be created
     */
    private void requestCreateFence(final Fence fence) {
        // The loading state stays on until success finishes the activity or failure hides it,
        // which blocks further sends.
        showLoading();
        YonBikeApplication.getClient().createFence(User.getCurrent().getYon().id,
                                                   fence,
                                                   new Callback<Fence>() {
                                                       @Override
                                                       public void success(
                                                               Fence apiFence,
                                                               Response response) {
                                                           // Returns the fence the server sent back, not the
                                                           // local object, so the caller gets server-assigned
                                                           // fields such as remoteId.
                                                           setResult(RESULT_OK,
                                                                     new Intent()
                                                                             .putExtra(KEY_FENCE,
                                                                                       apiFence));
                                                           finish();
                                                       }

                                                       @Override
                                                       public void failure(RetrofitError error) {
                                                           hideLoading();

                                                           tryAgain(error,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            // Retrying resends the same fence object, including
                                                                            // any fields already set on it.
                                                                            requestCreateFence(
                                                                                    fence);
                                                                        }
                                                                    });
                                                       }
                                                   });
    }

    /**
     * Requests that the current Fence's data to be updated
     */
    private void requestUpdateFence() {
        // Updates the fence by its remoteId; a retry calls this method again and reads the fence
        // field as it is at that moment.
        showLoading();
        YonBikeApplication.getClient()
                          .updateFence(User.getCurrent().getYon().id,
                                       fence.remoteId,
                                       fence,
                                       new Callback<Fence>() {
                                           @Override
                                           public void success(
                                                   Fence apiFence,
                                                   Response response) {
                                               setResult(RESULT_OK,
                                                         new Intent()
                                                                 .putExtra(KEY_FENCE, apiFence));
                                               finish();
                                           }

                                           @Override
                                           public void failure(RetrofitError error) {
                                               hideLoading();

                                               tryAgain(error,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                requestUpdateFence();
                                                            }
                                                        });
                                           }
                                       });
    }

    private void setLocationData(Fence fence) {
        // Does nothing if the location fragment never registered or has been collected.
        if (locationReference != null && locationReference.get() != null) {
            locationReference.get().setDataForFence(fence);
        }
    }

    private void setNotificationData(Fence fence) {
        if (notificationsReference != null && notificationsReference.get() != null) {
            notificationsReference.get().setDataForFence(fence);
        }
    }

    public void setLocationFragment(FenceLocationFragment fenceLocationFragment) {
        this.locationReference = new WeakReference<>(fenceLocationFragment);
    }

    public void setNotificationsFragment(FenceNotificationsFragment fenceNotificationsFragment) {
        this.notificationsReference = new WeakReference<>(fenceNotificationsFragment);
    }

    public boolean isEditing() {
        // A remoteId above 0 means the fence already exists on the server; 0 or below means send
        // will create it.
        return fence != null && fence.remoteId > 0;
    }

    public Fence getFence() {
        return fence;
    }

    public PlacesApiClient getPlacesApiClient() {
        return placesApiClient;
    }
}
