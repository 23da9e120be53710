/*
 * Shows a client's recent files as a paged list, with search, facet filters, sorting, per-row
 * actions, a multi-select action mode and a view of one item's versions. Every load goes through
 * SearchTask. Its background step calls EdgeDriveClient.browse for one page of up to 100 entries,
 * starting at a given offset. onPageLoaded then merges that page into the shared items list, which
 * the adapter displays, and into caches that let the plain listing be restored without a network
 * call. Scrolling to the end of the list requests the next offset, and pendingPages and
 * pendingVersionPages stop the same offset from being requested twice. Each new load cancels the
 * current loadTask before replacing it. onCreate must run before onCreateView, because the adapter
 * reads the permission flags and the client model set in onCreate.
 */
package com.telnerex.mobile.edge.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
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
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.model.ActionType;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.base.util.ItemComparator;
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
import com.telnerex.mobile.edge.adapter.BrowseListAdapter;
import com.telnerex.mobile.edge.model.SourceType;
import com.telnerex.mobile.edge.event.RefreshBrowseEvent;
import com.telnerex.mobile.edge.receiver.WifiReceiver;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment acts as the list's scroll listener for paging, as the adapter's row-menu listener
 * for per-item actions and as the sort dialog's listener; the hosting activity supplies navigation
 * and preview through the BrowseCallbacks set in onAttach.
 */
public class BrowseFragment3 extends SlidingMenuFragment implements AbsListView.OnScrollListener, BrowseListAdapter.ItemMenuListener, SortDialogFragment.SortListener {
	private static final String	TAG	= BrowseFragment3.class.getSimpleName();

	/**
	 * Read from the arguments in onCreate; its getRemaining value seeds the permission flags, and
	 * it is passed to every browse, delete, move and rename call.
	 */
	private BackupItem2 clientModel;
	private boolean twoPane;
	private boolean edgeDrive;
	/**
	 * The current login session; its label keys the per-session preferences file, download lookups
	 * and every browse call.
	 */
	private ViewOptions client;
	private FavoritesDatabase favoritesDb;
	/**
	 * This same list instance is handed to the adapter in onCreateView, so it must be changed in
	 * place (clear/addAll) and followed by notifyDataSetChanged; assigning a new list would
	 * disconnect it from what the adapter shows.
	 */
	private List<BackupItem> items;
	private BrowseListAdapter adapter;
	private SourceType sourceType;
	private FacetFilterDialogFragment facetsDialog;
	private boolean scrollIdle;
	/**
	 * Created by showVersions and filled by onPageLoaded in versions mode; handleBack clears it
	 * only when leaving that mode, which is the only time it is known to be non-null.
	 */
	private List<BackupItem> versionItems;
    /**
     * The item whose versions are listed; loadPage passes its name as the browse path in versions
     * mode, and onPageLoaded uses its path in the header text.
     */
    private BackupItem versionedItem;
    /**
     * The row currently highlighted; the export flow also relies on it to know which item to write
     * once the document picker returns.
     */
    private BackupItem selectedItem;
    /**
     * Bit flags built from the client model; bit 5 gates downloading, bit 6 editing and bit 40
     * previewing.
     */
    private FlagSet permissions;
    private BroadcastReceiver wifiReceiver;
    /**
     * Set by the connectivity receiver: 1 on Wi-Fi, 0 on mobile data and -1 when disconnected; it
     * starts at 0, and a search is refused only while it is -1.
     */
    private int connectionState;
    private boolean canPreview, canEdit, canDownload;
    EventBus eventBus;

	/**
	 * Passed straight through to every browse call made by SearchTask.
	 */
	public boolean forceRefresh;
    /**
     * The single in-flight SearchTask. The swipe refresh and reload call cancel on it without a
     * null check, so they depend on onViewCreated having started the first task.
     */
    public AsyncTask loadTask;

	private CoordinatorLayout coordinator;
	private ListView list;
	private SwipeRefreshLayout swipeRefresh;
	private FloatingActionButton fab;
    private RelativeLayout noBrowsePanel;
    private TextView noBrowseText;
    private RelativeLayout searchResultPanel;
    private TextView searchDisplayText;
	private RelativeLayout initLoadPanel;
	private RelativeLayout loadPanel;
	private RelativeLayout handPanel;
	private RelativeLayout browseRoot;
	private MenuItem searchItem, filterItem, sortItem;
    private SearchView searchView;
	private EditText searchEdit;
    private ThumbnailLoader thumbnailLoader;
    private int thumbnailSize;
    /**
     * True while the versions view is showing: showVersions sets it and handleBack clears it. It
     * selects SearchTask's versions mode and hides the search, filter and sort menu items.
     */
    private boolean recentsOnly = false;
    /**
     * Set during a swipe refresh or an unreset reload so that onPreExecute does not cover the list
     * with the initial loading panel; onPageLoaded clears it.
     */
    private boolean refreshing = false;

	/**
	 * Appended after the filename filter in each browse call; onCreate and handleBack reset it to
	 * empty, and a non-blank value counts as an active search.
	 */
	private String searchQueryExtra = "";
	/**
	 * Parallel lists of facet keys and values sent with each browse call; handleBack clears both
	 * together.
	 */
	private List<String> filterKeys = new ArrayList<String>();
	private List<String> filterValues = new ArrayList<String>();

	/**
	 * Breadcrumb stack whose last entry is the current location; loads read pathIds.get(size - 1),
	 * so the list must never be empty once the view exists.
	 */
	private List<String> pathNames = new ArrayList<String>();
	private List<String> pathIds = new ArrayList<String>();
	private List<String> pathLabels = new ArrayList<String>();
	/**
	 * Most loads reset both flags to false, and loadPage overrides its own copies anyway, so they
	 * do not change what browse receives.
	 */
	private boolean useNameOnly = false;
	private boolean showFiles = false;

	/**
	 * Only the key "recents" is used: it accumulates every page of the plain listing so that
	 * closing a search or pressing back can restore it without reloading.
	 */
	private Map<String, List<BackupItem>> recentsCache = new HashMap<String, List<BackupItem>>();
	/**
	 * Results keyed by the search text or by the extra query that produced them; handleBack drops
	 * the current query's entry.
	 */
	private Map<String, List<BackupItem>> searchCache = new HashMap<String, List<BackupItem>>();
	/**
	 * For each path id, the start offsets already requested by scroll paging; repeated onScroll
	 * callbacks at the list end therefore fire one request per offset until a refresh, a back
	 * press or a new search clears it.
	 */
	private Map<String, Set<Integer>> pendingPages = new HashMap<String, Set<Integer>>();
	/**
	 * The same guard as pendingPages, used by the scroll branch taken once totalCount is known;
	 * sorting clears it too.
	 */
	private Map<String, Set<Integer>> pendingVersionPages = new HashMap<String, Set<Integer>>();
	/**
	 * Under "recents", the page index and the total count reported by the last plain-listing page;
	 * handleBack restores resultCount from the first, and onScroll reads the second.
	 */
	private Map<String, Integer> recentsTotal = new HashMap<String, Integer>();
	private Map<String, Integer> recentsLast = new HashMap<String, Integer>();
    private HashSet<BackupItem> selectedItems = new HashSet<BackupItem>();
	private NumberFormat numberFormat = NumberFormat.getInstance();

	private String searchText = "";
    /**
     * Stays -1 until a page is loaded outside versions mode; onScroll and applySort choose their
     * branches on it.
     */
    private int totalCount = -1;
	/**
	 * Taken from each result's pageIndex and sent back to the next browse call.
	 */
	private int resultCount = -1;
	private int pageCount = -1;

	/**
	 * -1 means no sort has been chosen; the value is handed to the sort dialog so that it can
	 * preselect the current choice.
	 */
	private int sortOrder = -1;
	private FileSortOrder sortField = FileSortOrder.NONE;

	// No-op callbacks used until the hosting activity attaches
	private BrowseItemListFragment.BrowseCallbacks listener = new BrowseItemListFragment.BrowseCallbacks() {
		@Override
		public void showItems(ArrayList<BackupItem> itemArray, int index, int total, ShareRequest options) {
		}

		@Override
		public void prepareBrowse() {
		}

		@Override
		public void openItemPreview(BackupItem item, int position, int total, boolean first, boolean versions,
				boolean edgeDrive, boolean downloadAllowed) {
		}

		@Override
		public void refreshActions() {
		}

		@Override
		public void navigateUp() {
		}

		@Override
		public void getLink(BackupItem item, BackupItem2 clientModel) {
		}

		@Override
		public void setSelectedUserProfile() {
		}

		@Override
		public void shareItem(BackupItem item, BackupItem2 clientModel) {
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication)getActivity().getApplication()).getAppComponent().inject(this);
        setHasOptionsMenu(true);
		favoritesDb = new FavoritesDatabase(getActivity());
		client = LoginHandler.getCurrentSession(getActivity());
		// Thumbnail cache options under the name "browse_thumbnails", with a quarter of the memory
		// budget; they take effect when attached to the loader below.
		ThumbnailCaches.CacheOptions opts = new ThumbnailCaches.CacheOptions(getActivity(), "browse_thumbnails");
		opts.setMemCacheSizePercent(0.25f);
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.edge_drive_image_thumbnail_size);
        thumbnailLoader = new ThumbnailLoader(getActivity(), thumbnailSize);
        thumbnailLoader.setLoadingImage(R.drawable.file_extension_jpg);
        thumbnailLoader.setSession(client);
        thumbnailLoader.addImageCache(getActivity().getSupportFragmentManager(), opts);
		// With grouping on, result counts such as 12345 are formatted with the locale's group
		// separator, for example "12,345".
		numberFormat.setGroupingUsed(true);
		// Turns connectivity broadcasts into the three connectionState values read when a search
		// is submitted.
		wifiReceiver = new WifiReceiver() {
            @Override
            protected void onWifiConnected(Context context) {
                connectionState = 1;
            }

            @Override
            protected void onMobileConnected(Context context) {
                connectionState = 0;
            }

            @Override
            protected void onDisconnected(Context context) {
                connectionState = -1;
            }
        };

        // Registered on the activity; onDestroy unregisters it the same way, so the two calls must
        // stay paired.
        getActivity().registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        clientModel = (BackupItem2) this.getArguments().get("INIT_CLIENT_MODEL");
		twoPane = this.getArguments().getBoolean("is_two_pane");
		edgeDrive = this.getArguments().getBoolean("is_edge_drive", false);
		items = new ArrayList<BackupItem>();
		searchQueryExtra = "";
		// Removing a list's own elements empties it; together with the reset on the line before,
		// each fragment instance starts with no query and no filters.
		filterKeys.removeAll(filterKeys);
		filterValues.removeAll(filterValues);
		sourceType = SourceType.FILE_SYSTEM;
        permissions = new FlagSet(clientModel.getRemaining());
        canEdit = permissions.isBit6Set();
        canDownload = permissions.isBit5Set();
        canPreview = permissions.isBit40Set();
	}


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_list_fragment, container, false);
        browseRoot = (RelativeLayout) view.findViewById(R.id.browseRoot);
        handPanel = (RelativeLayout) view.findViewById(R.id.hand_both);
        noBrowsePanel = (RelativeLayout) view.findViewById(R.id.noBrowseText);
        noBrowsePanel.setVisibility(View.GONE);
        noBrowseText = (TextView) view.findViewById(R.id.noBrowseFirstLine);
        list = (ListView) view.findViewById(R.id.browseList);
        // The adapter shares the items list and gets the preview flag and the download bit, so
        // changing either flag later does not reach rows that were already built.
        adapter = new BrowseListAdapter(getActivity(), items, this, clientModel, thumbnailLoader, true, twoPane, true, false, canPreview, permissions.isBit5Set());
        list.setAdapter(adapter);
        // A long press starts the contextual action mode handled by the multi-choice listener
        // below, instead of single selection.
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.browse_swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.accentColor, R.color.accentColor,  R.color.accentColor,  R.color.accentColor);
        initLoadPanel = (RelativeLayout) view.findViewById(R.id.loadIndicatorInit);
        loadPanel = (RelativeLayout) view.findViewById(R.id.loadIndicatorPanel);
        loadPanel.setVisibility(View.GONE);
        searchResultPanel = (RelativeLayout) view.findViewById(R.id.searchResultDisplayNamePanel);
        searchDisplayText = (TextView) view.findViewById(R.id.searchDisplayText);
        // Preferences are kept per session label, so the gesture hint is counted separately for
        // each login.
        final SharedPreferences prefs = getActivity().getSharedPreferences("edge_preferences" + client.getLabel(), 0);
        // The gesture hint is shown for the first two visits only
        int usageCount = prefs.getInt("gesture_touch_browse_fragment", 0);

        // The counter is incremented each time the hint is shown, so it goes 0 to 1 to 2 and the
        // third inflation hides the panel directly.
        if (usageCount < 2) {
            handPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    handPanel.setVisibility(View.GONE);
                    // Returning false lets the touch reach the views beneath after the hint is
                    // hidden.
                    return false;
                }
            });
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("gesture_touch_browse_fragment", ++usageCount).commit();
        } else {
            handPanel.setVisibility(View.GONE);
        }

        // Seeds the root breadcrumb with an empty id; a recreated view appends another identical
        // entry, and only the last one is read.
        pathIds.add("");
        pathLabels.add(getString(R.string.recent_files));
        pathNames.add("");
        // The default sort for browsing; submitting a search resets to it.
        sortField = FileSortOrder.TRANSACTIONID;
        // The facet dialog reports back to this fragment and starts with the default facets for
        // the file-system source; later pages replace them through populateFacets.
        facetsDialog = new FacetFilterDialogFragment();
        facetsDialog.setCallback(this);
        facetsDialog.setLoadDefaults(true);
        facetsDialog.loadDefaultFacets(sourceType);

        // Handles the contextual action mode. selectedCount counts only folders among the checked
        // rows, which decides whether the download action is offered.
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            MenuItem unfavoriteItem, downloadItem, deleteItem, moveItem, tagsItem;
            String pendingTitle;
            int selectedCount=0;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu needs no change after
                // onCreateActionMode.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Leaving the mode collapses every checked row, empties the shared selection and
                // tells the host to navigate up; mode.finish in the handlers below ends up here.
                for (BackupItem b : selectedItems){
                    b.setExpanded(false);
                }
                selectedItems.removeAll(selectedItems);
                pendingTitle = null;
                adapter.notifyDataSetChanged();
                listener.navigateUp();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                selectedCount = 0;
                // The host is prepared first, and the single-row highlight is dropped because
                // checked rows are marked by their expanded state instead.
                listener.prepareBrowse();
                if (selectedItem != null) selectedItem.setSelected(false);
                mode.getMenuInflater().inflate(R.menu.edge_browse_multi_select_menu, menu);
                unfavoriteItem = menu.findItem(R.id.menu_browse_unfavorite);
                // The unfavorite action is always hidden in this listing.
                unfavoriteItem.setVisible(false);
                downloadItem = menu.findItem(R.id.menu_browse_download);
                deleteItem = menu.findItem(R.id.menu_browse_delete);
                moveItem = menu.findItem(R.id.menu_browse_move);
                tagsItem = menu.findItem(R.id.menu_tags);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled=false;
                ArrayList<BackupItem> itemsToDownload;
                DialogFragment moveDialog;

                // The selection is copied because mode.finish clears selectedItems through
                // onDestroyActionMode, which would otherwise empty the list handed to the
                // download, delete or move calls.
                ArrayList<BackupItem> selectedFiles = new ArrayList<BackupItem>(selectedItems);

                switch (item.getItemId()) {

                    case R.id.menu_browse_download:
                        itemsToDownload = selectedFiles;
                        new DownloadFilesTask(getActivity(), itemsToDownload, clientModel, false, false).execute();
                        mode.finish();
                        handled =true;
                        break;
                    case R.id.menu_browse_delete:
                        confirmDelete(clientModel, selectedFiles, false);
                        mode.finish();
                        handled =true;
                        break;
                    case R.id.menu_browse_move:
                        // The first selected item's timestamp is passed as the folder argument for
                        // the whole group.
                        BackupItem firstItem = selectedFiles.get(0);
                        moveDialog = MoveSelectionDialog.newInstance(clientModel, firstItem.timestamp, selectedFiles, null);
                        // Request code 11 leads onActivityResult to reload the listing when the
                        // dialog reports back.
                        moveDialog.setTargetFragment(BrowseFragment3.this, 11);
                        moveDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
                        mode.finish();
                        handled =true;
                        break;
                    case R.id.menu_tags:
                        // The tags action passes the whole selection to the host and leaves the
                        // mode open, so the checked rows stay selected.
                        listener.showItems(selectedFiles, 0, items.size(), null);
                        handled =true;
                        break;
                    default:
                        break;
                }
                return handled;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Example: checking two files and one folder gives selectedCount 1 and hides
                // download; unchecking the folder brings it back to 0, and download shows again if
                // bit 5 is set.
                final BackupItem b = items.get(position);
                if(checked) {
                    selectedItems.add(items.get(position));
                    if(!b.isFile()){
                        selectedCount++;
                    }
                }
                else {
                    selectedItems.remove(items.get(position));
                    if(!b.isFile()){
                        selectedCount--;
                    }
                }
                items.get(position).setExpanded(checked);
                adapter.notifyDataSetChanged();
                if(selectedItems.size()>0){
                    // The title becomes the count followed by the "selected" string, for example 3
                    // plus that text.
                    mode.setTitle(selectedItems.size()+getString(R.string._selected));
                }

                // Download is hidden whenever a folder is checked or the download permission bit
                // is missing.
                if (selectedCount > 0 || !permissions.isBit5Set()) {
                    downloadItem.setVisible(false);
                } else {
                    downloadItem.setVisible(true);

                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                if (searchItem != null) {
                    searchItem.collapseActionView();
                }

                final BackupItem b = items.get(position);
                if (canDownload) {
                    DownloadDatabase downloadDb = new DownloadDatabase(getActivity());
                    // The record found here decides below whether the local copy is opened. It
                    // must be complete and have a checksum, and its stored retry count and end
                    // time must equal the item's type and byte size; in the versions view the
                    // preview is always used instead.
                    DownloadItem item = downloadDb.getDownloadModel(client.getLabel(), b.getSequence(), b.getName(), b.isShared(), b.getItemType());

                    // Stores the tapped position, the list size, the item's sequence and its
                    // timestamp in SelectionStore's static fields, together with the whole list,
                    // so the same context is reachable from there.
                    SelectionStore.totalCount = position;
                    SelectionStore.uploadCount = items.size();
                    SelectionStore.failedCount = b.getSequence();
                    SelectionStore.currentFolder = b.getTimestamp();

                    SelectionStore.setSelectedFiles(items);

                    // open the already downloaded copy when it matches this item
                    if (!recentsOnly && item != null && item.getChecksum() != null
                            && item.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE && ((item.getRetryCount() == b.getItemType()) && (item.getEndTime() == b.getBytes()))) {
                        listener.prepareBrowse();
                        ShareUtils.openFile(getActivity(), item.getChecksum(), item.getLocalPath(), true, false);

                    } else {
                        // recentsOnly is passed as the versions flag, so a row tapped in the
                        // versions view opens as a version preview.
                        listener.openItemPreview(b, position, items.size(), false, recentsOnly, edgeDrive, permissions.isBit5Set());
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.preview_download_permission_not_available, Toast.LENGTH_SHORT).show();
                }

                // The highlight moves even when the permission toast was shown.
                if(selectedItem != null && selectedItem != b) selectedItem.setSelected(false);
            selectedItem = b;
            selectedItem.setSelected(true);
            adapter.notifyDataSetChanged();
        }
        });

        // A pull-to-refresh keeps the swipe spinner, sets refreshing so the full-screen panel
        // stays hidden, and drops both page guards. It then reloads from offset 0: the version
        // list in versions mode, otherwise the current path with paging reset.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                refreshing = true;
                noBrowsePanel.setVisibility(View.GONE);
                loadTask.cancel(true);
                pendingPages.clear();
                pendingVersionPages.clear();
                if(recentsOnly){
                    loadTask = new SearchTask(showFiles, useNameOnly, true).execute("", Integer.toString(0));
                }
                else{
                    loadTask = new SearchTask(true, showFiles, useNameOnly, false).execute(pathIds.get(pathIds.size()-1), Integer.toString(0));
                }
            }
        });

        list.setOnScrollListener(this);
        // Guarded because onCreateView can run again for the same instance, while onDestroy is
        // where the fragment unregisters.
        if (!eventBus.isRegistered(this)) eventBus.register(this);
        return view;
    }

    /**
     * Delivered on the main thread, so the adapter can be notified directly; the event only
     * redraws rows and loads nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshBrowseAdapter(RefreshBrowseEvent event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts at offset 0 with the empty root path, once the views that
        // onPageLoaded touches exist.
        loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute("", Integer.toString(0));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.recent_files);
        ((AppCompatActivity) getActivity()).getSupportActionBar();
        coordinator = ((LandingPageListActivity) getActivity()).getCoordinatorLayout();
        fab = ((LandingPageListActivity) getActivity()).getFab();
        fab.setVisibility(View.GONE);
    }

    @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		thumbnailLoader.setExitTasksEarly(false);
		try {
			if (selectedItem != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        if (!(activity instanceof BrowseItemListFragment.BrowseCallbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        listener = (BrowseItemListFragment.BrowseCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach the field is null rather than the stub callbacks, so no callback may be
        // reached once the fragment is detached.
        listener = null;
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(wifiReceiver);
		eventBus.unregister(this);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        thumbnailLoader.closeCache();
        if (loadTask != null) loadTask.cancel(true);
    }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.activity_main, menu);

		searchItem = menu.findItem(R.id.menu_search);
		filterItem = menu.findItem(R.id.menu_filter);
		sortItem = menu.findItem(R.id.menu_sort);
		filterItem.setVisible(true);
		searchItem.setVisible(true);

		setupExpandListener();

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	}

	/**
	 * Depth-first search of the search view's children for its text field. A match ends the loop
	 * at that level, but an EditText found later at an outer level overwrites one found deeper;
	 * with no EditText at all, searchEdit keeps its previous value.
	 */
	private void findSearchEdit(ViewGroup parent){
        int count = parent.getChildCount();

		for(int x = 0; x < count; x++){
			if(parent.getChildAt(x) instanceof EditText){
				searchEdit = (EditText) parent.getChildAt(x);
				break;
			}
			else if(parent.getChildAt(x) instanceof ViewGroup){
                findSearchEdit((ViewGroup) parent.getChildAt(x));
			}
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (filterItem != null) {
            filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The facet dialog stays open while filters are picked, instead of closing
                    // after the first choice.
                    if(facetsDialog != null) facetsDialog.setDismissOnSelect(false);
                    facetsDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.facets));
                    return false;
                }
            });
        }
        sortItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sort dialog receives the current order and calls back onSortSelected.
                SortDialogFragment dialog = new SortDialogFragment(getActivity(), sortOrder, BrowseFragment3.this);
                dialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.sort));
                return false;
            }
        });

        if (searchText != null && searchText.length() > 0) {
            searchView.setQuery(searchText, false);
        }

        findSearchEdit(searchView);
        // -1 is the ARGB int for opaque white.
        searchEdit.setTextColor(-1);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search restores the cached plain listing when one exists; otherwise
                // it reloads the current path from offset 0.
                if (recentsCache.get("recents") != null && recentsCache.get("recents").size() > 0) {
                    items.clear();
                    items.addAll(recentsCache.get("recents"));
                    if(adapter != null) adapter.notifyDataSetChanged();
                    initLoadPanel.setVisibility(View.GONE);
                    loadPanel.setVisibility(View.GONE);
                } else {
                    if (initLoadPanel != null || (searchText != null && searchText.length() > 0)) {
                        initLoadPanel.setVisibility(View.VISIBLE);
                    }

                    noBrowsePanel.setVisibility(View.GONE);
                    if (loadTask != null) loadTask.cancel(true);
                    showFiles = false;
                    useNameOnly = false;
                    loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute(pathIds.get(pathIds.size() - 1), Integer.toString(0));
                }
                return false;
            }
        });
        searchView.setOnQueryTextListener (new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchText = query.trim();
                searchResultPanel.setVisibility(View.VISIBLE);
                searchDisplayText.setText(getText(R.string.searching_for_) + query);
                searchItem.collapseActionView();

                if(connectionState == -1) {
                    adapter.clearItems();
                    noBrowseText.setText(R.string.no_network_available);
                    noBrowsePanel.setVisibility(View.VISIBLE);
                }
                else{
                    sortOrder = -1;
                    sortField = FileSortOrder.TRANSACTIONID;
                    adapter.clearItems();
                    initLoadPanel.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
                    noBrowsePanel.setVisibility(View.GONE);
                    pendingPages.clear();
                    pendingVersionPages.clear();
                    if (loadTask != null) loadTask.cancel(true);
                    showFiles = false;
                    useNameOnly = false;
                    loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute(pathIds.get(pathIds.size() - 1), Integer.toString(0));
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(newText != null && searchText != null && searchText.trim().length()==0){
                    adapter.restoreItems();
                }
                return false;
            }
        });

        // Keeps the keyboard down whenever a submitted search is active.
        if (searchText != null && searchText.trim().length() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
        }
        if (searchText != null && searchText.trim().length() > 0 || (searchQueryExtra != null && searchQueryExtra.trim().length() > 0)) {
            sortItem.setVisible(true);
        } else {
            sortItem.setVisible(false);
        }
        // This block runs last, so it decides the final visibility of all three items: the
        // versions view hides search, filter and sort; otherwise all three are shown.
        if (recentsOnly) {
            searchItem.setVisible(false);
            filterItem.setVisible(false);
            sortItem.setVisible(false);
        } else {
            searchItem.setVisible(true);
            filterItem.setVisible(true);
            sortItem.setVisible(true);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 2 and 11 come from the rename and move dialogs; on RESULT_CANCELED (0) or 12 the
		// listing reloads. These dialogs must return a non-null intent, because data is read
		// before any check.
		if (requestCode == 2 || requestCode == 11) {
			if (resultCode == Activity.RESULT_CANCELED || resultCode == 12) {
				int clientId = data.getIntExtra("client_id", 0);
				String parentFolder = data.getStringExtra("parent_folder_path");
				reload(true);
			}
        } else if(requestCode == 1334 && data != null && data.getData() != null) {
            // Code 1334 is the document picker started by the export action; the chosen location
            // and the selectedItem stored before launching are handed to ExportFileTask.
            Uri uri = data.getData();
            if (uri != null) {
                Log.d(TAG, "item is - " + uri.toString());
                DownloadItem downloadItem = CVUtilMethods.toDownloadItem(selectedItem, client, clientModel);
                new ExportFileTask(getActivity(), uri, downloadItem).execute();
            }
        }
    }

	/**
	 * Expanding the search focuses it, forces the keyboard and snapshots the adapter's rows so
	 * that onQueryTextChange can restore them; collapsing only hides the keyboard.
	 */
	private void setupExpandListener() {
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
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

                adapter.saveItems();

                ((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_home));
				return true;
			}
		});
	}

	/**
	 * The API level 19 target covers ACTION_CREATE_DOCUMENT, which the export action uses.
	 */
	@TargetApi(19)
	@Override
	public void onItemMenuClick(final BackupItem item, MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.details:
                listener.prepareBrowse();
                if(selectedItem != null && selectedItem != item) selectedItem.setSelected(false);
                selectedItem = item;
                selectedItem.setSelected(true);
                adapter.notifyDataSetChanged();

                // Only files update SelectionStore here, with position 0, because the row position
                // is not known from the menu.
                if (item.isFile()) {
					SelectionStore.totalCount = 0;
					SelectionStore.uploadCount = items.size();
					SelectionStore.failedCount = item.getSequence();
					SelectionStore.currentFolder = item.getTimestamp();

					SelectionStore.setSelectedFiles(items);
                }

				ArrayList<BackupItem> detailItems = new ArrayList<>();
				detailItems.add(item);
				listener.showItems(detailItems, 0, items.size(), null);
                adapter.notifyDataSetChanged();
				break;
			case R.id.favorite:

				// Whether to add or remove is chosen by comparing the menu item's title with the
				// "add to favorites" string; -1 from addFavorite and 0 from removeFavorite are
				// reported as failures.
				TaskInfo entity = CVUtilMethods.toStoredEntity(item, client, clientModel.getName());
				if (menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.add_to_favorites))) {
					long result = favoritesDb.addFavorite(entity);
					if (result == -1) {
						ShareUtils.showSnackbar(coordinator, R.string.problem_adding_to_favorites);
					} else {
						ShareUtils.showSnackbar(coordinator, R.string.item_added_to_favorites);
					}
				} else {
					long result = favoritesDb.removeFavorite(entity);
					if (result == 0) {
						ShareUtils.showSnackbar(coordinator, R.string.problem_removing_from_favorites);
					} else {
						ShareUtils.showSnackbar(coordinator, R.string.item_removed_from_favorites);
					}
				}
                listener.refreshActions();
				adapter.notifyDataSetChanged();
				break;
			case R.id.getLink:
                if(selectedItem != null && selectedItem != item) selectedItem.setSelected(false);
                selectedItem = item;
                selectedItem.setSelected(true);
                adapter.notifyDataSetChanged();
				listener.getLink(item, clientModel);
				break;
			case R.id.share:
                if(selectedItem != null && selectedItem != item) selectedItem.setSelected(false);
                selectedItem = item;
                selectedItem.setSelected(true);
                adapter.notifyDataSetChanged();
                listener.shareItem(item, clientModel);

				break;
			case R.id.download:
				new DownloadSingleFileTask(getActivity(), item, true, false, true).execute();
				break;
			case R.id.rename:
				// Request code 2 makes onActivityResult reload after the rename dialog reports
				// back; the keyboard is forced open for the name field.
				DialogFragment dialog = CreateFolderDialog.newInstance(item.getTimestamp(), clientModel, edgeDrive, "rename_dialog", item, true);
				dialog.setTargetFragment(this, 2);
				dialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.rename_file_dialog_title));

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				break;
			case R.id.move:
                ArrayList<BackupItem> selectedFiles = new ArrayList<BackupItem>();
                selectedFiles.add(item);
                // A single item goes through the same move dialog and request code 11 as a
                // multi-selection.
                DialogFragment moveDialog = MoveSelectionDialog.newInstance(clientModel, item.timestamp, selectedFiles, null);
                moveDialog.setTargetFragment(BrowseFragment3.this, 11);
                moveDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.move));
				break;
			case R.id.delete:
				List<BackupItem> selected = new ArrayList<BackupItem>();
				selected.add(item);
				confirmDelete(clientModel, selected, false);
				break;
            case R.id.export:
                selectedItem = item;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String mime = CVUtilMethods.getMimeType(item.getPath());
                intent.setType(mime == null || CVUtilMethods.isEmptyText(mime) ? "*/*" : mime);
                intent.putExtra(Intent.EXTRA_TITLE, item.getPath());
                this.startActivityForResult(intent, 1334);
                break;
			case R.id.viewVersions:
				showVersions(item);
				break;
			case R.id.discussion:
				((LandingPageListActivity) getActivity()).openDiscussion(null, item);

				break;
		}
	}

	@Override
	public void onSortSelected(FileSortOrder order, int sortOrder) {
		pendingVersionPages.clear();
		applySort(order, sortOrder);
	}

	private void applySort(FileSortOrder order, int sort) {
		// The chosen sort is stored first so that the reload reads it through sortField. Example:
		// with totalCount at -1 or 1 the rows are sorted locally, with 250 the list is emptied and
		// page one is fetched again.
		sortField = order;
		sortOrder = sort;
		// If there are more results to load - do it on the server
		if (totalCount > 1) {
			items.clear();
			adapter.notifyDataSetChanged();
			initLoadPanel.setVisibility(View.VISIBLE);
			if (loadTask != null) loadTask.cancel(true);
			loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute(pathIds.get(pathIds.size() - 1), Integer.toString(0));
		} else { // locally reorganize
			Collections.sort(items, new ItemComparator(order));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		if (totalCount == -1 && first != 0 && visible != 0 && ((first + visible) == total)) { // load next set
			Set<Integer> pageSet = null;
			// Unboxed without a check, so this branch needs a "recents" entry, which onPageLoaded
			// stores after a plain-listing page.
			int last = recentsLast.get("recents");

			pageSet = pendingPages.get(pathIds.get(pathIds.size() - 1));
			// The && binds tighter than the ||, so last == -1 requests regardless of the pending
			// set. Otherwise, with total 100 and last 3, ceil(100 / 100) = 1 < 3, and offset 101
			// is requested unless it is already pending.
			if (last == -1 || (last > (int) Math.ceil(total / 100f)) && (pageSet == null || !pageSet.contains(total + 1))) {
				if (pageSet == null) pageSet = new HashSet<Integer>();
				pageSet.add(total + 1);
				pendingPages.put(pathIds.get(pathIds.size() - 1), pageSet);
				loadPanel.setVisibility(View.VISIBLE);
				if (loadTask != null) loadTask.cancel(true);
				showFiles = false;
				useNameOnly = false;
				loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute(pathIds.get(pathIds.size() - 1), Integer.toString(total + 1));
			}
		} else {
			int totalResults = totalCount;
			try {
				Set<Integer> pageSet = pendingVersionPages.get(pathIds.get(pathIds.size() - 1));
				// Example: totalCount 250 and 200 rows shown gives 250 > 2, so offset 201 is
				// requested once; any exception in this branch is ignored.
				if ((first + visible) == total && first != 0 && visible != 0 && (totalResults > (int) Math.ceil(total / 100f)) && (pageSet == null || !pageSet.contains(total + 1))) {
					loadPanel.setVisibility(View.VISIBLE);
					if (pageSet == null) pageSet = new HashSet<Integer>();
					pageSet.add(total + 1);
					pendingVersionPages.put(pathIds.get(pathIds.size() - 1), pageSet);
					if (loadTask != null) loadTask.cancel(true);
					showFiles = false;
					useNameOnly = false;
					loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute(pathIds.get(pathIds.size() - 1), Integer.toString(total + 1));
				}

			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {

		if (state == SCROLL_STATE_FLING) {
			if (!LicenseUtils.isLicensed()) thumbnailLoader.setPauseWork(true);
		} else {
			thumbnailLoader.setPauseWork(false);
		}

		if (state == SCROLL_STATE_IDLE) {
			scrollIdle = true;
			adapter.notifyDataSetChanged();
		} else {
			scrollIdle = false;
		}
	}

	@Override
	public boolean handleKeyEvent(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handled = handleBack();
				break;
		}
		return handled;
	}

	/**
	 * Returns true when back was consumed to leave a search, a filter or the versions view. It
	 * then restores the cached plain listing or reloads it from offset 0; false leaves the back
	 * press to the host.
	 */
	public boolean handleBack() {
        pendingPages.clear();
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        noBrowsePanel.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        if(selectedItem != null) selectedItem.setSelected(false);
        listener.navigateUp();
        if (searchText != null && searchText.trim().length() > 0 || (searchQueryExtra != null && searchQueryExtra.trim().length() > 0) || recentsOnly) {
            searchCache.remove(searchText);
            searchText = "";
            searchQueryExtra = "";
            // Resetting totalCount to -1 puts onScroll back on its first branch and makes
            // applySort sort locally.
            totalCount = -1;

            filterKeys.clear();
            filterValues.clear();
            searchResultPanel.setVisibility(View.GONE);
            searchDisplayText.setText("");
            pendingVersionPages.clear();
            // Checked before unboxing, because the cache holds no total until a plain-listing page
            // has loaded.
            if(recentsTotal.get("recents") != null) {
            	resultCount = recentsTotal.get("recents");
            }
            adapter.setVersionsMode(false);
            if(recentsCache.get("recents") != null && recentsCache.get("recents").size() > 0){
                items.clear();
                items.addAll(recentsCache.get("recents"));
                noBrowsePanel.setVisibility(View.GONE);
                if (adapter != null) adapter.notifyDataSetChanged();
                initLoadPanel.setVisibility(View.GONE);
                loadPanel.setVisibility(View.GONE);
            }
            else{
                items.clear();
                initLoadPanel.setVisibility(View.VISIBLE);
                noBrowsePanel.setVisibility(View.GONE);
                if (loadTask != null) loadTask.cancel(true);
                showFiles = false;
                useNameOnly = false;
                loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute(pathIds.get(pathIds.size() - 1), Integer.toString(0));
            }
            // Leaving the versions view is the only case where versionItems is cleared, since
            // showVersions set it.
            if (recentsOnly) {
                recentsOnly = false;
                versionItems.clear();
            }

            getActivity().invalidateOptionsMenu();
            listener.navigateUp();
            return true;
        }

        return false;
    }

	/**
	 * Reloads the current path from offset 0, outside versions mode, with both page guards
	 * cleared; with resetPaging false, refreshing is set so the full-screen panel stays hidden.
	 * Delete success and the rename and move results call it with true.
	 */
	public void reload(boolean resetPaging) {
        if(!resetPaging){
    		refreshing = true;
    	}
		noBrowsePanel.setVisibility(View.GONE);
		loadTask.cancel(true);
		pendingVersionPages.clear();
		pendingPages.clear();
		loadTask = new SearchTask(showFiles, useNameOnly, false).execute(pathIds.get(pathIds.size() - 1), Integer.toString(0));
	}

	/**
	 * Enters the versions view: it records the item, starts a fresh versionItems list and loads
	 * from offset 0 in versions mode, where loadPage uses the item's name as the path.
	 */
	public void showVersions(BackupItem item){
        if (loadTask != null) loadTask.cancel(true);
        useNameOnly = false;
        showFiles = false;
        recentsOnly = true;
        versionedItem = item;
        versionItems = new ArrayList<BackupItem>();
        if (versionItems == null || versionItems.size() == 0) {
            loadTask = new SearchTask(showFiles, useNameOnly, recentsOnly).execute("", Integer.toString(0));
        } else {
            items.clear();
            items.addAll(versionItems);
            adapter.notifyDataSetChanged();
        }
    }

	/**
	 * Runs with two string parameters: the path id, and the start offset as a decimal string that
	 * loadPage parses.
	 */
	public class SearchTask extends AsyncTask<String, Void, ResultSet> {
		EdgeDriveClient driveClient;
		private boolean resetPaging, includeFiles, nameOnly, recentsMode;

		/**
		 * The public constructor leaves paging unreset; only the swipe refresh uses the private
		 * one with resetPaging true.
		 */
		public SearchTask(boolean showFiles, boolean useNameOnly, boolean recents) {
			this(false, showFiles, useNameOnly, recents);
		}

		private SearchTask(boolean resetPaging, boolean showFiles, boolean useNameOnly, boolean recents) {
			this.resetPaging = resetPaging;
			includeFiles = showFiles;
			nameOnly = useNameOnly;
			recentsMode = recents;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // A versions load always shows the full-screen panel; other loads show it unless a
            // refresh is in progress.
            if(recentsMode || !refreshing) initLoadPanel.setVisibility(View.VISIBLE);
		}

		@Override
		protected ResultSet doInBackground(String... path) {
			return loadPage(path);
		}

		/**
		 * Runs on the background thread and reads the fragment's query, filter and sort fields as
		 * they are at that moment. Versions mode browses by the versioned item's name with no sort
		 * and paging reset; otherwise it browses path[0] with the chosen sort. Both request 100
		 * entries from the offset in path[1].
		 */
		protected ResultSet loadPage(String... path) {
			// Example: a search for "report" with an empty extra query sends "Filename:*report".
			String facetFilterString = "Filename:*" + searchText;
			// Both flags are forced here, so the values passed to the constructor never reach
			// browse.
			nameOnly = true;
            includeFiles = false;
			ResultSet resultSet = null;
            if (recentsMode) {

                    this.driveClient = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                    resultSet = this.driveClient.browse(clientModel, true, facetFilterString + searchQueryExtra, "",
                            client.getLabel(), forceRefresh, versionedItem.getName(), Integer.parseInt(path[1]), 100, this, true,
                            "fileSystem", filterKeys, filterValues, includeFiles, nameOnly, FileSortOrder.NONE, recentsMode, false, resultCount, edgeDrive, false, true, 0, "");

            }
            else if(clientModel != null) {
    			String currentPath = path[0];
    			this.driveClient = new EdgeDriveClient(getActivity().getApplicationContext(), null);
    			resultSet = this.driveClient.browse(clientModel, true, facetFilterString + searchQueryExtra, "", client.getLabel(), forceRefresh, currentPath,
    					Integer.parseInt(path[1]), 100, this, resetPaging,
                        "fileSystem", filterKeys, filterValues, includeFiles, nameOnly, sortField, recentsMode, false, resultCount, edgeDrive, false, true, 0, "");
    		}

			return resultSet;
		}

		@Override
		protected void onPostExecute(ResultSet resultSet) {
			onPageLoaded(resultSet);
		}

		/**
		 * Runs on the main thread unless the task was cancelled. It hides the loading panels,
		 * records the paging numbers, replaces or appends the rows, updates the caches and the
		 * empty-state panel, refreshes the facets, and in versions mode switches the adapter and
		 * the header.
		 */
		protected void onPageLoaded(ResultSet resultSet) {
			if (!isCancelled()) {
				if (initLoadPanel != null) {
					initLoadPanel.setVisibility(View.GONE);
					loadPanel.setVisibility(View.GONE);
                    if(refreshing) refreshing = false;
				}
				List<BackupItem> recents = recentsCache.get("recents");
				// The cache starts empty only for the plain listing; during a search it may stay
				// null, and that path never appends to it.
				if (recents == null && searchText.trim().length() == 0) recents = new ArrayList<BackupItem>();

				// resultCount takes the page index and pageCount the reported total; totalCount
				// changes only outside versions mode, so the versions view keeps the plain
				// listing's figure.
				resultCount = resultSet.pageIndex;
				pageCount = resultSet.totalCount;
				if (!recentsMode) totalCount = resultSet.totalCount;

				// A complete result replaces the rows instead of appending, and the recents cache
				// is also emptied when this is a plain listing.
				if (resultSet.complete) {
					items.clear();
					if ((searchText == null || (searchText.trim().length() == 0 && (searchQueryExtra == null || searchQueryExtra.trim().length() == 0)) && !recentsOnly) && recents != null) recents.clear();
				}

				if (items != null && resultSet.items != null) {
					// Search, extra-query and versions results go to searchCache keyed by their
					// query; only the plain listing feeds the "recents" cache and its totals,
					// which later paging and restores read.
					if (searchText != null && (searchText.trim().length() != 0 || (searchQueryExtra != null && searchQueryExtra.trim().length() != 0) || recentsOnly)) {
						if (searchText != null && searchText.trim().length() > 0) {
							searchCache.put(searchText, resultSet.items);

                            resultCount = resultSet.pageIndex;

							// Example: 1234 results for "report" shows "1,234" followed by the
							// results string and the query.
							searchDisplayText.setText(numberFormat.format(resultCount) + getString(R.string._results_found_for_) + searchText);
						}
						if (searchQueryExtra != null && searchQueryExtra.trim().length() > 0) {
							searchCache.put(searchQueryExtra, resultSet.items);
						}
					}
					else {
						recents.addAll(resultSet.items);
						recentsCache.put("recents", recents);
						recentsTotal.put("recents", resultCount);
						recentsLast.put("recents", pageCount);
					}
					items.addAll(resultSet.items);
				}

				// A missing list, or an empty complete result, shows the no-data panel; either
				// search state gets the same text.
				if ((resultSet == null || resultSet.items == null || (resultSet != null && resultSet.items != null && resultSet.items.size() == 0 && resultSet.complete))) {
					list.setVisibility(View.VISIBLE);
					noBrowsePanel.setVisibility(View.VISIBLE);
					if (searchText != null && searchText.trim().length() > 0) {
						noBrowseText.setText(R.string.no_data_found_);
					}
					else {
						noBrowseText.setText(R.string.no_data_found_);
					}
				}
				else {
					noBrowsePanel.setVisibility(View.GONE);

					if(items != null){
						list.setVisibility(View.VISIBLE);
					}
				}
				// The highlight is dropped because the rows may have been replaced.
				if (selectedItem != null) selectedItem.setSelected(false);
				if (resultSet != null && resultSet.itemsByKey != null) {
					if (facetsDialog != null) {
						facetsDialog.populateFacets(resultSet.itemsByKey);
					}
				}
				if(adapter != null) adapter.notifyDataSetChanged();
				if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
				// In versions mode the adapter switches to its versions layout, the loaded rows
				// are copied into versionItems, the header names the item's path, and the menu is
				// rebuilt so that the items hidden there disappear.
				if (recentsMode) {
					adapter.setVersionsMode(true);
					versionItems.addAll(items);

					searchResultPanel.setVisibility(View.VISIBLE);
					searchDisplayText.setVisibility(View.VISIBLE);
					searchDisplayText.setText(getString(R.string.versions_of) + " " + versionedItem.getPath());
					getActivity().invalidateOptionsMenu();
				}

			}
		}

		@Override
		protected void onCancelled() {
			if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Deletes the given items in the background and reports through a snackbar. Its items and
	 * clientModel fields shadow the fragment's own fields of the same names.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, PathCrumb> {

		private List<BackupItem> items;
		private BackupItem2 clientModel;
		private boolean permanent;

		public DeleteTask(BackupItem2 receiveClientModel, List<BackupItem> listItems, boolean permanentDeletion) {
			items = listItems;
			clientModel = receiveClientModel;
			permanent = permanentDeletion;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected PathCrumb doInBackground(Void... params) {
			return deleteItems(params);
		}

		protected PathCrumb deleteItems(Void... params) {
			// This local client is the drive client and shadows the session field. Permanent
			// deletion goes through the trash operation with DELETE; otherwise deleteFiles is
			// used, which the dialog text presents as moving to trash.
			EdgeDriveClient client = new EdgeDriveClient(getActivity());
			return permanent ? client.trashOperation(ActionType.DELETE, clientModel, items) : client.deleteFiles(clientModel, items);
		}

		@Override
		protected void onPostExecute(PathCrumb pathCrumb) {
			super.onPostExecute(pathCrumb);
			onDeleteResult(pathCrumb);
		}

		protected void onDeleteResult(PathCrumb pathCrumb) {
			// A non-empty label on the returned crumb is treated as failure; only success reloads
			// the listing with paging reset.
			if (pathCrumb.getLabel() != null && pathCrumb.getLabel().length() > 0) {
				ShareUtils.showSnackbar(coordinator, R.string.delete_failed_toast);
			} else {
				ShareUtils.showSnackbar(coordinator, R.string.delete_successful_toast);
				reload(true);
			}
		}
	}

	/**
	 * Asks for confirmation before starting DeleteTask; the negative button does nothing. Both
	 * callers in this class pass permanent as false.
	 */
	protected void confirmDelete(final BackupItem2 clientModel, final List<BackupItem> items, final boolean permanent) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new DeleteTask(clientModel, items, permanent).execute();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		int count = items.size();
		StringBuffer message = new StringBuffer();

		// Example: 1 gives "1" plus the singular file string and 3 gives "3" plus the plural one;
		// with no items the message stays empty.
		if (count > 0) {
			if (count == 1) {
				message.append(count + getString(R.string._file_));
			} else {
				message.append(count + getString(R.string._file_s_));
			}
		}

		String title = "";
		String buttonTitle = "";
		if(permanent) {
			title = getString(R.string.confirm_permanent_delete);
			buttonTitle = getString(R.string.delete);
		}
		else {
			title = getString(R.string.confirm_move_to_trash);
			buttonTitle = getString(R.string.move_to_trash);
		}
		DialogHelper.createDeleteConfirmDialog(getActivity(), buttonTitle, title, message.toString(), dialogClickListener).show();
	}
}
