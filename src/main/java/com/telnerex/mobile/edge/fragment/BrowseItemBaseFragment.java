/*
 * An abstract base fragment that lists one client's drive folders in a RecyclerView and lets the
 * user navigate them, search, filter, sort, select several items and run file actions. Subclasses
 * supply the layout, the action-mode menu and the actual loading through loadPage, reloadItems and
 * refreshItems. The current location is held as parallel stacks (folderNames, folderPaths,
 * navTitles, parentGuids), and entriesByPath caches each visited folder's items, page counters and
 * sort order so that back and breadcrumb navigation can restore a folder without a reload. Search
 * and filter state lives in searchQuery, filterQuery, filterIds and filterValues, and every
 * navigation path clears these fields before showing a folder. Single-item actions arrive from a
 * PopupMenu in two-pane mode or from a FileOptionsSheet otherwise; both routes end in the same
 * private handlers. Multi-selection actions go through ActionModeCallback.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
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
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.base.util.ItemComparator;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.AutoUploadManager;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.DownloadFilesTask;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.activity.task.ExportFileTask;
import com.telnerex.mobile.edge.activity.upload.AutoUploadPreferences;
import com.telnerex.mobile.edge.activity.upload.UploadActivity;
import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;
import com.telnerex.mobile.edge.adapter.FileOptionsAdapter;
import com.telnerex.mobile.edge.adapter.NavSpinnerAdapter;
import com.telnerex.mobile.edge.fileoptions.FileOptionsSheet;
import com.telnerex.mobile.edge.data.StatusFlag;
import com.telnerex.mobile.edge.event.RefreshBrowseEvent;
import com.telnerex.mobile.edge.event.UploadFolderSelectionEvent;
import com.telnerex.mobile.edge.model.FilterOptions;
import com.telnerex.mobile.edge.model.MediaItem;
import com.telnerex.mobile.edge.model.SelectionState;
import com.telnerex.mobile.edge.model.SourceType;
import com.telnerex.mobile.edge.recycler.ListDividerDecoration;
import com.telnerex.mobile.edge.recycler.LoadMoreScrollListener;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.FileUtils;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.edge.util.VersionUtils;
import com.telnerex.mobile.preferences.TipUtils;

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
 * Acts as the row listener for FileBrowseAdapter, the option listener for the options sheet and
 * the listener for SortDialogFragment. It therefore receives every row tap, long press, overflow
 * click, sheet option and sort choice. The host activity must implement
 * BrowseItemListFragment.BrowseCallbacks, and several methods cast it to LandingPageListActivity,
 * PasscodeLockActivity or AppCompatActivity, so it has to be all of these.
 */
abstract public class BrowseItemBaseFragment extends SlidingMenuFragment implements FileBrowseAdapter.RowListener, FileOptionsAdapter.FileOptionListener, SortDialogFragment.SortListener {


    /**
     * Log Tag Variable
     */
    private static final String LOG_TAG = BrowseItemBaseFragment.class.getSimpleName();

    /**
     * The client being browsed
     */
    BackupItem2 clientModel;
    /**
     * Initial location to browse.
     */
    String initialBrowsePath;

    /**
     * Initial location to browse for EDGE_DRIVE
     */
    String initialEdgeBrowsePath;

    /**
     * GUID of the drive's root folder, from the saved preference or looked up on the first root load
     */
    String rootPath = "";

    /**
     * Display in Two Pane in tablets
     */
    boolean twoPane;

    /**
     * Browse in EDGE_DRIVE
     */
    boolean edgeDrive;

    /**
     * Edit files and folders
     */
    boolean canEdit;

    /**
     * Whether user has access for preview and download
     */
    boolean canDownload;

    /**
     * USer has access to add comments on EDGE_DRIVE folders
     */
    boolean canComment;

    /**
     * Whether user's organization allows exporting of files
     */
    boolean canExport;

    /**
     * Whether the items are read-only
     */
    boolean readOnly;

    /**
     * Whether moving items is restricted
     */
    boolean moveRestricted;

    /**
     * The access level of the currently selected cloud client
     */
    Permissions.AccessLevel accessLevel;

    /**
     * Whether to display items from EDGE_DRIVE trash
     */
    boolean inTrash;

    /**
     * Whether search results are sorted by transaction
     */
    boolean transactionSearch;

    /**
     * Boolean indicating Share permission on EDGE_DRIVE
     */

    boolean sharingEnabled;

    boolean pendingRefresh;

    /**
     * Whether file versions are being displayed
     */
    boolean versionsMode = false;

    /**
     * Whether items are selectable in the preview
     */
    boolean selectable = false;

    /**
     * Whether search view is expanded
     */
    boolean searchOpen = false;

    /**
     * The task currently loading items
     */
    AsyncTask<String, Void, ResultSet> searchTask;

    /**
     * An API-compatible descriptor of the current search / filter that can be passed to the REST API
     */
    String filterQuery = "";

    /**
     * User-Friendly description of current search / filter that can be displayed in the UI
     */
    String filterLabel = "";


    /**
     * The list of items that is currently being displayed
     */
    List<BackupItem> items;

    /**
     * The dialog used to display the context-specific actions relevant to an item when not in two-pane mode
     */
    FileOptionsSheet itemOptionsDialog;

    /**
     * The object which handles the CAB / ActionBar
     */
    private ActionMode actionMode;

    /**
     * Indicates the capabilities of the current CS client
     */
    FlagSet permissions;

    /**
     * The navigation adapter for the location toolbar
     */
    NavSpinnerAdapter navAdapter;

    /**
     * The type of source being browsed
     */
    SourceType sourceType;

    /**
     * The delegate for displaying and building the facet filters
     */
    FacetFilterDialogFragment listController;

    /**
     * The versions list that is cleared when leaving versions mode
     */
    List<BackupItem> pendingItems;

    BackupItem currentItem;

    /**
     * The browse item that is pending for export
     */
    BackupItem exportItem;

    /**
     * Private Event Bus Object
     */
    EventBus eventBus;

    /**
     * Pull to refresh layout
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * The list of browse items
     */
    RecyclerView recyclerView;

    /**
     * Layout that contains the filter confirmation panel
     */
    RelativeLayout searchResultPanel;

    /**
     * Text view that displays the current filter
     */
    TextView searchDisplayText;

    /**
     * The text that is displayed when there are no items to display
     */
    TextView noItemsText;

    /**
     * Progress bar shown while items load
     */
    ProgressBar progressBar;

    /**
     * Gesture hint overlay
     */
    RelativeLayout gestureHint;

    /**
     * Floating action button for new files and folders
     */
    FloatingActionButton fab;

    /**
     * The root container that is used to construct the SnackBar
     */
    CoordinatorLayout coordinatorLayout;

    /**
     * The toolbar item within the Activity
     */
    Toolbar toolbar;

    /**
     * The spinner that represents a breadcrumb or navigation mode
     */
    Spinner navSpinner;

    /**
     * The search item in the action bar
     */
    MenuItem searchMenuItem;

    /**
     * The tag search item in the action bar
     */
    MenuItem searchByTagsMenuItem;

    /**
     * The filter menu item in the action bar
     */
    MenuItem filterMenuItem;

    /**
     * The sort menu item in the action bar
     */
    MenuItem sortMenuItem;

    /**
     * The action view of searchMenuItem, assigned in onCreateOptionsMenu. onPrepareOptionsMenu
     * dereferences it without a null check, so the menu has to be created before it is prepared,
     * which is the order the framework uses.
     */
    SearchView searchView;

    /**
     * Text field accessed though the searchView for setting text color
     */
    EditText searchEditText;

    /**
     * The host activity context
     */
    Context context;

    /**
     * The CommCell Version
     */
    int apiLevel;

    /**
     * The adapter used to populate the recycler view with browse items
     */
    FileBrowseAdapter browseAdapter;

    /**
     * The ListView scroll listener for pagination
     */
    LoadMoreScrollListener scrollListener;


    /**
     * The current logged in user session
     */
    ViewOptions session;

    /**
     * One callback instance serves every action mode this fragment starts. Its onDestroyActionMode
     * resets actionMode to null, and that null value is what lets the next long press start a new
     * mode.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * The main preference file used to save the Sort order of the selected backupSource
     */
    SharedPreferences preferences = null;

    /**
     *  A collection indicating the state of each parent in the current browse history
     */
    Map<String, SelectionState> entriesByPath = new HashMap<>();


    /**
     * Lists keyed by a query string. The shown code only removes entries from this map, each time
     * the search state is reset.
     */
    Map<String, List<BackupItem>> pendingByPath = new HashMap<>();

    /**
     * Uses the default locale; onCreate turns grouping on, so 12345 would be formatted as 12,345
     * under an English locale.
     */
    NumberFormat numberFormat = NumberFormat.getInstance();

    String lastQuery = "";

    /**
     * The current search / filter query sent to the cloud / CS
     */
    String searchQuery = "";

    /**
     * The pending page offset of the current search
     */
    int pendingPage = -1;

    /**
     * The currently selected page in the browse window
     */
    int currentPage = -1;

    /**
     * The total pages the adapter encountered with the latest GET request
     */
    int totalPages = -1;

    /**
     * The object representing the saved sort order of the selected backupSource
     */
    FileSortOrder sortOrder = FileSortOrder.NONE;

    /**
     * The current "saved" sort preference
     */
    int savedSortOrder = -1;

    /**
     * Sort preference while a search or filter is active
     */
    int pendingSortOrder = -1;

    /**
     * A GUID representing the current destination during a move
     */
    String destinationGuid = "";

    /**
     * The current list of IDs used to filter the item query
     */
    List<String> filterIds = new ArrayList<>();
    /**
     * Runs parallel to filterIds. applyFilters appends to both lists together, so index i in each
     * list comes from the same MediaItem. Every reset clears both lists together to keep them the
     * same length.
     */
    List<String> filterValues = new ArrayList<>();

    /**
     * A "stack" of server paths being browsed
     */
    List<String> folderPaths = new ArrayList<>();

    /**
     * A "stack" of folder names that is parallel to the "folderPaths" array
     */
    List<String> folderNames = new ArrayList<>();

    /**
     * A "stack" of display names used in the navigation toolbar
     */
    List<String> navTitles = new ArrayList<>();

    /**
     * A "stack" of parent GUIDs that can be passed along for uploads
     */
    List<String> parentGuids = new ArrayList<>();

    /**
     * Used only by the multi-select favorite action, which looks up each selected item's client
     * record to get the client name stored with the favorite.
     */
    ClientDatabase clientStore;

    /**
     * Starts as a no-op implementation, so calls made before onAttach do nothing instead of
     * throwing. onAttach replaces it with the host activity and onDetach sets it to null. After
     * detach, any callback that still fires and uses it would throw a NullPointerException.
     */
    BrowseItemListFragment.BrowseCallbacks browseListener = new BrowseItemListFragment.BrowseCallbacks() {
        @Override
        public void showItems(ArrayList<BackupItem> items, int position, int total, ShareRequest request) {

        }

        @Override
        public void prepareBrowse() {

        }

        @Override
        public void openItemPreview(BackupItem backupItem, int position, int total, boolean selectable, boolean versionsMode, boolean edgeDrive, boolean allowFileDownload) {

        }

        @Override
        public void navigateUp() {

        }

        @Override
        public void getLink(BackupItem item, BackupItem2 backupItem) {

        }

        @Override
        public void shareItem(BackupItem backupItem, BackupItem2 backupItem2) {

        }

        @Override
        public void refreshActions() {

        }

        @Override
        public void setSelectedUserProfile() {

        }
    };

    /**
     * Backs the single-item add/remove favorite action in updateFavorite. The multi-select path
     * opens its own FavoritesDatabase instead.
     */
    FavoritesDatabase favoritesStore;

    /**
     * Seeded in onActivityCreated from AutoUploadManager and then kept current by StatusFlag
     * events, which arrive only while the fragment is resumed. onQueryTextSubmit reads it to
     * decide whether to search at all.
     */
    boolean networkAvailable;

    /**
     * Reads the fragment arguments, the current user and the client's permission flags, and
     * restores the saved sort order. Everything set up here is needed by onViewCreated and later
     * callbacks.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
        // The session must be non-null. Its label and category name the preferences file a few
        // lines below, and they are passed to the favorites, downloads and uploads lookups.
        session = CurrentUserCache.getCurrentUser();
        setHasOptionsMenu(true);
        context = getActivity();
        clientStore = new ClientDatabase(getActivity());
        favoritesStore = new FavoritesDatabase(getActivity());
        // edgeDrive is forced to true here and no shown line changes it. Every edge-only branch,
        // such as pushing and popping folderPaths, is therefore taken.
        edgeDrive = true;
        numberFormat.setGroupingUsed(true);
        // getArguments() must be present and carry INIT_CLIENT_MODEL; the permission flags below
        // are read straight from this model.
        clientModel = (BackupItem2) getArguments().get("INIT_CLIENT_MODEL");
        twoPane = getArguments().getBoolean("is_two_pane");
        initialBrowsePath = getArguments().getString("INIT_BROWSE_PATH");
        initialEdgeBrowsePath = getArguments().getString("INIT_EDGE_BROWSE_PATH");
        // Seeds parentGuids with one root entry, so that reading the top of the stack works before
        // any folder has been opened.
        parentGuids.add("");
        items = new ArrayList<>();
        filterQuery = "";
        // removeAll called with the list itself empties the list. It has the same effect as
        // clear() and leaves no filter ids or values from an earlier instance state.
        filterIds.removeAll(filterIds);
        filterValues.removeAll(filterValues);
        sourceType = SourceType.FILE_SYSTEM;

        // Builds the permission flags from the client model. Bit 5 gates editing, bit 6 gates
        // preview and download, and bit 40 gates sharing. Bit 6 is read again later when a preview
        // is opened.
        permissions = new FlagSet(clientModel.getRemaining());
        canEdit = permissions.isBit5Set();
        canDownload = permissions.isBit6Set();
        sharingEnabled = permissions.isBit40Set();

        // The server version number. onItemMenuClick hides Get Link when this is below 11.
        apiLevel = TipUtils.getCsVersion(context);
        canExport = AppPrefs.isDefaultAllowed(context);
        canComment = AppPrefs.isCommentsAvailable(context);
        // The preferences file name joins the user's label and category, so each user and category
        // pair keeps its own saved sort order.
        preferences = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);
        // -1 means no sort order has been saved. Any other value is an index into
        // FileSortOrder.values(); for example, a stored 2 selects the third constant. A stored
        // index outside the enum's range would throw.
        savedSortOrder = preferences.getInt("sort_order", -1);

        if(savedSortOrder != -1) {
            sortOrder = FileSortOrder.values()[savedSortOrder];
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout resource comes from the subclass. The views looked up in onViewCreated must
        // exist in every such layout.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG,"OnAttach method called " );
        // Fails fast with IllegalStateException when the activity does not implement the browse
        // callbacks, instead of failing later on the first callback.
        if (activity instanceof BrowseItemListFragment.BrowseCallbacks) {
            browseListener = (BrowseItemListFragment.BrowseCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        browseListener = null;
        // When the activity has flagged the FAB as moved, its layout params are set back to the
        // fab_margin dimension on all four sides. The params object is changed in place.
        if(LandingPageListActivity.isFabRepositioned) {
            int margin = getResources().getDimensionPixelOffset(R.dimen.fab_margin);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            int bottomSpacing = (int) (screenHeight * 0.1);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((LandingPageListActivity) (getActivity())).getFab().getLayoutParams();
            params.setMargins(margin, margin, margin, margin);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binds the views, sets up the list, shows the gesture hint for the first few visits,
        // creates the facet filter controller and triggers the first load through reloadItems. The
        // view fields must be bound before setupRecyclerView and reloadItems use them.
        super.onViewCreated(view, savedInstanceState);

        /* View Objects */
        searchResultPanel = (RelativeLayout) view.findViewById(R.id.searchResultDisplayNamePanel);
        searchDisplayText = (TextView) view.findViewById(R.id.searchDisplayText);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.rv_swipe_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvItems);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noItemsText = (TextView) view.findViewById(R.id.noItemsTextView);
        gestureHint = (RelativeLayout) view.findViewById(R.id.hand_both);

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        /**
         * Setting up the recyclerview -
         */
        setupRecyclerView();
        // This file name uses only the user's label, unlike the sort preferences in onCreate,
        // which also add the category. The hint counter is therefore shared across categories.
        SharedPreferences preferences = getActivity().getSharedPreferences("edge_preferences" + session.getLabel(), Context.MODE_PRIVATE);
        int appLaunchCount = preferences.getInt("gesture_touch_browse_fragment", 0);
        // The counter is incremented on each visit that shows the hint, so the hint appears twice.
        // For example, a stored 0 shows it and stores 1, a stored 1 shows it and stores 2, and
        // from 2 onward it stays hidden.
        if(appLaunchCount < 2) {
            gestureHint.setVisibility(View.VISIBLE);
            gestureHint.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the touch that hides the overlay pass on to the views
                    // underneath.
                    gestureHint.setVisibility(View.GONE);
                    return false;
                }
            });
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("gesture_touch_browse_fragment", ++appLaunchCount).apply();
        }
        else {
            gestureHint.setVisibility(View.GONE);
        }

        // The facet filter dialog reports its choices back to this fragment, closes as soon as a
        // choice is made, and starts with the default facets for the FILE_SYSTEM source type set
        // in onCreate.
        listController = new FacetFilterDialogFragment();
        listController.setCallback(this);
        listController.setDismissOnSelect(true);
        listController.loadDefaultFacets(sourceType);

        /** Update the upload button state **/
        updateUploadButton();

        // Grabbed here because onActivityCreated attaches the new-file/folder click listener to
        // it, and onViewCreated runs before onActivityCreated.
        fab = ((LandingPageListActivity) getActivity()).getFab();

        // Calls the subclass's initial load only after the adapter and views exist, because
        // loading fills items and notifies browseAdapter.
        reloadItems();

        /** setting up the listener for swipeRefresh to refresh the list */
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh goes to the subclass's refreshItems. Nothing in this class stops
                // the spinner; the subclass has to do that.
                refreshItems();
            }
        });
    }

    /**
     * Builds the list once per view. The adapter wraps the same items list that the rest of the
     * class clears and refills, so after every change to items the adapter only has to be
     * notified. It is never replaced.
     */
    public void setupRecyclerView(){

        //1. initialize the linearLayout manager.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        //2. set the line divider decorations.
        ListDividerDecoration itemDecoration = new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        //3. set the item animation decoration
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //4. set a fixed size for the list.
        recyclerView.setHasFixedSize(true);

        //5. setting the adapter to the recycler view.
        browseAdapter = new FileBrowseAdapter(getActivity(), items, clientModel, false, twoPane, this);
        recyclerView.setAdapter(browseAdapter);

        //6. setting up the scroll listener for paging implementation.
        scrollListener = new LoadMoreScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, final RecyclerView view) {
                Log.d(LOG_TAG, "The total items count is - "+totalItemsCount+" and the page number is - "+page);
                Log.d(LOG_TAG, "The total items pages is - "+totalPages);
                if(totalPages > page) {
                    loadPage(totalItemsCount + 1, false);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Wires the toolbar breadcrumb spinner, the FAB's new-item bottom sheet and the activity's
        // upload-here button, and takes the first network reading.
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        coordinatorLayout = ((LandingPageListActivity)getActivity()).getCoordinatorLayout();
        toolbar = ((LandingPageListActivity) getActivity()).getToolbar();
        navSpinner = (Spinner) toolbar.findViewById(R.id.spinner_nav);
        // The spinner adapter is backed by the live navTitles list, so pushing or popping a title
        // followed by refreshNavigation updates the breadcrumb.
        navAdapter = new NavSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, navTitles);
        navSpinner.setAdapter(navAdapter);

        navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting the last entry does nothing. This matters because refreshNavigation
                // selects the last entry programmatically, and that must not pop anything. Picking
                // an earlier index i pops the stacks back to level i.
                if (i != navTitles.size() - 1) {
                    popToLevel(i);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        /** Edge Drive Options **/
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Instantiate a BottomSheet here */
                new BottomSheet.Builder(getActivity())
                        .grid()
                        .title(R.string.new_file_folder)
                        .sheet(R.menu.menu_bottom_sheet)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The sheet reports the id of the chosen menu item, and each case
                                // opens a different creation or upload path for the current top
                                // folder.
                                switch (i) {
                                    case R.id.folder:
                                        DialogFragment createDialog = null;
                                        if(edgeDrive) {
                                            // Edge drive folders are created under the top
                                            // folderPaths entry; otherwise the top folder name is
                                            // used. Request code 1 sends the dialog's result to
                                            // onActivityResult, where 1 is one of the dialog codes
                                            // that trigger a reload.
                                            createDialog = CreateFolderDialog.newInstance(folderPaths.get(folderPaths.size() - 1), clientModel, edgeDrive, "create_dialog", null, false);
                                        }
                                        else {
                                            createDialog = CreateFolderDialog.newInstance(folderNames.get(folderNames.size() - 1), clientModel, edgeDrive, "create_dialog", null, false);
                                        }
                                        createDialog.setTargetFragment(BrowseItemBaseFragment.this, 1);
                                        createDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.create_folder_dialog_title));
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Forces the soft keyboard open so the user can type the
                                        // folder name straight away.
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        break;

                                    case R.id.uploadImages:
                                        // From KitKat on, the system picker with multi-select is
                                        // used, and its result arrives in onActivityResult under
                                        // 1332. Older versions open UploadActivity with the
                                        // current folder path and parent GUID and tag the request
                                        // as images.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                            intent.setType("*/*");
                                            startActivityForResult(intent, 1332);
                                        } else {
                                            String parentGuidGlobalPending = parentGuids.get(parentGuids.size() - 1);
                                            Intent uploadActivityIntent = new Intent(getActivity(), UploadActivity.class);
                                            uploadActivityIntent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
                                            uploadActivityIntent.putExtra("is_edge_drive", edgeDrive);
                                            uploadActivityIntent.putExtra("parent_guid", parentGuidGlobalPending);
                                            uploadActivityIntent.putExtra("UPLOAD_CLIENT_PATH", folderPaths.get(folderPaths.size() - 1));
                                            uploadActivityIntent.putExtra("files_or_photos", "images");
                                            getActivity().startActivity(uploadActivityIntent);
                                        }
                                        break;

                                    case R.id.uploadFiles:
                                        // File uploads always go through UploadActivity. The top
                                        // parentGuids and folderPaths entries tell it where in the
                                        // drive the files should land.
                                        String parentGuidGlobalPending = parentGuids.get(parentGuids.size() - 1);
                                        Intent uploadActivityIntent = new Intent(getActivity(), UploadActivity.class);
                                        uploadActivityIntent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
                                        uploadActivityIntent.putExtra("is_edge_drive", edgeDrive);
                                        uploadActivityIntent.putExtra("parent_guid", parentGuidGlobalPending);
                                        uploadActivityIntent.putExtra("UPLOAD_CLIENT_PATH", folderPaths.get(folderPaths.size() - 1));
                                        uploadActivityIntent.putExtra("files_or_photos", "files");
                                        getActivity().startActivity(uploadActivityIntent);
                                        break;
                                }
                            }
                        }).show();
            }
        });
        // The button is a static field on LandingPageListActivity, so each fragment instance that
        // reaches onActivityCreated installs its own listener on the same shared button.
        LandingPageListActivity.uploadHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /** Queue the pending files for upload, or else save this folder as the auto upload folder */
                UploadDatabaseHandler uploadsDb = new UploadDatabaseHandler(getAppContext());
                // Upload-here either queues the files waiting in PasscodeLockActivity.entries
                // into the current folder, or saves the current folder as the auto-upload folder.
                if(PasscodeLockActivity.entries != null && !PasscodeLockActivity.entries.isEmpty()) {
                    for(String path:PasscodeLockActivity.entries) {
                        ViewOptions currentSession = LoginHandler.getCurrentSession(getActivity());
                        String parentGuidGlobalPending = parentGuids.get(parentGuids.size() - 1);
                        // Each pending local path becomes an upload task aimed at the current top
                        // folder and parent GUID, with owner, version and type details taken from
                        // the client model.
                        UploadTask pendingUploadModel = CVUtilMethods.createUploadTaskFromPath(currentSession.getCategory(), clientModel.getItemState(), clientModel.getName(), clientModel.getOwnerId(), path, folderPaths.get(folderPaths.size()-1), clientModel.getVersion(), currentSession.getLabel(), clientModel.getItemType(), false, CVUtilMethods.getFileType(path), clientModel.isPinned(), 0, parentGuidGlobalPending);
                        UploadTask duplicateUploadTask = uploadsDb.getUploadModelByPathAndUploadPath(currentSession.getLabel(), pendingUploadModel.getProgress(), pendingUploadModel.getFileName(), pendingUploadModel.getErrorMessage(), currentSession.getCategory());
                        // A lookup result whose progress is 0 is treated as no existing record, so
                        // a new row is inserted. Otherwise the existing record's error code is
                        // reset and it is marked READY_TO_UPLOAD, so a file already queued once is
                        // retried instead of duplicated.
                        if(duplicateUploadTask.getProgress() == 0) {
                            uploadsDb.insertUpload(pendingUploadModel);
                        }
                        else {
                            pendingUploadModel.setErrorCode(0);
                            pendingUploadModel.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
                            uploadsDb.updateUpload(pendingUploadModel);
                        }
                    }
                    Intent startUploadService = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
                    startUploadService.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
                    // From Oreo on, a service started from the app has to be started as a
                    // foreground service, so startForegroundService is used there.
                    if(NotificationHelper.isOreoOrLater()) {
                        getAppContext().startForegroundService(startUploadService);
                    }
                    else {
                        getAppContext().startService(startUploadService);
                    }
                    // Clearing the shared list stops the same files from being queued again on the
                    // next tap, and resetting logoutPending disables the button through
                    // updateUploadButton's rules.
                    PasscodeLockActivity.entries.clear();
                    PasscodeLockActivity.logoutPending = false;
                }
                else {
                    // With nothing pending, the tap saves the current folder as the auto-upload
                    // destination, restarts auto upload and closes the activity.
                    AutoUploadPreferences.getInstance(getActivity()).saveSettingsWithFolder(clientModel, folderPaths.get(folderPaths.size() - 1));
                    ShareUtils.restartAutoUpload(getAppContext(), true);
                    ShareUtils.showSnackbar(coordinatorLayout, R.string.auto_upload_folder_toast);
                    PasscodeLockActivity.logoutPending = false;
                    LandingPageListActivity.pendingSelection = null;
                    getActivity().finish();
                }
                // Posted on both paths, so subscribers hear that an upload folder was chosen
                // whether files were queued or auto-upload was configured.
                eventBus.post(new UploadFolderSelectionEvent());
            }
        });

        // Seeds the flag that onQueryTextSubmit checks. After this, only StatusFlag events update
        // it.
        networkAvailable = AutoUploadManager.getInstance().isNetworkAvailable(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        //register EventBus here.
        eventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void refreshBrowseAdapter(RefreshBrowseEvent event) {
        Log.d(LOG_TAG,"Sticky Event received - ");
        if(browseAdapter != null) {
            browseAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStateChanged(StatusFlag status) {
        // Keeps the cached network flag in step with the app-wide status events.
        networkAvailable = status.isEnabled();
    }

    @Override
    public void onPause() {
        //unregister the eventBus
        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the shared browse menu and keeps references to its four items, which
     * onPrepareOptionsMenu shows, hides and wires. setupSearchExpand must run before the search
     * view is taken from the item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        //Menu and Search Items
        inflater.inflate(R.menu.activity_main, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchByTagsMenuItem = menu.findItem(R.id.menu_search_by_tags);
        filterMenuItem = menu.findItem(R.id.menu_filter);
        sortMenuItem = menu.findItem(R.id.menu_sort);

        setupSearchExpand();
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
    }


    /**
     * Expanding the search item focuses its view and forces the keyboard open; collapsing hides
     * the keyboard. Both handlers return true so the expand or collapse goes ahead.
     */
    void setupSearchExpand() {
        /** Search View Expand and Hide Actions**/
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        item.getActionView().requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return true;
                    }
                });
    }

    /**
     * A depth-first walk of the SearchView's children that stores the first EditText met at each
     * level. onPrepareOptionsMenu relies on this finding one, because it sets the text colour on
     * the result without a null check.
     */
    void findSearchEditText(ViewGroup vg) {
        for (int i = 0, count = vg.getChildCount(); i < count; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof EditText) {
                searchEditText = ((EditText) vg.getChildAt(i));
                break;
            }
            if (v instanceof ViewGroup) {
                findSearchEditText((ViewGroup) vg.getChildAt(i));
            }
        }
    }

    /**
     * Runs every time the menu is invalidated. It reattaches the menu listeners, restores the
     * search text and sets each menu item's visibility from versionsMode and inTrash.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        if (filterMenuItem != null) {
            filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    /** Implement this method in implementing Classes **/
                    showFilterDialog();
                    return false;
                }
            });
        }

        sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int requiredSortOrder;
                // With a search or filter active, the dialog preselects pendingSortOrder, the
                // in-memory sort for results. Otherwise it preselects savedSortOrder, the
                // persisted sort for plain folder listings. A value of -1 means no sort has been
                // chosen.
                if((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0)) {
                    requiredSortOrder = pendingSortOrder;
                }
                else {
                    requiredSortOrder = savedSortOrder;
                }
                SortDialogFragment sortDialogFragment = new SortDialogFragment(getActivity(), requiredSortOrder, BrowseItemBaseFragment.this);
                sortDialogFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.sort));
                return false;
            }
        });

        searchByTagsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                searchMenuItem.expandActionView();
                // Tag search is the normal search view with the query pre-filled with a tag prefix
                // that the user completes. Passing false means nothing is submitted yet.
                searchView.setQuery("tag:", false);
                return true;
            }
        });

        // Puts the active query back into the search view after menu rebuilds, so the text matches
        // the results on screen.
        if (searchQuery != null && searchQuery.length() > 0) {
            searchView.setQuery(searchQuery, false);
        }
        findSearchEditText(searchView);
        searchEditText.setTextColor(Color.WHITE);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // On close, the current folder's cached listing is put back when it has rows.
                // Otherwise page 0 is requested again, unless searchOpen is set.
                String currentFolderPath = folderNames.get(folderNames.size() - 1);
                // This assumes the subclass has already cached a SelectionState for the top folder
                // name; a missing entry would throw on the next line.
                SelectionState selectionState = entriesByPath.get(currentFolderPath);
                if(selectionState.items != null && selectionState.items.size() > 0) {
                    items.clear();
                    items.addAll(selectionState.items);
                    if(browseAdapter != null) {
                        browseAdapter.notifyDataSetChanged();
                    }
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    if ((progressBar != null && !searchOpen) || (searchQuery != null && searchQuery.length() > 0)) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    noItemsText.setVisibility(View.GONE);
                    if(!searchOpen) {
                        loadPage(0, true);
                    }
                }
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                /* Hide keyboard and set the title label after performing the search operation */
                searchQuery = query.trim();
                searchResultPanel.setVisibility(View.VISIBLE);
                searchDisplayText.setText(getText(R.string.searching_for_) + query);
                searchMenuItem.collapseActionView();

                // Without a network, the search term and panel are set but nothing is loaded; only
                // a message is shown.
                if(!networkAvailable) {
                    noItemsText.setText(R.string.no_network_available);
                    noItemsText.setVisibility(View.VISIBLE);
                }
                else {
                    // Search results are ordered by transaction when transactionSearch is set and
                    // otherwise left unsorted. Setting savedSortOrder to -1 changes only the
                    // in-memory value; the persisted preference is untouched.
                    if (transactionSearch) {
                        sortOrder = FileSortOrder.TRANSACTIONID;
                    } else {
                        sortOrder = FileSortOrder.NONE;
                    }
                    savedSortOrder = -1;
                    progressBar.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                    noItemsText.setVisibility(View.GONE);
                    // Offset 0 with reset true starts the result list from the beginning.
                    loadPage(0, true);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // An active query keeps the keyboard hidden so the results stay visible. An open search
        // without a query shows the keyboard on the found EditText instead.
        if (searchQuery != null && searchQuery.trim().length() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        } else if (searchOpen) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, 0);
        }

        // Versions mode shows a single file's history, so search, tag search, filter and sort are
        // all hidden. The trash check comes after it, so tag search stays hidden in trash even
        // outside versions mode.
        if (versionsMode) {
            filterMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            searchByTagsMenuItem.setVisible(false);
            sortMenuItem.setVisible(false);
        } else {
            sortMenuItem.setVisible(true);
            searchMenuItem.setVisible(true);
            searchByTagsMenuItem.setVisible(true);
            filterMenuItem.setVisible(true);
        }
        if (inTrash) {
            searchByTagsMenuItem.setVisible(false);
        }
    }


    /**
     * A tap toggles selection while an action mode is active. Otherwise it previews or opens a
     * live file, or descends into a folder. Taps on deleted files, or on folders while browsing
     * trash, fall through to only the upload-button update.
     */
    @Override
    public void onItemClick2(final int position) {
        if (actionMode != null) {
            updateSelection(position);
        } else {
            BackupItem item = browseAdapter.getItem(position);
            if(searchMenuItem != null) {
                searchMenuItem.collapseActionView();
            }
            if (!item.isFolder() && !item.isDeleted()) {
                // Preview the file
                if(canDownload) {
                    // Looks up a local download record for this item under the current user, to
                    // decide whether the file can be opened from disk.
                    DownloadDatabase downloadDb = new DownloadDatabase(getActivity());
                    DownloadItem downloadItem = downloadDb.getDownloadModel(session.getLabel(), item.getSequence(), item.getName(), item.isShared(), item.getItemType());
                    // SelectionStore's static fields hand the preview screen the tapped position,
                    // the list size, the item's sequence and timestamp, and the full current list.
                    SelectionStore.totalCount = position;
                    SelectionStore.uploadCount = items.size();
                    SelectionStore.failedCount = item.getSequence();
                    SelectionStore.currentFolder = item.getTimestamp();
                    SelectionStore.setSelectedFiles(items);
                    // The local copy is opened directly only outside versions mode, when the
                    // record has a checksum, its status is DOWNLOAD_COMPLETE and its
                    // getRetryCount() equals the item's getItemType(). Inside that, the record's
                    // end time must equal item.bytes; if it does not, the preview screen is used
                    // instead of the stale local file.
                    if (!versionsMode && downloadItem != null && downloadItem.getChecksum() != null && downloadItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE && downloadItem.getRetryCount() == item.getItemType()) {
                        if (downloadItem.getEndTime() == item.bytes) {
                            browseListener.prepareBrowse();
                            ShareUtils.openFile(getActivity(), downloadItem.getChecksum(), downloadItem.getLocalPath(), true, false);
                        } else {
                            browseListener.openItemPreview(item, position, items.size(), selectable, versionsMode, edgeDrive, permissions.isBit6Set());
                        }
                    } else {
                        browseListener.openItemPreview(item, position, items.size(), selectable, versionsMode, edgeDrive, permissions.isBit6Set());
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.preview_download_permission_not_available, Toast.LENGTH_SHORT).show();
                }
                // The row is highlighted even when download permission is missing and only the
                // toast was shown.
                browseAdapter.setSelectedPosition(position);
            } else if (!inTrash) {
                // Folder click
                parentGuids.add(item.getName());
                // Entering the folder that a move targeted clears the marker, because this load
                // fetches its contents fresh anyway.
                if (item.name.equalsIgnoreCase(destinationGuid)) {
                    destinationGuid = "";
                }
                if (edgeDrive) {
                    folderPaths.add(item.getOwner());
                }
                folderNames.add(item.getName());
                navTitles.add(item.getPath());
                refreshNavigation();
                browseListener.prepareBrowse();
                browseAdapter.clearSelection();
                // The old rows are cleared and the adapter notified before the load starts, so the
                // previous folder's items never show under the new breadcrumb.
                items.clear();
                browseAdapter.notifyDataSetChanged();
                /* Reset current search query and response position as well, before the folder loads */
                searchQuery = "";
                filterQuery = "";
                pendingPage = -1;
                filterIds.clear();
                filterValues.clear();
                loadPage(0, true);
                searchResultPanel.setVisibility(View.GONE);
                searchDisplayText.setText("");
                pendingByPath.remove(searchQuery);
                if (listController != null) {
                    // The facet filter goes back to its defaults so that choices made for the
                    // previous folder don't carry over.
                    listController.loadDefaultFacets(sourceType);
                }
            }
            updateUploadButton();
        }

    }

    /**
     * Applies only in two-pane mode and only for an index inside the list. For example, with 10
     * items, position 10 is ignored.
     */
    public void selectPosition(int position) {
        Log.d(LOG_TAG,"Browse item selection will be changed ");
        if(position <= items.size() - 1) {
            if(twoPane) {
                browseAdapter.setSelectedPosition(position);
                recyclerView.scrollToPosition(position);
            }
        }
    }
    /**
     * Toggles one row. When the count drops to 0, the action mode is finished, which in turn
     * clears the adapter's selection mode and the actionMode field. Otherwise the title shows the
     * count followed by the localized suffix, and invalidate re-runs onPrepareActionMode.
     */
    void updateSelection(int position) {
        browseAdapter.toggleSelection(position);
        int count = browseAdapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + getString(R.string._selected));
            actionMode.invalidate();
        }
    }
    /** Enable or disable the upload-here button **/
    void updateUploadButton() {
        // The button is active when a logout is pending in edge drive mode, or outside edge drive
        // mode only below the root, where folderNames holds more than one entry. An active button
        // is fully opaque; an inactive one drops to 20 percent opacity and is disabled.
        if((edgeDrive && PasscodeLockActivity.logoutPending) || ((!edgeDrive) && PasscodeLockActivity.logoutPending && folderNames.size() > 1)) {
            LandingPageListActivity.uploadHereButton.setAlpha(1.00f);
            LandingPageListActivity.uploadHereButton.setEnabled(true);
        }
        else {
            LandingPageListActivity.uploadHereButton.setAlpha(0.20f);
            LandingPageListActivity.uploadHereButton.setEnabled(false);
        }
    }

    void refreshNavigation() {
        navAdapter.notifyDataSetChanged();
        // Selecting the last title keeps the spinner on the current folder; the selection listener
        // ignores the last index, so this does not pop levels.
        navSpinner.setSelection(navTitles.size() - 1);
    }
    /**
     * Pops the stacks until the entry at index level is on top. For example, with four folders and
     * level 1, indices 3 and 2 are removed and two levels remain. The cache entry of each removed
     * folder is dropped as well. It then resets search, filter and versions state and shows the
     * new top folder.
     */
    public void popToLevel(int level) {
        for (int i = folderNames.size() - 1; i > level; i--) {
            String removedFolderPath = folderNames.remove(i);
            // The other three stacks are trimmed only in edge drive mode, but folderNames is
            // trimmed every time.
            if(edgeDrive) {
                folderPaths.remove(i);
                navTitles.remove(i);
                parentGuids.remove(i);
            }
            entriesByPath.remove(removedFolderPath);
        }
        pendingByPath.remove(searchQuery);
        /* Empties search query string */
        searchQuery = "";
        filterQuery = "";
        pendingPage = -1;
        filterIds.clear();
        filterValues.clear();
        searchResultPanel.setVisibility(View.GONE);
        searchDisplayText.setText("");
        browseAdapter.setPathVisible(false);
        browseAdapter.setHideFavorites(false);

        // Leaving a folder also leaves versions mode, and the retained version list is cleared so
        // it cannot reappear.
        if(versionsMode) {
            versionsMode = false;
            if(pendingItems != null) {
                pendingItems.clear();
            }
        }
        reloadItems();
        refreshNavigation();
        String currentFolderPath = folderNames.get(folderNames.size() - 1);
        SelectionState currentDataStamp = entriesByPath.get(currentFolderPath);
        // The cached SelectionState keeps the current page in its total field. This assumes the
        // new top folder has a cache entry; a missing one would throw.
        currentPage = currentDataStamp.total;
        if(currentDataStamp.items != null && currentDataStamp.items.size() > 0) {
            items.clear();
            items.addAll(currentDataStamp.items);
            if(browseAdapter != null) {
                browseAdapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if(items.size() > 0) {
                noItemsText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            noItemsText.setVisibility(View.GONE);
            // With nothing cached, the folder is loaded from the start, and the progress bar shows
            // meanwhile.
            loadPage(0, true);
        }
        // Rebuilds the menu so the visibility rules in onPrepareOptionsMenu are applied again
        // after leaving versions mode.
        getActivity().invalidateOptionsMenu();
        /** Update the upload button as necessary **/
        updateUploadButton();
    }

    /**
     * Only the category goes into the result; the types list is ignored. For example, category
     * "Images" gives "File Type:Images".
     */
    public String buildFileTypeLabel(ArrayList<String> types, String category) {
        return "File Type:" + category;
    }

    /**
     * Turns the chosen facet items into a server query (filterQuery), parallel id/value lists and
     * a display label, then reloads from offset 0. An empty list leaves the query empty and
     * reloads the plain folder.
     */
    public void applyFilters(List<MediaItem> filters) {
        filterQuery = "";
        filterIds.removeAll(filterIds);
        filterValues.removeAll(filterValues);
        // Filtered results use the in-memory pending sort. For example, a pendingSortOrder of 1
        // selects FileSortOrder.values()[1], and -1 falls back to NONE.
        if(pendingSortOrder == -1) {
            sortOrder = FileSortOrder.NONE;
        }
        else {
            sortOrder = FileSortOrder.values()[pendingSortOrder];
        }
        // Close the sliding menu
        PasscodeLockActivity passcodeActivity = (PasscodeLockActivity) getActivity();
        passcodeActivity.getSlidingMenu().showContent();
        // Set the display text as well
        String defaultDisplayName = "";
        filterLabel = "";
        ArrayList<String> fileTypes = new ArrayList<String>();
        // Each item contributes through the first non-null of files, url, description or icon
        // name. A file-type item replaces filterQuery with its category label, so the last one
        // wins. The other kinds set "*" only when no query exists yet. Tracing a files item with
        // key Photos and then a url item with key Owner gives the label "Photos  [Owner]".
        for (MediaItem item : filters) {
            if (item.getFiles() != null) {
                fileTypes.addAll(item.getFiles());
                filterQuery = buildFileTypeLabel(fileTypes, item.getCategory());
                defaultDisplayName = item.getKey() + " " + defaultDisplayName;
            }
            else if(item.getUrl() != null) {
                // Without a file type filter the query falls back to a wildcard
                if(filterQuery != null && filterQuery.trim().length() == 0) {
                    filterQuery = "*";
                }
                defaultDisplayName = defaultDisplayName + " [" + item.getKey() + "]";
                filterIds.add(item.getLabel());
                filterValues.add(item.getUrl());
            }
            else if(item.getDescription() != null) {
                if(filterQuery != null && filterQuery.trim().length() == 0) {
                    filterQuery = "*";
                }
                defaultDisplayName = defaultDisplayName + " [" + item.getKey() + "]";
                filterIds.add(item.getLabel());
                filterValues.add(item.getDescription());
            }
            else if(item.getIconName() != null) {
                if(filterQuery != null && filterQuery.trim().length() == 0) {
                    filterQuery = "*";
                }
                defaultDisplayName = defaultDisplayName + " [" + item.getKey() + "]";
                filterIds.add(item.getLabel());
                filterValues.add(item.getIconName());
            }
        }
        // The only difference between the branches is whether the panel is shown. Both clear the
        // rows and show progress before the load.
        if(filterQuery != null && filterQuery.trim().length() != 0) {
            searchResultPanel.setVisibility(View.VISIBLE);
            filterLabel = defaultDisplayName;
            searchDisplayText.setText(defaultDisplayName);
            /** Kickoff the progress bar **/
            items.clear();
            browseAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            searchResultPanel.setVisibility(View.GONE);
            items.clear();
            browseAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }
        loadPage(0, true);
    }

    /**
     * Outside versions mode, the first long press calls navigateUp, starts a contextual action
     * mode and clears any earlier selection. Every long press then toggles the pressed row.
     * Returning true consumes the event so no tap follows.
     */
    @Override
    public boolean onItemLongClick(final int position) {
        if(!versionsMode) {
            if (actionMode == null) {
                browseListener.navigateUp();
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                browseAdapter.clearSelection();
            }
            updateSelection(position);
        }
        return true;
    }

    @Override
    public void onItemMenuClick(final int position, View overflowView) {
        // Builds the item's action menu. In two-pane mode it is a PopupMenu trimmed by
        // permissions; otherwise it is a FileOptionsSheet that receives option flags. Both routes
        // call the same private action handlers.
        final BackupItem item = browseAdapter.getItem(position);
        if(twoPane) {
            /** Use a PopupMenu in two-pane mode **/
            PopupMenu popup = new PopupMenu(context, overflowView);
            // One of four menus is chosen, with versions mode taking priority over trash, and
            // trash over the file-or-folder choice. Not every menu contains every item, which is
            // why each lookup below is null-checked before use.
            popup.inflate(versionsMode ? R.menu.file_versions_options : inTrash ? R.menu.trash_item : item.isFile() ? R.menu.file_options : R.menu.dir_options );

            Menu menuOptions = popup.getMenu();
            MenuItem menuItemFav = menuOptions.findItem(R.id.favorite);
            MenuItem menuItemRename = menuOptions.findItem(R.id.rename);
            MenuItem menuItemDelete = menuOptions.findItem(R.id.delete);
            MenuItem menuItemMove = menuOptions.findItem(R.id.move);
            menuOptions.findItem(R.id.details);
            MenuItem menuItemShare = menuOptions.findItem(R.id.share);
            MenuItem menuItemGetLink = menuOptions.findItem(R.id.getLink);
            MenuItem menuItemDownload = menuOptions.findItem(R.id.download);
            MenuItem menuItemDiscussion = menuOptions.findItem(R.id.discussion);
            MenuItem menuItemExport = menuOptions.findItem(R.id.export);

            // Export needs the organisation's permission, download permission and KitKat or later,
            // because it uses the system create-document picker.
            if(menuItemExport != null && (!canExport || !VersionUtils.hasKitKat() || !canDownload)) {
                menuItemExport.setVisible(false);
            }

            // For read-only items, favorite, share and link are always hidden. Rename, delete and
            // move are hidden only at VIEW access. Move is also hidden when moves are restricted,
            // and discussion is hidden when comments are unavailable.
            if(readOnly) {
                if(menuItemFav != null) {
                    menuItemFav.setVisible(false);
                }
                if(menuItemShare != null) {
                    menuItemShare.setVisible(false);
                }
                if(menuItemGetLink != null) {
                    menuItemGetLink.setVisible(false);
                }
                if(accessLevel == Permissions.AccessLevel.VIEW) {
                    if(menuItemRename != null) {
                        menuItemRename.setVisible(false);
                    }
                    if(menuItemDelete != null) {
                        menuItemDelete.setVisible(false);
                    }
                    if(menuItemMove != null) {
                        menuItemMove.setVisible(false);
                    }
                }
                if(menuItemDiscussion != null && !canComment) {
                    menuItemDiscussion.setVisible(false);
                }
                if(moveRestricted && menuItemMove != null) {
                    menuItemMove.setVisible(false);
                }
            }
            else {
                if(menuItemDiscussion != null && !canComment) {
                    menuItemDiscussion.setVisible(false);
                }
                if(menuItemFav != null) {
                    int itemsId = item.sequence;
                    String itemName = item.name;
                    // If the item is already stored as a favorite for this user, the same menu
                    // entry becomes a remove action. handleMenuItem tells the two apart by
                    // comparing the title text.
                    if(CVUtilMethods.existsInDatabase(context, itemsId, itemName, session.getLabel())) {
                        menuItemFav.setTitle(context.getString(R.string.remove_from_favorites));
                    }
                }
                if(!sharingEnabled && menuItemShare != null) {
                    menuItemShare.setVisible(false);
                }
                // Get Link additionally needs a server version of 11 or higher.
                if((!sharingEnabled || apiLevel < 11) && menuItemGetLink != null) {
                    menuItemGetLink.setVisible(false);
                }
            }
            if(!canDownload && menuItemDownload != null) {
                menuItemDownload.setVisible(false);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    handleMenuItem(menuItem, position);
                    return true;
                }
            });
            popup.show(); // showing popup menu
        }
        else {
            /** Use the options sheet otherwise **/
            FilterOptions fOptions = new FilterOptions();
            if(versionsMode) {
                fOptions.recursive = true;
            }
            else {
                if(inTrash) {
                    fOptions.compressed = true;
                }
            }
            fOptions.includeFiles = canDownload;
            fOptions.includeSharePoint = canComment;
            itemOptionsDialog = FileOptionsSheet.newInstance(item, position, fOptions);
            itemOptionsDialog.setListener(this);
            itemOptionsDialog.show(getActivity().getSupportFragmentManager(), "File options");
        }
    }

    /**
     * Handles a choice from the options sheet. The sheet is dismissed first so it is not left open
     * over any dialog the action opens.
     */
    @Override
    public void onOptionClick(FileOptionsAdapter.FileOption fileOption, int modelPosition) {
        if(itemOptionsDialog != null) {
            itemOptionsDialog.dismiss();
        }
        BackupItem item = browseAdapter.getItem(modelPosition);

        switch(fileOption.getId()) {
            case R.string.comments:
                showComments(item);
                break;

            case R.string.download:
                downloadItem(item);
                break;

            case R.string.delete:
                deleteItem(modelPosition, item);
                break;

            case R.string.rename:
                showRenameDialog(item);
                break;

            case R.string.share:
                shareItem(modelPosition, item);
                break;

            case R.string.get_link:
                showLink(modelPosition, item);
                break;

            case R.string.move:
                showMoveDialog(item);
                break;

            case R.string.add_to_favorites:
                // One option id covers both add and remove. The option's title, set when the sheet
                // was built, decides the direction.
                if(fileOption.getTitle().equalsIgnoreCase(getString(R.string.add_to_favorites))) {
                    updateFavorite(true, item);
                }
                else {
                    updateFavorite(false, item);
                }
                break;

            case R.string.view_versions:
                showVersions(item);
                break;

            case R.string.details:
                showDetails(modelPosition, item);
                break;

            case R.string.delete_from_trash:
                deleteFromTrash(modelPosition, item);
                break;

            case R.string.menu_restore:
                restoreItem(item);
                break;

            case R.string.export_files:
                exportItem(item);
                break;
        }

    }

    /**
     * The two-pane counterpart of onOptionClick, dispatching on menu ids instead of
     * string-resource ids to the same handlers.
     */
    protected void handleMenuItem(MenuItem menuItem, int position) {
        Log.d(LOG_TAG, "Menu item clicked is - " + menuItem.getTitle());
        BackupItem item = browseAdapter.getItem(position);
        switch (menuItem.getItemId()) {

            case R.id.download:
                downloadItem(item);
                break;

            case R.id.share:
                shareItem(position, item);
                break;

            case R.id.details:
                showDetails(position, item);
                break;

            case R.id.getLink:
                showLink(position, item);
                break;

            case R.id.export:
                exportItem(item);
                break;

            case R.id.favorite:
                if(menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.add_to_favorites))) {
                    updateFavorite(true, item);
                }
                else {
                    updateFavorite(false, item);
                }
                break;

            case R.id.viewVersions:
                showVersions(item);
                break;

            case R.id.discussion:
                showComments(item);
                break;

            case R.id.delete:
                deleteItem(position, item);
                break;

            case R.id.rename:
                showRenameDialog(item);
                break;

            case R.id.move:
                showMoveDialog(item);
                break;

            case R.id.deletefromtrash:
                deleteFromTrash(position, item);
                break;

            case R.id.restore:
                restoreItem(item);
                break;
        }
    }

    /**
     * Wraps one item and its position for confirmDelete with permanent set to true, which deletes
     * from trash instead of moving to it.
     */
    private void deleteFromTrash(int position, BackupItem item) {
        List<BackupItem> selectedItems = new ArrayList<>();
        selectedItems.add(item);
        List<Integer> positions = new ArrayList<>();
        positions.add(position);
        confirmDelete(clientModel, selectedItems, true, positions);
    }

    /**
     * Stores or removes the item as a favorite for the current session. An add result of -1 and a
     * remove count of 0 are reported as failures. Either way, the host's actions and the list are
     * refreshed so favorite indicators update.
     */
    private void updateFavorite(boolean make, BackupItem item) {
        TaskInfo taskInfo = CVUtilMethods.toStoredEntity(item, session, clientModel.getName());
        if(make) {
            long favoriteResult = favoritesStore.addFavorite(taskInfo);
            if(favoriteResult == -1) {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.problem_adding_to_favorites);
            }
            else {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.item_added_to_favorites);
            }
        }
        else {
            int favoriteResult = favoritesStore.removeFavorite(taskInfo);
            if(favoriteResult == 0) {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.problem_removing_from_favorites);
            }
            else {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.item_removed_from_favorites);
            }
        }
        browseListener.refreshActions();
        browseAdapter.notifyDataSetChanged();
    }
    /**
     * In two-pane mode the row is highlighted first so the detail pane and list agree. The same
     * applies to showLink and showDetails below.
     */
    private void shareItem(int position, BackupItem item) {
        if(twoPane) {
            browseAdapter.setSelectedPosition(position);
        }
        browseListener.shareItem(item, clientModel);
    }
    private void showLink(int position, BackupItem item) {
        if(twoPane) {
            browseAdapter.setSelectedPosition(position);
        }
        browseListener.getLink(item, clientModel);
    }
    private void showDetails(int position, BackupItem item) {
        if(twoPane) {
            browseAdapter.setSelectedPosition(position);
        }
        // Only files fill SelectionStore's fields, because only files can be paged through in the
        // detail view. Unlike a tap, totalCount is left unchanged.
        if(item.isFile()) {
            SelectionStore.uploadCount = items.size();
            SelectionStore.failedCount = item.getSequence();
            SelectionStore.currentFolder = item.getTimestamp();
            SelectionStore.setSelectedFiles(items);
        }
        ArrayList<BackupItem> selectedItem = new ArrayList<>();
        selectedItem.add(item);
        browseListener.showItems(selectedItem, 0, items.size(), null);
    }
    private void showRenameDialog(BackupItem item) {
        // Rename reuses the create-folder dialog in rename mode with the item attached. Request
        // code 2 makes its result reload the list in onActivityResult.
        DialogFragment renameDialog = CreateFolderDialog.newInstance(folderPaths.get(folderPaths.size() - 1), clientModel, edgeDrive, "rename_dialog", item, false);
        renameDialog.setTargetFragment(this, 2);
        renameDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.rename_file_dialog_title));
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    private void showMoveDialog(BackupItem item) {
        browseListener.prepareBrowse();
        ArrayList<BackupItem> selectedItems = new ArrayList<>();
        selectedItems.add(item);
        // Moves one item starting from the current folder. Request code 11 routes the result to
        // onActivityResult, where code 12 records the destination.
        DialogFragment moveDialog = MoveSelectionDialog.newInstance(clientModel, folderPaths.get(folderPaths.size() - 1), selectedItems, null);
        moveDialog.setTargetFragment(this, 11);
        moveDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
    }
    private void exportItem(BackupItem item) {
        // The item is remembered because the system picker's result arrives later in
        // onActivityResult under 1334, where this field names what to export.
        exportItem = item;
        Intent createDocument = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createDocument.addCategory(Intent.CATEGORY_OPENABLE);
        String mimeType = CVUtilMethods.getMimeType(item.getPath());
        // If no MIME type can be derived from the path, the any-type pattern is used. The item's
        // path is offered as the suggested file name.
        if (mimeType == null || CVUtilMethods.isEmptyText(mimeType)) {
            mimeType = "*/*";
        }
        createDocument.setType(mimeType);
        createDocument.putExtra(Intent.EXTRA_TITLE, item.getPath());
        startActivityForResult(createDocument, 1334);
    }

    /**
     * The non-permanent variant: after confirmation the item is moved to trash.
     */
    private void deleteItem(int position, BackupItem item) {
        List<BackupItem> selectedItems = new ArrayList<>();
        selectedItems.add(item);
        List<Integer> positions = new ArrayList<>();
        positions.add(position);
        confirmDelete(clientModel, selectedItems, false, positions);
    }
    private void showComments(BackupItem item) {
        ((LandingPageListActivity)getActivity()).openDiscussion(null, item);
    }
    private void restoreItem(BackupItem item) {
        List<BackupItem> selectedItems = new ArrayList<>();
        selectedItems.add(item);
        restoreItems(selectedItems);
    }
    private void downloadItem(BackupItem item) {
        // A single-file download runs in its own background task; the flags are passed through
        // unchanged.
        new DownloadSingleFileTask(getActivity(), item, true, false, true).execute();
    }

    @Override
    public void onSortSelected(FileSortOrder fileSortOrder, int position) {
        sortItems(fileSortOrder, position);
    }
    /**
     * Writes synchronously with commit, so the value is on disk before sortItems continues.
     */
    void saveSortOrder(final int sortOrder) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sort_order", sortOrder);
        editor.commit();
    }
    /**
     * With a search or filter active, the choice is kept only in pendingSortOrder. Otherwise it is
     * persisted and becomes savedSortOrder. When the server reports more than one page, the list
     * is reloaded from offset 0 because a local sort would only order the loaded rows. Otherwise,
     * including when totalPages is still -1, the rows are sorted in place and the cache is
     * updated.
     */
    void sortItems(FileSortOrder fileSortOrder, int sortOrder) {
        this.sortOrder = fileSortOrder;
        if((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0)) {
            pendingSortOrder = sortOrder;
        }
        else {
            saveSortOrder(sortOrder);
            savedSortOrder = sortOrder;
        }
        if(totalPages > 1) {
            items.clear();
            browseAdapter.notifyDataSetChanged();
            //Start load page
            loadPage(0, true);
        }
        else {
            Collections.sort(items, new ItemComparator(fileSortOrder));
            cacheSortedItems(sortOrder, items);
        }
        browseAdapter.notifyDataSetChanged();
    }
    /**
     * The cache is updated only for plain folder listings. The sort index goes into the limit
     * field, which handleBack compares with savedSortOrder to decide whether a cached listing can
     * be reused. This assumes the top folder has a cache entry.
     */
    void cacheSortedItems(int sortOrder, List<BackupItem> items) {
        if(searchQuery == null || (searchQuery.trim().length() == 0 && (filterQuery == null || filterQuery.trim().length() == 0))) {
            String currentFolderPath = folderNames.get(folderNames.size() - 1);
            SelectionState cachedData = entriesByPath.get(currentFolderPath);
            cachedData.limit = sortOrder;
            cachedData.items.clear();
            cachedData.items.addAll(items);
        }
    }

    /**
     * Handles back in three cases. It first leaves any search, filter or versions state and
     * restores the folder's cached listing. Otherwise it pops one folder level. At the root it
     * clears the root's cache and returns false, so the caller can let the activity handle back.
     */
    public boolean handleBack() {
        if(searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        // A load still running is cancelled, so its late result cannot overwrite the listing being
        // restored.
        if(searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
        noItemsText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        boolean handled = false;
        browseAdapter.clearSelection();
        if ((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0) || (versionsMode)) {
            /* Empties search query string */
            searchQuery = "";
            filterQuery = "";
            pendingPage = -1;
            filterIds.clear();
            filterValues.clear();
            searchResultPanel.setVisibility(View.GONE);
            searchDisplayText.setText("");
            pendingByPath.remove(searchQuery);
            String currentFolderPathHB = folderNames.get(folderNames.size() - 1);
            browseAdapter.setPathVisible(false);
            browseAdapter.setHideFavorites(false);
            SelectionState currentDataStampHB = entriesByPath.get(currentFolderPathHB);
            if(currentDataStampHB != null) {
               // Restores the paging and sort state from the cache: total holds the current page,
               // offset holds the page count and limit holds the sort index. pendingSortOrder is
               // dropped because it applies only to results.
               currentPage = currentDataStampHB.total;
               totalPages = currentDataStampHB.offset;
               savedSortOrder = currentDataStampHB.limit;
               pendingSortOrder = -1;
               if(savedSortOrder == -1) {
                   sortOrder = FileSortOrder.NONE;
               }
               else {
                   sortOrder = FileSortOrder.values()[savedSortOrder];
               }
            }
            if(currentDataStampHB != null && currentDataStampHB.items != null && currentDataStampHB.items.size() > 0) {
                items.clear();
                items.addAll(currentDataStampHB.items);
                if(browseAdapter != null) {
                    browseAdapter.notifyDataSetChanged();
                }
            }
            else {
                items.clear();
                loadPage(0, true);
            }
            if (listController != null) {
                listController.loadDefaultFacets(sourceType);
            }
            updateUploadButton();
            // pendingItems is cleared here without a null check, so versions mode has to have set
            // it.
            if(versionsMode) {
                versionsMode = false;
                pendingItems.clear();
            }
            getActivity().invalidateOptionsMenu();
            reloadItems();
            browseListener.navigateUp();

            handled = true;
        } else {
            browseListener.navigateUp();
            if (folderNames.size() == 1) {
                entriesByPath.remove(folderNames.get(0));
                searchQuery = "";
                pendingPage = -1;
                filterIds.clear();
                filterValues.clear();
                updateUploadButton();
            } else {
                // Pops one level from each stack. folderPaths is popped only in edge drive mode,
                // and the popped folder's cache entry is dropped.
                String currentFolderPathHB = folderNames.remove(folderNames.size() - 1);
                navTitles.remove(navTitles.size() - 1);
                parentGuids.remove(parentGuids.size() - 1);
                if(edgeDrive) {
                    folderPaths.remove(folderPaths.size() - 1);
                }
                refreshNavigation();

                entriesByPath.remove(currentFolderPathHB);
                currentFolderPathHB = folderNames.get(folderNames.size() - 1);
                SelectionState currentDataStampHB = entriesByPath.get(currentFolderPathHB);
                currentPage = currentDataStampHB.total;
                totalPages = currentDataStampHB.offset;
                // The parent's cached listing is reused only when it was sorted with the current
                // saved order, is non-empty and is not the target of a move. For example, after
                // moving an item into folder B, backing into B reloads it and clears
                // destinationGuid.
                if (currentDataStampHB.limit == savedSortOrder && currentDataStampHB.items != null && currentDataStampHB.items.size() > 0 && !currentFolderPathHB.equalsIgnoreCase(destinationGuid)) {
                    items.clear();
                    items.addAll(currentDataStampHB.items);
                    if(browseAdapter != null) {
                        browseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    if (currentFolderPathHB.equalsIgnoreCase(destinationGuid)) {
                        destinationGuid = "";
                    }
                    // While the search view is open, no reload is started.
                    if(!searchOpen) {
                        loadPage(0, true);
                    }
                }
                updateUploadButton();
                handled = true;
            }
        }
        return handled;
    }


    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return handleBack();

        }
        return handled;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 1, 2 and 11 come from the create, rename and move dialogs. A cancel result
        // or code 12 triggers a reload from offset 0. Code 12 also records the move destination,
        // so handleBack reloads that folder instead of trusting its cache.
        if(requestCode == 1 || requestCode == 2 || requestCode == 11) { // Dialog based requestCode values
            if(resultCode == Activity.RESULT_CANCELED || resultCode == 12) {
                intent.getIntExtra("client_id", 0);
                intent.getStringExtra("parent_folder_path");
                if(resultCode == 12) {
                    destinationGuid = intent.getStringExtra("destination_path_guid");
                }
                loadPage(0, true);
            }
        }
        else if(requestCode == 1332) { // For selecting files for upload
            // The picker returns several files in ClipData when multi-select was used, or a single
            // one in getData. Both are collected into one URI list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK && intent != null) {
                String parentGuidGlobalPending = parentGuids.get(parentGuids.size() - 1);
                List<Uri> itemUris = new ArrayList<>();
                if(intent.getClipData() != null) {
                    ClipData uriList = intent.getClipData();
                    Log.d(LOG_TAG, "number of items - "+uriList.getItemCount());
                    for(int i = 0; i < uriList.getItemCount(); i++) {
                        ClipData.Item item = uriList.getItemAt(i);
                        itemUris.add(item.getUri());
                        Log.d(LOG_TAG, "item- "+i+" is - "+item.getUri().toString());
                    }
                }
                else {
                    if(intent.getData() != null) {
                        Uri item = intent.getData();
                        itemUris.add(item);
                        Log.d(LOG_TAG, "item is - "+item.toString());
                    }
                }
                if(!itemUris.isEmpty()) {
                    // The files are queued into the folder that was current when the result
                    // arrived, using the parent GUID at the top of the stack.
                    new UploadFilesTask(getActivity(), itemUris, parentGuidGlobalPending).execute();
                }
            }
        } else if (requestCode == 1334 && intent != null && intent.getData() != null) {
            Uri item = intent.getData();
            if (item != null) {
                Log.d(LOG_TAG, "item is - " + item.toString());
                DownloadItem downloadItem = CVUtilMethods.toDownloadItem(exportItem, session, clientModel);
                new ExportFileTask(getActivity(), item, downloadItem).execute();
            }
        }
    }

    /**
     * Shows a confirmation dialog with a count breakdown. Only the positive button starts the
     * background DeleteItemsTask, with permanent deciding between trash and permanent delete.
     */
    protected void confirmDelete(final BackupItem2 client, final List<BackupItem> selected, final boolean permanent, final List<Integer> positions) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DeleteItemsTask removeTask = new DeleteItemsTask(client, selected, permanent, positions);
                        removeTask.execute();
                        break;
                }
            }
        };
        StringBuffer breakdown = new StringBuffer();
        int fileCount = 0;
        int folderCount = 0;
        for(BackupItem item:selected) {
            if(item.isFile()) {
                fileCount ++;
            }
            else {
                folderCount ++;
            }
        }
        // The breakdown names folders first and files second, singular or plural. For example, two
        // folders and one file give "2" plus the plural folder text, then " , ", then "1" plus the
        // singular file text.
        if(folderCount > 0) {
            if(folderCount == 1) {
                breakdown.append(folderCount+getString(R.string._folder_));
            }
            else {
                breakdown.append(folderCount+getString(R.string._folder_s_));
            }
        }
        if(fileCount > 0) {
            if(folderCount > 0) {
                breakdown.append(" , ");
            }
            if(fileCount == 1) {
                breakdown.append(fileCount+getString(R.string._file_));
            }
            else {
                breakdown.append(fileCount+getString(R.string._file_s_));
            }
        }

        String msg, title;
        if(permanent) {
            msg = getString(R.string.confirm_permanent_delete);
            title = getString(R.string.delete);
        }
        else {
            msg = getString(R.string.confirm_move_to_trash);
            title = getString(R.string.move_to_trash);
        }

        DialogHelper.createDeleteConfirmDialog(getActivity(), title, msg, breakdown.toString(), onClickListener).show();
    }

    /**
     * Adds or removes several favorites after confirmation. Each item is checked against the
     * database first, so existing favorites are not added twice and absent ones are not removed.
     * Afterwards, only the selected rows are redrawn.
     */
    protected void confirmFavoriteChange(final Set<TaskInfo> selected, final boolean remove, final List<Integer> positions) {
        DialogInterface.OnClickListener onClickListener =  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Iterator<TaskInfo> selectedIter = selected.iterator();
                        FavoritesDatabase favoritesDb = new FavoritesDatabase(getActivity());
                        while(selectedIter.hasNext()) {
                            TaskInfo ti = selectedIter.next();
                            if(remove && CVUtilMethods.existsInDatabase(getActivity(), ti.getItemCount(), ti.getTitle(), ti.getNote())) {
                                favoritesDb.removeFavorite(ti);
                            }
                            else if(!remove && !CVUtilMethods.existsInDatabase(getActivity(), ti.getItemCount(), ti.getTitle(), ti.getNote())) {
                                favoritesDb.addFavorite(ti);
                            }
                        }
                        browseAdapter.notifyItemsChanged(positions);
                        break;
                }
            }
        };
        String title = getString(R.string.add_to_favorites);
        String msg = getString(R.string.favorite_multiple_files);
        if(remove) {
            title = getString(R.string.remove_from_favorites);
            msg = getString(R.string.unfavorite_multiple_files);
        }
        DialogHelper.createDeleteConfirmDialog(getActivity(), title, msg, selected.size()+getString(R.string._item_s_), onClickListener).show();
    }

    /**
     * Subclasses load items starting at offset. The base class passes reset true to start over
     * from 0 and false only from the scroll listener to append the next page.
     */
    public abstract void loadPage(int offset, boolean reset);

    public abstract void showVersions(BackupItem item);

    /**
     * Restores the given trashed items; both the single restore action and the action-mode restore
     * end here.
     */
    public abstract void restoreItems(List<BackupItem> selectedItems);

    public abstract int getLayoutId();

    /**
     * Called on first view creation and after popToLevel and handleBack reset state, before the
     * cached or fresh listing is applied.
     */
    public abstract void reloadItems();

    public abstract void refreshItems();

    public abstract void showFilterDialog();

    /**
     * The menu resource that ActionModeCallback inflates for multi-selection.
     */
    public abstract int getActionMenuId();

    /**
     * Turns picked content URIs into local file paths in the background, with a blocking progress
     * dialog, then queues one upload per path and starts the upload service.
     */
    public class UploadFilesTask extends AsyncTask<Void, Void, List<String>> {

        ProgressDialog progressDialog;
        Activity activity;
        List<Uri> uris;
        String parentGuid;
        public UploadFilesTask(Activity activity, List<Uri> itemUris, String parentGuidGlobalPending) {
            this.activity = activity;
            this.uris = itemUris;
            this.parentGuid = parentGuidGlobalPending;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, getString(R.string.preparing_files_to_upload), "");
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            // Path resolution may copy content, so it runs off the main thread.
            return FileUtils.resolveUriPaths(activity, uris);
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            super.onPostExecute(paths);
            progressDialog.cancel();
            UploadDatabaseHandler db = new UploadDatabaseHandler(activity);
            for(String path:paths) {
                Log.d(LOG_TAG, " file copied to - "+path);
                // Built at result time from the fragment's current top folder, so the upload lands
                // where the user is now browsing.
                UploadTask uploadTask = CVUtilMethods.createUploadTaskFromItem(session, clientModel, path, folderPaths.get(folderPaths.size() - 1), false, 0, parentGuid);
                UploadTask duplicateUploadTask = db.getUploadModelByPathAndUploadPath(session.getLabel(), uploadTask.getProgress(), uploadTask.getFileName(), uploadTask.getErrorMessage(), session.getCategory());
                // The same duplicate rule as the upload-here button: progress 0 on the lookup
                // result means insert, otherwise reset the existing record to READY_TO_UPLOAD.
                if(duplicateUploadTask.getProgress() == 0) {
                    db.insertUpload(uploadTask);
                }
                else {
                    uploadTask.setErrorCode(0);
                    uploadTask.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
                    db.updateUpload(uploadTask);
                }
                // The service start is sent once per path inside the loop.
                Intent startUploadService = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
                startUploadService.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
                if(NotificationHelper.isOreoOrLater()) {
                    getAppContext().startForegroundService(startUploadService);
                }
                else {
                    getAppContext().startService(startUploadService);
                }
            }
        }
    }

    /**
     * Deletes or trashes the given items on a background thread, then reports the outcome in a
     * snackbar and removes the affected rows on success.
     */
    public class DeleteItemsTask extends AsyncTask<Void, Void, PathCrumb> {

        private List<BackupItem> items;
        private BackupItem2 client;
        private boolean permanent;
        private List<Integer> positions;

        public DeleteItemsTask(BackupItem2 client, List<BackupItem> selectedItems, boolean permanent, List<Integer> positions) {
            this.items = selectedItems;
            this.client = client;
            this.permanent = permanent;
            this.positions = positions;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PathCrumb doInBackground(Void... voids) {
            EdgeDriveClient clientHelper = new EdgeDriveClient(getActivity());
            // permanent sends a DELETE trash operation, which removes items from trash. Otherwise
            // deleteFiles moves them to trash.
            PathCrumb deleteResponse = permanent ? clientHelper.trashOperation(ActionType.DELETE, client, items) : clientHelper.deleteFiles(client, items);
            return deleteResponse;
        }

        @Override
        protected void onPostExecute(PathCrumb deleteResponse) {
            super.onPostExecute(deleteResponse);
            // A non-empty label on the response is treated as an error message. Only an empty or
            // null label removes the rows at the stored positions.
            if(deleteResponse.getLabel() != null && deleteResponse.getLabel().length() > 0) {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.delete_failed_toast);
            }
            else {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.delete_successful_toast);
                browseAdapter.removeItems(positions);
            }
        }
    }


    /**
     * Drives the contextual bar for multi-selection. It looks up the subclass menu's items, keeps
     * download visibility current and runs each bulk action before finishing the mode.
     */
    class ActionModeCallback implements ActionMode.Callback {

        MenuItem unfavoriteItem;
        MenuItem downloadItem;
        MenuItem deleteItem;
        MenuItem moveItem;
        MenuItem tagsItem;
        MenuItem trashDeleteItem;
        MenuItem trashRestoreItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(getActionMenuId(), menu);
            unfavoriteItem = menu.findItem(R.id.menu_browse_unfavorite);
            downloadItem = menu.findItem(R.id.menu_browse_download);
            deleteItem = menu.findItem(R.id.menu_browse_delete);
            moveItem = menu.findItem(R.id.menu_browse_move);
            tagsItem = menu.findItem(R.id.menu_tags);
            if(unfavoriteItem != null) {
                // Whatever its resource name, this entry is retitled to add to favorites, and its
                // action calls confirmFavoriteChange with remove set to false.
                unfavoriteItem.setTitle(getString(R.string.add_to_favorites));
            }
            trashDeleteItem = menu.findItem(R.id.menu_trash_delete);
            trashRestoreItem = menu.findItem(R.id.menu_trash_restore);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Download visibility is recalculated from the adapter, except in trash and
            // transaction search, where the entry is left as inflated.
            if(!inTrash && !transactionSearch) {
                downloadItem.setVisible(browseAdapter.isDownloadOptionVisible());
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean handled = false;
            final ArrayList<BackupItem> selected = browseAdapter.getSelectedItems();
            // navigateUp is called on the host before every action. Each handled action also
            // finishes the mode, which clears the selection through onDestroyActionMode.
            browseListener.navigateUp();
            switch (item.getItemId()) {
                case R.id.menu_browse_delete:
                    confirmDelete(clientModel, selected, false, browseAdapter.getSelectedPositions());
                    mode.finish();
                    handled = true;
                    break;

                case R.id.menu_browse_download:
                    new DownloadFilesTask(getActivity(), selected, clientModel, false, false).execute();
                    mode.finish();
                    handled = true;
                    break;

                case R.id.menu_browse_move:
                    BackupItem currentSelection = selected.get(0);
                    DialogFragment moveDialog = MoveSelectionDialog.newInstance(clientModel, folderPaths.get(folderPaths.size() - 1), selected, null);
                    moveDialog.setTargetFragment(BrowseItemBaseFragment.this, 11);
                    moveDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
                    mode.finish();
                    handled = true;
                    break;

                case R.id.menu_browse_unfavorite:
                    Set<TaskInfo> checkedModels = new HashSet<TaskInfo>();
                    for(BackupItem item1:selected) {
                        // Each selected item's client record is looked up by session count,
                        // category and item sequence, so the stored favorite carries that client's
                        // name.
                        BackupItem2 clientItem = clientStore.getClient(session.getCount(), session.getCategory(), item1.getSequence());
                        TaskInfo ti = CVUtilMethods.toStoredEntity(item1, session, clientItem.getName());
                        checkedModels.add(ti);
                    }
                    confirmFavoriteChange(checkedModels, false, browseAdapter.getSelectedPositions());
                    mode.finish();
                    handled = true;
                    break;

                case R.id.menu_tags:
                    browseListener.showItems(selected, 0, items.size(), null);
                    mode.finish();
                    handled = true;
                    break;

                case R.id.menu_trash_delete:
                    confirmDelete(clientModel, selected, true, browseAdapter.getSelectedPositions());
                    mode.finish();
                    handled = true;
                    break;

                case R.id.menu_trash_restore:
                    restoreItems(selected);
                    mode.finish();
                    handled = true;
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionModeToDestroy) {
            // Leaving action mode clears row selection in the adapter. Resetting the field lets
            // onItemClick2 go back to opening items and lets the next long press start a new mode.
            browseAdapter.exitSelectionMode();
            actionMode = null;
        }
    }
}
