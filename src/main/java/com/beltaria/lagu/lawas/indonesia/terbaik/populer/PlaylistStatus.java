package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

/**
 * What a playlist manager is doing or last did. The managers store it by name in their shared
 * preferences, so a constant renamed here no longer reads back from a stored status.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /** LOAD ends as FRESH (read), STALE (older than the max age), NOT_FOUND or ERROR_LOADING. */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
