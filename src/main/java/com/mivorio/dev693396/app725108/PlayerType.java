package com.mivorio.dev693396.app725108;

/**
 * How the app plays remote tracks: straight from the network, or from the cache once downloaded.
 */
enum PlayerType {STREAM, CACHE}
