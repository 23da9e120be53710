package com.telnerex.mobile.edge.util;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class VersionUtils {

	/** Android 3.1 (API 12) or later. */
	public static boolean hasHoneycombMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/** Android 4.4 (API 19) or later: the storage access framework (document create/delete). */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
