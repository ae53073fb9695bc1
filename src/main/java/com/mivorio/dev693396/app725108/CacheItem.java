package com.mivorio.dev693396.app725108;

/**
 * The cache's record of one remote track, keyed by its uri.
 */
public class CacheItem {
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * Shared instance: every empty() returns this same object, so changing its fields changes it
     * for all holders.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True when the downloaded file is in the cache folder. */
    public boolean saved;
    /** The file's name in the cache folder. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
