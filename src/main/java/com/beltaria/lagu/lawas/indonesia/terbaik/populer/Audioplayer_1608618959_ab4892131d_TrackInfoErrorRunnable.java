/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the activity as its context.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.widget.Toast;

final class Audioplayer_1608618959_ab4892131d_TrackInfoErrorRunnable implements Runnable {
private final Audioplayer_1608618959_ab4892131d activity;

Audioplayer_1608618959_ab4892131d_TrackInfoErrorRunnable(
		Audioplayer_1608618959_ab4892131d activity) {
	this.activity = activity;
}

@Override
public final void run() {
	activity.removeDialog(3);
	Toast.makeText(
			activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
