package com.mivorio.dev693396.app725108;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page (the stream's address plus /7.html), a line of seven
 * comma-separated fields: current listeners, status, peak, max and unique listeners, bitrate and
 * the title on the air.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final Callback callback;
    private String streamUri;

    public LiveStreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first address is used; any further arguments are ignored.
        streamUri = uris[0];
        try {
            // Drops one trailing slash so the path doesn't end up as //7.html.
            String base = streamUri.endsWith("/") ? streamUri.substring(0, streamUri.length() - 1) : streamUri;
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            // Status pages are served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the whole page before parsing it.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // A parse error (too few fields or a non-number) is a RuntimeException and lands here
            // too, so the callback gets onTrackInfoFailed.
            return null;
        }
    }

    private static TrackMetadata parse(String page) {
        // Strips HTML tags, then splits into at most seven fields so commas in the title stay in
        // it. Example: "<body>3,1,10,100,8,128,Band - Song, Live</body>" gives 3 current
        // listeners, bitrate 128 and the title "Band - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        // Six fields with no title give an empty title, not null.
        metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }

    /** A page that can't be fetched or read hands back the stream's address that was tried. */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onTrackInfoReady(metadata);
        } else {
            callback.onTrackInfoFailed(streamUri);
        }
    }
}
