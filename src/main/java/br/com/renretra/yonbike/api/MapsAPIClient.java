/*
 * Posts a GeolocationRequestBody with the API key as a query parameter, either asynchronously
 * through a Callback or blocking.
 */
package br.com.renretra.yonbike.api;

import br.com.renretra.yonbike.model.GeolocationResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface MapsAPIClient {

    @POST("/geolocation/v1/geolocate")
    public void getGSMLocation(
            @Query("key") String key,
            @Body GeolocationRequestBody body,
            Callback<GeolocationResponse> cb
    );

    /**
     * Runs on the calling thread and throws RetrofitError on failure.
     */
    @POST("/geolocation/v1/geolocate")
    public GeolocationResponse getGSMLocation(
            @Query("key") String key,
            @Body GeolocationRequestBody body
    );
}
