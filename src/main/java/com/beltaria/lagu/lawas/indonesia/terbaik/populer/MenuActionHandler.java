package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the navigation items of the options menu. It returns false for any other item, so the
 * caller hands it on.
 */
final class MenuActionHandler {

    private MenuActionHandler() {
    }

    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
