package com.mivorio.dev693396.app725108;

/**
 * Receives the tags that a file track info task read.
 */
interface MetadataCallback {
    void onInfoFetched(TrackInfo trackInfo);
}
