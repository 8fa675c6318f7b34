/*
 * Declares the app server's REST endpoints as a Retrofit interface, and Retrofit builds the
 * implementation. It fills {id}-style path segments from @Path arguments, appends @Query arguments
 * to the URL, and sends @Field arguments as a form-encoded body or @Body objects through the
 * converter. Every method returns void and takes a Callback last, so each call runs asynchronously
 * and reports through success or failure instead of returning or throwing. Some URLs are shared:
 * the settings path accepts either a whole settings object or one spy-mode field, and users POST
 * serves two registration forms.
 */
package br.com.renretra.yonbike.api;

import br.com.renretra.yonbike.model.ChangePasswordBody;
import br.com.renretra.yonbike.model.DayRides;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.model.LapSummary;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.RidesSummary;
import br.com.renretra.yonbike.model.SpeedAlertSettings;
import br.com.renretra.yonbike.model.Summary;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonSettings;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface APIClient {

    /**
     * Decodes the JSON array reply into an ArrayList of Yon.
     */
    @GET("/api/v2/yons")
    public void myYons(final Callback<ArrayList<Yon>> cb);

    @GET("/api/v2/yons/{id}")
    public void getYon(@Path("id") final long yonId, final Callback<Yon> cb);

    /**
     * Both this and getDaysSummary decode a RidesSummary, but from different paths: monthly_rides
     * here and the plain rides collection there. time_zone travels in the query string.
     */
    @GET("/api/v2/yons/{id}/rides/monthly_rides")
    void getRidesSummary(@Path("id") long yonId, @Query("time_zone") String timeZone,
                         final Callback<RidesSummary> cb);

    /**
     * date and time_zone go into the query string as given; nothing here checks their format.
     */
    @GET("/api/v2/yons/{id}/rides/day_summary")
    void getDaySummary(@Path("id") long yonId, @Query("date") String date, @Query("time_zone") String timeZone,
                       final Callback<Summary> cb);

    @GET("/api/v2/yons/{id}/rides/day_map")
    void getDayRides(@Path("id") long yonId, @Query("date") String date, @Query("time_zone") String timeZone,
                     Callback<DayRides> callback);

    @GET("/api/v2/yons/{id}/rides")
    public void getDaysSummary(@Path("id") long yonId, @Query("time_zone") String timeZone,
                       final Callback<RidesSummary> cb);

    @GET("/api/v2/rides/{id}/map")
    void getRideTrack(@Path("id") long id, Callback<Ride> callback);

    /**
     * A POST with no body, so the path id alone names the Yon; the reply is decoded as a Yon.
     */
    @POST("/api/v2/yons/{id}/invite_friends")
    void notifyThatUserInviteSomeone(@Path("id") final long yonId, Callback<Yon> callback);

    /**
     * type is a boxed Integer, so a null type leaves idnt out of the form, because Retrofit skips
     * null field values.
     */
    @FormUrlEncoded
    @POST("/api/v2/yons")
    public void addYon(
            @Field("imei") String imei,
            @Field("name") String name,
            @Field("idnt") Integer type,
            final Callback<Yon> cb);

    /**
     * Sits under /third_party rather than /api/v2 on the same base URL, and the serial number goes
     * out as the imei query parameter.
     */
    @GET("/third_party/available_yons/search")
    void getYonType(@Query("imei") final String serialNumber, final Callback<Yon> cb);

    /**
     * Using Response as the callback type hands back the raw HTTP response without converting its
     * body.
     */
    @FormUrlEncoded
    @PUT("/api/v2/yons/{id}")
    public void changeMarker(@Path("id") final long yonId, @Field("marker_icon") final String markerIcon, Callback<Response> cb);

    /**
     * This overload sends no height or weight fields, and any null String or Integer argument is
     * also dropped from the form.
     */
    @FormUrlEncoded
    @POST("/api/v2/users")
    void register(
            @Field("email") String email,
            @Field("password") String password,
            @Field("password_confirmation") String passwordConfirmation,
            @Field("name") String name,
            @Field("imei") String imei,
            @Field("idnt") Integer type,
            @Field("gender") String gender,
            @Field("birthday") String birthday,
            final Callback<User> cb);

    /**
     * height and weight are primitive floats, so this overload always sends them, including zero,
     * unlike the shorter register.
     */
    @FormUrlEncoded
    @POST("/api/v2/users")
    void register(
            @Field("email") String email,
            @Field("password") String password,
            @Field("password_confirmation") String passwordConfirmation,
            @Field("name") String name,
            @Field("imei") String imei,
            @Field("idnt") Integer type,
            @Field("height") float height,
            @Field("weight") float weight,
            @Field("gender") String gender,
            @Field("birthday") String birthday,
            final Callback<User> cb);


    /**
     * Credentials and device details go in one form POST, and the imei argument fills the
     * device_id field.
     */
    @FormUrlEncoded
    @POST("/api/v2/users/authenticate")
    void login(@Field("email") String email, @Field("password") String password,
               @Field("device_id") String imei, @Field("push_token") String push_token,
               @Field("plataform") String plataform, @Field("locale") String locale,
               final Callback<User> cb);

    /**
     * The two resetPassword overloads hit different endpoints. This one posts only an email form
     * field, and the other PUTs a serialized ChangePasswordBody to change_password.
     */
    @FormUrlEncoded
    @POST("/api/v2/users/reset_password")
    void resetPassword(@Field("email") String email, final Callback<Response> cb);

    @PUT("/api/v2/users/change_password")
    void resetPassword(@Body ChangePasswordBody changePasswordBody, final Callback<Response> cb);

    @GET("/api/v2/yons/{id}/settings")
    void getYonSettings(@Path("id") long yonId, final Callback<YonSettings> cb);

    /**
     * setYonSettings and setSpyMode PUT to the same URL: this one sends the whole settings object
     * as the body, and setSpyMode sends a single form field.
     */
    @PUT("/api/v2/yons/{id}/settings")
    void setYonSettings(@Path("id") long yonId, @Body YonSettings body, final Callback<Response> cb);

    @FormUrlEncoded
    @PUT("/api/v2/yons/{id}/settings")
    void setSpyMode(@Path("id") long yonId, @Field("enable_spy_mode") boolean enableSpyMode,
                    final Callback<Response> cb);

    /**
     * Only height and weight are sent, and as primitives both are always present.
     */
    @FormUrlEncoded
    @PUT("/api/v2/users")
    void updateUser(@Field("height") float height, @Field("weight") float weight,
                           final Callback<User> cb);

    @GET("/api/v2/yons/{id}/speed_alert")
    void getYonSpeedAlertSettings(@Path("id") long yonId, final Callback<SpeedAlertSettings> cb);

    /**
     * Unlike most writes here, the reply is decoded as SpeedAlertSettings rather than a raw
     * Response.
     */
    @PUT("/api/v2/yons/{id}/speed_alert")
    void setYonSpeedAlertSettings(@Path("id") long yonId, @Body SpeedAlertSettings body,
                                  final Callback<SpeedAlertSettings> cb);

    /**
     * The platform argument fills the plataform field, the same key login uses.
     */
    @FormUrlEncoded
    @POST("/api/v2/users/register_device")
    void updateApid(
            @Field("device_id") String deviceId,
            @Field("push_token") String pushToken,
            @Field("plataform") String platform,
            final Callback<Response> cb);

    /**
     * A null token String is left out of the form, while shareMap, a primitive boolean, is always
     * sent.
     */
    @FormUrlEncoded
    @POST("/api/v2/rides/{id}/share")
    void shareRide(
        @Path("id") long rideId,
        @Field("facebook_access_token") String fbAccessToken,
        @Field("twitter_access_token") String tAccessToken,
        @Field("twitter_access_secret") String tAccessSecret,
        @Field("share_map") boolean shareMap,
        @Field("comment") String comment,
        final Callback<Response> cb);

    /**
     * yonId goes in the path, time_zone and date in the URL query string, and the share options in
     * the form body. The path key here is yon_id, not id.
     */
    @FormUrlEncoded
    @POST("/api/v2/yons/{yon_id}/rides/share")
    void shareRideByDay(
                @Path("yon_id") long yonId,
                @Query("time_zone") String timeZone,
                @Query("date") String date,
                @Field("facebook_access_token") String fbAccessToken,
                @Field("twitter_access_token") String tAccessToken,
                @Field("twitter_access_secret") String tAccessSecret,
                @Field("share_map") boolean shareMap,
                @Field("comment") String comment,
                final Callback<Response> cb);

    /**
     * The argument types pick the overload: this one PUTs name and status to the Yon itself, and
     * the other PUTs theft_mode to a separate /theft path.
     */
    @FormUrlEncoded
    @PUT("/api/v2/yons/{id}")
    void updateYon(
            @Path("id") long yonId,
            @Field("name") String yonName,
            @Field("status") String status,
            final Callback<Response> cb);

    @FormUrlEncoded
    @PUT("/api/v2/yons/{id}/theft")
    void updateYon(
            @Path("id") long yonId,
            @Field("theft_mode") boolean enableTheftMode,
            final Callback<Response> cb);
    
    /**
     * A DELETE carries no body, so the device is named by query parameters, with the imei argument
     * filling device_id.
     */
    @DELETE("/api/v2/users/unregister_device")
	void unregisterDevice(@Query("device_id") String imei,
			@Query("push_token") String pushToken, final Callback<Response> cb);
    
    @GET("/api/v2/yons/{yon_id}/fences")
    void getFences(@Path("yon_id") long yonId, final  Callback<ArrayList<Fence>> cb);
    
    /**
     * createFence and updateFence both send the Fence as the request body and decode a Fence from
     * the reply. updateFence also needs the fence id in the path.
     */
    @POST("/api/v2/yons/{yon_id}/fences")
    void createFence(@Path("yon_id") long yonId, @Body Fence fence, final Callback<Fence> cb);

    @PUT("/api/v2/yons/{yon_id}/fences/{id}")
    void updateFence(@Path("yon_id") long yonId, @Path("id") long fenceId, @Body Fence fence,
                     final Callback<Fence> cb);

    @DELETE("/api/v2/yons/{yon_id}/fences/{id}")
    void deleteFence(@Path("yon_id") long yonId, @Path("id") long fenceId, final Callback<Response> cb);

    /**
     * A ride is deleted through its Yon's path, while getRideTrack and getLaps address rides by
     * ride id alone.
     */
    @DELETE("/api/v2/yons/{yon_id}/rides/{id}")
    void deleteRide(@Path("yon_id") long yonId, @Path("id") long rideId, final Callback<Response> cb);

    @GET("/api/v2/rides/{id}/laps")
    void getLaps(@Path("id") long rideId, final  Callback<LapSummary> cb);
}
