/*
 * Fills the player's track fields from the item alone, for when no tag data is used. It removes
 * dialog 3, resets and clears the previous track, and sets title and path from the item with the
 * other text fields empty. It refreshes the display and marks info ready before showing dialog 2.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

final class AudioPlayerShowInfoRunnable implements Runnable {
	final Audioplayer_1608618516_959981efbb	activity;
	final AudioItem	item;

	AudioPlayerShowInfoRunnable(Audioplayer_1608618516_959981efbb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1608618516_959981efbb.resetTrackFields(activity);
		Audioplayer_1608618516_959981efbb.clearPreviousTrack(activity);
		activity.title = item.title;
		activity.artist = "";
		activity.album = "";
		activity.year = "";
		activity.comment = "";
		activity.path = item.path;
		Audioplayer_1608618516_959981efbb.updateTrackDisplay(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}

}
