package com.mivorio.dev693396.app725108;

/**
 * When the cache may be used: cached files count only while their storage is there, and queued
 * downloads restart only then too.
 */
final class NetworkPolicy {
    static boolean isCacheAllowed() {
        // Both checks rest on storage availability alone; network state plays no part.
        return StorageUtils.isStorageAvailable();
    }

    static boolean isDownloadAllowed() {
        return StorageUtils.isStorageAvailable();
    }

    private NetworkPolicy() {
    }
}
