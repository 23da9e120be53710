/*
 * Shows a list of FileOption entries as either tappable rows, each with a tinted icon and a title,
 * or as plain dividers, with each entry's viewType choosing the layout. A tap on a content row
 * calls FileOptionListener with the bound option and with the adapter's mode value, which reaches
 * the holder through its position field. Divider entries carry no title or icon and are never
 * bound.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;

import java.util.List;

public class FileOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<FileOption> options;

    private FileOptionListener listener;

    /**
     * Passed unchanged to every FileOptionHolder and reported back in onOptionClick.
     */
    private int mode = 0;

    public FileOptionsAdapter(Context context, List<FileOption> options, FileOptionListener listener, int mode) {
        this.context = context;
        this.mode = mode;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType 0 inflates a content row, and any other value inflates a divider.
        if (viewType == 0) { //content row
            return new FileOptionHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_file_option, parent, false), this.listener, this.mode);

        } else { //divider
            return new DividerHolder(LayoutInflater.from(context).inflate(R.layout.divider, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileOption option = options.get(position);
        // Divider holders have nothing to bind, so they are skipped.
        if (holder instanceof FileOptionHolder) {
            ((FileOptionHolder) holder).bind(option);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return options.get(position).getViewType();
    }

    public static class FileOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FileOption option;
        TextView titleText;
        ImageView icon;
        FileOptionListener listener;
        /**
         * This holds the adapter's mode from the constructor, not the row's index.
         */
        int position;

        public FileOptionHolder(View itemView, FileOptionListener listener, int position) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.icon = (ImageView) itemView.findViewById(R.id.fileOptionIV);
            this.titleText = (TextView) itemView.findViewById(R.id.fileOptionTitle);
            this.listener = listener;
            this.position = position;
        }

        /**
         * The option is kept so that onClick reports the option currently bound to this recycled
         * row. The tint is applied only when Customization supplies a toolbar colour.
         */
        public void bind(FileOption option) {
            this.option = option;

            icon.setImageResource(option.getIconRes());
            if (Customization.getColor(R.layout.toolbar) != null)
            DrawableCompat.setTint(icon.getDrawable(),
                    Customization.getColor(R.layout.toolbar));

            titleText.setText(option.getTitle());
        }

        @Override
        public void onClick(View view) {
            // With no listener, taps are ignored.
            if (this.listener != null) {
                this.listener.onOptionClick(this.option, position);
            }
        }
    }

    public static class DividerHolder extends RecyclerView.ViewHolder {

        public DividerHolder(View itemView) {
            super(itemView);

        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }


    public interface FileOptionListener {
        void onOptionClick(FileOption option, int position);
    }

    /**
     * The no-argument constructor makes a divider (viewType 1) with no id, title or icon. The
     * three-argument constructor makes a content row (viewType 0).
     */
    public static class FileOption {
        String title;
        int iconRes;
        int viewType; //0 - content row, 1 -divider
        int id;

        public FileOption() {
            this.viewType = 1;
        }

        public FileOption(int id, String title, int iconRes) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
            this.viewType = 0;
        }

        public String getTitle() {
            return title;
        }

        public int getId() {
            return id;
        }

        public int getViewType() {
            return viewType;
        }

        int getIconRes() {
            return iconRes;
        }
    }
}
