package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;

// SKELETON
final class ScreenUtils {
    static boolean isLargeScreen(Context context) { return false; }
    static int getPortraitWidth(Context context) { return 0; }
}
