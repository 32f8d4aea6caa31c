/*
 * Runnable that removes dialog 3, resets both activity states, fills the activity with only the
 * item's title and path, blanks artist, album, year and genre, and then shows dialog 2.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

final class Audioplayer_1608618959_ab4892131d_ItemFallbackRunnable implements Runnable {
private final Audioplayer_1608618959_ab4892131d activity;
private final AudioItem item;

Audioplayer_1608618959_ab4892131d_ItemFallbackRunnable(
		Audioplayer_1608618959_ab4892131d activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	// dialog 3 is the progress dialog, dialog 2 the add dialog
	activity.removeDialog(3);
	activity.resetTrackState();
	activity.resetDisplayState();
	activity.title = item.title;
	activity.artist = "";
	activity.album = "";
	activity.year = "";
	activity.genre = "";
	activity.path = item.path;
	activity.updateTrackDisplay();
	// infoLoaded is set only after updateTrackDisplay has the new fields.
	activity.infoLoaded = true;
	activity.showDialog(2);
}
}
