package com.mivorio.dev693396.app725108;

/**
 * Process-wide ad state, created on first use.
 */
final class SharedState {
    static final class Holder {
        static final SharedState INSTANCE = new SharedState();
    }

    private SharedState() {
    }
}
