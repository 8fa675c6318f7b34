/*
 * Base for bound Android services that repeat a request on a timer and hand each result to one
 * registered callback. A subclass implements requestUpdate and, when a cycle ends, calls
 * postUpdate and then scheduleNextUpdateIfPossible with the next cycle's parameters.
 * nextUpdateScheduled allows one pending delayed update at a time, and destroyed, set in
 * onDestroy, stops new cycles and deliveries.
 */
package br.com.renretra.yonbike.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public abstract class PoolingService<T, U> extends Service {

    private final IBinder mBinder = new PoolingServiceBinder();
    private PoolingCallback<T> poolingCallback;
    private boolean nextUpdateScheduled;
    private boolean destroyed;

    public interface PoolingCallback<V> {
        void onPoolingUpdate(V... updates);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    public void startPooling(PoolingCallback<T> poolingCallback, U... params) {
        // Replaces any earlier callback; a pending delayed update keeps its timing instead of
        // causing an extra request.
        this.poolingCallback = poolingCallback;

        if (!nextUpdateScheduled && !destroyed) requestUpdate(params);
    }

    protected void scheduleNextUpdateIfPossible(final long timeUntilNextUpdate, final U... params) {
        if (!destroyed && !nextUpdateScheduled) {
            // A zero or negative delay means the interval already passed, so the request runs
            // right away within this call.
            if (timeUntilNextUpdate > 0) {
                scheduleNextUpdate(timeUntilNextUpdate, params);
            } else {
                requestUpdate(params);
            }
        }
    }

    private void scheduleNextUpdate(final long timeUntilNextUpdate, final U... params) {
        nextUpdateScheduled = true;

        // new Handler() binds to the calling thread's Looper, so the delayed request runs on that
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextUpdateScheduled = false;

                if (!destroyed) requestUpdate(params);
            }
        }, timeUntilNextUpdate);
    }

    protected void postUpdate(T... updates) {
        if (poolingCallback != null && !destroyed) poolingCallback.onPoolingUpdate(updates);
    }

    protected abstract void requestUpdate(U... params);

    public class PoolingServiceBinder extends Binder {

        public PoolingService getService() {
            return PoolingService.this;
        }
    }
}
