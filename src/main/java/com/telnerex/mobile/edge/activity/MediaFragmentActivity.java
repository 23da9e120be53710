/*
 * Hosts a BrowseFragment2 under a toolbar titled with the auto-upload string, built from an
 * optional client model and an edge-drive flag taken from the launching intent. Both values are
 * saved with the instance state and read back on recreation, when the fragment is found again by
 * its tag instead of being rebuilt. launch() is the entry point that sets both extras, and key
 * presses go to the fragment before the default handling.
 */
package com.telnerex.mobile.edge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fragment.BrowseFragment2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaFragmentActivity extends PasscodeLockActivity {
    private static final String logTag = MediaFragmentActivity.class.getSimpleName();
    CoordinatorLayout coordinatorLayout;
    /**
     * Null until read from the intent or saved state; it may stay null when no INIT_CLIENT_MODEL
     * extra was given.
     */
    BackupItem2 clientModel = null;
    boolean isEdgeDrive = false;
    BrowseFragment2 contentFragment;
    private static Logger logger = LoggerFactory.getLogger(MediaFragmentActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_fragment);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (Customization.getColor(R.layout.toolbar) != null) {
            toolbar.setBackgroundColor(Customization.getColor(R.layout.toolbar));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.pref_auto_upload_photos_videos);


        if (savedInstanceState == null) {
            // First creation: the extras are copied into the fragment's arguments under the same
            // keys, with the flag defaulting to false.
            if (getIntent().hasExtra("INIT_CLIENT_MODEL")) {
                clientModel = getIntent().getExtras().getParcelable("INIT_CLIENT_MODEL");
            }
            isEdgeDrive = getIntent().getBooleanExtra("is_edge_drive", false);

            Bundle args = new Bundle();
            args.putParcelable("INIT_CLIENT_MODEL", clientModel);
            args.putBoolean("is_edge_drive", isEdgeDrive);

            contentFragment = BrowseFragment2.newInstance(args);
            // The tag "TAG" must match the lookup in the recreation branch, or contentFragment
            // there would be null.
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, contentFragment, "TAG").commit();
        } else {
            // Reads the keys written by onSaveInstanceState; renaming one side without the other
            // loses the values.
            clientModel = savedInstanceState.getParcelable("client_model_saved");
            isEdgeDrive = savedInstanceState.getBoolean("is_edge_drive_saved");
            contentFragment =
                    (BrowseFragment2) getSupportFragmentManager().findFragmentByTag("TAG");
        }

    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }


    /**
     * Always marks the launch as edge drive, so this path never opens with the flag false.
     */
    public static void launch(Activity activity, BackupItem2 client) {
        Intent intent = new Intent(activity, MediaFragmentActivity.class);
        intent.putExtra("INIT_CLIENT_MODEL", client);
        intent.putExtra("is_edge_drive", true);
        activity.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both overloads write the same two keys, so the restore branch finds them whichever one
        // ran.
        super.onSaveInstanceState(outState);
        outState.putParcelable("client_model_saved", clientModel);
        outState.putBoolean("is_edge_drive_saved", isEdgeDrive);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        logger.debug(logTag, "Saving state");
        // Save client model and edge drive flag
        outState.putParcelable("client_model_saved", clientModel);
        outState.putBoolean("is_edge_drive_saved", isEdgeDrive);
    }

    /**
     * contentFragment must already be set, which both creation branches do, before any key reaches
     * this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the fragment does not handle the key, the default activity handling applies.
        if (contentFragment.handleKeyEvent(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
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
}
