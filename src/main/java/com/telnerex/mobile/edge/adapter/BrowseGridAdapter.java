/*
 * Shows BackupItem entries as a RecyclerView grid of thumbnails, with one selected item at a time
 * and batch removal. onCreateViewHolder inflates a grid cell and wires its clicks to the
 * RowListener through GridViewHolder. onBindViewHolder loads either an authenticated thumbnail for
 * image files or a fixed placeholder. setSelected and clearSelection track the selection in
 * previousPosition and selectedPosition, flip the items' selected flags and refresh only the cells
 * they touched. removeItems groups positions into contiguous runs so each run is removed with one
 * range notification.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrowseGridAdapter extends SelectableListAdapter {

    private static final String TAG = BrowseGridAdapter.class.getSimpleName();

    private Context context;
    private List<BackupItem> items;
    private FileBrowseAdapter.RowListener listener;
    /**
     * Taken once from LoginHandler at construction; every thumbnail URL and request header comes
     * from it.
     */
    private ViewOptions session;
    /**
     * Both positions use -1 for none; previousPosition holds the selection that the last
     * setSelected call replaced.
     */
    int previousPosition;
    int selectedPosition;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGridHolder((GridViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGridHolder(parent, viewType);
    }

    public BrowseGridAdapter(Context context, List<BackupItem> items, boolean selectable, FileBrowseAdapter.RowListener listener) {
        this.context  = context;
        this.items = items;
        this.listener = listener;
        this.session = LoginHandler.getCurrentSession(context);
        this.previousPosition = -1;
        this.selectedPosition = -1;
    }

    public  GridViewHolder createGridHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.edge_browse_grid_item, parent, false);

        GridViewHolder vh = new GridViewHolder(itemView, listener);
        return vh;
    }

    public void bindGridHolder(GridViewHolder holder, final int position) {

        BackupItem item = items.get(position);
        // Only image files trigger a network load; every other item gets the video placeholder
        // drawable.
        if (CVUtilMethods.isImageFile(item.path)) {
            String imageUrl = RequestBuilder.buildThumbnailRequest(item, session).url;
            // The headers go into the GlideUrl so Glide sends the session values with the
            // thumbnail fetch.
            LazyHeaders.Builder headers = new LazyHeaders.Builder();
            headers.addHeader("Cookie2", session.getUrl()).addHeader("Authtoken", session.getUrl()).addHeader("Console-Type", "Android").
                    addHeader("User-Name", session.getColor());

            // The share token header is added only when extension is non-null and non-empty.
            if (item.extension != null && item.extension.length() > 0) {
                headers.addHeader("Authsharetoken", item.extension);
            }
            GlideUrl url = new GlideUrl(imageUrl, headers.build());
            Glide.with(context).load(url).centerCrop().fallback(R.drawable.ic_image_black)
                    .placeholder(R.drawable.ic_image_black).centerCrop().into(holder.thumbnail);
        } else {
            Glide.with(context).load(Integer.valueOf(R.drawable.ic_video_placeholder)).fallback(R.drawable.ic_video_placeholder)
                    .centerCrop().into(holder.thumbnail);
        }
        // Both branches set a colour because holders are recycled; without the white reset a
        // reused cell would keep the grey of an item bound earlier.
        if (item.selected || isSelected(position)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_200));
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * With 3 selected, setSelected(5) clears item 3, marks item 5 and refreshes cells 3 and 5,
     * while setSelected(-1) only clears the current one. Passing the current position again clears
     * and re-marks that item and lists it twice for refresh.
     */
    public void setSelected(int position) {
        List<Integer> modifiedPositions = new ArrayList<>();
        previousPosition = selectedPosition;
        selectedPosition = position;

        if (previousPosition != -1) {
            items.get(previousPosition).setSelected(false);
            modifiedPositions.add(Integer.valueOf(previousPosition));
        }
        if (selectedPosition != -1) {
            items.get(selectedPosition).setSelected(true);
            modifiedPositions.add(Integer.valueOf(selectedPosition));
        }
        if (modifiedPositions.size() > 0) {
            notifyChanged(modifiedPositions);
        }
    }

    /**
     * Un-marks and refreshes whatever both trackers hold, then resets them so the next setSelected
     * has no previous item to clear.
     */
    public void clearSelection() {
        List<Integer> modifiedPositions = new ArrayList<>();
        if (previousPosition != -1) {
            items.get(previousPosition).setSelected(false);
            modifiedPositions.add(Integer.valueOf(previousPosition));
        }
        if (selectedPosition != -1) {
            items.get(selectedPosition).setSelected(false);
            modifiedPositions.add(Integer.valueOf(selectedPosition));
        }
        if (modifiedPositions.size() > 0) {
            notifyChanged(modifiedPositions);
        }
        previousPosition = -1;
        selectedPosition = -1;
    }

    /**
     * Positions come from the base class's getSelectedPositions, not from selectedPosition, and
     * each maps to its item in the order returned.
     */
    public ArrayList<BackupItem> getSelectedItems() {
        ArrayList<BackupItem> selectedItems = new ArrayList<BackupItem>();
        List<Integer> positions = getSelectedPositions();
        for (Integer position : positions) {
            selectedItems.add(items.get(position.intValue()));
        }

        return selectedItems;
    }

    public BackupItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Sorts the caller's list in place, ascending, then refreshes each position separately.
     */
    public void notifyChanged(List<Integer> changedPositions) {
        Collections.sort(changedPositions, new Comparator() {
            @Override
            public int compare(Object int1, Object int2) {
                return compareAscending((Integer)int1, (Integer)int2);
            }
            public int compareAscending(Integer int1, Integer int2) {
                return int1 - int2; // Ascending
            }
        });
        for (Integer position : changedPositions) {
            notifyItemChanged(position.intValue());
        }
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Sorting descending means removing a higher index never shifts a lower one still waiting. For
     * example, [2,5,3,4] becomes [5,4,3,2], one run of four, handled by removeRange(2,4). [7,3,2]
     * removes 7 alone, then calls removeRange(2,2). The caller's list ends up sorted and empty.
     */
    public void removeItems(List<Integer> changedPositions) {

        Collections.sort(changedPositions, new Comparator() {
            @Override
            public int compare(Object int1, Object int2) {
                return compareDescending((Integer)int1, (Integer)int2);
            }

            public int compareDescending(Integer int1, Integer int2) {
                return int2 - int1;
            }
        });

        while (!changedPositions.isEmpty()) {
            // check for contiguity
            if (changedPositions.size() == 1) {
                removeItem(changedPositions.get(0));
                changedPositions.remove(0);

            } else {
                int count = 1;
                // The run grows while each next position is exactly one less than the one before
                // it.
                while (changedPositions.size() > count && changedPositions.get(count).equals(changedPositions.get(count - 1) - 1)) {
                    ++count;
                }
                if (count == 1) {
                    removeItem(changedPositions.get(0));
                } else {
                    // The last entry of a descending run is its lowest index, so the range starts
                    // there.
                    removeRange(changedPositions.get(count - 1), count);
                }
                for (int i = 0; i < count; ++i) {
                    changedPositions.remove(0);
                }
            }
        }

    }

    /**
     * Removes at the same index itemCount times because each removal shifts the following items
     * down. One range notification then covers the whole block.
     */
    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            items.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }


    public static class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView thumbnail;
        FileBrowseAdapter.RowListener listener;

        public GridViewHolder(View itemView, FileBrowseAdapter.RowListener listener) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.gridThumbnail);
            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        // react in the callback when a view is clicked
        @Override
        public void onClick(View view) {
                // getLayoutPosition reports the position as currently laid out. That is the value
                // the listener receives.
                listener.onItemClick2(getLayoutPosition());

        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getLayoutPosition());
            // Returning false leaves the long-click unconsumed.
            return false;
        }


    }

}
