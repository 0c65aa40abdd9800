/*
 * Groups the stages by request kind: loading, expanding and saving, each with its outcomes, plus
 * UNKNOWN apart from the groups.
 */
package com.miritix.akon;

/**
 * The stage a playlist manager has reached with its last request; the managers persist it so that
 * any component can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
