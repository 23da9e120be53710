/*
 * Shows one discussion comment as a header with its replies listed below, and lets the user page
 * in more replies, reply, edit or delete. newInstance packs the discussion, comment, share request
 * and browse model into arguments. onCreate unpacks them and decides canEdit from the share
 * request and the cached current user. onViewCreated binds the header, builds the adapter from the
 * comment's attached children and wires the buttons. Reply and edit open CommentDialogFragment
 * with this fragment as target, using request code 3 for a reply and 2 for an edit, and the result
 * returns through onActivityResult, while paging and deletion run as AsyncTasks that update the
 * adapter and the empty and load-more views.
 */
package com.telnerex.mobile.edge.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.LazyHeaders;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.DiscussionService;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.NodeContainer;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.adapter.RepliesAdapter;
import com.telnerex.mobile.edge.comment.CommentDialogFragment;
import com.telnerex.mobile.edge.recycler.ListDividerDecoration;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.image.ProfileImageTransformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class RepliesListFragment extends SlidingMenuFragment implements View.OnClickListener, RepliesAdapter.CommentOptionsListener {
    private static final String TAG = RepliesListFragment.class.getSimpleName();
    /**
     * Discussion the comment belongs to; here it is only forwarded to CommentDialogFragment.
     */
    private Record discussion;
    /**
     * Top-level comment shown in the header. Its children seed the list, its getOrder() bounds
     * paging, and its level and id select which replies the server returns.
     */
    private TreeNode comment;

    /**
     * Forwarded to every DiscussionService call and comment dialog, together with shareModel.
     */
    private BackupItem browseModel;
    /**
     * May be null, which onCreate treats as full edit rights.
     */
    private ShareRequest shareModel;
    /**
     * Current user from CurrentUserCache, read once in onCreate. Its getCount() takes part in the
     * rights check, and its getUrl() and getColor() values go into the profile image request
     * headers.
     */
    private ViewOptions sessionUser;

    TextView usernameView;
    TextView commentView;
    TextView modifiedTimeView;
    ImageView menuButton;
    CircleImageView profileImage;

    private RecyclerView repliesRecyclerView;
    private TextView noRepliesView;
    private CardView repliesCard;
    private CardView loadMoreCard;
    private TextView loadMoreText;
    private FloatingActionButton replyFab;

    private CoordinatorLayout coordinatorLayout;

    private RepliesAdapter repliesAdapter;

    // true while a page of replies is being fetched
    private boolean fetchingReplies = false;

    // whether the current user may reply, edit or delete
    private boolean canEdit = false;

    // colors for the initials placeholder
    private com.a.a.a.a_2 placeholderOptions = com.a.a.a.a_2.b;

    /**
     * Packs all four objects as parcelable arguments. onCreate reads them back under the same
     * keys, so renaming a key here means changing it there too.
     */
    public static RepliesListFragment newInstance(Record discussion, TreeNode comment, ShareRequest shareRequest, BackupItem browseModel) {
        RepliesListFragment fragment = new RepliesListFragment();
        Bundle args = new Bundle();
        args.putParcelable("replies_list_discussion", discussion);
        args.putParcelable("replies_list_comment", comment);
        args.putParcelable("replies_list_share_model", shareRequest);
        args.putParcelable("replies_list_browse_model", browseModel);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Callers must supply a comment, because onViewCreated calls comment.getChildren() and
        // binds it to the header.
        if(getArguments().getParcelable("replies_list_comment") != null) {
            comment = getArguments().getParcelable("replies_list_comment");
        }

        if(getArguments().getParcelable("replies_list_discussion") != null) {
            discussion = getArguments().getParcelable("replies_list_discussion");
        }

        if(getArguments().getParcelable("replies_list_browse_model") != null) {
            browseModel = getArguments().getParcelable("replies_list_browse_model");
        }

        // Read without a null check because a null share model is a meaningful case below.
        shareModel = getArguments().getParcelable("replies_list_share_model");

        sessionUser = CurrentUserCache.getCurrentUser();

        // Rights are decided in order. No share request means full rights, a share whose kind
        // equals the current user's getCount() value also gets full rights, and otherwise only
        // Permissions.AccessLevel.EDIT grants them. For example, a share with a different kind and
        // a non-EDIT level gives canEdit false, which later hides the header menu, the reply
        // button and the reply menu item.
        if(shareModel == null) {
            canEdit = true;
        } else if(shareModel.kind == sessionUser.getCount()) {
            canEdit = true;
        } else {
            canEdit = (shareModel.accessLevel == Permissions.AccessLevel.EDIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_replies_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        usernameView = (TextView) view.findViewById(R.id.txt_username);
        commentView = (TextView) view.findViewById(R.id.txt_comment);
        modifiedTimeView = (TextView) view.findViewById(R.id.txt_modified_time);
        menuButton = (ImageView) view.findViewById(R.id.menu);
        profileImage = (CircleImageView) view.findViewById(R.id.profilePhoto);

        // The header's menu button is handled by this fragment's own onClick, which builds the
        // comment options popup.
        menuButton.setOnClickListener(this);

        // The header is bound before the list exists; bindComment touches only header views.
        bindComment(comment);

        loadMoreCard = (CardView) view.findViewById(R.id.loadMoreMessageCV);
        loadMoreText = (TextView) view.findViewById(R.id.loadMoreMessage);

        repliesCard = (CardView) view.findViewById(R.id.recyclerViewCV);
        repliesRecyclerView = (RecyclerView) view.findViewById(R.id.repliesRV);
        repliesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        repliesRecyclerView.setHasFixedSize(true);

        // The list starts from the replies already attached to the comment, and FetchRepliesTask
        // adds further pages to the same adapter.
        List<TreeNode> replies = comment.getChildren();
        // canEdit and shareModel let the adapter decide per-row options, and its option selections
        // come back through onCommentOptionSelected.
        repliesAdapter = new RepliesAdapter(getActivity(), replies, this, canEdit, shareModel);

        repliesRecyclerView.setAdapter(repliesAdapter);

        RecyclerView.ItemDecoration itemDecoration = new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        repliesRecyclerView.addItemDecoration(itemDecoration);

        repliesRecyclerView.setHasFixedSize(true);

        noRepliesView = (TextView) view.findViewById(R.id.noRepliesTV);

        // Both visibility updates read repliesAdapter, so they must run after the adapter is
        // created. A fetch reruns both, while adds and deletes rerun only updateEmptyState.
        updateLoadMoreVisibility();

        updateEmptyState();

        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap, unless a fetch is still running, requests the page starting at the
                // adapter's current next offset.
                if(fetchingReplies) {
                    return;
                }
                fetchingReplies = true;
                // The flag is cleared only in FetchRepliesTask.onPostExecute, so a second tap
                // during a fetch cannot request the same offset twice.
                new FetchRepliesTask(repliesAdapter.getNextOffset()).execute();
            }
        });

        // The host must be a RepliesListActivity. Its coordinator layout anchors the delete
        // snackbars, and its floating button becomes the reply button.
        coordinatorLayout = ((RepliesListActivity) getActivity()).getCoordinatorLayout();
        replyFab = ((RepliesListActivity) getActivity()).getFab();

        replyFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // request code 3: reply
                DialogFragment editCommentFragment = CommentDialogFragment.newInstance(browseModel, shareModel, discussion, null, comment, -1, -1, 3);
                // Using code 3 both in newInstance and in setTargetFragment makes the dialog's
                // result reach onActivityResult as a reply, which adds it to the list.
                editCommentFragment.setTargetFragment(RepliesListFragment.this, 3);
                // Show DialogFragment
                editCommentFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.reply));
            }
        });

        // read only
        if(!canEdit) {
            // Read-only users keep the list and paging but lose this fragment's entry points to
            // replying to, editing and deleting the header comment.
            menuButton.setVisibility(View.GONE);
            replyFab.setVisibility(View.GONE);
        }
    }

    private void updateEmptyState() {
        // handle empty list
        if(repliesAdapter.getItemCount() == 0) {
            repliesRecyclerView.setVisibility(View.GONE);
            noRepliesView.setVisibility(View.VISIBLE);
        } else {
            repliesRecyclerView.setVisibility(View.VISIBLE);
            noRepliesView.setVisibility(View.GONE);
        }
    }

    private void updateLoadMoreVisibility() {
        // getOrder() of the comment serves as the total reply count. With 5 replies loaded and
        // getOrder() returning 12 the load-more card shows, and once 12 are loaded it hides.
        if(repliesAdapter.getItemCount() < comment.getOrder()) {
            loadMoreCard.setVisibility(View.VISIBLE);
        } else {
            loadMoreCard.setVisibility(View.GONE);
        }
    }

    private void bindComment(TreeNode reply) {
        // Defaults cover a comment with no user data: username stays empty and placeholderId stays
        // 0.
        String username = "";
        int placeholderId = 0;
        // getResource() carries the author. Its getColor() value is shown as the name, and its
        // getCount() value feeds the placeholder.
        ViewOptions userData = reply.getResource();
        if(userData != null) {
            usernameView.setText(userData.getColor());
            username = userData.getColor();
            placeholderId = userData.getCount();
        } else {
            usernameView.setText("Not Available");
        }

        // placeholder color picked from the user id
        placeholderId = placeholderOptions.a(placeholderId);

        // An empty name becomes the text NA, so a comment without user data shows NA. Any other
        // name, null included, goes through ShareUtils.initials.
        if(username != null && username.isEmpty()) {
            username = "NA";
        } else {
            username = ShareUtils.initials(username);
        }

        // placeholder options
        com.a.a.a_2 options = com.a.a.a_2.a()
                .b()
                .c(ShareUtils.dpToPx(getActivity(), 20))
                .a(ShareUtils.dpToPx(getActivity(), 50))
                .b(ShareUtils.dpToPx(getActivity(), 50))
                .c()
                .a(username, placeholderId);

        // The placeholder drawable is shown at once and is also handed to Glide as both
        // placeholder and error image. It therefore stays when the photo request fails or the
        // comment has no user data.
        profileImage.setImageDrawable(options);
        loadProfilePhoto(profileImage, options, reply);

        commentView.setText(reply.getName());
        // getModifiedTime() is in seconds and is scaled to milliseconds before formatting. The L
        // suffix makes the multiplication long, so large second counts cannot overflow int
        // arithmetic.
        modifiedTimeView.setText(DisplayFormatter.getInstance().formatTimeAgo(reply.getModifiedTime() * 1000L));
    }

    /**
     * Requests the author's 64x64 profile image from the web console. Nothing is loaded when the
     * comment has no user data, so the placeholder set by bindComment remains.
     */
    private void loadProfilePhoto(ImageView imageView, Drawable placeholder, TreeNode reply) {
        ViewOptions userData = reply.getResource();
        if(userData != null) {
            String resource = TemplateBuilder.of("/User/{userId}/ProfileImage?imageSize=Size_64x64").put("userId", userData.getCount()).build();
            // The headers are attached to the GlideUrl itself, so every fetch Glide makes for this
            // URL carries the current user's values and the Android console type.
            com.bumptech.glide.load.model.GlideUrl userImageUrl = new com.bumptech.glide.load.model.GlideUrl(RequestBuilder.buildWebConsoleUrl(getActivity(), resource, false),
                    new LazyHeaders.Builder().addHeader("Cookie2", sessionUser.getUrl())
                            .addHeader("Console-Type", "Android")
                            .addHeader("User-Name", sessionUser.getColor())
                            .build());

            // Glide.with(this) ties the load to this fragment's lifecycle, and
            // ProfileImageTransformation is applied to the bitmap before it is displayed.
            Glide.with(this)
                    .load(userImageUrl)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new ProfileImageTransformation(getActivity())})
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 11 is handled here; any other result goes straight to the super call.
        if (resultCode == 11) {

            TreeNode replyToAdd = null;
            int position = 0;
            int replyAddedPosition = 0;

            // A missing comment extra leaves replyToAdd null, and it is passed on as is.
            if (data.getParcelableExtra("comment") != null) {
                replyToAdd = data.getParcelableExtra("comment");
            }

            position = data.getIntExtra("new_position", 0);

            replyAddedPosition = data.getIntExtra("reply_position", 0);

            // request codes: 2 edit, 3 reply
            if (requestCode == 2) {
                // For an edit, reply_position -1 means the header comment changed, so the header
                // is rebound. Any other value is taken as the adapter row to replace, and a
                // missing extra defaults to row 0.
                if(replyAddedPosition == -1) {
                    bindComment(replyToAdd);
                } else {
                    repliesAdapter.updateComment(replyAddedPosition, replyToAdd);
                }
            } else if (requestCode == 3) {
                // A reply goes through addComment, which adds it to the adapter and refreshes the
                // empty state.
                addComment(replyToAdd);
            }
        }

        // super runs for every request and result code, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addComment(TreeNode reply) {
        repliesAdapter.addComment(reply);
        updateEmptyState();
    }

    /**
     * Loads one page of replies off the main thread starting at the given offset, and applies the
     * result on the main thread in onPostExecute.
     */
    private class FetchRepliesTask extends AsyncTask<Void, Void, NodeContainer> {
        int position;

        private FetchRepliesTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NodeContainer doInBackground(Void... voids) {
            return loadReplies();
        }

        @Override
        protected void onPostExecute(NodeContainer result) {
            // The flag is cleared before the result is examined, so the load-more tap works again
            // even when the result is null or an error.
            fetchingReplies = false;
            onRepliesLoaded(result);
        }

        protected NodeContainer loadReplies() {
            DiscussionService discussionService = new DiscussionService(getActivity());
            // Replies are selected by the comment's level and id, with position as the offset
            // taken from repliesAdapter.getNextOffset() when the tap happened.
            return discussionService.getReplies(shareModel, browseModel, comment.getLevel(), comment.getCommentId(), position);
        }

        protected void onRepliesLoaded(NodeContainer nc) {
            super.onPostExecute(nc);
            // A null container is ignored silently, and a container with a null comment list shows
            // an error toast. An empty list adds no rows but still refreshes both visibility
            // states.
            if (nc != null) {
                if (nc.getComments() != null) {
                    if (nc.getComments() == null || nc.getComments().size() != 0) {
                        repliesAdapter.addComments(0, nc.getComments());
                    }
                    updateLoadMoreVisibility();
                    updateEmptyState();
                } else {
                    Toast.makeText(getActivity(), "Error fetching replies", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Deletes one comment in the background. It then reports through a snackbar, or closes the
     * activity when the deleted item is the header comment.
     */
    private class DeleteCommentTask extends AsyncTask<Void, Void, PathCrumb> {
        /**
         * Shadows the fragment's comment field: this is the node being deleted, which may be a
         * reply row or the header.
         */
        private TreeNode comment;
        private int position;
        /**
         * True when the header comment is deleted; confirmDelete passes its isComment flag here.
         */
        private boolean finishOnSuccess;

        private DeleteCommentTask(TreeNode comment, final int position, final boolean finishOnSuccess) {
            this.comment = comment;
            this.position= position;
            this.finishOnSuccess = finishOnSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PathCrumb doInBackground(Void... voids) {
            return deleteComment();
        }

        @Override
        protected void onPostExecute(PathCrumb result) {
            onDeleteResult(result);
        }

        protected PathCrumb deleteComment() {
            DiscussionService discussionService = new DiscussionService(getActivity());
            return discussionService.deleteComment(comment, shareModel, browseModel);
        }

        /**
         * A PathCrumb whose getIndex() is 0 counts as success. Any other index shows the failure
         * snackbar and leaves the list unchanged.
         */
        protected void onDeleteResult(PathCrumb pathCrumb) {
            super.onPostExecute(pathCrumb);
            if(pathCrumb.getIndex() == 0) {
                if(finishOnSuccess) {
                    getActivity().finish();
                } else {
                    // A deleted reply is removed at the adapter position recorded when its options
                    // were chosen, and the empty state is then refreshed.
                    repliesAdapter.removeComment(position);
                    updateEmptyState();
                    // display snackbar
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.delete_comment_success), Snackbar.LENGTH_SHORT).show();
                }
            } else {
                // display snackbar
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.delete_comment_failed), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for confirmation before deleting. isComment chooses the dialog text and becomes the
     * task's finishOnSuccess flag. The header menu passes position -1 with isComment true, while
     * rows pass their adapter position with false.
     */
    private void confirmDelete(final int position, final TreeNode reply, final boolean isComment) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the delete; any other button does nothing here.
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        new DeleteCommentTask(reply, position, isComment).execute();
                        break;
                }
            }
        };

        if(isComment) {
            DialogHelper.createDeleteConfirmDialog(getActivity(), "Delete Comment", "Are you sure you wish the delete this comment", "", listener).show();
        } else {
            DialogHelper.createDeleteConfirmDialog(getActivity(), "Delete Reply", "Are you sure you wish the delete this reply", "", listener).show();
        }
    }

    @Override
    public void onCommentOptionSelected(int position, TreeNode comment, MenuItem item) {
        switch (item.getItemId()) {
            case  R.id.edit:
                // Unlike the header edit, a row edit passes its adapter position along with
                // request code 2. onActivityResult then uses the returned reply_position to pick
                // the row to replace.
                DialogFragment editCommentFragment = CommentDialogFragment.newInstance(browseModel, shareModel, discussion, comment, null, -1, position, 2);
                editCommentFragment.setTargetFragment(this, 2);
                // Show DialogFragment
                editCommentFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.edit_comment));
                break;
            case R.id.delete:
                // confirm delete
                confirmDelete(position, comment, false);
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the header menu button. It builds a popup of comment options filtered by the
     * current user's rights and runs the chosen action on the header comment.
     */
    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.comments_options);

        Menu menu = popup.getMenu();
        MenuItem replyItem = menu.findItem(R.id.reply);
        MenuItem editItem = menu.findItem(R.id.edit);
        MenuItem deleteItem = menu.findItem(R.id.delete);

        // Edit stays visible only when ShareUtils.isSameAccount accepts the user and comment.
        // Delete stays visible only when ShareUtils.isOwnerOf also accepts the share, and reply
        // only when canEdit is set.
        if(!ShareUtils.isSameAccount(sessionUser, comment, canEdit)) {
            editItem.setVisible(false);
        }

        if(!ShareUtils.isOwnerOf(shareModel, sessionUser, comment, canEdit)) {
            deleteItem.setVisible(false);
        }

        if(!canEdit) {
            replyItem.setVisible(false);
        }

        //registering popup with Menu Item Click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.reply:
                        // The header reply and edit build the same dialogs as the floating button
                        // and the row edit, but with -1 for both positions.
                        DialogFragment editCommentFragment = CommentDialogFragment.newInstance(browseModel, shareModel, discussion, null, comment, -1, -1, 3);
                        editCommentFragment.setTargetFragment(RepliesListFragment.this, 3);
                        // Show DialogFragment
                        editCommentFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.reply));
                        break;
                    case R.id.edit:
                        editCommentFragment = CommentDialogFragment.newInstance(browseModel, shareModel, discussion, comment, null, -1, -1, 2);
                        editCommentFragment.setTargetFragment(RepliesListFragment.this, 2);
                        // Show DialogFragment
                        editCommentFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.edit_comment));
                        break;
                    case R.id.delete:
                        // Deleting the header passes isComment true, so on success the activity
                        // finishes instead of the list being updated.
                        confirmDelete(-1, comment, true);
                        break;
                }
                // Returns true for every item, marking the click as handled.
                return true;
            }
        });

        popup.show();//showing popup menu
    }
}
