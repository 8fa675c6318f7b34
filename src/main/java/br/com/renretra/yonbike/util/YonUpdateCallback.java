/*
 * Turns a successful update request into a fresh read of the same Yon. The update's own response
 * is discarded, the Yon is refetched by id, and the new object is passed to onUpdateSuccess. A
 * failure in either the update or the refetch goes to onUpdateError.
 */
package br.com.renretra.yonbike.util;

import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.Yon;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class YonUpdateCallback implements Callback<Response> {
    /**
     * Only its id is used, for the refetch; subclasses receive the refetched Yon, not this one.
     */
    final Yon yon;

    public YonUpdateCallback(Yon yon) {
        this.yon = yon;
    }

    @Override
    public void success(Response model, Response response) {
        YonBikeApplication.getClient().getYon(yon.id, new Callback<Yon>() {
            @Override
            public void success(Yon yon, Response response) {
                onUpdateSuccess(yon);
            }

            @Override
            public void failure(RetrofitError error) {
                onUpdateError(error);
            }
        });
    }

    @Override
    public void failure(RetrofitError error) {
        onUpdateError(error);
    }

    public abstract void onUpdateError(RetrofitError error);

    public abstract void onUpdateSuccess(Yon yon);
}
