/*
 * Shows the auto-upload prompt as an AlertDialog built from an inflated layout, tinting its image
 * with the customization color when one exists. The positive button turns auto-upload on. If
 * preferences already hold a client name, it does so directly. Otherwise a drive client for the
 * current session is first read from the client database, checked and saved, and the outcome is
 * sent back to the target fragment through onActivityResult. Both buttons then dismiss the dialog.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.util.ShareUtils;

public class AutoUploadPromptFragment extends DialogFragment {

    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        builder.setTitle(R.string.pref_header_autoupload);

        LayoutInflater li = getActivity().getLayoutInflater();
        View pager_item = li.inflate(R.layout.pager_item, null);
        ImageView iv = (ImageView) pager_item.findViewById(R.id.newFeatureImage);
        // The tint is applied only when a customization color is registered for the toolbar
        // layout; otherwise the drawable keeps its own colors.
        if(Customization.getColor(R.layout.toolbar)!=null) {
            Drawable d = iv.getDrawable();
            DrawableCompat.setTint(d, Customization.getColor(R.layout.toolbar));
        }

        builder.setView(pager_item)
            // Add action buttons
           .setPositiveButton(R.string.enable_autoupload, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   AutoUploadPreferences aup = AutoUploadPreferences.getInstance(getActivity());
                   // When a client name is already stored, this branch calls enable and notifies
                   // with true. No result is sent to the target fragment.
                   if (aup.hasClientName()) {
                       aup.enable();
                       ShareUtils.restartAutoUpload(getActivity(), true);
                       } else {
                       ClientDatabase database = new ClientDatabase(getActivity());
                       ViewOptions account = LoginHandler.getCurrentSession(getActivity());
                       // Looks up the stored client by the session's count and category values;
                       // the result may be null, which the next line handles.
                       BackupItem2 client = database.getDriveClient(account.getCount(), account.getCategory());
                       boolean validClient = client != null && client.getVersion() > 0;
                       // A client is accepted only when it exists, its version is above zero and
                       // bit 5 of its remaining flags is set; even then, a false return from
                       // saveSettings rejects it.
                       if (validClient && new FlagSet(client.getRemaining()).isBit5Set()) {
                           validClient = aup.saveSettings(client);
                       } else validClient = false;

                       // Auto-upload is restarted only for an accepted client, but the target
                       // fragment gets RESULT_OK or RESULT_CANCELED either way.
                       if (validClient) {
                           ShareUtils.restartAutoUpload(getActivity(), true);
                           sendResult(Activity.RESULT_OK);
                       } else sendResult(Activity.RESULT_CANCELED);
                   }
                   dismiss();
               }
        }).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        dialog = builder.create();
        return dialog;
    }

    /**
     * Delivers the result by calling the target fragment's onActivityResult directly, with its
     * request code and no data Intent; without a target fragment nothing happens.
     */
    private void sendResult(int resultCode)
    {
        if (getTargetFragment() == null) {
            return;
        }

        getTargetFragment()
                .onActivityResult(getTargetRequestCode(), resultCode, null);
    }
}
