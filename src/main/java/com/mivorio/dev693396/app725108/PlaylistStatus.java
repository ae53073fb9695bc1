package com.mivorio.dev693396.app725108;

/**
 * Where a playlist manager's last load, expand or save request stands.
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
    /**
     * Saving has no cancelled state, unlike loading and expanding.
     */
    SAVING,
    SAVED,
    ERROR_SAVING
}
