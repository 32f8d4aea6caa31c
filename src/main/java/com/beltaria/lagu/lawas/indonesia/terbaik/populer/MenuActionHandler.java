package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Activity;
import android.view.MenuItem;

// SKELETON
final class MenuActionHandler {
    static boolean handleMenuItem(Activity activity, MenuItem item) { return false; }
}
