package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
final class AudioCatalogLoader {
    interface LoadListener {
        void onLoaded(AudioCatalog catalog);
        void onError(String message, int errorCode);
    }
}
