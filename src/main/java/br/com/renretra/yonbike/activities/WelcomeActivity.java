/*
 * Shows the pre-login welcome pager, where each page selects a yon type and swaps the background,
 * logo and theme to match. onCreate wires the pager to a WelcomeAdapter and to a circle indicator
 * that reports page changes back here. If Play Services is available and no registration id is
 * stored, it registers for cloud messaging, and on API 21+ it lays the content under a transparent
 * status bar. onPageSelected keeps the inherited currentYonType in step with the page, and login
 * passes that type's name to LoginActivity. onResume closes the screen once a current user exists.
 */
package br.com.renretra.yonbike.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import br.com.renretra.yonbike.GcmBroadcastReceiver;
import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.adapters.WelcomeAdapter;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.util.ImageViewFadeTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.viewpagerindicator.CirclePageIndicator;

public class WelcomeActivity extends UnsignedBaseActivity implements ViewPager.OnPageChangeListener {

  private ImageView contentBackground;

  private ViewPager pager;
  private ImageView logo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().hide();
    setContentView(R.layout.activity_welcome);

    contentBackground = (ImageView) findViewById(R.id.image_background);
    logo = (ImageView) findViewById(R.id.logo);

    WelcomeAdapter welcomeAdapter = new WelcomeAdapter();

    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(welcomeAdapter);

    // Page 0 is shown first, so the type starts as BIKE before any page change arrives.
    currentYonType = getYonType(0);

    CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    mIndicator.setViewPager(pager);
    // 7 dp is converted to pixels for this screen's density; on a density of 2.0 the radius is 14
    // px.
    mIndicator.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
    // Page changes reach this activity through the indicator, which is what drives onPageSelected.
    mIndicator.setOnPageChangeListener(this);
    mIndicator.setFillColor(getResources().getColor(android.R.color.white));
    mIndicator.setPageColor(getResources().getColor(R.color.secondary_color));

    if (GcmBroadcastReceiver.checkPlayServices(this, this)) {
      GoogleCloudMessaging.getInstance(this);
      String regid = GcmBroadcastReceiver.getRegistrationId(this);
      // An empty stored id means the device has no registration yet, so a new one is requested; a
      // stored id is kept as is.
      if (regid.isEmpty()) {
        GcmBroadcastReceiver.registerIdGcm(this);
      }
    }

    //Draw the layout behind a transparent status bar on lollipop.
    if (Build.VERSION.SDK_INT >= 21) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  public void login(View v) {
    // Falls back to the same type as page 0 if no page type has been set.
    if (currentYonType == null) {
      currentYonType = getYonType(0);
    }
    Bundle extras = new Bundle();
    // Only the enum name travels in the extras, under the YON_TYPE_NAME key.
    extras.putString(YON_TYPE_NAME, currentYonType.name());
    startClearTop(LoginActivity.class, extras);
  }

  /**
   * Maps a pager position to its yon type. Positions outside 0 to 5, negatives included, fall back
   * to BIKE, so position 4 gives CARGO and position 9 gives BIKE.
   */
  public static YonType getYonType(int position) {
    YonType type;
    switch (position) {
      case 0:
        type = YonType.BIKE;
        break;
      case 1:
        type = YonType.MOTOR;
        break;
      case 2:
        type = YonType.BAG;
        break;
      case 3:
        type = YonType.PET;
        break;
      case 4:
        type = YonType.CARGO;
        break;
      case 5:
        type = YonType.STICKER;
        break;
      default:
        type = YonType.BIKE;
        break;
    }
    return type;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A current user means someone is already signed in, so the welcome screen closes instead of
    // showing again.
    if (User.getCurrent() != null)
      finish();
  }

  public void startLearningMore(View v) {
    Bundle args = new Bundle();
    args.putSerializable(WebViewActivity.URL_PATH_KEY, WebViewActivity.WebViewUrl.LearnMore);
    startClearTop(WebViewActivity.class, args);
  }

  public void register(View v) {
    startClearTop(TutorialActivity.class);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // The position indexes the WelcomeItens constants directly, so the pager's page order and
    // count must match that enum.
    WelcomeAdapter.WelcomeItens item = WelcomeAdapter.WelcomeItens.values()[position];

    new ImageViewFadeTask(contentBackground).execute(item.backgroundRes);
    new ImageViewFadeTask(logo).execute(item.logoRes);

    currentYonType = getYonType(position);

    applyYonTheme(currentYonType);
    // Set again after the theme is applied, so the status bar stays transparent over the new
    // background on API 21+.
    if (Build.VERSION.SDK_INT >= 21) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
