/*
 * Passes the item given at construction and the loaded catalog to the activity's applyCatalog; on
 * error, it keeps the message only for codes -3 and -1.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * Hands a loaded catalog for one item to the player activity.
 */
final class Audioplayer_1608618959_ab4892131d_ItemLoadListener implements AudioCatalogLoader.LoadListener {
private final Audioplayer_1608618959_ab4892131d activity;
private final AudioItem item;

Audioplayer_1608618959_ab4892131d_ItemLoadListener(
		Audioplayer_1608618959_ab4892131d activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onLoaded(AudioCatalog catalog) {
	activity.applyCatalog(item, catalog);
}

@Override
public final void onError(String error, int errorCode) {
	// Any other error code is dropped and leaves errorMessage unchanged.
	switch (errorCode) {
	case -3:
	case -1:
		activity.errorMessage = error;
		break;
	}
}
}
