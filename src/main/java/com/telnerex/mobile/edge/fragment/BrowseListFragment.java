/*
 * Shows a shared Edge Drive folder as a paged, searchable list and lets the user open, download,
 * export, rename, move, delete and upload items. The parallel lists pathIds, pathNames, pathLabels
 * and parentGuids form a navigation stack whose last entries describe the current folder, and maps
 * cache each folder's items, counts and requested page offsets. Every load goes through
 * LoadBrowseTask, which callers cancel and replace, and its handleResult merges fetched items into
 * browseItems, the adapter's backing list. Search, facet filters and the versions view reuse that
 * task and are told apart by searchQuery, filterQuery and showingVersions.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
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
import com.telnerex.mobile.edge.activity.upload.UploadActivity;
import com.telnerex.mobile.edge.adapter.BrowseListAdapter;
import com.telnerex.mobile.edge.adapter.NavSpinnerAdapter;
import com.telnerex.mobile.edge.data.CodeLabel;
import com.telnerex.mobile.edge.data.StatusFlag;
import com.telnerex.mobile.edge.model.MediaItem;
import com.telnerex.mobile.edge.model.SourceType;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.FileInfo;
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

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides being a fragment, it is the list's scroll listener for paging, receives per-row menu
 * clicks from BrowseListAdapter and gets the chosen order from SortDialogFragment. The hosting
 * activity must implement BrowseItemListFragment.BrowseCallbacks, which onAttach enforces. It must
 * also be a LandingPageListActivity, because onActivityCreated casts to that type to reach the
 * toolbar, floating button and coordinator layout.
 */
public class BrowseListFragment extends SlidingMenuFragment implements
        AbsListView.OnScrollListener, BrowseListAdapter.ItemMenuListener,
        SortDialogFragment.SortListener {

    private static final String LOG_TAG = BrowseListFragment.class
            .getSimpleName();
    @Inject
    EventBus eventBus;
    /**
     * Holds the most recent load. Before starting another load the code cancels this one, and
     * handleResult ignores the results of a cancelled task, so only the newest request updates the
     * list. reloadBrowse and the swipe-refresh handler cancel it without a null check, relying on
     * onCreateView having already started the first load.
     */
    public AsyncTask loadTask;
    /**
     * Access level of the share; VIEW hides the delete and move actions in the multi-select menu.
     */
    Permissions.AccessLevel accessMode;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private Spinner navSpinner;
    private ListView browseList;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton uploadButton;
    private RelativeLayout emptyPanel;
    private TextView emptyText;
    private RelativeLayout searchResultPanel;
    private TextView searchResultText;
    private RelativeLayout initLoadPanel;
    private RelativeLayout loadingPanel;
    private RelativeLayout handBothPanel;
    private RelativeLayout browseRootPanel;
    private MenuItem searchMenuItem;
    private MenuItem filterMenuItem;
    private MenuItem sortMenuItem;
    private SearchView searchView;
    /**
     * Gates previews and downloads: when false, tapping a file shows a toast instead of opening
     * it, and the multi-select download action stays hidden.
     */
    private boolean canDownload = true;
    /**
     * True while the list shows versions of versionsItem instead of folder contents. It hides
     * search, filter and the new-item button, and makes back navigation return to the folder.
     */
    private boolean showingVersions = false;
    /**
     * Set by swipe refresh and by reloadBrowse(false). While it is set outside versions mode,
     * onPreExecute leaves the full-screen load panel hidden because the refresh spinner is already
     * visible; handleResult clears it.
     */
    private boolean refreshing = false;
    /**
     * Facet filter text built by applyFacets: either a file-type label, or "*" when only
     * name/value filters are chosen. fetchPage appends it to searchQuery, and any non-blank value
     * puts the screen into search mode.
     */
    private String filterQuery = "";
    /**
     * Names and values of facet filters, kept as parallel lists: index i of filterNames pairs with
     * index i of filterValues, and both go to the browse call together.
     */
    private List<String> filterNames = new ArrayList<String>();
    private List<String> filterValues = new ArrayList<String>();
    /**
     * Server-side path of each stack level. The root entry is shareModel.version, a backslash and
     * shareModel.label; deeper entries are the tapped folder's owner value. The last entry is the
     * upload target and is what refreshIfCurrent matches against.
     */
    private List<String> pathNames = new ArrayList<String>();
    /**
     * Folder id of each stack level. The last entry is the folder passed to every load and the key
     * into the per-folder count and paging maps.
     */
    private List<String> pathIds = new ArrayList<String>();
    /**
     * Labels shown by the navigation spinner. Its adapter wraps this same list, so changes only
     * appear after refreshNavigation.
     */
    private List<String> pathLabels = new ArrayList<String>();
    /**
     * Guid of each stack level, starting with shareModel.name and growing and shrinking together
     * with pathIds; the last entry becomes the parent guid for uploads.
     */
    List<String> parentGuids = new ArrayList<String>();
    private boolean facetSearch = false;
    private boolean resetPaging = false;
    /**
     * Items loaded per folder, keyed by the errorMessage field of each ResultSet. Back navigation
     * and navigateToLevel restore from it instead of reloading whenever the entry is non-empty.
     */
    private Map<String,List<BackupItem>> itemsByFolder = new HashMap<String,List<BackupItem>>();
    /**
     * Search or filter results, keyed by the query text that produced them.
     */
    private Map<String,List<BackupItem>> searchResultsByQuery = new HashMap<String,List<BackupItem>>();
    /**
     * Per folder, the item offsets already requested by scroll paging, so that reaching the end of
     * the list twice does not fetch the same page again. Cleared on refresh, on back navigation
     * and in applySort.
     */
    private Map<String,Set<Integer>> pagesLoadedByFolder = new HashMap<String,Set<Integer>>();
    private Map<String,Set<Integer>> pagesLoadedBySearch = new HashMap<String,Set<Integer>>();
    /**
     * Per folder, the ResultSet pageIndex from the last load, copied back into totalCount when the
     * user returns to that folder.
     */
    private Map<String,Integer> totalCountByFolder = new HashMap<String,Integer>();
    /**
     * Per folder, the ResultSet totalCount from the last load. onScroll compares it with the
     * number of pages already shown to decide whether more remain.
     */
    private Map<String,Integer> pageCountByFolder = new HashMap<String,Integer>();
    /**
     * Rows checked in the multi-select action mode; the MultiChoiceModeListener fills and drains
     * it.
     */
    private HashSet<BackupItem> selectedItems = new HashSet<BackupItem>();
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private String searchQuery = "";
    /**
     * Stays -1 outside search. fetchPage sets it from the result's totalCount when a search or
     * filter is active; this switches onScroll to its search branch, and when the value is above 1
     * it makes applySort reload instead of sorting locally.
     */
    private int searchPageCount = -1;
    private int totalCount = -1;
    private int pageCount = -1;
    /**
     * Index of the chosen sort option, stored alongside sortOrder by applySort.
     */
    private int sortOrderIndex = -1;
    private FileSortOrder sortOrder = FileSortOrder.NONE;
    private boolean includeDeleted = false;
    private boolean canEdit;
    /**
     * Set when shareModel.priority is 1. It hides the navigation spinner, search, filter, move and
     * the first bottom-sheet entry, allows only single picks in the file picker, and requires an
     * uploaded file to match the first listed item's name.
     */
    private boolean shareMode = false;
    /**
     * Written from the background thread started by loadEdgeDrivePath and only logged there.
     */
    private String rootEdgePath = "";
    /**
     * Guid received from the move dialog with result code 12. When the user enters or backs into
     * that folder, its cache is bypassed so the moved items show, and the value is reset to "".
     */
    private String destinationGuid = "";
    /**
     * No-op implementation used until onAttach replaces it with the activity, so callbacks made
     * before attachment do nothing instead of failing.
     */
    private BrowseItemListFragment.BrowseCallbacks browseCallbacks = new BrowseItemListFragment.BrowseCallbacks() {

        @Override
        public void showItems(
                ArrayList<BackupItem> selectedItems, int selectionStart,
                int selectionEnd, ShareRequest shareModel) {
        }

        @Override
        public void prepareBrowse() {
        };

        @Override
        public void openItemPreview(BackupItem item, int selectionStart,
                                    int selectionEnd, boolean launchExternal,
                                    boolean showingVersions, boolean edgeDrivePath,
                                    boolean canDownload) {
        }

        @Override
        public void refreshActions() {

        }

        @Override
        public void navigateUp() {

        }

        @Override
        public void shareItem(BackupItem item, BackupItem2 clientItem) {

        }

        @Override
        public void getLink(BackupItem item, BackupItem2 clientItem) {

        }

        @Override
        public void setSelectedUserProfile() {

        }
    };
    private ShareRequest shareModel;
    private BackupItem2 clientModel;
    private ViewOptions session;
    private boolean twoPane;
    private FlagSet preferences;
    private BackupItem versionsItem;
    private BackupItem selectedItem;
    private List<BackupItem> versionItems;
    private List<BackupItem> browseItems;
    private FacetFilterDialogFragment facetsDialog;
    private BrowseListAdapter browseAdapter;
    private NavSpinnerAdapter navSpinnerAdapter;
    /**
     * Taken from shareModel.version and passed to the folder dialogs, uploads, deletes and every
     * browse call.
     */
    private int shareFolderId;
    private String rootName;
    private boolean edgeDrive;
    private SourceType browseType;
    private boolean networkAvailable;

    /**
     * The extras must hold "INIT_CLIENT_MODEL", "is_two_pane" and "share_model". onCreate and
     * onCreateView read them without defaults, and onCreateView dereferences the share model
     * directly.
     */
    public static BrowseListFragment newInstance(Bundle extras) {
        BrowseListFragment fragment = new BrowseListFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    public BrowseListFragment() {

    }

    /**
     * Reads the arguments and derives permissions before any view exists. This order matters
     * because onCreateView passes canDownload and shareModel into the adapter and seeds the
     * navigation stack from shareModel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed to get dependency injection working
        ((TelnerexEdgeApplication) getActivity().getApplication())
                .getAppComponent().inject(this);

        setHasOptionsMenu(true);

        session = LoginHandler.getCurrentSession(getActivity());
        edgeDrive = true;
        // used to format search result counts
        numberFormat.setGroupingUsed(true);

        // what are we browsing?
        clientModel = (BackupItem2) getArguments().get("INIT_CLIENT_MODEL");

        // Flag bits from the client model; bits 5 and 6 supply edit and download rights in the
        // branch below.
        preferences = new FlagSet(clientModel.getRemaining());

        twoPane = getArguments().getBoolean("is_two_pane");

        shareModel = (ShareRequest) getArguments().getParcelable("share_model");

        if (shareModel != null) {

            parentGuids.add(shareModel.name);

            shareFolderId = shareModel.version;

            rootName = shareModel.label;

            // When shareModel.kind equals session.getCount(), edit and download rights come from
            // the preference bits and access is EDIT. Otherwise downloads are allowed and edit
            // rights follow the share's own access level.
            if (shareModel.kind == session.getCount()) {

                canEdit = preferences.isBit5Set();
                canDownload = preferences.isBit6Set();
                accessMode = Permissions.AccessLevel.EDIT;
            } else {

                canDownload = true;
                accessMode = shareModel.accessLevel;

                canEdit = accessMode == Permissions.AccessLevel.EDIT;
            }

            if (shareModel.priority == 1) {

                shareMode = true;
            }

            // Resolves the share's root path on a separate thread; nothing in this fragment waits
            // for it.
            loadEdgeDrivePath(shareModel);
        }

        browseItems = new ArrayList<BackupItem>();

        filterQuery = "";

        // Calling removeAll with the list itself empties it, the same as clear().
        filterNames.removeAll(filterNames);

        filterValues.removeAll(filterValues);


        // Chooses which default facets the filter dialog loads.
        browseType = SourceType.FILE_SYSTEM;
    }

    /**
     * Builds the list views and then immediately starts the first load of the share root. The
     * navigation stack is seeded here, after onCreate has set shareModel and rootName.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.browse_list_fragment, container, false);

        browseRootPanel = (RelativeLayout) root.findViewById(R.id.browseRoot);

        handBothPanel = (RelativeLayout) root.findViewById(R.id.hand_both);

        emptyPanel = (RelativeLayout) root.findViewById(R.id.noBrowseText);

        emptyPanel.setVisibility(View.GONE);

        emptyText = (TextView) root.findViewById(R.id.noBrowseFirstLine);

        browseList = (ListView) root.findViewById(R.id.browseList);

        // The adapter holds browseItems itself, so every change to that list must be followed by
        // notifyDataSetChanged for the rows to update.
        browseAdapter = new BrowseListAdapter(getActivity(), browseItems, this, clientModel, null,
                false, twoPane, false, false, false, shareModel,
                canDownload);

        browseList.setAdapter(browseAdapter);

        // A long press starts a contextual action mode; its menu and selection tracking are set up
        // in onViewCreated.
        browseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.browse_swipe_container);

        swipeRefresh
                .setColorSchemeResources(R.color.swipe_refresh_color,
                        R.color.swipe_refresh_color,
                        R.color.swipe_refresh_color,
                        R.color.swipe_refresh_color);

        initLoadPanel = (RelativeLayout) root.findViewById(R.id.loadIndicatorInit);

        loadingPanel = (RelativeLayout) root.findViewById(R.id.loadIndicatorPanel);
        loadingPanel.setVisibility(View.GONE);

        searchResultPanel = (RelativeLayout) root.findViewById(R.id.searchResultDisplayNamePanel);
        searchResultText = (TextView) root.findViewById(R.id.searchDisplayText);

        handBothPanel.setVisibility(View.GONE);

        // Seeds level 0 of the stack. For example, a share with version 7 and label "Docs" gives
        // pathIds[0] = shareModel.name, pathNames[0] = "7\Docs" and pathLabels[0] = rootName.
        pathIds.add(shareModel.name);
        pathNames.add(shareModel.version + "\\" + shareModel.label);
        pathLabels.add(rootName);

        facetsDialog = new FacetFilterDialogFragment();

        facetsDialog.setCallback(this);
        facetsDialog.setDismissOnSelect(true);

        facetsDialog.loadDefaultFacets(browseType);

        // Task parameters are always a folder id and an item offset, both as strings; offset "0"
        // requests the first page.
        loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(
                new String[]{pathIds.get(pathIds.size() - 1), Integer.toString(0)});

        return root;
    }


    /**
     * Wires list interaction once the views exist: multi-select actions, row taps, pull-to-refresh
     * and scroll paging.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        browseList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Despite its name, this counts checked rows whose isFile() is false; any such row
            // hides the download action.
            int selectedFileCount = 0;
            MenuItem unfavoriteItem;
            MenuItem downloadItem;
            MenuItem deleteItem;
            MenuItem moveItem;
            MenuItem tagsItem;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


                return false;
            }

            // called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // inflate a menu resource providing context menu items
                selectedFileCount = 0;

                // Lets the host clear its detail state before bulk actions, and drops any
                // single-row highlight.
                browseCallbacks.prepareBrowse();

                if (selectedItem != null) {

                    selectedItem.setSelected(false);
                }

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.edge_browse_multi_select_menu, menu);
                unfavoriteItem = menu.findItem(R.id.menu_browse_unfavorite);
                downloadItem = menu.findItem(R.id.menu_browse_download);
                deleteItem = menu.findItem(R.id.menu_browse_delete);
                moveItem = menu.findItem(R.id.menu_browse_move);
                tagsItem = menu.findItem(R.id.menu_tags);

                // View-only shares cannot delete or move, so those actions are hidden before the
                // menu first shows.
                if (accessMode == Permissions.AccessLevel.VIEW) {

                    deleteItem.setVisible(false);
                    moveItem.setVisible(false);
                }

                if (shareMode) {

                    moveItem.setVisible(false);
                }

                unfavoriteItem.setVisible(false);
                return true;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Copies the selection because mode.finish() triggers onDestroyActionMode, which
                // empties selectedItems. The tasks and dialogs keep working on the copy.
                ArrayList<BackupItem> items = new ArrayList<BackupItem>(
                        selectedItems);
                switch (item.getItemId()) {

                    case R.id.menu_browse_download:

                        DownloadFilesTask task = new DownloadFilesTask(getActivity(),
                                items, clientModel, false, false);
                        task.execute(new Void[0]);
                        mode.finish();
                        return true;
                    case R.id.menu_browse_delete:
                        confirmDelete(clientModel, items);
                        mode.finish();
                        return true;
                    case R.id.menu_browse_move:
                        BackupItem srcItem = items.get(0);

                        // Target request code 11 routes the dialog's outcome to onActivityResult,
                        // which reloads the list and may record destinationGuid.
                        DialogFragment moveSelectionDialog =
                                MoveSelectionDialog.newInstance(clientModel,
                                        pathNames.get(pathNames.size() - 1),
                                        items, shareModel);

                        moveSelectionDialog.setTargetFragment(BrowseListFragment.this, 11);
                        moveSelectionDialog.show(getActivity().getSupportFragmentManager(),
                                getAppContext().getString(R.string.move));

                        mode.finish();
                        return true;
                    case R.id.menu_tags:

                        // Unlike the other actions, this one does not finish the action mode, so
                        // the selection stays.
                        browseCallbacks.showItems(items, 0, browseItems.size(), shareModel);

                        return true;

                    default:
                        break;
                }

                return false;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Clears the expanded flag used to mark checked rows, then empties the selection.
                for (BackupItem item : selectedItems) {

                    item.setExpanded(false);

                }

                selectedItems.removeAll(selectedItems);

                browseAdapter.notifyDataSetChanged();

            }

            // position indexes browseItems directly, so the list must not change while the action
            // mode is open.
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

                BackupItem item = browseItems.get(position);

                if (checked) {

                    selectedItems.add(browseItems.get(position));

                    if (!item.isFile()) {

                        selectedFileCount++;
                    }
                } else {

                    selectedItems.remove(browseItems.get(position));

                    if (!item.isFile()) {

                        selectedFileCount--;
                    }
                }

                browseItems.get(position).setExpanded(checked);

                browseAdapter.notifyDataSetChanged();

                if (selectedItems.size() > 0) {

                    mode.setTitle(selectedItems.size()
                            + getString(R.string._selected));
                }

                // Download shows only when every checked row is a file and the share allows
                // downloads. For example, two files and one folder give a count of 1, which hides
                // it.
                if (selectedFileCount <= 0 && canDownload) {

                    downloadItem.setVisible(true);
                } else {

                    downloadItem.setVisible(false);
                }
            }
        });

        // Tapping a folder or a deleted entry descends into it; tapping anything else opens it for
        // viewing.
        browseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position,
                                    long rowId) {

                if (searchMenuItem != null) {

                    searchMenuItem.collapseActionView();
                }

                final BackupItem item = browseItems.get(position);

                // Descending pushes one entry onto each of parentGuids, pathNames, pathIds and
                // pathLabels so the four lists stay aligned. It then cancels any running load,
                // starts one for the new folder at offset 0, and resets the search state.
                if (item.isFolder() || item.isDeleted()) {

                    parentGuids.add(item.getName());

                    initLoadPanel.setVisibility(View.VISIBLE);

                    // Entering the folder that just received moved items uses up the marker.
                    if (item.name.equalsIgnoreCase(destinationGuid)) {

                        destinationGuid = "";
                    }

                    pathNames.add(item.getOwner());

                    pathIds.add(item.getName());

                    pathLabels.add(item.getPath());

                    refreshNavigation();

                    emptyPanel.setVisibility(View.GONE);

                    if (loadTask != null) {

                        loadTask.cancel(true);

                    }

                    facetSearch = false;

                    resetPaging = false;

                    loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions)
                            .execute(new String[]{item.getName(), Integer.toString(0)});

                    browseCallbacks.prepareBrowse();

                    // Clearing after the task starts still works, because results are only
                    // delivered later on the main thread through onPostExecute.
                    browseItems.clear();

                    browseAdapter.notifyDataSetChanged();

                    searchQuery = "";

                    filterQuery = "";

                    searchPageCount = -1;

                    searchResultPanel.setVisibility(View.GONE);

                    searchResultText.setText("");

                    searchResultsByQuery.remove(searchQuery);

                    pagesLoadedBySearch.clear();

                    if (facetsDialog != null) {

                        facetsDialog.loadDefaultFacets(browseType);
                    }
                } else {

                    // Looks up a local download record for the file. The preview opens unless
                    // versions are hidden and a completed record with a checksum exists whose
                    // getRetryCount equals the item type.
                    if (canDownload) {

                        DownloadDatabase dlData = new DownloadDatabase(getActivity());

                        DownloadItem dlItem = dlData.getDownloadModel(session.getLabel(),
                                item.getSequence(), item.getName(), item.isShared(),
                                item.getItemType());

                        // Publishes the tapped position, the list size, the item's sequence and
                        // timestamp, and the whole list through static SelectionStore fields read
                        // outside this class.
                        SelectionStore.totalCount = position;
                        SelectionStore.uploadCount = browseItems.size();
                        SelectionStore.failedCount = item.getSequence();
                        SelectionStore.currentFolder = item.getTimestamp();

                        SelectionStore.setSelectedFiles(browseItems);

                        if (showingVersions || dlItem == null || dlItem.getChecksum() == null
                                || dlItem.getStatus() != DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE
                                || dlItem.getRetryCount() != item.getItemType()) {

                            browseCallbacks.openItemPreview(item, position,
                                    browseItems.size(), false, showingVersions, edgeDrive,
                                    canDownload);

                        } else {

                            // When that record's end time equals the item's byte count, the stored
                            // local copy is opened directly; otherwise the preview opens.
                            if (dlItem.getEndTime() == item.getBytes()) {

                                browseCallbacks.prepareBrowse();

                                ShareUtils.openFile(getActivity(),
                                        dlItem.getChecksum(), dlItem.getLocalPath(),
                                        true, false);
                            } else {

                                browseCallbacks.openItemPreview(item, position,
                                        browseItems.size(), false, showingVersions,
                                        edgeDrive, canDownload);
                            }
                        }
                    } else {

                        Toast.makeText(getActivity(), R.string.preview_download_permission_not_available,
                                Toast.LENGTH_SHORT).show();
                    }

                    // Only one row is highlighted at a time: the previous one is cleared unless it
                    // is the same item.
                    if (selectedItem != null) {

                        if (selectedItem != item) {

                            selectedItem.setSelected(false);
                        }
                    }

                    selectedItem = item;

                    selectedItem.setSelected(true);

                    browseAdapter.notifyDataSetChanged();
                }
            }
        });

        // Pull-to-refresh reloads the current view from offset 0.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                swipeRefresh.setRefreshing(true);
                refreshing = true;

                emptyPanel.setVisibility(View.GONE);

                // Cancels without a null check, since onCreateView has already assigned a task.
                loadTask.cancel(true);

                // Forgets all requested offsets so scroll paging can fetch pages again after the
                // reload.
                pagesLoadedByFolder.clear();

                pagesLoadedBySearch.clear();

                // Versions mode reloads the versions of versionsItem. fetchPage ignores the folder
                // id there, so "" is passed.
                if (showingVersions) {

                    loadTask = new LoadBrowseTask(resetPaging, facetSearch, true)
                            .execute(new String[]{"", Integer.toString(0)});
                } else {

                    // Uses the private constructor so that forceRefresh is true for the folder
                    // reload.
                    loadTask = new LoadBrowseTask(true, resetPaging, facetSearch,
                            false).execute(new String[]{pathIds.get(pathIds.size() - 1),
                            Integer.toString(0)});
                }
            }
        });

        browseList.setOnScrollListener(this);
    }

    /**
     * Needs the activity's toolbar, floating button and coordinator layout, so it runs once the
     * activity exists. The options menu built later relies on the navSpinner set here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = ((LandingPageListActivity) getActivity())
                .getCoordinatorLayout();

        toolbar = ((LandingPageListActivity) getActivity()).getToolbar();

        navSpinner = (Spinner) toolbar.findViewById(R.id.spinner_nav);

        // Wraps pathLabels itself, so the spinner always shows the current stack.
        navSpinnerAdapter = new NavSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, pathLabels);

        navSpinner.setAdapter(navSpinnerAdapter);

        navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Choosing the last entry means the current folder. Ignoring it also keeps
                // refreshNavigation's setSelection call from triggering a reload.
                if (position != pathLabels.size() - 1) {

                    navigateToLevel(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        uploadButton = ((LandingPageListActivity) getActivity())
                .getFab();

        updateNewButtonVisibility();

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The floating button opens a grid sheet for creating a folder or uploading images
                // or files.
                BottomSheet sheet = new BottomSheet.Builder(getActivity()).grid().title(R.string.new_file_folder)
                        .sheet(R.menu.menu_bottom_sheet).listener(new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent;

                                switch (which) {

                                    // Request code 1 sends the dialog result back to
                                    // onActivityResult for a reload, and the keyboard is forced
                                    // open for the name field.
                                    case R.id.folder:

                                        DialogFragment folderNameDialog = FolderNameDialogFragment
                                                .newInstance(null, shareFolderId, pathIds.get(pathIds.size() - 1),
                                                        "create_dialog");

                                        folderNameDialog.setTargetFragment(BrowseListFragment.this, 1);

                                        folderNameDialog.show(getActivity()
                                                        .getSupportFragmentManager(),
                                                getAppContext().getString(R.string.create_folder_dialog_title));

                                        ((InputMethodManager) getActivity().getSystemService(
                                                Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                                                InputMethodManager.SHOW_FORCED, 0);

                                        break;
                                    case R.id.uploadImages:

                                        // From KitKat on, the system picker is used with request
                                        // code 1332 and its result is uploaded in
                                        // onActivityResult; older versions go straight to
                                        // UploadActivity.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                                            if (!shareMode)
                                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                                            intent.setType("*/*");
                                            startActivityForResult(intent, 1332);

                                        } else {

                                            intent = new Intent(getActivity(), UploadActivity.class);
                                            intent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
                                            intent.putExtra("is_edge_drive", edgeDrive);

                                            // At the root, the upload path comes from the first
                                            // listed item's owner value, cut before its last
                                            // backslash: for example "7\Docs\a.txt" becomes
                                            // "7\Docs". That value must contain a backslash.
                                            // Deeper levels use the last pathNames entry.
                                            if (pathIds.size() == 1) {
                                                // append the detail path to the directory
                                                // if it doesn't have a full path
                                                if (browseItems.size() > 0) {
                                                    String nativePath = browseItems.get(0).owner;
                                                    String fullPath = nativePath.substring(
                                                            0, nativePath.lastIndexOf("\\"));
                                                    intent.putExtra("UPLOAD_CLIENT_PATH", fullPath);
                                                }
                                            } else {
                                                intent.putExtra("UPLOAD_CLIENT_PATH",
                                                        pathNames.get(pathNames.size() - 1));
                                            }

                                            // parentGuids grows and shrinks with pathIds, so this
                                            // is the guid of the folder on screen.
                                            intent.putExtra("parent_guid", parentGuids.get(parentGuids.size() - 1));

                                            if (shareMode) {

                                                intent.putExtra("share_item_a_file", true);

                                                if (browseItems != null && browseItems.size() > 0) {

                                                    intent.putExtra("share_item_file_name", browseItems.get(0).getPath());
                                                }
                                            }

                                            intent.putExtra("share_folder_id", shareFolderId);
                                            intent.putExtra("files_or_photos", "images");
                                            getActivity().startActivity(intent);

                                        }

                                        break;
                                    case R.id.uploadFiles:

                                        intent = new Intent(getActivity(), UploadActivity.class);
                                        intent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
                                        intent.putExtra("is_edge_drive", edgeDrive);

                                        if (pathIds.size() == 1) {
                                            // append the detail path to the directory
                                            // if it doesn't have a full path
                                            if (browseItems.size() > 0) {
                                                String nativePath = browseItems.get(0).owner;
                                                String fullPath = nativePath.substring(
                                                        0, nativePath.lastIndexOf("\\"));
                                                intent.putExtra("UPLOAD_CLIENT_PATH", fullPath);
                                            }
                                        } else {
                                            intent.putExtra("UPLOAD_CLIENT_PATH",
                                                    pathNames.get(pathNames.size() - 1));
                                        }

                                        intent.putExtra("parent_guid", parentGuids.get(parentGuids.size() - 1));

                                        if (shareMode) {

                                            intent.putExtra("share_item_a_file", true);

                                            if (browseItems != null && browseItems.size() > 0) {

                                                intent.putExtra("share_item_file_name", browseItems.get(0).getPath());
                                            }
                                        }

                                        intent.putExtra("share_folder_id",
                                                shareFolderId);
                                        intent.putExtra("files_or_photos", "files");
                                        getActivity().startActivity(intent);

                                        break;

                                    default:
                                        break;
                                }
                            }
                        }).build();

                Menu menu = sheet.getMenu();

                // In share mode the first entry of the sheet's menu is hidden before the sheet
                // shows.
                if (shareMode)
                    menu.getItem(0).setVisible(false);

                sheet.show();
            }
        });

        // Starting value of the network flag. Later StatusFlag events overwrite it, and
        // onQueryTextSubmit checks it before searching.
        networkAvailable = AutoUploadManager.getInstance().isNetworkAvailable(getActivity());
    }

    /**
     * Redraws the spinner from pathLabels and selects its last entry; the listener set in
     * onActivityCreated ignores the resulting selection callback.
     */
    private void refreshNavigation() {

        navSpinnerAdapter.notifyDataSetChanged();

        navSpinner.setSelection(pathLabels.size() - 1); // show the current
        // directory path
    }

    /**
     * Receives upload notices on the main thread. The event's code is compared with the client and
     * its label with the current path, so only the folder on screen reloads; done is false, so the
     * full-screen panel stays hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshBrowseAfterUpload(CodeLabel event) {

        Log.d(LOG_TAG, "Upload Event Received - " + event.getLabel());

        refreshIfCurrent(event.getCode(), event.getLabel(), false);
    }

    /**
     * Keeps networkAvailable current for the check made on search submit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStateChanged(StatusFlag event) {

        networkAvailable = event.isEnabled();
    }

    /**
     * Redraws the list so the highlighted row is current on return, swallowing any exception from
     * that, then registers on the bus.
     */
    @Override
    public void onResume() {

        super.onResume();

        try {

            if (selectedItem != null) {

                browseAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }

        eventBus.register(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        eventBus.unregister(this);
    }

    /**
     * Enforces the callback contract at attach time and replaces the no-op callbacks with the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        if (!(activity instanceof BrowseItemListFragment.BrowseCallbacks)) {

            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        browseCallbacks = (BrowseItemListFragment.BrowseCallbacks) activity;
    }

    /**
     * After this, browseCallbacks is null, so code paths that call it must not run while the
     * fragment is detached.
     */
    @Override
    public void onDetach() {

        super.onDetach();
        browseCallbacks = null;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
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
     * Inflates the toolbar menu, keeps the search, filter and sort items, and hides the spinner in
     * share mode. navSpinner must already be set by onActivityCreated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.activity_main, menu);

        if (shareMode) {

            navSpinner.setVisibility(View.GONE);
        } else {

            navSpinner.setVisibility(View.VISIBLE);
        }

        searchMenuItem = menu.findItem(R.id.menu_search);
        filterMenuItem = menu.findItem(R.id.menu_filter);
        sortMenuItem = menu.findItem(R.id.menu_sort);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        setupSearchExpandListener();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
    }

    /**
     * Reinstalls the filter and search listeners each time the menu is prepared, and sets item
     * visibility from the current mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        filterMenuItem
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // With a search or filter active, the dialog is told not to load its
                        // defaults before it shows; handleResult fills it with facets from the
                        // results.
                        if (facetsDialog != null
                                && (searchQuery != null && searchQuery.trim().length() > 0
                                || filterQuery != null && filterQuery.trim().length() > 0)) {
                            facetsDialog.setLoadDefaults(false);
                        }

                        facetsDialog.show(getActivity()
                                        .getSupportFragmentManager(),
                                getAppContext().getString(R.string.facets));

                        return false;
                    }
                });

        // Submitting a query trims it, shows a "searching for" banner and collapses the search
        // view. When online, it also starts a load from offset 0 with sortOrder reset to NONE.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {

                searchQuery = query.trim();

                searchResultPanel.setVisibility(View.VISIBLE);

                searchResultText.setText(getText(R.string.searching_for_)
                        + query);

                searchMenuItem.collapseActionView();

                // Offline, only the empty panel with a network message shows. searchQuery stays
                // set, so the screen is in search mode with no results.
                if (!networkAvailable) {

                    emptyText.setText(R.string.no_network_available);

                    emptyPanel.setVisibility(View.VISIBLE);
                } else {

                    sortOrder = FileSortOrder.NONE;

                    initLoadPanel.setVisibility(View.VISIBLE);

                    ((InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            browseList.getWindowToken(), 0);

                    emptyPanel.setVisibility(View.GONE);

                    if (loadTask != null) {

                        loadTask.cancel(true);
                    }

                    resetPaging = false;

                    facetSearch = false;

                    // The folder id is passed, but fetchPage sends an empty path while searching.
                    loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(
                            new String[]{pathIds.get(pathIds.size() - 1),
                            Integer.toString(0)});
                }

                return true;
            }

            public boolean onQueryTextChange(String query) {

                return false;
            }
        });

        // Search and filter are offered only in normal folder browsing, not for versions and not
        // in share mode.
        if (showingVersions || shareMode) {

            filterMenuItem.setVisible(false);

            searchMenuItem.setVisible(false);
        } else {

            clearMenuState();

            searchMenuItem.setVisible(true);

            filterMenuItem.setVisible(true);
        }

        // Sorting is offered only for search or filter results; handleResult applies the same rule
        // after each load.
        if (searchQuery != null && searchQuery.trim().length() > 0
                || filterQuery != null && filterQuery.trim().length() > 0) {

            sortMenuItem.setVisible(true);
        } else {

            sortMenuItem.setVisible(false);
        }
    }

    /**
     * Consumes the home button so the superclass does nothing with it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back is handled by navigateBack. A false result tells the host to handle the key itself,
     * which happens at the share root.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                return navigateBack();
            default:
                break;
        }

        return false;
    }

    private void clearMenuState() {

    }

    /**
     * Expanding search focuses the field, forces the keyboard open and asks the adapter to save
     * its items; collapsing it hides the keyboard.
     */
    private void setupSearchExpandListener() {

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        ((InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                searchView.getWindowToken(), 0);

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        item.getActionView().requestFocus();

                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                0);

                        browseAdapter.saveItems();

                        return true;
                    }
                });
    }

    /**
     * Back has three outcomes: leaving search, filter or versions mode and returning to the folder
     * (consumed); popping one folder level (consumed); or, at the root, clearing all navigation
     * state and returning false so the host handles back. Any running load is cancelled first, and
     * requested paging offsets are forgotten.
     */
    private boolean navigateBack() {

        boolean consumed;

        pagesLoadedByFolder.clear();

        if (loadTask != null
                && loadTask.getStatus() == AsyncTask.Status.RUNNING) {

            loadTask.cancel(true);
        }

        emptyPanel.setVisibility(View.GONE);
        browseList.setVisibility(View.VISIBLE);

        if (selectedItem != null) {

            selectedItem.setSelected(false);
        }

        // Any active search, filter or versions view counts as a mode to leave before moving up a
        // folder.
        if ((searchQuery != null && searchQuery.trim().length() > 0)
                || (filterQuery != null && filterQuery.trim().length() > 0)
                || showingVersions) {

            consumed = true;

            searchQuery = "";

            filterQuery = "";

            searchPageCount = -1;

            filterNames.clear();

            filterValues.clear();

            searchResultPanel.setVisibility(View.GONE);

            searchResultText.setText("");

            searchResultsByQuery.remove(searchQuery);

            pagesLoadedBySearch.clear();

            // Restores the folder's count and cached items if any were loaded; otherwise the
            // folder reloads from offset 0.
            String folderId = pathIds.get(pathIds.size() - 1);

            if (totalCountByFolder.get(folderId) != null) {

                totalCount = totalCountByFolder.get(folderId);
            }

            browseAdapter.setShowPath(false);

            browseAdapter.setVersionsMode(false);

            if (itemsByFolder.get(folderId) != null && itemsByFolder.get(folderId).size() > 0) {

                browseItems.clear();

                browseItems.addAll(itemsByFolder.get(folderId));

                if (browseAdapter != null) {

                    browseAdapter.notifyDataSetChanged();
                }

                initLoadPanel.setVisibility(View.GONE);

                loadingPanel.setVisibility(View.GONE);
            } else {

                browseItems.clear();

                initLoadPanel.setVisibility(View.VISIBLE);

                emptyPanel.setVisibility(View.GONE);

                if (loadTask != null) {

                    loadTask.cancel(true);
                }

                resetPaging = false;

                facetSearch = false;

                loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(new String[]{pathIds.get(pathIds.size() - 1),
                        Integer.toString(0)});

            }

            if (facetsDialog != null) {

                facetsDialog.loadDefaultFacets(browseType);
            }

            // Leaving versions mode drops the collected versions and re-enables multi-select.
            if (showingVersions) {

                showingVersions = false;

                versionItems.clear();

                browseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            }

            getActivity().invalidateOptionsMenu();

            updateNewButtonVisibility();

            browseCallbacks.navigateUp();
        } else {

            browseCallbacks.navigateUp();

            // At the root, the whole stack and the count maps are emptied and the event is not
            // consumed.
            if (pathIds.size() == 1) {

                consumed = false;

                itemsByFolder.remove(pathIds.get(0));

                pathIds.removeAll(pathIds);

                pathLabels.removeAll(pathLabels);

                pathNames.removeAll(pathNames);

                searchQuery = "";

                searchPageCount = -1;

                filterNames.clear();

                filterValues.clear();

                pageCountByFolder.clear();

                totalCountByFolder.clear();
            } else {

                consumed = true;

                // Pops the top level from each stack list; pathNames is popped only when edgeDrive
                // is set.
                String folderId = pathIds
                        .remove(pathIds.size() - 1);

                pathLabels.remove(pathLabels.size() - 1);

                if (totalCountByFolder.get(folderId) != null) {

                    totalCount = totalCountByFolder.get(folderId);
                }

                if (edgeDrive) {

                    pathNames.remove(pathNames.size() - 1);
                }

                parentGuids.remove(parentGuids.size() - 1);

                refreshNavigation();

                // Drops the popped folder's cache so it loads fresh when entered again.
                itemsByFolder.remove(folderId);

                String newFolder = pathIds.get(pathIds.size() - 1);

                // The parent's cache is reused unless the parent is the move destination. In that
                // case it reloads so the moved items appear, and the marker is cleared.
                if (itemsByFolder.get(newFolder) != null && itemsByFolder.get(newFolder).size() > 0
                        && !pathIds.get(pathIds.size() - 1).equalsIgnoreCase(destinationGuid)) {

                    browseItems.clear();

                    browseItems.addAll(itemsByFolder.get(newFolder));

                    if (browseAdapter != null) {

                        browseAdapter.notifyDataSetChanged();
                    }

                    initLoadPanel.setVisibility(View.GONE);

                    loadingPanel.setVisibility(View.GONE);
                } else {

                    if (pathIds.get(pathIds.size() - 1).equalsIgnoreCase(destinationGuid)) {

                        destinationGuid = "";
                    }

                    initLoadPanel.setVisibility(View.VISIBLE);

                    emptyPanel.setVisibility(View.GONE);

                    if (loadTask != null) {

                        loadTask.cancel(true);
                    }

                    resetPaging = false;

                    facetSearch = false;

                    loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(new String[]{pathIds.get(pathIds.size() - 1),
                            Integer.toString(0)});

                }

                updateNewButtonVisibility();
            }
        }

        return consumed;
    }

    /**
     * Jumps to stack index my_level, as picked in the navigation spinner. For example, with four
     * levels and my_level 1, indexes 3 and 2 are removed and their caches dropped; level 1 then
     * shows from its cache or reloads from offset 0.
     */
    public void navigateToLevel(int my_level) {

        for (int i = pathIds.size() - 1; i > my_level; i--) {

            String folderId = pathIds.remove(i);

            // pathNames, pathLabels and parentGuids are trimmed only when edgeDrive is set,
            // keeping the four lists the same length.
            if (edgeDrive) {

                pathNames.remove(i);
                pathLabels.remove(i);
                parentGuids.remove(i);
            }

            itemsByFolder.remove(folderId);
        }

        refreshNavigation();

        String folderId = pathIds.get(pathIds.size() - 1);

        if (itemsByFolder.get(folderId) != null && itemsByFolder.get(folderId).size() > 0) {

            browseItems.clear();

            browseItems.addAll(itemsByFolder.get(folderId));

            if (browseAdapter != null) {

                browseAdapter.notifyDataSetChanged();
            }

            initLoadPanel.setVisibility(View.GONE);

            loadingPanel.setVisibility(View.GONE);

            // Cached lists are non-empty here, so the empty panel is hidden and the list is shown.
            if (browseItems.size() > 0) {

                emptyPanel.setVisibility(View.INVISIBLE);

                browseList.setVisibility(View.VISIBLE);
            }
        } else {

            initLoadPanel.setVisibility(View.VISIBLE);

            emptyPanel.setVisibility(View.GONE);

            if (loadTask != null) {

                loadTask.cancel(true);
            }

            facetSearch = false;

            resetPaging = false;

            loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(new String[]{pathIds.get(pathIds.size() - 1),
                    Integer.toString(0)});
        }

        updateNewButtonVisibility();
    }

    /**
     * Reloads only if clientId equals the client model's getItemState and folderPath matches the
     * current path, ignoring case. For example, an upload to "7\Docs" reloads the list only while
     * that folder is on screen. Exceptions are logged rather than thrown.
     */
    public void refreshIfCurrent(int clientId, String folderPath, boolean done) {

        try {
            if (clientId == clientModel.getItemState()) {

                String currentPath = pathNames.get(pathNames.size() - 1);

                if (currentPath.equalsIgnoreCase(folderPath)) {

                    reloadBrowse(done);
                }
            }
        } catch (Exception ex) {

            Log.e(LOG_TAG,
                    "Exception refreshing the browse list - " + ex.getMessage());
        }
    }

    /**
     * done=false marks a background refresh, so the full-screen panel stays hidden; true, passed
     * after deletes and dialog results, shows it. Page offsets are reset and the current folder
     * reloads from 0 in folder mode.
     */
    private void reloadBrowse(boolean done) {

        if (!done) {

            refreshing = true;
        }

        emptyPanel.setVisibility(View.GONE);

        loadTask.cancel(true);

        pagesLoadedByFolder.clear();

        pagesLoadedBySearch.clear();

        loadTask = new LoadBrowseTask(resetPaging, facetSearch, false).execute(new String[]{pathIds.get(pathIds.size() - 1),
                Integer.toString(0)});
    }

    /**
     * Request codes 1, 2 and 11 come from the create-folder, rename and move dialogs, 1332 from
     * the file picker, and 1334 from the export document creator.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The dialogs report through RESULT_CANCELED or the custom code 12. Both reload the list,
        // and 12 also carries the move destination's guid.
        if (requestCode == 1 || requestCode == 2 || requestCode == 11) {

            if (resultCode == Activity.RESULT_CANCELED || resultCode == 12) {

                if (resultCode == 12) {

                    destinationGuid = data.getStringExtra("destination_path_guid");
                }

                reloadBrowse(true);
            }
        } else if (requestCode == 1332) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                if (resultCode == Activity.RESULT_OK) {

                    if (data != null) {

                        String parentGuid = parentGuids.get(parentGuids.size() - 1);

                        // list of multiple items to be uploaded
                        List<Uri> uriList = new ArrayList<Uri>();

                        // A multiple pick arrives as ClipData and a single pick as getData; each
                        // URI becomes one upload.
                        if (data.getClipData() != null) {

                            ClipData clipData = data.getClipData();

                            Log.d(LOG_TAG, "number of items - " + clipData.getItemCount());

                            for (int i = 0; i < clipData.getItemCount(); i++) {

                                ClipData.Item item = clipData.getItemAt(i);

                                Uri uri = item.getUri();
                                uriList.add(uri);

                                Log.d(LOG_TAG, "item- " + i + " is - " + item.getUri().toString());
                            }
                        } else if (data.getData() != null) {

                            Uri uri = data.getData();

                            // In share mode, a single file is accepted only if its name equals the
                            // first listed item's path; otherwise a toast explains why nothing is
                            // uploaded.
                            if (shareMode) {

                                FileInfo fileInfo = FileUtils.getFileDetails(getActivity(), uri);

                                Log.d(LOG_TAG, "Browse path is - " + shareModel.name);

                                if (browseItems != null && browseItems.size() > 0) {

                                    BackupItem item = browseItems.get(0);

                                    if (item != null) {

                                        if (fileInfo.fileName.equals(item.getPath())) {

                                            uriList.add(uri);
                                        } else {

                                            Toast.makeText(getActivity(), getString(R.string.share_file_nothing_to_upload_) + item.getPath(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {

                                    Toast.makeText(getActivity(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
                                }
                            } else {

                                uriList.add(uri);
                            }
                        }

                        // Copying and queuing run in UploadFilesTask, under the guid of the folder
                        // on screen when the result arrived.
                        if (!uriList.isEmpty()) {

                            UploadFilesTask task = new UploadFilesTask(getActivity(), uriList, parentGuid);

                            task.execute(new Void[0]);
                        }
                    }
                }
            }
        } else if (requestCode == 1334) {

            // Export writes selectedItem, set by the export menu action, to the document URI the
            // user created.
            if (data != null) {

                if (data.getData() != null) {

                    Uri uri = data.getData();

                    if (uri != null) {

                        Log.d(LOG_TAG, "item is - " + uri.toString());

                        DownloadItem downloadItem =
                                CVUtilMethods.toDownloadItem(selectedItem, session, clientModel);

                        ExportFileTask exportFileTask =
                                new ExportFileTask(this.getActivity(), uri, downloadItem);
                        exportFileTask.execute(new Void[0]);
                    }
                }
            }
        }
    }

    /**
     * Handles one row's overflow menu. Selection, dialogs and request codes mirror the
     * multi-select and tap paths.
     */
    @Override
    public void onItemMenuClick(BackupItem item, MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            // Download and share use the same task and differ only in the fourth flag.
            case R.id.download:

                DownloadSingleFileTask downloadFileTask = new DownloadSingleFileTask(
                        getActivity(), item, true, false, true);
                downloadFileTask.execute(new Void[0]);
                break;

            case R.id.share:

                DownloadSingleFileTask shareFileTask = new DownloadSingleFileTask(
                        getActivity(), item, true, true, true);
                shareFileTask.execute(new Void[0]);
                break;
            case R.id.details:

                if (selectedItem != null) {

                    if (selectedItem != item) {

                        selectedItem.setSelected(false);
                    }
                }

                selectedItem = item;

                selectedItem.setSelected(true);

                browseAdapter.notifyDataSetChanged();

                // For files, the same SelectionStore fields are set as on a tap, with the position
                // fixed at 0.
                if (item.isFile()) {

                    SelectionStore.totalCount = 0;
                    SelectionStore.uploadCount = browseItems.size();
                    SelectionStore.failedCount = item.getSequence();
                    SelectionStore.currentFolder = item.getTimestamp();

                    SelectionStore.setSelectedFiles(browseItems);
                }

                ArrayList<BackupItem> selectedFiles = new ArrayList<BackupItem>();

                selectedFiles.add(item);

                browseCallbacks.showItems(selectedFiles, 0, browseItems.size(), shareModel);

                browseAdapter.notifyDataSetChanged();
                break;
            // Opens the system "create document" screen, named after the item; the export itself
            // runs in onActivityResult with code 1334.
            case R.id.export:

                selectedItem = item;

                Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                saveIntent.addCategory(Intent.CATEGORY_OPENABLE);

                String mimeType = CVUtilMethods.getMimeType(item.getPath());

                if (mimeType == null || CVUtilMethods.isEmptyText(mimeType)) {

                    mimeType = "*/*";
                }

                saveIntent.setType(mimeType);

                saveIntent.putExtra(Intent.EXTRA_TITLE, item.getPath());

                startActivityForResult(saveIntent, 1334);
                break;
            case R.id.viewVersions:

                showVersions(item);

                break;
            case R.id.discussion:

                ((LandingPageListActivity) getActivity()).openDiscussion(shareModel, item);

                break;
            case R.id.delete:

                List<BackupItem> itemsToDelete = new ArrayList<BackupItem>();

                itemsToDelete.add(item);

                confirmDelete(clientModel, itemsToDelete);
                break;
            case R.id.rename:

                DialogFragment folderNameDialog =
                        FolderNameDialogFragment.newInstance(item, shareFolderId, "", "rename_dialog");

                folderNameDialog
                        .setTargetFragment(BrowseListFragment.this, 2);
                folderNameDialog
                        .show(getActivity().getSupportFragmentManager(),
                                getAppContext().getString(R.string.rename_file_dialog_title));
                ((InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, 0);
                break;
            case R.id.move:

                ArrayList<BackupItem> itemsToMove = new ArrayList<BackupItem>();

                itemsToMove.add(item);

                DialogFragment moveSelectionDialog =
                        MoveSelectionDialog.newInstance(clientModel,
                                pathNames.get(pathNames.size() - 1),
                                itemsToMove, shareModel);

                moveSelectionDialog.setTargetFragment(BrowseListFragment.this, 11);
                moveSelectionDialog.show(getActivity().getSupportFragmentManager(),
                        getAppContext().getString(R.string.move));
                break;
        }
    }

    /**
     * Clears the search paging record so pages can load again after the sort.
     */
    @Override
    public void onSortSelected(FileSortOrder order, int index) {

        this.pagesLoadedBySearch.clear();

        applySort(order, index);
    }

    /**
     * When searchPageCount exceeds 1, the list is emptied and reloaded from offset 0, and
     * fetchPage passes sortOrder to the browse call on that path. Otherwise the loaded items are
     * sorted in place with ItemComparator.
     */
    private void applySort(FileSortOrder order, int index) {

        sortOrder = order;

        sortOrderIndex = index;

        if (searchPageCount > 1) {

            browseItems.clear();
            browseAdapter.notifyDataSetChanged();
            initLoadPanel.setVisibility(View.VISIBLE);

            pagesLoadedByFolder.clear();

            if (loadTask != null) {

                loadTask.cancel(true);
            }

            loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(
                    new String[]{pathIds.get(pathIds.size() - 1),
                    Integer.toString(0)});
        } else {

            Collections.sort(browseItems, new ItemComparator(order));
        }

        browseAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the next page when the last row becomes visible. The first != 0 and visible != 0
     * checks keep a short list that fits on screen from triggering it. Pages hold 100 items, and
     * the next offset is itemTotal + 1.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visible, int itemTotal) {

        if (searchPageCount == -1) {

            if (first != 0 && visible != 0 && (first + visible == itemTotal)) {

                // In folder mode, a page count of -1 always loads; otherwise a load happens while
                // the count exceeds the pages shown and the offset was not yet requested. For
                // example, with 100 rows ceil(100/100) = 1, so a count of 3 requests offset 101
                // once. The map entry comes from handleResult after the folder's first load.
                int currentPageCount = pageCountByFolder.get(pathIds.get(pathIds.size() - 1));

                Set<Integer> pages = pagesLoadedByFolder.get(pathIds.get(pathIds.size() - 1));

                if (currentPageCount == -1 || (currentPageCount > ((int) Math.ceil((float) itemTotal / 100))
                        && (pages == null || !pages.contains(itemTotal + 1)))) {

                    if (pages == null) {
                        pages = new HashSet<Integer>();
                    }

                    pages.add(itemTotal + 1);

                    pagesLoadedByFolder.put(pathIds.get(pathIds.size() - 1), pages);

                    loadingPanel.setVisibility(View.VISIBLE);

                    if (loadTask != null) {

                        loadTask.cancel(true);
                    }

                    resetPaging = false;

                    facetSearch = false;

                    loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(
                            new String[]{pathIds.get(pathIds.size() - 1),
                            Integer.toString(itemTotal + 1)});
                }
            }
        } else {

            // In search mode the same rule uses searchPageCount and pagesLoadedBySearch, and
            // exceptions are swallowed so scrolling is never interrupted here.
            int currentTotalCount = searchPageCount;

            try {

                Set<Integer> pages = pagesLoadedBySearch.get(pathIds.get(pathIds.size() - 1));

                if (((first + visible) == itemTotal)
                        && first != 0 && visible != 0
                        && (currentTotalCount > ((int) Math.ceil((float) itemTotal / 100)))
                        && (pages == null || !pages.contains(itemTotal + 1))) {

                    loadingPanel.setVisibility(View.VISIBLE);

                    if (pages == null) {
                        pages = new HashSet<Integer>();
                    }

                    pages.add(itemTotal + 1);

                    pagesLoadedBySearch.put(pathIds.get(pathIds.size() - 1), pages);

                    if (loadTask != null) {

                        loadTask.cancel(true);
                    }

                    resetPaging = false;

                    facetSearch = false;

                    loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(new String[]{pathIds.get(pathIds.size() - 1),
                            Integer.toString(itemTotal + 1)});
                }
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Ignores the extension list and returns "File Type:" followed by the label, for example "File
     * Type:Images".
     */
    public String formatFileTypeLabel(ArrayList<String> fileExtensions,
                                      String fileExtensionsLabel) {

        return "File Type:" + fileExtensionsLabel;
    }

    /**
     * Rebuilds the filter state from the facets picked in the dialog and reloads the current
     * folder from offset 0 as a facet search.
     */
    public void applyFacets(List<MediaItem> facetSelections) {

        filterQuery = "";

        filterNames.removeAll(filterNames);

        filterValues.removeAll(filterValues);

        ((PasscodeLockActivity) getActivity()).getSlidingMenu().showContent();

        String facetLabels = "";

        Iterator<MediaItem> iter = facetSelections.iterator();

        ArrayList<String> extensionList = new ArrayList<String>();

        MediaItem mediaItem;

        while (iter.hasNext()) {

            mediaItem = iter.next();

            // Each pick is classified by its first non-null field, in the order files, url,
            // description, icon name. A file-type pick sets filterQuery to its label; the others
            // add a name/value pair and set "*" only if filterQuery is still blank. For example, a
            // url facet followed by file type "Images" gives "File Type:Images" with one filter
            // pair.
            if (mediaItem.getFiles() != null) {

                extensionList.addAll(mediaItem.getFiles());

                filterQuery = formatFileTypeLabel(extensionList,
                        mediaItem.getCategory());

                // File-type keys are prepended to the banner text, while other keys are appended
                // in brackets.
                facetLabels = mediaItem.getKey() + " " + facetLabels;
            } else if (mediaItem.getUrl() != null) {

                if (filterQuery != null && filterQuery.trim().length() == 0) {

                    filterQuery = "*";
                }

                facetLabels = facetLabels + " [" + mediaItem.getKey() + "]";

                filterNames.add(mediaItem.getType());

                filterValues.add(mediaItem.getUrl());
            } else if (mediaItem.getDescription() != null) {

                if (filterQuery != null && filterQuery.trim().length() == 0) {

                    filterQuery = "*";
                }

                facetLabels = facetLabels + " [" + mediaItem.getKey() + "]";

                filterNames.add(mediaItem.getType());

                filterValues.add(mediaItem.getDescription());
            } else if (mediaItem.getIconName() != null) {

                if (filterQuery != null && filterQuery.trim().length() == 0) {

                    filterQuery = "*";
                }

                facetLabels = facetLabels + " [" + mediaItem.getKey() + "]";

                filterNames.add(mediaItem.getType());

                filterValues.add(mediaItem.getIconName());
            }
        }

        // Both branches empty the list and show the load panel; the banner appears only when a
        // filter was built.
        if (filterQuery != null && filterQuery.trim().length() != 0) {

            searchResultPanel.setVisibility(View.VISIBLE);
            searchResultText.setText(facetLabels);
            browseItems.clear();

            browseAdapter.notifyDataSetChanged();

            initLoadPanel.setVisibility(View.VISIBLE);
        } else {

            searchResultPanel.setVisibility(View.GONE);
            browseItems.clear();

            browseAdapter.notifyDataSetChanged();

            initLoadPanel.setVisibility(View.VISIBLE);
        }

        if (loadTask != null) {

            loadTask.cancel(true);
        }

        resetPaging = false;

        // Marks this load as a facet search; fetchPage also sets the flag whenever the combined
        // query is non-blank.
        facetSearch = true;

        loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions).execute(new String[]{pathIds.get(pathIds.size() - 1),
                Integer.toString(0)});
    }

    /**
     * Runs getPathFromGuid on a plain background thread and stores the result in rootEdgePath;
     * getActivity and session are read from that thread.
     */
    private void loadEdgeDrivePath(final ShareRequest shareItem) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                EdgeDriveClient thisClient = new EdgeDriveClient(
                        getActivity(), null);

                rootEdgePath = thisClient.getPathFromGuid(getActivity(), shareItem.name, shareItem.version,
                        shareItem.weight, false, session);

                Log.d(LOG_TAG, "Root Edge drive path is - " + rootEdgePath);
            }
        }).start();
    }

    /**
     * The new-item button shows only with edit rights, outside versions mode, and when no search
     * or filter is active.
     */
    private void updateNewButtonVisibility() {

        if (canEdit && !showingVersions &&
                (searchQuery == null || searchQuery.trim().length() <= 0) &&
                (filterQuery == null || filterQuery.trim().length() <= 0)) {

            uploadButton.setVisibility(View.VISIBLE);
        } else {

            uploadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to versions mode for item and starts a load from offset 0. fetchPage uses
     * versionsItem's name instead of a folder id, so "" is passed.
     */
    public void showVersions(BackupItem item) {

        if (loadTask != null) {

            loadTask.cancel(true);
        }

        facetSearch = false;

        resetPaging = false;
        showingVersions = true;
        versionsItem = item;

        versionItems = new ArrayList<BackupItem>();

        if (versionItems != null && versionItems.size() == 0) {

            loadTask = new LoadBrowseTask(resetPaging, facetSearch, showingVersions)
                    .execute(new String[]{"", Integer.toString(0)});
        } else {

            browseItems.clear();

            browseItems.addAll(versionItems);

            browseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation before moving items to trash; only the positive button starts
     * DeleteTask.
     */
    protected void confirmDelete(final BackupItem2 clientItem, final List<BackupItem> items) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        DeleteTask deleteTask = new DeleteTask(clientItem, items);
                        deleteTask.execute(new Void[0]);
                        break;

                    default:
                        break;
                }
            }
        };

        // Builds a summary such as "2" + _folder_s_ + " , " + "1" + _file_ for two folders and one
        // file; singular and plural forms come from separate string resources.
        StringBuffer messageText = new StringBuffer();

        int folders = 0, files = 0;

        for (BackupItem item : items) {

            if (item.isFile()) {

                files++;
            } else {

                folders++;
            }
        }

        if (folders > 0) {

            if (folders == 1) {
                messageText.append(folders + getString(R.string._folder_));
            } else {
                messageText.append(folders + getString(R.string._folder_s_));
            }
        }

        if (files > 0) {

            if (folders > 0) {

                messageText.append(" , ");
            }

            if (files == 1) {
                messageText.append(files + getString(R.string._file_));
            } else {
                messageText.append(files + getString(R.string._file_s_));
            }
        }

        DialogHelper.createDeleteConfirmDialog(
                getActivity(),
                getString(R.string.move_to_trash),
                getString(R.string.confirm_move_to_trash),
                messageText.toString(),
                dialogClickListener
        ).show();
    }


    /**
     * Raw AsyncTask taking String parameters {folder id, offset}. Its flags are fixed at
     * construction, while searchQuery, filterQuery, sortOrder and the path lists are read from the
     * fragment when the task runs, so they reflect any later changes.
     */
    public class LoadBrowseTask extends AsyncTask {

        private boolean resetPaging;
        private boolean forceRefresh;
        private boolean facetSearch;
        private boolean showingVersions;

        EdgeDriveClient client;


        /**
         * Normal loads use forceRefresh = false; only swipe refresh uses the private constructor
         * with true.
         */
        public LoadBrowseTask(boolean resetPaging, boolean facetSearch,
                            boolean showingVersions) {

            this(false, resetPaging, facetSearch,
                    showingVersions);
        }

        private LoadBrowseTask(boolean refresh, boolean resetPaging,
                               boolean facetSearch, boolean showingVersions) {

            this.forceRefresh = refresh;

            this.resetPaging = resetPaging;

            this.facetSearch = facetSearch;

            this.showingVersions = showingVersions;
        }

        /**
         * Runs on the main thread before loading. It shows the full-screen panel unless a folder
         * refresh is running, and updates the new-item button when in search or versions mode.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (!showingVersions && refreshing) {

                // refresh handles reloading
            } else {

                initLoadPanel.setVisibility(View.VISIBLE);
            }

            boolean searchActive = (searchQuery != null && searchQuery.trim().length() > 0)
                    || (filterQuery != null && filterQuery.trim().length() > 0);

            if (searchActive || BrowseListFragment.this.showingVersions) {

                updateNewButtonVisibility();
            }
        }

        @Override
        protected ResultSet doInBackground(Object... params) {

            return fetchPage((String[]) params);
        }

        /**
         * Runs on a background thread. The query sent is searchQuery followed by filterQuery, so
         * "report" and "*" give "report*". Every call asks for 100 items starting at params[1].
         */
        protected ResultSet fetchPage(String... params) {

            ResultSet list;

            String searchQuery = BrowseListFragment.this.searchQuery
                    + BrowseListFragment.this.filterQuery;

            boolean searchActive = (BrowseListFragment.this.searchQuery != null && BrowseListFragment.this.searchQuery
                    .trim().length() > 0)
                    || (BrowseListFragment.this.filterQuery != null && BrowseListFragment.this.filterQuery
                    .trim().length() > 0);

            // Any non-blank combined query forces a facet search without a paging reset, whatever
            // the constructor received.
            if (searchQuery.trim().length() > 0) {

                facetSearch = true;

                resetPaging = false;
            }

            // Versions mode browses versionsItem by name, with forceRefresh true and no sort.
            if (showingVersions) {

                client = new EdgeDriveClient(getActivity()
                        .getApplicationContext(), null);

                list = client.browse(clientModel, searchActive, searchQuery, "", session.getLabel(), includeDeleted,
                        versionsItem.getName(), Integer.parseInt(params[1]),
                        100, this, true, "fileSystem", filterNames, filterValues, resetPaging,
                        facetSearch, FileSortOrder.NONE, showingVersions, false, totalCount, edgeDrive, false,
                        false, shareFolderId, shareModel.reference);

            } else { // folder mode

                if (params == null || params.length == 0)
                {

                    client = new EdgeDriveClient(
                            getActivity().getApplicationContext(), null);

                    list = client.browse(clientModel, searchActive, searchQuery, "", session.getLabel(), includeDeleted,
                            pathIds.get(pathIds.size() - 1),
                            Integer.parseInt(params[1]), 100, this, forceRefresh, "fileSystem", filterNames, filterValues,
                            resetPaging, facetSearch, FileSortOrder.NONE, showingVersions, false, totalCount,
                            edgeDrive, false, false, shareFolderId, shareModel.reference);
                } else {

                    // While searching, the path is sent empty; otherwise the folder id from params
                    // is sent.
                    String path = "";

                    if (!searchActive) {

                        path = params[0];
                    }

                    client = new EdgeDriveClient(
                            getActivity().getApplicationContext(), null);

                    list = client.browse(clientModel, searchActive, searchQuery, "", session.getLabel(), includeDeleted,
                            path, Integer.parseInt(params[1]), 100, this, forceRefresh, "fileSystem", filterNames,
                            filterValues, resetPaging, facetSearch, sortOrder, showingVersions, false, totalCount,
                            edgeDrive, false, false, shareFolderId, shareModel.reference);

                    // Records the result's totalCount, so onScroll and applySort treat the screen
                    // as a search.
                    if (searchActive) {

                        BrowseListFragment.this.searchPageCount = list.totalCount;
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(Object result) {

            handleResult((ResultSet) result);
        }

        /**
         * Skips results of cancelled tasks, since a newer load has replaced them. Otherwise it
         * updates sort visibility, hides the load panels and ends any refresh.
         */
        protected void handleResult(ResultSet result) {

            if (!isCancelled()) {

                if ((searchQuery != null && searchQuery.trim().length() > 0)
                        || (filterQuery != null && filterQuery.trim().length() > 0)) {

                    sortMenuItem.setVisible(true);
                } else {

                    if (sortMenuItem != null) {

                        sortMenuItem.setVisible(false);
                    }
                }

                if (initLoadPanel != null) {

                    initLoadPanel.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.GONE);

                    if (refreshing) {

                        refreshing = false;
                    }
                }

                // Results are cached under the ResultSet's errorMessage value. A fresh list is
                // created only when no search is active, so during a search it can stay null.
                List<BackupItem> currentItemList = itemsByFolder
                        .get(result.errorMessage);

                if (currentItemList == null) {

                    if (searchQuery.trim().length() == 0) {

                        currentItemList = new ArrayList<BackupItem>();
                    }
                }

                // pageIndex becomes totalCount and totalCount becomes pageCount; onScroll and back
                // navigation read them under those names.
                totalCount = result.pageIndex;

                pageCount = result.totalCount;

                if (!resetPaging) {

                    // A complete result replaces the visible list. The folder cache is also
                    // emptied when searchQuery is null, or when it is blank, filterQuery is blank
                    // and versions are not shown, because && binds tighter than ||.
                    if (result.complete) {

                        browseItems.clear();

                        // recreate the item list on each page load
                        if (searchQuery == null || searchQuery.trim().length() == 0
                                && (filterQuery == null || filterQuery.trim().length() == 0)
                                && !BrowseListFragment.this.showingVersions) {

                            if (currentItemList != null) {

                                currentItemList.clear();
                            }
                        }
                    }

                    if (browseItems != null && result.items != null) {

                        // Search and filter results go to searchResultsByQuery and the results
                        // banner, and versions results go to neither map. Folder results are
                        // appended to the cache and their counts recorded.
                        if (searchQuery != null
                                && (searchQuery.trim().length() != 0
                                || (filterQuery != null && filterQuery.trim().length() != 0)
                                || BrowseListFragment.this.showingVersions)) {

                            if (searchQuery != null && searchQuery.trim().length() > 0) {

                                searchResultsByQuery.put(searchQuery,
                                        result.items);

                                totalCount = result.pageIndex;

                                browseAdapter.setShowPath(true);

                                searchResultText
                                        .setText(numberFormat.format(totalCount)
                                                + getString(R.string._results_found_for_)
                                                + searchQuery);
                            }

                            if (filterQuery != null && filterQuery.trim().length() > 0) {

                                searchResultsByQuery.put(filterQuery,
                                        result.items);

                                browseAdapter.setShowPath(true);
                            }
                        } else {

                            // No search is active here, so currentItemList was created above if
                            // the cache had none.
                            currentItemList.addAll(result.items);

                            itemsByFolder.put(result.errorMessage, currentItemList);

                            totalCountByFolder.put(result.errorMessage, totalCount);

                            pageCountByFolder.put(result.errorMessage, pageCount);
                        }

                        // Appends to the visible list in every mode, so later pages add rows below
                        // earlier ones.
                        browseItems.addAll(result.items);
                    }

                    // The empty panel shows when nothing came back, or when a complete result had
                    // no items; both cases use the same message.
                    if (result == null || result.items == null
                            || (result.items != null
                            && result.items.size() == 0 && result.complete)) {

                        browseList.setVisibility(View.VISIBLE);

                        emptyPanel.setVisibility(View.VISIBLE);

                        if (searchQuery != null && searchQuery.trim().length() > 0) {

                            emptyText.setText(R.string.no_data_found_);
                        } else {

                            emptyText.setText(R.string.no_data_found_);
                        }
                    } else {

                        emptyPanel.setVisibility(View.GONE);

                        if (browseItems != null) {

                            browseList.setVisibility(View.VISIBLE);
                        }
                    }

                    if (selectedItem != null) {

                        selectedItem.setSelected(false);
                    }

                    // Facet counts in the result refill the filter dialog; a search that returns
                    // none shows the dialog's empty state.
                    if (result != null && result.itemsByKey != null) {

                        if (facetsDialog != null) {

                            facetsDialog.populateFacets(result.itemsByKey);
                        }
                    } else {

                        if (searchQuery != null && searchQuery.trim().length() > 0) {

                            if (facetsDialog != null) {

                                facetsDialog.showEmptyState();
                            }
                        }
                    }
                }

                if (browseAdapter != null) {

                    browseAdapter.notifyDataSetChanged();
                }

                if (swipeRefresh.isRefreshing()) {

                    swipeRefresh.setRefreshing(false);
                }

                // In versions mode the rows are collected into versionItems, the banner names the
                // file, and the menu is rebuilt so search and filter are hidden.
                if (showingVersions) {

                    browseAdapter.setVersionsMode(true);

                    versionItems.addAll(browseItems);

                    searchResultPanel.setVisibility(View.VISIBLE);

                    searchResultText.setVisibility(View.VISIBLE);

                    searchResultText
                            .setText(getString(R.string.versions_of)
                                    + " "
                                    + versionsItem.getPath());

                    getActivity().invalidateOptionsMenu();
                }
            }
        }

        /**
         * Stops the refresh spinner so a superseded load does not leave it spinning.
         */
        @Override
        protected void onCancelled() {


            if (swipeRefresh.isRefreshing()) {

                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Moves items to trash in the background and reports the outcome with a snackbar. A non-empty
     * label on the returned PathCrumb counts as failure; success reloads the current folder with
     * the full panel.
     */
    public class DeleteTask extends AsyncTask {

        private BackupItem2 clientModel;
        private List<BackupItem> items;

        @Override
        protected Object doInBackground(Object[] params) {

            return deleteItems((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            handleDeleteResult((PathCrumb) result);
        }

        public DeleteTask(BackupItem2 model,
                          List<BackupItem> itemList) {

            items = itemList;
            clientModel = model;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * Runs on the background thread and passes the share folder id along with the items.
         */
        protected PathCrumb deleteItems(Void... params) {

            EdgeDriveClient client = new EdgeDriveClient(getActivity());

            return client.deleteShareFiles(clientModel, items, shareFolderId);
        }

        protected void handleDeleteResult(PathCrumb result) {

            super.onPostExecute(result);

            if (result.getLabel() != null && result.getLabel().length() > 0) {

                ShareUtils.showSnackbar(coordinatorLayout, R.string.delete_failed_toast);
            } else {

                ShareUtils.showSnackbar(coordinatorLayout, R.string.delete_successful_toast);

                refreshIfCurrent(clientModel.getItemState(),
                        pathNames.get(pathNames.size() - 1), true);
            }
        }
    }

    /**
     * Resolves the picked URIs to local paths off the main thread behind a progress dialog, then
     * queues one upload per path in the upload database and starts the upload service.
     */
    private class UploadFilesTask extends AsyncTask {

        Activity activity;

        List<Uri> uris;

        String parentGuid;

        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {

            return copyFiles((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            uploadFiles((List<String>) result);
        }

        public UploadFilesTask(Activity activity, List<Uri> uris, String parentGuid) {

            this.activity = activity;

            this.uris = uris;

            this.parentGuid = parentGuid;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, getString(R.string.preparing_files_to_upload), "");
        }

        protected List<String> copyFiles(Void... params) {

            return FileUtils.resolveUriPaths(activity, uris);
        }

        /**
         * Runs on the main thread. Each upload targets the current path and parentGuid. When the
         * lookup's getProgress is 0, a new row is inserted; otherwise the existing row is reset to
         * error code 0 and READY_TO_UPLOAD.
         */
        protected void uploadFiles(List<String> paths) {

            super.onPostExecute(paths);

            // Closes the progress dialog opened in onPreExecute before queuing starts.
            progressDialog.cancel();

            UploadDatabaseHandler database = new UploadDatabaseHandler(activity);

            for (String path : paths) {

                Log.d(LOG_TAG, " file copied to - " + path);

                UploadTask upload = CVUtilMethods.createUploadTaskFromItem(session, clientModel, path,
                        pathNames.get(pathNames.size() - 1), false, shareModel.version, parentGuid);

                UploadTask existingUpload = database.getUploadModelByPathAndUploadPath(session.getLabel(),
                        upload.getProgress(), upload.getFileName(), upload.getErrorMessage(),
                        session.getCategory());

                if (existingUpload.getProgress() == 0) {

                    database.insertUpload(upload);
                } else {

                    upload.setErrorCode(0);
                    upload.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);

                    database.updateUpload(upload);
                }

                // Bring up the upload manager service if it isn't running already
                Intent intent = new Intent(getAppContext(),
                        UploadServiceUsedForAutoUpload.class);
                intent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);

                // From Oreo on, a service started from the background must go through
                // startForegroundService. The service is started once per path, and repeated
                // starts reach the same running service.
                if (NotificationHelper.isOreoOrLater()) {
                    getAppContext().startForegroundService(intent);
                } else {
                    getAppContext().startService(intent);
                }
            }
        }
    }
}
