/*
 * Lists one client's backup items a page at a time, either as a folder listing or as the versions
 * of a single item, and fetches each page off the UI thread with BrowseLoadTask. initPathStack
 * fills the folderNames stack in onCreate. loadPage, refreshItems and showVersions each cancel any
 * running task before starting a new one, and loadPage passes the top of folderNames with the page
 * index. When a task finishes, showLoadedPage passes the page through handlePageResult into items,
 * caches plain folder pages per path in entriesByPath, and updates the empty text, facets and
 * progress views. An event bus subscriber reloads the list when an upload event names the folder
 * on screen.
 */
package com.telnerex.mobile.edge.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.data.CodeLabel;
import com.telnerex.mobile.edge.model.SelectionState;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowseFragment extends BrowseItemBaseFragment {

    public static final String TAG = BrowseFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, because loadPage reads the top of folderNames and throws on
        // an empty stack.
        initPathStack();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_browse_recycler_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, since the task's onPreExecute and result handling update
        // views such as progressBar and noItemsText.
        loadPage(0 ,true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Reloads only in folder-only mode for the same client, when folderPath matches the top of
     * folderPaths ignoring case. Any exception, such as an empty folderPaths, is logged and swallowed.
     */
    public void refreshIfCurrentFolder(int clientId, String folderPath, boolean addItem){

        try {
            if(edgeDrive && clientId == clientModel.getItemState()) {
                if (folderPaths.get(folderPaths.size() - 1).equalsIgnoreCase(folderPath)) {
                    hideNoDataAndReload(addItem);
                }
            }
        }
        catch(Exception e){
           Log.e(TAG, "Exception refreshing the browse list - " +  e.getMessage());
        }
    }

    private void hideNoDataAndReload(boolean addItem){
        // Hides the empty-state text before page 0 reloads without the progress bar, so the old
        // message does not stay over the list.
        noItemsText.setVisibility(View.GONE);
        loadPage(0, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        navSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadPage(final int index, boolean showProgress) {
        // Cancelling the old task means only the newest request updates the list: a cancelled
        // AsyncTask gets onCancelled instead of onPostExecute, so its page is never shown.
        if(searchTask != null)
            searchTask.cancel(true);

        // The thread pool lets the new task start without queueing behind the cancelled one, as it
        // would on the default serial executor. params[0] is the folder path and params[1] the
        // page index as text, which doInBackground parses back; loadPage(3, false) on a stack
        // ending in "abc" sends {"abc", "3"}.
        searchTask = new BrowseLoadTask(versionsMode, showProgress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{folderNames.get(folderNames.size() - 1), Integer.toString(index)});
    }

    /**
     * folderNames gets an entry only with an initial path or in folder-only mode, while navTitles
     * always gets one. Without a stored root GUID, the user id string stands in as the root path.
     */
    public void initPathStack() {
        if(initialBrowsePath != null && initialBrowsePath.length() > 0){
            folderNames.add(initialBrowsePath);
            // With an initial path, folderNames gets initialBrowsePath but folderPaths gets
            // initialEdgeBrowsePath, so the two stacks can hold different strings for the same
            // level; refreshIfCurrentFolder compares against folderPaths.
            String initialTitle = CVUtilMethods.replacePrefixWithDrive(String.valueOf(clientModel.getDetail().getCount()), initialEdgeBrowsePath);
            navTitles.add(initialTitle);
            folderPaths.add(initialEdgeBrowsePath);
        }
        else{
            // The stored root GUID is looked up by the client's detail count and rank. An empty
            // value leads to the fallback below and to a server lookup on the first load.
            rootPath = AppPrefs.getRootGuid(getActivity(), clientModel.getDetail().getCount(), clientModel.getRank());

            if(edgeDrive){
                if(!CVUtilMethods.isEmptyText(rootPath)) {
                    folderNames.add(rootPath);
                }
                else{
                    folderNames.add(String.valueOf(clientModel.getDetail().getCount()));
                }
                // folderPaths gets the count string even when a root GUID went onto folderNames,
                // so upload events are matched against that string.
                folderPaths.add(String.valueOf(clientModel.getDetail().getCount()));
            }
            navTitles.add(clientModel.getName());
        }
    }


    @Override
    public void reloadItems() {

        // The add button shows only for an editable listing that is not in versions mode and has
        // no search and no filter. Because of trim, a query of only spaces counts as empty, so "
        // " still shows the button.
        if (canEdit && !versionsMode && (searchQuery == null || searchQuery.trim().length() <= 0) &&
                (filterQuery == null || filterQuery.trim().length() <= 0)){
            fab.setVisibility(View.VISIBLE);
        }
        else{
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshItems() {

        swipeRefresh.setRefreshing(true);
        noItemsText.setVisibility(View.GONE);
        if(versionsMode) {
            // Versions mode reloads page 0 with an empty path, because the versions branch of
            // doInBackground browses by currentItem's name and ignores params[0].
            searchTask.cancel(true);
            searchTask = new BrowseLoadTask(true, false);
            searchTask.execute("", Integer.toString(0));
        }
        else{
            loadPage(0, false);
        }
    }

    @Override
    public void showFilterDialog() {

        if(listController != null) {
            if ((searchQuery != null && searchQuery.trim().length() > 0) ||
                    (filterQuery != null && filterQuery.trim().length() > 0)) {
                listController.setLoadDefaults(false);
            }
            listController.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.facets));
        }
    }

    @Override
    public void showVersions(BackupItem mainItem) {
            if(searchTask != null){
                searchTask.cancel(true);
            }
            versionsMode = true;
            currentItem = mainItem;
            // pendingItems starts empty for this item, and showLoadedPage appends each loaded
            // versions page to it.
            pendingItems = new ArrayList<>();

            if(pendingItems != null && pendingItems.size() == 0){
                searchTask = new BrowseLoadTask(versionsMode, true);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{"", Integer.toString(0)});
            }
            else{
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

    /**
     * Runs on the main thread because a match leads to a reload that changes views. The event's
     * code is taken as the client id and its label as the folder path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshBrowseAfterUpload(CodeLabel data) {
        refreshIfCurrentFolder(data.getCode(), data.getLabel(), false);
    }

    /**
     * As an inner class, the task reads and writes the fragment's fields from both its background
     * and its main-thread methods. It is run with {path, page index} and yields the ResultSet from
     * EdgeDriveClient.browse.
     */
    public class BrowseLoadTask extends AsyncTask<String, Void, ResultSet> {

        EdgeDriveClient service;
        boolean loadFirstPage = true;
        boolean isVersionsView;
        boolean showProgress, includeFiles,  hasSearchTerm;
        /**
         * Set in the background only when the root path had to be fetched from the server;
         * onPostExecute then applies it on the main thread.
         */
        String resolvedRoot;

        public BrowseLoadTask(boolean isVersionsView, boolean showProgress){
            this.isVersionsView = isVersionsView;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(showProgress)
                progressBar.setVisibility(View.VISIBLE);

            boolean hasAnySearchTerm = (searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0);
            // reloadItems hides the add button while a search, a filter or versions mode is
            // active, so it is refreshed before those loads; plain folder loads leave the button
            // unchanged.
            if(hasAnySearchTerm || versionsMode)
                reloadItems();
        }

        @Override
        protected ResultSet doInBackground(String... params) {
             ResultSet results;

            boolean hasAnySearchTerm = (searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0);

            // Each new task starts with hasSearchTerm false and only ever sets it true here;
            // browse receives it alongside hasAnySearchTerm.
            if(hasAnySearchTerm){
                hasSearchTerm = true;
            }

            if(isVersionsView){
                service = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                // Versions are browsed by currentItem's name with a page size of 100 and no sort
                // order. The query argument joins searchQuery and filterQuery, with null read as
                // "", so a search for "cat" with no filter sends "cat".
                results = service.browse(clientModel, hasAnySearchTerm, (searchQuery == null ? "" : searchQuery) + (filterQuery == null ? "" : filterQuery), "", session.getLabel(), pendingRefresh,
                        currentItem.getName(), Integer.parseInt(params[1]), 100, this, true, "fileSystem",
                        filterIds, filterValues, includeFiles, hasSearchTerm, FileSortOrder.NONE, isVersionsView, false, currentPage,
                        edgeDrive, false, false, 0, "");
            }
            else{
                service = new EdgeDriveClient(getActivity().getApplicationContext(), null);
                // currentPath stays empty whenever a search or filter is active, so browse gets an
                // empty path for those requests.
                String currentPath = "";

                if(!hasAnySearchTerm){
                    // Resolve the root path on first load when none is known yet
                    if(folderNames.size() == 1){

                        // Example: the stack holds only the count string that initPathStack
                        // pushed, rootPath is empty and there is no initial path, so the root is
                        // fetched and used in place of params[0]. With a stored GUID, or one level
                        // deeper, params[0] is used.
                        if(CVUtilMethods.isEmptyText(rootPath) && (initialBrowsePath == null || CVUtilMethods.isEmptyText(initialBrowsePath))) {
                            resolvedRoot = service.getRootBrowsePath(clientModel.getDetail().getCount(), clientModel.getRank());
                            currentPath = resolvedRoot;
                        }
                        else
                            currentPath = params[0];
                    }
                    else
                        currentPath = params[0];
                }
                results = service.browse(clientModel, hasAnySearchTerm, (searchQuery == null ? "" : searchQuery) + (filterQuery == null ? "" : filterQuery), "", session.getLabel(), pendingRefresh,
                        currentPath, Integer.parseInt(params[1]), 100, this, loadFirstPage, "fileSystem",
                        filterIds, filterValues, includeFiles, hasSearchTerm, sortOrder, isVersionsView, false, currentPage,
                        edgeDrive, false, false, 0, "");

                 if(hasAnySearchTerm)
                     pendingPage = results.totalCount;
            }

            return results;
        }

        @Override
        protected void onPostExecute(ResultSet resultSet) {
            if(resolvedRoot != null) {
                rootPath = resolvedRoot;
                // Replacing the bottom of the stack and rootPath means later loads find a
                // non-empty rootPath in doInBackground and skip the server lookup.
                folderNames.set(0, resolvedRoot);
            }
            showLoadedPage(resultSet);
        }

        protected void showLoadedPage(final ResultSet pageIn)
        {
            if (!isCancelled()) {

                progressBar.setVisibility(View.GONE);

                // Merges the page into items before the visibility changes and the adapter refresh
                // below.
                handlePageResult(pageIn);

                // The empty text shows when the result or its item list is null, or when a
                // complete page has no items. An incomplete page with zero items keeps the list
                // visible.
                if((pageIn == null || pageIn.items == null) || (pageIn != null && pageIn.items != null && pageIn.items.size() == 0 && pageIn.complete)){

                    recyclerView.setVisibility(View.GONE);
                    noItemsText.setVisibility(View.VISIBLE);

                    if (searchQuery != null && searchQuery.trim().length() > 0) {
                        noItemsText.setText(R.string.no_data_found_);
                    } else {
                        noItemsText.setText(R.string.no_data_found_);
                    }
                }
                else{
                    noItemsText.setVisibility(View.GONE);
                    if(items != null)
                        recyclerView.setVisibility(View.VISIBLE);
                }

                if(exportItem != null) {
                    exportItem.setInProgress(false);
                }

                // Facets come from itemsByKey when the result has them; otherwise an active search
                // puts the controller into its empty state.
                if(pageIn != null && pageIn.itemsByKey != null) {
                    if (listController != null)
                        listController.populateFacets(pageIn.itemsByKey);
                }
                else if(searchQuery != null && searchQuery.trim().length() > 0){
                    if(listController != null) {
                        listController.showEmptyState();
                    }
                }

                if(browseAdapter != null){
                    browseAdapter.notifyDataSetChanged();
                }

                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                // Versions pages hide favorites, append all of items to pendingItems, show a
                // banner naming currentItem's path, and ask the activity to rebuild the options
                // menu.
                if(isVersionsView){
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
            // A cancelled task only stops the swipe spinner; the list and the other views stay as
            // they were.
            if(swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        }
    }

    private void handlePageResult(ResultSet pageIn)
    {
        // A complete page starts a fresh listing. Note the crossed mapping: totalPages takes
        // pageIn.totalCount and currentPage takes pageIn.pageIndex.
        if(pageIn != null && pageIn.complete) {
            items.clear();
            totalPages = pageIn.totalCount;
            currentPage = pageIn.pageIndex;
        }
        // Search and filter pages go to pendingByPath keyed by the query text, versions pages skip
        // every cache, and plain folder pages go to entriesByPath. In all three cases the page is
        // then appended to items.
        if(items != null && pageIn != null && pageIn.items != null) {

            if(!versionsMode) {
                if ((searchQuery != null && searchQuery.trim().length() != 0) ||
                        (filterQuery != null && filterQuery.trim().length() != 0)) {

                    if (searchQuery != null && searchQuery.trim().length() > 0) {

                        pendingByPath.put(searchQuery, pageIn.items);
                        currentPage = pageIn.pageIndex;
                        browseAdapter.setSearchMode(true);

                        // The number shown is currentPage, which here holds pageIn.pageIndex; for
                        // pageIndex 42 and search "cat", the text is "42", then the results
                        // string, then "cat".
                        searchDisplayText.setText(numberFormat.format(currentPage) + getString(R.string._results_found_for_) + searchQuery);
                    }
                    if (filterQuery != null && filterQuery.trim().length() > 0) {

                        pendingByPath.put(filterQuery, pageIn.items);
                        browseAdapter.setSearchMode(true);

                        // When a search and a filter are both set, this text replaces the search
                        // text, and it shows filterLabel rather than the filter query.
                        searchDisplayText.setText(numberFormat.format(currentPage) + getString(R.string._results_found_for_) + filterLabel);
                    }
                } else {
                    // createCacheEntry must run before appendToCache, which reads the entry for
                    // the current path and uses it directly. A complete page also replaces any
                    // older entry for that path.
                    if (pageIn.complete)
                        createCacheEntry(pageIn);

                    appendToCache(pageIn);
                }
            }

            items.addAll(pageIn.items);
        }
    }

    private void appendToCache(ResultSet pageIn) {

        String path = folderNames.get(folderNames.size() -1);
        SelectionState state = entriesByPath.get(path);

        state.limit = savedSortOrder;

        state.items.addAll(pageIn.items);
    }

    private void createCacheEntry(ResultSet pageIn) {
        String path = folderNames.get(folderNames.size()-1);
        SelectionState state = new SelectionState();

        state.limit = savedSortOrder;
        // The entry uses the same crossed mapping as handlePageResult: pageIndex 2 and totalCount
        // 150 give total 2, offset 150, currentPage 2 and totalPages 150.
        state.total = pageIn.pageIndex;
        currentPage = pageIn.pageIndex;
        state.offset = pageIn.totalCount;
        totalPages = pageIn.totalCount;


        entriesByPath.put(path, state);
    }

    public static BrowseFragment newInstance(Bundle bundle){
        BrowseFragment fragment = new BrowseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
