/*
 * Keeps one shared registry of FileSyncObserver objects keyed by watched path, so watching a path
 * that is already watched does nothing and unwatching removes and stops its observer. Both changes
 * to the map are synchronized on the manager.
 */
package com.telnerex.mobile.edge.autoupload;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FileSyncManager {
    private static FileSyncManager instance = null;

    Map<String, FileSyncObserver> observers = new HashMap<String, FileSyncObserver> ();

    private FileSyncManager () {}

    public static FileSyncManager getInstance () {
        if (instance == null) {
            synchronized (FileSyncManager.class) {
                if (instance == null)
                    instance = new FileSyncManager ();
            }
        }
        return instance;
    }

    public synchronized void watch ( Context context, String destPath, String path) {
        // Ensure we only create one observer per path.
        if (observers.get (path) == null) {
            FileSyncObserver observer = new FileSyncObserver (context, destPath, path);
            observers.put (path, observer);
            observer.startWatching ();
        }
    }

    /**
     * The path must already be watched: for an unknown path remove returns null and the
     * stopWatching call throws a NullPointerException.
     */
    public synchronized void unwatch ( String path)
    {
        observers.remove( path).stopWatching();
    }
}
