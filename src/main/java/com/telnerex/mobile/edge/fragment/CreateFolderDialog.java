/*
 * Dialog that asks for a name and then either creates a folder under parentFolderPath or renames
 * browseModel, depending on whether dialogType is "create_dialog" or "rename_dialog". newInstance
 * stores each input in the arguments bundle, and onCreateDialog reads them back by the same keys,
 * builds the view and wires the buttons once the dialog is shown. A valid name starts
 * CreateFolderTask, which calls EdgeDriveClient off the UI thread. On a success status the task
 * reports to the target fragment through sendResult and dismisses the dialog; otherwise it shows
 * an error and leaves the dialog open for another try.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.edge.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateFolderDialog extends DialogFragment{

    private EditText folderInput;
    private TextView errorText, progressText;
    private LinearLayout progressLayout;
    private AlertDialog dialog;
    private BackupItem2 clientModel;
    private BackupItem browseModel;
    private String parentFolderPath, dialogType, title, positiveButtonText;
    private boolean newFolderInEdgeDrive, renameFromRecentFiles;
    private ImageView folderIcon;

    public static CreateFolderDialog newInstance(String parentFolderPath, BackupItem2 clientModel,
                                                 boolean newFolderInEdgeDrive, String dialogType,
                                                 BackupItem browseItem, boolean isRenameFromRecentFiles) {
        CreateFolderDialog fragment = new CreateFolderDialog();
        Bundle args = new Bundle();
        args.putString("parent_folder_path", parentFolderPath);
        args.putString("dialog_type", dialogType);
        // This key must match the one read in onCreateDialog character for character, including
        // its space.
        args.putBoolean("new _folder_in_edgedrive", newFolderInEdgeDrive);
        args.putParcelable("client_model", clientModel);
        args.putParcelable("browse_model", browseItem);
        args.putBoolean("rename_from_recent_files", isRenameFromRecentFiles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        clientModel = getArguments().getParcelable("client_model");
        parentFolderPath = getArguments().getString("parent_folder_path");
        newFolderInEdgeDrive = getArguments().getBoolean("new _folder_in_edgedrive");
        dialogType = getArguments().getString("dialog_type");
        browseModel = getArguments().getParcelable("browse_model");
        renameFromRecentFiles = getArguments().getBoolean("rename_from_recent_files");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
        folderInput = (EditText) customView.findViewById(R.id.folderEditText);
        errorText = (TextView) customView.findViewById(R.id.responseMessage);
        progressLayout = (LinearLayout) customView.findViewById(R.id.progressbarLL);
        progressText = (TextView) customView.findViewById(R.id.progressTextView);
        folderIcon = (ImageView) customView.findViewById(R.id.folderIcon);

        // Any other dialogType leaves title and positiveButtonText null.
        if(dialogType.equalsIgnoreCase("create_dialog")){

            title = getString(R.string.create_folder_dialog_title);
            positiveButtonText = getString(R.string.create_folder_button_text);

        }
        else if(dialogType.equalsIgnoreCase("rename_dialog")){

            folderIcon.setVisibility(View.GONE);

            if(browseModel.isFile()){
                title = getString(R.string.rename_file_dialog_title);
            }
            else{
                title = getString(R.string.rename_folder_dialog_title);
            }

            positiveButtonText = getString(R.string.rename);

            // The text is set before the TextWatcher is added, so the watcher does not run now,
            // while dialog is still null.
            folderInput.setText(browseModel.getPath());
            String fileName = browseModel.getPath();
            int selectionEndIndex = 0;

            if (fileName != null && fileName.length() > 0) {
                // For "report.pdf", lastIndexOf gives 6, so "report" is selected; for "notes" (-1)
                // or ".profile" (0), the whole name is selected.
                selectionEndIndex = fileName.lastIndexOf(".");
            }

            // Select the name without its extension
            if (selectionEndIndex > 0) {
                folderInput.setSelection(0, selectionEndIndex);
            } else {
                folderInput.setSelection(0, fileName.length());
            }
        }

        builder.setTitle(title);
        // The positive button gets a null listener here and its real one in onShow. A listener set
        // on the button itself replaces AlertDialog's default handler, which would close the
        // dialog even on an invalid name.
        builder.setView(customView)
                .setPositiveButton(positiveButtonText, null)
                .setNegativeButton(R.string.cancel_feedback, null);

        folderInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.GONE);

                // Any non-empty text enables the button, including a name of only spaces, which
                // isValidName then rejects.
                if (s.toString().length() > 0)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button starts disabled even in rename mode, where the old name is already
                // filled in, so the name must be edited before it can be sent.
                b.setEnabled(false);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once a name is submitted, valid or not, the back key and outside taps no
                        // longer close the dialog.
                        setCancelable(false);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(folderInput.getWindowToken(), 0);

                        if(isValidName(folderInput.getText().toString())) {
                            // The activity is captured as the task's context here, on the UI
                            // thread, before any background work starts.
                            new CreateFolderTask(getActivity()).execute(folderInput.getText().toString());
                        }
                        else{
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(getString(R.string.name_is_invalid_error));
                        }
                    }
                });

                Button cancel =  dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;

    }

    private boolean isValidName(String text) {
        if(null == text || TextUtils.isEmpty(text.trim())){
            return false;
        }
        else{
            Pattern pattern;
            Matcher matcher;

            final String FILENAME_PATTERN = "^"                                     // Anchor to start of string.
                    + "(?!"                              // Assert filename is not: CON, PRN,
                    + "  (?:"                            // AUX, NUL, COM1, COM2, COM3, COM4,
                    + "    CON|PRN|AUX|NUL|"             // COM5, COM6, COM7, COM8, COM9,
                    + "    COM[1-9]|LPT[1-9]"            // LPT1, LPT2, LPT3, LPT4, LPT5,
                    + "  )"                              // LPT6, LPT7, LPT8, and LPT9...
                    + "  (?:\\.[^.]*)?"                  // followed by optional extension
                    + "  $"                              // and end of string
                    + ")"                                // End negative lookahead assertion.
                    + "[^<>:\"/\\\\|?*\\x00-\\x1F]*"     // Zero or more valid filename chars.
                    + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]"  // Last char is not a space or dot.
                    + "$";                               // Anchor to end of string.

            // Pattern.COMMENTS makes the regex ignore unescaped whitespace, even inside character
            // classes; that is why the spaces in the pieces above are harmless and why the last
            // class escapes its space. Because matching ignores case, "con" and "Con.txt" fail.
            // "CONFIG" passes, because the lookahead also needs the end of the string after the
            // optional extension. "a." and "a " fail on the last-character rule.
            pattern = Pattern.compile(FILENAME_PATTERN,
                    Pattern.COMMENTS | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);


            matcher = pattern.matcher(text);

            if(matcher.matches())
                return true;
            else
                return false;
        }
    }

    /**
     * Does nothing when no target fragment is set. The Intent carries the client id and the parent
     * path, and the path is empty when the rename was started from recent files.
     */
    private void sendResult(int resultCode) {
        if (getTargetFragment() != null) {
            Intent i = new Intent();
            i.putExtra("client_id", clientModel.getItemState());
            if(renameFromRecentFiles){
                i.putExtra("parent_folder_path", "");
            }
            else{
                i.putExtra("parent_folder_path", parentFolderPath);
            }
            // Calls the target's onActivityResult directly, using the request code given through
            // setTargetFragment.
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        }
    }

    private class CreateFolderTask extends AsyncTask<String, Void, PathCrumb>{

        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            // Only rename changes the progress text; create keeps the text from the layout.
            if(dialogType.equalsIgnoreCase("rename_dialog")) {
                progressText.setText(getString(R.string.rename_progress_text));
            }
        }

        public CreateFolderTask(Context context){
            super();
            this.context = context;
        }

        @Override
        protected PathCrumb doInBackground(String... folderName) {

            // The three strings are joined as they are, with nothing added between them, so parent
            // "A", extra "B" and name "C" give "ABC".
            String newFolderPath = parentFolderPath + clientModel.getExtra() + folderName[0];

            EdgeDriveClient service = new EdgeDriveClient(context);

            PathCrumb result = null;

            // Any other dialogType leaves result null.
            if(dialogType.equalsIgnoreCase("create_dialog")) {
                result = service.createFolder(clientModel, newFolderPath, newFolderInEdgeDrive);
            }
            else if(dialogType.equalsIgnoreCase("rename_dialog")){

                // In edge drive mode the rename passes browseModel.owner as the third argument,
                // and otherwise browseModel.name; the new path is built the same way in both
                // cases.
                if(newFolderInEdgeDrive) {
                    result = service.renameFile(clientModel, newFolderPath, browseModel.owner, browseModel);
                    Log.d("CreateFolderDialog", "new folder path - " + newFolderPath);
                    Log.d("CreateFolderDialog", "old folder path - " + browseModel.getOwner());
                }
                else{
                    result = service.renameFile(clientModel, newFolderPath, browseModel.name, browseModel);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(PathCrumb result) {


            super.onPostExecute(result);

            // The fragment may have been detached while the request ran. getString and the views
            // need it attached, so in that case the result is dropped.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            if(progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }

            int status = result.getIndex();

            // Status 0 and status 200 both count as success, and only then is the target told and
            // the dialog closed.
            if(status == 0 || status == 200) {
                sendResult(0);
                CreateFolderDialog.this.dialog.dismiss();
            }
            else{
                errorText.setVisibility(View.VISIBLE);
                // 3020: an item with the same name already exists
                if(status == 3020){
                    errorText.setText(getString(R.string.existing_item_with_same_name_error));
                }
                else{
                    // Other failures get a message that depends on dialogType, and the dialog
                    // stays open so the name can be changed and sent again.
                    if(dialogType.equalsIgnoreCase("create_dialog")) {
                        errorText.setText(getString(R.string.create_folder_generic_error));
                    }
                    else {
                        errorText.setText(getString(R.string.rename_generic_error));
                    }
                }

            }
        }
    }
}
