/*
 * Binds a list of BackupItem entries to RecyclerView rows, each showing a name, an optional path
 * line, an icon or a Glide-loaded thumbnail, size and modified text, and shared and favorite
 * markers. Row and menu taps pass through RowHolder to a RowListener, which receives the row's
 * layout position. One highlighted row is tracked in currentSelected and previousSelected:
 * setSelectedPosition moves it and clearSelection drops it, while the multi-selection comes from
 * the SelectableListAdapter base through isSelected and getSelectedPositions. The removal methods
 * shift or reset the tracked indices as the list shrinks, so later highlight changes still point
 * at the right rows.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.preferences.TipUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowseAdapter extends SelectableListAdapter {

    private Context context;
    private List<BackupItem> items;

    private RowListener clickListener;

    /**
     * Both flags start from the constructor's pathVisible argument and can then be changed on
     * their own through their setters; bindRow shows the path line when either is true.
     */
    private boolean pathVisible;
    private boolean searchMode;
    private boolean showMenu;
    private boolean hideFavorites;
    /**
     * When this or its detail is null, bindRow leaves pathText as it is.
     */
    private BackupItem2 filter;
    /**
     * Set from TipUtils.getCsVersion when the adapter is built, and passed as the last argument of
     * every shouldDisplaySharedIcon lookup.
     */
    private int sortMode;
    private ShareDatabaseHelper permissionChecker;
    private ViewOptions session;

    /**
     * Indexes into items for the single highlighted row; -1 means no row.
     */
    int previousSelected;
    int currentSelected;

    /**
     * When true, bindRow skips the shared-icon lookup and canSelect returns selectionAllowed.
     */
    private boolean inSelection;
    private boolean selectionAllowed;

    private static final String TAG = FileBrowseAdapter.class.getSimpleName();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns RowHolder instances.
        this.bindRow((RowHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createRowHolder(parent, viewType);
    }

    public FileBrowseAdapter(Context context, List<BackupItem> items, BackupItem2 filter, boolean pathVisible, boolean showMenu,
                             RowListener clickListener) {


        this.context = context;
        this.items = items;

        this.filter = filter;

        this.pathVisible = pathVisible;
        this.searchMode = pathVisible;
        this.showMenu = showMenu;
        this.clickListener = clickListener;

        // These values are read once here, so a later change to the preference or session is seen
        // only by a new adapter.
        this.sortMode = TipUtils.getCsVersion(context);
        session = LoginHandler.getCurrentSession(context);
        this.permissionChecker = new ShareDatabaseHelper(context);
        this.selectionAllowed = AppPrefs.isCommentsAvailable(context);
        // -1 stands for no highlighted row; setSelectedPosition, clearSelection and removeItem all
        // test for it.
        this.previousSelected = -1;
        this.currentSelected = -1;
    }

    public RowHolder createRowHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_list_row_layout, parent, false);
        return new RowHolder(v, clickListener);
    }

    public void bindRow(RowHolder row, int index) {
        BackupItem item = items.get(index);



            // Expanded items show a ticked checkbox and no menu, and other items hide the
            // checkbox. Each branch sets every visibility because a recycled row keeps whatever
            // the previous bind left.
            if (item.expanded) {

                row.checkBox.setChecked(true);
                row.checkBox.setVisibility(View.VISIBLE);
                row.menuButton.setVisibility(View.GONE);

            } else {

                row.checkBox.setChecked(false);
                row.checkBox.setVisibility(View.GONE);
                if (canSelect(item)) {
                    row.menuButton.setVisibility(View.VISIBLE);
                } else {
                    row.menuButton.setVisibility(View.GONE);
                }

            }

        row.nameText.setText(item.path);

        // pathText is only filled and shown when a filter with a detail is present. If neither
        // flag is set, it is hidden.
        if (pathVisible || searchMode) {
            if (filter != null && filter.getDetail() != null) {
                String path;
                path = String.valueOf(filter.getDetail().getCount());

                // The filter detail's count, as a string, is passed together with the hex-decoded
                // item.timestamp to replacePrefixWithDrive, and the result becomes the path line.
                row.pathText.setText(CVUtilMethods.replacePrefixWithDrive(path, CVUtilMethods.decodeHexEscapes(item.timestamp)));
                row.pathText.setVisibility(View.VISIBLE);
            }
        } else {
            row.pathText.setVisibility(View.GONE);
        }

        boolean shared = false;

        // During selection the database lookup is skipped, so shared stays false and no shared
        // icon or shared folder variant is shown.
        if (!this.inSelection) {

            shared = permissionChecker.shouldDisplaySharedIcon(item.parentPath, item.sequence, item.depth, session.getCount(), this.sortMode);
        }

        // Files whose path CVUtilMethods treats as an image get a Glide thumbnail in thumb. Every
        // other item shows a static drawable in icon.
        if (item.isFile() && CVUtilMethods.isImageFile(item.path)) {

            row.icon.setVisibility(View.GONE);
            row.thumb.setVisibility(View.VISIBLE);

            String reqUrl = RequestBuilder.buildThumbnailRequest(item, session).url;

            com.bumptech.glide.load.model.LazyHeaders.Builder headers = new com.bumptech.glide.load.model.LazyHeaders.Builder();
            // The thumbnail request carries session values in its headers. Authsharetoken is added
            // only when item.extension is non-empty.
            headers
                    .addHeader("Cookie2", session.getUrl())
                    .addHeader("Authtoken", session.getUrl())
                    .addHeader("Console-Type", "Android")
                    .addHeader("User-Name", session.getColor());


            if (item.extension != null && item.extension.length() > 0) {
                headers.addHeader("Authsharetoken", item.extension);
            }

            com.bumptech.glide.load.model.GlideUrl imgReq = new com.bumptech.glide.load.model.GlideUrl(reqUrl, headers.build());

            // The jpg extension drawable is shown while the thumbnail loads and when the load
            // model is null.
            Glide.with(context)
                    .load(imgReq)
                    .centerCrop().fallback(R.drawable.file_extension_jpg)
                    .placeholder(R.drawable.file_extension_jpg)
                    .into(row.thumb);

        } else {

            row.thumb.setVisibility(View.GONE);
            row.icon.setVisibility(View.VISIBLE);


            // Deleted items and folders both get the folder icon, switched to the shared variant
            // when shared is true. The tint is applied only when Customization returns a colour
            // for the toolbar layout.
            if (item.deleted || item.folder) {

                row.icon.setImageResource(R.drawable.ic_folder);

                if (shared) {
                    row.icon.setImageResource(R.drawable.ic_folder_shared);
                }
                if (Customization.getColor(R.layout.toolbar) != null)
                DrawableCompat.setTint(row.icon.getDrawable(),
                        Customization.getColor(R.layout.toolbar));
            } else {
                // get icon
                Drawable image = CVUtilMethods.getIconDrawable(this.context, item.path);
                row.icon.setImageDrawable(image);
            }


        }

        if (shared) {
            row.sharedIcon.setVisibility(View.VISIBLE);
        } else {
            row.sharedIcon.setVisibility(View.GONE);
        }


        // The size is shown whenever totalBytes is nonzero, with a trailing " -" that separates it
        // from the modified text.
        if (item.totalBytes != 0) {
            row.sizeText.setVisibility(View.VISIBLE);
            row.sizeText.setText(item.totalBytesText + " -");
        } else {
            row.sizeText.setVisibility(View.GONE);
        }

        // The modified line depends on getBytes() being positive, which is a separate test from
        // the totalBytes check above.
        if (item.getBytes() > 0) {
            row.modifiedText.setText(this.context.getString(R.string.modified_) + item.bytesText);
            row.modifiedText.setVisibility(View.VISIBLE);
        } else {
            row.modifiedText.setVisibility(View.GONE);
        }

        // A row is highlighted either through item.selected, which setSelectedPosition sets, or
        // through the base class's multi-selection.
        if (item.selected || isSelected(index)) {
            row.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_200));
        } else {
            row.itemView.setBackgroundColor(Color.WHITE);
        }


        // Unless favorites are hidden, every bind queries the database for this item's sequence,
        // name and the session label.
        if (hideFavorites) {
            row.favoriteIcon.setVisibility(View.GONE);
        } else if (CVUtilMethods.existsInDatabase(context, item.getSequence(), item.name, session.getLabel())) {
            row.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            row.favoriteIcon.setVisibility(View.GONE);
        }

        // While PasscodeLockActivity.logoutPending is set, file rows are dimmed to 20% opacity and
        // folders stay opaque. Alpha is reset in the other branch because rows are recycled.
        if (PasscodeLockActivity.logoutPending && item.isFile()) {
            row.itemView.setAlpha(0.2f);
        } else {
            row.itemView.setAlpha(1);
        }

    }



    /**
     * The item argument is not consulted: outside selection the result is true, and inside
     * selection it is the AppPrefs value read at construction.
     */
    private boolean canSelect(BackupItem item) {

        if(inSelection) {

            return selectionAllowed;
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Example: if currentSelected is 3 and this is called with 5, item 3 is unselected, item 5 is
     * selected, and rows 3 and 5 are refreshed. Passing -1 only clears the current row. The
     * previous value is overwritten, not accumulated.
     */
    public void setSelectedPosition(int position) {

        List<Integer> changed = new ArrayList<>();

        previousSelected = currentSelected;
        currentSelected = position;

        if (previousSelected != -1) {
            items.get(previousSelected).setSelected(false);
            changed.add(previousSelected);
        }

        if (currentSelected != -1) {
            items.get(currentSelected).setSelected(true);
            changed.add(currentSelected);
        }

        if (changed.size() > 0)
        notifyItemsChanged(changed);

    }

    /**
     * The rows are refreshed before both indices are reset, because the loop needs the old indices
     * to know which items to unselect.
     */
    public void clearSelection() {

        List<Integer> changed = new ArrayList<>();

        if (previousSelected != -1) {
            items.get(previousSelected).setSelected(false);
            changed.add(previousSelected);
        }

        if (currentSelected != -1) {
            items.get(currentSelected).setSelected(false);
            changed.add(currentSelected);
        }

        if (changed.size() > 0)
        notifyItemsChanged(changed);

        previousSelected = -1;
        currentSelected = -1;
    }

    /**
     * Returns true unless some selected item is a folder, so an empty selection also gives true.
     */
    public boolean isDownloadOptionVisible() {
        boolean result = true;

        for(Integer i : getSelectedPositions()) {
            if(items.get(i).folder) {
                result = false;
                break;
            }
        }
        Log.d(TAG, "Is download option visible - " + result);

        return result;
    }

    /**
     * Items come back in the order getSelectedPositions yields them.
     */
    public ArrayList<BackupItem> getSelectedItems() {
        ArrayList<BackupItem> result = new ArrayList<>();
        for (Integer i : getSelectedPositions()) {
            result.add(items.get(i));
        }
        return result;
    }

    public void setPathVisible(boolean pathVisible) {
        this.pathVisible = pathVisible;
    }

    public void setHideFavorites(boolean hideFavorites) {
        this.hideFavorites = hideFavorites;
    }

    /**
     * Every position passed to these callbacks is RowHolder's layout position at the moment of the
     * tap.
     */
    public interface RowListener {
        void onItemClick2(int position);
        void onItemMenuClick(int position, View v);
        boolean onItemLongClick(int position);
    }

    public BackupItem getItem(int index) {
        return items.get(index);
    }

    public static class RowHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener {
        RelativeLayout imageHolder;
        ImageView icon;
        ImageView thumb;
        ImageView sharedIcon;
        TextView nameText;
        TextView pathText;
        TextView sizeText;
        TextView modifiedText;
        ImageView menuButton;
        RelativeLayout rightPanel;
        ImageView favoriteIcon;
        CheckBox checkBox;

        RowListener listener;


        public RowHolder(View itemView, RowListener listener) {
            super(itemView);

            imageHolder = (RelativeLayout) itemView.findViewById(R.id.imageHolder);
            icon = (ImageView) itemView.findViewById(R.id.browseIcon);
            thumb = (ImageView) itemView.findViewById(R.id.browseThumb);
            sharedIcon = (ImageView) itemView.findViewById(R.id.isShared);
            nameText = (TextView) itemView.findViewById(R.id.browseName);
            pathText = (TextView) itemView.findViewById(R.id.searchPath);
            sizeText = (TextView) itemView.findViewById(R.id.browseBackupSizeText);
            modifiedText = (TextView) itemView.findViewById(R.id.browseModifiedText);
            menuButton = (ImageView) itemView.findViewById(R.id.menu);
            rightPanel = (RelativeLayout) itemView.findViewById(R.id.rightPanel);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.isFavorited);
            checkBox = (CheckBox) itemView.findViewById(R.id.browseItemChecked);
            // The checkbox is display-only. It is disabled and not focusable, and its ticked state
            // is set only by bindRow.
            checkBox.setFocusable(false);
            checkBox.setEnabled(false);

            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            menuButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // The menu button and the whole row share this listener, and the view id decides which
            // callback runs.
            if(view.getId() == R.id.menu) {
                listener.onItemMenuClick(getLayoutPosition(), view);
            } else {
                listener.onItemClick2(getLayoutPosition());
            }

        }

        @Override
        public boolean onLongClick(View view) {
            // Returns whatever the listener returns, so a consumed long click suppresses the
            // normal click.
            return listener.onItemLongClick(getLayoutPosition());
        }
    }


    /**
     * Sorts the caller's list in place into ascending order, then refreshes each row. Duplicate
     * positions are refreshed once per entry.
     */
    public void notifyItemsChanged(List<Integer> positions) {

        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return compareIndices(o1, o2);
            }

            public int compareIndices(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });

        for (int i : positions) {
            notifyItemChanged(i);
        }
    }

    /**
     * Example: with currentSelected at 5, removing 2 makes it 4, and removing 5 makes it -1.
     * previousSelected follows the same rules.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        if (currentSelected == position) currentSelected = -1;
        else if (currentSelected > position) currentSelected--;
        if (previousSelected == position) previousSelected = -1;
        else if (previousSelected > position) previousSelected--;
        notifyItemRemoved(position);
    }

    /**
     * Example: [2, 7, 3, 6, 8] sorts to [8, 7, 6, 3, 2]. The run 8, 7, 6 becomes
     * removeItemRange(6, 3), then 3, 2 becomes removeItemRange(2, 2). The caller's list ends up
     * empty.
     */
    public void removeItems(List<Integer> positions) {

        // sorted descending so that removals do not shift the remaining positions
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return compareIndices(o1, o2);
            }

            public int compareIndices(Integer o1, Integer o2) {
                return o2 - o1;
            }
        });

        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                // count the run of consecutive positions at the head of the list
                int count = 1;
                // A run continues while each next position is exactly one below the one before it.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    // The last entry of a descending run is its lowest position, so it is the
                    // start of the range.
                    removeItemRange(positions.get(count - 1), count);
                }

                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }

    /**
     * Removing at positionStart count times takes out a contiguous block, because each removal
     * shifts the next item down into that index. Unlike removeItem, it leaves currentSelected and
     * previousSelected as they are.
     */
    private void removeItemRange(int positionStart, int count) {
        for (int i = 0; i < count; ++i) {
            this.items.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, count);
    }
}
