package com.telnerex.mobile.edge.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.BrowseListHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.NetworkShareModel;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.NetworkShareBrowseActivity;
import com.telnerex.mobile.edge.activity.task.DownloadFilesTask;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.activity.task.ExportFileTask;
import com.telnerex.mobile.edge.adapter.BrowseListAdapter;
import com.telnerex.mobile.edge.adapter.BrowseListAdapter2;
import com.telnerex.mobile.edge.adapter.NavSpinnerAdapter;
import com.telnerex.mobile.edge.model.SelectionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment for browsing and selecting content of a network share
 */
public class NetworkShareBrowseFragment extends SlidingMenuFragment implements
        AbsListView.OnScrollListener, BrowseListAdapter.ItemMenuListener {
    public AsyncTask loadTask;
    protected static final String TAG = NetworkShareBrowseFragment.class
            .getSimpleName();
    // indicates whether a swipe refresh is going on
    private boolean refreshing = false;
    private boolean unusedFlag = false;
    private boolean flagV = false;
    private boolean flagW = false;
    private ListView listView;
    private BrowseListAdapter2 adapter;
    public static List<BackupItem> sharedItems = new ArrayList<>();
    private List<BackupItem> items;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout emptyView;
    private int currentFolderId = -1;
    private int loadedFolderId = -1;
    private TextView emptyText;
    private RelativeLayout initialLoadIndicator;
    private Toolbar toolbar;
    private Spinner navSpinner;
    private RelativeLayout rootLayout ;
    private List<String> pathIds = new ArrayList<String>();
    private List<String> navLabels = new ArrayList<String>();
    private RelativeLayout handHint;
    private Map<String, Set<Integer>> pageRequests = new HashMap<String, Set<Integer>>();
    private Map<String, SelectionState> cachedListings = new HashMap<String, SelectionState>();
    public BackupItem2 shareHandler; // details of the selected network share
    private ViewOptions userSession;
    private HashSet<BackupItem> selectedItems = new HashSet<BackupItem>();
    private BackupItem pendingExportItem; // item to be exported
    private RelativeLayout loadIndicatorPanel;
    NavSpinnerAdapter navigationAdapter;
    private FileSortOrder sortOrder = FileSortOrder.NONE;

    private int pageNumber = -1;
    private int pageCursor = -1;
    private boolean showHidden = false;
    private boolean flagL = false;
    private int itemCount = 0;
    private String machinePassword;
    private NetworkShareModel networkShareModel;

    /**
     *
     * @param params arguments of the fragment
     * @return NetworkShareBrowseFragment
     */
    public static NetworkShareBrowseFragment newInstance(Bundle params) {
        NetworkShareBrowseFragment fragment = new NetworkShareBrowseFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see SlidingMenuFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Network shares are opened only with a "network_share_model" argument; the lines after
        // this block read networkShareModel unconditionally.
        super.onCreate(savedInstanceState);
        if(getArguments().getSerializable("network_share_model") != null){
            networkShareModel = (NetworkShareModel) getArguments().getSerializable("network_share_model");
            shareHandler =  CVUtilMethods.toDetails(networkShareModel);
        }
        machinePassword = getArguments().getString("machine_password");
        // pathIds and navLabels move in step: index i of each describes the same level, index 0 is
        // the share root, and the last pathId is the folder being listed.
        pathIds.add(networkShareModel.getName()); // this path will be passed when fetching the items
        navLabels.add(networkShareModel.getName()); // this label will be shown in the spinner
        userSession = CurrentUserCache.getCurrentUser();

    }

    /*
     * (non-Javadoc)
     *
     * @see SlidingMenuFragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_list_fragment, container,
                false);
        rootLayout = (RelativeLayout)view.findViewById(R.id.browseRoot);
        handHint = (RelativeLayout)view.findViewById(R.id.hand_both);
        handHint.setVisibility(View.GONE);

        emptyView = (RelativeLayout) view.findViewById(R.id.noBrowseText);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) view.findViewById(R.id.noBrowseFirstLine);

        listView = (ListView) view.findViewById(R.id.browseList);

        swipeRefresh = (SwipeRefreshLayout) view
                .findViewById(R.id.browse_swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.accentColor,
                R.color.accentColor, R.color.accentColor, R.color.accentColor);

        initialLoadIndicator = (RelativeLayout) view
                .findViewById(R.id.loadIndicatorInit);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        items = new ArrayList<BackupItem>();

        // The adapter is built over items, and the code always clears and refills that list in
        // place rather than replacing it, followed by notifyDataSetChanged.
        adapter = new BrowseListAdapter2(getActivity(), items, this,shareHandler,false, showHidden, false,
                null, true, true,false);
        // set the adapter
        listView.setAdapter(adapter);
        // register the browse scroll listener
        listView.setOnScrollListener(this);

        loadIndicatorPanel = (RelativeLayout) view
                .findViewById(R.id.loadIndicatorPanel);
        // The first page is requested here, before onViewCreated registers the click, selection
        // and refresh listeners.
        loadIndicatorPanel.setVisibility(View.GONE);
        // load page
        loadPage(0);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listener for item clicks on the listview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v,
                                    int position, long arg3) {
                // get the browse model from the model
                BackupItem item = (BackupItem) parent
                        .getItemAtPosition(position);
                // if it is folder or deleted
                if (item.folder || item.deleted) {
                    // Entering a folder pushes one level onto both lists; handleBack and
                    // navigateToLevel pop them again.
                    pathIds.add(item.getName()); // keep a copy of the current path
                    navLabels.add(item.getPath()); // keep a copy of the current label
                    // request the new page
                    loadPage(0);
                    // clear the view
                    items.clear();
                    // Clearing after loadPage is still safe, because onPostExecute runs on the
                    // main thread only after this handler returns.
                    adapter.notifyDataSetChanged();
                    // refresh the spinner
                    refreshNavigation();
                }

            }
        });
        // this helps us to show multi select list select menu
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            MenuItem downloadMenuItem;
            // Despite its name, this counts checked items that are not files; download stays
            // hidden while it is above zero.
            int selectedFileCount = 0;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Selected items are marked expanded while checked, so closing the mode has to
                // reset that flag before the set is emptied.
                for (BackupItem item : selectedItems) {
                    // set the backup item expanded to false
                    item.setExpanded(false);
                }

                // removeAll with the set itself empties it.
                selectedItems
                        .removeAll(NetworkShareBrowseFragment.this.selectedItems);
                adapter.notifyDataSetChanged();

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A new action mode starts with nothing checked, so the count restarts at zero.
                selectedFileCount = 0;
                if (pendingExportItem != null) {
                    // deselect the pending export item
                    pendingExportItem.setSelected(false);
                }
                mode.getMenuInflater().inflate(R.menu.browse_multi_select_menu,
                        menu);
                // unfavorite option should not be visible
                menu.findItem(R.id.menu_browse_unfavorite).setVisible(false);
                downloadMenuItem = menu.findItem(R.id.menu_browse_download);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.menu_browse_unfavorite:
                        result = true;
                        break;

                    case R.id.menu_browse_download:
                        // The selection is copied before mode.finish(), which ends the mode
                        // through onDestroyActionMode and empties selectedItems.
                        ArrayList<BackupItem> list = new ArrayList<BackupItem>(
                                selectedItems);
                        DownloadFilesTask task = new DownloadFilesTask(
                                getActivity(), list, shareHandler,
                                false, false);
                        task.execute();
                        mode.finish();
                        result = true;
                        break;

                    default:
                }

                return result;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // position indexes items, the same list the adapter shows.
                BackupItem selectedItem = items.get(position);
                if (checked) {
                    selectedItems.add(items.get(position));
                    if (!selectedItem.isFile()) {
                        ++selectedFileCount;
                    }

                } else {
                    selectedItems.remove(items.get(position));
                    if (!selectedItem.isFile()) {
                        --selectedFileCount;
                    }
                }

                items.get(position).setExpanded(checked);
                adapter.notifyDataSetChanged();
                // The title is only updated while something is checked; when the last item is
                // unchecked it keeps its previous text.
                if (selectedItems.size() > 0) {
                    mode.setTitle(selectedItems.size()
                            + getString(R.string._selected));
                }
                // disable download if any of the file selected are folder
                if (selectedFileCount > 0) {
                    downloadMenuItem.setVisible(false);
                } else {
                    downloadMenuItem.setVisible(true);
                }

            }
        });

        // set the refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                // This flag stops onPreExecute from showing the full-screen indicator over the
                // swipe spinner; onPostExecute resets it.
                refreshing = true;
                // hide the no items layout
                emptyView.setVisibility(View.GONE);
                // clear the page request set
                pageRequests.clear();
                // refresh the page
                loadPage(0);
            }
        });

    }

    /*
     * (non-Javadoc)
     *
     * @see SlidingMenuFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must be a NetworkShareBrowseActivity, or this cast throws
        // ClassCastException.
        toolbar = ((NetworkShareBrowseActivity) getActivity()).getToolbar();
        navSpinner = (Spinner) toolbar.findViewById(R.id.spinner_nav);
        // create the adapter with the navigation model
        navigationAdapter = new NavSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, navLabels);
        navSpinner.setAdapter(navigationAdapter);
        // set the listener for item selection
        navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1,
                                       int position, long id) {
                // The last entry is the current level; refreshNavigation selects it
                // programmatically, and this check keeps that from triggering a reload.
                if (position != navLabels.size() - 1) {
                    // navigate to the current level
                    navigateToLevel(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * this method queues up the asynctask to load the correct the page
     *
     * @param offset
     */
    private void loadPage(int offset) {
        // Only the newest load is applied: a task cancelled here gets onCancelled instead of
        // onPostExecute. The thread pool keeps loads from waiting behind other AsyncTasks run with
        // execute().
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // create a new loadPage task and queue it for execution
        loadTask = new LoadPageTask(offset).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * this method refreshes the navigation view
     */
    private void refreshNavigation() {
        navigationAdapter.notifyDataSetChanged();
        // The spinner always shows the deepest level.
        navSpinner.setSelection(navLabels.size() - 1);
    }

    /**
     * this method load data from cache if available. If the data is not
     * available then it fill fetch data by calling backend. If the data is
     * available in the cache it will refresh the view
     * <p>
     * use the path id to query the cache
     * </p>
     * @param level
     */
    public void navigateToLevel(final int level) {
        // cancel if a load task is running
        if (loadTask != null) {
            // Levels are dropped from the end down to level + 1, together with their cached
            // listings. Example: with [share, a, b, c] and level 1, c and b go and [share, a]
            // remains.
            loadTask.cancel(true);
        }
        // remove the elements that are at a level below the current level
        for (int i = pathIds.size() - 1; i > level; --i) {
            // remove the path ids and the label
            String pathId = pathIds.remove(i);
            navLabels.remove(i);
            cachedListings.remove(pathId);
        }
        // load the pathid from cache
        String pathId = pathIds.get(pathIds.size() - 1);
        // load the cached listing

        SelectionState cachedListing = cachedListings.get(pathId);
        // total holds the pageIndex stored by createCache and is passed back to the backend as
        // currentFolderId.
        currentFolderId = cachedListing.total;
        // refresh the navigation
        refreshNavigation();

        // if there are files that are cached
        if (cachedListing.items != null && cachedListing.items.size() > 0) {
            // clear the view
            items.clear();
            // add the items
            items.addAll(cachedListing.items);
            // refresh the list
            if (adapter != null) {
                // With cached items the listing is restored without any request; otherwise the
                // level is fetched again from offset 0.
                adapter.notifyDataSetChanged();
            }
            // hide the initial load indicator
            initialLoadIndicator.setVisibility(View.GONE);
            loadIndicatorPanel.setVisibility(View.GONE);
            // show the listing
            if (items.size() > 0) {
                // show the list view
                emptyView.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            // show a placeholder
            initialLoadIndicator.setVisibility(View.VISIBLE);
            // hide the no items label
            emptyView.setVisibility(View.GONE);
            // reload page
            loadPage(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1334 is the request code used for the export document picker in onItemMenuClick.
        if (requestCode == 1) {
            // nothing to do for this request
        } else if (requestCode == 1334) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.d(TAG, "item is - " + uri.toString());
                    // pendingExportItem was set before the picker was launched and is the file
                    // written to the chosen uri.
                    DownloadItem downloadItem = CVUtilMethods
                            .toDownloadItem(pendingExportItem,
                                    userSession, shareHandler);
                    ExportFileTask exportFileTask = new ExportFileTask(
                            getActivity(), uri, downloadItem);
                    exportFileTask.execute();
                }
            }
        }

    }

    /*
     * handles the back button click
     */
    private boolean handleBack() {
        // Returns true when the back press was consumed by going up one level, false when the root
        // was left and the activity finished.
        boolean result = false;
        // clear the pageRequest map
        pageRequests.clear();
        // cancel the loadTask if running
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Only a running load is cancelled here, unlike loadPage, which cancels whatever task
            // is stored.
            loadTask.cancel(true);
        }
        if (pendingExportItem != null) {
            pendingExportItem.setSelected(false);
        }
        // hide the no items text
        emptyView.setVisibility(View.GONE);
        // show the listview
        listView.setVisibility(View.VISIBLE);
        // check if the size of the the pathid size is one
        if (pathIds.size() == 1) {
            // pop the cache and remove the content
            cachedListings.remove(pathIds.get(0));
            // remove this from the list
            pathIds.removeAll(pathIds);
            // At the root the navigation lists, the static sharedItems and the cursor are all
            // cleared before the activity finishes.
            navLabels.removeAll(navLabels);
            // remove all the files that are in the shared set
            sharedItems.removeAll(sharedItems);
            // clear the cursor
            pageCursor = -1;
            // finish the activity
            getActivity().finish();
        } else {
            // clear the adapter
            items.clear();
            // Below the root one level is popped: the current path, its label and its cache entry
            // go, and the parent is shown from its cache or reloaded.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // load the pathid from cache and remove it
            String pathId = pathIds.remove(pathIds.size() - 1);
            // remove the level from the label
            navLabels.remove(navLabels.size() - 1);
            // remove from the cache
            cachedListings.remove(pathId);
            // load the parent path and retrieve the listing

            // load the cached listing
            SelectionState cachedListing = cachedListings.get(pathIds
                    .get(pathIds.size() - 1));
            currentFolderId = cachedListing.total;
            // if there are files that are cached
            if (cachedListing.items != null && cachedListing.items.size() > 0) {
                // clear the view
                items.clear();
                // add the items
                items.addAll(cachedListing.items);
                // add the items to share items list
                sharedItems.clear();
                // sharedItems is static, so it is replaced with the restored parent listing rather
                // than added to.
                pageCursor = -1;
                sharedItems.addAll(cachedListing.items);
                // refresh the list

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // hide the initial load indicator
                initialLoadIndicator.setVisibility(View.GONE);
                loadIndicatorPanel.setVisibility(View.GONE);
            } else {
                // show a placeholder
                initialLoadIndicator.setVisibility(View.VISIBLE);
                // hide the no items label
                emptyView.setVisibility(View.GONE);
                // reload page
                loadPage(0);
            }
            // refresh the navigation
            refreshNavigation();
            // indicate that we handled the event
            result = true;
        }
        // Returns false at the root, so the caller may handle the key as well.
        return result;
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                result = handleBack();
                break;
            default:
                // call parent's implementation
                result = super.handleKeyEvent(keyCode, keyEvent);
                break;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.telnerex.mobile.edge.adapter.BrowseListAdapter.ItemMenuListener#onItemMenuClick(com.telnerex.mobile.base.model.BackupItem, android.view.MenuItem)
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onItemMenuClick(BackupItem item, MenuItem menuItem) {
        // based on the menu click appropriate action has to be taken such as
        // download or export of the file
        switch (menuItem.getItemId()) {
            // Download and export act on the single item whose menu was used, independent of any
            // multi-selection.
            case R.id.download:
                DownloadSingleFileTask downloadTask = new DownloadSingleFileTask(
                        getActivity(), item, true, false, true);
                downloadTask.execute();
                break;
            // ACTION_CREATE_DOCUMENT needs API 19, hence the KITKAT target on this method.
            case R.id.export:
                // remember the item to export
                pendingExportItem = item;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String mimeType = CVUtilMethods.getMimeType(item.getPath());
                intent.setType(mimeType == null
                        || CVUtilMethods.isEmptyText(mimeType) ? "*/*" : mimeType); // put */*
                // when
                // the mime type
                // is
                // null/blank
                intent.putExtra(Intent.EXTRA_TITLE, item.getPath());
                // When nested, the picker is started from the parent fragment, so the result is
                // delivered there.
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(intent,
                            1334);
                } else {
                    startActivityForResult(intent,
                            1334);
                }
            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
        // do nothing

    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    // When the list is scrolled to end
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // if the listview is scrolling further down
        if (firstVisibleItem != 0
                && visibleItemCount != 0
                && (firstVisibleItem + visibleItemCount) == totalItemCount) {
            // check the page request cache to see what is the next page request
            String pathId = pathIds.get(pathIds.size() - 1);
            SelectionState existingPageRequests = cachedListings
                    .get(pathId);
            Set<Integer> pageRequest = null;
            // next is the offset stored in the cached listing of the current path, which
            // createCache fills from the result's totalCount; 0 when there is no cache entry.
            int next = 0;
            if (existingPageRequests != null) {
                next = existingPageRequests.offset;
                pageRequest = existingPageRequests.selectedIds;
            }
            // unless the next is -1, skip when the pages of 100 items are
            // already loaded or the next offset was already requested
            if (next != -1
                    && (next <= (int) Math.ceil(totalItemCount / 100.0F)
                    || (pageRequest != null && pageRequest
                    .contains(totalItemCount + 1)))) {
                // Loading is skipped unless next is -1 or more than the 100-item pages shown.
                // Example: with 100 items shown, ceil(100 / 100.0) = 1, so any next of 1 or less
                // stops it.
                return;
            }

            // if the pageRequest is null then create a HashSet object
            if (pageRequest == null) {
                // The next request starts one past the items shown, e.g. 101 after 100, and that
                // offset is recorded under the current path in pageRequests.
                pageRequest = new HashSet<Integer>();
            }
            // add nextPage
            pageRequest.add(totalItemCount + 1);
            // save the pageRequests
            pageRequests.put(pathIds.get(pathIds.size() - 1), pageRequest);
            // show the loading indicator
            loadIndicatorPanel.setVisibility(View.VISIBLE);
            // load the nextPage
            loadPage(totalItemCount + 1);
        }
    }

    /*
     * applies a loaded page to the listing and the cache
     */
    private void applyResult(ResultSet resultSet) {

        // clear the listings
        if (resultSet.complete) {
            // clear the items
            items.clear();

            // A complete result replaces the listing, so items is emptied before new results are
            // appended.
            loadedFolderId = resultSet.totalCount;
            currentFolderId = resultSet.pageIndex;
        }
        // add new listing results
        if (items != null && resultSet.items != null) {
            // The cache entry is created first so that appendToCache finds it for the current
            // path.
            if (resultSet.complete) {
                // create the cache if it was complete
                createCache(resultSet);
            }
            // append results to cache
            appendToCache(resultSet);
            // add the items
            items.addAll(resultSet.items);
        }
    }

    /*
     * appends the loaded items to the cached listing of the current path
     */
    private void appendToCache(ResultSet resultSet) {
        // retrieve the current page text and look up the cache
        String pathId = pathIds.get(pathIds.size() - 1);
        // get the cached listing
        SelectionState cachedListing = cachedListings.get(pathId);
        // append to cache
        cachedListing.limit = pageNumber;
        // Requires an entry for the current path, which only createCache adds; appending a result
        // before a complete one has been applied throws NullPointerException.
        cachedListing.items.addAll(resultSet.items);
    }

    /*
     * creates the cached listing of the current path
     */
    private void createCache(ResultSet resultSet) {
        // retrieve the current page text and look up the cache
        String pathId = pathIds.get(pathIds.size() - 1);
        // create a object for the cache
        SelectionState cachedListing = new SelectionState();
        // set the limit
        cachedListing.limit = pageNumber;
        // set the total
        cachedListing.total = resultSet.pageIndex;
        // total keeps pageIndex and offset keeps totalCount; navigateToLevel and handleBack read
        // total back, and onScroll reads offset as the next offset.
        currentFolderId = resultSet.pageIndex;
        cachedListing.offset = resultSet.totalCount;
        loadedFolderId = resultSet.totalCount;
        // add to cachedlistings
        cachedListings.put(pathId, cachedListing);
    }

    /**
     * {@link AsyncTask} to load a page of files
     */
    private class LoadPageTask extends AsyncTask<String, Void, ResultSet> {

        /**
         * Offset to start loading page at
         */
        private int page;

        /**
         * Creates an {@link AsyncTask} to load a page of results from the given
         * offset
         *
         * @param page Page number to fetch
         */

        public LoadPageTask(int page) {
            // Despite the name, page is an item offset: 0 for the first page, then the item count
            // + 1 from onScroll.
            this.page = page;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // if the initial load indicator is not null and not refreshing
            if (initialLoadIndicator != null) {
                // The full-screen indicator is shown only for a first page that is not a swipe
                // refresh; later pages use loadIndicatorPanel.
                if (!refreshing && page == 0) {
                    initialLoadIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        protected com.telnerex.mobile.base.model.ResultSet doInBackground(
                String... params) {
            // Fetches 100 items from the given offset for the deepest path, always unsorted.
            return new BrowseListHandler(getActivity()).browseNetworkShare(shareHandler,userSession.getLabel(), false, pathIds
                    .get(pathIds.size() - 1), page, 100, this,
                    FileSortOrder.NONE,currentFolderId,networkShareModel.getOwner(),machinePassword);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(ResultSet result) {
            super.onPostExecute(result);
            // hide the loading indicators
            if (initialLoadIndicator != null) {
                // hide the loading indicator
                initialLoadIndicator.setVisibility(View.GONE);
                loadIndicatorPanel.setVisibility(View.GONE);
                // stop the refreshing mode
                if (refreshing) {
                    refreshing = false;
                }

            }
            // render the view
            applyResult(result);
            // The empty text is shown when no items came back, or when a complete result holds
            // zero items.
            if (result.items == null
                    || (result.items != null && result.items.size() == 0 && result.complete)) {
                // show the no items text
                listView.setVisibility(View.VISIBLE);

                emptyView.setVisibility(View.VISIBLE);
                // The token is matched case-insensitively to choose between a communication error
                // and a plain no-data message.
                if (result.token != null
                        && !CVUtilMethods.isEmptyText(result.token)
                        && result.token.toLowerCase().contains(
                        "unable to communicate")) {
                    emptyText.setText(R.string.unable_to_communicate_error);
                } else {
                    emptyText.setText(R.string.no_data_found_);
                }

            } else {
                // make sure the emptyview is not visible if there is list
                // available
                emptyView.setVisibility(View.GONE);
                // make sure the list is visible
                if (items != null) {
                    listView.setVisibility(View.VISIBLE);
                }
            }
            // deselect the pending export item
            if (pendingExportItem != null) {
                // Any finished load clears the selection of the pending export item.
                pendingExportItem.setSelected(false);
            }
            // refresh the view
            if (adapter != null) {
                adapter.notifyDataSetChanged();

            }
            // cancel the swipe refresh if refreshing
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // stop the refreshing and refreshing box
            if (swipeRefresh.isRefreshing()) {
                // Cancelled tasks never reach onPostExecute, so the swipe spinner is stopped here;
                // the other load indicators are left as they were.
                swipeRefresh.setRefreshing(false);
            }
        }
    }
}
