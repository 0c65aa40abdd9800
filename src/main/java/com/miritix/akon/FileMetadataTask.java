/*
 * Opens the track once, over HTTP or as a local file, and closes it at once, so success only shows
 * it is reachable; any IOException becomes null.
 */
package com.miritix.akon;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a track can be opened: a local file by its path, a remote one (http or https) by
 * requesting its URL. The answer is TrackMetadata.empty(), or null when it cannot be opened.
 */
public class FileMetadataTask extends LoadTask<String> {

    public FileMetadataTask(OnlineMetadataListener listener) {

        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {

        String path = paths[0];

        try {

            if (path.startsWith("http://") || path.startsWith("https://")) {

                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();

                connection.setConnectTimeout(15000);

                connection.setReadTimeout(15000);

                try {

                    // throws for an answer of 400 or above
                    connection.getInputStream().close();

                } finally {

                    connection.disconnect();
                }

            } else {

                // Throws FileNotFoundException for a missing or unreadable path.
                new FileInputStream(path).close();
            }

            // Nothing is read, so a reachable track always gets the empty metadata.
            return TrackMetadata.empty();

        } catch (IOException ex) {

            return null;
        }
    }
}
