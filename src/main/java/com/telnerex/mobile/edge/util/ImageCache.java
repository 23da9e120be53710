/*
 * Keeps an in-memory LRU cache of bitmaps keyed by string, with a capacity that is a fraction of
 * the process's maximum heap, counted in kilobytes. getInstance stores the single ImageCache in a
 * retained fragment without UI, found by a fixed tag, so the same cache outlives activity
 * recreation on configuration changes. put adds only keys that are absent and ignores nulls; get
 * returns the cached bitmap or null.
 */
package com.telnerex.mobile.edge.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

public class ImageCache {
    private LruCache<String, Bitmap> cache;

    private ImageCache(float percent) {
        initCache(percent);

    }

    /**
     * The first call on a FragmentManager creates the cache with percentCache; later calls return
     * the stored instance and ignore percentCache.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, float percentCache){
        RetainFragment fragment=getRetainFragment(fragmentManager);
        ImageCache cache=(ImageCache)fragment.getObject();
        if(cache==null){
            cache=new ImageCache(percentCache);
            fragment.setObject(cache);
        }
        return cache;
    }
    private void initCache(float percent){
        final int bitMapMemCacheSize=calculateCacheSize(percent);
        // sizeOf is overridden so the capacity counts kilobytes rather than entries; the budget
        // and each entry's size must stay in the same unit.
        cache =new LruCache<String, Bitmap>(bitMapMemCacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return calculateSize(key,value);
            }

            protected int calculateSize(String key, Bitmap value) {
                int bitmapSize=getBitmapSize(value)/1024;
                // Bitmaps under 1 KB count as 1, so every entry weighs something; e.g. a 100x100
                // ARGB_8888 bitmap is 40000 bytes, 39 KB after integer division.
                return bitmapSize == 0 ? 1: bitmapSize;
            }
        };
    }

    public void put(String key, Bitmap bitmap) {

        if(key!=null && bitmap!=null ){

            // An existing entry is never replaced, and the get call also marks that key as most
            // recently used.
            if(cache !=null && cache.get(key)==null){
                cache.put(key, bitmap);
            }
        }
    }
    public Bitmap get(String key) {
        if(cache!=null){
            Bitmap bitmap=cache.get(key);
            if(bitmap!=null){
                return bitmap;
            }
        }

        return null;
    }

    // == getBitMapSize ==
    @TargetApi(12)
    public static int getBitmapSize(Bitmap value) {
        // From API 12 getByteCount is used; older versions multiply bytes per row by the height.
        if (VersionUtils.hasHoneycombMr1()) {
            return value.getByteCount();
        }
        // pre HC-MR1
        return value.getRowBytes() * value.getHeight();
    }



    // == sizing methods ==

    public static int calculateCacheSize(float percent) {

        // E.g. percent 0.25 with a 256 MB heap gives 0.25 * 268435456 / 1024 = 65536 KB of budget.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }

        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
    public static RetainFragment getRetainFragment(FragmentManager fm) {
        RetainFragment ret = null;

        // The fixed tag makes every caller on the same FragmentManager share one fragment and so
        // one cache.
        ret = (RetainFragment) fm.findFragmentByTag("ImageCache_UploadDownload");

        if (ret == null) {
            ret = new RetainFragment();
            // commitAllowingStateLoss lets this run after state is saved; the add is committed
            // asynchronously, so the new fragment is returned directly rather than looked up
            // again.
            fm.beginTransaction().add(ret, "ImageCache_UploadDownload").commitAllowingStateLoss();
        }
        return ret;
    }



    /**
     * A simple non-UI Fragment that stores a single Object and is retained over configuration
     * changes. It will be used to retain the ImageCache object.
     */
    public static class RetainFragment extends Fragment {
        /**
         * Holds the ImageCache; it lasts only as long as this fragment instance, which
         * setRetainInstance keeps across recreation.
         */
        private Object retainObject;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store a single object in this Fragment.
         *
         * @param object The object to store
         */
        public void setObject(Object object) {
            retainObject = object;
        }

        /**
         * Get the stored object from this Fragment.
         *
         * @return The stored object
         */
        public Object getObject() {
            return retainObject;
        }
    }



}
