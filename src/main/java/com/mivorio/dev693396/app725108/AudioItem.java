package com.mivorio.dev693396.app725108;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track's uri points at. Each type has the word that the playlist's track types array
     * uses for it.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream"),
        FEED("feed");

        /**
         * The word as it appears in the track types array.
         */
        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a track types word; an unknown word is a bundled asset. */
        static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * One shared instance whose fields are public, so a change to it shows in every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri is a web address that can be shared. */
    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only a remote file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE && hasLink();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same track: the same uri and type. */
    public boolean matches(AudioItem other) {
        // Two null uris match; titles and other text are not compared.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    static boolean areEqual(AudioItem first, AudioItem second) {
        // Two nulls are equal, but a null and a non-null are not.
        return first == second || (first != null && first.matches(second));
    }

    /**
     * Fields are read in the order writeToParcel writes them; a change to one order must be made
     * in the other.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        // The type travels as its ordinal, so reordering Type's constants changes what a parcel
        // reads back.
        type = Type.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
