/*
 * Keeps a list of audio tracks with a current position and a play order, and moves through them by
 * the shuffle and repeat settings. PlaylistExpander gathers tracks either from resource string
 * arrays or from the parallel arrays given to expand(), which fetches and parses each RSS feed
 * entry over HTTP; build() then turns the gathered tracks into a Playlist, shuffled when asked.
 * PlaylistLoader writes a Playlist to a JSON file, and rebuilds one from it through an expander
 * when open() and then read() are called. The current index and the play order are not written, so
 * a read playlist starts with no current track.
 */
package com.mivorio.dev693396.app725108;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode. Its id is
 * the playlist's asset path, which is also the folder its bundled tracks are read from.
 */
public class Playlist {
    /**
     * With SHUFFLE, moves follow the order list; with SEQUENTIAL, they follow item indexes 0, 1, 2
     * and so on.
     */
    public enum PlaylistOrder {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Why playback moves on: the user asked, or the track finished. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum LoadMode {AUTOMATIC, MANUAL}

    /**
     * A single shared instance: empty() returns this same object each time, so any change made to
     * it is seen by every caller.
     */
    private static final Playlist EMPTY = new Playlist();

    /**
     * isSamePlaylist compares playlists by this value; a null id matches nothing.
     */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String folder;
    public String ownerClass;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The adapter reads this to mark the current row; Stopped means no row is shown as playing.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A track's position in this list is the index used by every index method here and by the
     * order list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order; shared by the copies of one playlist object only. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex cannot set it back to -1 because it ignores
     * invalid indexes.
     */
    private int currentIndex = -1;

    static Playlist empty() {
        return EMPTY;
    }

    /** True when a track types entry names a remote feed, which must be fetched to list its tracks. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    void add(AudioItem item) {
        // The order entry is taken before the item is appended, so it equals the new item's index:
        // with 2 items the third gets 2. That entry goes to the end of the order even when the
        // order is shuffled.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // With no current track (-1), passing -1 still gives false.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that matches wins; what counts as a match is up to AudioItem.matches.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are null are never the same, even when one is compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean isEqual(Playlist other) {
        // The size check comes first, so other.items.get(i) below stays in range.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean sharesOrderWith(Playlist other) {
        // This compares references: it is true only when both hold the very same list object, so
        // shuffling one reorders the other.
        return other != null && other.order == order;
    }

    /** A new random play order, which starts with the current track. */
    public void shuffle() {
        // The list is shuffled in place, so every playlist that shares it sees the new order.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // This removes the current index by value, not by position, and then puts it first.
            // For example, current 2 and shuffled [3,2,0,1] give [3,0,1] and then [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        // In shuffle mode this returns the live order list. Otherwise a fresh 0..n-1 list is built
        // on each call, so the shuffled order is kept for when shuffle is turned back on.
        if (shuffleMode == PlaylistOrder.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order. A finished track repeats when repeating one track;
     * past the last track the list starts again when repeating all tracks or when the user asked,
     * and otherwise playback ends: the result is false and the current track stays.
     */
    public boolean moveNext(AdvanceReason reason) {
        // With no tracks this gives false and leaves the current index unchanged.
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps the index and gives true so the same track plays again; this
        // applies only when a track finishes, so a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1, so the position becomes 0 and playback starts
        // at the first track in play order.
        int position = playOrder.indexOf(currentIndex) + 1;
        // For example, with 3 tracks played in sequence and current 2, the position is 3. A
        // finished track with repeat off or one-track then gives false; a manual move or
        // repeat-all wraps to position 0.
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it goes to the last only when repeating all tracks. */
    public boolean movePrevious() {
        // With no tracks this gives false; otherwise it always gives true, even when it stays on
        // the first track.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        // For example, with 4 sequential tracks and current 0, the position is -1. That becomes 3
        // under repeat-all and 0 otherwise, so the first track is kept.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * expand() fetches each remote feed entry and adds the feed's episodes as tracks.
     */
    public static class PlaylistExpander {
        /**
         * build() uses this as both the playlist id and its folder.
         */
        public String path;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClass;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These are volatile so that a thread other than the one running expand() sees their
         * current values through isPending, isExpanding and cancel.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Holds the feed connection in progress, and null between feeds, so that cancel() can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set by any feed that can't be fetched or parsed; build() checks it and then gives null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            // A context that is not an Activity leaves the title null, so parseRss fills it with
            // the first feed's channel title.
            if (context instanceof Activity) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays as they are, fetching no feed. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The loop runs over the files array; a shorter titles, descriptions or types array
            // gives null for the missing entries through entry().
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.Type.fromWord(entry(types, i))));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null array, or an index past its end, gives null rather than throwing.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Adds the tracks of the arrays, replacing each feed entry with its episodes. A feed that
         * can't be fetched or read fails the expansion, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // This is set before the loop, so isPending turns false once expand begins, even when
            // there are no files.
            started = true;
            try {
                // Cancellation is checked between entries; tracks added before the cancel stay in
                // the list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromWord(entry(types, i));
                    if (type == AudioItem.Type.FEED) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            // A failed feed does not stop the loop, so later entries are still
                            // added, but build() will give null.
                            failed = true;
                        }
                    } else {
                        tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    }
                }
            } finally {
                // Set in finally so isExpanding turns false even when an unchecked exception
                // leaves the loop.
                finished = true;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // The connection is stored before the response code is requested, so cancel() can
            // disconnect it while the request is still waiting.
            connection = http;
            try {
                // Any status other than 200 fails this feed, and expand() then marks the expansion
                // failed.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns prefixed names as written, such as
                // "itunes:author", which is why the tag checks below compare full names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser work out the encoding from the document itself.
                parser.setInput(in, null);
                parseRss(parser);
            } finally {
                // Cleared before the disconnect so that a later cancel() does not reach a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /** Reads the channel's title, description, image, author and link, and each item with an enclosure as a track. */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            // Not null only between an item's start tag and its end tag; the tags seen in that
            // span fill in this track.
            AudioItem item = null;
            boolean inImage = false;
            // Cancellation is checked at each parse event, so a cancel stops reading part way
            // through a feed.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                // getName is null for text events; the checks below compare with
                // literal.equals(name), so null is harmless.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                    } else if ("image".equals(name)) {
                        inImage = true;
                        // Takes the image from an href attribute; the url child of an image
                        // element is handled further down.
                        if (parser.getAttributeValue(null, "href") != null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if ("enclosure".equals(name) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (item != null) {
                        if ("title".equals(name)) {
                            // nextText leaves the parser on this element's end tag and the loop's
                            // next() moves past it, so these end tags never reach the END_TAG
                            // branch.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        } else if ("author".equals(name) || "itunes:author".equals(name)) {
                            item.artist = parser.nextText();
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            imageUrl = parser.nextText();
                        }
                    } else if ("title".equals(name)) {
                        // Kept per feed and used as each track's album; the playlist title takes
                        // it only when no title was given.
                        channelTitle = parser.nextText();
                    } else if ("description".equals(name)) {
                        // These go to the expander's own fields, so with several feeds the values
                        // of the last feed read are the ones kept.
                        description = parser.nextText();
                    } else if ("author".equals(name) || "itunes:author".equals(name)) {
                        author = parser.nextText();
                    } else if ("link".equals(name)) {
                        link = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            if (item.artist == null) {
                                // Falls back to the channel author read so far, which is set only
                                // if the channel's author tag came before this item.
                                item.artist = author;
                            }
                            item.album = channelTitle;
                            tracks.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
            // The title is set only once: it stays as given, or takes the first feed's channel
            // title.
            if (title == null) {
                title = channelTitle;
            }
        }

        public void cancel() {
            // The flag is set first so that the loops in expand and parseRss stop, and then the
            // open connection is closed.
            cancelled = true;
            // Copied to a local because readFeed may clear the field at the same time.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isExpanding() {
            return started && !finished;
        }

        public Playlist build() {
            // One failed feed voids the whole expansion.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClass = ownerClass;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built playlist holds the same AudioItem objects as this expander.
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            if (shuffleMode == PlaylistOrder.SHUFFLE) {
                // A new playlist has no current index yet, so shuffle() only shuffles and pins
                // nothing.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist with its save time to a JSON file in the app's files folder, and reads it
     * back.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * Volatile and public: setting it to CANCELLED from another thread is seen by the read
         * loop in open() and by save().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved, in milliseconds. */
        public long timestamp;
        /**
         * Given to the constructor for save(), or set by read().
         */
        private Playlist playlist;
        /**
         * Set only by a successful open(); read() depends on it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            // A cancelled loader does nothing and keeps its CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), fileName);
            // The whole file is read into memory. For a missing file the length is 0 and the
            // FileInputStream below throws FileNotFoundException.
            byte[] data = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                // read() may return fewer bytes than asked, so the loop keeps going until the
                // buffer is full, the stream ends or the loader is cancelled.
                while (read < data.length && !isCancelled()) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            }
            // A cancel during the read leaves json unset and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(data, "UTF-8"));
                // A missing or bad savedAt also throws JSONException and marks the loader FAILED,
                // without throwing to the caller. On success the state stays LOADING until read().
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            // Call this only after open() has set json; before that, json is null.
            try {
                // The null fallbacks matter because org.json drops a key whose value is put as
                // null, so a null field written by save() comes back as null here.
                PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
                expander.description = json.optString("description", null);
                expander.imageUrl = json.optString("imageUrl", null);
                expander.author = json.optString("author", null);
                expander.link = json.optString("link", null);
                expander.ownerClass = json.optString("ownerClass", null);
                // These keys are required; a missing key throws JSONException and an unknown enum
                // name throws IllegalArgumentException, and both become an IOException.
                expander.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("uri", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Tracks are put straight into the expander's list, which this nested class
                    // can reach, so no feed is fetched.
                    expander.tracks.add(item);
                }
                // build() can't give null here because the expander never expanded. No shuffle
                // mode is set on it yet, so the tracks stay in saved order.
                playlist = expander.build();
                // Set after build(), so a saved SHUFFLE mode keeps the sequential order until
                // shuffle() is called.
                playlist.shuffleMode = PlaylistOrder.valueOf(json.getString("shuffleMode"));
                state = LoaderState.DONE;
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist with the time now; a cancelled loader writes nothing. */
        public void save(Context context, String fileName) throws IOException {
            // Unlike open(), a cancelled save throws so that the caller knows nothing was written.
            if (isCancelled()) {
                throw new IOException("Save cancelled");
            }
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The time in milliseconds that open() reads back as timestamp.
                out.put("savedAt", System.currentTimeMillis());
                // With org.json a null value removes the key, so null fields are left out of the
                // file.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("author", playlist.author);
                out.put("link", playlist.link);
                out.put("ownerClass", playlist.ownerClass);
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                // Tracks are written in index order; neither the play order nor the current index
                // is saved.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // The file is replaced whole each time.
                try (OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                    // Encoded as UTF-8 to match the decoding in open().
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Could not write the playlist", e);
            }
        }
    }
}
