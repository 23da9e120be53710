/*
 * Shows a dialog that takes a name and either creates a folder under a parent or renames an
 * existing item in a share, depending on the dialog type in its arguments. newInstance packs the
 * item, share id, parent guid and type into the argument bundle, and onCreateDialog reads them
 * back and builds the view. The button handlers are attached only once the dialog is shown, so a
 * click can keep the dialog open. A valid name starts SubmitFolderTask, which calls
 * EdgeDriveClient off the UI thread. A status of 0 or 200 reports result code 0 to the target
 * fragment and dismisses the dialog, while other statuses show an error inside it.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.edge.R;

import java.util.regex.Pattern;

public class FolderNameDialogFragment extends DialogFragment {

    private static final String TAG = FolderNameDialogFragment.class.getSimpleName();

    /**
     * Bundle keys are written by newInstance and read back in onCreateDialog. CREATE_DIALOG and
     * RENAME_DIALOG are the only dialogType values that change behaviour, and every comparison
     * with them ignores case.
     */
    private static final String DIALOG_TYPE = "dialog_type";
    private static final String CREATE_DIALOG = "create_dialog";
    private static final String RENAME_DIALOG = "rename_dialog";
    private static final String SHARE_ID = "share_id";
    private static final String PARENT_GUID = "parent_guid";
    private static final String RENAME_BROWSE_MODEL = "browse_model_to_rename";

    int share_id;
    private String parent_guid;

    private BackupItem browseModel;
    private String dialogType;
    private EditText nameEditText;
    private TextView responseMessage;
    private AlertDialog alertDialog;
    private LinearLayout progressLayout;
    private TextView progressText;
    private ImageView folderIcon;
    private String dialogTitle;
    private String positiveButtonText;

    public FolderNameDialogFragment() {
    }

    /**
     * browseModel is only read in rename mode and parent_guid only in create mode. dialogType is
     * dereferenced with equalsIgnoreCase in onCreateDialog and in the task, so it needs a non-null
     * value.
     */
    public static FolderNameDialogFragment newInstance(BackupItem browseModel, int share_id, String parent_guid, String dialogType) {
        FolderNameDialogFragment f = new FolderNameDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(RENAME_BROWSE_MODEL, browseModel);
        args.putInt(SHARE_ID, share_id);
        args.putString(PARENT_GUID, parent_guid);
        args.putString(DIALOG_TYPE, dialogType);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All state is re-read from the arguments on every creation, so a recreated dialog
        // rebuilds the same mode from the bundle rather than from savedInstanceState.
        share_id = getArguments().getInt(SHARE_ID);
        browseModel = getArguments().getParcelable(RENAME_BROWSE_MODEL);
        parent_guid = getArguments().getString(PARENT_GUID);
        dialogType = getArguments().getString(DIALOG_TYPE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because AlertDialog.Builder supplies the container once setView
        // attaches the view.
        View v = inflater.inflate(R.layout.dialog_create_folder, null);
        nameEditText = (EditText)v.findViewById(R.id.folderEditText);
        responseMessage = (TextView)v.findViewById(R.id.responseMessage);
        progressLayout = (LinearLayout)v.findViewById(R.id.progressbarLL);
        progressText = (TextView)v.findViewById(R.id.progressTextView);
        folderIcon = (ImageView)v.findViewById(R.id.folderIcon);

        // A dialogType that matches neither constant leaves dialogTitle and positiveButtonText
        // null.
        if (dialogType.equalsIgnoreCase(CREATE_DIALOG)){
            dialogTitle = getString(R.string.create_folder_dialog_title);
            positiveButtonText = getString(R.string.create_folder_button_text);
        } else if (dialogType.equalsIgnoreCase(RENAME_DIALOG)) {
            folderIcon.setVisibility(View.GONE);
            // Only the title depends on whether the item is a file; the rename call itself is the
            // same for files and folders.
            if (browseModel.isFile()) {
                dialogTitle = getString(R.string.rename_file_dialog_title);
            } else {
                dialogTitle = getString(R.string.rename_folder_dialog_title);
            }
            positiveButtonText = getString(R.string.rename);
            nameEditText.setText(browseModel.getPath());
            // Select the name without its extension
            String name = browseModel.getPath();
            // Example: "report.pdf" gives lastIndexOf 6, so "report" is selected. ".profile" gives
            // 0 and "notes" gives -1, so both select the whole name. An empty name gives 0 and
            // selects the range 0 to 0.
            int endIndex = (name != null && name.length() > 0)? name.lastIndexOf(".") : 0;
            if (endIndex > 0) {
                nameEditText.setSelection(0, endIndex);
            } else {
                nameEditText.setSelection(0, name.length());
            }
        }

        // Setup and attach form components to alert dialog
        builder.setTitle(dialogTitle);
        // No listeners are given here because builder listeners dismiss the dialog right after the
        // click, which would close it before validation or the network call. The real handlers are
        // attached in onShow.
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(positiveButtonText, null)
                .setNegativeButton(R.string.cancel_feedback, null);
        // This watcher is added after setText, so the prefilled rename text does not reach it
        // while alertDialog is still unassigned. Later edits hide any stale error and enable the
        // positive button only while the field is non-empty.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                responseMessage.setVisibility(View.GONE);
                if (charSequence.toString().length() > 0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button starts disabled even when a name is prefilled, so in rename mode it
                // is enabled only after the user edits the text.
                b.setEnabled(false);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once a submission is attempted, even one that fails validation, the back
                        // key and outside touches no longer close the dialog. The only way out is
                        // the buttons.
                        setCancelable(false);
                        // Hide soft keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                        // Perform action on click
                        if (isValidName(nameEditText.getText().toString())) {
                            // A new task is created for each click, because an AsyncTask instance
                            // can be executed only once.
                            new SubmitFolderTask(getActivity()).execute(nameEditText.getText().toString());
                        } else {
                            responseMessage.setVisibility(View.VISIBLE);
                            responseMessage.setText(getString(R.string.name_is_invalid_error));
                        }
                    }
                });
                // The negative button needs an explicit dismiss because its builder listener was
                // null and this click listener replaces the default handling.
                Button n = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Matches valid file name for Windows OS
     * @param fileName  Name of file
     * @return  true if file is valid, false otherwise
     */
    private boolean isValidName(String fileName) {
        // Null and whitespace-only names fail here before the regex is compiled.
        if (fileName == null || TextUtils.isEmpty(fileName.trim())) {
            return false;
        }
        // Define valid file name regex
        String valid = "# Match a valid Windows filename (unspecified file system).          \n" +
                "^                                # Anchor to start of string.        \n" +
                "(?!                              # Assert filename is not: CON, PRN, \n" +
                "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n" +
                "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n" +
                "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n" +
                "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n" +
                "  (?:\\.[^.]*)?                  # followed by optional extension    \n" +
                "  $                              # and end of string                 \n" +
                ")                                # End negative lookahead assertion. \n" +
                "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n" +
                "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n" +
                "$                                # Anchor to end of string.            ";
        // COMMENTS makes the engine ignore unescaped whitespace and the # notes inside the string,
        // which is why the space in the last character class is escaped. The case flags let the
        // lookahead reject "con" and "Lpt1.txt" as well as upper case. For example, "a.txt"
        // matches, while "name." fails on its final dot and "a:b" fails on the colon.
        Pattern p = Pattern.compile(valid, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
        return p.matcher(fileName).matches();
    }

    /**
     * Passing around result to target fragment
     * @param resultCode result code handed to the target fragment
     */
    private void sendResult(int resultCode) {
        // Without a target fragment the result is dropped. Otherwise the target receives its own
        // request code, the given result code and an empty Intent, so only the code carries the
        // outcome.
        if (getTargetFragment() == null) {
            return;
        }
        Intent i = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }

    /**
     * This is an inner class, so it reads and writes the fragment's fields (dialogType, share_id,
     * parent_guid, browseModel and the views) directly.
     */
    private class SubmitFolderTask extends AsyncTask<String, Void, PathCrumb> {

        /**
         * This is the activity captured at click time, and EdgeDriveClient is built from it on the
         * background thread.
         */
        private Context mContext;

        public SubmitFolderTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressLayout != null){
                progressLayout.setVisibility(View.VISIBLE);
            }
            // In create mode the progress text stays as the layout defines it.
            if (dialogType.equalsIgnoreCase(RENAME_DIALOG)) {
                progressText.setText(getString(R.string.rename_progress_text));
            }
        }

        @Override
        protected PathCrumb doInBackground(String... nameStr) {
            EdgeDriveClient d = new EdgeDriveClient(mContext);
            PathCrumb pathCrumb = null;
            // nameStr[0] is the single name passed to execute. Create places it under parent_guid,
            // while rename targets browseModel.name rather than the displayed path.
            if (dialogType.equalsIgnoreCase(CREATE_DIALOG)) {
                pathCrumb = d.createShareFolder(share_id, parent_guid, nameStr[0]);
            } else if (dialogType.equalsIgnoreCase(RENAME_DIALOG)) {
                pathCrumb = d.renameShareFile(share_id, browseModel.name, nameStr[0]);
            }
            return pathCrumb;
        }

        @Override
        protected void onPostExecute(PathCrumb result) {
            super.onPostExecute(result);
            // A dialog closed or rotated away meanwhile has no host to show the result in.
            if (!isAdded()) {
                return;
            }
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            // The PathCrumb index carries the status code. For example, 0 or 200 reports success
            // and dismisses, 3020 shows the same-name error, and any other value shows the mode's
            // generic error. On error the dialog stays open, and the text watcher hides the
            // message on the next edit.
            int statusCode = result.getIndex();
            if ( statusCode== 0 || statusCode== 200) {
                sendResult(0);
                alertDialog.dismiss();
            } else {
                responseMessage.setVisibility(View.VISIBLE);
                if(statusCode == 3020){
                    responseMessage.setText(getString(R.string.existing_item_with_same_name_error));
                } else {
                    if (dialogType.equalsIgnoreCase(CREATE_DIALOG)) {
                        responseMessage.setText(getString(R.string.create_folder_generic_error));
                    } else {
                        responseMessage.setText(getString(R.string.rename_generic_error));
                    }
                }
            }
        }
    }
}
