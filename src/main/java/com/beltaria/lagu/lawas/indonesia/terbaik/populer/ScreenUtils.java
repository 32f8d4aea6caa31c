package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen size facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True for a large or extra large screen layout.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels when held upright: its shorter side. A 1280 x 800 display
     * gives 800 in either orientation.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
