/*
 * Shows the items under one client model as a pinch-resizable grid, loaded in pages of 100 by a
 * background BrowseLoadTask that calls EdgeDriveClient.browse. Folder navigation is tracked in the
 * parallel lists pathIds, pathLabels and pathNames, whose last entry is the current folder.
 * browseCache maps each folder id to a SelectionState holding its loaded items, totals and sort
 * ordinal, so back navigation can restore a folder without a new request. Search text and facet
 * filters feed the same browse call, and their results go to searchCache instead of browseCache.
 * Long-press starts a contextual action mode whose callback runs favorites, download, delete and
 * move on the selected items.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.ActionType;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.KeyValue;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.MediaFragmentActivity;
import com.telnerex.mobile.edge.activity.PreviewActivity;
import com.telnerex.mobile.edge.activity.task.DownloadFilesTask;
import com.telnerex.mobile.edge.activity.task.ExportFileTask;
import com.telnerex.mobile.edge.adapter.BrowseGridAdapter;
import com.telnerex.mobile.edge.adapter.FileBrowseAdapter;
import com.telnerex.mobile.edge.model.MediaItem;
import com.telnerex.mobile.edge.model.SelectionState;
import com.telnerex.mobile.edge.model.SourceType;
import com.telnerex.mobile.edge.recycler.LoadMoreScrollListener;
import com.telnerex.mobile.edge.recycler.SpacingItemDecoration;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.TipUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common browse functionality.
 * <P>
 * Handles browsing, filtering, and paging.
 *
 */
public class BrowseFragment2 extends SlidingMenuFragment implements FileBrowseAdapter.RowListener {


    /**
     * Log tag for the paging and preview messages below.
     */
    private static final String TAG = BrowseFragment2.class.getSimpleName();
    /**
     * Starting value only; setupRecyclerView replaces it with the screen-width unit count, and
     * pinch gestures later move it between 2 and that count.
     */
    int columnCount = 4;


    /**
     * True if tablet (or phablet) layout
     */
    boolean twoPane;

    /**
     * One callback instance is reused for every action mode started by a long-press.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    int pageSizeDefault;
    /** The model of storage tree node to browse */
    BackupItem2 clientModel;
    @SuppressWarnings("unused")
	String initEdgeBrowsePath;
    String initBrowsePath;
    /**
     * Passed to BrowseLoadTask as its loadingFirstPage flag, so while true a load browses
     * versionParent and copies results into versionItems. handleBrowsePage also skips all caching
     * while it is set, and handleBack clears it.
     */
    boolean inSelectionMode = false;
    /**
     * The single outstanding load. loadPage cancels it before starting another, and onBrowseLoaded
     * ignores cancelled tasks, so a late result from an old request does not overwrite the list.
     */
    AsyncTask loadTask;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    TextView noItemsText;
    ProgressBar progressBar;
    MenuItem searchMenuItem;
    MenuItem searchByTagsMenuItem;
    MenuItem filterMenuItem;
    MenuItem sortMenuItem;
    SearchView searchView;
    Context context;
    EditText searchEditText;
    RelativeLayout handBothPanel;
    CoordinatorLayout coordinatorLayout;
    /**
     * Reset to -1 on navigation and search reset; a non-first-page load sets it to the result's
     * totalCount.
     */
    int currentPageKey = -1;
    /**
     * Both stay -1 until a result arrives. A complete result sets totalItems from pageIndex and
     * totalPages from totalCount, and onLoadMore compares totalPages against the listener's page
     * number.
     */
    int totalItems = -1;
    int totalPages = -1;
    boolean canDelete, canPreview, canDownload;
    boolean isLandscape;
    @SuppressWarnings("unused")
	boolean isTablet;
    /**
     * Ordinals into FileSortOrder.values(), with -1 meaning none. savedSortOrder is stamped into
     * each cached SelectionState.limit, so handleBack can tell whether a cached folder was loaded
     * with the current order.
     */
    int savedSortOrder = -1, pendingSortOrder = -1;
    /**
     * Filled from browseItems after a load run with loadingFirstPage set, and cleared when
     * handleBack leaves selection mode.
     */
    List<BackupItem> versionItems;
    BackupItem versionParent;
    FavoritesDatabase favoritesDb;
    ClientDatabase clientDb;
    /**
     * When true, closing the search view and popping back to an uncached folder do not start a new
     * load.
     */
    boolean searchActive = false;
    /**
     * Folder taps are ignored while inFavorites is set. inTrash makes a submitted search sort by
     * TRANSACTIONID. The download action is shown only when neither flag is set.
     */
    boolean inFavorites;
    boolean inTrash;
    boolean showVersions;
    FileSortOrder sortOrder = FileSortOrder.NONE;
    /**
     * searchText comes from the search box and searchQuery from facet filters. BrowseLoadTask
     * sends them joined as one string, so either can be empty.
     */
    String searchText = "";
    String searchQuery = "";
    /** Text for search filter panel */
    String searchLabel = "";
    /**
     * Grouping is turned on in onCreate, so a count of 1250 is shown as "1,250" in locales that
     * use comma grouping.
     */
    NumberFormat numberFormat = NumberFormat.getInstance();
    /** Values for filters. KEY is filterType (e.g. mediatype), VALUE is selected option */
    List<String> filterKeys = new ArrayList<>();
    /**
     * Kept index-aligned with filterKeys: entry i of each list forms one filter pair, and both
     * lists go to browse unchanged.
     */
    List<String> filterValues  = new ArrayList<>();
    /**
     * Stack of folder ids; the last entry keys browseCache. initPathStacks seeds the root, so the
     * stack is never empty while the fragment is in use.
     */
    List<String> pathIds = new ArrayList<>();
    /**
     * Pushed and popped only while trackPathHistory is true. Its last entry is handed to the move
     * dialog as the current location.
     */
    List<String> pathNames = new ArrayList<>();
    List<String> pathLabels = new ArrayList<>();
    /**
     * Per-folder page cache. createCacheEntry replaces an entry and appendToCache extends it, and
     * popping a folder in handleBack deletes its entry.
     */
    Map<String, SelectionState> browseCache = new HashMap<>();
    /**
     * Search results keyed by the search text or the facet query; an entry is removed when its
     * search is abandoned.
     */
    Map<String, List<BackupItem> > searchCache = new HashMap<>();
    String emptyFilter = "";
    /**
     * Sent as the file-type filter argument on every browse request, for both the version load and
     * normal folder loads.
     */
    String fileTypeFilter = "File Type:Image|File Type:Video";
    /**
     * A folder whose name or id matches this is never restored from cache on back, and the value
     * is cleared once that folder is opened or reached again.
     */
    String lastTagFilter = "";
    /**
     * The list handed to BrowseGridAdapter. The code changes it in place and then calls
     * notifyDataSetChanged to redraw the grid.
     */
    ArrayList<BackupItem> browseItems;
    /**
     * The file name joins the session label and category, so each user/category pair keeps its own
     * sort order.
     */
    SharedPreferences preferences = null;
    /**
     * Built from clientModel.getRemaining(); bits 5, 6 and 40 set canDelete, canPreview and
     * canDownload in onCreate.
     */
    FlagSet userPermissions;
    ViewOptions session;
    /**
     * Created in onViewCreated, and given facetCache each time it is opened.
     */
    FacetFilterDialogFragment facetsDialog;
    SourceType sourceType;

    /**
     * A value of -1 makes a submitted search show the no-network message instead of loading.
     */
    int networkState;

    BrowseGridAdapter adapter;
    LoadMoreScrollListener scrollListener;

    /**
     * Set true in onCreate. It controls whether pathNames is pushed and popped together with
     * pathIds.
     */
    boolean trackPathHistory;
    /**
     * Item converted for export in onActivityResult; it is deselected after each load.
     */
    BackupItem selectedItem;
    BackupItem previousSelectedItem;
    /**
     * Non-null only while the contextual action mode is open; while it is open, item taps toggle
     * selection instead of opening items.
     */
    private ActionMode actionMode8;
    private ScaleGestureDetector scaleDetector;

    /**
     * Facet options from the latest result's itemsByKey, passed to the facets dialog when it is
     * shown.
     */
    public Map<String, List<KeyValue>> facetCache;

    public BrowseFragment2() {
    }


    /**
     * The bundle must carry INIT_CLIENT_MODEL and the other keys that onCreate reads, because
     * onCreate uses the client model without a null check.
     */
    public static BrowseFragment2 newInstance(Bundle arguments) {
        BrowseFragment2 fragment = new BrowseFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is fetched first because both the preferences file name and later browse
        // calls read its label and category.
        session = CurrentUserCache.getCurrentUser();
        setHasOptionsMenu(true);
        context = getActivity();
        clientDb = new ClientDatabase(getActivity());
        favoritesDb = new FavoritesDatabase(getActivity());
        this.trackPathHistory = true;

        numberFormat.setGroupingUsed(true);

        // The permission flags a few lines below read clientModel.getRemaining(), so this argument
        // is required.
        clientModel = (BackupItem2) getArguments().get("INIT_CLIENT_MODEL");
        twoPane = getArguments().getBoolean("is_two_pane");
        initBrowsePath = getArguments().getString("INIT_BROWSE_PATH");
        initEdgeBrowsePath = getArguments().getString("INIT_EDGE_BROWSE_PATH");

        browseItems = new ArrayList<>();
        searchQuery = "";
        // Removing a list from itself empties it, leaving no filters from an earlier instance
        // state.
        filterKeys.removeAll(filterKeys);
        filterValues.removeAll(filterValues);
        sourceType = SourceType.FILE_SYSTEM;
        userPermissions = new FlagSet(clientModel.getRemaining());
        canDelete = userPermissions.isBit5Set();
        canPreview = userPermissions.isBit6Set();

        canDownload = userPermissions.isBit40Set();
        pageSizeDefault = TipUtils.getCsVersion(context);
        isLandscape = AppPrefs.isDefaultAllowed(context);
        isTablet = AppPrefs.isCommentsAvailable(context);
        // For example, label "u1" and category "c" give the file "edge_preferencesu1c".
        preferences  = getActivity().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);

        savedSortOrder = preferences.getInt("sort_order", -1);
        // The stored value is an ordinal: 2 picks the third FileSortOrder constant. -1 keeps the
        // NONE default.
        if (savedSortOrder != -1) {
            sortOrder = FileSortOrder.values()[savedSortOrder];
        }
        // Must run before any load, because caching and back handling read the last pathIds entry.
        initPathStacks();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    public int getLayoutId() {
        return R.layout.fragment_browse_recycler_view;
    }


    /**
     * Passes inSelectionMode as the task's loadingFirstPage and reload as showProgress. The params
     * are an empty item id and the page number as a string: loadPage(0, true) sends ("", "0") and
     * shows the progress bar.
     */
    public void loadPage(int pageNum, boolean reload) {
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new BrowseLoadTask(inSelectionMode, reload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", Integer.toString(pageNum));

    }


    /**
     * Seeds the root folder: id is a single backslash, label "Images", empty name. With
     * trackPathHistory on, the three lists stay the same length after this.
     */
    public void initPathStacks() {
        pathIds.add("\\");
        pathLabels.add("Images");
        pathNames.add("");
    }


    /**
     * Empty hook, called at the end of handleBack after search state is cleared.
     */
    public void onFacetsApplied() {
    }


    /**
     * Loads page 0 without the progress bar, since the swipe-refresh spinner already shows
     * activity.
     */
    public void reload() {
        loadPage(0, false);
    }


    /**
     * Must be called after onViewCreated, which creates facetsDialog, because show runs outside
     * the null check. Cached facets are pushed in so the dialog reflects the last result rather
     * than its defaults.
     */
    public void showFacets() {
        if (facetsDialog != null) {
            facetsDialog.setLoadDefaults(false);
            if (facetCache != null) {
                facetsDialog.populateFacets(facetCache);
            }
        }
        facetsDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.facets));

    }
    /**
     * Menu inflated by ActionModeCallback.onCreateActionMode for the multi-select bar.
     */
    public int getMenuResId() {
        return R.menu.edge_browse_multi_select_menu;
    }


    /**
     * Initialize views for Browse page.
     */
    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        // Binds views, builds the grid, prepares the facets dialog and starts the first load. The
        // first load comes last because its results need the adapter and views set up here.
        super.onViewCreated(view, savedInstanceState);

        searchPanel            = (RelativeLayout) view.findViewById(R.id.searchResultDisplayNamePanel);
        searchDisplayText      = (TextView) view.findViewById(R.id.searchDisplayText);
        swipeRefresh           = (SwipeRefreshLayout)view.findViewById(R.id.rv_swipe_container);
        recyclerView           = (RecyclerView)view.findViewById(R.id.rvItems);
        progressBar            = (ProgressBar)view.findViewById(R.id.progressBar);
        noItemsText            = (TextView)view.findViewById(R.id.noItemsTextView);
        handBothPanel          = (RelativeLayout)view.findViewById(R.id.hand_both);

        // The same color four times keeps the refresh spinner a single color through its cycle.
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary);


        setupRecyclerView();

        // The dialog is created here instead of in onCreate, so showFacets works only after the
        // view exists. It reports back through this fragment and closes on each selection.
        facetsDialog = new FacetFilterDialogFragment();
        facetsDialog.setCallback(this);
        facetsDialog.setDismissOnSelect(true);
        facetsDialog.loadDefaultFacets(sourceType);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // First page with the progress bar visible.
        loadPage(0, true);

    }

    public void setupRecyclerView() {

        columnCount = ShareUtils.getScreenWidthUnits(getActivity());
        // Both calls return the same value; maxColumns fixes the upper bound for pinch resizing at
        // setup time.
        final int maxColumns = ShareUtils.getScreenWidthUnits(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        SpacingItemDecoration spacing  = new SpacingItemDecoration(2);
        recyclerView.addItemDecoration(spacing);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        adapter = new BrowseGridAdapter(getActivity(), browseItems, twoPane, this);
        recyclerView.setAdapter(adapter);
        // Requests more only while totalPages exceeds the listener's page count. The next start is
        // totalItemsCount + 1: with 100 items shown, page 1 and totalPages 3, it calls
        // loadPage(101, false), and 101 reaches browse as the numeric argument.
        scrollListener = new LoadMoreScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.d(TAG, "The total items count is - " + totalItemsCount + " and the page number is - " + page);
                Log.d(TAG, "The total items pages is - " + totalPages);
                if (totalPages > page) {
                    loadPage(totalItemsCount + 1, false);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Pinch to change the number of grid columns
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            // Ignores gestures under a 150 px span or 150 ms. A pinch that shrinks the span by
            // more than 1 px adds a column, up to maxColumns. A spread shrinks to no fewer than 2
            // columns. For example, span 300 after 310 gives -10, so a grid of 3 with maximum 5
            // becomes 4.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (detector.getCurrentSpan() > 150 && detector.getTimeDelta() > 150) {
                    if (detector.getCurrentSpan() - detector.getPreviousSpan() < -1) {
                        if(columnCount < maxColumns){
                        
                            columnCount++;
	                        // The span count is fixed when a GridLayoutManager is built, so each
	                        // change installs a new manager and redraws all items.
	                        GridLayoutManager currLayoutManager = new GridLayoutManager(getActivity(), columnCount);
	                        recyclerView.setLayoutManager(currLayoutManager);
                        
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    } else if (detector.getCurrentSpan() - detector.getPreviousSpan() > 1 ) {
                        if(columnCount > 2){
                            columnCount--;
	                        GridLayoutManager currLayoutManager = new GridLayoutManager(getActivity(), columnCount);
	                        recyclerView.setLayoutManager(currLayoutManager);
	                        adapter.notifyDataSetChanged();
	                        return true;
                        }
                    }
                }
                // Returning false makes ScaleGestureDetector keep accumulating movement, so small
                // steps add up until one passes the thresholds.
                return false;
            }
        });


        // The detector sees every touch, and returning false lets the RecyclerView still scroll
        // and handle taps.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scaleDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a MediaFragmentActivity. This layout anchors the snackbars shown after
        // a delete.
        coordinatorLayout  = ((MediaFragmentActivity)getActivity()).getCoordinatorLayout();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_main, menu);
        // The item fields are filled here because onPrepareOptionsMenu uses them without null
        // checks, except for filterMenuItem.
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchByTagsMenuItem = menu.findItem(R.id.menu_search_by_tags);
        filterMenuItem = menu.findItem(R.id.menu_filter);
        sortMenuItem = menu.findItem(R.id.menu_sort);
        setupSearchExpandListener();
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

    }


    void setupSearchExpandListener() {
       // On expand, the view takes focus and the keyboard is forced open. On collapse, it is
       // hidden again. Both return true so the action view actually changes state.
       MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            // Called when the search action view collapses
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;  // Return true to collapse action view
            }


            // Called when the search action view expands
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                item.getActionView().requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                return true;  // Return true to expand action view
            }
        });

    }

    /**
     * Depth-first search for the first EditText inside the SearchView, stored in searchEditText.
     * The break stops only the loop at the level where the EditText is a direct child; outer
     * levels keep scanning their remaining children.
     */
    void findSearchEditText(ViewGroup container) {
        for (int i = 0, count = container.getChildCount(); i < count; ++i) {
            View child = container.getChildAt(i);
            if (child instanceof EditText) {
                searchEditText = (EditText) container.getChildAt(i);
                break; //found it, defined globally
            } else if (child instanceof ViewGroup) { // search in layout again
                findSearchEditText((ViewGroup) child);
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Listeners are attached on every menu preparation, so a new one replaces the previous
        // one.
        if(filterMenuItem != null){
            filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFacets();
                    return false;
                }
            });
        }

        // Sorting and tag search are hidden in this fragment; text search and facet filters stay
        // available.
        sortMenuItem.setVisible(false);

        searchByTagsMenuItem.setVisible(false);
        searchMenuItem.setVisible(true);
        filterMenuItem.setVisible(true);


        searchByTagsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Opens search with "tag:" pre-filled so the user types only the tag.
                searchMenuItem.expandActionView();
                searchView.setQuery("tag:", false);
                return true;
            }
        });

        // Restores the last submitted text when the menu is rebuilt, for example after
        // invalidateOptionsMenu.
        if(searchText != null && searchText.length() > 0) {
            searchView.setQuery(searchText, false);
        }
        findSearchEditText(searchView);
        // The text color is set on the inner EditText, which is why findSearchEditText runs first.
        searchEditText.setTextColor(Color.WHITE);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Restores the current folder's cached items without a request. The cache entry
                // for the top id must exist, since its items are read directly. With no cached
                // items, it shows progress and reloads page 0 unless searchActive is set.
                // Returning false lets SearchView run its default close.
                String id = pathIds.get(pathIds.size() - 1);
                SelectionState state = browseCache.get(id);
                if (state.items != null && state.items.size() > 0) {
                    browseItems.clear();
                    browseItems.addAll(state.items);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    progressBar.setVisibility(View.GONE);

                } else {
                    if ((progressBar != null && !searchActive) || (searchText != null && searchText.length() > 0)) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    noItemsText.setVisibility(View.GONE);
                    if (!searchActive) {
                        loadPage(0, true);
                    }
                }
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The trimmed text is what later keys searchCache and builds the result-count
                // label.
                searchText = query.trim();
                searchPanel.setVisibility(View.VISIBLE);
                searchDisplayText.setText(getText(R.string.searching_for_) + query);
                searchMenuItem.collapseActionView();
                if(networkState == -1) {
                    noItemsText.setText(R.string.no_network_available);
                    noItemsText.setVisibility(View.VISIBLE);
                } else {
                    // Search drops any saved sort: trash results sort by TRANSACTIONID, everything
                    // else by NONE, and savedSortOrder becomes -1 so cached folders loaded with an
                    // older order are not reused.
                    if (inTrash) {
                        sortOrder = FileSortOrder.TRANSACTIONID;
                    } else {
                        sortOrder = FileSortOrder.NONE;
                    }

                    savedSortOrder = -1;
                    progressBar.setVisibility(View.VISIBLE);
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(
                                    Activity.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);

                    noItemsText.setVisibility(View.GONE);

                    // Page 0 with progress, and searchText is now part of the browse query string.
                    loadPage(0, true);

                }

                // Returning true stops SearchView from running its default submit action.
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false means nothing is filtered while the user types; only submit
                // starts a search.
                return false;
            }
        });

        // With a submitted search the keyboard stays hidden. With an active but empty search it is
        // shown on the found EditText.
        if(searchText != null && searchText.trim().length() > 0) {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        }
        else if(searchActive) {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            imm.showSoftInput( searchEditText, 0);
        }
    }


    /**
     * Bound in onViewCreated; the panel and text show the current search, filter or version label.
     */
    RelativeLayout searchPanel;
    TextView searchDisplayText;
    /**
     * A file item in the list has been clicked.
     * - If it's a folder, load the folder.
     * - If it's a file, preview the file.
     */
    @Override
    public void onItemClick2(int position) {
        // While the action mode is open, taps only change the selection.
        if (actionMode8 != null) {
            toggleSelection(position);
        } else {
            BackupItem file = adapter.getItem(position);
            if (searchMenuItem != null) {
                searchMenuItem.collapseActionView();
            }
            ///check if it is folder or file
            if (file.isFolder() || file.isDeleted()) {// If it is folder then load the folder
                // In favorites, folder taps do nothing.
                if (!inFavorites) {
                    previousSelectedItem = file;

                    if (file.name.equalsIgnoreCase(lastTagFilter)) {
                        lastTagFilter = "";
                    }
                    // Pushes the folder: its name becomes the id that keys browseCache, its path
                    // becomes the label, and its owner goes to pathNames only when history is
                    // tracked.
                    if (trackPathHistory) {
                        pathNames.add(file.getOwner());
                    }
                    pathIds.add(file.getName());
                    pathLabels.add(file.getPath());
                    // Clears selection, list and search state before loading, so the new folder
                    // starts from page 0 with no search text or filter query mixed in.
                    adapter.clearSelection();
                    browseItems.clear();
                    adapter.notifyDataSetChanged();

                    searchCache.remove(searchText);
                    searchText = "";
                    searchQuery = "";
                    currentPageKey = -1;
                    loadPage(0, true);
                    searchPanel.setVisibility(View.GONE);
                    searchDisplayText.setText("");
                    if (facetsDialog != null) {
                        facetsDialog.loadDefaultFacets(sourceType);
                    }
                }
            } else { /// When it is file then preview that file

                // Without the preview permission, only a toast is shown.
                if (canPreview) {
                    DownloadDatabase downloadDb = new DownloadDatabase(getActivity());
                    DownloadItem downloadItem = downloadDb.getDownloadModel(session.getLabel(), file.getSequence(), file.getName(), file.isShared(), file.getItemType());
                    // Hands the tapped position, list size, the item's sequence and timestamp,
                    // plus the whole list, to SelectionStore's static fields for later screens to
                    // read.
                    SelectionStore.totalCount = position;
                    SelectionStore.uploadCount = browseItems.size();
                    SelectionStore.failedCount = file.getSequence();
                    SelectionStore.currentFolder = file.getTimestamp();
                    List<BackupItem> selectedFileData = browseItems;
                    SelectionStore.setSelectedFiles(selectedFileData);
                    // Open the local copy if it has already been downloaded

                    if (!inSelectionMode && downloadItem != null && downloadItem.getChecksum() != null && downloadItem.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE && downloadItem.getRetryCount() == file.getItemType() && downloadItem.getEndTime() == file.bytes) {
                        long timestamp = file.bytes;
                        if (downloadItem.getEndTime() == timestamp) {
                            ShareUtils.openFile(getActivity(), downloadItem.getChecksum(), downloadItem.getLocalPath(), true, false);
                        }
                    } else {
                        Log.d(TAG, "Launch Media Preview Activity");
                        Intent intent = new Intent(getActivity(), PreviewActivity.class);
                        // The whole list and the tapped index go to PreviewActivity, so it can
                        // page through neighboring items.
                        intent.putParcelableArrayListExtra("browse_models_list", browseItems);
                        intent.putExtra("total_number_of_items", browseItems.size());
                        intent.putExtra("current_item_number", position);

                        BrowseFragment2.this.getActivity().startActivity(intent);
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.preview_download_permission_not_available, Toast.LENGTH_SHORT).show();
                }

                // The tapped file is marked selected whether or not preview was permitted.
                adapter.setSelected(position);
            }
        }
    }

    void toggleSelection(int position) {
        // When the count drops to 0, finishing the mode triggers onDestroyActionMode, which exits
        // selection and nulls actionMode8. Otherwise the title shows the count, for example "3"
        // plus the selected suffix, and invalidate re-runs onPrepareActionMode.
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if (count == 0) {
            actionMode8.finish();
        } else {
            actionMode8.setTitle(String.valueOf(count) + getString(R.string._selected));
            actionMode8.invalidate();
        }
    }

    /**
     * Build the file type filter query value for the given filter type.
     */
    public String buildFileTypeQuery(ArrayList<String> fileTypes, String filterType) {
        // Only the filter type is used, for example "Image" gives "File Type:Image"; the list
        // argument does not affect the result.
        return "File Type:" + filterType;
    }

    public void applySearchFilters(List<MediaItem> selectedItems) {

        // Rebuilds filter state from scratch, so each application replaces the previous filters
        // instead of adding to them.
        searchQuery = "";
        filterKeys.removeAll(filterKeys);
        filterValues.removeAll(filterValues);
        // A pending sort ordinal, if set, takes over; otherwise results come in NONE order.
        if (pendingSortOrder == -1) {
            sortOrder = FileSortOrder.NONE;
        } else {
            sortOrder = FileSortOrder.values()[pendingSortOrder];
        }
        // The host must be a PasscodeLockActivity; its sliding menu is closed to show the results.
        PasscodeLockActivity activity = (PasscodeLockActivity)getActivity();
        activity.getSlidingMenu().showContent();

        Iterator<MediaItem> iter = selectedItems.iterator();
        StringBuilder combinedLabel = new StringBuilder();
        searchLabel = "";
        ArrayList<String> combinedFiles = new ArrayList<>();
        while(iter.hasNext()) {
            MediaItem item = iter.next();

            // Each item contributes through the first non-null of files, url, description or icon
            // name. A files item sets the query to its category and puts its key at the front of
            // the label. Every other kind turns an empty query into "*", appends " [key]" and adds
            // a type/value filter pair.
            if(item.getFiles() != null) {
                combinedFiles.addAll(item.getFiles());
                // Overwritten on each files item, so the last category seen is the one queried.
                searchQuery = buildFileTypeQuery(combinedFiles, item.getCategory());
                combinedLabel.insert(0, item.getKey() + " ");
            } else if(item.getUrl() != null) {
                if(searchQuery != null && searchQuery.trim().length() == 0) {
                    searchQuery = "*";
                }
                combinedLabel.append(" [").append(item.getKey()).append("]");
                filterKeys.add(item.getType());
                filterValues.add(item.getUrl());
            } else if(item.getDescription() != null) {
                if(searchQuery != null && searchQuery.trim().length() == 0) {
                    searchQuery = "*";
                }
                combinedLabel.append(" [").append(item.getKey()).append("]");
                filterKeys.add(item.getType());
                filterValues.add(item.getDescription());
            } else if(item.getIconName() != null) {
                if(searchQuery != null && searchQuery.trim().length() == 0) {
                    searchQuery = "*";
                }
                combinedLabel.append(" [").append(item.getKey()).append("]");
                filterKeys.add(item.getType());
                filterValues.add(item.getIconName());
            }
        }
        // A non-empty query shows the panel with the built label, for example "Image [Beach]".
        // Both branches clear the grid and show progress before the reload below.
        if(searchQuery != null && searchQuery.trim().length() != 0) {
            searchPanel.setVisibility(View.VISIBLE);
            searchLabel = combinedLabel.toString();
            searchDisplayText.setText(searchLabel);
            browseItems.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);

        } else {
            searchPanel.setVisibility(View.GONE);
            browseItems.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }
        loadPage(0, true);

    }


    /**
     * A file item in the list has been long-clicked.
     */
    @Override
    public boolean onItemLongClick(int position) {
        // Outside selection mode, the first long-press opens the action mode with a cleared
        // selection, and later ones toggle items. The press is consumed in both cases.
        if (!inSelectionMode) {
            if (actionMode8 == null) {
                actionMode8 = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                adapter.clearSelection();
            }
            toggleSelection(position);
            return true;
        }
        return true;
    }


    @Override
    public void onItemMenuClick(int position, View anchorView) {

    }


    /**
     * Returns true when back was consumed here. An active search, filter or selection is cleared
     * and the folder restored. At the root, state is reset and false is returned so the activity
     * handles back. Deeper, one folder is popped.
     */
    public boolean handleBack() {
        boolean handled = false;
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }

        // A running load would otherwise deliver results for the state being abandoned.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        noItemsText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.clearSelection();

        if ((searchText != null && searchText.trim().length() > 0)
                || (searchQuery!= null && searchQuery.trim().length() > 0)
                || inSelectionMode) {
            //Removing cache for previous search
            searchCache.remove(searchText);
            searchText = "";
            searchQuery = "";
            currentPageKey = -1;
            filterKeys.clear();
            filterValues.clear();

            searchPanel.setVisibility(View.GONE);
            searchDisplayText.setText("");

            // Restores the folder's totals and sort from its cache entry: total gives totalItems,
            // offset gives totalPages, and limit gives the sort ordinal.
            String pathId = pathIds.get(pathIds.size() - 1);
            SelectionState state = browseCache.get(pathId);
            if (state != null) {
                totalItems = state.total;
                totalPages = state.offset;
                savedSortOrder = state.limit;
            }
            pendingSortOrder = -1;
            if (savedSortOrder == -1) {
                sortOrder = FileSortOrder.NONE;
            } else {
                sortOrder = FileSortOrder.values()[savedSortOrder];
            }
            // Cached items are shown directly; with none, the folder is reloaded from page 0.
            if (state != null && state.items != null && state.items.size() > 0) {
                browseItems.clear();
                browseItems.addAll(state.items);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                browseItems.clear();
                loadPage(0, true);
            }

            if (facetsDialog != null) {
                facetsDialog.loadDefaultFacets(sourceType);
            }

            if (inSelectionMode) {
                //if coming back from selection mode make it false.
                inSelectionMode = false;
                versionItems.clear();
            }

            // Re-runs onPrepareOptionsMenu so the search view drops the cleared text.
            getActivity().invalidateOptionsMenu();
            onFacetsApplied();
            handled = true;
        } else {
            // At the root, the root cache is dropped so the next visit reloads, and false passes
            // back to the activity.
            if (pathIds.size() == 1) {
                browseCache.remove(pathIds.get(0));
                searchText = "";
                currentPageKey = -1;
                filterKeys.clear();
                filterValues.clear();
                handled = false;
            } else {
                //pop the current stack element and removed that one folder cached information
                String popedId = pathIds.remove(pathIds.size() - 1);
                pathLabels.remove(pathLabels.size() - 1);
                if (trackPathHistory) {
                    pathNames.remove(pathNames.size() - 1);
                }
                browseCache.remove(popedId);


                // The parent's cache entry must exist, because its totals are read without a null
                // check.
                final String newTopId = pathIds.get(pathIds.size() - 1);
                SelectionState state = browseCache.get(newTopId);
                totalItems = state.total;
                totalPages = state.offset;
                //Load cached data if it was loaded with the same sort order and is not the last tag filter
                if (state.limit == savedSortOrder && state.items != null && state.items.size() > 0 && !pathIds.get(pathIds.size() - 1).equalsIgnoreCase(lastTagFilter)) {
                    browseItems.clear();
                    browseItems.addAll(state.items);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Clearing the tag filter here means this folder can be restored from cache on
                    // a later back.
                    if (pathIds.get(pathIds.size() - 1).equalsIgnoreCase(lastTagFilter)) {
                        lastTagFilter = "";
                    }
                    if (!searchActive) {
                        loadPage(0, true);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Only the back key is handled; every other key returns false.
            case KeyEvent.KEYCODE_BACK:
                handled = handleBack();
                break;

        }
        return handled;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1334 that carry a data URI are handled, exporting
        // selectedItem to that URI as a DownloadItem.
        if (requestCode == 1334 && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Log.d(TAG, "item is - " + uri.toString());
                DownloadItem item = CVUtilMethods.toDownloadItem(selectedItem, session, clientModel);
                new ExportFileTask(getActivity(), uri, item).execute();

            }
        }
    }


    protected void confirmDelete(final BackupItem2 clientModel, final List<BackupItem> items, final boolean permanent, final List<Integer> positions) {
        // Only the positive button starts DeleteItemsTask; the negative button just closes the
        // dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        new DeleteItemsTask(clientModel, items, permanent, positions).execute();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        int folderCount =0;
        int filesCount = 0;
        StringBuffer msg = new StringBuffer();
        // Anything that is not a file counts as a folder. For example, 2 folders and 3 files give
        // "2" plus the plural folder text, " , ", then "3" plus the plural file text.
        for(BackupItem item : items) {
            if(item.isFile()) {
                filesCount ++;
            } else {
                folderCount ++;
            }
        }

        if(folderCount > 0) {
            if(folderCount == 1) {
                msg.append(folderCount + getString(R.string._folder_));
            } else {
                msg.append(folderCount + getString(R.string._folder_s_));
            }
        }
        if(filesCount > 0) {
            if(folderCount > 0) {
                msg.append(" , ");
            }
            if(filesCount == 1) {
                msg.append(filesCount + getString(R.string._file_));
            } else {
                msg.append(filesCount + getString(R.string._file_s_));
            }
        }

        String postiveButtonText = getString(R.string.move_to_trash);


        String message;
        // A permanent delete changes both the message and the button label from move-to-trash to
        // delete.
        if (permanent) {
            message = getString(R.string.confirm_permanent_delete);
            postiveButtonText = getString(R.string.delete);
        } else {
            message = getString(R.string.confirm_move_to_trash);
        }
        DialogHelper.createDeleteConfirmDialog(getActivity(), postiveButtonText, message, msg.toString(), dialogClickListener).show();
    }


    /**
     * Display the confirmation dialog for Add or Remove favorites
     *
     * @param favorites The items to add to or remove from favorites
     * @param remove True if these items should be removed from favorites
     */
    protected void confirmFavoriteChange(final Set<TaskInfo> favorites, final boolean remove, final List<Integer> positions) {

        // Removes only entries already stored and adds only missing ones, so repeating an action
        // changes nothing. The listed positions are refreshed afterwards.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Iterator<TaskInfo> iter = favorites.iterator();
                        FavoritesDatabase favDB = new FavoritesDatabase(getActivity());
                        while(iter.hasNext()) {
                            TaskInfo info = iter.next();
                            if (remove && CVUtilMethods.existsInDatabase(getActivity(), info.getItemCount(), info.getTitle(), info.getNote())) {
                                favDB.removeFavorite(info);
                            } else if (!remove && !CVUtilMethods.existsInDatabase(getActivity(), info.getItemCount(), info.getTitle(), info.getNote())) {
                                favDB.addFavorite(info);
                            }
                        }
                        adapter.notifyChanged(positions);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        String title = getString(R.string.add_to_favorites);

        String message = getString(R.string.favorite_multiple_files);

        // The title and message pair switches for removal; the detail line is the count, for
        // example "4" plus the items suffix.
        if (remove) {
            title = getString(R.string.remove_from_favorites);
            message = getString(R.string.unfavorite_multiple_files);
        }

        DialogHelper.createDeleteConfirmDialog(getActivity(), title, message, favorites.size() + getString(R.string._item_s_), dialogClickListener).show();

    }



    /**
     * Runs the delete request off the main thread and reports back through a snackbar. It needs
     * coordinatorLayout from onActivityCreated and the adapter to be set.
     */
    public class DeleteItemsTask extends AsyncTask<Void, Void, PathCrumb> {

        private List<BackupItem> items;
        private boolean permanent;
        private BackupItem2 clientModel;
        private List<Integer> positions;

        public DeleteItemsTask(BackupItem2 clientModel, List<BackupItem> items, boolean permanent, List<Integer> positions) {
            this.items = items;
            this.clientModel = clientModel;
            this.permanent = permanent;
            this.positions = positions;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * A permanent delete calls trashOperation with DELETE. The other path, which the dialog
         * labels move to trash, calls deleteFiles.
         */
        @Override protected PathCrumb doInBackground(Void... voids) {
            EdgeDriveClient client = new EdgeDriveClient(getActivity());
            if(permanent) {
                return client.trashOperation(ActionType.DELETE, clientModel, items);
            } else {
                return client.deleteFiles(clientModel, items);
            }

        }


        @Override protected void onPostExecute(PathCrumb crumb) {
            onDeleteResult(crumb);
        }


        /**
         * A non-empty label in the returned crumb means failure. Otherwise the deleted positions
         * are removed from the adapter. The crumb itself must be non-null.
         */
        protected void onDeleteResult(PathCrumb crumb) {
            super.onPostExecute(crumb);
            if(crumb.getLabel() != null && crumb.getLabel().length() > 0) {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.delete_failed_toast);
            } else {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.delete_successful_toast);
                adapter.removeItems(positions);
            }
        }
    }

    /**
     * Loads one batch of up to 100 items in the background and merges it into the grid on the main
     * thread.
     */
    public class BrowseLoadTask extends AsyncTask<String, Void, ResultSet> {


        EdgeDriveClient doRequest;
        /**
         * finished and started are passed straight into browse along with the task itself.
         * showFolders keeps its default false for normal folder loads.
         */
        private boolean finished;
        private boolean started;
        private boolean loadingFirstPage;
        private boolean showProgress;
        private boolean showFolders;


        /**
         * loadPage passes inSelectionMode as loadingFirstPage and its reload argument as
         * showProgress.
         */
        public BrowseLoadTask(boolean loadingFirstPage, boolean showProgress) {
            this.loadingFirstPage = loadingFirstPage;
            this.showProgress = showProgress;
        }


        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) progressBar.setVisibility(View.VISIBLE);
        }


        /**
         * Both branches request 100 items from the offset in params[1]. The first-page branch
         * browses versionParent with NONE order and folders shown. The other uses the item id in
         * params[0] and the current sortOrder. With no client model outside the first-page case,
         * null is returned.
         */
        protected ResultSet doInBackground(String... params) {
            this.started = true;
            this.finished = false;
            ResultSet searchSet = null;

            if (loadingFirstPage == true) {
                doRequest = new EdgeDriveClient(getActivity().getApplicationContext(),null);
                ResultSet  searchSet2 = doRequest.browse(clientModel, true, searchText + searchQuery, fileTypeFilter, session.getLabel(),
                        showVersions, versionParent.getName(), Integer.parseInt(params[1]),
                        100, this, true,
                        "fileSystem", filterKeys, filterValues, finished, started, FileSortOrder.NONE, loadingFirstPage, false, totalItems, trackPathHistory,
                        false, true, 0, "");
                searchSet = searchSet2;
            } else if (clientModel != null){
                String itemId = params[0];
                doRequest = new EdgeDriveClient(getActivity().getApplicationContext(),null);
                ResultSet  searchSet2 = doRequest.browse(clientModel, true, searchText + searchQuery, fileTypeFilter, session.getLabel(),
                        showVersions, itemId, Integer.parseInt(params[1]),
                        100, this, this.showFolders, "fileSystem", filterKeys, filterValues, finished, started, sortOrder, loadingFirstPage, false, totalItems, trackPathHistory, false, true, 0, "");
                searchSet = searchSet2;
                // Recorded from the background thread as soon as the response arrives.
                currentPageKey = searchSet.totalCount;
            }
            return searchSet;
        }


        @Override protected void onPostExecute(ResultSet result) {
            onBrowseLoaded(result);
        }


        protected void onBrowseLoaded(ResultSet result) {
            // Cancelled tasks change nothing, so a superseded load cannot overwrite newer results.
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);
                // This runs before the null check below and reads result.complete, so it expects a
                // non-null result.
                handleBrowsePage(result);

                // The empty message appears for a missing result or item list, or for a complete
                // result with zero items. A partial empty page keeps the grid visible.
                if (result == null ||  result.items == null || (result != null && result.items != null && result.items.size() == 0 && result.complete == true) ) {
                    recyclerView.setVisibility(View.GONE);
                    if ((searchText != null) && (searchText.trim().length() > 0)) {
                        noItemsText.setVisibility(View.VISIBLE);
                        noItemsText.setText(R.string.no_data_found_);
                    } else {
                        noItemsText.setVisibility(View.VISIBLE);
                        noItemsText.setText(R.string.no_data_found_);
                    }

                } else {
                    noItemsText.setVisibility(View.GONE);
                    if (browseItems != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
                //clear any previous selection
                if(selectedItem != null) {
                    selectedItem.setSelected(false);
                }

                if(result != null && result.itemsByKey != null) {
                    // Keeps the facets from the latest result for the next showFacets call.
                    facetCache = result.itemsByKey;

                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if(swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // After a version load, the items are kept in versionItems and the panel shows
                // "Versions of" with the parent's path, and the menu is rebuilt.
                if (this.loadingFirstPage == true) {
                    versionItems.addAll(browseItems);
                    searchPanel.setVisibility(View.VISIBLE);
                    searchDisplayText.setVisibility(View.VISIBLE);
                    searchDisplayText.setText(getString(R.string.versions_of) + " " + versionParent.getPath());
                    getActivity().invalidateOptionsMenu();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Stops the pull-to-refresh spinner when a load is cancelled, since onPostExecute will
            // not run for it.
            if(swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }

    }

    /**
     * A complete result starts over: the list is cleared and the totals reset. For example,
     * pageIndex 250 and totalCount 3 give totalItems 250 and totalPages 3. Outside selection mode,
     * folder browsing goes to browseCache and searches go to searchCache. The batch is then
     * appended to the grid.
     */
    private void handleBrowsePage(ResultSet target) {
        if (target.complete == true) {
            browseItems.clear();
            totalPages = target.totalCount;
            totalItems = target.pageIndex;
        }
        if((browseItems != null) && (target.items != null)) {

            if (!inSelectionMode) {
                if (!(searchText != null && (searchText.trim().length() != 0 || (searchQuery != null && searchQuery.trim().length() != 0)))) {
                    if (target.complete == true) {
                        // A new folder cache entry is made only on a complete result; later pages
                        // extend it through appendToCache.
                        createCacheEntry(target);
                    }
                    appendToCache(target);
                } else {
                    if (searchText != null && searchText.trim().length() > 0) {
                        // put replaces the previous list for this text, so the entry holds only
                        // the most recent page. The label uses grouping, for example "1,250" plus
                        // the results suffix and the text.
                        searchCache.put(searchText, target.items);
                        totalItems = target.pageIndex;
                        searchDisplayText.setText(numberFormat.format(totalItems) + getString(R.string._results_found_for_) + searchText);
                    }

                    if (searchQuery != null && searchQuery.trim().length() > 0) {
                        searchCache.put(searchQuery, target.items);
                    }
                }
            }
            browseItems.addAll(target.items);
        }
    }


    /**
     * Requires a cache entry for the current folder, created by an earlier complete result. The
     * entry is stamped with the current sort ordinal so handleBack can check it.
     */
    private void appendToCache(ResultSet target) {
        final String pathId = pathIds.get(pathIds.size() - 1);
        SelectionState state = browseCache.get(pathId);
        state.limit = savedSortOrder;
        state.items.addAll(target.items);
    }

    /**
     * Replaces any earlier entry for the current folder and mirrors the totals into the fragment
     * fields, so cache and screen agree.
     */
    private void createCacheEntry(ResultSet target) {
        final String pathId = pathIds.get(pathIds.size() - 1);
        SelectionState state = new SelectionState();
        state.limit = savedSortOrder;
        state.total = target.pageIndex;
        totalItems = target.pageIndex;
        state.offset = target.totalCount;
        totalPages = target.totalCount;
        browseCache.put(pathId, state);
    }


    /**
     * Builds the multi-select bar and runs the chosen action on the adapter's current selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        MenuItem unfavoriteItem;
        MenuItem downloadItem;
        MenuItem deleteItem;
        MenuItem moveItem;
        MenuItem tagsItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(getMenuResId(), menu);


                unfavoriteItem = menu.findItem(R.id.menu_browse_unfavorite);
                downloadItem = menu.findItem(R.id.menu_browse_download);
                deleteItem = menu.findItem(R.id.menu_browse_delete);
                moveItem = menu.findItem(R.id.menu_browse_move);
                tagsItem = menu.findItem(R.id.menu_tags);


            // The favorite item is retitled to add, matching the remove=false call made when it is
            // tapped.
            if(unfavoriteItem != null) {
                unfavoriteItem.setTitle(getString(R.string.add_to_favorites));
            }
            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Download appears only outside favorites and trash; move and tag actions are hidden
            // here.
            if(!inFavorites && !inTrash)
                downloadItem.setVisible(true);

            moveItem.setVisible(false);
            tagsItem.setVisible(false);

            return false;
        }

        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean consumed = false;
            // The selection is read before mode.finish, because finishing triggers
            // onDestroyActionMode, which makes the adapter leave selection mode.
            ArrayList<BackupItem> SelectedItems = adapter.getSelectedItems();
            switch (item.getItemId()) {
                case R.id.menu_browse_unfavorite:
                    Set<TaskInfo> FavoriteItems = new HashSet<>();
                    for(BackupItem item1 : SelectedItems) {
                        // Looks up each item's owning client by its sequence, so the stored
                        // favorite carries that client's name.
                        BackupItem2 favoriteClient = clientDb.getClient(session.getCount(), session.getCategory(), item1.getSequence());
                        TaskInfo favoriteInfo = CVUtilMethods.toStoredEntity(item1, session, favoriteClient.getName());
                        FavoriteItems.add(favoriteInfo);
                    }

                    confirmFavoriteChange(FavoriteItems, false, adapter.getSelectedPositions());
                    mode.finish();
                    consumed = true;
                    break;
                case R.id.menu_browse_download:
                    DownloadFilesTask startDownloadsTask = new DownloadFilesTask(getActivity(), SelectedItems, clientModel, false, false);
                    startDownloadsTask.execute();
                    mode.finish();
                    consumed = true;
                    break;
                case R.id.menu_browse_delete:
                    confirmDelete(clientModel, SelectedItems, false, adapter.getSelectedPositions());
                    mode.finish();
                    consumed = true;
                    break;
                case R.id.menu_browse_move:
                    BackupItem currentItem = SelectedItems.get(0);
                    // Uses the current folder's pathNames entry as the source location, with this
                    // fragment as the target under request code 11.
                    DialogFragment moveSelectionDialog = MoveSelectionDialog.newInstance(clientModel, pathNames.get(pathNames.size() - 1), SelectedItems, null);
                    moveSelectionDialog.setTargetFragment(BrowseFragment2.this, 11);
                    moveSelectionDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
                    mode.finish();
                    consumed = true;
                    break;

                // The tag action only closes the mode.
                case R.id.menu_tags:
                    mode.finish();
                    consumed = true;
                    break;
            }
            return consumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ends adapter selection and nulls actionMode8, so taps open items again and the next
            // long-press starts a new mode.
            adapter.exitSelectionMode();
            actionMode8 = null;
        }
    }

}
