/*
 * Shows a dialog that collects comment text and, on submit, runs a background task against
 * DiscussionService to start a discussion, add a comment or reply, or edit a comment, depending on
 * the request type passed through newInstance. onCreateDialog unpacks the arguments into fields
 * and wires the text watcher and the submit button. submit picks the task, and each task's
 * handleResult either shows an error inside the dialog or dismisses it and passes the outcome to
 * the target fragment through sendResult. submit, buildComment and both tasks read the fields
 * filled in onCreateDialog, so the dialog must be created before any of them run.
 */
package com.telnerex.mobile.edge.comment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.DiscussionService;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.NodeBinding;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.RecordBinding;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentDialogFragment extends DialogFragment  {

    private static final String TAG = CommentDialogFragment.class.getSimpleName();

    private static final String DISCUSSION_BUNDLE_STRING      = "discussion";
    private static final String COMMENT_BUNDLE_STRING         = "comment";
    private static final String PARENT_COMMENT_BUNDLE_STRING  = "parent_comment";
    private static final String BROWSE_MODEL_BUNDLE_STRING    = "browse_model";
    private static final String SHARE_MODEL_BUNDLE_STRING     = "share_model";
    private static final String NEW_POSITION_BUNDLE_STRING    = "new_position";
    private static final String REPLY_POSITION_BUNDLE_STRING  = "reply_position";
    private static final String COMMENT_REQUEST_TYPE_STRING   = "comment_request_type";

    private String      title;
    private String      submitLabel;
    /**
     * Selects both the dialog wording and the branch in submit; a value other than 1, 2 or 3
     * leaves title and submitLabel null and makes submit do nothing.
     */
    private int         requestType;
    /**
     * Neither position drives any logic here; both are only copied back into the result intent.
     */
    private int         newPosition;
    private int 		replyPosition;

    private EditText    commentText;
    private AlertDialog dialog;
    private TextView    messageView;
    private TextView progressText;

    private BackupItem      browseModel;
    private ShareRequest    shareModel;
    private Record 			discussion;
    private TreeNode 		comment;
    private TreeNode parentComment;
    private LinearLayout progressLayout;

    /**
     * Snapshot of the current user taken when the dialog is built, stamped as the resource on
     * every comment made by buildComment.
     */
    private ViewOptions session;

    /**
     * Every argument goes into the fragment's bundle so it is still there when the fragment is
     * recreated. Type 2 needs a non-null old_comment, because submit edits that object directly.
     */
    public static CommentDialogFragment newInstance(BackupItem model,
													ShareRequest shareModel,
													Record discussion,
													TreeNode old_comment,
													TreeNode parent_comment,
													int new_position,
													int reply_position,
													int originating_type)
    {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle args = new Bundle();
        args.putInt(COMMENT_REQUEST_TYPE_STRING, originating_type);
        args.putParcelable(DISCUSSION_BUNDLE_STRING, discussion);
        args.putParcelable(PARENT_COMMENT_BUNDLE_STRING, parent_comment);
        args.putParcelable(COMMENT_BUNDLE_STRING, old_comment);
        args.putParcelable(BROWSE_MODEL_BUNDLE_STRING, model);
        args.putParcelable(SHARE_MODEL_BUNDLE_STRING, shareModel);
        args.putInt(NEW_POSITION_BUNDLE_STRING, new_position);
        args.putInt(REPLY_POSITION_BUNDLE_STRING, reply_position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_edit_comment, null);

        commentText   = (EditText) dialogView.findViewById(R.id.folderEditText);
        messageView   = (TextView) dialogView.findViewById(R.id.responseMessage);
        progressLayout = (LinearLayout) dialogView.findViewById(R.id.progressbarLL);
        progressText = (TextView)dialogView.findViewById(R.id.progressTextView);

        session = CurrentUserCache.getCurrentUser();

        requestType = getArguments().getInt(COMMENT_REQUEST_TYPE_STRING);

        if (getArguments().getSerializable(BROWSE_MODEL_BUNDLE_STRING) != null) {
            browseModel = (BackupItem) getArguments().getParcelable(BROWSE_MODEL_BUNDLE_STRING);
        }

        shareModel = (ShareRequest) getArguments().getParcelable(SHARE_MODEL_BUNDLE_STRING);

        if (getArguments().getParcelable(DISCUSSION_BUNDLE_STRING) != null) {
            discussion = (Record) getArguments().getParcelable(DISCUSSION_BUNDLE_STRING);
            Log.d(TAG, "Discussion Object - " + discussion.getState());
        }
        if (getArguments().getParcelable(PARENT_COMMENT_BUNDLE_STRING) != null) {
            parentComment = (TreeNode) getArguments().getParcelable(PARENT_COMMENT_BUNDLE_STRING);
        }
        // The edit text is filled before the text watcher is attached, so this prefill does not
        // run the watcher.
        if (getArguments().getParcelable(COMMENT_BUNDLE_STRING) != null) {
            comment = (TreeNode) getArguments().getParcelable(COMMENT_BUNDLE_STRING);
            commentText.setText(comment.getName());
        }

        newPosition = getArguments().getInt(NEW_POSITION_BUNDLE_STRING);
        replyPosition = getArguments().getInt(REPLY_POSITION_BUNDLE_STRING);
        // request types: 1 = new comment, 2 = edit comment, 3 = reply
        if (requestType == 1) {
            title = getString(R.string.add_comment);
            submitLabel = getString(R.string.add);
        } else if (requestType == 2) {
            title = getString(R.string.edit_comment);
            submitLabel = getString(R.string.edit);
        } else if (requestType == 3) {
            title = getString(R.string.reply);
            submitLabel = getString(R.string.submit_feedback);
        }

        builder.setTitle(title);

        // No listener is given here; the real handler is set in onShow. A builder-assigned button
        // would dismiss the dialog on click, but this dialog must stay open until the task reports
        // back.
        builder.setView(dialogView)
                .setPositiveButton(submitLabel, null)
                .setNegativeButton(R.string.cancel_feedback, null);

        dialog = builder.create();
        // Each keystroke hides any earlier error, and submit is enabled only while the field holds
        // at least one character.
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageView.setVisibility(View.GONE);
                if (s.toString().length() > 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) CommentDialogFragment.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled even when edit mode has prefilled the text, so an edit can't be
                // submitted until the user changes it.
                button.setEnabled(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // disable canceling and a second submit once the
                        // request is submitted
                        setCancelable(false);
                        view.setEnabled(false);
                        // dismiss the keyboard
                        ShareUtils.hideKeyboard(getActivity(), commentText);
                        submit();
                    }
                });
            }
        });
        return dialog;
    }

    private void submit() {

        if (requestType == 1) {

            /**
             * if the item already has a discussion
             * add the comment to it
             * else create the discussion with the comment
             */
            if (discussion != null && discussion.getState() > 0) {
                // The comment's level comes from the discussion state. For example, state 5 gives
                // level 5, and SaveCommentTask then calls addComment(5, ...).
                TreeNode comment = buildComment();
                SaveCommentTask task = new SaveCommentTask(comment, true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Reached when there is no discussion or its state is 0 or less; the single new
                // comment is wrapped in a list and sent with createDiscussion.
                List<TreeNode> comments = new ArrayList<>();
                comments.add(buildComment());

                AddCommentTask task = new AddCommentTask(true, comments);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (requestType == 2) {
            // edit text of current comment and save
            comment.setName(commentText.getText().toString());
            // isCreate false routes the task to editComment instead of addComment.
            SaveCommentTask task = new SaveCommentTask(comment, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (requestType == 3) {

            TreeNode comment = buildComment();
            // Without a parent the reply is saved as a top-level comment, and any error shows the
            // comment wording rather than the reply wording.
            if (parentComment != null) {
                comment.setParent(parentComment);
            }
            SaveCommentTask task = new SaveCommentTask(comment, true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Either creates a discussion seeded with the given comments or, when isNew is false, fetches
     * the existing one; the one call in submit passes true.
     */
    private class AddCommentTask extends AsyncTask<Void, Void, RecordBinding> {

        boolean isNew;
        List<TreeNode> comments;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected RecordBinding doInBackground(Void... params) {
            DiscussionService service = new DiscussionService(getActivity());
            return (isNew ? service.createDiscussion(browseModel, shareModel, comments): service.getDiscussion(browseModel, shareModel, Integer.MAX_VALUE));
        }

        protected void onPostExecute(RecordBinding binding) {
            handleResult(binding);
        }

        /**
         * Success is judged the same way as in SaveCommentTask, but the result carries the whole
         * discussion record instead of a single comment.
         */
        protected void handleResult(RecordBinding binding) {
            super.onPostExecute(binding);
            // A dialog closed or rotated away meanwhile has no host to show the result in.
            if (!isAdded()) {
                return;
            }
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            // A null binding only hides the progress row; no message is shown and the dialog stays
            // open.
            if (binding != null) {
                PathCrumb owner = binding.getOwner();
                // Only a non-null owner whose index is 0 counts as success; anything else keeps
                // the dialog open with a generic error.
                if (owner == null || owner.getIndex() != 0) {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(getString(R.string.add_comment_generic_error));
                } else {
                    dialog.dismiss();
                    // Hands back the new discussion with no comment and position 0; replyPosition
                    // is passed through unchanged.
                    sendResult(11, binding.getRecord(), null, 0, replyPosition);
                }
            }
        }

        private AddCommentTask(boolean isNew, List<TreeNode> comments) {
            this.isNew = isNew;
            this.comments = comments;
        }
    }

    /**
     * Packs the four values under the same keys the arguments use and calls the target fragment's
     * onActivityResult directly. With no target fragment set, nothing is delivered, although the
     * caller has already dismissed the dialog.
     */
    private void sendResult(int resultCode, Record discussion, TreeNode note, int position, int pId) {

        Intent intent = new Intent();
        intent.putExtra(DISCUSSION_BUNDLE_STRING, discussion);
        intent.putExtra(COMMENT_BUNDLE_STRING, note);
        intent.putExtra(NEW_POSITION_BUNDLE_STRING, position);
        intent.putExtra(REPLY_POSITION_BUNDLE_STRING, pId);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }

    /**
     * Sends one comment through addComment when isCreate is true and through editComment
     * otherwise, using the comment's own level as the first argument.
     */
    private class SaveCommentTask extends AsyncTask<Void, Void, NodeBinding> {

        private TreeNode comment;

        private boolean isCreate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress row is shown before the background call starts and hidden again in
            // handleResult.
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected NodeBinding doInBackground(Void... params) {
            DiscussionService service = new DiscussionService(getActivity());

            return isCreate ? service.addComment(comment.getLevel(), shareModel, browseModel, comment) :
                    service.editComment(comment.getLevel(), shareModel, browseModel, comment);
        }

        @Override
        protected void onPostExecute(NodeBinding binding) {
            handleResult(binding);
        }

        protected void handleResult(NodeBinding binding) {
            super.onPostExecute(binding);
            if (!isAdded()) {
                return;
            }
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            if (binding != null) {
                PathCrumb owner = binding.getOwner();
                if (owner == null || owner.getIndex() != 0) {
                    messageView.setVisibility(View.VISIBLE);
                    // The wording depends on the comment itself: a comment with a parent (a reply
                    // from type 3) gets the reply error, and any other comment gets the comment
                    // error.
                    if (comment.getParent() == null) {
                        messageView.setText(getString(R.string.add_comment_generic_error));
                    } else {
                        messageView.setText(getString(R.string.add_reply_generic_error));
                    }
                } else {
                    dialog.dismiss();
                    // Unlike AddCommentTask, this sends no discussion; it returns the saved item
                    // together with newPosition so the caller can place it.
                    sendResult(11, null, binding.getItem(), newPosition, replyPosition);
                }
            }
        }

        private SaveCommentTask(TreeNode comment, boolean isCreate) {
            this.comment = comment;
            this.isCreate = isCreate;
        }
    }

    /**
     * Builds an unsaved comment from the trimmed field text and the cached user. The level is
     * copied from the discussion state only when a discussion was supplied; otherwise it keeps the
     * TreeNode default.
     */
    private TreeNode buildComment() {
        TreeNode comment = new TreeNode();
        comment.setName(commentText.getText().toString().trim());
        comment.setResource(session);

        if (discussion != null) {
            comment.setLevel(discussion.getState());
        }

        return comment;
    }
}
