package com.mivorio.dev693396.app725108;

/**
 * How the app plays remote tracks: straight from the network.
 */
enum PlayerType {STREAM}
