/*
 * Builds the status-page URL from the stream URL, reads at most about 8 KB of it as UTF-8 and
 * hands the text to parse. parse pulls the seven comma-separated fields out of the body into a
 * TrackMetadata. Any IOException, a missing body, too few fields or a non-number gives null.
 */
package com.miritix.akon;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of the SHOUTcast server at the stream URL's host and port. Its
 * body is "current listeners, status, peak, max, unique listeners, bitrate, song title"; the song
 * title may itself hold commas. The answer is null when the page cannot be read or parsed.
 */
public class OnlineMetadataTask extends LoadTask<String> {

    /**
     * Told of the metadata found, or of a page that held none (with the site's code).
     */
    public interface MetadataListener {

        void onMetadata(TrackMetadata metadata);

        void onBadHtml(String badHtml, int siteCode);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The page is a single line; a server that sends more (say, the stream itself) is cut off. */
    private static final int MAX_PAGE_CHARS = 8192;

    public OnlineMetadataTask(OnlineMetadataListener listener) {

        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {

        try {

            URL streamUrl = new URL(streamUrls[0]);

            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();

            // SHOUTcast sends the status page only to browsers, the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");

            connection.setConnectTimeout(15000);

            connection.setReadTimeout(15000);

            StringBuilder page = new StringBuilder();

            try {

                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");

                char[] buffer = new char[1024];

                int count;

                // The limit is checked before each read, so the page can reach 8191 + 1024 = 9215
                // chars; a cancel stops reading early.
                while (!this.isCancelled() && page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {

                    page.append(buffer, 0, count);
                }

                reader.close();

            } finally {

                connection.disconnect();
            }

            // After a cancel the partial page is still parsed, but AsyncTask then skips
            // onPostExecute.
            return parse(page.toString());

        } catch (IOException ex) {

            return null;
        }
    }

    /**
     * The metadata in the page's body, or null when the body is missing or not seven fields.
     */
    static TrackMetadata parse(String page) {

        Matcher matcher = BODY.matcher(page);

        if (!matcher.find()) {

            return null;
        }

        // The limit of 7 leaves commas in the title, so "3,1,10,100,5,128,Song, Live" gives
        // fields[6] = "Song, Live".
        String[] fields = matcher.group(1).trim().split(",", 7);

        if (fields.length < 7) {

            return null;
        }

        try {

            // Passes fields 1, 0, 4, 2, 3 and 5, then the title; TrackMetadata's constructor
            // decides what each position means.
            return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());

        } catch (NumberFormatException ex) {

            // An empty or non-numeric field, such as a blank bitrate, ends here.
            return null;
        }
    }
}
