/*
 * Builds, but does not show, a yes/no confirmation dialog for deletions from an inflated layout;
 * the caller must still call show() or create() on the returned builder.
 */
package com.telnerex.mobile.edge.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnerex.mobile.edge.R;

public class DialogHelper {

    /**
     * Both buttons use the same clickListener, so the listener must tell the answers apart by its
     * which argument, BUTTON_POSITIVE for yes and BUTTON_NEGATIVE for no.
     */
    public static AlertDialog.Builder createDeleteConfirmDialog(Context context, String title, String questionMsg, String objectToDelete, DialogInterface.OnClickListener clickListener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies the container through setView.
        View deleteConfirmDialog = inflater.inflate(R.layout.file_delete_confirm_dialog, null);
        TextView question = (TextView) deleteConfirmDialog.findViewById(R.id.question);
        question.setText(questionMsg);
        // Only use the name of the file, if it was specified.
        TextView deleteFileName = (TextView) deleteConfirmDialog.findViewById(R.id.deleteFileName);
        // A null or empty name hides the name view with GONE, so it takes no space instead of
        // leaving a blank line.
        if (TextUtils.isEmpty(objectToDelete)) {
            deleteFileName.setVisibility(View.GONE);
        } else {
            deleteFileName.setText(objectToDelete);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setView(deleteConfirmDialog)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener);

        return builder;
    }
}
