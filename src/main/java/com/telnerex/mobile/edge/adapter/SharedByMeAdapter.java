/*
 * Lists the shares made by this account under section headers, using a sectioned BaseListAdapter
 * whose section and row callbacks read from a map of section name to ShareChange lists. setShares
 * stores the map and rebuilds the ordered section names from its keys, and the constructor calls
 * it so lookups work from the start. Each row is drawn from the ShareRequest chosen by
 * shownRequest, with a folder or file icon, a label, a source line and the original path. A row
 * tap goes to ShareOpenListener and a menu choice goes to ShareMenuListener, both with the whole
 * ShareChange.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnerex.mobile.base.sharing.ShareChange;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shares made by this account, in sections ("Private", "Public") as ShareDatabaseHelper
 * groups them. Tapping a row opens the share; its menu button offers edit and unshare.
 */
public class SharedByMeAdapter extends BaseListAdapter {

    private Context context;
    private List<String> sections = new ArrayList<String>();
    private Map<String, List<ShareChange>> shares = new HashMap<String, List<ShareChange>>();
    private ShareMenuListener menuListener;
    private ShareOpenListener openListener;

    public SharedByMeAdapter(Context context, Map<String, List<ShareChange>> shares,
                             ShareMenuListener menuListener, ShareOpenListener openListener) {
        this.context = context;
        this.menuListener = menuListener;
        this.openListener = openListener;
        setShares(shares);
    }

    /** Replaces the shown shares; sections keep the map's key order. */
    public void setShares(Map<String, List<ShareChange>> shares) {
        // A null map becomes empty, so getSectionCount returns 0 and no rows are drawn.
        this.shares = shares != null ? shares : new HashMap<String, List<ShareChange>>();
        // The section index used by every callback is a position in this list of keys; the order
        // follows the map's iteration order, so a LinkedHashMap keeps insertion order while a
        // HashMap has no fixed order.
        this.sections = new ArrayList<String>(this.shares.keySet());
        notifyDataSetChanged();
    }

    /** The request a row stands for: the same rule the fragment uses to open and unshare it. */
    private static ShareRequest shownRequest(ShareChange share) {
        // A changed share with no previous request shows current; a changed share with a previous
        // request shows previous; an unchanged share shows previous.
        return share.changed ? (share.previous == null ? share.current : share.previous) : share.previous;
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getCountForSection(int section) {
        // A section whose key maps to null counts as empty instead of throwing.
        List<ShareChange> list = shares.get(sections.get(section));
        return list == null ? 0 : list.size();
    }

    @Override
    public ShareChange getItem(int section, int position) {
        // Callers stay within getCountForSection, so the list here is present and the position is
        // in range.
        return shares.get(sections.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view that lacks the row's name view, such as a section header, is not reused;
        // a new row is inflated in its place.
        if (view == null || view.findViewById(R.id.shareItemDisplayName) == null) {
            view = LayoutInflater.from(context).inflate(R.layout.share_item_list_row, parent, false);
        }
        final ShareChange share = getItem(section, position);
        ShareRequest request = shownRequest(share);

        TextView nameText = (TextView) view.findViewById(R.id.shareItemDisplayName);
        TextView sharedByText = (TextView) view.findViewById(R.id.sharedbyWith);
        TextView sourceText = (TextView) view.findViewById(R.id.sourceClientName);
        ImageView iconView = (ImageView) view.findViewById(R.id.shareItemIcon);
        ImageView menuButton = (ImageView) view.findViewById(R.id.menu);
        // The thumbnail and expiry views are hidden on every bind, since this list never uses
        // them.
        view.findViewById(R.id.shareItemThumb).setVisibility(View.GONE);
        view.findViewById(R.id.expiryDateLL).setVisibility(View.GONE);

        // priority 0 is a folder, anything else a file
        if (request.priority == 0) {
            iconView.setImageResource(R.drawable.ic_folder);
            // The folder icon is tinted only when a customization colour is set for the toolbar;
            // otherwise it keeps the drawable's own colour.
            if (Customization.getColor(R.layout.toolbar) != null) {
                DrawableCompat.setTint(iconView.getDrawable(), Customization.getColor(R.layout.toolbar));
            }
        } else {
            iconView.setImageResource(R.drawable.ic_file);
        }
        nameText.setText(request.label);
        sourceText.setVisibility(View.VISIBLE);
        // A locked request names the drive string as its source; otherwise request.message fills
        // the same template.
        if (request.locked) {
            sourceText.setText(String.format(context.getString(R.string.shared_from_client), context.getString(R.string.drive)));
        } else {
            sourceText.setText(String.format(context.getString(R.string.shared_from_client), request.message));
        }
        // The description is placed in the original-path template on every row.
        sharedByText.setText(String.format(context.getString(R.string.original_path_of_share), request.description));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openListener != null) {
                    // The whole ShareChange is passed so the listener can choose the request by
                    // the same rule as shownRequest.
                    openListener.openShare(share);
                }
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.share_item_row);
                Menu menu = popup.getMenu();
                // The owner's own shares: no leaving and no discussion here.
                menu.findItem(R.id.leaveShare).setVisible(false);
                menu.findItem(R.id.getDiscussion).setVisible(false);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (menuListener != null) {
                            menuListener.onShareMenuItem(share, item);
                        }
                        // Returning true consumes the selection even when no listener is set.
                        return true;
                    }
                });
                popup.show();
            }
        });
        return view;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null || view.findViewById(R.id.sectionHeaderText) == null) {
            view = LayoutInflater.from(context).inflate(R.layout.share_section_header, parent, false);
        }
        ((TextView) view.findViewById(R.id.sectionHeaderText)).setText(sections.get(section));
        return view;
    }

    public interface ShareMenuListener {
        void onShareMenuItem(ShareChange share, MenuItem item);
    }

    public interface ShareOpenListener {
        void openShare(ShareChange share);
    }
}
