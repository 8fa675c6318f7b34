/*
 * Runs the Twitter OAuth login in a WebView and stores the resulting access token and secret in
 * app preferences. askOAuth builds a client from the consumer key and secret in resources, fetches
 * a request token off the main thread and loads its authentication page. When the WebView starts a
 * URL containing the callback string, saveAccessTokenAndFinish trades the verifier for an access
 * token on a background thread. The client and request token are static fields shared by those two
 * steps. The static helpers let other screens, such as ShareActivity, read, check and clear the
 * stored token.
 */
package br.com.renretra.yonbike.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends BaseActivity {
    public static final String OAUTH_VERIFIER = "oauth_verifier";
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String TWITTER_CALLBACK_URL = "yonbikeapp";
    public static final String AUTH_URL = "auth_url";
    public static final String KEY_TOKEN = "key_token";
    public static final String KEY_SECRET = "key_token_secret";
    /**
     * Request code under which callers start this screen; they get RESULT_OK after the tokens are
     * saved and RESULT_CANCELED if the exchange failed.
     */
    public static final int TWITTER_REQUEST_CODE = 801;

    private static Twitter twitter;
    private static RequestToken requestToken;
    private static String twitterConsumerKey;
    private static String twitterConsumerSecret;

    private WebView twitterLoginWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);

        twitterConsumerKey = getResources().getString(R.string.twitter_consumer_key);
        twitterConsumerSecret = getResources().getString(R.string.twitter_consumer_secret);
        showLoading();
        twitterLoginWebView = (WebView) findViewById(R.id.twitter_web_view);
        twitterLoginWebView.setBackgroundColor(0x00000000);

        twitterLoginWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Loading stays up on the callback page so it covers the token exchange until the
                // screen finishes.
                if (!url.contains(TWITTER_CALLBACK_URL) && isLoading()) {
                    hideLoading();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!isLoading()) {
                    showLoading();
                }

                // The redirect is caught by a substring match on the callback string as it starts;
                // its oauth_verifier query parameter is what the exchange needs.
                if (url.contains(TWITTER_CALLBACK_URL)) {
                    Uri uri = Uri.parse(url);
                    saveAccessTokenAndFinish(uri);
                }
            }
        });
        askOAuth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isLoading()) {
            hideLoading();
        }
    }

    private void saveAccessTokenAndFinish(final Uri uri) {
        new Thread(new Runnable() {
            public void run() {
                String verifier = uri.getQueryParameter(OAUTH_VERIFIER);
                try {
                    // Exchanges the verifier together with the requestToken that askOAuth fetched
                    // with this same client.
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    YonBikeApplication.savePreferences(KEY_TOKEN, accessToken.getToken());
                    YonBikeApplication.savePreferences(KEY_SECRET, accessToken.getTokenSecret());
                    setResult(RESULT_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        Log.e(YonBikeApplication.TAG, e.getMessage());
                    } else {
                        Log.e(YonBikeApplication.TAG, "ERROR: Twitter callback failed");
                    }
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        }).start();
    }

    public static boolean isConected() {
        // Connected only means a token string is stored; it is not checked against Twitter.
        return YonBikeApplication.retreive(KEY_TOKEN, String.class) != null;
    }

    public static void logOutOfTwitter() {
        YonBikeApplication.savePreferences(KEY_TOKEN, null);
        YonBikeApplication.savePreferences(KEY_SECRET, null);
    }

    public static String getAccessToken() {
        return YonBikeApplication.retreive(KEY_TOKEN, String.class);
    }

    public static String getAccessTokenSecret() {
        return YonBikeApplication.retreive(KEY_SECRET, String.class);
    }

    private void askOAuth() {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(twitterConsumerKey);
        configurationBuilder.setOAuthConsumerSecret(twitterConsumerSecret);
        twitter = new TwitterFactory(configurationBuilder.build()).getInstance();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Twitter's network calls cannot run on the main thread. On failure the error
                    // text is toasted and the screen closes without setting a result, so the
                    // caller sees the default RESULT_CANCELED.
                    requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
                } catch (final Exception e) {
                    final String errorString = e.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TwitterActivity.this, errorString, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // WebView must be driven from the UI thread, hence runOnUiThread.
                        twitterLoginWebView.loadUrl(requestToken.getAuthenticationURL());
                    }
                });
            }
        }).start();
    }
}
