package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Activity;
import android.content.Intent;

// SKELETON
final class ShareIntentFactory {
    static Intent createShareIntent(Activity activity) { return null; }
}
