/*
 * Shows the trash as a browse list built on BrowseItemBaseFragment's shared state, and lets the
 * user restore chosen items or empty the trash. onCreate marks the fragment as in the trash and
 * seeds a single "Trash" path, which loadPage passes to BrowseTask. BrowseTask fetches a page off
 * the main thread, and its onPostExecute folds the result into items, the per-path cache or the
 * search results before updating the views. RestoreTask and EmptyTrashTask call the client's trash
 * operation and, on success, reload page 0, so the list follows each change.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.model.ActionType;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.model.SelectionState;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.List;

public class TrashFragment extends BrowseItemBaseFragment {

    private static final String TAG = TrashFragment.class.getSimpleName();
    MenuItem emptyTrashMenuItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inTrash = true;
        // The path lists must be seeded here, before onViewCreated calls loadPage, because
        // loadPage reads the last entry of folderNames and would fail on an empty list.
        initTrashPaths();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_browse_recycler_view;
    }

    @Override
    public void onViewCreated(View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        browseAdapter.setPathVisible(true);
        // Through loadPage, reset true becomes BrowseTask's showProgress, so the first load shows
        // the progress bar.
        loadPage(0, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The folder spinner and the tag search item are hidden and a fixed trash title is shown,
        // as the trash has only the one path seeded in initTrashPaths.
        navSpinner.setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.trash);
        emptyTrashMenuItem = menu.findItem(R.id.menu_empty_trash);
        emptyTrashMenuItem.setVisible(true);
        emptyTrashMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showEmptyTrashConfirm(clientModel);
                // Returning false leaves the click unconsumed, so the menu's normal selection
                // handling still runs after the confirm dialog opens.
                return false;
            }
        });
        searchByTagsMenuItem.setVisible(false);

    }

    @Override
    public void loadPage(int index, boolean reset) {
        // The previous task is cancelled first, so an older page cannot land after a newer
        // request; a cancelled task skips onPostExecute and only clears the swipe spinner in
        // onCancelled.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // BrowseTask's constructor takes (resetList, showProgress), so versionsMode fills
        // resetList and reset fills showProgress.
        searchTask = new BrowseTask(versionsMode, reset);
        // The arguments are the current folder name ("Trash" after initTrashPaths) and the page
        // index as text, which doInBackground parses back with Integer.parseInt.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                folderNames.get(folderNames.size() - 1),
                Integer.toString(index));
    }

    public void initTrashPaths() {
        // Each of the three lists gets one entry for the trash level: a name, a title and an empty
        // path.
        folderNames.add("Trash");
        navTitles.add("Trash");
        folderPaths.add("");
    }

    @Override
    public void reloadItems() {
        // Here it only hides the floating action button; BrowseTask.onPreExecute calls it when a
        // search, filter or versions load starts.
        fab.setVisibility(View.GONE);
    }

    @Override
    public void refreshItems() {
        swipeRefresh.setRefreshing(true);
        // With reset false, BrowseTask's showProgress is false, so only the swipe spinner shows;
        // onPostExecute or onCancelled turns it off.
        loadPage(0, false);
    }

    @Override
    public void showFilterDialog() {

        // With a non-blank search or filter query, default loading is turned off before the facet
        // dialog opens; without a controller nothing is shown.
        if (listController != null && (searchQuery != null && searchQuery.trim().length() > 0 ||
                filterQuery != null && filterQuery.trim().length() > 0)) {
            listController.setLoadDefaults(false);
        }
        if (listController != null) {
            listController.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.facets));
        }

    }

    @Override
    public void showVersions(BackupItem item) {
    }

    @Override
    public void restoreItems(List<BackupItem> trashItems){
        // Runs on the thread pool, with clientModel as the restore target and the chosen trash
        // items as the list.
        new RestoreTask(clientModel, trashItems)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getActionMenuId() {
        return R.menu.trash_multi_select_menu;
    }

    private void showEmptyTrashConfirm(final BackupItem2 trashItem) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only the positive button starts the empty-trash request; any other
                        // button does nothing in this switch. execute() puts the task on
                        // AsyncTask's serial executor, unlike the pooled browse and restore tasks.
                        new EmptyTrashTask(clientModel, null).execute();
                        break;
                }
            }
        };

        Dialog dialog = DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.menu_empty_trash) , getString(R.string.confirm_clear_trash), "", confirmListener).create();
        dialog.show();
    }


    private void handleBrowseResult(ResultSet browseResult) {
        // A null result, such as the one from a task that had no client model, leaves items and
        // the page counters untouched.
        if (browseResult == null) {
            return;
        }

        // A complete result replaces the list: items is cleared and the counters are taken from
        // it. An incomplete one is appended to what is already shown.
        if (browseResult.complete) {
            items.clear();
            totalPages = browseResult.totalCount;
            currentPage = browseResult.pageIndex;
        }
        if (items != null && browseResult.items != null) {
            if (!versionsMode) {
                // With an active query, the page goes to pendingByPath keyed by the query text and
                // the result banner is updated; otherwise it goes to the per-folder cache.
                if (searchQuery != null && (searchQuery.trim().length() != 0 || filterQuery != null && filterQuery.trim().length() != 0)) {

                    if (searchQuery != null && searchQuery.trim().length() > 0) {
                        pendingByPath.put(searchQuery, browseResult.items);
                        currentPage = browseResult.pageIndex;
                        browseAdapter.setSearchMode(true);
                        // The banner starts with currentPage, just set from pageIndex; for
                        // pageIndex 3 and query "cat" it reads the formatted 3, the results text,
                        // then "cat".
                        searchDisplayText.setText(numberFormat.format(currentPage) + getString(R.string._results_found_for_) + searchQuery);
                    }

                    if (filterQuery != null && filterQuery.trim().length() > 0) {
                        pendingByPath.put(filterQuery, browseResult.items);
                        browseAdapter.setSearchMode(true);
                        // When both queries are set, this text replaces the search banner and
                        // shows the filter's label rather than its raw query.
                        searchDisplayText.setText(numberFormat.format(currentPage) + getString(R.string._results_found_for_) + filterLabel);
                    }
                } else {
                    if (browseResult.complete) {
                        // The cache entry is created only on a complete result, before the update
                        // below adds this page's items to it.
                        createCachedBrowseState(browseResult);
                    }
                    updateCachedBrowseState(browseResult);
                }
            }
            // In all three branches the page is also appended to the visible list, after any
            // caching above.
            items.addAll(browseResult.items);
        }
    }

    private void updateCachedBrowseState(ResultSet browseResult) {
        String path = folderNames.get(folderNames.size() - 1);
        // Expects an entry for this path made earlier by createCachedBrowseState; the sort order
        // is refreshed and the page's items are appended.
        SelectionState state = entriesByPath.get(path);
        state.limit = savedSortOrder;
        state.items.addAll(browseResult.items);
    }

    private void createCachedBrowseState(ResultSet browseResult) {
        String path = folderNames.get(folderNames.size() - 1);

        SelectionState state = new SelectionState();
        state.limit = savedSortOrder;
        // pageIndex is stored in total and totalCount in offset, and both are mirrored into
        // currentPage and totalPages.
        state.total = browseResult.pageIndex;
        currentPage = browseResult.pageIndex;
        state.offset = browseResult.totalCount;
        totalPages = browseResult.totalCount;
        // An existing entry for the same path is replaced, so a complete reload starts the cache
        // over.
        entriesByPath.put(path, state);
    }

    /**
     * Loads one page of trash entries; execute takes the folder name and the page index as text.
     * searchActive, sortOnly and allowCache start false, and only the query check in
     * doInBackground changes the first two.
     */
    public class BrowseTask extends AsyncTask<String, Void, ResultSet> {
        private boolean searchActive;
        private boolean sortOnly;
        private boolean showProgress;
        private boolean allowCache;
        private boolean resetList;

        EdgeDriveClient browseEngine;

        public BrowseTask(boolean resetList, boolean showProgress) {
            this.resetList = resetList;
            this.showProgress = showProgress;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // reloadItems runs on the main thread before the fetch, but only for a search, filter
            // or versions load.
            boolean searchInProgress = (searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0);
            if (searchInProgress || versionsMode) {
                reloadItems();
            }
        }

        protected ResultSet doInBackground(String... params) {
            ResultSet result = null;
            // pendingRefresh is a fragment field shared with the main thread; it is set here on
            // the worker thread and then passed to browse.
            pendingRefresh = true;
            boolean searchInProgress = (searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0);
            if (searchInProgress) {
                searchActive = true;
            }
            // The two queries are joined with no separator: search "cat" and filter "pdf" give
            // "catpdf". A blank combination leaves searchActive and sortOnly as they were.
            String combinedQuery = (searchQuery != null ? searchQuery : "") + (filterQuery != null ? filterQuery : "");
            if (combinedQuery.trim().length() > 0) {
                searchActive = true;
                sortOnly = false;
            }
            if (params != null && params.length != 0) {

                if (clientModel != null) {
                    String folderPath = params[0];
                    browseEngine = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                    // Pages hold 100 entries and the page index comes from params[1]; this branch
                    // sorts by the current sortOrder, while the root branch below asks for
                    // FileSortOrder.NONE.
                    result = browseEngine.browse(clientModel, searchInProgress,
                            combinedQuery, "", session.getLabel(), pendingRefresh,
                            folderPath, Integer.parseInt(params[1]), 100, this, allowCache,
                            "fileSystem", filterIds, filterValues, sortOnly,
                            searchActive, sortOrder, resetList, false, currentPage, edgeDrive,
                            true, false, 0, "");
                    // For a query, pendingPage takes the result's total count.
                    if (searchInProgress) {
                        pendingPage = result.totalCount;
                    }
                }
            } else {
                // No folder given: browse from the root
                browseEngine = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                result = browseEngine.browse(clientModel, searchInProgress,
                        combinedQuery, "", session.getLabel(), pendingRefresh, "\\",
                        Integer.parseInt(params[1]), 100, this, allowCache, "fileSystem", filterIds,
                        filterValues, sortOnly, searchActive, FileSortOrder.NONE,
                        resetList, false, currentPage, edgeDrive, true, false, 0, "");
            }
            return result;
        }

        protected void onPostExecute(ResultSet browseResult) {
            // A cancelled task leaves the views alone; onCancelled handles its spinner.
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);
                handleBrowseResult(browseResult);
                // The empty view shows for a null result, null items, or an empty complete result;
                // an empty page with complete false keeps the list visible.
                if (browseResult == null || browseResult.items == null || (browseResult != null && browseResult.items != null && browseResult.items.size() == 0 && browseResult.complete)) {
                    recyclerView.setVisibility(View.GONE);
                    noItemsText.setVisibility(View.VISIBLE);
                    if (searchQuery != null && searchQuery.trim().length() > 0) {
                        noItemsText.setText(R.string.no_data_found_);
                    } else {
                        noItemsText.setText(R.string.no_data_found_);
                    }
                } else {
                    noItemsText.setVisibility(View.GONE);
                    if (items != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
                if (exportItem != null) {
                    exportItem.setInProgress(false);
                }
                if (browseResult != null && browseResult.itemsByKey != null && listController != null) {
                    // The result's itemsByKey goes to the filter controller's facets when both
                    // exist.
                    listController.populateFacets(browseResult.itemsByKey);
                }

                if (browseAdapter != null) {
                    // The adapter is notified after handleBrowseResult has changed items, so the
                    // list redraws with the new page.
                    browseAdapter.notifyDataSetChanged();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // resetList carries versionsMode from loadPage, so this switches the view to the
                // versions display for currentItem.
                if (resetList) {
                    browseAdapter.setHideFavorites(true);
                    pendingItems.addAll(items);
                    searchResultPanel.setVisibility(View.VISIBLE);
                    searchDisplayText.setVisibility(View.VISIBLE);
                    searchDisplayText.setText(getString(R.string.versions_of) + " " + currentItem.getPath());
                    getActivity().invalidateOptionsMenu();
                }

            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets this call instead of onPostExecute, so the swipe spinner must
            // be cleared here or it would keep spinning.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    public class RestoreTask extends AsyncTask<Void, Void, PathCrumb> {
        ProgressDialog progressDialog;
        private List<BackupItem> restoreItems;
        private BackupItem2 restoreTarget;

        public RestoreTask(BackupItem2 restoreTarget, List<BackupItem> restoreItems) {
            this.restoreTarget = restoreTarget;
            this.restoreItems = restoreItems;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute cancels it.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.restoring));
        }

        protected PathCrumb doInBackground(Void... params) {
            EdgeDriveClient client = new EdgeDriveClient(getActivity());
            // A new client is made for each request; the returned crumb carries an error label and
            // index.
            return client.trashOperation(ActionType.RESTORE, restoreTarget, this.restoreItems);
        }

        protected void onPostExecute(PathCrumb result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            // A non-empty label means failure: index 413 picks the quota message and any other
            // index the general failure text. A null or empty label counts as success and reloads
            // page 0 with the progress bar.
            if (result.getLabel() != null && result.getLabel().length() > 0) {
                if (result.getIndex() == 413) {
                    ShareUtils.showSnackbar(coordinatorLayout, R.string.restore_failed_quota_exceeded);

                } else {
                    ShareUtils.showSnackbar(coordinatorLayout, R.string.restore_failed_toast);

                }

            } else {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.restore_successful_toast);
                loadPage(0, true);
            }
        }
    }

    public class EmptyTrashTask extends AsyncTask<Void, Void, PathCrumb> {
        ProgressDialog progressDialog;
        private BackupItem2 trashTarget;


        public EmptyTrashTask(BackupItem2 trashTarget, List<BackupItem> trashItems) {
            this.trashTarget = trashTarget;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.clearing_trash));
        }

        protected PathCrumb doInBackground(Void... params) {
            EdgeDriveClient client = new EdgeDriveClient(getActivity());
            // EMPTY is sent with a null item list and acts on trashTarget as a whole.
            return client.trashOperation(ActionType.EMPTY, this.trashTarget, null);

        }

        protected void onPostExecute(PathCrumb breadCrumb) {
            super.onPostExecute(breadCrumb);
            progressDialog.cancel();
            // Same label rule as RestoreTask: a non-empty label shows the error; otherwise page 0
            // is reloaded, and an empty complete result then shows the no-data text.
            if (breadCrumb.getLabel() != null && breadCrumb.getLabel().length() > 0) {
                ShareUtils.showSnackbar(coordinatorLayout, R.string.clearing_trash_error);
            } else {
                loadPage(0, true);
            }
        }

    }

}
