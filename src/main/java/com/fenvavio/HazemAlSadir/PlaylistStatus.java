/*
 * Lists every status PlaylistManager stores. Names are persisted as text, so readStatus depends on
 * these constant names.
 */
package com.fenvavio.HazemAlSadir;

/**
 * The status that the playlist manager last wrote.
 */
public enum PlaylistStatus {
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
