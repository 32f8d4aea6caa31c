/*
 * Fills the player's track fields once a TrackInfo lookup returns. It removes dialog 3 and resets
 * the fields. Title and path always come from the item; artist, album and year come from the
 * TrackInfo, or are empty when it is null. After refreshing the display and setting infoReady, it
 * clears the previous track and then shows dialog 2.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

final class AudioPlayerTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1608618516_959981efbb activity;
	final AudioItem	item;

	AudioPlayerTrackInfoCallback(Audioplayer_1608618516_959981efbb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1608618516_959981efbb.resetTrackFields(activity);
		activity.title = item.title;
		if (trackInfo != null) {
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.year = trackInfo.year;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.year = "";
		}
		activity.comment = "";
		activity.path = item.path;
		Audioplayer_1608618516_959981efbb.updateTrackDisplay(activity);
		activity.infoReady = true;
		Audioplayer_1608618516_959981efbb.clearPreviousTrack(activity);
		activity.showDialog(2);
	}

}
