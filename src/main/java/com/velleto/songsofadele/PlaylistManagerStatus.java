package com.velleto.songsofadele;

/**
 * The states of Audio436533_PlaylistManager while it loads, expands and saves a playlist.
 */
public enum PlaylistManagerStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
