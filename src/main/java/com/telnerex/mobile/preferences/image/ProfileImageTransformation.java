/*
 * Crops a bitmap to a circle for Glide: transform draws the source through a scaled, centred
 * shader into a square bitmap taken from the pool, and getId gives the key Glide files results
 * under.
 */
package com.telnerex.mobile.preferences.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * A Glide transformation for profile pictures: the picture is scaled to cover the target square
 * and cut to the circle inside it.
 */
public class ProfileImageTransformation extends BitmapTransformation {

    public ProfileImageTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The output is the largest square within the requested bounds, so a 300x200 target gives
        // 200x200.
        final int size = Math.min(outWidth, outHeight);
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap may still hold old pixels; clearing it to transparent keeps the corners
        // outside the circle empty.
        result.eraseColor(0);

        // scale so the shorter side fills the square, and centre the longer one
        final float scale = Math.max(size / (float) toTransform.getWidth(), size / (float) toTransform.getHeight());
        // For a 200x100 source drawn at size 100, scale is max(0.5, 1) = 1, dx = (100 - 200) / 2 =
        // -50 and dy = 0, so the middle 100 columns show.
        final float dx = (size - toTransform.getWidth() * scale) / 2f;
        final float dy = (size - toTransform.getHeight() * scale) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(result);
        final float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        return ProfileImageTransformation.class.getName();
    }
}
