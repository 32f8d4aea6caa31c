/*
 * Receives the outcome of an AudioCatalogLoader load for one AudioItem. Success hands the
 * activity, item and catalog to the player's static onCatalogLoaded. Failure only records the
 * message on the activity.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

final class AudioPlayerLoadListener implements AudioCatalogLoader.LoadListener {
	final Audioplayer_1608618516_959981efbb activity;
	final AudioItem	item;

	AudioPlayerLoadListener(Audioplayer_1608618516_959981efbb activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioCatalog catalog) {
		Audioplayer_1608618516_959981efbb.onCatalogLoaded(activity, item, catalog);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// The message is stored only for error codes -3 and -1; any other code is dropped without
		// trace.
		if (errorCode == -3 || errorCode == -1) {
			activity.errorMessage = message;
		}
	}

}
