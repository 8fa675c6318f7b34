// Stand-in for Simple Facebook: a plain sign-in service. login() (once a configuration is set) opens
// a session for this process with a generated access token ("stub-fb-" + UUID); invite() shows
// the invite dialog (the message, Enviar / Cancelar; no friend picker) on the last activity given
// to getInstance: Enviar completes with a generated request id and no invited friends, Cancelar
// or back cancels. Callbacks after onThinking arrive on the main looper. Nothing reaches Facebook.
package com.sromku.simple.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.ArrayList;
import java.util.UUID;

public class SimpleFacebook {

    private static SimpleFacebookConfiguration configuration;
    private static SimpleFacebook instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accessToken;
    private Activity activity;

    private SimpleFacebook() {
    }

    public static void setConfiguration(SimpleFacebookConfiguration simpleFacebookConfiguration) {
        configuration = simpleFacebookConfiguration;
    }

    /** One session per process, whatever the activity. */
    public static synchronized SimpleFacebook getInstance(Activity activity) {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public void login(final OnLoginListener onLoginListener) {
        if (configuration == null) {
            onLoginListener.onFail("SimpleFacebook sem configuração");
            return;
        }
        onLoginListener.onThinking();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    accessToken = "stub-fb-" + UUID.randomUUID();
                }
                onLoginListener.onLogin();
            }
        });
    }

    public boolean isLogin() {
        return accessToken != null;
    }

    /** The session's access token, or null when not logged in. */
    public String getToken() {
        return accessToken;
    }

    public void invite(String message, final OnInviteListener onInviteListener, String data) {
        if (!isLogin()) {
            onInviteListener.onFail("Você não está conectado ao Facebook");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setMessage(message)
                .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onInviteListener.onComplete(new ArrayList<String>(), "stub-fb-request-" + UUID.randomUUID());
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onInviteListener.onCancel();
                    }
                })
                .show();
    }

    /** No Facebook screen is ever started, so no result is Facebook's: always false. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
