/*
 * Maps the user account record to and from JSON through Gson field names, and keeps two cached
 * selections backed by YonBikeApplication preferences. The static logged-in user lives in
 * currentUser, and each instance's selected Yon lives in currentYon. Both getters load from
 * preferences lazily, only while their field is null. Both setters update the field first, then
 * either save the value or remove its preference key. Changing or restoring the current user also
 * calls YonBikeApplication.setClient(null).
 */
package br.com.renretra.yonbike.model;

import br.com.renretra.yonbike.YonBikeApplication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Dados do Usuário
 */
public class User implements Serializable {

    /**
     * Preferência para o usuário logado
     */
    public static final String CURRENT_USER = "current_user";

    private static final long serialVersionUID = -630267039000123198L;

    /**
     * Id do usuário
     */
    @SerializedName("id")
    public long userId;

    /**
     * Api token do usuário
     */
    @SerializedName("authentication_token")
    public String apiToken;

    /**
     * Nome para exibição do usuário
     */
    @SerializedName("name")
    public String name;

    /**
     * E-mail do usuário
     */
    @SerializedName("email")
    public String email;

    /**
     * Senha do usuário
     */
    @SerializedName("password")
    public String password;

    /**
     * Confirmação da senha do usuário
     */
    @SerializedName("password_confirmation")
    public String passwordConfirmation;

    /**
     * Sexo feminino
     */
    public static final String GENDER_FEMALE = "female";

    /**
     * Sexo masculino
     */
    public static final String GENDER_MALE = "male";

    /**
     * Sexo do usuário
     */
    @SerializedName("gender")
    public String gender;

    /**
     * Altura do usuário
     */
    @SerializedName("height")
    public float height;

    /**
     * Peso do usuário
     */
    @SerializedName("weight")
    public float weight;

    @SerializedName("birthday")
    public Date birthDate;

    @SerializedName("imei")
    public String imei;

    /**
     * Yon atualmente selecionado para este usuário
     */
    private Yon currentYon;

    @SerializedName("idnt")
    public Integer idnt;

    /**
     * Loads this user's Yon from the per-user key. A stored Yon without a type gets BIKE, so later
     * calls that read type, such as getColor or getMarkerIconFigure, have a value.
     */
    private void restoreYon() {
        currentYon = YonBikeApplication.retreive(getYonKey(), Yon.class);
        if (currentYon != null && currentYon.type == null) {
            currentYon.type = YonType.BIKE;
        }
    }

    /**
     * Null deletes the stored entry rather than saving it, so a later getYon on a fresh instance
     * also finds nothing.
     */
    public void setYon(Yon yon) {
        currentYon = yon;
        if (currentYon == null) {
            YonBikeApplication.removePreferences(getYonKey());
        } else {
            YonBikeApplication.savePreferences(getYonKey(), yon);
        }
    }

    /**
     * When nothing is stored, currentYon stays null and each call repeats the preference lookup.
     */
    public Yon getYon() {
        if (currentYon == null) {
            restoreYon();
        }
        return currentYon;
    }

    /**
     * Shared by the whole process. While it is null, getCurrent reads from preferences.
     */
    private static User currentUser;

    /**
     * Also calls setClient(null) on every restore, the same as setCurrent does after each change.
     */
    private static void restoreCurrent() {
        currentUser = YonBikeApplication.retreive(CURRENT_USER, User.class);
        YonBikeApplication.setClient(null);
    }

    public static void setCurrent(User user) {
        currentUser = user;
        if (currentUser == null) {
            YonBikeApplication.removePreferences(CURRENT_USER);
            // Logging out also removes the "apid_sent" preference along with the stored user.
            YonBikeApplication.removePreferences("apid_sent");
        } else {
            YonBikeApplication.savePreferences(CURRENT_USER, user);
        }
        YonBikeApplication.setClient(null);
    }

    public static User getCurrent() {
        if (currentUser == null) {
            restoreCurrent();
        }
        return currentUser;
    }

    /**
     * Prefixes the user id so each user keeps a separate selection. For example, userId 42 gives
     * "42current_yon".
     */
    public String getYonKey() {
        return String.valueOf(userId) + Yon.CURRENT_YON;
    }

}
