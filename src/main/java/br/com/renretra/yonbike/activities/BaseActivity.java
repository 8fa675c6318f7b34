/*
 * Serves as the shared base for the app's activities. It turns on Up navigation and colors the
 * action bar, status bar and tabs from the current user's Yon type. After each setContentView it
 * looks up a loading overlay by id and keeps it for showLoading, hideLoading and isLoading. It
 * also offers helpers for launching with CLEAR_TOP, turning Retrofit errors into dialogs, showing
 * toasts and sending Analytics events. Activity results are forwarded to SimpleFacebook before
 * normal handling.
 */
package br.com.renretra.yonbike.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.model.ApiError;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sromku.simple.fb.SimpleFacebook;

import retrofit.RetrofitError;

public abstract class BaseActivity extends ActionBarActivity {

  private View loadingView;

  protected static final String YON_TYPE_NAME = "yon_type_name";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      applyYonTheme();
    }
  }

  /**
   * Returns null when no user is stored; getYonType passes that null on.
   */
  public Yon getYon() {
    return (User.getCurrent() == null) ? null : User.getCurrent().getYon();
  }

  public YonType getYonType() {
    Yon yon = getYon();
    return yon == null ? null : yon.type;
  }

  public void applyYonTheme() {
    applyYonTheme(getYonType());
  }

  /**
   * A null type leaves the default colors, and the Lollipop elevation and status-bar steps also
   * need a non-null type.
   */
  public void applyYonTheme(YonType yonType) {
    if (yonType != null && getSupportActionBar() != null) {
      setActionbarColor(yonType.colorRes);
      setTheme(yonType.theme);
    }

    //Applying ActionBar elevation and status bar color
    if (yonType != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().setElevation(8);
      }
      getWindow().setStatusBarColor(getResources().getColor(yonType.darkColorRes));
    }
  }

  /*
  * This should be invoked just to TabLayout!!
  * */
  public void configTabLayout(TabLayout tabLayout) {
    // Does nothing without a Yon type or a TabLayout. On Lollipop and later it moves the elevation
    // from the action bar to the tabs, so only one shadow shows.
    YonType yonType = getYonType();
    if (yonType != null && tabLayout != null) {
      tabLayout.setBackgroundColor(getResources().getColor(yonType.colorRes));

      //Applying TabLayout elevation
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        //In case of applying TabLayout we do not need 'card like' ActionBar
        getSupportActionBar().setElevation(0);
        tabLayout.setElevation(8);
      }
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Layouts without view_loading leave this null; showLoading and hideLoading then do nothing
    // and isLoading returns false.
    loadingView = findViewById(R.id.view_loading);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    loadingView = findViewById(R.id.view_loading);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean selected = true;
    // Up simply finishes this activity instead of navigating to a declared parent.
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else {
      selected = super.onOptionsItemSelected(item);
    }
    return selected;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // SimpleFacebook sees every result first, so login and share callbacks reach it even when a
    // subclass handles the request code.
    SimpleFacebook.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  public boolean isLoading() {
    return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
  }

  public void showLoading() {
    setLoadingVisibility(View.VISIBLE);
  }

  public void hideLoading() {
    setLoadingVisibility(View.GONE);
  }

  private void setLoadingVisibility(int visibilty) {
    if (loadingView != null) {
      loadingView.setVisibility(visibilty);
    }
  }

  public void startClearTop(Class<? extends Activity> activity) {
    startClearTop(activity, (Bundle) null);
  }

  public void startClearTop(Class<? extends Activity> activity, int resquestCode) {
    startClearTop(activity, resquestCode, null);
  }

  public void startClearTop(Class<? extends Activity> activity, Bundle args) {
    startClearTop(activity, 0, args);
  }

  /**
   * The overloads without a request code pass 0, which uses startActivity, so no result comes
   * back; only a positive code uses startActivityForResult. CLEAR_TOP finishes any activities
   * above an existing instance of the target.
   */
  public void startClearTop(Class<? extends Activity> activity, int resquestCode, Bundle args) {
    Intent intent = new Intent(this, activity);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    if (args != null) {
      intent.putExtras(args);
    }

    if (resquestCode > 0) {
      startActivityForResult(intent, resquestCode);
    } else {
      startActivity(intent);
    }
  }

  /**
   * Network failures give the internet message and other Retrofit errors go to ApiError. A parse
   * failure there, or any exception that is not a RetrofitError, falls through to the generic
   * message.
   */
  public String getErrorMessage(Exception exception) {
    exception.printStackTrace();
    if (exception instanceof RetrofitError) {
      RetrofitError error = (RetrofitError) exception;
      if (error.isNetworkError()) {
        return getString(R.string.error_internet);
      } else {
        try {
          return ApiError.getErrorDetails(error, this);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return getString(R.string.error_unknow);
  }

  public AlertDialog dialog(int titleRes, int messageRes, DialogInterface.OnClickListener listener, int... buttonRes) {
    return dialog(titleRes, getString(messageRes), listener, buttonRes);
  }

  /**
   * buttonRes needs at least one id, or indexing it throws. The first id labels the positive
   * button, which runs listener; a second id adds a neutral button that only dismisses; any
   * further ids are ignored.
   */
  public AlertDialog dialog(int titleRes, String message, DialogInterface.OnClickListener listener, int... buttonRes) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setTitle(titleRes);
    builder.setPositiveButton(buttonRes[0], listener);
    if (buttonRes.length > 1) {
      builder.setNeutralButton(buttonRes[1], null);
    }
    return builder.show();
  }

  public void tryAgain(Exception error, DialogInterface.OnClickListener listener) {
    dialog(R.string.error_title, getErrorMessage(error), listener, R.string.global_try_again, R.string.global_cancel);
  }

  public void toast(int... args) {
    ApplicationHelper.toast(this, args);
  }

  public void toast(String message, int... args) {
    ApplicationHelper.toast(this, message, args);
  }

  /**
   * args are string resource ids in the order category, action, optional label, then a custom key
   * and value. The key is used only when the value is present, so four ids set just category,
   * action and label.
   */
  public void sendEvent(int... args) {
    Tracker t = ((YonBikeApplication) getApplication()).getAnalyticsTracker();
    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(getString(args[0])).setAction(getString(args[1]));
    if (args.length > 2) {
      builder.setLabel(getString(args[2]));
    }
    if (args.length > 4) {
      builder.set(getString(args[3]), getString(args[4]));
    }
    t.send(builder.build());
  }

  public void setActionbarColor(int colorRes) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(colorRes));
    }
  }

  @SuppressWarnings("deprecation")
  public void setBackground(View view, Drawable drawable) {
    // View.setBackground exists from API 16 on, so API 15 and below use the deprecated setter.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      view.setBackgroundDrawable(drawable);
    } else {
      view.setBackground(drawable);
    }
  }

}
