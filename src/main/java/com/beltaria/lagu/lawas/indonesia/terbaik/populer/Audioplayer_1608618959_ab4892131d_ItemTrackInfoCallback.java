/*
 * Callback that copies track details for one item into the activity: title and path come from the
 * item, and artist, album and year come from the TrackInfo, after which dialog 2 is shown.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

final class Audioplayer_1608618959_ab4892131d_ItemTrackInfoCallback implements TrackInfoCallback {
private final Audioplayer_1608618959_ab4892131d activity;
private final AudioItem item;

Audioplayer_1608618959_ab4892131d_ItemTrackInfoCallback(
		Audioplayer_1608618959_ab4892131d activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	// dialog 3 is the progress dialog, dialog 2 the add dialog
	activity.removeDialog(3);
	activity.resetTrackState();

	activity.title = item.title;
	// A null TrackInfo leaves artist, album and year as empty strings rather than null; genre is
	// always cleared.
	if (trackInfo != null) {
		activity.artist = trackInfo.artist;
		activity.album = trackInfo.album;
		activity.year = trackInfo.year;
	} else {
		activity.artist = "";
		activity.album = "";
		activity.year = "";
	}
	activity.genre = "";
	activity.path = item.path;
	activity.updateTrackDisplay();

	activity.infoLoaded = true;
	// Unlike the fallback runnable, the display state is reset here after the fields are filled
	// rather than before.
	activity.resetDisplayState();
	activity.showDialog(2);
}
}
