/*
 * Request body for a password change, which Gson writes as current_password, password and
 * password_confirmation.
 */
package br.com.renretra.yonbike.model;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordBody {

    @SerializedName("current_password")
    public String currentPassword;

    @SerializedName("password")
    public String password;

    @SerializedName("password_confirmation")
    public String passwordConfirmation;

}
