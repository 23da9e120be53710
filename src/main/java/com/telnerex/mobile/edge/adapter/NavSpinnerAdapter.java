package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Breadcrumb adapter for the toolbar's navigation spinner. The closed spinner shows the label of
 * the deepest level in white on the toolbar; the drop-down lists every level from the root, each
 * one indented a little more than its parent. The list is held by reference, so callers change
 * it and call notifyDataSetChanged.
 */
public class NavSpinnerAdapter extends ArrayAdapter<String> {

    private final List<String> levels;

    public NavSpinnerAdapter(Context context, int resource, List<String> levels) {
        super(context, resource, levels);
        this.levels = levels;
    }

    /**
     * The closed spinner always shows the current (last) level, whichever position is selected.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int current = levels.isEmpty() ? position : levels.size() - 1;
        View view = super.getView(current, convertView, parent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(Color.WHITE);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        return view;
    }

    /**
     * Each level is indented by its depth, so the drop-down reads as a folder path.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            int step = (int) (12 * getContext().getResources().getDisplayMetrics().density);
            text.setPadding(step + position * step, text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
        }
        return view;
    }
}
