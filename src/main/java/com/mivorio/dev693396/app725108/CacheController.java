package com.mivorio.dev693396.app725108;

/**
 * The audio cache: keeps which remote tracks are downloaded, where, and what each one is doing.
 */
public interface CacheController {
    interface StatusListener {
        /**
         * key is the cached track's uri, the same key as its CacheItem.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
