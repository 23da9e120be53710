/*
 * A RecyclerView that lays items out in a grid and, when a column width is given in its XML
 * attributes, recomputes the column count on every measure pass from the measured width. All three
 * constructors go through init, which reads that width once and installs a one-column
 * GridLayoutManager. onMeasure then only changes that manager's span count.
 */
package com.telnerex.mobile.edge.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView implementation that automatically adjusts the number
 * of grid columns to fit the available space.
 */
public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager layoutManager;
    /**
     * Values of 0 or below, including this -1 default, turn column fitting off, so the grid keeps
     * one column.
     */
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Initialize the instance
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Index 0 is the only entry in attrsArray; a missing attribute yields -1.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts at one span; the real count is set in onMeasure once the width is known.
        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) { //Only if columnWidth was set in xml
            // Integer division drops the remainder: a 1080 px width with 300 px columns gives 3
            // spans, and a view narrower than one column gives 0, which max raises to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
