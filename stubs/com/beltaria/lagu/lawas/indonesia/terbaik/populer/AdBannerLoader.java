package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON
public final class AdBannerLoader {
    public static void loadBanner(Activity activity, LinearLayout layout) { }
    public static void onActivityCreated() { }
}
