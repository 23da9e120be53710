/*
 * Shows the details of a public share in a single fragment. The fragment is built from the share
 * request, the editable public share, the shared item, its owning client and a tab index, all
 * carried as intent extras. The static start helper fills only some of those extras, so onCreate
 * falls back to null or to defaults for the rest. The activity also listens for share actions from
 * ShareNewUsersFragment and finishes when one is reported, and Up navigation returns to the
 * declared parent.
 */
package com.telnerex.mobile.edge.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.PublicShareDetailsFragment;
import com.telnerex.mobile.edge.fragment.ShareNewUsersFragment;

public class PublicShareDetailsActivity extends PasscodeLockActivity implements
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

        // Sets the transition for this opening: the new screen fades in while the previous one
        // slides out to the left.
        overridePendingTransition(android.R.anim.fade_in,
                R.anim.slide_out_left);

        // Each of these lookups yields the extra cast to its type, or null when the intent carries
        // no such extra.
        BackupItem browseModelBeingShared = (getIntent().getExtras()
                .getParcelable("browse_model_being_shared") != null) ? (BackupItem) getIntent()
                .getExtras().getParcelable("browse_model_being_shared")
                : null;

        BackupItem2 clientThisBrowseBelongsTo = (getIntent().getExtras()
                .getParcelable("client_this_browse_belongs_to") != null) ? (BackupItem2) getIntent()
                .getExtras().getParcelable(
                        "client_this_browse_belongs_to")
                : null;
        ShareRequest share = getIntent().getExtras().getParcelable(
                "current_share_item") != null ? (ShareRequest) getIntent().getExtras().getParcelable(
                "current_share_item") : null;
        ShareRequest publicShare = (getIntent().getExtras()
                .getParcelable("editable_public_share") != null) ? (ShareRequest) getIntent()
                .getExtras().getParcelable("editable_public_share")
                : null;
        boolean isComingFromShareFragment = getIntent().getBooleanExtra(
                "is_coming_from_share_fragment", false);
        // Defaults to 1 when absent. This happens for launches made through start(), which never
        // sets this extra; editable_public_share is likewise left null there.
        int selectedTab = getIntent().getIntExtra("selected_tab", 1);
        // Guarded so that a configuration change, which restores the existing fragment, does not
        // stack a second copy in the container.
        if (savedInstanceState == null) {
            // create the fragment for the share details

            PublicShareDetailsFragment fragment = PublicShareDetailsFragment
                    .newInstance(
                            isComingFromShareFragment,
                            share,
                            publicShare,
                            browseModelBeingShared,
                            clientThisBrowseBelongsTo, selectedTab);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.browseitem_detail_container, fragment).commit();
        }

    }

    /**
     * Launches this screen from any Context. The model and request are cast to Parcelable so that
     * putExtra picks the Parcelable overload, matching the getParcelable calls in onCreate.
     */
    public static void start(Context context,
                             boolean isReceivedFragment, ShareRequest requestSpace, BackupItem model,
                             BackupItem2 client) {
        final Intent intent = new Intent(context,
                PublicShareDetailsActivity.class);

        intent.putExtra("browse_model_being_shared", (Parcelable) model);
        intent.putExtra("client_this_browse_belongs_to", client);
        intent.putExtra("current_share_item", (Parcelable) requestSpace);
        intent.putExtra("is_coming_from_share_fragment", isReceivedFragment);

        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                Intent intent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance and drops the
                // activities above it rather than creating a new parent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ShareActionListener callback: the message is ignored, and any reported action closes this
     * screen.
     */
    @Override
    public void onAction(String message) {
        this.finish();
    }
}
