/*
 * Displays a discussion's top-level comments in a RecyclerView, one TreeNode per row, and passes
 * taps to caller-supplied listeners. onBindViewHolder fills each recycled row from its node and
 * sets up two click paths: the replies count goes to RepliesListener, and the overflow menu goes
 * to MenuListener with a reply position of -1. ShareUtils checks against the cached current user
 * decide which menu items show. The list is changed through the set, insert, replace and remove
 * methods, and each one sends the matching RecyclerView notification so only the affected rows
 * rebind. getLoadMoreOffset reads element 0 as the oldest comment, so older pages belong at the
 * front.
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

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The top-level comments of a discussion, oldest first. Each row shows the author, text and time,
 * the number of replies (tapping it opens them) and a menu with reply, edit and delete.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    private Context context;
    private List<TreeNode> comments;
    private RepliesListener repliesListener;
    private MenuListener menuListener;
    private BackupItem browseModel;
    private ShareRequest shareModel;
    private boolean canEdit;
    private Record discussion;

    public CommentsAdapter(Context context, List<TreeNode> comments, RepliesListener repliesListener,
                           MenuListener menuListener, BackupItem browseModel, ShareRequest shareModel,
                           boolean canEdit) {
        this.context = context;
        // The caller's list is kept by reference here, so later inserts and removals change that
        // same list; setComments instead works on a copy.
        this.comments = comments != null ? comments : new ArrayList<TreeNode>();
        this.repliesListener = repliesListener;
        this.menuListener = menuListener;
        this.browseModel = browseModel;
        this.shareModel = shareModel;
        this.canEdit = canEdit;
    }

    /**
     * Caches the row's child views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView userNameText;
        TextView commentText;
        TextView modifiedTimeText;
        TextView repliesText;
        ImageView menuButton;

        CommentViewHolder(View itemView) {
            super(itemView);
            userNameText = (TextView) itemView.findViewById(R.id.txt_username);
            commentText = (TextView) itemView.findViewById(R.id.txt_comment);
            modifiedTimeText = (TextView) itemView.findViewById(R.id.txt_modified_time);
            repliesText = (TextView) itemView.findViewById(R.id.txt_replies);
            menuButton = (ImageView) itemView.findViewById(R.id.menu);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {
        // The TreeNode's getResource() is the author, and its getColor() is the text shown in the
        // name field; getOrder() is read below as the reply count.
        final TreeNode comment = comments.get(position);
        ViewOptions user = comment.getResource();
        holder.userNameText.setText(user != null ? user.getColor() : "Not Available");
        holder.commentText.setText(comment.getName());
        // times are kept in seconds
        holder.modifiedTimeText.setText(DisplayFormatter.getInstance().formatTimeAgo(comment.getModifiedTime() * 1000L));
        // Both branches set the visibility because rows are recycled: without the else, a row that
        // last showed a comment with replies would keep a visible count.
        if (comment.getOrder() > 0) {
            holder.repliesText.setVisibility(View.VISIBLE);
            // The count is passed twice: once to pick the plural form (1 picks the singular, 3 the
            // plural) and once as the format argument that prints the number.
            holder.repliesText.setText(context.getResources().getQuantityString(R.plurals.number_of_replies,
                    comment.getOrder(), comment.getOrder()));
        } else {
            holder.repliesText.setVisibility(View.GONE);
        }
        holder.repliesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repliesListener != null) {
                    // getAdapterPosition is read at click time, not taken from the bound position,
                    // so the row's current index is reported even after inserts or removals above
                    // it; it can be RecyclerView.NO_POSITION while the row is being removed.
                    repliesListener.onRepliesClick(holder.getAdapterPosition(), comment);
                }
            }
        });
        // With canEdit false the whole menu is unreachable, so reply, edit and delete are all
        // unavailable.
        holder.menuButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.comments_options);
                Menu menu = popup.getMenu();
                // The current user is read on each click rather than at bind time, so the menu
                // reflects whoever is signed in when it opens.
                ViewOptions sessionUser = CurrentUserCache.getCurrentUser();
                // edit for the author only, delete for the author or the share's owner
                menu.findItem(R.id.edit).setVisible(ShareUtils.isSameAccount(sessionUser, comment, canEdit));
                menu.findItem(R.id.delete).setVisible(ShareUtils.isOwnerOf(shareModel, sessionUser, comment, canEdit));
                menu.findItem(R.id.reply).setVisible(canEdit);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (menuListener != null) {
                            // -1: the menu acts on the top-level comment, not on one of its replies
                            menuListener.onItemMenuClick(holder.getAdapterPosition(), -1, comment, item);
                        }
                        // Returning true consumes the selection even when no listener is set.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void setDiscussion(Record discussion) {
        this.discussion = discussion;
    }

    public void setComments(List<TreeNode> comments) {
        // Copying detaches the adapter from the caller's list, and null becomes an empty list so
        // getItemCount returns 0.
        this.comments = comments != null ? new ArrayList<TreeNode>(comments) : new ArrayList<TreeNode>();
        notifyDataSetChanged();
    }

    public void insertComments(int position, List<TreeNode> newComments) {
        if (newComments == null) {
            return;
        }
        // position must lie from 0 to the current size; for example, inserting a page of 20 older
        // comments at 0 moves the existing rows to 20 and beyond and makes the new first element
        // the next load offset.
        comments.addAll(position, newComments);
        notifyItemRangeInserted(position, newComments.size());
    }

    public void insertComment(int position, TreeNode comment) {
        comments.add(position, comment);
        notifyItemInserted(position);
    }

    public TreeNode getComment(int position) {
        return comments.get(position);
    }

    public void replaceComment(int position, TreeNode comment) {
        // Replaces the node at position with the edited one and rebinds only that row.
        comments.set(position, comment);
        notifyItemChanged(position);
    }

    public void removeComment(int position) {
        comments.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The id of the oldest comment shown, sent as LAST-COMMENT-ID to fetch the page before it;
     * Integer.MAX_VALUE (the newest page) while none is shown.
     */
    public int getLoadMoreOffset() {
        // With comments whose ids are 40, 41 and 57 in order, this returns 40; with an empty list
        // it returns Integer.MAX_VALUE.
        return comments.isEmpty() ? Integer.MAX_VALUE : comments.get(0).getCommentId();
    }

    public interface RepliesListener {
        void onRepliesClick(int position, TreeNode comment);
    }

    public interface MenuListener {
        /**
         * replyPosition is -1 for calls from this adapter; the menu here acts only on top-level
         * comments.
         */
        void onItemMenuClick(int position, int replyPosition, TreeNode comment, MenuItem menuItem);
    }
}
