package com.telnerex.mobile.preferences.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.telnerex.mobile.edge.thumbnail.ThumbnailRequest;

import java.lang.ref.WeakReference;

/**
 * Loads thumbnails into ImageViews in the background: a thumbnail found in the memory cache is
 * shown at once; otherwise the loading image is shown while a task looks in the disk cache and
 * then asks the subclass ({@link #processBitmap}) for it, and the result is cached and faded in.
 * A view that is reused for another request cancels the task of its earlier one.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    private ThumbnailCaches imageCache;
    private Bitmap loadingBitmap;
    private boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    protected Resources resources;

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * Shows the thumbnail for request in imageView: from the memory cache when it is there, else
     * the loading image until a background task has it.
     */
    public void loadImage(ThumbnailRequest request, ImageView imageView) {
        if (request == null) {
            return;
        }
        Bitmap value = null;
        if (imageCache != null) {
            value = imageCache.getBitmapFromMemCache(String.valueOf(request.url));
        }
        if (value != null) {
            imageView.setImageBitmap(value);
        } else if (cancelPotentialWork(request, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(request, imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** The image shown while a thumbnail loads. */
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Uses the cache that options describe (kept across configuration changes in fragmentManager)
     * and opens its disk part in the background.
     */
    public void addImageCache(FragmentManager fragmentManager, ThumbnailCaches.CacheOptions options) {
        imageCache = ThumbnailCaches.getInstance(fragmentManager, options);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initDiskCache();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** With true, running tasks stop before loading anything more (the screen is going away). */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * With true, tasks wait before loading (as while a list is flung); false lets them go on.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Loads the bitmap for a request that is in no cache. Called on a background thread.
     *
     * @return the bitmap, or null when there is none
     */
    protected abstract Bitmap processBitmap(ThumbnailRequest data);

    /** The cache in use, or null before {@link #addImageCache}. */
    protected ThumbnailCaches getImageCache() {
        return imageCache;
    }

    /** Opens the disk cache; run in the background by {@link #addImageCache}. */
    protected void initDiskCache() {
        if (imageCache != null) {
            imageCache.initDiskCache();
        }
    }

    /** Empties the memory and disk caches. */
    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    /** Writes out the disk cache. */
    public void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    /** Closes the disk cache. */
    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    /**
     * Cancels the task loading something else into imageView. False when a task for the same
     * request is already running there.
     */
    private static boolean cancelPotentialWork(ThumbnailRequest data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final ThumbnailRequest bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !String.valueOf(bitmapData.url).equals(String.valueOf(data.url))) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(resources, bitmap)
        });
        imageView.setImageDrawable(td);
        td.startTransition(FADE_IN_TIME);
    }

    /** Loads one request's bitmap off the main thread and puts it in its view if still wanted. */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final ThumbnailRequest data;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(ThumbnailRequest data, ImageView imageView) {
            this.data = data;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final String dataString = String.valueOf(data.url);
            Bitmap bitmap = null;

            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (imageCache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = imageCache.getBitmapFromDiskCache(dataString);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = processBitmap(data);
            }
            if (bitmap != null && imageCache != null) {
                imageCache.addBitmapToCache(dataString, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                setImageBitmap(imageView, value);
            }
        }

        @Override
        protected void onCancelled(Bitmap value) {
            super.onCancelled(value);
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /** The view, while it still shows this task's request. */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            return this == bitmapWorkerTask ? imageView : null;
        }
    }

    /** The loading image, holding the task that will replace it. */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
