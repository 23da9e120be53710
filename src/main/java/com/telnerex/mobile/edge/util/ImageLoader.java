package com.telnerex.mobile.edge.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.telnerex.mobile.preferences.image.ImageResizer;

import java.lang.ref.WeakReference;

/**
 * Loads thumbnails of local files into ImageViews off the main thread. What a thumbnail is made
 * from is up to the subclass ({@link #processBitmap}); results are kept in the memory
 * {@link ImageCache} under the item's string form, and the placeholder shows until they are ready.
 * A view reused for another item cancels the load of its earlier one.
 */
public abstract class ImageLoader {

    private final Resources resources;
    private final int size;
    private Bitmap placeholder;
    private ImageCache cache;

    /** A loader for thumbnails of size by size pixels. */
    public ImageLoader(Context context, int size) {
        this.resources = context.getResources();
        this.size = size;
    }

    /** The thumbnail size in pixels this loader was made with. */
    public int getSize() {
        return size;
    }

    /** The image shown while a thumbnail loads. */
    public void setPlaceholder(int resId) {
        placeholder = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Uses the memory cache kept in fragmentManager, sized at memoryPercent of the heap when it is
     * first made (0.05 to 0.8).
     */
    public void initCache(FragmentManager fragmentManager, float memoryPercent) {
        cache = ImageCache.getInstance(fragmentManager, memoryPercent);
    }

    /**
     * Shows the thumbnail for data in imageView: at once when it is cached, else the placeholder
     * until a background task has made it.
     */
    public void load(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        final String key = String.valueOf(data);
        Bitmap cached = cache != null ? cache.get(key) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        final LoadTask running = getLoadTask(imageView);
        if (running != null) {
            if (key.equals(running.key)) {
                return;
            }
            running.cancel(true);
        }
        final LoadTask task = new LoadTask(data, key, imageView);
        imageView.setImageDrawable(new LoadingDrawable(resources, placeholder, task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes the thumbnail for data. Called on a background thread.
     *
     * @return the thumbnail, or null to keep the placeholder
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Decodes the image file at path sampled down so that it is no smaller than width by height.
     *
     * @return the bitmap, or null when the file is no image
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ImageResizer.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static LoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof LoadingDrawable) {
                return ((LoadingDrawable) drawable).taskReference.get();
            }
        }
        return null;
    }

    /** Makes one item's thumbnail and puts it in its view if the view still wants it. */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object data;
        private final String key;
        private final WeakReference<ImageView> viewReference;

        LoadTask(Object data, String key, ImageView imageView) {
            this.data = data;
            this.key = key;
            this.viewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = processBitmap(data);
            if (bitmap != null && cache != null) {
                cache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = viewReference.get();
            if (bitmap != null && imageView != null && getLoadTask(imageView) == this) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /** The placeholder, holding the task that will replace it. */
    private static class LoadingDrawable extends BitmapDrawable {
        private final WeakReference<LoadTask> taskReference;

        LoadingDrawable(Resources resources, Bitmap placeholder, LoadTask task) {
            super(resources, placeholder);
            taskReference = new WeakReference<LoadTask>(task);
        }
    }
}
