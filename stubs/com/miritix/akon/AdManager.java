/*
 * Stand-in for the ad network, which is not rebuilt here: it loads no ads and leaves the ad
 * layout empty.
 */
package com.miritix.akon;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {}

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {}

    public static void onActivityRestart() {}
}
