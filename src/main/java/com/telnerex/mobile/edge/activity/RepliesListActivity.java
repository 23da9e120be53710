/*
 * Hosts a replies list for one comment of a discussion, passing the comment node, discussion
 * record, share request and browsed item from the intent into the fragment it adds. It also
 * exposes its coordinator layout and floating action button through getters, so code holding this
 * activity can reach them.
 */
package com.telnerex.mobile.edge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;

public class RepliesListActivity extends PasscodeLockActivity {
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replies_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Applies the customised toolbar colour only when one is configured; otherwise the
        // layout's own background stays.
        if (Customization.getColor(R.layout.toolbar) != null)
            toolbar.setBackgroundColor(Customization.getColor(R.layout.toolbar));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // getParcelableExtra returns null for any missing extra, and those nulls go straight into
        // newInstance.
        TreeNode comment = getIntent().getParcelableExtra("replies_list_comment");
        Record discussion = getIntent().getParcelableExtra("replies_list_discussion");
        ShareRequest share = getIntent().getParcelableExtra("replies_list_share_model");
        BackupItem browseModel = getIntent().getParcelableExtra("replies_list_browse_model");

        if (savedInstanceState == null) {
            RepliesListFragment fragment = RepliesListFragment.newInstance(discussion, comment, share, browseModel);
            // The fragment is added only on first creation; the fragment manager restores it afterwards.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, fragment).commit();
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

                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and finishes
                // the activities above it instead of launching a new parent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                NavUtils.navigateUpTo(this, intent);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looked up once in onCreate from the activity_replies_list layout; null before onCreate runs.
     */
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    /**
     * Returns the button found in onCreate; this activity itself sets no listener or visibility on
     * it.
     */
    public FloatingActionButton getFab() {
        return fab;
    }
}
