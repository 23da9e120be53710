/*
 * Started service that watches the external image and video media store tables and logs each
 * change it is told about; binding is not supported. The observer built in onCreate is used for
 * both registrations and removed in onDestroy, and onStartCommand returns START_STICKY so the
 * system recreates the service after killing it.
 */
package com.telnerex.mobile.edge.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

public class PhotosListenerService extends Service {

    private ContentObserver observer;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // new Handler() takes the current thread's looper, and onCreate runs on the main thread,
        // so onChange is delivered there.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d("PhotosListenerService", "In media store on change method!!!");
            }
        };
        // notifyForDescendants is true, so changes to individual item URIs under each table also
        // reach onChange, not only changes to the table URI itself.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering the same observer instance removes both registrations made in onCreate.
        getContentResolver().unregisterContentObserver(observer);
    }
}
