package com.telnerex.mobile.preferences.util;

/**
 * The licence check behind the features that need a licence (tap handling in the preview,
 * thumbnails while flinging, export). No licence key exists for this app and none is made, so
 * the check always answers unlicensed (false): nothing may pass it.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * Whether the app holds a valid licence. With no licence key there is nothing to verify, so
     * this is always false.
     */
    public static boolean isLicensed() {
        return false;
    }
}
