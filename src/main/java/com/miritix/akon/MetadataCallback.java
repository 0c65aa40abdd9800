/*
 * A single-method callback that takes a MetadataResult, which may be null.
 */
package com.miritix.akon;

/**
 * Receives the artist, album and year found for a track, or null when none were found.
 */
public interface MetadataCallback {

    void onResult(MetadataResult result);
}
