/*
 * Shows the comment thread for one shared or browsed item and lets the user add, edit, reply to
 * and delete comments when allowed. Arguments are unpacked and the edit right is computed in
 * onCreate, before onViewCreated builds the list, adapter and buttons, because the adapter and the
 * add button both depend on that flag. Comments load in pages through LoadCommentsTask. Add, edit
 * and reply changes come back from CommentDialogFragment through onActivityResult with request
 * codes 1, 2 and 3. Deletes run in DeleteCommentTask, and every change is written back into the
 * adapter in place by position.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.DiscussionService;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.RecordBinding;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.CommentsActivity;
import com.telnerex.mobile.edge.activity.RepliesListActivity;
import com.telnerex.mobile.edge.adapter.CommentsAdapter;
import com.telnerex.mobile.edge.comment.CommentDialogFragment;
import com.telnerex.mobile.edge.recycler.ListDividerDecoration;
import com.telnerex.mobile.edge.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter calls back into this fragment for reply-count taps and item menu actions. The host
 * activity must be a CommentsActivity, because the add button and the snackbar layout are borrowed
 * from it.
 */
public class CommentsFragment extends SlidingMenuFragment implements CommentsAdapter
        .RepliesListener, CommentsAdapter.MenuListener {

    //Model object
    private ShareRequest shareModel;
    //Model object
    private BackupItem browseModel;
    //Indicate whether opened from the share fragment
    private boolean fromShareFragment;
    /**
     * The discussion record from the latest load or dialog result. It is passed to every comment
     * dialog and to the replies screen, and it stays null until the first load returns a record.
     */
    private Record discussion;
    private RelativeLayout loadIndicator;
    private CardView loadMoreCard;
    private RelativeLayout noDiscussionLayout;
    private RecyclerView commentsList;
    private CommentsAdapter commentsAdapter;
    private TextView loadMoreText;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton addCommentButton;
    private TextView noDiscussionText;
    private ViewOptions currentUser;
    /**
     * Controls whether the add button is shown and which empty-list text appears. It is also
     * handed to the adapter once, at creation.
     */
    private boolean canEdit = false;

    /**
     * Packs the three values under the keys that onCreate reads back, so a re-created fragment
     * gets the same state from its arguments.
     */
    public static CommentsFragment newInstance(ShareRequest shareModel, BackupItem
            browseModel, boolean fromShareFragment) {
        CommentsFragment commentsFragment = new CommentsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("share_model", shareModel);
        arguments.putParcelable("browse_model", browseModel);
        arguments.putBoolean("from_share_fragment", fromShareFragment);
        commentsFragment.setArguments(arguments);
        return commentsFragment;
    }

    public CommentsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shareModel = getArguments().getParcelable("share_model");

            if (getArguments().getParcelable("browse_model") != null) {
                browseModel = getArguments().getParcelable("browse_model");
            }
            fromShareFragment = getArguments().getBoolean("from_share_fragment", false);
        }
        // The cached current user is needed only for the owner check below; with a share present
        // it must not be null, or the comparison throws.
        currentUser = CurrentUserCache.getCurrentUser();
        // With no share, editing is always allowed. With a share, a match between shareModel.kind
        // and currentUser.getCount() grants edit outright; otherwise only an EDIT access level
        // grants it.
        if (shareModel != null) {
            if (shareModel.kind == currentUser.getCount()) {
                canEdit = true;
            } else {
                canEdit = shareModel.accessLevel == Permissions.AccessLevel.EDIT;
            }
        } else {
            canEdit = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMoreCard = (CardView) view.findViewById(R.id.loadMoreMessageCV);
        loadMoreText = (TextView) view.findViewById(R.id.loadMoreMessage);
        commentsList = (RecyclerView) view.findViewById(R.id.commentsRV);
        commentsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        commentsList.setHasFixedSize(true);
        // The adapter starts with no comments; LoadCommentsTask fills it. canEdit is copied in
        // here, so it must already be set, which onCreate does.
        commentsAdapter = new CommentsAdapter(getActivity(),null,this, this,
                browseModel, shareModel, canEdit);
        commentsList.setAdapter(commentsAdapter);
        ListDividerDecoration dividerItemDecoration = new ListDividerDecoration(getActivity
                (), LinearLayoutManager.VERTICAL);
        commentsList.addItemDecoration(dividerItemDecoration);
        commentsList.setHasFixedSize(true);

        loadIndicator = (RelativeLayout) view.findViewById(R.id.listLoadIndicator);
        noDiscussionLayout = (RelativeLayout) view.findViewById(R.id.noDiscussionRL);
        noDiscussionText = (TextView) noDiscussionLayout.findViewById(R.id.noDiscussionFirstLine);

        noDiscussionLayout.setVisibility(View.GONE);

        // The button belongs to the activity, so both its listener and its visibility are set
        // again each time this view is created.
        addCommentButton = ((CommentsActivity) getActivity()).getFloatingActionButton();
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item count is passed as the new comment's position, with reply
                // position 0 and mode 1. Request code 1 makes the result arrive in the add branch
                // of onActivityResult.
                DialogFragment destinationFragment = CommentDialogFragment.newInstance
                        (browseModel, shareModel, discussion, null, null, commentsAdapter
                                .getItemCount(), 0, 1);
                destinationFragment.setTargetFragment(CommentsFragment.this, 1);
                destinationFragment.show(getActivity().getSupportFragmentManager(),
                        getString(R.string
                                .add_comment));
            }
        });
        if(!canEdit) {
            addCommentButton.setVisibility(View.GONE);
        }




        // Each tap fetches from the adapter's current load-more offset, so repeated taps walk
        // further back through the thread.
        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments(commentsAdapter.getLoadMoreOffset());
            }
        });

        // Integer.MAX_VALUE is used as the page value for the first request, as opposed to the
        // offsets used by load more.
        loadComments(Integer.MAX_VALUE);


    }


    /**
     * Shows the load-more card while fewer comments are in the adapter than the discussion's flags
     * value. For example, flags 25 and 10 loaded shows it; 25 and 25 hides it.
     */
    private void updateLoadMoreVisibility(int flags, int count) {
        if(count < flags) {
            loadMoreCard.setVisibility(View.VISIBLE);
        } else {
            loadMoreCard.setVisibility(View.GONE);
        }
    }

    /**
     * The hint that points at the add button is appended only when the user can actually add
     * comments, since the button is hidden otherwise.
     */
    private void updateEmptyText() {
        if(canEdit) {
            noDiscussionText.setText(String.format("%s%s", getString(R.string.no_comments_on_discussion),
                    getString(R.string.to_add_click_icon_below)));
        } else {
            noDiscussionText.setText(getString(R.string.no_comments_on_discussion));
        }

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title prefers the browse item's path and falls back to the share label only when
        // there is no browse item.
        if (browseModel == null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(shareModel.label);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(browseModel.path);
        }
        // Kept for DeleteCommentTask, whose snackbars are attached to the activity's coordinator
        // layout.
        coordinatorLayout = ((CommentsActivity) getActivity()).getCoordinatorLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Every call starts a new task on the shared thread pool, so several quick load-more taps can
     * run at once and insert their results in whatever order they finish. loadAll is always false
     * here, so only getDiscussion is reached from this path.
     */
    private void loadComments(int page) {

        new LoadCommentsTask(false, null, page).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a page of the discussion in the background and merges it into the adapter on the UI
     * thread. When loadAll is set, it instead creates the discussion from the given comments.
     */
    private class LoadCommentsTask extends AsyncTask<Void, Void, RecordBinding> {

        boolean loadAll;
        List<TreeNode> comments;
        int page;

        private LoadCommentsTask(boolean loadAll, List<TreeNode> comments, int page) {

            this.loadAll = loadAll;
            this.comments = comments;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadIndicator.setVisibility(View.VISIBLE);

        }

        @Override
        protected RecordBinding doInBackground(Void... params) {
            DiscussionService discussionService = new DiscussionService(getActivity());
            return loadAll ? discussionService.createDiscussion(browseModel, shareModel,
                    comments) : discussionService.getDiscussion(browseModel, shareModel, page);
        }

        @Override
        protected void onPostExecute(RecordBinding result) {
            super.onPostExecute(result);
            loadIndicator.setVisibility(View.GONE);
            // A null result leaves the screen unchanged apart from hiding the spinner. A result
            // without a record shows the empty-discussion message.
            if (result != null) {
                if (result.getRecord() != null) {
                    discussion = result.getRecord();
                    commentsAdapter.setDiscussion(discussion);
                    // Only a non-null, empty children list counts as "no comments"; a null list
                    // goes to the insert branch.
                    if (result.getRecord().getChildren() != null && result.getRecord()
                            .getChildren().size() == 0) {
                        commentsList.setVisibility(View.GONE);
                        noDiscussionLayout.setVisibility(View.VISIBLE);
                        updateEmptyText();
                    } else {
                        // Each fetched page is inserted at position 0, so a load-more page lands
                        // above the comments already shown.
                        commentsAdapter.insertComments( 0, discussion.getChildren());
                        commentsList.setVisibility(View.VISIBLE);
                        noDiscussionLayout.setVisibility(View.GONE);

                    }
                    // This runs after the insert, so the item count compared with the flags
                    // includes the page just added.
                    updateLoadMoreVisibility(discussion.getFlags(), commentsAdapter.getItemCount());

                } else {
                    noDiscussionLayout.setVisibility(View.VISIBLE);
                    updateEmptyText();
                }


            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Only resultCode 11 is treated as a completed dialog action. The request code picks the
     * handler: 1 adds a comment, 2 edits a comment or reply, 3 adds a reply. These match the codes
     * given to setTargetFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == 11) {
            Record returnedDiscussion;
            TreeNode returnedComment;

            if (intent.getParcelableExtra("discussion") != null) {
                returnedDiscussion = intent.getParcelableExtra("discussion");
            } else {
                returnedDiscussion = null;
            }

            if (intent.getParcelableExtra("comment") != null) {
                returnedComment = intent.getParcelableExtra("comment");
            } else {
                returnedComment = null;
            }

            // Missing position extras default to 0, so a result without them touches the first
            // comment.
            int commentItemPosn = intent.getIntExtra("new_position", 0);

            int replyItemPosn = intent.getIntExtra("reply_position", 0);

            if (requestCode == 1) {
                // Without a returned discussion, the single comment is appended at the end. With
                // one, the whole list is replaced by its children, for example when the first
                // comment created the discussion.
                if (returnedDiscussion == null) {
                    commentsAdapter.insertComment(commentsAdapter.getItemCount(), returnedComment);
                } else {
                    discussion = returnedDiscussion;
                    commentsAdapter.setComments(discussion.getChildren());
                }
                commentsList.scrollToPosition(commentsAdapter.getItemCount()-1);
            } else if (requestCode == 2) {
                updateComment(commentItemPosn, replyItemPosn, returnedComment);
            } else if (requestCode == 3) {
                addReply(commentItemPosn, returnedComment);
            }
            // Hides the empty-state layout once anything is in the list, such as after the first
            // comment is added to an empty discussion.
            if (commentsAdapter.getItemCount() > 0) {
                commentsList.setVisibility(View.VISIBLE);
                noDiscussionLayout.setVisibility(View.GONE);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Appends the reply to the comment at posn, creating the list if it was null, and raises the
     * comment's order by one. The node is then handed back to the adapter so that row redraws.
     */
    private void addReply(int posn, TreeNode returnedCommentReply) {

        TreeNode comment = commentsAdapter.getComment(posn);
        List<TreeNode> replies = comment.getChildren();
        if (replies == null) {
            replies = new ArrayList<>();
        }
        replies.add(returnedCommentReply);
        comment.setOrder(comment.getOrder() + 1);
        comment.setChildren(replies);
        commentsAdapter.replaceComment(posn, comment);

    }

    /**
     * The reverse of addReply: it drops the reply at replyPosn and lowers order by one. Unlike
     * addReply, it needs the comment to already have a child list.
     */
    private void removeReply(int posn, int replyPosn) {
        TreeNode comment = commentsAdapter.getComment(posn);
        List<TreeNode> replies = comment.getChildren();
        replies.remove(replyPosn);
        comment.setOrder(comment.getOrder() - 1);
        comment.setChildren(replies);
        commentsAdapter.replaceComment(posn, comment);
    }


    //Used from both Edit comment and Edit Reply
    private void updateComment(int commentPosn, int replyPosn, TreeNode returnedComment) {
        // A replyPosn of -1 means the top-level comment was edited. Only its name and level are
        // copied onto the existing node, so its replies and other fields stay. Any other value
        // replaces that reply node outright.
        TreeNode
                comment = commentsAdapter.getComment(commentPosn);
        if (replyPosn == -1) {
            comment.setName(returnedComment.getName());
            comment.setLevel(returnedComment.getLevel());
            commentsAdapter.replaceComment(commentPosn, comment);
        } else {
            List<TreeNode> replies = comment.getChildren();
            replies.set(replyPosn, returnedComment);
            comment.setChildren(replies);
            commentsAdapter.replaceComment(commentPosn, comment);
        }

    }

    private void confirmDeleteComment(final int posn, final int replyPosn, final TreeNode
            comment) {
        // Only the positive button starts the delete, on AsyncTask's default serial executor.
        // Negative and other buttons just close the dialog.
        DialogInterface.OnClickListener deleteClickListener = new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        new DeleteCommentTask(comment, posn, replyPosn).execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        DialogHelper.createDeleteConfirmDialog(getActivity(), "Delete Comment",
                "Are you sure you wish the delete this comment", "",
                deleteClickListener).show();

    }


    //Listeners for adapter


    @Override
    public void onItemMenuClick(final int posn, final int replyPosn, final TreeNode comment,
                                MenuItem menuItem) {
        switch (menuItem
                .getItemId()) {
            case R.id.reply:
                // The reply dialog gets the comment as the parent and reply position -1, with
                // request code 3, so addReply handles the result.
                DialogFragment destinationFragment = CommentDialogFragment.newInstance
                        (browseModel, shareModel, discussion, null, comment, posn, -1,
                                3);
                destinationFragment.setTargetFragment(CommentsFragment.this, 3);
                destinationFragment.show(getActivity().getSupportFragmentManager(),
                        getString(R.string
                                .reply));
                break;
            case R.id.edit:
                // The edit dialog gets the item being edited and the reply position the adapter
                // reported, with request code 2, so updateComment can tell a comment edit from a
                // reply edit.
                destinationFragment = CommentDialogFragment.newInstance
                        (browseModel, shareModel, discussion, comment, null, posn, replyPosn,
                                2);
                destinationFragment.setTargetFragment(CommentsFragment.this, 2);
                destinationFragment.show(getActivity().getSupportFragmentManager(),
                        getString(R.string
                                .edit_comment));
                break;
            case R.id.delete:
                confirmDeleteComment(posn, replyPosn, comment);
                break;
        }

    }

    @Override
    public void onRepliesClick(int pos, TreeNode comment) {
        // Uses startActivity rather than a result request, so changes made on the replies screen
        // do not come back through onActivityResult.
        Intent repliesIntent = new Intent(getActivity(), RepliesListActivity.class);
        repliesIntent.putExtra("replies_list_comment", comment);
            repliesIntent.putExtra("replies_list_discussion", discussion);
        repliesIntent.putExtra("replies_list_browse_model", (Parcelable) browseModel);
        repliesIntent.putExtra("replies_list_share_model", (Parcelable) shareModel);
        getActivity().startActivity(repliesIntent);
    }

    /**
     * Deletes one comment or reply on the server, then removes it from the adapter by the
     * positions captured when the menu was opened.
     */
    private class DeleteCommentTask extends AsyncTask<Void, Void, PathCrumb> {

        private TreeNode comment;
        private int position;
        private int replyPosition;


        private DeleteCommentTask(TreeNode returnedComment, int position, int replyPosition) {
            this.comment = returnedComment;
            this.position = position;
            this.replyPosition = replyPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PathCrumb doInBackground(Void... params) {
            DiscussionService discussionService = new DiscussionService(getActivity());
            return discussionService.deleteComment(comment, shareModel, browseModel);
        }

        @Override
        protected void onPostExecute(PathCrumb result) {
            super.onPostExecute(result);

            // An index of 0 is success. A comment whose count is 0 is removed as a top-level row;
            // any other count is treated as a reply and removed from its parent at position.
            if (result.getIndex() == 0) {
                if (comment.getCount() == 0) {
                    commentsAdapter.removeComment(position);
                } else {
                    removeReply(position, replyPosition);
                }
                Snackbar snackbar = Snackbar.make(coordinatorLayout, coordinatorLayout.getResources()
                        .getString(R.string.delete_comment_success), Snackbar.LENGTH_SHORT);
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar.make(coordinatorLayout, coordinatorLayout.getResources()
                        .getString(R.string.delete_comment_failed), Snackbar
                        .LENGTH_SHORT);
                snackbar.show();
            }
        }
    }
}
