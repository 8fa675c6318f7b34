// Stand-in for Google Play services: a result that is delivered to its callback on the main
// looper, as the real API does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;
    private boolean delivered;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (delivered) {
            throw new IllegalStateException("Result has already been consumed.");
        }
        delivered = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
