package com.mivorio.dev693396.app725108;

/**
 * Set-up hook of the ad glue for activity lifecycle events. The app's networks are its NoOp ones,
 * which need no lifecycle set-up.
 */
final class LifecycleHelper {
    static void initialize() {
    }
}
