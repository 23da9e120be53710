/*
 * Shows a dialog that lets the user change one share entry's access level with radio buttons, then
 * reports a changed entry back to the fragment that targeted it. newInstance stores the entry in
 * the arguments, and onCreateDialog reads it back and preselects the matching button. On the
 * positive button the chosen level is compared with the starting one. An unchanged level only
 * shows a toast; otherwise the entry is updated and sendResult delivers it through
 * onActivityResult with result code 2, flagged for removal when the new level is NONE.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.sharing.Permissions.AccessLevel;
import com.telnerex.mobile.base.sharing.ShareEntry;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;

public class ChangeAccessDialogFragment extends DialogFragment {

	private RadioGroup permissionGroup;
	private RadioButton canViewButton, canEditButton, noAccessButton;
	private AlertDialog dialog;
	private ShareEntry shareUser;
	private AccessLevel currentAccess;
	private TextView editFileText;

	public static ChangeAccessDialogFragment newInstance(ShareEntry selectedUser) {
		ChangeAccessDialogFragment diag = new ChangeAccessDialogFragment();
		Bundle b = new Bundle();
		b.putSerializable("share_user_info", selectedUser);
		diag.setArguments(b);
		return diag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The entry comes only from the arguments, so the dialog must be built through
		// newInstance; the level captured here is the baseline the positive button compares
		// against.
		shareUser = (ShareEntry) getArguments().get("share_user_info");
		currentAccess = shareUser.getPermission();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View layout = inflater.inflate(R.layout.dialog_change_access, null);

		permissionGroup = (RadioGroup) layout.findViewById(R.id.radioPermission);
		canEditButton = (RadioButton) layout.findViewById(R.id.radioCanEdit);
		editFileText = (TextView) layout.findViewById(R.id.editFileText);
		// When the last browsed path contains the photo marker, the edit option and its label are
		// hidden, leaving only view and no-access.
		if (BrowseItemListFragment.lastPath.contains("%Photo%")) {
			canEditButton.setVisibility(View.GONE);
			editFileText.setVisibility(View.GONE);
		}
		canViewButton = (RadioButton) layout.findViewById(R.id.radioCanView);
		noAccessButton = (RadioButton) layout.findViewById(R.id.radioNoAccess);

		// Only VIEW and EDIT are preselected; any other level leaves no button checked, and the
		// confirm handler reads that state as NONE.
		if (currentAccess == AccessLevel.VIEW) {
			canViewButton.setChecked(true);
		} else if (currentAccess == AccessLevel.EDIT) {
			canEditButton.setChecked(true);
		}
		builder.setTitle(getString(R.string.modify_share_settings));
		// Add action buttons
		builder.setView(layout)
				.setPositiveButton(getString(R.string.modify_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								AccessLevel newLevel = AccessLevel.VIEW;
								// Anything other than view or edit, including no button checked at
								// all, maps to NONE.
								if (canViewButton.isChecked()) {
									newLevel = AccessLevel.VIEW;
								} else if (canEditButton.isChecked()) {
									newLevel = AccessLevel.EDIT;
								} else {
									newLevel = AccessLevel.NONE;
								}

								if (currentAccess == newLevel) {
									Toast.makeText(getActivity(), "Access did not change",
											Toast.LENGTH_SHORT).show();
								} else {
									shareUser.setPermission(newLevel);
									// A NONE result carries the removal flag so the receiver can
									// drop the user from its list.
									if (newLevel == AccessLevel.NONE)
										sendResult(shareUser, true);
									else
										sendResult(shareUser, false);
								}
							}
						}).setNegativeButton(R.string.cancel_feedback, null);
		dialog = builder.create();
		return dialog;
	}

	private void sendResult(ShareEntry user, boolean remove) {
		// Without a target fragment the entry's permission has already been changed on shareUser,
		// but nothing is reported.
		if (getTargetFragment() == null)
			return;
		Intent i = new Intent();
		if (remove) {
			i.putExtra("remove_user_from_share_list", true);
		}
		i.putExtra("share_user_info", user);

		getTargetFragment().onActivityResult(getTargetRequestCode(),
				2, i);
	}
}
