package com.telnerex.mobile.edge.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.fragment.PreviewFragment2;
import com.telnerex.mobile.edge.util.DepthPageTransformer;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.List;

/**
 * Full-screen pager over the BackupItems passed in the intent. Controls hide automatically, and
 * download and share act on the item last reported by the pager.
 */
public class PreviewActivity extends AppCompatActivity implements
        View.OnClickListener {

    private static final String TAG = PreviewActivity.class.getSimpleName();
    List<BackupItem> browseModels;
    PreviewPagerAdapter pagerAdapter;
    int currentItemNumber, totalItems;
    /**
     * Delay in milliseconds between UI widget updates and a change of the
     * status and navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Delay in milliseconds before the controls are hidden after a touch.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private BackupItem currentModel;
    private ViewPager viewPager;
    private View spacerView;
    /**
     * Controls whether the system UI and action bar are visible
     */
    private boolean controlsVisible;
    /**
     * A view that contains controls
     */
    private View fullscreenControls;
    /**
     * A {@link Handler} used to update the UI.
     */
    private final Handler hideHandler = new Handler();
    /**
     * A runnable that hides the system UI.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        // Hides the status and navigation bars. IMMERSIVE_STICKY lets a swipe show them briefly
        // without clearing these flags.
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed system UI visibility change.
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Posted UI_ANIMATION_DELAY after the system bars are restored, so the action bar and controls
     * appear once the bars are back.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            fullscreenControls.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    /**
     * Touch listener that delays hiding the controls.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Schedule hiding controls relative to user interactions.
            scheduleHideControls(AUTO_HIDE_DELAY_MILLIS);
            // Returning false leaves the touch to the view underneath. Each touch restarts the
            // 3000 ms hide timer.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_preview);

        viewPager = (ViewPager) findViewById(R.id.pager);
        spacerView = findViewById(R.id.spacerView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_button);
        }

        // Controls start visible; onPostCreate hides them 100 ms later.
        controlsVisible = true;

        // Keep track of the controls view
        fullscreenControls = findViewById(R.id.fullscreen_content_controls);

        // Set up the user interaction to manually show or hide the system UI
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        browseModels = getIntent().getParcelableArrayListExtra("browse_models_list");
        currentItemNumber = getIntent().getIntExtra("current_item_number", 0);
        totalItems = getIntent().getIntExtra("total_number_of_items", 0);
        // The page count comes from total_number_of_items, not from the list size. It must not
        // exceed the list size, or getItem and onPageScrolled index past the end. A missing extra
        // gives 0 pages.
        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), totalItems);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        // Must follow setAdapter. Without an adapter the pager ignores the requested item.
        viewPager.setCurrentItem(currentItemNumber);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page, so partway through a swipe currentModel
                // is still the page being left. It stays null until this callback first runs.
                currentModel = browseModels.get(position);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ImageView downloadButton = (ImageView) findViewById(R.id.download);
        ImageView shareButton = (ImageView) findViewById(R.id.share);
        downloadButton.setOnTouchListener(touchListener);
        shareButton.setOnTouchListener(touchListener);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadItem();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        scheduleHideControls(100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                Intent intent = NavUtils.getParentActivityIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, intent);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides from controlsVisible, which changes at once, not when the delayed runnables run.
     */
    private void toggleControls() {
        if (controlsVisible)
            hideControls();
        else
            showControls();
    }

    /**
     * Hides the action bar and controls now and the system bars 300 ms later. Cancelling a pending
     * show stops a quick hide-after-show from bringing the controls back.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        fullscreenControls.setVisibility(View.GONE);
        controlsVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a
        // delay
        hideHandler.removeCallbacks(showControlsRunnable);
        hideHandler.postDelayed(hideSystemUiRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Restores the system bars now and the controls 300 ms later. Cancelling the pending system UI
     * hide stops the bars disappearing again.
     */
    @SuppressLint("InlinedApi")
    private void showControls() {
        // Show the system bar
        viewPager.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;

        // Remove the runnable to remove the status and navigation bar after a
        // delay
        hideHandler.removeCallbacks(hideSystemUiRunnable);

        // Postpone the runnable to show the control popups after the system
        // UI has come back.
        hideHandler.postDelayed(showControlsRunnable, UI_ANIMATION_DELAY);
        scheduleHideControls(AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void scheduleHideControls(int delay) {
        // Removing first keeps at most one pending hide, so the newest delay wins.
        hideHandler.removeCallbacks(hideControlsRunnable);
        hideHandler.postDelayed(hideControlsRunnable, delay);
    }

    @Override
    public void onClick(View position) {
        toggleControls();
    }

    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        private int pageCount;

        /**
         * The count is fixed at construction and does not follow later changes to browseModels.
         */
        public PreviewPagerAdapter(FragmentManager fm, int numOfPages) {
            super(fm);
            pageCount = numOfPages;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built per position. The state adapter destroys and re-creates
            // fragments outside the offscreen limit.
            return PreviewFragment2.newInstance(browseModels.get(position));
        }


    }

    /**
     * Shares the current item when its download is complete. It tries the default open intent,
     * then an email intent, and toasts if neither can be handled. Otherwise it starts a download
     * that shares. currentModel must be set by then.
     */
    private void shareItem() {

        BackupItem model = currentModel;
        ViewOptions configuration = LoginHandler
                .getCurrentSession(getApplicationContext());

        // first check if the item has been downloaded
        DownloadDatabase downloadDb = new DownloadDatabase(this.getApplicationContext());
        // Download records are keyed by session label, sequence, name, shared flag and item type.
        DownloadItem downloadItem = downloadDb.getDownloadModel(configuration.getLabel(),
                model.getSequence(), model.getName(),
                model.isShared(), model.getItemType());

        if (downloadItem != null
                && downloadItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE) {
            // the item has already been downloaded. Hence we have all the
            // details to proceed
            Intent intent = ShareUtils.createEmailFileIntent(
                    downloadItem.getChecksum(), model.getPath(),
                    getApplicationContext());

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent emailIntent = ShareUtils.createEmailAnyTypeIntent(
                        downloadItem.getChecksum(), model.getPath(),
                        getApplicationContext());

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.no_handler_for_this_type_of_file_,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // file has not been downloaded. We first need to download the
            // file
            new DownloadSingleFileTask(this, model,
                    true, true, true).execute();
        }

    }

    private void downloadItem() {
        new DownloadSingleFileTask(this, currentModel,
                true, false, true).execute();
    }

}
