/*
 * Browses one client's remote drive as a paged folder list inside the landing activity, with
 * navigation, search, sorting, facets, version listing, multi-select actions and uploads. Three
 * parallel stacks (pathHistory, navTitles, folderPaths) record the current location. Each load
 * runs in a BrowseLoadTask that fetches 100-item pages from EdgeDriveClient in the background; on
 * the main thread it merges them into browseItems and into a per-path SelectionState cache in
 * browseStates. Going back, or jumping through the toolbar spinner, pops the stacks and reuses
 * cached items when it can, otherwise it starts a fresh load from position 0. Create, rename and
 * move dialogs report back through onActivityResult, while upload and delete completions arrive as
 * EventBus events or task callbacks that reload the current folder.
 */
package com.telnerex.mobile.edge.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.ActionType;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.base.util.ItemComparator;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.preferences.util.LicenseUtils;
import com.telnerex.mobile.preferences.image.ThumbnailCaches;
import com.telnerex.mobile.edge.thumbnail.ThumbnailLoader;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.DownloadFilesTask;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.activity.task.ExportFileTask;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.activity.upload.UploadActivity;
import com.telnerex.mobile.edge.adapter.BrowseListAdapter;
import com.telnerex.mobile.edge.adapter.FileOptionsAdapter;
import com.telnerex.mobile.edge.adapter.NavSpinnerAdapter;
import com.telnerex.mobile.edge.data.CodeLabel;
import com.telnerex.mobile.edge.event.RefreshBrowseEvent;
import com.telnerex.mobile.edge.event.UploadFolderSelectionEvent;
import com.telnerex.mobile.edge.fileoptions.FileOptionsSheet;
import com.telnerex.mobile.edge.model.FilterOptions;
import com.telnerex.mobile.edge.model.SelectionState;
import com.telnerex.mobile.edge.model.SourceType;
import com.telnerex.mobile.edge.receiver.WifiReceiver;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.FileUtils;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the scroll listener for paging, the adapter's per-row menu handler, the file-options
 * sheet listener and the sort dialog's callback, so most user actions on the list end up in
 * methods of this class.
 */
public class BrowseItemFragment extends SlidingMenuFragment implements AbsListView.OnScrollListener, BrowseListAdapter.ItemMenuListener, FileOptionsAdapter.FileOptionListener, SortDialogFragment.SortListener {
   private static final String logTag = BrowseItemFragment.class.getSimpleName();

   /*---------- VIEW FIELD--------------*/
   private ListView browseList;
   private BrowseListAdapter browseAdapter;
   private SwipeRefreshLayout swipeRefresh;
   private FloatingActionButton newItemButton;
   private RelativeLayout emptyLayout;
   private TextView emptyText;
   private RelativeLayout searchResultPanel;
   private TextView searchDisplayText;
   private RelativeLayout initLoadIndicator;
   private RelativeLayout loadIndicatorPanel;
   private RelativeLayout gestureHint;
   private RelativeLayout browseRoot;
   private Toolbar toolbar;
   private Spinner navSpinner;
   private NavSpinnerAdapter navSpinnerAdapter;
   private MenuItem searchMenuItem, searchByTagsMenuItem, filterMenuItem, sortMenuItem;
   private SearchView searchView;
   private EditText searchEditText;
   private CoordinatorLayout rootLayout;
   private FileOptionsSheet fileOptionsDialog;
   /*---------- VIEW FIELD ENDS--------------*/

   private ThumbnailLoader thumbnailLoader;
   /**
    * Pixel edge of a thumbnail, read from a dimension resource in onCreate and handed to
    * ThumbnailLoader.
    */
   private int thumbnailSize;
   private BroadcastReceiver wifiReceiver;
   /**
    * Connectivity as reported by the receiver built in onCreate: 1 on Wi-Fi, 0 on mobile data, -1
    * when disconnected. It starts at 0, and only the -1 case is checked, by search submission.
    */
   private int networkState;
   private ClientDatabase clientDatabase;
   private FavoritesDatabase favoritesDatabase;
   /**
    * Current login session; its label and category key the preference file, the favorites and
    * download lookups, and the upload records.
    */
   private ViewOptions session;
   private BackupItem2 clientModel;
   private String initBrowsePath;
   private String initEdgeBrowsePath;
   private boolean isTwoPane;
   private boolean isEdgeDrive;
   /**
    * canCreate, canPreview and canAddItems are fixed in onCreate from the capability bits and are
    * not recomputed afterwards.
    */
   private boolean canCreate;
   private boolean canPreview;
   private boolean canAddItems;
   private List<BackupItem> browseItems;
   /**
    * Permission bits of the client, built from clientModel.getRemaining(). Bit 5 feeds canCreate,
    * bit 6 feeds canPreview and the download action, and bit 40 feeds canAddItems.
    */
   private FlagSet capabilities;
   private boolean isScrolling;
   private SourceType browseType;
   /**
    * Facet filter dialog; each result's itemsByKey populates it, and it is reset to defaults when
    * leaving a folder or a search.
    */
   private FacetFilterDialogFragment facetsDialog;
   private List<BackupItem> versionItems;
   /**
    * Item whose versions are listed while showingVersions is true; fetchPage reads its path for
    * the version query.
    */
   private BackupItem versionsItem;
   /**
    * Row last opened or acted on. Its selected flag is cleared whenever another row takes its
    * place, and export uses it as the file to write.
    */
   private BackupItem selectedItem;
   /**
    * Folder most recently opened from the list; its path becomes the parent guid given to uploads.
    */
   private BackupItem parentItem;
   EventBus eventBus;
   public boolean forceRefresh;
   /**
    * The one tracked load. Most new loads cancel it before replacing it, and onPageLoaded skips
    * cancelled tasks, so a superseded load is not merged into the list.
    */
   public AsyncTask loadTask;
   private boolean showingVersions = false;
   /**
    * Passed unchanged to openItemPreview; nothing in this class changes it from false.
    */
   private boolean previewOnly = false;
   /**
    * Set by pull-to-refresh and by reloads with loadFromDB false; onPageLoaded clears it.
    */
   private boolean refreshRequested = false;
   private boolean keepSearchOpen = false;
   /**
    * Tag search term, appended to searchQuery to form the query text of the browse call. A
    * non-blank value counts as search mode, just as a non-blank searchQuery does.
    */
   private String searchTag = "";
   private List<String> facetFilters = new ArrayList<>();
   private List<String> facetSelections = new ArrayList<>();
   /**
    * Stack of getOwner() values of opened folders, with the client's drive id at the root. Its top
    * is the target for uploads, new folders, renames and moves, and refresh events are matched
    * against it.
    */
   private List<String> folderPaths = new ArrayList<>();
   /**
    * Stack of browse paths from the root to the current folder. Its top is what loads fetch and
    * the key into browseStates, requestedPages and versionPages.
    */
   private List<String> pathHistory = new ArrayList<>();
   /**
    * Spinner labels, one per level, kept in step with pathHistory; the spinner adapter holds this
    * same list instance.
    */
   private List<String> navTitles = new ArrayList<>();
   /**
    * loadingMore and loadingPage are reset to false before each load and passed into the task's
    * showFiles and showFolders slots respectively.
    */
   private boolean loadingMore = false;
   private boolean loadingPage = false;
   SharedPreferences prefs = null;
   /**
    * Per-path cache of loaded items with their total, the sort index they were loaded with (limit)
    * and the reported page figure (offset). It is reused when returning to a folder so the folder
    * need not be fetched again.
    */
   private Map<String, SelectionState> browseStates = new HashMap<>();
   /**
    * Search results keyed by query or tag text; the entry for the query is removed whenever search
    * mode is left.
    */
   private Map<String, List<BackupItem>> searchCache = new HashMap<>();
   /**
    * Start positions requested per path while paging a folder; cleared on refresh, reload, sort
    * and back navigation.
    */
   private Map<String, Set<Integer>> requestedPages = new HashMap<>();
   /**
    * Start positions already requested per path by the search paging branch of onScroll; that
    * branch checks it so each start position is fetched once.
    */
   private Map<String, Set<Integer>> versionPages = new HashMap<>();
   private HashSet<BackupItem> selectedItems = new HashSet<>();
   /**
    * Locale number format with grouping, used for the result count in the search header.
    */
   private NumberFormat numberFormat = NumberFormat.getInstance();
   private String rootPath = "";
   private String searchQuery = "";
   /**
    * Page figure reported for the current search (rs.pageIndex), or -1 outside search; onScroll
    * chooses its paging branch by whether this is -1.
    */
   private int searchTotal = -1;
   /**
    * Item total of the current listing, taken from the last complete result or a restored cache
    * and also passed to the browse call.
    */
   private int totalCount = -1;
   /**
    * Page figure of the last complete result. A value above 1 makes applySort reload from the
    * server instead of sorting in memory.
    */
   private int pageCount = -1;
   /**
    * Order sent with folder loads and used for local sorting; NONE means no order.
    */
   private FileSortOrder sortOrder = FileSortOrder.NONE;
   /**
    * Ordinal into FileSortOrder.values() of the saved folder sort, or -1 for none. It is persisted
    * under sort_order and stored into each SelectionState as limit.
    */
   private int sortIndex = -1;
   /**
    * Sort chosen during a search. It is kept apart so it is neither saved to preferences nor
    * stamped on folder caches, and navigateBack resets it to -1.
    */
   private int pendingSortIndex = -1;
   /**
    * Guid of the folder last chosen as a move destination. While it is set, back navigation
    * ignores the cached items of that folder so the moved items show up.
    */
   private String destinationGuid = "";
   /**
    * No-op default so that callback calls made before attachment do nothing; onAttach replaces it
    * with the activity and onDetach sets it to null.
    */
   private BrowseItemListFragment.BrowseCallbacks browseCallbacks = new BrowseItemListFragment.BrowseCallbacks() {
      @Override
      public void showItems(ArrayList<BackupItem> items, int position, int count, ShareRequest options) {
      }

      @Override
      public void prepareBrowse() {
      }

      @Override
      public void openItemPreview(BackupItem item, int position, int count, boolean previewOnly,
                              boolean showingVersions, boolean isEdgeDrive, boolean canPreview) {
      }

      @Override
      public void refreshActions() {
      }

      @Override
      public void navigateUp() {
      }

      @Override
      public void getLink(BackupItem item, BackupItem2 client) {
      }

      @Override
      public void setSelectedUserProfile() {
      }

      @Override
      public void shareItem(BackupItem item, BackupItem2 client) {
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ((TelnerexEdgeApplication)getActivity().getApplication()).getAppComponent().inject(this);
      setHasOptionsMenu(true);
      clientDatabase = new ClientDatabase(getActivity());
      favoritesDatabase = new FavoritesDatabase(getActivity());
      // The session is read before the thumbnail and preference setup below, which use it.
      session = LoginHandler.getCurrentSession(getActivity());
      isEdgeDrive = true;

      // Thumbnail cache named browse_thumbnails, with its memory share set to 0.25, attached to
      // the loader through the activity's fragment manager.
      ThumbnailCaches.CacheOptions cacheOptions= new ThumbnailCaches.CacheOptions(getActivity(), "browse_thumbnails");
      cacheOptions.setMemCacheSizePercent(0.25f);
      thumbnailSize = getResources().getDimensionPixelSize(R.dimen.edge_drive_image_thumbnail_size);
      thumbnailLoader = new ThumbnailLoader(getActivity(), thumbnailSize);
      thumbnailLoader.setLoadingImage(R.drawable.file_extension_jpg);
      thumbnailLoader.setSession(session);
      thumbnailLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheOptions);
      numberFormat.setGroupingUsed(true);
      // Copies connectivity changes into networkState. It is registered for CONNECTIVITY_ACTION
      // just below and unregistered in onDestroy, so the registration spans the fragment's whole
      // life.
      wifiReceiver = new WifiReceiver() {
         @Override
         protected void onWifiConnected(Context context) {
            networkState = 1;
         }
         @Override
         protected void onMobileConnected(Context context) {
            networkState = 0;
         }
         @Override
         protected void onDisconnected(Context context) {
            networkState = -1;
         }
      };
      getActivity().registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      // The arguments must carry INIT_CLIENT_MODEL; clientModel is dereferenced right below for
      // its capability bits, so a missing model fails at once.
      clientModel = (BackupItem2) getArguments().get("INIT_CLIENT_MODEL");
      isTwoPane = getArguments().getBoolean("is_two_pane");
      initBrowsePath = getArguments().getString("INIT_BROWSE_PATH");
      initEdgeBrowsePath = getArguments().getString("INIT_EDGE_BROWSE_PATH");
      browseItems = new ArrayList<BackupItem>();
      searchTag = "";
      // Empties both facet lists before any load uses them.
      facetFilters.removeAll(facetFilters);
      facetSelections.removeAll(facetSelections);
      browseType = SourceType.FILE_SYSTEM;
      capabilities = new FlagSet(clientModel.getRemaining());
      canCreate = capabilities.isBit5Set();
      canPreview = capabilities.isBit6Set();
      canAddItems = capabilities.isBit40Set();
      // The sort preference file is keyed by session label plus category, whereas the gesture
      // counter in onCreateView uses a file keyed by label only.
      prefs = getActivity().getSharedPreferences("edge_preferences"+session.getLabel()+session.getCategory(), Context.MODE_PRIVATE);
      sortIndex = prefs.getInt("sort_order", -1);
      // A stored index is used as a FileSortOrder ordinal, e.g. 2 selects values()[2]; -1 keeps
      // FileSortOrder.NONE.
      if(sortIndex != -1){
         sortOrder = FileSortOrder.values()[sortIndex];
      }
      // Root guid saved for this client, if any. When it is empty and no initial path was given,
      // fetchPage resolves the root from the server on the first root load.
      rootPath = AppPrefs.getRootGuid(getActivity(), clientModel.getDetail().getCount(), clientModel.getRank());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.browse_list_fragment, container, false);
      browseRoot = (RelativeLayout) view.findViewById(R.id.browseRoot);
      gestureHint = (RelativeLayout) view.findViewById(R.id.hand_both);
      emptyLayout = (RelativeLayout) view.findViewById(R.id.noBrowseText);
      emptyLayout.setVisibility(View.GONE);
      emptyText = (TextView) view.findViewById(R.id.noBrowseFirstLine);
      browseList = (ListView) view.findViewById(R.id.browseList);
      // The adapter shares the browseItems list instance, so every clear or addAll on browseItems,
      // followed by notifyDataSetChanged, is what updates the rows.
      browseAdapter = new BrowseListAdapter(getActivity(), browseItems, this, clientModel,
              thumbnailLoader, false, isTwoPane, false, false, canAddItems, capabilities.isBit6Set());
      browseList.setAdapter(browseAdapter);
      // Enable multi-select (context action mode)
      browseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
      swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.browse_swipe_container);
      swipeRefresh.setColorSchemeResources(R.color.accentColor, R.color.accentColor,
              R.color.accentColor, R.color.accentColor);
      initLoadIndicator = (RelativeLayout) view.findViewById(R.id.loadIndicatorInit);
      loadIndicatorPanel = (RelativeLayout) view.findViewById(R.id.loadIndicatorPanel);
      loadIndicatorPanel.setVisibility(View.GONE);
      searchResultPanel = (RelativeLayout) view.findViewById(R.id.searchResultDisplayNamePanel);
      searchDisplayText = (TextView) view.findViewById(R.id.searchDisplayText);


      // The gesture hint shows for the first two view creations per session label: counts 0 and 1
      // show it and are bumped to 1 and 2, and from 2 on it is hidden. Touching it hides it
      // without consuming the touch.
      final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("edge_preferences" + session.getLabel(), Context.MODE_PRIVATE);
      int timesRun = sharedPreferences.getInt("gesture_touch_browse_fragment", 0);
      if (timesRun < 2) {
         gestureHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
               gestureHint.setVisibility(View.GONE);
               return false;
            }
         });
         SharedPreferences.Editor editor = sharedPreferences.edit();
         timesRun++;
         editor.putInt("gesture_touch_browse_fragment", timesRun).commit();
      } else {
         gestureHint.setVisibility(View.GONE);
      }
      // While an upload-folder selection is pending, the activity's hint text asks the user to
      // pick a folder.
      if(PasscodeLockActivity.logoutPending){
         LandingPageListActivity.uploadHintText.setText(R.string.please_select_folder_to_upload);
      }
      // The stacks are seeded only when empty, because the fragment instance and its lists can
      // outlive a destroyed view.
      if (!pathHistory.isEmpty()) {
         // A recreated view keeps the location it already has.
      } else if (initBrowsePath != null && initBrowsePath.length() > 0) {
         // An explicit start folder seeds one level on each stack: its path, a title with the
         // drive prefix replaced, and the edge path as the folder value.
         pathHistory.add(initBrowsePath);
         String title = CVUtilMethods.replacePrefixWithDrive(String.valueOf(clientModel.getDetail().getCount()), initEdgeBrowsePath);
         navTitles.add(title);
         folderPaths.add(initEdgeBrowsePath);
      } else {
         // Root start: the saved root guid if there is one, otherwise the drive id as a
         // placeholder that fetchPage may replace with the server's root path.
         if (isEdgeDrive) {
            if (!CVUtilMethods.isEmptyText(rootPath)) {
               pathHistory.add(rootPath);
            } else {
               pathHistory.add(String.valueOf(clientModel.getDetail().getCount()));
            }
            folderPaths.add(String.valueOf(clientModel.getDetail().getCount()));
         }
         navTitles.add(clientModel.getName());
      }
      // Created once per view with this fragment as callback. A selection normally dismisses it,
      // but during a search the filter menu switches that off.
      facetsDialog = new FacetFilterDialogFragment();
      facetsDialog.setCallback(this);
      facetsDialog.setDismissOnSelect(true);
      facetsDialog.loadDefaultFacets(browseType);
      // Guarded because onCreateView can run again for the same instance, and EventBus rejects a
      // second registration of the same subscriber.
      if (!eventBus.isRegistered(this)) {
         eventBus.register(this);
      }
      updateUploadButton();
      // The add button belongs to the activity, so its visibility is set here from this fragment's
      // state.
      newItemButton = ((LandingPageListActivity)getActivity()).getFab();
      updateNewItemButton();

      return view;
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void refreshBrowseAdapter(RefreshBrowseEvent refreshBrowseEvent) {
      if (browseAdapter != null) {
         browseAdapter.notifyDataSetChanged();
      }
   }


   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Long-press multi-select: selectedItems mirrors the checked rows, folderCount counts the
      // folders among them, and action remembers whether the favorite button adds or removes.
      browseList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
         MenuItem favoriteItem, downloadItem, deleteItem, moveItem,tagsItem;
         int folderCount = 0;
         String action;

         @Override
         public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
         }

         @Override
         public void onDestroyActionMode(ActionMode actionMode) {
            // Leaving selection mode collapses every selected row, empties the set and lets the
            // activity restore its panes through navigateUp.
            for (Iterator<BackupItem> itemsIterator = selectedItems.iterator(); itemsIterator.hasNext(); ) {
               BackupItem item = itemsIterator.next();
               item.setExpanded(false);
            }
            selectedItems.removeAll(selectedItems);
            action = null;
            browseAdapter.notifyDataSetChanged();
            browseCallbacks.navigateUp();
         }

         @Override
         public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // A new selection starts with no folders counted, and the single-row highlight is
            // cleared so it does not look like part of the selection.
            folderCount = 0;
            browseCallbacks.prepareBrowse();
            if (selectedItem != null) selectedItem.setSelected(false);
            actionMode.getMenuInflater().inflate(R.menu.edge_browse_multi_select_menu, menu);
            favoriteItem = menu.findItem(R.id.menu_browse_unfavorite);
            downloadItem = menu.findItem(R.id.menu_browse_download);
            deleteItem = menu.findItem(R.id.menu_browse_delete);
            moveItem = menu.findItem(R.id.menu_browse_move);
            tagsItem = menu.findItem(R.id.menu_tags);
            return true;
         }

         @Override
         public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = false;
            // Copied before any action finishes the mode, because finishing runs
            // onDestroyActionMode, which empties selectedItems.
            ArrayList<BackupItem> items = new ArrayList<>(selectedItems);
            switch (menuItem.getItemId()) {
               case R.id.menu_browse_download: {
                  new DownloadFilesTask(getActivity(), items, clientModel, false,false).execute();
                  actionMode.finish();
                  result = true;
                  break;
               }

               case R.id.menu_browse_delete: {
                  confirmDelete(clientModel, items, false);
                  actionMode.finish();
                  result = true;
                  break;
               }

               case R.id.menu_browse_move: {
                  BackupItem firstItem = items.get(0);
                  // The move dialog receives the current folderPaths top and the selected items,
                  // and reports back through onActivityResult with request code 11.
                  DialogFragment selectionFragment = MoveSelectionDialog.newInstance(clientModel, folderPaths.get(folderPaths.size() - 1), items, null);
                  selectionFragment.setTargetFragment(BrowseItemFragment.this, 11);
                  selectionFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
                  actionMode.finish();
                  result = true;
                  break;
               }

               case R.id.menu_tags:{
                  browseCallbacks.showItems(items, 0, browseItems.size(), null);
                  result = true;
                  break;
               }

               case R.id.menu_browse_unfavorite: {
                  // Each item is converted with its own client record, looked up by session count,
                  // category and the item's sequence, so that client's name is stored with the
                  // favorite.
                  Set<BackupItem> fileNames = new HashSet<>();
                  Set<TaskInfo> fileNamesToStore = new HashSet<>();
                  fileNames.addAll(selectedItems);
                  for (BackupItem item : fileNames) {
                     BackupItem2 client = clientDatabase.getClient(session.getCount(),session.getCategory(),item.getSequence());
                     TaskInfo taskInfo = CVUtilMethods.toStoredEntity(item, session, client.getName());
                     fileNamesToStore.add(taskInfo);
                  }
                  // action is set only while exactly one row is selected, so with several rows the
                  // last single-row state decides between adding and removing.
                  if (action == "UNFAVORITE") {
                     confirmFavoriteChange(fileNamesToStore, true);
                  } else if (action == "FAVORITE") {
                     confirmFavoriteChange(fileNamesToStore, false);
                  }
                  actionMode.finish();
                  result = true;
                  break;
               }
            }
            return result;
         }

         @Override
         public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // position indexes browseItems, the same list the adapter shows.
            BackupItem item = browseItems.get(position);
            if (checked == true) {
               selectedItems.add(browseItems.get(position));
               if (!item.isFile()) {
                  folderCount++;
               }
            } else {
               selectedItems.remove(browseItems.get(position));
               if (!item.isFile()) {
                  folderCount--;
               }
            }
            browseItems.get(position).setExpanded(checked);
            browseAdapter.notifyDataSetChanged();
            if (selectedItems.size() > 0)
               actionMode.setTitle(selectedItems.size() + getString(R.string._selected));
            // Download is offered only when the selection holds no folders and the client has bit
            // 6 set; e.g. 3 files and 1 folder give folderCount 1 and hide it.
            if (folderCount > 0 || !capabilities.isBit6Set()) {
               downloadItem.setVisible(false);
            } else {
               downloadItem.setVisible(true);
            }
            // With one row left, the favorite button reflects whether that item is already stored
            // as a favorite, and it sets action for the click handler.
            if (selectedItems.size() == 1) {
               BackupItem remaining = selectedItems.iterator().next();
               if (CVUtilMethods.existsInDatabase(getActivity(), remaining.getSequence(), remaining.getPath(), session.getLabel())) {
                  favoriteItem.setIcon(getResources().getDrawable(R.drawable.ic_favorited_white));
                  favoriteItem.setTitle(R.string.remove_from_favorites);
                  action = "UNFAVORITE";
               } else {
                  favoriteItem.setIcon(getResources().getDrawable(R.drawable.ic_fave_non_sel));
                  favoriteItem.setTitle(R.string.add_to_favorites);
                  action = "FAVORITE";
               }

            }
            // Favorites are hidden while versions are listed.
            if (showingVersions) {
               favoriteItem.setVisible(false);
            } else {
               favoriteItem.setVisible(true);
            }
         }
      });

      // Folders and deleted entries are opened as a new level; files are either opened from a
      // finished local download or previewed.
      browseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (searchMenuItem != null)
               searchMenuItem.collapseActionView();
            BackupItem item = browseItems.get(position);
            if (item.isFolder() || item.isDeleted()) {
               parentItem = item;
               initLoadIndicator.setVisibility(View.VISIBLE);
               // Opening the move destination directly loads it fresh, so its pending marker is
               // dropped.
               if (item.name.equalsIgnoreCase(destinationGuid)) {
                  destinationGuid = "";
               }
               // The pushes come before the load, because the load reads the stack tops and
               // createBrowseState keys the result under the new pathHistory top.
               if (isEdgeDrive) {
                  folderPaths.add(item.getOwner());
               }
               pathHistory.add(item.getPath());
               navTitles.add(item.getLabel());
               updateNavSpinner();
               emptyLayout.setVisibility(View.GONE);
               // A running load for the old folder is cancelled so its result is not merged into
               // the new folder's list; paging flags are reset and search mode is left.
               if (loadTask != null) {
                  loadTask.cancel(true);
               }
               loadingMore = false;
               loadingPage = false;
               searchCache.remove(searchQuery);
               searchQuery = "";
               searchTag = "";
               searchTotal = -1;
               // Loads the first page (start position 0) of the opened folder with the full-screen
               // indicator shown.
               loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute(item.getPath(), Integer.toString(0));
               browseCallbacks.prepareBrowse();
               browseItems.clear();
               browseAdapter.notifyDataSetChanged();
               searchResultPanel.setVisibility(View.GONE);
               searchDisplayText.setText("");
               versionPages.clear();
               if (facetsDialog != null) {
                  facetsDialog.loadDefaultFacets(browseType);
               }
            } else {
               // canPreview comes from bit 6. Without it the file is not opened, and the toast
               // explains why.
               if (canPreview) {
                  DownloadItem downloadItem = new DownloadDatabase(getActivity())
                          .getDownloadModel(session.getLabel(), item.getSequence(), item.getPath(), item.isShared(), item.getItemType());

                  // Preview context for the next screen, held in static SelectionStore fields:
                  // position, list size, the item's sequence and timestamp, and the whole list.
                  SelectionStore.totalCount = position;
                  SelectionStore.uploadCount = browseItems.size();
                  SelectionStore.failedCount = item.getSequence();
                  SelectionStore.currentFolder = item.getTimestamp();
                  SelectionStore.setSelectedFiles(browseItems);

                  // A local copy opens directly only outside version mode, when a completed
                  // download with a checksum exists, its getRetryCount() equals the item type and
                  // its getEndTime() equals item.bytes. Any mismatch falls back to the preview
                  // screen.
                  if (!showingVersions && downloadItem != null && downloadItem.getChecksum() != null
                          && downloadItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE
                          && downloadItem.getRetryCount() == item.getItemType()) {
                     if (downloadItem.getEndTime() == item.bytes) {
                        browseCallbacks.prepareBrowse();
                        ShareUtils.openFile(getActivity(), downloadItem.getChecksum(), downloadItem.getLocalPath(), true, false);
                     } else {
                        browseCallbacks.openItemPreview(item, position, browseItems.size(), previewOnly, showingVersions, isEdgeDrive, capabilities.isBit6Set());
                     }
                  } else {
                     browseCallbacks.openItemPreview(item, position, browseItems.size(), previewOnly, showingVersions, isEdgeDrive, capabilities.isBit6Set());
                  }
               } else {
                  Toast.makeText(getActivity(), R.string.preview_download_permission_not_available, Toast.LENGTH_SHORT).show();
               }

               // Only one row carries the selected highlight at a time.
               if (selectedItem != null && selectedItem != item) {
                  selectedItem.setSelected(false);
               }
               selectedItem = item;
               selectedItem.setSelected(true);
               browseAdapter.notifyDataSetChanged();
            }
            updateUploadButton();
         }
      });

      // Pull-to-refresh drops all page bookkeeping and reloads from position 0; in version mode it
      // reloads the version list instead of the folder.
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public void onRefresh() {
            swipeRefresh.setRefreshing(true);
            refreshRequested = true;
            emptyLayout.setVisibility(View.GONE);
            loadTask.cancel(true);
            requestedPages.clear();
            versionPages.clear();
            if (showingVersions) {
               loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore, true, false).execute("", Integer.toString(0));
            } else {
               // Uses the five-argument constructor with useCache true; no other load in this
               // class passes true there.
               loadTask = new BrowseItemFragment.BrowseLoadTask(true, loadingPage, loadingMore, false, false).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
            }
         }
      });

      browseList.setOnScrollListener(this);
      // First load of whatever the stacks point to. With isEdgeDrive set true in onCreate,
      // onCreateView leaves at least one entry in pathHistory, which this call needs.
      loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
   }

   /**
    * Enables the upload-here button only while a folder selection is pending (logoutPending);
    * outside edge drive the root also stays disabled, e.g. pathHistory size 1. The disabled state
    * is drawn at 0.2 alpha.
    */
   private void updateUploadButton() {

      if((isEdgeDrive && PasscodeLockActivity.logoutPending) || (!isEdgeDrive && PasscodeLockActivity.logoutPending && (pathHistory.size() > 1 ))){
         LandingPageListActivity.uploadButton.setAlpha(1f);
         LandingPageListActivity.uploadButton.setEnabled(true);
      }else{
         LandingPageListActivity.uploadButton.setAlpha(0.2f);
         LandingPageListActivity.uploadButton.setEnabled(false);
      }
   }

   /**
    * The add button shows only when creation is permitted, versions are not listed, and both
    * search text and tag are blank; it is called again after each mode change.
    */
   private void updateNewItemButton() {
      if ((canCreate && !showingVersions) && ((searchQuery == null || searchQuery.trim().length()<=0) && (searchTag == null || searchTag.trim().length()<=0))) {
         newItemButton.setVisibility(View.VISIBLE);
      } else {
         newItemButton.setVisibility(View.GONE);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Lets thumbnail tasks run again after onPause told them to exit early.
      thumbnailLoader.setExitTasksEarly(false);
      try {
         // Redraws rows so a selection made while paused is shown; any exception here is ignored.
         if (selectedItem != null) {
            browseAdapter.notifyDataSetChanged();
         }
      } catch (Exception e) {

      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Unpauses, tells pending thumbnail work to exit early and flushes the cache, so nothing
      // keeps loading while the fragment is paused.
      thumbnailLoader.setPauseWork(false);
      thumbnailLoader.setExitTasksEarly(true);
      thumbnailLoader.flushCache();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      Log.d(logTag, "OnAttach method called ");
      // The host activity must implement BrowseCallbacks; any other host fails here rather than at
      // the first callback.
      if ((activity instanceof BrowseItemListFragment.BrowseCallbacks)) {
         browseCallbacks = (BrowseItemListFragment.BrowseCallbacks) activity;
      } else {
         throw new IllegalStateException("Activity must implement fragment's callbacks.");
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      browseCallbacks = null;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Closes the thumbnail cache that onCreate attached.
      thumbnailLoader.closeCache();
   }

   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // The snackbar anchor, the toolbar and its navigation spinner come from the host, which must
      // be a LandingPageListActivity.
      rootLayout = ((LandingPageListActivity)getActivity()).getCoordinatorLayout();
      toolbar = ((LandingPageListActivity)getActivity()).getToolbar();
      navSpinner = (Spinner) toolbar.findViewById(R.id.spinner_nav);
      // The spinner adapter wraps navTitles itself, so pushes and pops followed by
      // updateNavSpinner appear in the dropdown.
      navSpinnerAdapter = new NavSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, navTitles);
      navSpinner.setAdapter(navSpinnerAdapter);
      navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // updateNavSpinner selects the last entry, which also fires this listener; ignoring
            // the last position avoids reloading the folder already shown. An earlier entry pops
            // back to that level.
            if(position != (navTitles.size()-1)){
               navigateToPathLevel(position);
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {

         }
      });
      newItemButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Bottom sheet with three actions: pick images, pick files, or create a folder in the
            // current location.
            new BottomSheet.Builder(getActivity())
                    .grid()
                    .title(R.string.new_file_folder)
                    .sheet(R.menu.menu_bottom_sheet)
                    .listener(new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, int which) {
                          switch (which) {
                             case R.id.uploadImages: {
                                // KitKat and later use the system picker with multiple selection,
                                // which answers in onActivityResult with code 1332; older versions
                                // go straight to UploadActivity with the current folder.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                   Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                   intent.addCategory(Intent.CATEGORY_OPENABLE);
                                   intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                   intent.setType("*/*");
                                   startActivityForResult(intent, 1332);
                                } else {
                                   String guid = "";
                                   if (parentItem != null)
                                      guid = parentItem.getPath();
                                   Intent intent = new Intent(getActivity(), UploadActivity.class);
                                   intent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
                                   intent.putExtra("is_edge_drive", isEdgeDrive);
                                   intent.putExtra("parent_guid", guid);
                                   intent.putExtra("UPLOAD_CLIENT_PATH", folderPaths.get(folderPaths.size() - 1));
                                   intent.putExtra("files_or_photos", "images");
                                   getActivity().startActivity(intent);
                                }
                                break;
                             }
                             case R.id.uploadFiles: {
                                String guid = "";
                                if (parentItem != null)
                                   guid = parentItem.getPath();
                                Intent intent = new Intent(getActivity(), UploadActivity.class);
                                intent.putExtra("UPLOAD_CLIENT_MODEL",clientModel);
                                intent.putExtra("is_edge_drive",isEdgeDrive);
                                intent.putExtra("parent_guid", guid);
                                intent.putExtra("UPLOAD_CLIENT_PATH", folderPaths.get(folderPaths.size() - 1));
                                intent.putExtra("files_or_photos", "files");
                                getActivity().startActivity(intent);
                                break;
                             }
                             case R.id.folder: {
                                DialogFragment selectionFragment = null;
                                if (isEdgeDrive) {
                                   // A new folder goes under the folderPaths top on edge drive and
                                   // under the pathHistory top otherwise. The dialog reports with
                                   // request code 1, and the soft keyboard is forced open for the
                                   // name field.
                                   selectionFragment = CreateFolderDialog.newInstance(folderPaths.get(folderPaths.size() - 1), clientModel, isEdgeDrive, "create_dialog", null, false);
                                } else {
                                   selectionFragment = CreateFolderDialog.newInstance(pathHistory.get(pathHistory.size() - 1), clientModel, isEdgeDrive, "create_dialog", null, false);
                                }
                                selectionFragment.setTargetFragment(BrowseItemFragment.this, 1);
                                selectionFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.create_folder_dialog_title));
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                                break;
                             }
                             default:
                                break;
                          }

                       }

                    }).show();
         }
      });

      // Upload-here button. With pending paths in PasscodeLockActivity.entries, each becomes an
      // upload into the current folder and the upload service is started. With none, the current
      // folder is saved as the auto-upload folder and the activity finishes. Both paths clear
      // logoutPending and post UploadFolderSelectionEvent.
      LandingPageListActivity.uploadButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            UploadDatabaseHandler uploadDb = new UploadDatabaseHandler(getAppContext());
            if (PasscodeLockActivity.entries != null && (!PasscodeLockActivity.entries.isEmpty())) {
               for (String photoPath : PasscodeLockActivity.entries) {
                  ViewOptions session = LoginHandler.getCurrentSession(getActivity());
                  String guid = "";
                  if (parentItem != null) {
                     guid = parentItem.getPath();
                  }
                  UploadTask upload = CVUtilMethods.createUploadTaskFromPath(session.getCategory(),
                          clientModel.getItemState(), clientModel.getName(), clientModel.getOwnerId(),
                          photoPath, folderPaths.get(folderPaths.size() - 1), clientModel.getVersion(),
                          session.getLabel(), clientModel.getItemType(), false, CVUtilMethods.getFileType(photoPath),
                          clientModel.isPinned(), 0, guid);
                  // A lookup whose progress is 0 counts as no stored record, and the task is
                  // inserted. Otherwise the stored task is reset to READY_TO_UPLOAD with error
                  // code 0 and updated, so picking a file again requeues it instead of adding a
                  // second row.
                  if (uploadDb.getUploadModelByPathAndUploadPath(session.getLabel(),
                          upload.getProgress(), upload.getFileName(), upload.getErrorMessage(),
                          session.getCategory()).getProgress() == 0) {
                     uploadDb.insertUpload(upload);
                  } else {
                     upload.setErrorCode(0);
                     upload.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
                     uploadDb.updateUpload(upload);
                  }
               }
               Intent startUploadService =
                       new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
               startUploadService.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
               // Oreo and later need startForegroundService to start a service while the app may
               // be in the background.
               if (NotificationHelper.isOreoOrLater()) {
                  getAppContext().startForegroundService(startUploadService);
               } else {
                  getAppContext().startService(startUploadService);
               }
               PasscodeLockActivity.entries.clear();
               PasscodeLockActivity.logoutPending = false;
            }else{
               AutoUploadPreferences.getInstance(getActivity()).saveSettingsWithFolder(clientModel,folderPaths.get(folderPaths.size()-1));
               ShareUtils.restartAutoUpload(getAppContext(), true);
               ShareUtils.showSnackbar(rootLayout, R.string.auto_upload_folder_toast);
               PasscodeLockActivity.logoutPending = false;
               LandingPageListActivity.pendingSelection = null;
               getActivity().finish();
            }
            eventBus.post(new UploadFolderSelectionEvent());
         }
      });
   }

   /**
    * Refreshes the dropdown after the stacks change and selects the deepest level.
    */
   private void updateNavSpinner() {
      navSpinnerAdapter.notifyDataSetChanged();
      navSpinner.setSelection(navTitles.size() - 1);
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Undoes the receiver registration from onCreate and the EventBus registration from
      // onCreateView.
      getActivity().unregisterReceiver(wifiReceiver);
      eventBus.unregister(this);
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void refreshBrowseAfterUpload(CodeLabel codeLabel) {
      // Upload completion event. Loads from position 0 again only if the event names this client
      // and the folder on screen; see refreshFolder.
      refreshFolder(codeLabel.getCode(), codeLabel.getLabel(), false);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
      super.onCreateOptionsMenu(menu, menuInflater);
      menuInflater.inflate(R.menu.activity_main, menu);
      // The toolbar spinner stands in for the title while this menu is shown, so the title is
      // cleared below.
      navSpinner.setVisibility(View.VISIBLE);
      searchMenuItem = menu.findItem(R.id.menu_search);
      searchByTagsMenuItem = menu.findItem(R.id.menu_search_by_tags);
      filterMenuItem = menu.findItem(R.id.menu_filter);
      sortMenuItem = menu.findItem(R.id.menu_sort);
      setupSearchExpandListener();

      searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
   }

   /**
    * Runs each time the menu is invalidated, so the listeners are set again and item visibility is
    * recomputed from search and version state.
    */
   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      if (filterMenuItem != null) {
         filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               // During a search the facet dialog stays open after a selection, instead of closing
               // on each pick.
               if (facetsDialog != null && ((searchQuery != null && searchQuery.trim().length() > 0)
                    || (searchTag != null && searchTag.trim().length() > 0))) {
                  facetsDialog.setDismissOnSelect(false);
               }
               facetsDialog.show(getActivity().getSupportFragmentManager(),
                       getAppContext().getString(R.string.facets));
               return false;
            }
         });
      }

      sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            // The sort dialog opens on the folder sort normally and on pendingSortIndex during a
            // search, matching where applySort stores the choice.
            int index = sortIndex;
            if ((searchQuery != null && searchQuery.trim().length() > 0)
                 || (searchTag != null && searchTag.trim().length() > 0)) {
               index = pendingSortIndex;
            }
            new SortDialogFragment(getActivity(), index, BrowseItemFragment.this)
                 .show(getActivity().getSupportFragmentManager(),
                       getAppContext().getString(R.string.sort));
            return false;
         }
      });

      searchByTagsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            // Tag search opens the search field prefilled with tag: without submitting it.
            searchMenuItem.expandActionView();
            searchView.setQuery("tag:",false);
            return true;
         }
      });

      if (keepSearchOpen) {
         if (searchQuery == null || searchQuery.length() == 0) {
            searchMenuItem.expandActionView();
         } else if (searchQuery != null && searchQuery.length() > 0) {
            searchMenuItem.collapseActionView();
         }
         if (initLoadIndicator != null) {
            initLoadIndicator.setVisibility(View.GONE);
         }
      }

      if (searchQuery != null && searchQuery.length() > 0) {
         searchView.setQuery(searchQuery, false);
      }
      findSearchEditText(searchView);
      searchEditText.setTextColor(Color.WHITE);
      // Closing search restores the cached items of the current folder when it has any; otherwise
      // it reloads the folder from position 0.
      searchView.setOnCloseListener(new SearchView.OnCloseListener() {

         @Override
         public boolean onClose() {
            String key = pathHistory.get(pathHistory.size() - 1);
            SelectionState state = browseStates.get(key);
            if (state != null && state.items != null && state.items.size() > 0) {
               browseItems.clear();
               browseItems.addAll(state.items);
               if (browseAdapter != null) {
                  browseAdapter.notifyDataSetChanged();
               }
               initLoadIndicator.setVisibility(View.GONE);
               loadIndicatorPanel.setVisibility(View.GONE);
            } else {
               if (initLoadIndicator != null && !keepSearchOpen
                    || (searchQuery != null && searchQuery.length() > 0)) {
                  initLoadIndicator.setVisibility(View.VISIBLE);
               }
               emptyLayout.setVisibility(View.GONE);
               if (!keepSearchOpen) {
                  if (loadTask != null) {
                     loadTask.cancel(true);
                  }
                  loadingPage = false;
                  loadingMore = false;
                  loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
               }
            }
            return false;
         }
      });

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            // The trimmed query puts the fragment in search mode; with no network, only a message
            // is shown and nothing is loaded.
            searchQuery = query.trim();
            searchResultPanel.setVisibility(View.VISIBLE);
            searchDisplayText.setText(getText(R.string.searching_for_) + query);
            searchMenuItem.collapseActionView();
            if (networkState == -1) {
               emptyText.setText(R.string.no_network_available);
               emptyLayout.setVisibility(View.VISIBLE);
            } else {
               // A new search starts unsorted without touching the saved preference; navigateBack
               // later restores the folder's sort from its cache.
               sortOrder = FileSortOrder.NONE;
               sortIndex = -1;
               initLoadIndicator.setVisibility(View.VISIBLE);
               InputMethodManager keyboard = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
               keyboard.hideSoftInputFromWindow(browseList.getWindowToken(), 0);
               emptyLayout.setVisibility(View.GONE);
               if (loadTask != null) {
                  loadTask.cancel(true);
               }
               loadingPage = false;
               loadingMore = false;
               // The current path is passed, but fetchPage sends an empty folder while searching.
               loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
            }
            return true;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            return false;
         }
      });

      // With an active query the keyboard is hidden so the results are visible.
      if (searchQuery != null && searchQuery.trim().length() > 0) {
         InputMethodManager keyboard = (InputMethodManager)
              getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         keyboard.hideSoftInputFromWindow(browseList.getWindowToken(), 0);
      } else if (keepSearchOpen) {
         InputMethodManager keyboard = (InputMethodManager)
              getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         keyboard.showSoftInput(searchEditText, 0);
      }

      // Version listing hides search, filter and sort; the tag-search entry is hidden in both
      // modes.
      if (showingVersions) {
         filterMenuItem.setVisible(false);
         searchMenuItem.setVisible(false);
         searchByTagsMenuItem.setVisible(false);
         sortMenuItem.setVisible(false);
      } else {
         sortMenuItem.setVisible(true);
         searchMenuItem.setVisible(true);
         searchByTagsMenuItem.setVisible(false);
         filterMenuItem.setVisible(true);
      }
   }

   /**
    * Collapsing hides the keyboard. Expanding focuses the field, forces the keyboard open and has
    * the adapter save its current items before search results replace them.
    */
   private void setupSearchExpandListener() {
      MenuItemCompat.setOnActionExpandListener(searchMenuItem,
           new MenuItemCompat.OnActionExpandListener() {
              @Override
              public boolean onMenuItemActionCollapse(MenuItem item) {
                 InputMethodManager keyboard = (InputMethodManager)
                      getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                 keyboard.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                 return true;
              }

              @Override
              public boolean onMenuItemActionExpand(MenuItem item) {
                 item.getActionView().requestFocus();
                 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                 imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                 browseAdapter.saveItems();
                 return true;
              }
           });
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         // Home is reported as handled without any action here.
         case android.R.id.home:
            handled = true;
            break;
         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }

   @Override
   public boolean handleKeyEvent(int keyCode, KeyEvent event) {
      boolean handled = false;
      switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
            handled = navigateBack();
            break;
      }
      return handled;
   }

   @SuppressLint("NewApi")
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Codes 1, 2 and 11 come from the create-folder, rename and move dialogs set up in this
      // class.
      if (requestCode == 1 || requestCode == 2 || requestCode == 11) {
         // result 12 carries the guid of the destination folder
         if (resultCode == 0 || resultCode == 12) {
            int clientId = data.getIntExtra("client_id", 0);
            String path = data.getStringExtra("parent_folder_path");
            if (resultCode == 12) {
               destinationGuid = data.getStringExtra("destination_path_guid");
            }
            // Reloads with loadFromDB true, so refreshRequested is left as it is.
            reloadCurrentFolder(true);
         }
      } else if (requestCode == 1332) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
               String guid = "";
               if (parentItem != null)
                  guid = parentItem.getPath();
               List<Uri> list = new ArrayList<>();
               // Multiple picks arrive as ClipData and a single pick as getData(); both end up in
               // one URI list.
               if (data.getClipData() != null) {
                  ClipData clipData = data.getClipData();
                  Log.d(logTag,"number of items - "+clipData.getItemCount() );
                  for (int i = 0; i < clipData.getItemCount(); i++) {
                     ClipData.Item item = clipData.getItemAt(i);
                     list.add(item.getUri());
                     Log.d(logTag, "item- " + i + " is - " + item.getUri().toString());
                  }
               } else if (data.getData() != null) {
                  Uri uri = data.getData();
                  list.add(uri);
                  Log.d(logTag, "item is - " + uri.toString());
               }
               if (!list.isEmpty()) {
                  // URIs are resolved to file paths off the main thread, then queued as uploads to
                  // the current folder with parentItem's path as parent guid.
                  new CopyFilesTask(getActivity(), list, guid).execute();
               }
            }

         }
      } else if (requestCode == 1334) {
         // Export result: the chosen document URI receives the selected item through
         // ExportFileTask.
         if (data == null || data.getData() == null)
            return;
         Uri uri = data.getData();
         if (uri != null) {
            Log.d(logTag, "item is - " + uri.toString());
            DownloadItem downloadItem = CVUtilMethods.toDownloadItem(selectedItem, session, clientModel);
            new ExportFileTask(getActivity(), uri, downloadItem).execute();
         }
      }
   }

   @Override
   public void onOptionClick(FileOptionsAdapter.FileOption option, int requestCode) {
      // Dismisses the options sheet opened from onItemMenuClick before reporting the choice.
      if(fileOptionsDialog != null){
         fileOptionsDialog.dismiss();
      }
      Toast.makeText(getActivity(),"File Option clicked is - "+option.getTitle(),Toast.LENGTH_SHORT).show();
   }

   //Will either add or delete all the selected items if confirmed by user
   protected void confirmFavoriteChange(
        final Set<TaskInfo> items, final boolean unfavorite) {
      // Each item is checked against the favorites store first, so removal skips items not stored
      // and adding skips items already stored.
      DialogInterface.OnClickListener dialogListener =
           new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                 switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                       Iterator<TaskInfo> itemsIterator = items.iterator();
                       FavoritesDatabase favoritesDatabase = new FavoritesDatabase(getActivity());
                       while (itemsIterator.hasNext()) {
                          TaskInfo taskInfo = itemsIterator.next();
                          if (unfavorite &&
                               CVUtilMethods.existsInDatabase(getActivity(),
                                    taskInfo.getItemCount(), taskInfo.getTitle(), taskInfo.getNote())) {
                             favoritesDatabase.removeFavorite(taskInfo);
                          } else {
                             if (!unfavorite &&
                                  !CVUtilMethods.existsInDatabase(getActivity(),
                                       taskInfo.getItemCount(), taskInfo.getTitle(), taskInfo.getNote())) {
                                favoritesDatabase.addFavorite(taskInfo);
                             }
                          }

                       }
                       browseAdapter.notifyDataSetChanged();
                       break;
                    default:
                       // Do nothing.
                       break;
                 }
              }
           };
      // Title and message switch to the removal texts when unfavorite is true; the count line uses
      // the set size, e.g. 3 items.
      String title = getString(R.string.add_to_favorites);
      String message = getString(R.string.favorite_multiple_files);
      if (unfavorite) {
         title = getString(R.string.remove_from_favorites);
         message = getString(R.string.unfavorite_multiple_files);
      }
      DialogHelper.createDeleteConfirmDialog(getActivity(),
           title, message, items.size() + getString(R.string._item_s_), dialogListener).show();
   }

   /**
    * Three cases. Leaving search or version mode stays in the folder. Inside a subfolder, one
    * level is popped. At the root, search state is cleared and false is returned so the host
    * handles back.
    */
   public boolean navigateBack() {
      boolean handled = true;
      requestedPages.clear();
      if (searchMenuItem != null) {
         searchMenuItem.collapseActionView();
      }
      if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
         loadTask.cancel(true);
      }
      emptyLayout.setVisibility(View.GONE);
      browseList.setVisibility(View.VISIBLE);
      if (selectedItem != null) {
         selectedItem.setSelected(false);
      }
      if ((searchQuery != null && searchQuery.trim().length() > 0)
           || (searchTag != null && searchTag.trim().length() > 0) || showingVersions) {
         searchCache.remove(searchQuery);
         searchQuery = "";
         searchTag = "";
         searchTotal = -1;
         facetFilters.clear();
         facetSelections.clear();
         searchResultPanel.setVisibility(View.GONE);
         searchDisplayText.setText("");
         versionPages.clear();
         // Restores the folder listing under the current path: its total, and its sort index from
         // state.limit, with -1 meaning unsorted; e.g. limit 2 restores values()[2]. The state
         // must exist for this path.
         String key = pathHistory.get(pathHistory.size() - 1);
         browseAdapter.setShowPath(false);
         browseAdapter.setVersionsMode(false);
         SelectionState state = browseStates.get(key);
         totalCount = state.total;
         sortIndex = state.limit;
         pendingSortIndex = -1;
         if (sortIndex == -1) {
            sortOrder = FileSortOrder.NONE;
         } else {
            sortOrder = FileSortOrder.values()[sortIndex];
         }
         // Cached items are shown at once; an empty cache triggers a fresh first-page load.
         if (state.items != null && state.items.size() > 0) {
            browseItems.clear();
            browseItems.addAll(state.items);
            if (browseAdapter != null) {
               browseAdapter.notifyDataSetChanged();
            }
            initLoadIndicator.setVisibility(View.GONE);
            loadIndicatorPanel.setVisibility(View.GONE);
         } else {
            browseItems.clear();
            initLoadIndicator.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            if (loadTask != null) {
               loadTask.cancel(true);
            }
            loadingPage = false;
            loadingMore = false;
            loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore,
                 showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
         }
         if (facetsDialog != null) {
            facetsDialog.loadDefaultFacets(browseType);
         }
         updateUploadButton();
         // Version mode ends here and multiple-choice modal mode is applied again.
         if (showingVersions) {
            showingVersions = false;
            versionItems.clear();
            browseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
         }
         // Rebuilds the menu so onPrepareOptionsMenu shows search, filter and sort again.
         getActivity().invalidateOptionsMenu();
         updateNewItemButton();
         browseCallbacks.navigateUp();
      } else {
         browseCallbacks.navigateUp();
         // At the root, the only level's cached state is dropped, so coming back later reloads it.
         if (pathHistory.size() == 1) {
            handled = false;
            String key = pathHistory.get(0);
            browseStates.remove(key);
            searchQuery = "";
            searchTotal = -1;
            facetFilters.clear();
            facetSelections.clear();
            updateUploadButton();
         } else {
            // Pops the current level from all stacks and discards its cache; the parent's cache
            // then supplies the list.
            String key = pathHistory.remove(pathHistory.size() - 1);
            navTitles.remove(navTitles.size() - 1);
            if (isEdgeDrive)
               folderPaths.remove(folderPaths.size() - 1);
            updateNavSpinner();
            browseStates.remove(key);
            SelectionState state = browseStates.get(pathHistory.get(pathHistory.size() - 1));
            totalCount = state.total;
            // Parent items are reused only if cached under the current sort index and the parent
            // is not the last move destination. Otherwise the marker is cleared and the parent
            // reloads from 0; e.g. after a new sort chosen in a subfolder, a parent cached under
            // the old index is fetched again.
            if (state.limit == sortIndex && state.items != null && state.items.size() > 0 &&
                 !pathHistory.get(pathHistory.size() - 1).equalsIgnoreCase(destinationGuid)) {
               browseItems.clear();
               browseItems.addAll(state.items);
               if (browseAdapter != null) {
                  browseAdapter.notifyDataSetChanged();
               }
               initLoadIndicator.setVisibility(View.GONE);
               loadIndicatorPanel.setVisibility(View.GONE);
            } else {
               if (pathHistory.get(pathHistory.size() - 1).equalsIgnoreCase(destinationGuid)) {
                  destinationGuid = "";
               }
               initLoadIndicator.setVisibility(View.VISIBLE);
               emptyLayout.setVisibility(View.GONE);
               if (!keepSearchOpen) {
                  if (loadTask != null) {
                     loadTask.cancel(true);
                  }
                  loadingPage = false;
                  loadingMore = false;
                  loadTask = new BrowseItemFragment.BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
               }
            }
            updateUploadButton();
         }
      }
      return handled;
   }

   /**
    * Depth-first walk over the SearchView's children to find its text field for recolouring and
    * keyboard calls; at each level the scan stops at the first direct EditText child.
    */
   private void findSearchEditText(ViewGroup root) {
      final int childCount = root.getChildCount();
      for (int i = 0; i < childCount; i++) {
         if (root.getChildAt(i) instanceof EditText) {
            searchEditText = (EditText) root.getChildAt(i);
            break;
         }
         if (root.getChildAt(i) instanceof ViewGroup) {
            findSearchEditText((ViewGroup) root.getChildAt(i));
         }
      }
   }

   /**
    * Jumps to spinner level navLevel by popping every deeper level; e.g. with four levels and
    * navLevel 1, indices 3 and 2 are removed. Deeper caches are dropped, search and version mode
    * end, and the target level is shown from cache or reloaded.
    */
   public void navigateToPathLevel(int navLevel) {
      for (int i = pathHistory.size() - 1; i > navLevel; i--) {
         String key = pathHistory.remove(i);
         // navTitles and folderPaths are popped only on edge drive, which onCreate sets.
         if (isEdgeDrive) {
            folderPaths.remove(i);
            navTitles.remove(i);
         }
         browseStates.remove(key);
      }
      searchCache.remove(searchQuery);
      searchQuery = "";
      searchTag = "";
      searchTotal = -1;
      facetFilters.clear();
      facetSelections.clear();
      searchResultPanel.setVisibility(View.GONE);
      searchDisplayText.setText("");
      versionPages.clear();
      browseAdapter.setShowPath(false);
      browseAdapter.setVersionsMode(false);
      if (showingVersions) {
         showingVersions = false;
         if (versionItems != null) {
            versionItems.clear();
         }
         browseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
      }
      updateNewItemButton();
      updateNavSpinner();
      // The target level must still have a cached state; its items are shown if it has any,
      // otherwise its first page is loaded.
      String key = pathHistory.get(pathHistory.size() - 1);
      SelectionState state = browseStates.get(key);
      totalCount = state.total;
      if (state.items != null && state.items.size() > 0) {
         browseItems.clear();
         browseItems.addAll(state.items);
         if (browseAdapter != null) {
            browseAdapter.notifyDataSetChanged();
         }
         initLoadIndicator.setVisibility(View.GONE);
         loadIndicatorPanel.setVisibility(View.GONE);
         if (browseItems.size() > 0) {
            emptyLayout.setVisibility(View.INVISIBLE);
            browseList.setVisibility(View.VISIBLE);
         }
      } else {
         initLoadIndicator.setVisibility(View.VISIBLE);
         emptyLayout.setVisibility(View.GONE);
         if (loadTask != null) {
            loadTask.cancel(true);
         }
         loadingMore = false;
         loadingPage = false;
         loadTask = new BrowseItemFragment.BrowseLoadTask(
              loadingPage, loadingMore, showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
      }
      updateUploadButton();
   }

   /**
    * Reloads only when code equals the client's item state and path equals the current folderPaths
    * top, ignoring case, so events about other clients or folders are dropped. Any exception is
    * logged instead of thrown.
    */
   public void refreshFolder(int code, String path,boolean loadFromDB) {
      try {
         if (isEdgeDrive && code == clientModel.getItemState() &&
              folderPaths.get(folderPaths.size()-1).equalsIgnoreCase(path)) {
            reloadCurrentFolder(loadFromDB);
         }
      } catch (Exception e) {
         Log.e(logTag, "Exception refreshing the browse list - " + e.getMessage());
      }
   }

   /**
    * Restarts the current folder from position 0 after dropping page bookkeeping; loadFromDB false
    * marks the reload in refreshRequested.
    */
   private void reloadCurrentFolder(boolean loadFromDB) {
      if(!loadFromDB) {
         refreshRequested = true;
      }
      emptyLayout.setVisibility(View.GONE);
      loadTask.cancel(true);
      requestedPages.clear();
      versionPages.clear();
      loadTask = new BrowseLoadTask(loadingPage, loadingMore, false, false).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
   }

   @Override
   public void onSortSelected(FileSortOrder sort, int index) {
      // Version paging marks are cleared because a new order changes which rows sit at each start
      // position.
      versionPages.clear();
      applySort(sort, index);
   }

   /**
    * commit() writes synchronously, so the stored order is already on disk when this returns.
    */
   private void saveSortOrder(int order) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("sort_order", order);
      editor.commit();
   }

   /**
    * During search, the choice is held only in pendingSortIndex; otherwise it is saved and becomes
    * sortIndex. With more than one page, the list is cleared and reloaded from 0 so the server
    * applies the order; else the loaded items are sorted in memory and written back to the folder
    * cache.
    */
   private void applySort(FileSortOrder sort, int index) {
      this.sortOrder = sort;
      if ((searchQuery != null && searchQuery.trim().length() > 0)
           || (searchTag != null && searchTag.trim().length() > 0)) {
         pendingSortIndex = index;
      } else {
         saveSortOrder(index);
         sortIndex = index;
      }
      if (pageCount > 1) {
         browseItems.clear();
         browseAdapter.notifyDataSetChanged();
         initLoadIndicator.setVisibility(View.VISIBLE);
         requestedPages.clear();
         if (loadTask != null) {
            loadTask.cancel(true);
         }
         loadTask = new BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute(pathHistory.get(pathHistory.size() - 1), Integer.toString(0));
      } else {
         // Local sorting outside search needs the cache entry for the current path, because
         // updateBrowseState writes into it.
         Collections.sort(browseItems, new ItemComparator(sort));
         updateBrowseState(index, browseItems);
      }
      browseAdapter.notifyDataSetChanged();
   }

   @Override
   public void onScrollStateChanged(AbsListView absListView, int i) {
      // A fling pauses thumbnail work unless LicenseUtils.isLicensed() is true; any other scroll
      // state resumes it.
      if (i == SCROLL_STATE_FLING) {
         if (!LicenseUtils.isLicensed()) {
            thumbnailLoader.setPauseWork(true);
         }
      } else {
         thumbnailLoader.setPauseWork(false);
      }
      if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
         isScrolling = true;
         browseAdapter.notifyDataSetChanged();
      } else {
         isScrolling = false;
      }
   }

   @Override
   public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount) {
      // load the next page once the last item of the list is visible
      if (searchTotal == -1 && first != 0 && visibleCount != 0 && first + visibleCount == totalCount) {
         // Folder paging: the current path's cache supplies the page figure (offset) and the set
         // of start positions already asked for.
         String key = pathHistory.get(pathHistory.size() - 1);
         SelectionState state = browseStates.get(key);
         int currOffset;
         Set<Integer> set;
         if (state != null) {
            currOffset = state.offset;
            set = state.selectedIds;
         } else {
            set = null;
            currOffset = 0;
         }
         // && binds tighter than ||, so a page is requested when offset is -1, or when offset
         // exceeds the pages held and this start position is new. E.g. 200 rows give ceil(200/100)
         // = 2; with offset 5 and 201 not yet in the set, position 201 is fetched and recorded.
         if (currOffset == -1 || currOffset > (int) Math.ceil(totalCount / 100.0f)
              && (set == null || !set.contains(totalCount + 1))) {
            if (set == null) {
               set = new HashSet<Integer>();
            }
            set.add(totalCount + 1);
            requestedPages.put(pathHistory.get(pathHistory.size() - 1), set);
            loadIndicatorPanel.setVisibility(View.VISIBLE);
            if (loadTask != null) {
               loadTask.cancel(true);
            }
            loadingPage = false;
            loadingMore = false;
            loadTask = new BrowseLoadTask(loadingPage, loadingMore, showingVersions, false).execute(pathHistory.get(
                 pathHistory.size() - 1), Integer.toString(totalCount + 1));
         }
      } else {
         // Search paging compares searchTotal with the pages held and records start positions per
         // path in versionPages; any exception in this branch is ignored.
         int totalCnt = searchTotal;
         try {
            Set<Integer> versionSet = versionPages.get(pathHistory.get(pathHistory.size() - 1));
            // E.g. searchTotal 3 with 100 rows: ceil(100/100) = 1 is below 3, so position 101 is
            // loaded once and then found in the set.
            if (first + visibleCount == totalCount && first != 0 && visibleCount != 0
                 && (totalCnt > (int) Math.ceil(totalCount / 100.0f))
                 && (versionSet == null || !versionSet.contains(totalCount + 1))) {
               loadIndicatorPanel.setVisibility(View.VISIBLE);
               if (versionSet == null) {
                  versionSet = new HashSet<Integer>();
               }
               versionSet.add(totalCount + 1);
               versionPages.put(pathHistory.get(pathHistory.size() - 1), versionSet);
               if (loadTask != null) {
                  loadTask.cancel(true);
               }
               loadingPage = false;
               loadingMore = false;
               loadTask = new BrowseLoadTask(loadingPage, loadingMore, showingVersions, false).execute(pathHistory.get(
                    pathHistory.size() - 1), Integer.toString(totalCount + 1));
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Dispatches the per-row menu; a null menu item opens the file options sheet instead.
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   @Override
   public void onItemMenuClick(BackupItem item, MenuItem menuItem) {

      if (menuItem != null) {
         switch (menuItem.getItemId()) {
            case R.id.download:
               new DownloadSingleFileTask(getActivity(),item,true,false,true).execute();
               break;
            case R.id.share:
               if (selectedItem != null && selectedItem != item) {
                  selectedItem.setSelected(false);
               }
               selectedItem = item;
               selectedItem.setSelected(true);
               browseAdapter.notifyDataSetChanged();
               // The host shares the item through its callback, given the client model.
               browseCallbacks.shareItem(item, clientModel);
               break;
            case R.id.details:
               if (selectedItem != null && selectedItem != item) {
                  selectedItem.setSelected(false);
               }
               selectedItem = item;
               selectedItem.setSelected(true);
               browseAdapter.notifyDataSetChanged();
               // For a file, details also fill SelectionStore for the next screen, with position 0
               // and the whole list.
               if(item.isFile()){
                  SelectionStore.totalCount = 0;
                  SelectionStore.uploadCount = browseItems.size();
                  SelectionStore.failedCount = item.getSequence();
                  SelectionStore.currentFolder = item.getTimestamp();
                  SelectionStore.setSelectedFiles(browseItems);
               }
               ArrayList<BackupItem> list = new ArrayList<BackupItem>();
               list.add(item);
               browseCallbacks.showItems(list, 0, browseItems.size(), null);
               browseAdapter.notifyDataSetChanged();
               break;
            case R.id.getLink:
               if (selectedItem != null && selectedItem != item) {
                  selectedItem.setSelected(false);
               }
               selectedItem = item;
               selectedItem.setSelected(true);
               browseAdapter.notifyDataSetChanged();
               browseCallbacks.getLink(item, clientModel);
               break;
            case R.id.export:
                  selectedItem = item;
                  Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                  intent.addCategory(Intent.CATEGORY_OPENABLE);
                  String mimeType = CVUtilMethods.getMimeType(item.getLabel());
                  if (mimeType == null || CVUtilMethods.isEmptyText(mimeType)) {
                     mimeType = "*/*";
                  }
                  intent.setType(mimeType);
                  intent.putExtra(Intent.EXTRA_TITLE, item.getLabel());
                  startActivityForResult(intent, 1334);
               break;
            case R.id.favorite:
               TaskInfo taskInfo = CVUtilMethods.toStoredEntity(item, session, clientModel.getName());
               // Add or remove is decided by the menu title text; addFavorite returning -1 or
               // removeFavorite returning 0 is reported as a failure.
               if (menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.add_to_favorites))) {
                  if (favoritesDatabase.addFavorite(taskInfo) == -1L) {
                     ShareUtils.showSnackbar(rootLayout, R.string.problem_adding_to_favorites);
                  } else {
                     ShareUtils.showSnackbar(rootLayout, R.string.item_added_to_favorites);
                  }
               } else {
                  if (favoritesDatabase.removeFavorite(taskInfo) == 0) {
                     ShareUtils.showSnackbar(rootLayout, R.string.problem_removing_from_favorites);
                  } else {
                     ShareUtils.showSnackbar(rootLayout, R.string.item_removed_from_favorites);
                  }
               }
               browseCallbacks.refreshActions();
               browseAdapter.notifyDataSetChanged();
               break;
            case R.id.viewVersions:
               showVersions(item);
               break;
            case R.id.discussion:
               ((LandingPageListActivity) getActivity()).openDiscussion(null, item);
               break;
            case R.id.delete: {
               List<BackupItem> list1 = new ArrayList<BackupItem>();
               list1.add(item);
               confirmDelete(clientModel, list1, false);
               break;
            }
            case R.id.rename: {
               // Rename reuses the create-folder dialog in rename mode, targeting the current
               // folderPaths top; the result returns with request code 2.
               DialogFragment selectionFragment = CreateFolderDialog.newInstance(folderPaths.get(folderPaths.size() - 1), clientModel, isEdgeDrive, "rename_dialog", item, false);
               selectionFragment.setTargetFragment(this, 2);
               selectionFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.rename_file_dialog_title));
               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
               break;
            }
            case R.id.move:
               browseCallbacks.prepareBrowse();
               ArrayList<BackupItem> backupItems = new ArrayList<BackupItem>();
               backupItems.add(item);
               // Single-item move; its result returns with request code 11, like the multi-select
               // move.
               DialogFragment selectionFragment = MoveSelectionDialog.newInstance(clientModel, folderPaths.get(folderPaths.size() - 1), backupItems, null);
               selectionFragment.setTargetFragment(this, 11);
               selectionFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
               break;
            default:
               break;
         }
      } else {

         Toast.makeText(getActivity(),"Open bottom sheet here",Toast.LENGTH_SHORT).show();
         // With no menu item, the per-item options sheet is shown; it reports back through
         // onOptionClick.
         fileOptionsDialog = FileOptionsSheet.newInstance(item,0,new FilterOptions());
         fileOptionsDialog.setListener(this);
         fileOptionsDialog.show(getActivity().getSupportFragmentManager(),fileOptionsDialog.getTag());
      }

   }

   /**
    * Switches to version mode for one item and loads its versions from position 0. The path
    * argument is empty because fetchPage takes the path from versionsItem.
    */
   public void showVersions(BackupItem backupItem) {
      if (loadTask != null) {
         loadTask.cancel(true);
      }
      loadingMore = false;
      loadingPage = false;
      showingVersions = true;
      versionsItem = backupItem;
      versionItems = new ArrayList<>();
      // versionItems is newly created and empty here, so the load branch is the one taken.
      if (versionItems != null && versionItems.size() == 0) {
         loadTask = new BrowseLoadTask(loadingPage, loadingMore, showingVersions, true).execute("", Integer.toString(0));
      } else {
         browseItems.clear();
         browseItems.addAll(versionItems);
         browseAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Asks for confirmation and, on the positive button, runs DeleteItemsTask; the dialog text
    * counts folders and files separately.
    */
   protected void confirmDelete(BackupItem2 deleteParent, final List<BackupItem> items, final boolean permanent) {
      DialogInterface.OnClickListener dialogListener =
           new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                 switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                       new DeleteItemsTask(deleteParent, items, permanent).execute();
                       break;
                    default:
                       // Do nothing.
                       break;
                 }
              }
           };
      StringBuffer buffer = new StringBuffer();
      int fileCount = 0;
      int folderCount = 0;
      for (BackupItem item : items) {
         if (item.isFile()) {
            fileCount++;
         } else {
            folderCount++;
         }
      }
      // E.g. 2 folders and 1 file give the folder-plural text, then " , ", then the single-file
      // text; a lone folder or a lone file has no separator.
      if (folderCount > 0) {
         if (folderCount == 1) {
            buffer.append(folderCount + getString(R.string._folder_));
         } else {
            buffer.append(folderCount + getString(R.string._folder_s_));
         }
      }
      if (fileCount > 0) {
         if (folderCount > 0) {
            buffer.append(" , ");
         }
         if (fileCount == 1) {
            buffer.append(fileCount + getString(R.string._file_));
         } else {
            buffer.append(fileCount + getString(R.string._file_s_));
         }
      }
      String title = getString(R.string.confirm_move_to_trash);
      String button = getString(R.string.move_to_trash);
      // permanent switches the title and button to permanent deletion, otherwise the texts speak
      // of moving to trash; every caller in this class passes false.
      if (permanent) {
         title = getString(R.string.confirm_permanent_delete);
         button = getString(R.string.delete);
      }
      DialogHelper.createDeleteConfirmDialog(getActivity(),
           button, title, buffer.toString(), dialogListener).show();
   }

   /**
    * Merges one page into browseItems. A complete result replaces the list and records page figure
    * and total. Folder listings also feed browseStates, search results go to searchCache, and
    * version pages are only appended.
    */
   private void applyBrowseResult(ResultSet rs) {
      if (rs.complete) {
         browseItems.clear();
         pageCount = rs.pageIndex;
         totalCount = rs.totalCount;
      }

      if (browseItems != null && rs.items != null) {
         if (!showingVersions) {
            // Search mode here means a non-null searchQuery with either it or searchTag non-blank.
            if (searchQuery != null && (searchQuery.trim().length() != 0 ||
                 searchTag != null && searchTag.trim().length() != 0)) {
               if (searchQuery != null && searchQuery.trim().length() > 0) {
                  searchCache.put(searchQuery, rs.items);
                  totalCount = rs.totalCount;
                  browseAdapter.setShowPath(true);
                  searchDisplayText.setText(numberFormat.format(totalCount) + getString(R.string._results_found_for_) + searchQuery);
               }
               if (searchTag != null && searchTag.trim().length() > 0) {
                  searchCache.put(searchTag, rs.items);
                  browseAdapter.setShowPath(true);
               }
            } else {
               // createBrowseState must run first on a complete result, because addResultsToState
               // appends to the state stored under the current path.
               if (rs.complete) {
                  createBrowseState(rs);
               }
               addResultsToState(rs);
            }
         }
         // Appended after the cache update, so browseItems and the folder's cached items receive
         // the same page.
         browseItems.addAll(rs.items);
      }
   }

   /**
    * Outside search only: replaces the current path's cached items with the sorted list and stores
    * the sort index as limit.
    */
   private void updateBrowseState(int index, List<BackupItem> items) {
      if ((searchQuery == null ||
           (searchQuery.trim().length() == 0 &&
                (searchTag == null || searchTag.trim().length() == 0)))) {
         String key = pathHistory.get(pathHistory.size() - 1);
         SelectionState state = browseStates.get(key);
         state.limit = index;
         state.items.clear();
         state.items.addAll(items);
      }
   }

   /**
    * Appends a page to the current path's cache and stamps it with the current sortIndex; the
    * state must already exist.
    */
   private void addResultsToState(ResultSet rs) {
      String key = pathHistory.get(pathHistory.size() - 1);
      SelectionState state = browseStates.get(key);
      state.limit = sortIndex;
      state.items.addAll(rs.items);
   }

   /**
    * Starts a fresh cache entry for the current path from a complete result, keeping total and
    * page figure both in the state and in the fields.
    */
   private void createBrowseState(ResultSet rs) {
      String key = pathHistory.get(pathHistory.size() - 1);
      SelectionState state = new SelectionState();
      state.limit = sortIndex;
      state.total = rs.totalCount;
      totalCount = rs.totalCount;
      state.offset = rs.pageIndex;
      pageCount = rs.pageIndex;
      browseStates.put(key, state);
   }

   /**
    * Background loader for one page of a folder, a search or a version list. doInBackground calls
    * EdgeDriveClient with page size 100, and onPostExecute merges the result on the main thread.
    * It reads the fragment's search, sort and facet fields when it runs, not when it is created.
    */
   public class BrowseLoadTask extends AsyncTask<String, Void, ResultSet> {

      private boolean useCache, showFolders, showFiles, isVersionQuery, showLoading;
      EdgeDriveClient dataSource;

      /**
       * Callers pass their loadingPage and loadingMore flags into the showFolders and showFiles
       * slots, which are forwarded to the browse call.
       */
      public BrowseLoadTask(boolean showFolders, boolean showFiles,
                            boolean isVersionQuery, boolean showLoading) {
         this(false, showFolders, showFiles, isVersionQuery, showLoading);
      }

      /**
       * useCache is forwarded to the folder browse call; version queries pass true regardless.
       */
      private BrowseLoadTask(boolean useCache, boolean showFolders,
                             boolean showFiles, boolean isVersionQuery, boolean showLoading) {
         this.useCache = useCache;
         this.showFolders = showFolders;
         this.showFiles = showFiles;
         this.isVersionQuery = isVersionQuery;
         this.showLoading = showLoading;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // showLoading raises the full-screen indicator; paging loads pass false and rely on the
         // bottom panel that onScroll shows.
         if (showLoading) {
            initLoadIndicator.setVisibility(View.VISIBLE);
         }
         boolean isSearchQuery =  ((searchQuery != null && searchQuery.trim().length() > 0)
              || (searchTag!= null && searchTag.trim().length() > 0));
         if(isSearchQuery || showingVersions){
            updateNewItemButton();
         }
      }

      @Override
      protected ResultSet doInBackground(String... params) {
         return fetchPage(params);
      }

      protected ResultSet fetchPage(String... params) {
         ResultSet rs;
         boolean isSearchQuery = ((searchQuery != null && searchQuery.trim().length() > 0)
              || (searchTag != null && searchTag.trim().length() > 0));
         // Version query: lists versions of versionsItem, unsorted, from start position params[1].
         if (isVersionQuery) {
            dataSource = new EdgeDriveClient(getActivity().getApplicationContext(), null);
            rs = dataSource.browse(clientModel, isSearchQuery, searchQuery+searchTag, "", session.getLabel(),
                 forceRefresh, versionsItem.getPath(),
                 Integer.parseInt(params[1]), 100, this, true, "fileSystem",
                 facetFilters, facetSelections, showFolders, showFiles, FileSortOrder.NONE,
                 isVersionQuery,false, totalCount, isEdgeDrive,false,false, 0,"");
         } else {
            dataSource = new EdgeDriveClient(getActivity().getApplicationContext(), null);
            String folder = "";
            if (!isSearchQuery) {
               // The first root load with neither a saved root nor an initial path asks the server
               // for the root path and writes it into pathHistory[0], so later cache keys use the
               // resolved path.
               if (pathHistory.size() == 1) { // only for root
                  if(CVUtilMethods.isEmptyText(rootPath) && (initBrowsePath == null || CVUtilMethods.isEmptyText(initBrowsePath))){
                     rootPath = dataSource.getRootBrowsePath(clientModel.getDetail().getCount(),clientModel.getRank());
                     pathHistory.set(0,rootPath);
                     folder = rootPath;
                  }else{
                     folder = params[0];
                  }

               }else{
                  folder = params[0];
               }

            }
            // Folder and search loads share one call. folder stays empty while searching, and the
            // query text is searchQuery followed by searchTag.
            rs = dataSource.browse(clientModel, isSearchQuery, searchQuery+searchTag, "", session.getLabel(),
                 forceRefresh, folder,
                 Integer.parseInt(params[1]), 100, this, useCache, "fileSystem",
                 facetFilters, facetSelections, showFolders, showFiles, sortOrder,
                 isVersionQuery, false, totalCount,isEdgeDrive,false,false, 0,"");
            // A search stores rs.pageIndex in searchTotal, which switches onScroll to its search
            // paging branch.
            if (isSearchQuery && rs != null) {
               searchTotal = rs.pageIndex;
            }
         }
         return rs;
      }

      @Override
      protected void onPostExecute(ResultSet rs) {
         onPageLoaded(rs);
      }

      @Override
      protected void onCancelled() {
         // A cancelled task skips onPostExecute, so the pull-to-refresh spinner is stopped here.
         if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
         }
      }

      /**
       * Applies the result unless the task was cancelled: hides indicators, merges items, shows
       * the empty panel when needed, refreshes facets and, for version queries, puts the adapter
       * in versions mode.
       */
      protected void onPageLoaded(ResultSet rs) {
         if (!isCancelled()) {
            if (initLoadIndicator != null) {
               initLoadIndicator.setVisibility(View.GONE);
               loadIndicatorPanel.setVisibility(View.GONE);
               if (refreshRequested) {
                  refreshRequested = false;
               }
            }
            if (rs != null) {
               applyBrowseResult(rs);
            }
            // The empty panel shows when rs or its items are null, or when a complete result has
            // no items; an empty partial page keeps the list.
            if (rs == null || rs.items == null || (rs != null && rs.items != null && rs.items.size() == 0 && rs.complete)) {
               browseList.setVisibility(View.VISIBLE);
               emptyLayout.setVisibility(View.VISIBLE);
               if (searchQuery != null && searchQuery.trim().length() > 0) {
                  emptyText.setText(R.string.no_data_found_);
               } else {
                  emptyText.setText(R.string.no_data_found_);
               }
            } else {
               emptyLayout.setVisibility(View.GONE);
               if (browseItems != null) {
                  browseList.setVisibility(View.VISIBLE);
               }
            }
            if (selectedItem != null) {
               selectedItem.setSelected(false);
            }
            // Facet counts come from rs.itemsByKey; without them, a search shows the facet
            // dialog's empty state.
            if (rs != null && rs.itemsByKey != null) {
               if (facetsDialog != null) {
                  facetsDialog.populateFacets(rs.itemsByKey);
               }
            } else {
               if ((searchQuery != null && searchQuery.trim().length() > 0)) {
                  if (facetsDialog != null) {
                     facetsDialog.showEmptyState();
                  }
               }
            }
            if (browseAdapter != null) {
               browseAdapter.notifyDataSetChanged();
            }
            if (swipeRefresh.isRefreshing()) {
               swipeRefresh.setRefreshing(false);
            }
            // browseItems is copied into versionItems and the header names the item; invalidating
            // the menu hides search, filter and sort.
            if (isVersionQuery) {
               browseAdapter.setVersionsMode(true);
               versionItems.addAll(browseItems);
               searchResultPanel.setVisibility(View.VISIBLE);
               searchDisplayText.setVisibility(View.VISIBLE);
               searchDisplayText.setText(getString(R.string.versions_of) + " " + versionsItem.getLabel());
               getActivity().invalidateOptionsMenu();
            }
         }
      }
   }

   /**
    * Deletes or trashes the given items in the background and reports the outcome through a
    * snackbar.
    */
   public class DeleteItemsTask extends  AsyncTask<Void, Void,PathCrumb> {

      private List<BackupItem> itemsToDelete;
      private BackupItem2 deleteParent;
      private boolean permanentDelete;

      public DeleteItemsTask(BackupItem2 deleteParent, List<BackupItem> itemsToDelete,
                             boolean permanentDelete) {
         this.itemsToDelete = itemsToDelete;
         this.deleteParent = deleteParent;
         this.permanentDelete = permanentDelete;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      @Override
      protected PathCrumb doInBackground(Void... params) {
         return deleteItems(params);
      }

      protected PathCrumb deleteItems(Void[] items) {
         EdgeDriveClient edgeDriveClient = new EdgeDriveClient(getActivity());
         // permanentDelete uses trashOperation with DELETE; otherwise deleteFiles is called,
         // matching the move-to-trash wording in confirmDelete.
         return permanentDelete ? edgeDriveClient.trashOperation(ActionType.DELETE,
              deleteParent, itemsToDelete) : edgeDriveClient.deleteFiles(deleteParent, itemsToDelete);
      }

      @Override
      protected void onPostExecute(PathCrumb result) {
         onDeleteComplete(result);
      }

      protected void onDeleteComplete(PathCrumb result) {
         super.onPostExecute(result);
         // A non-empty label in the returned crumb means failure. On success the current folder
         // reloads through refreshFolder with loadFromDB true.
         if (result.getLabel() != null && result.getLabel().length() > 0) {
            ShareUtils.showSnackbar(rootLayout,R.string.delete_failed_toast);
         } else {
            ShareUtils.showSnackbar(rootLayout,R.string.delete_successful_toast);
            refreshFolder(deleteParent.getItemState(),folderPaths.get(folderPaths.size()-1),true);
         }
      }
   }

   /**
    * Resolves picked content URIs to file paths under a progress dialog, then records one upload
    * per path into the current folder and starts the upload service.
    */
   private class CopyFilesTask extends AsyncTask<Void, Void, List<String>> {

      ProgressDialog progressDialog;
      Activity activity;
      List<Uri> uris;
      String destPath;

      public CopyFilesTask(Activity activity, List<Uri> uris, String targetPath) {
         this.activity = activity;
         this.uris = uris;
         this.destPath = targetPath;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         progressDialog = ProgressDialog.show(activity, getString(R.string.preparing_files_to_upload), "");
      }

      @Override
      protected List<String> doInBackground(Void... params) {
         return copyFiles(params);
      }

      protected List<String> copyFiles(Void[] params) {
         // FileUtils.resolveUriPaths does the URI-to-path work, and its list drives the uploads.
         return FileUtils.resolveUriPaths(activity, uris);
      }

      @Override
      protected void onPostExecute(List<String> result) {
         onFilesCopied(result);
      }

      protected void onFilesCopied(List<String> targetPaths) {
         super.onPostExecute(targetPaths);
         progressDialog.cancel();
         UploadDatabaseHandler dbhelper = new UploadDatabaseHandler(activity);
         for (String path : targetPaths) {
            Log.d(logTag, " file copied to - " + path);
            UploadTask upload = CVUtilMethods.createUploadTaskFromItem(session, clientModel, path,
                    folderPaths.get(folderPaths.size() - 1), false, 0, destPath);
            // Same insert-or-reset rule as the upload-here button: progress 0 from the lookup
            // means a new row.
            if (dbhelper.getUploadModelByPathAndUploadPath(session.getLabel(),
                    upload.getProgress(), upload.getFileName(), upload.getErrorMessage(),
                    session.getCategory()).getProgress() == 0) {
               dbhelper.insertUpload(upload);
            } else {
               upload.setErrorCode(0);
               upload.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
               dbhelper.updateUpload(upload);
            }
            // The service start is issued once per path inside the loop, as a foreground start on
            // Oreo and later.
            Intent startUploadService =
                    new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
            startUploadService.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
            if (NotificationHelper.isOreoOrLater()) {
               getAppContext().startForegroundService(startUploadService);
            } else {
               getAppContext().startService(startUploadService);
            }
         }
      }
   }

}
