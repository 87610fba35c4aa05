/*
 * The values fall into three phases: loading, expanding and saving. Only the saving phase has no
 * cancelled value.
 */
package com.lorvaza.sfxclashroyale;

/**
 * What a playlist manager is doing or last did. Managers keep its name in their preferences and
 * send it in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
