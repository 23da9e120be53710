/*
 * A fragment base offering helpers that return null while detached, action-mode finishing and view
 * unbinding. On the first resume in the process with menuAutoOpen set, it runs a timed sequence
 * that toggles the host's sliding menu. openCloseMenu toggles at once; 500 ms later menuTaskRepeat
 * toggles again. If repeatMenuOpen is set, showSecondaryMenuTask runs 200 ms after that, and
 * menuTask toggles 500 ms later. Each step requires a PasscodeLockActivity host and does nothing
 * while sliding is disabled. UI calls go through runOnUiThread because TimerTask runs on the
 * timer's thread.
 */
package com.telnerex.mobile.base.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

import java.util.Timer;
import java.util.TimerTask;

public class SlidingMenuFragment extends Fragment {
	protected boolean menuAutoOpen = true;
	/**
	 * Static and only set, never reset, here, so the menu sequence runs at most once per process
	 * across all fragments.
	 */
	private static boolean menuTimersStarted = false;
	/**
	 * Read when menuTaskRepeat's UI runnable executes, so it adds the secondary-menu step.
	 */
	protected boolean repeatMenuOpen = false;
	protected ActionMode actionMode;

	public SlidingMenuFragment() {
		super();
	}

	/**
	 * Default handles no key and returns false; subclasses may override.
	 */
	public boolean handleKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public ContentResolver getContentResolver2() {
		return getActivity() == null ? null : getActivity().getContentResolver();
	}

	public Context getAppContext() {
		return getActivity() == null ? null : getActivity().getApplicationContext();
	}

	@Override
	public void onStart() {
		super.onStart();

		if(getActivity() != null){
			// Makes the host rebuild its options menu once this fragment starts.
			getActivity().invalidateOptionsMenu();
		}
		
	}

	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// Release drawable callbacks and child views so they can be reclaimed
	public void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null)
			view.getBackground().setCallback(null);

		if (view != null && view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		if (menuAutoOpen && !menuTimersStarted) {
			menuTimersStarted = true;

			final TimerTask menuTask = new TimerTask() {
				@Override
				public void run() {

					// Requires the host activity to be a PasscodeLockActivity.
					final SlidingMenu slidingMenu = ((PasscodeLockActivity) getActivity()).getSlidingMenu();
					if (slidingMenu.isSlidingEnabled()) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								slidingMenu.toggle(true);
							}

						});
					}

				}
			};

			final TimerTask showSecondaryMenuTask = new TimerTask() {
				@Override
				public void run() {

					final SlidingMenu slidingMenu = ((PasscodeLockActivity) getActivity()).getSlidingMenu();
					try {
						if (slidingMenu.isSlidingEnabled()) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									slidingMenu.showSecondaryMenu(true);
								}

							});
							// Chains the closing toggle 500 ms after the secondary menu is shown.
							new Timer().schedule(menuTask, 500);
						}
					} catch (Exception ex) {

					}

				}
			};

			// keep opening the menu
			final TimerTask menuTaskRepeat = new TimerTask() {
				@Override
				public void run() {

					final SlidingMenu slidingMenu = ((PasscodeLockActivity) getActivity()).getSlidingMenu();
					if (slidingMenu.isSlidingEnabled()) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								slidingMenu.toggle(true);
								if (repeatMenuOpen)
									new Timer().schedule(showSecondaryMenuTask, 200);
							}

						});
					}

				}
			};

			final Timer timer = new Timer();
			TimerTask openCloseMenu = new TimerTask() {
				@Override
				public void run() {

					final SlidingMenu slidingMenu = ((PasscodeLockActivity) getActivity()).getSlidingMenu();
					try {
						if (slidingMenu.isSlidingEnabled()) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {

									slidingMenu.toggle(true);

								}

							});
							// The next step runs on its own Timer, because the timer used for this
							// task is cancelled below.
							new Timer().schedule(menuTaskRepeat, 500);
						}
					} catch (Exception ex) {

					}
					// Cancelling after the single scheduled task ends this timer's thread.
					timer.cancel();

				}
			};

			// Delay 0 starts the sequence right away on the timer thread.
			timer.schedule(openCloseMenu, 0);
		}
	}
}
