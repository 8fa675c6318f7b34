package br.com.renretra.yonbike.api;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Repeats a request until it is a success, a maximum number of attemps is reach, or a
 * timeout expires.
 */
public abstract class MultipleAttemptsRequest<T> implements Callback<T> {

    /** Maximum number of attempts. */
    private static final int MAX_ATTEMPTS = 3;

    /** Maximum time (in milliseconds) to wait for success. */
    private static final int MAX_WAIT_FOR_SUCCESS = 15000;

    private long startTime;
    private int attempts;

    /**
     * Resets both counters, so the same instance can be started again. At most three requests go
     * out in total.
     */
    public void start() {
        attempts = 0;
        startTime = System.currentTimeMillis();
        startNextAttempt();
    }

    private void startNextAttempt() {
        attempts++;
        // Passes itself as the callback; an implementation must hand that callback to the request,
        // or no retry or onFailure ever happens.
        performRequest(this);
    }

    public abstract void performRequest(Callback<T> callback);

    public abstract void onSuccess(T t, Response response);

    public abstract void onFailure(RetrofitError e);

    @Override
    public void success(T t, Response response) {
        onSuccess(t, response);
    }

    @Override
    public void failure(RetrofitError e) {
        // The time limit is only checked after a failure, so one slow attempt is never cut short.
        if (attempts < MAX_ATTEMPTS && System.currentTimeMillis() - startTime < MAX_WAIT_FOR_SUCCESS) {
            startNextAttempt();
        } else {
            onFailure(e);
        }
    }
}
