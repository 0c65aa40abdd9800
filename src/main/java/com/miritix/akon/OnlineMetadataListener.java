package com.miritix.akon;

/**
 * Told on the main thread when a LoadTask is done.
 */
public interface OnlineMetadataListener {

    /**
     * @param metadata what the lookup found: TrackMetadata.empty() for a file without metadata,
     *                 null when the track could not be read.
     */
    void onCheckComplete(TrackMetadata metadata);
}
