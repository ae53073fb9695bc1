package com.mivorio.dev693396.app725108;

/**
 * Network type codes that the ad helpers report.
 */
final class AdNetworkTypes {
    /**
     * The code reported when ads are off; its value is 0.
     */
    static final int DISABLED = 0;

    /**
     * Not instantiable; the class only holds constants.
     */
    private AdNetworkTypes() {
    }
}
