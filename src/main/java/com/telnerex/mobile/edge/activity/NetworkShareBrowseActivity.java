/*
 * Hosts the network-share browsing fragment and routes toolbar, back-key and Up-button events
 * around it. onCreate reads the share model and machine password from the launching intent and
 * packs them into the fragment's arguments. It then places the fragment in the left pane on
 * tablets or in the single container otherwise, choosing by a resource boolean. The back key is
 * always handed to that fragment, while the Up button returns to the declared parent activity.
 */
package com.telnerex.mobile.edge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.NetworkShareModel;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.NetworkShareBrowseFragment;

public class NetworkShareBrowseActivity extends PasscodeLockActivity {

	private static final String TAG = NetworkShareBrowseActivity.class
			.getSimpleName();

	NetworkShareBrowseFragment browseFragment;
	private Toolbar toolbar;
	private Toolbar secondaryToolbar;
	private FloatingActionButton fab;
	NetworkShareModel networkShareModel;
	/**
	 * Resource-qualified flags read once in onCreate; isTablet decides which container is used and
	 * whether the secondary toolbar is looked up, while isPortrait is only logged here.
	 */
	boolean isTablet, isPortrait;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		isTablet = getResources().getBoolean(R.bool.isTablet);
		isPortrait = getResources().getBoolean(R.bool.isPortrait);
		Log.d(TAG, "isTablet value is - " + isTablet);
		Log.d(TAG, "isPortrait value is - " + isPortrait);

		setContentView(R.layout.activity_network_share_browse);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// change toolbar customization
		if (Customization.getColor(R.layout.toolbar) != null)
			toolbar.setBackgroundColor(Customization
					.getColor(R.layout.toolbar));

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setVisibility(View.GONE);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Only the tablet layout is searched for a secondary toolbar; on phones this field stays
		// null.
		if (isTablet) {
			// configure secondary toolbar
			secondaryToolbar = (Toolbar) findViewById(R.id.secondaryToolbar);
			// change toolbar customization
			if (Customization.getColor(R.layout.toolbar) != null)
				secondaryToolbar.setBackgroundColor(Customization
						.getColor(R.layout.toolbar));
		}

		// When the extra is absent, networkShareModel keeps its null default, and that null is
		// what the fragment receives.
		if (getIntent().getExtras().getSerializable(
				"network_share_model") != null)
			networkShareModel = (NetworkShareModel) getIntent().getExtras()
					.getSerializable("network_share_model");

		String netShareApplicationPassword = getIntent().getStringExtra(
				"machine_password");
		overridePendingTransition(android.R.anim.fade_in,
				R.anim.slide_out_left);

		Bundle arguments = new Bundle();

		arguments.putSerializable("network_share_model",
				networkShareModel);
		arguments.putString("machine_password", netShareApplicationPassword);

		browseFragment = NetworkShareBrowseFragment.newInstance(arguments);

		// On a fresh start the new fragment is committed with replace into the container matching
		// the layout; on recreation the fragment manager has already restored its own instance, so
		// the one built above is not attached.
		if (savedInstanceState == null) {
			if (isTablet) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.leftFragmentContainer, browseFragment)
						.commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragmentContainer, browseFragment)
						.commit();
			}

		} else {
			// The restored fragment is looked up in the same container that isTablet selects, so
			// that key events reach the attached instance; if none is found, the unattached one
			// built above is kept.
			NetworkShareBrowseFragment restored = (NetworkShareBrowseFragment) getSupportFragmentManager()
					.findFragmentById(isTablet ? R.id.leftFragmentContainer
							: R.id.fragmentContainer);
			if (restored != null)
				browseFragment = restored;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// the fragment decides how to handle the back key
			browseFragment.handleKeyEvent(keyCode, event);
			// Returning true consumes the back key, so the activity's default back behaviour does
			// not run here.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			Intent intent = NavUtils.getParentActivityIntent(this);
			// CLEAR_TOP with SINGLE_TOP makes Up return to an existing parent instance, removing
			// the activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public Toolbar getToolbar() {
		return this.toolbar;
	}
}
