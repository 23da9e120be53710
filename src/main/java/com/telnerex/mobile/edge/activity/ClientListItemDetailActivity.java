/*
 * Shows one client's details in a ClientDetailFragment, with the client's name as the title, and
 * ends when the fragment reports an action by returning that client to the caller as the activity
 * result.
 */
package com.telnerex.mobile.edge.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.edge.R;

/**
 * An activity showing the details of a single client in a {@link ClientDetailFragment}.
 */
public class ClientListItemDetailActivity extends PasscodeLockActivity implements ClientDetailFragment.ClientActionListener {

    private BackupItem2 clientModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientlistitem_detail);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();

            // Read only on first creation; after recreation clientModel stays null and the
            // fragment manager restores the fragment with its own arguments.
            clientModel = (BackupItem2) getIntent().getExtras().get("client_model");
            ActionBar actionBar = this.getActionBar();
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);

            // getName() needs a client_model extra to be present; without one this call throws.
            actionBar.setTitle(clientModel.getName());
            arguments.putParcelable("client_model", clientModel);
            ClientDetailFragment fragment = new ClientDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.clientlistitem_detail_container, fragment).commit();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the search item from the shared main menu; the null check covers a menu without
        // it.
        MenuItem search = menu.findItem(R.id.menu_search);
        if (search != null)
            search.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns to the declared parent activity, reusing an existing instance through
                // CLEAR_TOP and SINGLE_TOP.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                NavUtils.navigateUpTo(this, upIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the client action to the calling activity as the activity result.
     */
    @Override
    public void onClientAction(BackupItem2 client, boolean search) {
        Intent result = new Intent();
        // The caller tells the two requests apart by result code, 2 for search and 1 for browse,
        // each with its own extra key carrying the client.
        if (search) {
            result.putExtra("client_detail_search_request", client);
            setResult(2, result);
        } else {
            result.putExtra("client_detail_browse_request", client);
            setResult(1, result);
        }

        // finish() follows setResult so the result is delivered as the activity closes.
        finish();
    }
}
