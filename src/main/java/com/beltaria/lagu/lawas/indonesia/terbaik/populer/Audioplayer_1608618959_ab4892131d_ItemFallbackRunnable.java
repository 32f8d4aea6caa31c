package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * Gives the same result as the track-info callback with no info: only title and path are filled.
 */
final class Audioplayer_1608618959_ab4892131d_ItemFallbackRunnable implements Runnable {
private final Audioplayer_1608618959_ab4892131d outer;
private final AudioItem item;

Audioplayer_1608618959_ab4892131d_ItemFallbackRunnable(
		Audioplayer_1608618959_ab4892131d outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void run() {
	// dialog 3 is the progress dialog, dialog 2 the add dialog
	outer.removeDialog(3);
	// Unlike the callback, resetDisplayState runs here before the fields are set.
	outer.resetTrackState();
	outer.resetDisplayState();
	outer.title = item.title;
	outer.artist = "";
	outer.album = "";
	outer.year = "";
	outer.genre = "";
	outer.path = item.path;
	outer.updateTrackDisplay();
	outer.infoLoaded = true;
	outer.showDialog(2);
}
}
