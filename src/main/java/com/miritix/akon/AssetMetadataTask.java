/*
 * Runs in the background as a LoadTask over asset descriptors and turns readability into a result:
 * TrackMetadata.empty() when a stream opens, null on IOException.
 */
package com.miritix.akon;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an asset can be read through its file descriptor, which the task closes. Assets
 * carry no stream metadata, so the answer is TrackMetadata.empty(), or null when unreadable.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(OnlineMetadataListener listener) {

        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {

        try {

            // Only the first descriptor is used. The stream is closed at once without reading any
            // bytes, so an empty but readable asset still gives the empty metadata.
            InputStream in = descriptors[0].createInputStream();

            in.close();

            return TrackMetadata.empty();

        } catch (IOException ex) {

            return null;
        }
    }
}
