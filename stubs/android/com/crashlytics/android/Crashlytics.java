// Stand-in for Crashlytics: the crash reporting kit; nothing is collected or sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
