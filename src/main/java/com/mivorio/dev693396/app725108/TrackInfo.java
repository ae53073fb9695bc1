package com.mivorio.dev693396.app725108;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    /**
     * When filled by StreamInfoTask.read, a missing tag is an empty string, not null.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
