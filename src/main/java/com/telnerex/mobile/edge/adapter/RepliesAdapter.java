/*
 * Shows the replies under one comment in a RecyclerView, using the comment row layout with its
 * reply-count view hidden. Edit and delete rights are worked out at bind time from the cached
 * current user through ShareUtils. When the user has neither right, the menu button is hidden. The
 * chosen menu item goes to CommentOptionsListener with the row's current position and the reply.
 * The adapter keeps its own copy of the list: addComment appends at the end, addComments inserts a
 * page at a given index, and getNextOffset reads element 0 as the oldest reply.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The replies to one comment, oldest first. Each row shows the author, text and time and a menu
 * with edit (author only) and delete (author or share owner).
 */
public class RepliesAdapter extends RecyclerView.Adapter<RepliesAdapter.ReplyViewHolder> {

    private Context context;
    private List<TreeNode> replies;
    private CommentOptionsListener optionsListener;
    private boolean canEdit;
    private ShareRequest shareModel;

    public RepliesAdapter(Context context, List<TreeNode> replies, CommentOptionsListener optionsListener,
                          boolean canEdit, ShareRequest shareModel) {
        this.context = context;
        // A copy, so the caller's list is never changed by the add, update and remove methods;
        // null becomes an empty list.
        this.replies = replies != null ? new ArrayList<TreeNode>(replies) : new ArrayList<TreeNode>();
        this.optionsListener = optionsListener;
        this.canEdit = canEdit;
        this.shareModel = shareModel;
    }

    static class ReplyViewHolder extends RecyclerView.ViewHolder {
        TextView userNameText;
        TextView commentText;
        TextView modifiedTimeText;
        ImageView menuButton;

        ReplyViewHolder(View itemView) {
            super(itemView);
            userNameText = (TextView) itemView.findViewById(R.id.txt_username);
            commentText = (TextView) itemView.findViewById(R.id.txt_comment);
            modifiedTimeText = (TextView) itemView.findViewById(R.id.txt_modified_time);
            menuButton = (ImageView) itemView.findViewById(R.id.menu);
            // The shared row layout includes a reply count, which replies never show, so it is
            // hidden once when the row is created rather than on each bind.
            itemView.findViewById(R.id.txt_replies).setVisibility(View.GONE);
        }
    }

    @Override
    public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReplyViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ReplyViewHolder holder, int position) {
        final TreeNode reply = replies.get(position);
        ViewOptions user = reply.getResource();
        holder.userNameText.setText(user != null ? user.getColor() : "Not Available");
        holder.commentText.setText(reply.getName());
        // times are kept in seconds
        holder.modifiedTimeText.setText(DisplayFormatter.getInstance().formatTimeAgo(reply.getModifiedTime() * 1000L));

        ViewOptions sessionUser = CurrentUserCache.getCurrentUser();
        // Both flags are final so the click listener can capture them; they hold the values from
        // this bind until the row is bound again.
        final boolean canEditReply = ShareUtils.isSameAccount(sessionUser, reply, canEdit);
        final boolean canDeleteReply = ShareUtils.isOwnerOf(shareModel, sessionUser, reply, canEdit);
        // The button shows when at least one of edit or delete is allowed, because reply is never
        // offered below.
        holder.menuButton.setVisibility(canEditReply || canDeleteReply ? View.VISIBLE : View.GONE);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.comments_options);
                Menu menu = popup.getMenu();
                // Replies get no reply item, so this menu offers at most edit and delete.
                menu.findItem(R.id.reply).setVisible(false);
                menu.findItem(R.id.edit).setVisible(canEditReply);
                menu.findItem(R.id.delete).setVisible(canDeleteReply);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (optionsListener != null) {
                            // The position is read at click time so it matches the row's current
                            // index after earlier inserts or removals.
                            optionsListener.onCommentOptionSelected(holder.getAdapterPosition(), reply, item);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    /**
     * The id of the oldest reply shown, sent as LAST-COMMENT-ID to fetch the page before it;
     * Integer.MAX_VALUE (the newest page) while none is shown.
     */
    public int getNextOffset() {
        // With replies whose ids are 12, 15 and 19 in order, this returns 12, the id sent to fetch
        // the page before it.
        return replies.isEmpty() ? Integer.MAX_VALUE : replies.get(0).getCommentId();
    }

    public void addComment(TreeNode reply) {
        replies.add(reply);
        // After the append, size - 1 is the new reply's index; for example, 3 replies grow to 4
        // and index 3 is announced.
        notifyItemInserted(replies.size() - 1);
    }

    public void addComments(int position, List<TreeNode> newReplies) {
        // newReplies must not be null, or addAll throws NullPointerException; position must lie
        // from 0 to the current size.
        replies.addAll(position, newReplies);
        notifyItemRangeInserted(position, newReplies.size());
    }

    public void updateComment(int position, TreeNode reply) {
        replies.set(position, reply);
        notifyItemChanged(position);
    }

    public void removeComment(int position) {
        // The list removal and the notification use the same index, so both agree on which row
        // disappears.
        replies.remove(position);
        notifyItemRemoved(position);
    }

    public interface CommentOptionsListener {
        void onCommentOptionSelected(int position, TreeNode comment, MenuItem item);
    }
}
