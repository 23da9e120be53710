/*
 * Loads thumbnails over HTTP for ImageWorker and keeps the downloaded bytes in a 10 MB disk cache
 * under the "http" cache folder. processBitmap passes each request to fetchBitmap. fetchBitmap
 * waits on cacheLock until openDiskCache has cleared cacheLoading. It then reads the cached entry
 * or downloads it into a cache editor and reads it back, and decodes it down to imageSize by
 * imageSize. Without a disk cache it downloads into memory and decodes from there. Each download
 * sends the session's token and user name as headers.
 */
package com.telnerex.mobile.edge.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.preferences.image.DiskCache;
import com.telnerex.mobile.preferences.image.ImageResizer;
import com.telnerex.mobile.preferences.image.ImageWorker;
import com.telnerex.mobile.preferences.image.ThumbnailCaches;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple subclass of {@link ImageWorker} that fetches and resizes images fetched from a URL.
 */
public class ThumbnailLoader extends ImageWorker {

    /**
     * Starts true so fetchBitmap blocks until openDiskCache has run; openDiskCache is the only
     * place that clears it.
     */
    private boolean cacheLoading = true;
    /**
     * Stays null when free space is too low, opening fails, or after closeCache; fetchBitmap then
     * downloads into memory instead.
     */
    private DiskCache diskCache;
    /**
     * Guards diskCache and cacheLoading and serves as the monitor for the wait in fetchBitmap.
     */
    private final Object cacheLock = new Object();
    private File cacheDir;
    private Context context;
    /**
     * Target width and height in pixels for decoding; 60 unless the two-argument constructor sets
     * another value.
     */
    private int imageSize = 60;
    private ViewOptions session;

    public ThumbnailLoader(Context context) {
        super(context);
        this.context = context;
        // init only warns when offline and picks the cache folder; the cache itself opens in
        // initDiskCache.
        init(context);
    }

    /** A loader that decodes the thumbnails it fetches to imageSize by imageSize pixels. */
    public ThumbnailLoader(Context context, int imageSize) {
        this(context);
        this.imageSize = imageSize;
    }

    /** The session whose token and login go out with each download; without one the logged-in user's are used. */
    public void setSession(ViewOptions session) {
        this.session = session;
    }

    private void init(Context context) {
        checkConnection(context);
        cacheDir = ThumbnailCaches.getDiskCacheDir(context, "http");
    }

    @Override
    protected void initDiskCache() {
        super.initDiskCache();
        openDiskCache();
    }

    private void openDiskCache() {
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        synchronized (cacheLock) {
            // Only use the disk cache when more than 10 MB are free
            if (ThumbnailCaches.getUsableSpace(cacheDir) > 10485760L) {
                try {
                    // The maximum size is the same 10 MB as the free-space threshold.
                    diskCache = DiskCache.open(cacheDir, 1, 1, 10485760L);
                } catch (IOException e) {
                    diskCache = null;
                }
            }
            // Cleared even when the cache failed to open, so waiting loads continue with a null
            // diskCache instead of blocking forever.
            cacheLoading = false;
            // notifyAll wakes every thread waiting in fetchBitmap, not just one.
            cacheLock.notifyAll();
        }
    }

    @Override
    protected void clearCache() {
        super.clearCache();
        // Only an open cache is deleted and reopened; when diskCache is null this does nothing.
        synchronized (cacheLock) {
            if (null != diskCache && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                }
                diskCache = null;
                // Set true and cleared again by openDiskCache while this thread still holds the
                // lock, so waiting threads never see the intermediate state.
                cacheLoading = true;
                openDiskCache();
            }
        }
    }

    @Override
    public void flushCache() {
        super.flushCache();
        // Flush failures are ignored.
        synchronized (cacheLock) {
            if (null != diskCache) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void closeCache() {
        super.closeCache();
        synchronized (cacheLock) {
            // After closing, cacheLoading stays false, so later loads skip the wait and download
            // straight into memory.
            if (null != diskCache) {
                try  {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                        Log.d("BrowseThumbnailWorker", "HTTP cache closed");
                    }
                } catch (IOException e) {
                }
            }
        }
    }


    private void checkConnection(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only warns; construction goes on and the loader still works once a network appears.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            final int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, R.string.no_network_connection_toast, duration).show();
            Log.e("BrowseThumbnailWorker", "checkConnection - no connection found");
        }
    }


    @Override
    public void loadImage(ThumbnailRequest request, ImageView imageView) {
        super.loadImage(request, imageView);
    }

    /**
     * Called by the {@link ImageWorker} to load the bitmap for a request.
     *
     * @param data The data to load the bitmap, in this case, a regular http URL
     * @return The downloaded and resized bitmap
     */
    @Override
    protected Bitmap processBitmap(ThumbnailRequest data) {
        // The request's url doubles as the disk cache key source in fetchBitmap.
        return fetchBitmap(data.url, data.authShareToken);
    }

    /**
     * Loads the bitmap for a URL from the disk cache, downloading it into the cache first
     * when it is missing, or downloading it directly when there is no disk cache.
     *
     * @param url The URL to load the bitmap from
     * @param authShareToken The share token sent with the request, if any
     * @return The downloaded and resized bitmap, or null
     */
    private Bitmap fetchBitmap(String url, String authShareToken) {
        final String diskCacheKey = ThumbnailCaches.hashKeyForDisk(url);
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskCache.Snapshot snapshot;
        boolean cacheMissing = false;
        // The lookup and any cache download run while holding cacheLock, so other loads and the
        // cache methods wait for the download to finish.
        synchronized (cacheLock) {
            // Wait for disk cache to initialize
            while (cacheLoading) {
                try {
                    // An interrupt is ignored; the loop checks the flag again and keeps waiting.
                    cacheLock.wait();
                } catch (InterruptedException e) {}
            }

            cacheMissing = diskCache == null;
            if (diskCache != null) {
                try {
                    snapshot = diskCache.get(diskCacheKey);
                    if (snapshot == null) {
                        // With no editor, nothing is downloaded and the key is simply read again.
                        final DiskCache.Editor editor = diskCache.edit(diskCacheKey);
                        if (editor != null) {
                            if (downloadBitmap(url, authShareToken, editor.newOutputStream(0))) {
                                // Committing makes the entry visible to the get that follows.
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                        snapshot = diskCache.get(diskCacheKey);
                    }
                    if (snapshot != null) {
                        // The cast is needed for getFD, which decoding from a descriptor uses.
                        fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Log.e("BrowseThumbnailWorker", "processBitmap - " + e);
                } catch (IllegalStateException e) {
                    Log.e("BrowseThumbnailWorker", "processBitmap - " + e);
                } finally {
                    // The stream is closed here only when no descriptor was obtained. Otherwise it
                    // stays open for the decode after the lock is released, because the descriptor
                    // is only valid while its stream is open.
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }
        if (cacheMissing) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The buffer holds every byte by now, because downloadBitmap closes its buffered
            // stream, which flushes it, before returning.
            return downloadBitmap(url, authShareToken, buffer) ? decodeDownloaded(buffer.toByteArray()) : null;
        }
        Bitmap bitmap = null;
        if (fileDescriptor != null) {
            try {
                // Decoding runs outside the lock; any failure leaves bitmap null.
                bitmap = ImageResizer.decodeBitmapFromDescriptor(fileDescriptor, imageSize, imageSize, getImageCache());
            } catch (Exception e) {}
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {}
        }
        return bitmap;
    }

    private Bitmap decodeDownloaded(byte[] bytes) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight, without allocating pixels, so the sample
        // size can be chosen before the real decode.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = ImageResizer.calculateInSampleSize(options, imageSize, imageSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Download a bitmap from a URL and write the content to an output stream.
     *
     * @param urlString The URL to fetch
     * @return true if successful, false otherwise
     */
    public boolean downloadBitmap(String urlString, String authShareToken, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        // A session set through setSession takes priority over the logged-in one.
        ViewOptions currentUser = session != null ? session : LoginHandler.getCurrentSession(context);

        String authToken = "";
        String userName = "";

        if(currentUser != null){
            // The token comes from getUrl and the name from getColor. With no user, both headers
            // still go out as empty strings.
            authToken = currentUser.getUrl();
            userName = currentUser.getColor();
        }

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The same token is sent in both the Cookie2 and Authtoken headers.
            urlConnection.setRequestProperty("Cookie2", authToken);
            urlConnection.setRequestProperty("Authtoken", authToken);
            urlConnection.setRequestProperty("Console-Type", "Android");
            urlConnection.setRequestProperty("User-Name", userName);
            // Left out for null or empty tokens; ThumbnailRequest defaults to "".
            if (null != authShareToken && authShareToken.length() > 0) {
                urlConnection.setRequestProperty("Authsharetoken", authShareToken);
            }
            urlConnection.setDoInput(true);

            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(outputStream, 8 * 1024);

            int read;
            // Copies byte by byte; the two 8 KB buffers keep this from making one call per byte on
            // the underlying streams.
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            // The finally block still runs before true is returned. A failure while closing is
            // swallowed, so true is returned even then.
            return true;
        } catch (final IOException e) {
            Log.e("BrowseThumbnailWorker", "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    // Closing flushes the remaining buffered bytes into outputStream and also
                    // closes the caller's stream.
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {}
        }
        return false;
    }
}
