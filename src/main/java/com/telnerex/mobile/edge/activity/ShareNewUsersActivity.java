/*
 * Shows the screen for sharing an item with new users. It copies the shared item, its owning
 * client, the current share request and an origin flag from the launching intent into a
 * ShareNewUsersFragment's arguments, under the same keys. Because the activity implements that
 * fragment's ShareActionListener, any reported action finishes it, and the Up button returns to
 * the declared parent.
 */
package com.telnerex.mobile.edge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.ShareNewUsersFragment;

public class ShareNewUsersActivity extends PasscodeLockActivity implements
        ShareNewUsersFragment.ShareActionListener {
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browseitem_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (Customization.getColor(R.layout.toolbar) != null)
            toolbar.setBackgroundColor(Customization.getColor(R.layout.toolbar));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sets the animation for this opening: the new screen fades in as the previous one slides
        // out to the left.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left);

        // Each extra resolves to its cast value, or to null when absent; a null is then stored in
        // the fragment arguments as it is.
        BackupItem browseModelBeingShared = getIntent().getExtras()
                .getParcelable("browse_model_being_shared") != null ? (BackupItem) getIntent().getExtras()
                .getParcelable("browse_model_being_shared") : null;
        BackupItem2 clientThisBrowseBelongsTo = getIntent().getExtras()
                .getParcelable("client_this_browse_belongs_to") != null ? (BackupItem2) getIntent()
                .getExtras().getParcelable("client_this_browse_belongs_to")
                : null;
        ShareRequest react = getIntent().getExtras().getParcelable("current_share_item") != null ? (ShareRequest) getIntent()
                .getExtras().getParcelable("current_share_item") : null;
        // Defaults to false when the caller does not set the flag.
        boolean isComingFromShareFragment = getIntent().getBooleanExtra(
                "is_coming_from_share_fragment", false);

        // Only the first creation builds the fragment; after recreation the fragment manager
        // restores the existing one with its arguments, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            ShareNewUsersFragment fragment = new ShareNewUsersFragment();

            Bundle args = new Bundle();
            args.putParcelable("browse_model_being_shared",
                    browseModelBeingShared);
            args.putParcelable("client_this_browse_belongs_to",
                    clientThisBrowseBelongsTo);
            args.putParcelable("current_share_item", react);
            args.putBoolean("is_coming_from_share_fragment",
                    isComingFromShareFragment);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.browseitem_detail_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                Intent intent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance and clears the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The message is ignored, and any reported share action simply closes this screen.
     */
    @Override
    public void onAction(String message) {
        this.finish();
    }
}
