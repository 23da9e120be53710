/*
 * Asks for the password of a public share in a dialog and, once the server accepts it, hands the
 * share to LandingPageListActivity. The ShareRequest travels in the fragment arguments from
 * newInstance to onCreateDialog. The Submit and Cancel buttons get their click handlers in the
 * show listener, because the dialog's buttons exist only after it is shown. Submit runs
 * VerifyPasswordTask, which Base64-encodes the password, stores it in the request and calls the
 * share service; the result either opens the landing page and closes the dialog or shows an error
 * under the field.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;

public class VerifyPasswordDialogFragment extends DialogFragment {

    private static final String TAG = VerifyPasswordDialogFragment.class.getSimpleName();
    private TextView responseMessage;
    private EditText passwordField;
    private AlertDialog passwordDialog;
    private LinearLayout progressLayout;
    private TextView progressText;
    private ShareRequest shareModel;

    public static VerifyPasswordDialogFragment newInstance(ShareRequest externalShareModel) {

        VerifyPasswordDialogFragment fragment = new VerifyPasswordDialogFragment();
        Bundle args = new Bundle();
        // Keeping the model in the arguments lets a recreated fragment read it back in
        // onCreateDialog.
        args.putParcelable("external_share_model", externalShareModel);
        fragment.setArguments(args);
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        shareModel = getArguments().getParcelable("external_share_model");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View passwordView = inflater.inflate(R.layout.dialog_verify_password, null);
        passwordField = (EditText) passwordView.findViewById(R.id.password);
        responseMessage = (TextView) passwordView.findViewById(R.id.responseMessage);
        progressLayout = (LinearLayout) passwordView.findViewById(R.id.progressbarLL);
        progressText = (TextView) passwordView.findViewById(R.id.progressTextView);
        builder.setTitle(getString(R.string.enter_password));
        builder.setView(passwordView)
                .setPositiveButton(R.string.submit_feedback, null).setNegativeButton(R.string.cancel_feedback, null);
        passwordField.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void  beforeTextChanged(CharSequence s, int start,
                                           int count, int after) {}

            public void  onTextChanged(CharSequence s, int start, int before,
                                       int count) {
                // Every edit hides the last error. Submit is enabled for any non-empty field, so a
                // single space enables it, though doInBackground then sends an empty password.
                responseMessage.setVisibility(View.GONE);
                if(s.toString().length()>0)
                {
                    // passwordDialog is assigned only after this watcher is added, but typing
                    // starts only once the dialog is shown, so it is set by then.
                    passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else {
                    passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        passwordDialog = builder.create();
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Submit starts disabled to match the empty field.
                button.setEnabled(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Blocks back and outside-touch dismissal, and a second Submit, while the
                        // password is being checked. Editing the field enables Submit again.
                        setCancelable(false);
                        view.setEnabled(false);
                        InputMethodManager inputManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        // The keyboard is hidden through the field's window token before the task
                        // starts.
                        inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(),
                                0);
                        // The activity is passed as the context the share service is built with.
                        VerifyPasswordTask verifyPasswordTask = new VerifyPasswordTask(getActivity());
                        verifyPasswordTask.execute(passwordField.getText().toString());

                    }
                });

                Button negativeButton = passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Replacing the button's click handler also replaces its default closing,
                        // so Cancel dismisses the dialog itself.
                        passwordDialog.dismiss();
                    }
                });

            }
        });
        return passwordDialog;
    }

    private void openLandingPage(ShareRequest shareModel) {
        // The cast requires the host activity to be LandingPageListActivity; any other host throws
        // ClassCastException.
        LandingPageListActivity activity = (LandingPageListActivity) getActivity();
        activity.openExternalShare(shareModel);
    }


    private class VerifyPasswordTask extends AsyncTask<String, Void, PathCrumb> {
        private Context context;

        public VerifyPasswordTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressLayout != null)
                progressLayout.setVisibility(View.VISIBLE);
            progressText.setText(getString(R.string.rename_progress_text));

        }

        protected PathCrumb doInBackground(String... paramArrayOfParams) {
            PathCrumb breadCrumb;
            String password = paramArrayOfParams[0];
            String securedPassword = "";
            if (password != null && password.trim().length() > 0) {
                // Base64.DEFAULT ends the output with a newline, which trim removes: "abc" becomes
                // "YWJj". A null or blank password leaves an empty string.
                securedPassword = Base64.encodeToString(password.getBytes(), Base64.DEFAULT).trim();
            }
            // The encoded value is stored on the shared request before the call, so the request
            // later passed to openLandingPage carries it.
            shareModel.reference = securedPassword;
            ShareFolderService shareClient = new ShareFolderService(this.context, CurrentUserCache.getCurrentUser());
            breadCrumb = shareClient.verifyPublicSharePassword(securedPassword, shareModel);
            return breadCrumb;
        }


        @Override
        protected void onPostExecute(PathCrumb result) {
            super.onPostExecute(result);
            // A dialog closed or rotated away meanwhile has no host to show the result in.
            if (!isAdded())
                return;
            if (progressLayout != null)
                progressLayout.setVisibility(View.GONE);

            // Index 0 means accepted; a null result or any other index shows the error and leaves
            // the dialog open for another try.
            if (result != null && result.getIndex() == 0) {
                openLandingPage(shareModel);
                passwordDialog.dismiss();
            } else {
                responseMessage.setVisibility(View.VISIBLE);
                responseMessage.setText(getString(R.string.incorrect_share_password));
            }
        }
    }
}
