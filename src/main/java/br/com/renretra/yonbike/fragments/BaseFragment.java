/*
 * Serves as the base for the app's fragments. It turns on the options menu, looks up an optional
 * loading view once the activity exists, and toggles that view. Toast, dialog, retry and event
 * calls are forwarded to the hosting activity, which must be a BaseActivity for any of them to
 * work.
 */
package br.com.renretra.yonbike.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.activities.BaseActivity;

public class BaseFragment extends Fragment {
    private View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, subclasses' onCreateOptionsMenu would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView must return a view, or getView() is null here; a layout without
        // view_loading leaves loadingView null, and showLoading and hideLoading then do nothing.
        loadingView = getView().findViewById(R.id.view_loading);
    }

    public BaseActivity getBaseActivity() {
        // Throws ClassCastException if the host activity is not a BaseActivity, and every delegate
        // below relies on this cast.
        return (BaseActivity) getActivity();
    }

    public boolean isLoading() {
        // Reports false when there is no loading view at all.
        return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
    }

    public void showLoading() {
        setLoadingVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(int visibility) {
        if(loadingView != null) loadingView.setVisibility(visibility);
    }


    // delegate util functions

    public void tryAgain(Exception error, DialogInterface.OnClickListener listener) {
        getBaseActivity().tryAgain(error, listener);
    }

    public void toast(int... args) {
        getBaseActivity().toast(args);
    }

    public void toast(String message, int... args) {
        getBaseActivity().toast(message, args);
    }

    public AlertDialog dialog(int titleRes, int messageRes, final DialogInterface.OnClickListener listener, int... buttonRes) {
        // The message resource is resolved to a String here so that both overloads end in the same
        // activity call.
        return getBaseActivity().dialog(titleRes, getString(messageRes), listener, buttonRes);
    }

    public AlertDialog dialog(int titleRes, String message, final DialogInterface.OnClickListener listener, int... buttonRes) {
        return getBaseActivity().dialog(titleRes, message, listener, buttonRes);
    }

    public void sendEvent(int... args) {
        getBaseActivity().sendEvent(args);
    }
}
