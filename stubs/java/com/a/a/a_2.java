/*
 * Stand-in for the text-initials drawable of a small drawable library, kept under the shortened
 * name the app's code calls it by (no registry here serves that library under this name). It
 * draws a text (the user's initials) in the middle of a coloured shape. Only the members the app
 * calls: a() starts a builder; on the builder b() begins the configuration, c(int) sets the font
 * size, a(int) the width, b(int) the height, c() ends the configuration, and a(String, int)
 * builds a round drawable of the given colour with the given text.
 */
package com.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class a_2 extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;

    private a_2(Builder builder) {
        super(builder.shape);
        this.text = builder.text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;

        getPaint().setColor(builder.color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Starts a builder: a round shape, white text, size taken from the bounds unless set. */
    public static Builder a() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int count = canvas.save();
        canvas.translate(r.left, r.top);
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        // without a set font size the text takes half the shorter side
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2f : fontSize);
        float baseline = h / 2f - ((textPaint.descent() + textPaint.ascent()) / 2f);
        canvas.drawText(text, w / 2f, baseline, textPaint);
        canvas.restoreToCount(count);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Collects the text, colour, shape and sizes, then builds the drawable. */
    public static class Builder {
        private String text = "";
        private int color = Color.GRAY;
        private int textColor = Color.WHITE;
        private int width = -1;
        private int height = -1;
        private int fontSize = -1;
        private boolean bold;
        private Shape shape = new RectShape();

        private Builder() {
        }

        /** Begins the configuration of sizes. */
        public Builder b() {
            return this;
        }

        /** The font size of the text in pixels. */
        public Builder c(int size) {
            this.fontSize = size;
            return this;
        }

        /** The width in pixels. */
        public Builder a(int width) {
            this.width = width;
            return this;
        }

        /** The height in pixels. */
        public Builder b(int height) {
            this.height = height;
            return this;
        }

        /** Ends the configuration of sizes. */
        public Builder c() {
            return this;
        }

        /** A round drawable of the colour with text in its middle. */
        public a_2 a(String text, int color) {
            this.shape = new OvalShape();
            this.text = text == null ? "" : text;
            this.color = color;
            return new a_2(this);
        }
    }
}
