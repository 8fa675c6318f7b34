/*
 * Lists the current user's fences and manages them. The fragment is its own Retrofit callback for
 * the list request, and success also serves as the local redraw after a create, update, toggle or
 * delete. fencesArray holds the shown list, and each change is made to it before success redraws
 * it. Tapping a fence opens FenceActivity to edit it, the add action opens it to create one, and a
 * long press offers enable or disable and delete. The add action is hidden once MAX_FENCES is
 * reached.
 */
package br.com.renretra.yonbike.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.adapters.FencesAdapter;
import br.com.renretra.yonbike.api.MultipleAttemptsRequest;
import br.com.renretra.yonbike.fragments.BaseFragment;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.model.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FencesListFragment extends BaseFragment implements Callback<ArrayList<Fence>>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TextView           emptyView;
    private ListView           fencesList;
    private ArrayList<Fence>   fencesArray;
    private MenuItem           addAction;

    public static final String KEY_FENCES_LIST = "key_fences_list";
    /**
     * The add action shows only while fewer than this many fences exist; at exactly 10 it is
     * hidden.
     */
    public static final int    MAX_FENCES      = 10;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fences_list, container, false);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        fencesList = (ListView) view.findViewById(R.id.list_fences);
        fencesList.setOnItemClickListener(this);
        fencesList.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tries the in-memory list first, kept when only the view is recreated, then the saved
        // state, then the server. An empty in-memory list still triggers a new fetch.
        if (fencesArray != null && !fencesArray.isEmpty()) {
            success(fencesArray, null);
        } else if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_FENCES_LIST) != null) {
            success((ArrayList<Fence>) savedInstanceState.getSerializable(KEY_FENCES_LIST), null);
        } else {
            requestFencesList();
        }
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {

        inflater.inflate(R.menu.add, menu);
        addAction = menu.findItem(R.id.action_add);
        super.onCreateOptionsMenu(menu, inflater);
        updateAddActionVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled, so the add case returns true without setting it again.
        boolean stopPropagation = true;

        if (isLoading()) {
            stopPropagation = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.action_add:
                    startActivityForResult(new Intent(getActivity(), FenceActivity.class),
                                           FenceActivity.REQUEST_CREATE_FENCE);
                    break;
                default:
                    stopPropagation = super.onOptionsItemSelected(item);
            }
        }
        return stopPropagation;
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results change the list; a cancelled FenceActivity leaves it as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FenceActivity.REQUEST_CREATE_FENCE) {
                handleFenceCreated(data);
            } else if (requestCode == FenceActivity.REQUEST_EDIT_FENCE) {
                handleFenceUpdated(data);
            }
        }
    }

    @Override
    public void success(ArrayList<Fence> fences, Response response) {
        // Stores the list before drawing, so later creates, updates and deletes change the list
        // that is shown. A null or empty list clears the adapter and shows the empty view.
        fencesArray = fences;

        hideLoading();

        if (fences == null || fences.isEmpty()) {
            fencesList.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // A new adapter is built on every call, so each local change redraws the whole list.
            fencesList.setAdapter(new FencesAdapter(getActivity(), fences));
            emptyView.setVisibility(View.GONE);
        }

        updateAddActionVisibility();
    }

    @Override
    public void failure(RetrofitError error) {
        hideLoading();
        tryAgain(error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                requestFencesList();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list even when it is null; onActivityCreated checks for null before using the
        // saved value.
        outState.putSerializable(KEY_FENCES_LIST, fencesArray);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id) {
        // Reads the fence from the adapter at the tapped position and opens it for editing with
        // REQUEST_EDIT_FENCE.
        final Fence fence = ((FencesAdapter) fencesList.getAdapter()).getItem(position);
        Intent intent = new Intent(getActivity(), FenceActivity.class).putExtra(FenceActivity.KEY_FENCE, fence);
        startActivityForResult(intent, FenceActivity.REQUEST_EDIT_FENCE);
    }

    @Override
    public boolean onItemLongClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id) {

        final Fence fence = ((FencesAdapter) fencesList.getAdapter()).getItem(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.global_options);
        // The dialog's index order must match the switch below: 0 is enable or disable, labelled
        // by the fence's current state, and 1 is delete.
        String[] items = {
                getString(fence.enabled ? R.string.fragment_fences_list_option_disable
                                        : R.string.fragment_fences_list_option_enable),
                getString(R.string.fragment_fences_list_option_delete),
        };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                switch (which) {
                    case 0:
                        toggleFenceStatus(fence);
                        break;
                    case 1:
                        confirmDeleteFence(fence);
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.global_cancel, null);
        builder.show();
        return true;
    }

    private void requestFencesList() {
        showLoading();
        YonBikeApplication.getClient().getFences(User.getCurrent().getYon().id, this);
    }

    private void handleFenceCreated(Intent data) {
        Fence fence = (Fence) data.getSerializableExtra(FenceActivity.KEY_FENCE);
        // With no adapter, as after an empty load, a new list is started. Otherwise the new fence
        // is inserted at position 0, so it shows first.
        if (fencesList.getAdapter() == null) {
            fencesArray = new ArrayList<>();
            fencesArray.add(fence);
            success(fencesArray, null);
        } else {
            fencesArray.add(0, fence);
            success(fencesArray, null);
        }

        dialog(R.string.fragment_fences_list_label,
               R.string.fragment_fences_create_success,
               null,
               R.string.global_ok);
    }

    private void handleFenceUpdated(Intent data) {
        //Get fence
        Fence fence = (Fence) data.getSerializableExtra(FenceActivity.KEY_FENCE);
        // Replaces the edited fence in place, so it keeps its position in the list.
        updateFencesList(fence);

        //Show success message
        dialog(R.string.fragment_fences_list_label,
               R.string.fragment_fences_update_success,
               null,
               R.string.global_ok);
    }

    private void toggleFenceStatus(final Fence fence) {
        showLoading();
        // Flips the flag before the request, so the request body carries the new state.
        fence.enabled = !fence.enabled;

        new MultipleAttemptsRequest<Fence>() {
            @Override
            public void performRequest(Callback<Fence> multipleAttemptCallback) {
                // Sends the whole fence, with its flipped flag, as an update to its remoteId.
                YonBikeApplication.getClient()
                                  .updateFence(User.getCurrent().getYon().id,
                                               fence.remoteId,
                                               fence,
                                               multipleAttemptCallback);
            }

            @Override
            public void onSuccess(
                    Fence apiFence,
                    Response response) {
                hideLoading();
                // The server's copy replaces the local entry through updateFencesList.
                updateFencesList(apiFence);
            }

            @Override
            public void onFailure(RetrofitError error) {
                hideLoading();
                //Restore the local status so a retry toggles it again
                fence.enabled = !fence.enabled;
                tryAgain(error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        toggleFenceStatus(fence);
                    }
                });
            }
        }.start();
    }

    private void confirmDeleteFence(final Fence fence) {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        requestDeleteFence(fence);
                    }
                };
        // The confirmation message includes the fence's name; only the yes button sends the delete
        // request.
        dialog(R.string.fragment_fences_list_delete_title,
               getString(R.string.fragment_fences_list_delete_message, fence.name),
               listener,
               R.string.global_yes,
               R.string.global_no);
    }

    private void requestDeleteFence(final Fence fence) {
        showLoading();
        YonBikeApplication.getClient()
                          .deleteFence(User.getCurrent().getYon().id, fence.remoteId, new Callback<Response>() {
                              @Override
                              public void success(
                                      Response deleteResponse,
                                      Response response) {
                                  // Removes the fence from the list by Fence equality. success
                                  // then hides the loading state and redraws the list.
                                  fencesArray.remove(fence);
                                  FencesListFragment.this.success(fencesArray, null);
                              }

                              @Override
                              public void failure(RetrofitError error) {
                                  hideLoading();

                                  tryAgain(error, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(
                                              DialogInterface dialog,
                                              int which) {
                                          requestDeleteFence(fence);
                                      }
                                  });
                              }
                          });
    }

    private void updateFencesList(Fence fence) {
        // Precondition: the fence must already be in fencesArray by equals, so a server copy has
        // to equal its local entry. Removing and then adding at the same index keeps the order;
        // for example, an entry at index 3 stays at index 3.
        int fenceIndex = fencesArray.indexOf(fence);
        fencesArray.remove(fenceIndex);
        fencesArray.add(fenceIndex, fence);
        success(fencesArray, null);
    }

    private void updateAddActionVisibility() {
        if (addAction != null) {
            // A null list shows the action. With 9 fences it is visible; with 10 it is hidden.
            addAction.setVisible(fencesArray == null || fencesArray.size() < MAX_FENCES);
        }
    }
}
