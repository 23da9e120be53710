/*
 * Shows ShareRequest entries in a RecyclerView and sends taps on a row or on its menu button to
 * two listeners. Each bound view gets a string tag of the form kind:position, where kind 0 marks
 * the whole row and 1 marks the menu button; onClick splits that tag to pick both the item and the
 * action. isOwnerView is fixed at construction and decides both the row text and which menu
 * entries appear. The adapter owns its list, which setItems refills and removeItem shortens.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.model.SelectionItem;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.preferences.TipUtils;
import com.telnerex.mobile.edge.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The adapter's own list object; setItems copies entries into it rather than keeping the
     * caller's list.
     */
    private List<ShareRequest> items;
    private boolean isOwnerView;
    private Context context;
    private ShareItemMenuListener menuListener;
    private ShareItemClickListener clickListener;
    /**
     * Locale date format taken from the context and used to show expiry dates.
     */
    private DateFormat dateFormat;
    private boolean isLargeScreen;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createShareViewHolder returns only ShareViewHolder instances.
        bindShareItem((ShareViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShareViewHolder(parent, viewType);
    }

    public ShareListAdapter(Context context, boolean isOwnerView, ShareItemClickListener clickListener,
                            ShareItemMenuListener menuListener) {
        this.context = context;
        this.items = new ArrayList<ShareRequest>();
        this.isOwnerView = isOwnerView;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        isLargeScreen = AppPrefs.isCommentsAvailable(context);
    }

    /**
     * Looks up the row's child views once for each inflated row.
     */
    public static class ShareViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView nameText;
        TextView sharedByText;
        ImageView thumbView;
        ImageView iconView;
        TextView sourceText;
        ImageView menuButton;
        LinearLayout expiryLayout;
        TextView expiryText;

        public ShareViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.shareItemDisplayName);
            this.sharedByText = (TextView) itemView.findViewById(R.id.sharedbyWith);
            this.iconView = (ImageView) itemView.findViewById(R.id.shareItemIcon);
            this.thumbView = (ImageView) itemView.findViewById(R.id.shareItemThumb);
            this.sourceText = (TextView) itemView.findViewById(R.id.sourceClientName);
            this.menuButton = (ImageView) itemView.findViewById(R.id.menu);
            this.expiryLayout = (LinearLayout) itemView.findViewById(R.id.expiryDateLL);
            this.expiryText = (TextView) itemView.findViewById(R.id.expiryDateValue);
        }
    }

    public ShareViewHolder createShareViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, as RecyclerView requires; viewType is not
        // used.
        View view = LayoutInflater.from(context).inflate(R.layout.share_item_list_row, parent, false);
        return new ShareViewHolder(view);
    }

    /**
     * Binds each share item to the ViewHolder
     */
    public void bindShareItem(ShareViewHolder holder, int position) {

        final ShareRequest item = items.get(position);

        // The adapter handles both clicks. The tag "0:position" tells onClick this was a row tap,
        // and because the position is fixed at bind time, any change to the list must rebind the
        // rows.
        holder.itemView.setOnLongClickListener(this);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag("0" + ":" + position);

        // Priority 0 gets the folder icon, tinted when a customization colour exists; any other
        // value gets the plain file icon. The thumbnail view is hidden in both cases.
        if (item.priority == 0) {
            // folder
            holder.thumbView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(R.drawable.ic_folder);
            if (Customization.getColor(R.layout.toolbar) != null) {
                DrawableCompat.setTint(holder.iconView.getDrawable(), Customization.getColor(R.layout.toolbar));
            }
        } else {
            holder.thumbView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(R.drawable.ic_file);
        }

        holder.nameText.setText(item.label);

        // Owner view: the source line names the client, or the drive string when the share is
        // locked. The second line shows the original path on server versions above 10, and
        // otherwise shows whom the item was shared with.
        if (isOwnerView) {
            holder.sourceText.setVisibility(View.VISIBLE);

            if (item.locked) {
                holder.sourceText
                        .setText(String.format(context.getString(R.string.shared_from_client), context.getString(R.string.drive)));
            } else {
                holder.sourceText.setText(String.format(context.getString(R.string.shared_from_client), item.message));
            }

            if (TipUtils.getCsVersion(context) > 10) {
                if (item.locked) {
                    holder.sharedByText.setText(String.format(context.getString(R.string.original_path_of_share),
                            CVUtilMethods.replaceDriveLetter(item.description)));
                } else {
                    holder.sharedByText
                            .setText(String.format(context.getString(R.string.original_path_of_share), item.description));
                }
            } else {
                if (item.access == Permissions.LinkAccess.PUBLIC) {
                    holder.sharedByText.setText(context.getString(R.string.shared_with) + " : "
                            + context.getString(R.string.publicly_shared));
                } else {
                    // Names are joined with commas and no spaces, so users A and B give "A,B"; an
                    // empty list leaves names blank after the label.
                    List<SelectionItem> users = item.attachments;
                    String names = "";
                    for (int i = 0; i < users.size(); i++) {
                        SelectionItem selectionItem = users.get(i);
                        if (i == 0) {
                            names = selectionItem.entry.getName();
                        } else {
                            names = names + "," + selectionItem.entry.getName();
                        }
                    }
                    holder.sharedByText.setText(context.getString(R.string.shared_with) + " : " + names);
                }
            }
        } else {
            // Recipient view: the source line is hidden and the second line shows who shared the
            // item, from the summary field.
            holder.sourceText.setVisibility(View.GONE);
            holder.sharedByText.setText(context.getString(R.string.shared_by) + " " + item.summary);
        }

        // The tag "1:position" tells onClick to open the menu for this row's item.
        holder.menuButton.setTag("1" + ":" + position);
        holder.menuButton.setOnClickListener(this);

        if (TipUtils.getCsVersion(context) > 10) {
            // show expiry
            holder.expiryLayout.setVisibility(View.VISIBLE);
            holder.expiryText.setTextColor(context.getResources().getColor(R.color.subTextColor));
            // created is treated as seconds and multiplied by 1000 for milliseconds, and zero
            // means no expiry. Example: 1,000,000 becomes 1,000,000,000 ms. If the clock is at or
            // past that, the row shows "expired" in the accent colour; otherwise it shows the
            // formatted date.
            if (item.created != 0) {
                if (System.currentTimeMillis() >= (item.created * 1000L)) {
                    holder.expiryText.setText(context.getString(R.string.expired));
                    holder.expiryText.setTextColor(context.getResources().getColor(R.color.accentColor));
                } else {
                    holder.expiryText.setText(dateFormat.format(new Date(item.created * 1000L)));
                }
            } else {
                holder.expiryText.setText(context.getString(R.string.expiry_not_set));
            }
        } else {
            holder.expiryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clears and refills the owned list; a null argument just leaves it empty.
     */
    public void setItems(List<ShareRequest> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        items.remove(position);
        // A full refresh rebinds every row, so the position tags of the rows after the removed one
        // are rewritten.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        // The tag has the form kind:position; for example, "1:3" opens the menu for item 3 and
        // "0:3" reports a tap on row 3.
        String tagValue = (String) v.getTag();
        String[] tags = tagValue.split(":");
        final int viewType = Integer.parseInt(tags[0]);
        final int position = Integer.parseInt(tags[1]);
        final ShareRequest item = items.get(position);

        if (viewType == 0) {
            if (clickListener != null) {
                clickListener.onItemClick(position, item);
            }
        } else {
            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.share_item_row);
            final Menu menu = popup.getMenu();
            MenuItem editOption = menu.findItem(R.id.edit);
            MenuItem unshareOption = menu.findItem(R.id.unshare);
            MenuItem leaveShareOption = menu.findItem(R.id.leaveShare);
            MenuItem discussionOption = menu.findItem(R.id.getDiscussion);
            // The discussion entry is always hidden; owners lose Leave, and everyone else loses
            // Edit and Unshare.
            discussionOption.setVisible(false);
            if (isOwnerView) {
                leaveShareOption.setVisible(false);
            } else {
                editOption.setVisible(false);
                unshareOption.setVisible(false);
            }
            // The position and item are captured when the menu opens, so the listener gets those
            // values even if the list changes before a choice is made.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    menuListener.onItemMenuClick(position, item, menuItem);
                    return true;
                }
            });
            popup.show();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, so the long press is not consumed and the view's default handling goes
        // on.
        return false;
    }

    /**
     * Receives row taps with the tapped position and its ShareRequest.
     */
    public interface ShareItemClickListener {
        void onItemClick(int position, ShareRequest item);
    }

    /**
     * Receives menu choices with the row position, its ShareRequest and the chosen MenuItem.
     */
    public interface ShareItemMenuListener {
        void onItemMenuClick(int position, ShareRequest item, MenuItem menuItem);
    }
}
