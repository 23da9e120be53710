/*
 * Hosts the upload selection screen. It reads the upload target details from the launching intent
 * and shows a ViewPager whose adapter creates selection fragments with those details copied into
 * their arguments. getCount returns 1, so one page is shown: a photo/video picker when
 * "files_or_photos" equals "images" ignoring case, and otherwise the file browser. Each fragment
 * created is stored in a map by position, so page scrolling can end its action mode. The activity
 * also colours the toolbar, handles up navigation and sets the enter and exit animations.
 */
package com.telnerex.mobile.edge.activity.upload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.R;

import java.util.HashMap;
import java.util.Map;

public class UploadActivity extends PasscodeLockActivity {
    /**
     * These fields are read from the intent extras in onCreate and copied into every page's
     * argument bundle in getItem.
     */
    private BackupItem2 clientModel;
    private String clientPath;

    private boolean edgeDrive;

    private int shareFolderId;

    private String parentGuid;

    private boolean shareItemIsFile;

    Toolbar toolbar;

    ViewPager pager;

    UploadPagerAdapter pagerAdapter;

    private String filesOrPhotos;
    private String shareFileName;

    /**
     * Filled only in getItem, keyed by page position. A later getItem for the same position
     * replaces the entry.
     */
    private Fragment currentFragment;
    private Map<Integer, Fragment> fragments = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar colour is changed only when Customization returns one for the toolbar
        // layout.
        if (Customization.getColor(R.layout.toolbar) != null) {
            if (toolbar != null)
                toolbar.setBackgroundColor(Customization.getColor(R.layout.toolbar));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);

        // The up arrow is handled in onOptionsItemSelected under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.select_items);

        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_left);

        clientModel = (BackupItem2) getIntent().getExtras().get("UPLOAD_CLIENT_MODEL");
        clientPath = (String) getIntent().getExtras().get("UPLOAD_CLIENT_PATH");

        edgeDrive = getIntent().getExtras().getBoolean("is_edge_drive", false);

        // Missing extras fall back to 0, "" or false; the client model and path have no fallback.
        shareFolderId = getIntent().getExtras().getInt("share_folder_id", 0);

        parentGuid = getIntent().getExtras().getString("parent_guid", "");

        shareItemIsFile = getIntent().getExtras().getBoolean("share_item_a_file", false);

        shareFileName = getIntent().getExtras().getString("share_item_file_name", "");

        // "images", ignoring case, selects the photo/video page; any other value, including the ""
        // default, selects the file browser.
        filesOrPhotos = getIntent().getExtras().getString("files_or_photos", "");

        pagerAdapter = new UploadPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Let every created page refresh its action mode while the pager scrolls
                for(Integer key : fragments.keySet()) {
                    // Only fragments that implement ActionModeFragment are asked to finish their
                    // action mode.
                    if(fragments.get(key) != null) {
                        if(fragments.get(key) instanceof ActionModeFragment)
                            ((ActionModeFragment) fragments.get(key)).finishActionMode();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The parent comes from the manifest. CLEAR_TOP with SINGLE_TOP returns to an
                // existing parent instance instead of starting a new one.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set here, so it also applies when the file fragment calls finish
        // on this activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    /**
     * FragmentStatePagerAdapter can destroy page fragments and restore their saved state; getItem
     * runs only when a page needs a new fragment.
     */
    public class UploadPagerAdapter extends FragmentStatePagerAdapter {
        public UploadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // These keys must match the ones FileSelectionFragment reads in onCreateView.
            Bundle bundle = new Bundle();
            bundle.putParcelable("UPLOAD_CLIENT_MODEL", clientModel);
            bundle.putString("UPLOAD_CLIENT_PATH", clientPath);
            bundle.putBoolean("is_edge_drive", edgeDrive);
            bundle.putInt("share_folder_id", shareFolderId);
            bundle.putString("share_item_file_name", shareFileName);
            bundle.putBoolean("share_item_a_file", shareItemIsFile);
            bundle.putString("parent_guid", parentGuid);

            switch (position) {
                case 0:
                    if (filesOrPhotos.equalsIgnoreCase("images")) {
                        currentFragment = new UploadPhotoVideoSelectionFragment();
                        currentFragment.setArguments(bundle);
                        fragments.put(position, currentFragment);
                        return currentFragment;
                    } else {
                        currentFragment = new FileSelectionFragment();
                        currentFragment.setArguments(bundle);
                        fragments.put(position, currentFragment);
                        return currentFragment;
                    }
                case 1:
                    currentFragment = new FileSelectionFragment();
                    currentFragment.setArguments(bundle);
                    fragments.put(position, currentFragment);
                    return currentFragment;
                default:
                    currentFragment = new UploadPhotoVideoSelectionFragment();
                    currentFragment.setArguments(bundle);
                    fragments.put(position, currentFragment);
                    return currentFragment;
            }
        }

        @Override
        public int getCount() {
            // The pager shows a single page.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 get a null title.
            CharSequence title = null;
            switch (position) {
                case 0:
                    if (filesOrPhotos.equalsIgnoreCase("images")) {
                        title = getString(R.string.upload_photo_video);
                    } else {
                        title = getString(R.string.files);
                    }
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
