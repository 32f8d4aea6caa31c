package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * Fills the track fields for one item and shows the add dialog once track info arrives.
 */
final class Audioplayer_1608618959_ab4892131d_ItemTrackInfoCallback implements TrackInfoCallback {
private final Audioplayer_1608618959_ab4892131d outer;
private final AudioItem item;

Audioplayer_1608618959_ab4892131d_ItemTrackInfoCallback(
		Audioplayer_1608618959_ab4892131d outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	// dialog 3 is the progress dialog, dialog 2 the add dialog
	outer.removeDialog(3);
	outer.resetTrackState();

	outer.title = item.title;
	// A null trackInfo leaves artist, album and year blank. Genre is always blank.
	if (trackInfo != null) {
		outer.artist = trackInfo.artist;
		outer.album = trackInfo.album;
		outer.year = trackInfo.year;
	} else {
		outer.artist = "";
		outer.album = "";
		outer.year = "";
	}
	outer.genre = "";
	outer.path = item.path;
	outer.updateTrackDisplay();

	outer.infoLoaded = true;
	outer.resetDisplayState();
	// The progress dialog was removed first, so only the add dialog remains.
	outer.showDialog(2);
}
}
