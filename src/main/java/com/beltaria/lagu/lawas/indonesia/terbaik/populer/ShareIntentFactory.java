package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the dashboard's share action: the app's name and a link to its store page.
 */
final class ShareIntentFactory {

    private ShareIntentFactory() {
    }

    static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // For example "Lagu Lawas Indonesia https://play.google.com/store/apps/details?id=com.x"
        // for the package "com.x".
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
    }
}
