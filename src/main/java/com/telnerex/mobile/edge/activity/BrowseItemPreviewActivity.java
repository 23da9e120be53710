/*
 * Shows the selected items from SelectionStore as swipeable full-screen preview pages, opening at
 * the index passed in the launching intent. onCreate skips the leading entries that get no page,
 * and page p then maps to selection entry leadingSkip + p, both in the pager adapter and in the
 * page-change listener. Each page change updates currentItem, which the options menu (share,
 * favorite, download, title) reads. It also shows or hides the action bar by whether the item is
 * an image, and tells the landing screen's current fragment which entry is showing. finish hands
 * the last position back to the caller.
 */
package com.telnerex.mobile.edge.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.fragment.BrowseItemBaseFragment;
import com.telnerex.mobile.edge.util.DepthPageTransformer;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.List;

public class BrowseItemPreviewActivity extends PasscodeLockActivity implements View.OnClickListener, View.OnTouchListener {
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Starts as the item from the intent and is replaced on every page change; all menu handlers
     * and onPrepareOptionsMenu act on it.
     */
    private BackupItem currentItem;
    private FavoritesDatabase favoriteStore;
    private ClientDatabase localStore;
    private ViewOptions session;
    private MenuItem favoriteItem, shareItem, downloadItem;
    /**
     * position starts as the selection index from the intent and, after the first page change,
     * holds the pager page index. totalItems becomes the page count once leadingSkip is
     * subtracted; leadingSkip is the number of leading selection entries without a page.
     */
    private int position, totalItems, leadingSkip;
    private boolean splitView;
    private boolean viewVersions;
    private boolean fromFavorites;
    private boolean fromEdgeDrive;
    private boolean downloadCapable;
    ActionBar actionBar;
    View spacerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left);
        setContentView(R.layout.activity_preview);

        session = LoginHandler.getCurrentSession(getApplicationContext());
        localStore = new ClientDatabase(getApplicationContext());
        favoriteStore = new FavoritesDatabase(getApplicationContext());

        // The launching intent must carry extras, since getExtras() is used without a check, and
        // the keys must match the sender exactly as written.
        currentItem = getIntent().getExtras().getParcelable("browse_item_id");
        position = getIntent().getExtras().getInt("browse_item_postion");
        totalItems = getIntent().getExtras().getInt("browse_item_total");
        splitView = getIntent().getExtras().getBoolean("split_view", false);

        fromEdgeDrive = getIntent().getExtras().getBoolean("is_from_edge_drive", false);
        fromFavorites = getIntent().getExtras().getBoolean("from_favorites", false);
        viewVersions = getIntent().getExtras().getBoolean("view_versions", false);
        downloadCapable = getIntent().getExtras().getBoolean("is_download_capability_set", false);
        pager = (ViewPager) findViewById(R.id.pager);
        spacerView = findViewById(R.id.spacerView);

        // Favorites mode counts the leading TaskInfo entries whose page size is 0; other modes
        // count the leading entries that are not files. Counting stops at the first entry that
        // does not match, so such entries later in the list keep their pages. Example: entries
        // [folder, folder, file, folder, file] give leadingSkip 2.
        if (fromFavorites) {
            List<TaskInfo> selectedItems = SelectionStore.getSelectedFolders();

            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).getPageSize() != 0) {
                    break;
                }
                ++leadingSkip;
            }

        } else {
            List<BackupItem> selectedItems = SelectionStore.getSelectedFiles();

            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).isFile()) {
                    break;
                }

                ++leadingSkip;
            }
        }

        // With totalItems 5 and leadingSkip 2 the pager gets 3 pages.
        totalItems = totalItems - leadingSkip;

        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), totalItems);
        pager.setAdapter(pagerAdapter);

        pager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        // Converts the selection index to a page index: position 3 with leadingSkip 2 opens page
        // 1. Only a result of exactly -1 is skipped, which leaves the pager on page 0.
        int pagePosition = position - leadingSkip;
        if (pagePosition != -1) {
            pager.setCurrentItem(pagePosition);
        }

        // Registered after setCurrentItem, so the initial page does not pass through this
        // listener; currentItem for it comes from the intent.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                if (fromFavorites) {
                    // Same mapping as PreviewPagerAdapter.getItem. Favorites are converted to a
                    // BackupItem so the menu code can treat both modes alike.
                    currentItem = CVUtilMethods.toCachedItem(SelectionStore.getSelectedFolders().get(leadingSkip + position));
                } else {
                    currentItem = SelectionStore.getSelectedFiles().get(leadingSkip + position);
                }

                // Non-image items keep the action bar and spacer visible; images hide both so the
                // content fills the screen.
                if (!CVUtilMethods.isImageFile(currentItem.getPath())) {
                    actionBar.show();
                    spacerView.setVisibility(View.VISIBLE);
                } else {
                    actionBar.hide();
                    spacerView.setVisibility(View.GONE);
                }

                // Re-runs onPrepareOptionsMenu so the favorite icon, its visibility and the title
                // follow the new currentItem.
                invalidateOptionsMenu();
                BrowseItemPreviewActivity.this.position = position;

                // Keeps the list screen on the same entry through the static
                // LandingPageListActivity.currentFragment, passing the full selection index;
                // favorites mode sends nothing.
                if (!fromFavorites) {
                    if (fromEdgeDrive) {
                        if (LandingPageListActivity.currentFragment instanceof BrowseItemBaseFragment) {
                            ((BrowseItemBaseFragment) LandingPageListActivity.currentFragment).selectPosition(leadingSkip + position);
                        }
                    } else {
                        if (LandingPageListActivity.currentFragment instanceof BrowsePagerFragment) {
                            ((BrowsePagerFragment) LandingPageListActivity.currentFragment).refreshCurrentPage(leadingSkip + position);
                        }
                    }
                }
            }
        });

        // Must run after currentItem and spacerView are set, since it reads both; it also assigns
        // actionBar, which the page listener uses.
        setUpFullscreen();
    }

    /**
     * Makes the window fullscreen, enables Up, and ties action bar visibility to the pager's
     * low-profile system UI flag, which onClick and onTouch toggle. A first item that is an image
     * starts in low profile with the bar hidden; other items start with the bar and spacer shown.
     */
    private void setUpFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        pager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        });

        if (!CVUtilMethods.isImageFile(currentItem.getPath())) {
            actionBar.show();
            spacerView.setVisibility(View.VISIBLE);
        } else {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            actionBar.hide();
            spacerView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Navigates to the declared parent activity; CLEAR_TOP with SINGLE_TOP brings back an
            // existing instance instead of stacking a new one.
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            case R.id.menu_share:
                BackupItem item1 = currentItem;
                ViewOptions currentSession = LoginHandler.getCurrentSession(getApplicationContext());
                DownloadDatabase downloadDb = new DownloadDatabase(getApplicationContext());
                // Sharing needs the file locally, so the download record is looked up by session
                // label and the item's sequence, name, shared flag and type. A completed download
                // is shared through an email intent built from its checksum and path, first typed
                // and then any-type, with a toast if no app handles either. Otherwise the file is
                // fetched by DownloadSingleFileTask.
                DownloadItem dItem =
                        downloadDb.getDownloadModel(currentSession.getLabel(), item1.getSequence(), item1.getName(),
                                item1.isShared(), item1.getItemType());
                if (dItem != null && dItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE) {
                    Intent emailIntent =
                            ShareUtils.createEmailFileIntent(dItem.getChecksum(), item1.getPath(), getApplicationContext());
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException ex) {
                        emailIntent =
                                ShareUtils.createEmailAnyTypeIntent(dItem.getChecksum(), item1.getPath(), getApplicationContext());
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException ex1) {
                            Toast.makeText(getApplicationContext(), R.string.no_handler_for_this_type_of_file_, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } else {
                    new DownloadSingleFileTask(BrowseItemPreviewActivity.this, item1, true, true, true)
                            .execute();

                }
                return true;

            case R.id.menu_favorite:
                // The favorite entry is built from currentItem plus the name of the client record
                // found by session count, category and the item's sequence. Presence is checked by
                // sequence, name and session label, so the button toggles: remove if present, add
                // if not.
                BackupItem2 bi =
                        localStore.getClient(session.getCount(), session.getCategory(), currentItem.getSequence());

                TaskInfo entity = CVUtilMethods.toStoredEntity(currentItem, session, bi.getName());

                if (CVUtilMethods.existsInDatabase(BrowseItemPreviewActivity.this, currentItem.getSequence(),
                        currentItem.getName(), session.getLabel())) {
                    // remove from favorites
                    favoriteStore.removeFavorite(entity);
                    Toast.makeText(BrowseItemPreviewActivity.this, R.string.item_removed_from_favorites,
                            Toast.LENGTH_SHORT).show();

                } else {
                    // add to favorites
                    favoriteStore.addFavorite(entity);
                    Toast.makeText(BrowseItemPreviewActivity.this, R.string.item_added_to_favorites, Toast.LENGTH_SHORT)
                            .show();
                }

                // Refreshes the menu so the favorite icon matches the new state.
                invalidateOptionsMenu();

                return true;

            case R.id.menu_download:

                // Starts the download; the second flag is false here but true in the share path.
                new DownloadSingleFileTask(BrowseItemPreviewActivity.this, currentItem, true, false, true)
                        .execute();

                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_browse_preview, menu);

        favoriteItem = menu.findItem(R.id.menu_favorite);
        downloadItem = menu.findItem(R.id.menu_download);
        shareItem = menu.findItem(R.id.menu_share);

        // Download and share are hidden once at inflation; onPrepareOptionsMenu never changes
        // their visibility.
        if (!downloadCapable) {
            downloadItem.setVisible(false);
            shareItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The favorite icon is recomputed by a lookup on each menu preparation, so it follows the
        // stored state rather than a cached flag.
        if (CVUtilMethods.existsInDatabase(getApplicationContext(), currentItem.getSequence(), currentItem.getName(),
                session.getLabel())) {
            favoriteItem.setIcon(R.drawable.ic_favorited_white);
        } else {
            favoriteItem.setIcon(R.drawable.ic_fave_non_sel);
        }

        // Favorites are not offered in version view or for read-only items.
        if (viewVersions || currentItem.isReadOnly()) {
            favoriteItem.setVisible(false);
        }

        getSupportActionBar().setTitle(currentItem.getPath());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void finish() {
        // Every finish, including Back and Up, returns position as "selected_item" with RESULT_OK;
        // after a swipe that value is the page index, not the selection index.
        Log.d("CVFragmentActivity", "In finish() method !!" + position);
        Intent result = new Intent();
        result.putExtra("selected_item", position);
        setResult(RESULT_OK, result);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        super.finish();
    }

    @Override
    public void onClick(View v) {

        // Each tap flips the low-profile flag; the listener from setUpFullscreen then hides or
        // shows the action bar to match.
        if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // Returns false so the touch is not consumed and the view still handles it.
        return false;
    }

    /**
     * Builds preview fragments on demand. The page count is fixed at construction, so later
     * changes to the selection list do not change it.
     */
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;

        public PreviewPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            BackupItem item =
                    fromFavorites ? CVUtilMethods.toCachedItem(SelectionStore.getSelectedFolders()
                            .get(leadingSkip + position)) : SelectionStore.getSelectedFiles().get(leadingSkip + position);
            // Every page receives the activity's position as it stands when the fragment is
            // created, not the page's own index.
            return BrowseItemPreviewFragment.newInstance(item, totalItems, BrowseItemPreviewActivity.this.position,
                    splitView, viewVersions, fromFavorites, fromEdgeDrive, downloadCapable);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
