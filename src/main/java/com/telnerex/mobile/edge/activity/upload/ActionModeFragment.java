/*
 * Ends any open contextual action mode held in actionMode3 whenever the fragment is asked to,
 * detached, hidden or stopped, so a subclass that opens the mode need not close it on each of
 * these events.
 */
package com.telnerex.mobile.edge.activity.upload;

import android.view.ActionMode;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;

public class ActionModeFragment extends SlidingMenuFragment {
	protected ActionMode actionMode3;

	@Override
	public void finishActionMode() {
		if (actionMode3 != null) {
			actionMode3.finish();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (actionMode3 != null) {
			actionMode3.finish();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			if (actionMode3 != null) {
				actionMode3.finish();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (actionMode3 != null) {
			actionMode3.finish();
		}
	}
}
