/*
 * Hosts a CommentsFragment under a toolbar, passing it an optional share model, an optional browse
 * model and a from-share-fragment flag from the launching intent. It also exposes its coordinator
 * layout and floating action button so code running inside it can reach them.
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
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.CommentsFragment;

public class CommentsActivity extends PasscodeLockActivity {
    private CoordinatorLayout coordinatorLayout;
    private FloatingActionButton fab;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is tinted only when Customization supplies a color for it; otherwise the
        // layout's own background stays.
        if (Customization.getColor(R.layout.toolbar) != null) {
            toolbar.setBackgroundColor(Customization.getColor(R.layout.toolbar));
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The toolbar becomes the action bar before Up is enabled, since getSupportActionBar()
        // returns it only after this call.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CommentsFragment commentsFragment;
        // Either model stays null when its extra is absent, and the fragment is created with that
        // null; the flag defaults to false.
        ShareRequest shareModel = null;
        BackupItem browseModel = null;
        boolean from_sharefragment = false;

        // The fragment is built from the extras on first creation only. On recreation the
        // fragment manager restores the one already added.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("share_model")) {
                shareModel = getIntent().getExtras().getParcelable("share_model");
            }
            if (getIntent().hasExtra("browse_model")) {
                browseModel = getIntent().getExtras().getParcelable("browse_model");
            }
            from_sharefragment = getIntent().getBooleanExtra("from_share_fragment", false);
            commentsFragment = CommentsFragment.newInstance(shareModel, browseModel, from_sharefragment);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, commentsFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the declared parent, reusing an existing instance through CLEAR_TOP
                // and SINGLE_TOP.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both views are looked up in onCreate, so these getters return null if called before it.
     */
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public FloatingActionButton getFloatingActionButton() {
        return fab;
    }
}
