/*
 * Browses the user's recent files through EdgeDriveClient in pages of 100, sorted by transaction
 * id, and can switch to listing the versions of one item. loadPage, showVersions and refreshItems
 * cancel the running FileSearchTask before starting another, so older results are dropped. The
 * task searches on a worker thread, and publishResults then passes the ResultSet on the UI thread
 * to handleSearchResult. That method fills items and, for unfiltered browsing, a cache entry keyed
 * by the last folder name. Lists, queries, views and paging counters come from
 * BrowseItemBaseFragment and are shared between the fragment and its task.
 */
package com.telnerex.mobile.edge.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.model.SelectionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recent files, sorted by transaction, and can show the
 * versions of a single item.
 */
public class FileBrowseFragment extends BrowseItemBaseFragment {
    public static final String TAG = FileBrowseFragment.class.getSimpleName();

    public FileBrowseFragment() {
    }

    /**
     * setupRecentsTab runs here so that the last folder name is "recents", the key the cache
     * methods below use.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortOrder = FileSortOrder.TRANSACTIONID;
        transactionSearch = true;
        setupRecentsTab();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The folder spinner is hidden, and the recent files title is shown in the action bar
        // instead.
        navSpinner.setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.recent_files);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_browse_recycler_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        browseAdapter.setPathVisible(true);
        // The first page is requested as soon as the view exists, with the progress bar shown.
        loadPage(0, true);
    }

    @Override
    public void loadPage(int pageNumber, boolean showProgress) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // params[0] is the path, here the empty root, and params[1] is the page number as text,
        // which runSearch parses; the thread pool lets the task run beside other AsyncTasks
        // instead of waiting in the serial queue.
        searchTask = new FileSearchTask(versionsMode, showProgress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", Integer.toString(pageNumber)});
    }

    /**
     * Each of the three lists gains one entry, so the same index describes one tab in all of them.
     */
    public void setupRecentsTab() {
        folderNames.add("recents");
        navTitles.add(getString(R.string.recent_files));
        folderPaths.add("");
    }

    @Override
    public void reloadItems() {
        fab.setVisibility(View.GONE);
    }

    @Override
    public void refreshItems() {
        swipeRefresh.setRefreshing(true);
        noItemsText.setVisibility(View.GONE);
        // In versions mode a refresh repeats the version query for page 0 without the progress
        // bar; otherwise it reloads page 0 of recent files.
        if (versionsMode) {
            searchTask.cancel(true);
            searchTask = new FileSearchTask(true, false).execute(new String[]{"", Integer.toString(0)});
        } else {
            loadPage(0, false);
        }
    }

    @Override
    public void showFilterDialog() {
        if (listController != null) {
            listController.setLoadDefaults(false);
            listController.show(this.getActivity().getSupportFragmentManager(), this.getAppContext().getString(R.string.facets));
        }
    }

    /**
     * currentItem must be set here: runSearch reads its path and publishResults reads its name.
     */
    @Override
    public void showVersions(BackupItem item) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // pendingItems becomes a fresh empty list, so the check below holds and a version search
        // for page 0 starts; publishResults later copies the loaded items into pendingItems.
        versionsMode = true;
        currentItem = item;
        pendingItems = new ArrayList<>();
        if (pendingItems != null && pendingItems.size() == 0) {
            searchTask = new FileSearchTask(versionsMode, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", Integer.toString(0)});
        } else {
            items.clear();
            items.addAll(pendingItems);
            browseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void restoreItems(List<BackupItem> items) {
    }

    @Override
    public int getActionMenuId() {
        return R.menu.edge_browse_multi_select_menu;
    }

    private void handleSearchResult(ResultSet result) {
        if (result == null) {
            return;
        }
        // A complete result replaces the list and its paging counters; a partial one is only
        // appended.
        if (result.complete) {
            items.clear();
            totalPages = result.totalCount;
            currentPage = result.pageIndex;
        }
        if (items != null && result.items != null) {
            // In versions mode this block is skipped, so results are only added to the list and
            // never cached.
            if (!versionsMode) {
                // With no search or filter text the result is cached for the current folder. A
                // complete result first creates the entry, which appendToCache needs because it
                // reads the entry without a null check.
                if ((searchQuery == null || searchQuery.trim().length() == 0) && (filterQuery == null || filterQuery.trim().length() == 0)) {
                    if (result.complete) {
                        createCacheEntry(result);
                    }
                    appendToCache(result);
                } else {
                    // Search and filter results are stored under their own query text; when both
                    // are set, the filter label replaces the search text in the banner.
                    if (searchQuery != null && searchQuery.trim().length() > 0) {
                        pendingByPath.put(searchQuery, result.items);
                        currentPage = result.pageIndex;
                        browseAdapter.setSearchMode(true);
                        searchDisplayText.setText(numberFormat.format(currentPage) + getString(R.string._results_found_for_ ) + searchQuery);
                    }
                    if (filterQuery != null && filterQuery.trim().length()>0) {
                        pendingByPath.put(filterQuery, result.items);
                        browseAdapter.setSearchMode(true);
                        searchDisplayText.setText(numberFormat.format(currentPage) + getString(R.string._results_found_for_ ) + filterLabel);
                    }
                }
            }
            items.addAll(result.items);
        }
    }

    private void appendToCache(ResultSet result) {
        String path = folderNames.get(folderNames.size() - 1);
        SelectionState entry = entriesByPath.get(path);
        entry.limit = savedSortOrder;
        entry.items.addAll(result.items);
    }

    /**
     * entry.total receives the page index and entry.offset the total count, and the same values
     * are also written to currentPage and totalPages.
     */
    private void createCacheEntry(ResultSet result) {
        String path = folderNames.get(folderNames.size() - 1);
        SelectionState entry = new SelectionState();
        entry.limit = savedSortOrder;
        currentPage = entry.total = result.pageIndex;
        totalPages = entry.offset = result.totalCount;
        entriesByPath.put(path, entry);
    }

    /**
     * Each run takes a String array of path and page number and yields a ResultSet, or null when
     * no search was made.
     */
    public class FileSearchTask extends AsyncTask {
        private boolean showProgress;
        private boolean isVersionQuery;
        private boolean includeHidden;
        private boolean includeSubfolders;
        /**
         * excludeDeleted is never assigned, so the normal browse passes false in that argument,
         * while the versions query passes true.
         */
        private boolean excludeDeleted;
        EdgeDriveClient searchService;

        public FileSearchTask(boolean isVersionQuery, boolean showProgress) {
            this.isVersionQuery = isVersionQuery;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return runSearch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            publishResults((ResultSet) result);
        }

        /**
         * Pages hold 100 items. A versions query browses currentItem's path with no sort order. A
         * normal query browses params[0] with sortOrder, and returns null when clientModel is
         * null.
         */
        protected ResultSet runSearch(String ... params) {
            ResultSet result = null;
            // For example, searchQuery "report" gives "Filename:*report", and filterQuery is then
            // appended to it.
            String queryString = "Filename:*"+ searchQuery;
            includeSubfolders = true;
            includeHidden = false;
            if (isVersionQuery) {
                searchService = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                result = searchService.browse(clientModel,true,queryString + filterQuery,
                        "", session.getLabel(), pendingRefresh, currentItem.getPath(),
                        Integer.parseInt(params[1]), 100, this, true, "fileSystem", filterIds, filterValues,
                        includeHidden, includeSubfolders, FileSortOrder.NONE, isVersionQuery, false, currentPage, edgeDrive, false, true,0,"");
            } else {
                if (clientModel != null) {
                    String curPath = params[0];
                    searchService = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                    result = searchService.browse(clientModel,true,queryString + filterQuery,
                            "", session.getLabel(), pendingRefresh, curPath,
                            Integer.parseInt(params[1]), 100, this, excludeDeleted,"fileSystem", filterIds, filterValues,
                            includeHidden, includeSubfolders, sortOrder, isVersionQuery, false, currentPage, edgeDrive, false, true,0,"");
                    // Only the normal browse records its total count in pendingPage.
                    pendingPage = result.totalCount;
                }
            }
            return result;
        }

        protected void publishResults(ResultSet result) {
            // A cancelled task leaves the screen as it is; onCancelled only stops the refresh
            // spinner.
            if (!isCancelled()) {
                progressBar.setVisibility(View.GONE);
                handleSearchResult(result);
                // The empty message shows when there is no result or item list, or when a complete
                // result has no items; an empty partial result leaves the list visible.
                if (result == null || result.items == null || (result == null || result.items == null || result.items.size() == 0 && result.complete)) {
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
                // Facet data from the result feeds the controller behind the filter dialog.
                if (result != null && result.itemsByKey != null) {
                    if (listController != null) {
                        listController.populateFacets(result.itemsByKey);
                    }
                }
                if (browseAdapter != null) {
                    browseAdapter.notifyDataSetChanged();
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                // After a version search the loaded items are also kept in pendingItems, favorites
                // are hidden, the banner names the item, and the options menu is rebuilt for this
                // mode.
                if (isVersionQuery) {
                    browseAdapter.setHideFavorites(true);
                    pendingItems.addAll(items);
                    searchResultPanel.setVisibility(View.VISIBLE);
                    searchDisplayText.setVisibility(View.VISIBLE);
                    searchDisplayText.setText(getString(R.string.versions_of) + " " + currentItem.getName());
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
        @Override
        protected void onCancelled() {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }
}
