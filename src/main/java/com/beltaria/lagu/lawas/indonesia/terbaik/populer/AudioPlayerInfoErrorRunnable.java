/*
 * Reacts to a failed track-info lookup by removing the player's dialog 3 and showing a long toast
 * saying track info is unavailable.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.widget.Toast;

final class AudioPlayerInfoErrorRunnable implements Runnable {
	final Audioplayer_1608618516_959981efbb	activity;

	AudioPlayerInfoErrorRunnable(Audioplayer_1608618516_959981efbb activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
