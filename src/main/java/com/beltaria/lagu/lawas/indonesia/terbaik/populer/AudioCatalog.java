package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * The tags MediaMetadataRetriever read from one track. A tag the track lacks is null.
 */
final class AudioCatalog {
    final String artist, album, year;

    AudioCatalog(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags as TrackInfo with a missing one blank, or null when the track has none of them.
     * Example: artist "A" with no album and no year gives ("A", "", "").
     */
    TrackInfo getTrackInfo() {
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(blankIfNull(artist), blankIfNull(album), blankIfNull(year));
    }

    private static String blankIfNull(String tag) {
        return tag == null ? "" : tag;
    }
}
