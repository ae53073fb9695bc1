package com.mivorio.dev693396.app725108;

/**
 * A live stream server's status: whether it is on the air, its listeners, bitrate and the title
 * it is playing now.
 */
public class TrackMetadata {
    /**
     * Shared by every caller of empty(), so its fields must stay unwritten.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty rather than null.
     */
    String streamTitle = "";

    /** The one "nothing known" value; callers compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
