package com.telnerex.mobile.preferences.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The two caches of processed thumbnails: a memory cache sized as a share of the heap, and a disk
 * cache ({@link DiskCache}) in a directory named by the {@link CacheOptions}. An instance is kept
 * in a retained fragment so it outlives configuration changes. Bitmaps leaving the memory cache
 * are kept softly for {@link ImageResizer} to decode into again.
 */
public class ThumbnailCaches {
    private static final String TAG = "ThumbnailCaches";
    private static final int DISK_CACHE_INDEX = 0;

    private DiskCache diskCache;
    private LruCache<String, Bitmap> memoryCache;
    private final CacheOptions cacheOptions;
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;
    private Set<SoftReference<Bitmap>> reusableBitmaps;

    private ThumbnailCaches(CacheOptions cacheOptions) {
        this.cacheOptions = cacheOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
        }
        memoryCache = new LruCache<String, Bitmap>(cacheOptions.memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                if (reusableBitmaps != null && oldValue.isMutable()) {
                    reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
                }
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // in kilobytes, at least 1
                final int size = getBitmapSize(value) / 1024;
                return size == 0 ? 1 : size;
            }
        };
    }

    /**
     * The cache kept for options.uniqueName in the fragment manager's retained fragment, made from
     * options if there is none yet.
     */
    public static ThumbnailCaches getInstance(FragmentManager fragmentManager, CacheOptions options) {
        final RetainFragment retainFragment = findOrCreateRetainFragment(fragmentManager, options.uniqueName);
        ThumbnailCaches caches = (ThumbnailCaches) retainFragment.getObject();
        if (caches == null) {
            caches = new ThumbnailCaches(options);
            retainFragment.setObject(caches);
        }
        return caches;
    }

    /**
     * Opens the disk cache. Touches the disk, so it is run off the main thread; lookups on the
     * disk cache wait until it is done.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = cacheOptions.diskCacheDir;
                if (diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    if (getUsableSpace(diskCacheDir) > cacheOptions.diskCacheSize) {
                        try {
                            diskCache = DiskCache.open(diskCacheDir, 1, 1, cacheOptions.diskCacheSize);
                        } catch (final IOException e) {
                            cacheOptions.diskCacheDir = null;
                            Log.e(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /** Puts the bitmap in the memory cache and, when it is not there yet, in the disk cache. */
    public void addBitmapToCache(String data, Bitmap value) {
        if (data == null || value == null) {
            return;
        }
        memoryCache.put(data, value);

        synchronized (diskCacheLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                try {
                    DiskCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        final DiskCache.Editor editor = diskCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            value.compress(cacheOptions.compressFormat, cacheOptions.compressQuality, out);
                            out.close();
                            out = null;
                            editor.commit();
                        }
                    } else {
                        snapshot.close();
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /** The bitmap in the memory cache for data, or null. */
    public Bitmap getBitmapFromMemCache(String data) {
        return memoryCache.get(data);
    }

    /** The bitmap in the disk cache for data, or null. Waits for the disk cache to open. */
    public Bitmap getBitmapFromDiskCache(String data) {
        final String key = hashKeyForDisk(data);
        Bitmap bitmap = null;
        synchronized (diskCacheLock) {
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (diskCache != null && !diskCache.isClosed()) {
                DiskCache.Snapshot snapshot = null;
                try {
                    snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        FileDescriptor fd = ((FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX)).getFD();
                        // the stored bitmap is already at its final size
                        bitmap = ImageResizer.decodeBitmapFromDescriptor(fd, Integer.MAX_VALUE, Integer.MAX_VALUE, this);
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    if (snapshot != null) {
                        snapshot.close();
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * A bitmap that left the memory cache and can take the decode described by options, or null.
     * The bitmap is taken out of the reusable set.
     */
    public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        if (reusableBitmaps == null) {
            return null;
        }
        synchronized (reusableBitmaps) {
            final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                if (item != null && item.isMutable()) {
                    if (canUseForInBitmap(item, options)) {
                        iterator.remove();
                        return item;
                    }
                } else {
                    iterator.remove();
                }
            }
        }
        return null;
    }

    /** Empties the memory cache and deletes the disk cache, which is then opened anew. */
    public void clearCache() {
        memoryCache.evictAll();
        synchronized (diskCacheLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                diskCacheStarting = true;
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCache - " + e);
                }
                diskCache = null;
                initDiskCache();
            }
        }
    }

    /** Writes out the disk cache. */
    public void flush() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /** Closes the disk cache; the memory cache stays. */
    public void close() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
                diskCache = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // before KitKat only a bitmap of the same size, decoded unsampled, fits
            return candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
        }
        int sampleSize = Math.max(1, targetOptions.inSampleSize);
        int width = targetOptions.outWidth / sampleSize;
        int height = targetOptions.outHeight / sampleSize;
        int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        return 1;
    }

    /**
     * A cache directory named uniqueName: on external storage when it is mounted (or cannot be
     * removed) and the app has a folder there, else in the internal cache.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File external = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            external = context.getExternalCacheDir();
        }
        final File base = external != null ? external : context.getCacheDir();
        return new File(base, uniqueName);
    }

    /** The hex MD5 of key, usable as a file name. */
    public static String hashKeyForDisk(String key) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes("UTF-8"));
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /** The bytes taken by the bitmap's pixels. */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(Bitmap value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return value.getAllocationByteCount();
        }
        return value.getRowBytes() * value.getHeight();
    }

    /** The bytes that can still be written under path. */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String uniqueName) {
        final String tag = TAG + "_" + uniqueName;
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * What a {@link ThumbnailCaches} is made from: the disk cache directory and sizes, and the
     * format its bitmaps are stored in.
     */
    public static class CacheOptions {
        private final String uniqueName;
        private int memCacheSize = 1024 * 5; // KB
        private long diskCacheSize = 1024 * 1024 * 10; // 10 MB
        private File diskCacheDir;
        private CompressFormat compressFormat = CompressFormat.JPEG;
        private int compressQuality = 70;

        /** Options for a cache whose disk part lives in the cache directory named uniqueName. */
        public CacheOptions(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * Sizes the memory cache as a share of the app's maximum heap, from 0.05 to 0.8 inclusive;
         * 0.25 of a 256 MB heap gives 64 MB.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** A fragment without UI that holds one object and is retained over configuration changes. */
    public static class RetainFragment extends Fragment {
        private Object object;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setObject(Object object) {
            this.object = object;
        }

        public Object getObject() {
            return object;
        }
    }
}
