/*
 * Keeps one ViewOptions value under a single fixed key in a static LRU cache of capacity one, so
 * every caller in the process shares the same stored user until it is replaced or cleared.
 */
package com.telnerex.mobile.base.util;

import android.annotation.TargetApi;
import android.util.LruCache;

import com.telnerex.mobile.base.model.ViewOptions;

@TargetApi(12)
public class CurrentUserCache {

    private static LruCache<String, ViewOptions> cache;

    static {
        cache = new LruCache<String, ViewOptions>(1);
    }

    public static ViewOptions getCurrentUser() {
        return (cache != null) ? cache.get("CURRENT_USER") : null;
    }

    public static void setCurrentUser(ViewOptions user) {
        cache.remove("CURRENT_USER");
        // android.util.LruCache rejects a null value with a NullPointerException, so
        // clearCurrentUser is the way to empty the entry.
        cache.put("CURRENT_USER", user);
    }

    public static void clearCurrentUser() {
        cache.remove("CURRENT_USER");
    }

}
