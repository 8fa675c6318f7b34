/*
 * Retrofit callback that passes a result to the subclass only while the fragment is still attached
 * to an activity, so responses that arrive after the screen is gone are dropped.
 */
package br.com.renretra.yonbike.util;

import android.support.v4.app.Fragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class FragmentCallback<T> implements Callback<T> {
    private Fragment fragment;

    public FragmentCallback(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(T responseObject, Response response) {
        if (fragment.getActivity() != null) {
            onRequestSuccess(responseObject, response);
        }
        // Drops the fragment reference after delivery, so the callback no longer keeps the
        // fragment alive.
        fragment = null;
    }

    @Override
    public void failure(RetrofitError ex) {
        if (fragment.getActivity() != null) {
            onRequestFailure(ex);
        }
        fragment = null;
    }

    public abstract void onRequestSuccess(T responseObject, Response response);
    public abstract void onRequestFailure(RetrofitError ex);
}
