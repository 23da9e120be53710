/*
 * Hosts two swipeable pages, backup data and live browse, each a BrowseItemListFragment built from
 * this fragment's own arguments. The adapter records every page fragment by position, and the tab,
 * key, activity-result and refresh handlers look up the current page there and delegate to it. The
 * host activity's select-folder button is wired here. It either queues pending files for upload
 * into the current page's folder or saves that folder as the auto-upload target. The EventBus is
 * injected in onCreate and is used only after an upload batch is queued.
 */
package com.telnerex.mobile.edge.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.SlidingTabLayout;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.event.UploadFolderSelectionEvent;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.edge.util.ShareUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowsePagerFragment extends SlidingMenuFragment{

  private final String TAG = BrowsePagerFragment.class.getSimpleName();
  BrowsePagerAdapter pagerAdapter;
  ViewPager pager;
  SlidingTabLayout tabs;
  private BackupItem2 initClientModel;
  private boolean isTwoPane;
  private boolean browseFromFavorites;
  private String browsePath;
  private boolean clientDetailsSearch;
  private ViewOptions user;
  private List<String> browsePathSegments;
  /**
   * Reassigned by getItem and by each handler before use, so it holds the most recent lookup
   * rather than a tracked selection.
   */
  private SlidingMenuFragment currentFragment;
  /**
   * Filled in instantiateItem for each page, whether newly created or restored from saved state.
   * The click, key and result handlers reach the
   * child fragments through this map. It is cleared on detach.
   */
  private Map<Integer, SlidingMenuFragment> fragmentsByPosition = new HashMap<>();
  EventBus eventBus;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.browse_list_base_fragment, container,false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Arguments are read before the adapter exists, because getItem copies these fields into each
    // page's arguments.
    initClientModel = (BackupItem2)getArguments().get("INIT_CLIENT_MODEL");
    isTwoPane = getArguments().getBoolean("is_two_pane", false);
    this.browseFromFavorites = getArguments().getBoolean("browse_from_favorites", false);
    this.clientDetailsSearch = getArguments().getBoolean("CLIENT_DETAILS_SEARCH", false);
    this.user = LoginHandler.getCurrentSession(getActivity());
    if(browseFromFavorites){
      this.browsePath = getArguments().getString("INIT_BROWSE_PATH");
    }
    // Using the child fragment manager ties the page fragments to this fragment's lifecycle.
    pagerAdapter = new BrowsePagerAdapter(getActivity(), getChildFragmentManager());
    pager = (ViewPager)view.findViewById(R.id.pager);
    tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
    if (Customization.getColor(R.layout.toolbar) != null) {
      tabs.setBackgroundColor(Customization.getColor(R.layout.toolbar));
    }

    tabs.setDistributeEvenly(true);

    tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
      @Override
      public int getIndicatorColor(int position) {
        return getResources().getColor(R.color.accentColor);
      }
    });
    // The adapter and tabs are attached on a later pass of the main thread's message queue, after
    // onViewCreated has returned.
    pager.post(new Runnable() {
      @Override
      public void run() {
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
      }
    });
    pager.setOffscreenPageLimit(0);
    tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      @Override
      public void onPageSelected(int position) {
        Log.d( TAG, "onPageSelected called - " + position);
          // Each selected page refreshes the visibility of its own floating action button. This
          // cast requires every page to be a BrowseItemListFragment.
          currentFragment = fragmentsByPosition.get(position);
          ((BrowseItemListFragment)currentFragment).updateFabVisibility();
      }

      @Override
      public void onPageScrollStateChanged(int state) {}
    });

    // Converts 4 dp of spacing between pages to pixels, truncated. At density 2.0 this gives 8 px,
    // and at density 1.5 it gives 6 px.
    int pixelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    pager.setPageMargin(pixelPadding);

    if(clientDetailsSearch) {
    pager.setCurrentItem(0);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((TelnerexEdgeApplication)getActivity().getApplication()).getAppComponent().inject(this);

  }

  @Override
  public void onActivityCreated (@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // selectFolderButton is a static field of the host activity class, so this listener replaces
    // any listener set on it earlier.
    LandingPageListActivity.selectFolderButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick( View v ) {

        int currentViewPagerItem=pager.getCurrentItem();
        BrowsePagerAdapter adapter = (BrowsePagerAdapter)pager.getAdapter();

        // The target folder is the last entry of the current page's getOriginalPaths() list.
        currentFragment = adapter.getFragmentAt(currentViewPagerItem);
        browsePathSegments = ((BrowseItemListFragment) currentFragment).getOriginalPaths();

        ViewOptions user = LoginHandler.getCurrentSession(getActivity());
        final UploadDatabaseHandler uploadHandler = new UploadDatabaseHandler(getAppContext());

        // A non-empty PasscodeLockActivity.entries list switches the button from choosing the
        // auto-upload folder to queuing those entries as uploads.
        if(PasscodeLockActivity.entries != null && !PasscodeLockActivity.entries.isEmpty() ){

          for(String recentName : PasscodeLockActivity.entries) {

            String browsePathSegment = browsePathSegments.get(browsePathSegments.size() - 1  );

            // Builds each task from the initial client's fields, the session's label and category,
            // the entry name, the target segment and the file type derived from the name.
            UploadTask t = CVUtilMethods.createUploadTaskFromPath(user.getCategory(), initClientModel.getItemState(), initClientModel.getName(),
                    initClientModel.getOwnerId(), recentName, browsePathSegment, initClientModel.getVersion(), user.getLabel(),
                    initClientModel.getItemType(), false, CVUtilMethods.getFileType(recentName), initClientModel.isPinned(), 0,
                    "");
            // The lookup uses the same label and category plus the new task's getProgress(),
            // getFileName() and getErrorMessage() values. A found record with getProgress() of 0
            // means the task is inserted as new. Otherwise the task is reset to READY_TO_UPLOAD
            // with error code 0 and written with updateUpload.
            UploadTask auto = uploadHandler.getUploadModelByPathAndUploadPath(user.getLabel(), t.getProgress(), t.getFileName(), t.getErrorMessage(), user.getCategory());

            if (auto.getProgress() == 0) {
              uploadHandler.insertUpload(t);
            } else {
              t.setErrorCode(0);
              t.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
              uploadHandler.updateUpload(t);
            }

          }
          // One service start covers the whole batch and happens after every task is stored.
          Intent i = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
          i.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
          // Android 8 and later restricts starting services from the background, so the foreground
          // variant is used there.
          if(NotificationHelper.isOreoOrLater())  {
            getAppContext().startForegroundService(i);
          }else {
            getAppContext().startService(i);
          }

          // Clearing the shared entries list means a later click cannot queue the same files
          // again. The posted event tells subscribers that the folder was chosen.
          PasscodeLockActivity.entries.clear();
          PasscodeLockActivity.logoutPending = false;
          eventBus.post(new UploadFolderSelectionEvent());

        }else{

          // With no pending entries, the folder becomes the auto-upload folder for
          // initClientModel, auto upload restarts and the host activity closes.
          AutoUploadPreferences.getInstance(getActivity()).saveSettingsWithFolder(initClientModel, browsePathSegments.get(browsePathSegments.size() - 1));
          ShareUtils.restartAutoUpload(getAppContext(), true);
          Toast.makeText(getActivity(), getString(R.string.auto_upload_folder_toast),Toast.LENGTH_SHORT).show();
          PasscodeLockActivity.logoutPending = false;
          LandingPageListActivity.pendingSelection = null;
          getActivity().finish();
        }
      }

    });
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {

    final int currentViewPagerItem = pager.getCurrentItem();
    // Keys go to the page currently on screen, and this method returns whatever that page reports.
    currentFragment = ((BrowsePagerAdapter)pager.getAdapter()).getFragmentAt(currentViewPagerItem);

    return currentFragment.handleKeyEvent(keyCode, keyEvent);
  }

  @Override  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    final int currentViewPagerItem=pager.getCurrentItem();
    Log.d( TAG, "In base fragment onactivityresult - " + currentViewPagerItem);
    currentFragment = ((BrowsePagerAdapter)pager.getAdapter()).getFragmentAt(currentViewPagerItem);
    // The result is forwarded only to the current page, so the other page never receives it.
    currentFragment.onActivityResult( requestCode, resultCode, data);
    }


  /**
   * Holds exactly two pages, because getCount fixes the count at 2.
   */
  public class BrowsePagerAdapter extends FragmentStatePagerAdapter {

    private Context context;

    public BrowsePagerAdapter(Context context, FragmentManager fm) {

      super(fm);
      this.context = context;
    }

    @Override
    public Fragment getItem(int position) {

      switch (position) {

        // Page 0 browses backed-up data. Only this page receives the favorites path and the
        // client-details search flag.
        case 0:
          Bundle backupArgs = new Bundle();
          backupArgs.putParcelable("INIT_CLIENT_MODEL", initClientModel);
          backupArgs.putBoolean("is_two_pane", isTwoPane);
          backupArgs.putBoolean("is_live_browse", false);
          if(browseFromFavorites){
            backupArgs.putString("INIT_BROWSE_PATH", browsePath);
            backupArgs.putBoolean("browse_from_favorites", true);
          }
          if(clientDetailsSearch){
            backupArgs.putBoolean("CLIENT_DETAILS_SEARCH", true);
          }
          currentFragment = BrowseItemListFragment.newInstance(backupArgs);
          fragmentsByPosition.put(position, currentFragment);
          return currentFragment;

        // Page 1 is the live browse page. It gets only the client, the pane mode and the live
        // flag.
        case 1:
          Bundle liveBrowseArgs = new Bundle();
          liveBrowseArgs.putParcelable("INIT_CLIENT_MODEL", initClientModel);
          liveBrowseArgs.putBoolean("is_two_pane", isTwoPane);
          liveBrowseArgs.putBoolean("is_live_browse", true);
          currentFragment = BrowseItemListFragment.newInstance(liveBrowseArgs);
          fragmentsByPosition.put(position, currentFragment);
          return currentFragment;

        default:
          Bundle args = new Bundle();
          currentFragment = new BrowseItemListFragment();
          args.putBoolean("is_live_browse", false);
          currentFragment.setArguments(args);
          currentFragment = BrowseItemListFragment.newInstance(args);
          return currentFragment;
      }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // super returns either a fragment the manager restored or one created by getItem. The cast
      // requires every page to be a SlidingMenuFragment.
      Object item = super.instantiateItem(container, position);
      fragmentsByPosition.put(position, (SlidingMenuFragment) item);
      return item;
    }

    @Override
    public int getCount() {
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Positions other than 0 and 1 get a null title.
      CharSequence title = null;
      switch (position) {
        case 0:
          title = getString(R.string.backup_data);
          break;

        case 1:
          title = getString(R.string.live_browse);
          break;
      }
      return title;
    }

    /**
     * Returns null for a position that has not been instantiated, or after onDetach has cleared
     * the map.
     */
    public SlidingMenuFragment getFragmentAt(int currentViewPagerItem) {
      return fragmentsByPosition.get(currentViewPagerItem);
    }
  }

  /**
   * Selects the given item in the page currently shown. This cast requires that page to be a
   * BrowseItemListFragment.
   */
  public void refreshCurrentPage(int itemPosition) {
    final int currentViewPagerItem=pager.getCurrentItem();
    currentFragment = ((BrowsePagerAdapter)pager.getAdapter()).getFragmentAt(currentViewPagerItem);
    ((BrowseItemListFragment)currentFragment).selectItem(itemPosition);

  }

  @Override
  public void onDetach() {
    super.onDetach();
    fragmentsByPosition.clear();
  }
}
