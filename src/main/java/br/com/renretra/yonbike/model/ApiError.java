/*
 * Turns a failed Retrofit call into a message for the user. A 422 response body is parsed with
 * Gson into the errors list and joined one error per line. Any other failure, or an empty list,
 * falls back to the generic unknown-error string.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;
import android.text.TextUtils;

import br.com.renretra.yonbike.R;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit.RetrofitError;

public class ApiError {

    @SerializedName("errors")
    public List<String> errors;

    public static String getErrorDetails(RetrofitError retrofitError, Context context) throws Exception {
        String errorMessage;
        // Only a 422 response is read as an error body; a call with no response at all, or any
        // other status, gets the generic text.
        if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 422) {
            ApiError yonBikeError = (ApiError)retrofitError.getBodyAs(ApiError.class);
            errorMessage = yonBikeError.getErrorDetails(context);
        } else {
            errorMessage = context.getString(R.string.error_unknow);
        }
        return errorMessage;
    }

    public String getErrorDetails(Context context) {
        String errorMessage;

        // A null or empty list yields the unknown-error string rather than an empty message.
        if (errors == null || errors.isEmpty()){
            errorMessage = context.getString(R.string.error_unknow);
        } else {
            errorMessage = TextUtils.join("\n", errors);
        }
        return errorMessage;
    }

}
