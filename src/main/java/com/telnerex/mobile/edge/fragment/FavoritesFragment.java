/*
 * Shows the current session's favorites as a list split into pinned-header sections, one for each
 * group key that FavoritesDatabase returns, and lets the user open, download, sort or unfavorite
 * them. Each onResume and each removal runs LoadFavoritesTask, which reads the database off the UI
 * thread and then, on the UI thread, swaps in favoritesByGroup and rebuilds sectionCounts. Section
 * indices everywhere come from the iteration order of sectionCounts' keys. That key list is
 * rebuilt on each lookup to find a group in favoritesByGroup. TaskInfo flags carry view state: the
 * loading flag marks rows checked in the long-press action mode, and the refreshing flag marks the
 * last tapped item.
 */
package com.telnerex.mobile.edge.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.ActionMenu;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.MenuAction;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.LibraryPaths;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TreeItemComparator;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.DownloadFilesTask;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.thumbnail.BrowseThumbnailLoader;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.TipUtils;
import com.telnerex.mobile.preferences.util.LicenseUtils;
import com.telnerex.mobile.preferences.image.ThumbnailCaches;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesFragment extends SlidingMenuFragment implements AbsListView.OnScrollListener, SortDialogFragment.SortListener {

    /**
     * Ids for the row popup menu built by the details button; onItemSelected compares each picked
     * MenuAction's id against them.
     */
    public static int ACTION_DEFAULT = 1;
    public static int ACTION_REMOVE = 2;
    public static int ACTION_DOWNLOAD = 3;

    PinnedHeaderListView listView;
    RelativeLayout noFavoritesView;
    private RelativeLayout progressView;
    private boolean tipShown;
    /**
     * Maps each group key to that group's favorites. It is null until the first LoadFavoritesTask
     * finishes, then replaced as a whole on each load.
     */
    private Map<String, List<TaskInfo>> favoritesByGroup;
    FavoritesAdapter adapter = new FavoritesAdapter();
    private BrowseThumbnailLoader imageLoader;
    private BackupItem2 sessionInfo;
    private ClientDatabase downloadHelper;
    private ViewOptions serverConfig;
    private FavoritesDatabase favoritesDb;
    private ActionMode actionMode7;
    /**
     * Items checked in the action mode; it is emptied when the mode ends and again in onPause,
     * onStop and onDestroy.
     */
    private HashSet<TaskInfo> selectedItems = new HashSet();
    /**
     * These are static, so the tapped section list and the marked item are shared by every
     * instance of this fragment and outlive any one of them.
     */
    private static List<TaskInfo> currentSectionItems;
    private static TaskInfo currentItem;
    /**
     * Starts false; highlight and clearHighlight change a row's background only while it is true.
     */
    private boolean highlightEnabled = false;
    private MenuItem sortMenuItem;
    /**
     * Last order chosen in the sort dialog, handed back to SortDialogFragment so it opens on that
     * choice; -1 until the user sorts.
     */
    private int sortOrder = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnails are cached under the name "browse_thumbnails" with a memory cache size
        // fraction of 0.25, registered with the activity's fragment manager below.
        ThumbnailCaches.CacheOptions cacheOptions = new ThumbnailCaches.CacheOptions(getActivity(), "browse_thumbnails");
        cacheOptions.setMemCacheSizePercent(0.25f);

        imageLoader = new BrowseThumbnailLoader(getActivity());
        imageLoader.setLoadingImage(R.drawable.file_extension_jpg);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheOptions);

        downloadHelper = new ClientDatabase((getActivity()));

        // The current session supplies the label that keys every database lookup here and the
        // config passed to thumbnail requests.
        serverConfig = LoginHandler.getCurrentSession(getActivity());
        // sessionInfo may be null. getItemView checks it before prefixing client paths with the
        // client name.
        this.sessionInfo = this.downloadHelper.getDriveClient(serverConfig.getCount(), serverConfig.getCategory());

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Reuses the main menu resource, hiding search and showing sort.
        inflater.inflate(R.menu.activity_main, menu);
        MenuItem search = menu.findItem(R.id.menu_search);
        search.setVisible(false);
        MenuItem sort = menu.findItem(R.id.menu_sort);
        sort.setVisible(true);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        sortMenuItem = menu.findItem(R.id.menu_sort);
        sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
              // The sort dialog opens only once a load has produced at least one group; otherwise
              // a toast says there are no favorites. This also keeps sortItems from running on a
              // null map.
              if(favoritesByGroup != null && favoritesByGroup.size() > 0) {
                    SortDialogFragment sdf = new SortDialogFragment(getActivity(), sortOrder, FavoritesFragment.this);
                    sdf.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.sort));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_favorites_found), Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the click unconsumed, so normal menu dispatch still
                // follows.
                return false;
            }
        });
    }

    /**
     * Sorts each group's list in place with a TreeItemComparator for the chosen order, then
     * redraws. Section order is unchanged because only the lists inside favoritesByGroup are
     * reordered. With no groups nothing happens and the stored sortOrder is kept.
     */
    private void sortItems(FileSortOrder fileSortOrder, int sortOrder) {
       if(favoritesByGroup.size() > 0) {
           this.sortOrder = sortOrder;
           for (String key : favoritesByGroup.keySet()) {
               List<TaskInfo> listForSortSelection = favoritesByGroup.get(key);
               Collections.sort(listForSortSelection, new TreeItemComparator(fileSortOrder));
           }

           // The lists were sorted in place and their sizes are unchanged, so sectionCounts stays
           // valid for this redraw.
           adapter.notifyDataSetChanged();
       }
    }

    @Override
    public void onSortSelected(FileSortOrder fileSortOrder, int sortOrder) {
        sortItems(fileSortOrder, sortOrder);
    }

    /**
     * Back is passed to LandingPageListActivity when that is the host activity; the method returns
     * false for every key.
     */
    @Override
    public boolean handleKeyEvent(final int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getActivity() instanceof LandingPageListActivity) {
                    ((LandingPageListActivity) getActivity()).handleBackPressed();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View favView = inflater.inflate(R.layout.favorite_fragment, container, false);

        this.listView = (PinnedHeaderListView) favView.findViewById(R.id.favoritesListView);
        this.progressView = (RelativeLayout) favView.findViewById(R.id.favoriteListLoadProgress);
        // The progress view stays hidden until LoadFavoritesTask starts.
        this.progressView.setVisibility(View.GONE);
        this.noFavoritesView = (RelativeLayout) favView.findViewById(R.id.noFavoritesText);
        // An empty listener makes the empty-state view clickable, so taps on it are consumed
        // there.
        this.noFavoritesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  }
        });

        final PinnedHeaderListView.OnItemClickListener onItemClickListener = new PinnedHeaderListView.OnItemClickListener() {

            @Override
            public void onSectionClick(BaseListAdapter adapter, View target, int section, long headerID, int position) { }

            @Override
            public void onItemClick(final BaseListAdapter adapter, View target, final int section,  final int position, long itemID, int position2) {

                // Section index to group key: section n is the n-th key in sectionCounts'
                // iteration order, the same mapping the adapter uses for headers and rows.
                Set<String> s = sectionCounts.keySet();
                List<String> keys = new ArrayList<String>();
                keys.addAll(s);

                currentSectionItems = favoritesByGroup.get(keys.get(section));
                final TaskInfo item = favoritesByGroup.get(keys.get(section)).get(position);

                // A page size of 1 marks a file, which is opened; any other value is opened as a
                // folder through the activity.
                if(item.getPageSize() == 1) {

                    DownloadDatabase ddb = new DownloadDatabase(getActivity());
                    // Looks up a local download record for this file by session label, item count
                    // and title. When one exists with a checksum, the local copy is opened
                    // directly; otherwise the activity previews the item.
                    DownloadItem currentItem = ddb.getDownloadModel(serverConfig.getLabel(), item.getItemCount(), item.getTitle(), false, 0);
                    // SelectionStore receives the tapped section's list and size plus the tapped
                    // item's count and title.
                    SelectionStore.totalCount = position - 1;
                    SelectionStore.uploadCount = currentSectionItems.size();
                    SelectionStore.failedCount = currentSectionItems.get(position).getItemCount();
                    SelectionStore.currentFolder = currentSectionItems.get(position).getTitle();
                    SelectionStore.setSelectedFolders(currentSectionItems);

                    if(currentItem != null && currentItem.getChecksum() != null) {
                        boolean isMedia = downloadHelper.isUploadCapable(currentItem.getPageCount(), currentItem.getCategory(), currentItem.getBatchSize());
                        ShareUtils.openFile(getActivity(), currentItem.getChecksum(), currentItem.getLocalPath(), true, isMedia);
                    } else {
                        BackupItem itemToOpen = CVUtilMethods.toCachedItem(item);
                        boolean isMedia = downloadHelper.isUploadCapable(item.getRetries(), item.getItemCount(), item.getOrder());
                        ((LandingPageListActivity)getActivity()).previewFile(itemToOpen, position, currentSectionItems.size(), position2, isMedia);
                    }

                } else {
                    ((LandingPageListActivity)getActivity()).openFolder(item);
                }

                // The local DownloadItem named currentItem is scoped to the branch above, so here
                // currentItem is the static TaskInfo field. The previously tapped item loses its
                // refreshing mark unless the same item is tapped again.
                if(currentItem != null && currentItem != currentSectionItems.get(position)) {
                    currentItem.setRefreshing(false);
                }

                // The tapped item is marked refreshing, and the redraw passes that to highlight in
                // getItemView.
                currentItem = currentSectionItems.get(position);
                currentItem.setRefreshing(true);
                adapter.notifyDataSetChanged();
            }
        };

        this.listView.setOnItemClickListener(onItemClickListener);
        // In modal multiple choice, a long press starts the action mode below, and further taps
        // toggle rows while it is open.
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Number of checked rows that are not files (page size other than 1). While it is
            // above zero the Download action is hidden. For example, checking a file and a folder
            // gives 1 and hides it; unchecking the folder gives 0 and shows it again.
            int folderCount = 0;
            MenuItem downloadItem;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                Set<String> s = sectionCounts.keySet();
                List<String> keys = new ArrayList<String>();
                keys.addAll(s);

                // Converts the list's flat position into a section index and an index inside that
                // section before looking the item up.
                int section = adapter.getSectionForPosition(position);
                int itemSection = adapter.getPositionInSection(position);
                TaskInfo currentItem = favoritesByGroup.get(keys.get(section)).get(itemSection);

                if (checked) {
                    selectedItems.add(favoritesByGroup.get(keys.get(section)).get(itemSection));
                    if(currentItem.getPageSize() != 1)
                        folderCount++;
                } else {
                    selectedItems.remove(favoritesByGroup.get(keys.get(section)).get(itemSection));

                    if(currentItem.getPageSize() != 1)
                        folderCount--;
                }

                // getItemView reads the loading flag to show the checked box, so the redraw
                // reflects the toggle.
                favoritesByGroup.get(keys.get(section)).get(itemSection).setLoading(checked);
                adapter.notifyDataSetChanged();

                if(folderCount > 0){
                    downloadItem.setVisible(false);
                } else{
                    downloadItem.setVisible(true);
                }

                // The title is the count followed by the "selected" string; for example, 3 checked
                // rows give "3" plus that suffix. At zero the title is left as it was.
                if(selectedItems.size() > 0 )
                    mode.setTitle( selectedItems.size() + getString ( R.string._selected ));
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {

                    case R.id.menu_download:
                        List<BackupItem> toDownload = new ArrayList<BackupItem>();
                        DownloadDatabase ddb = new DownloadDatabase(getActivity());
                        // Builds the download list only from selected items that have no local
                        // path on record; items already downloaded are left out.
                        for (TaskInfo t : selectedItems) {

                            DownloadItem currentItem = ddb.getDownloadModel(serverConfig.getLabel(), t.getItemCount(), t.getTitle(), false, 0);

                            if(currentItem != null && currentItem.getLocalPath()!= null){

                            } else {
                                BackupItem item1 = CVUtilMethods.toCachedItem(t);
                                toDownload.add(item1);
                            }
                        }

                        // Runs the batch download. Finishing the mode then clears the selection
                        // through onDestroyActionMode.
                        DownloadFilesTask downloadTask = new DownloadFilesTask(getActivity(), toDownload, null, false, false  );
                        downloadTask.execute();
                        mode.finish();
                        result = true;
                        break;

                    case R.id.menu_unfavorite:
                        // The selection is copied first because mode.finish() calls
                        // onDestroyActionMode, which empties selectedItems before the user answers
                        // the confirm dialog.
                        Set<TaskInfo> paths = new HashSet<TaskInfo>();
                        paths.addAll(selectedItems);
                        confirmUnfavorite(paths);
                        mode.finish();
                        result = true;
                        break;
                }
                return result;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu){
                mode.getMenuInflater().inflate(R.menu.favorites_context_menu, menu);
                downloadItem = menu.findItem(R.id.menu_download);
                // Kept so the lifecycle methods can close an open action mode.
                actionMode7 = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears every checked row's loading flag so the rows redraw unchecked.
                for (TaskInfo task : selectedItems) {
                    task.setLoading(false);
                }
                // Removing the set from itself empties it.
                selectedItems.removeAll(selectedItems);
                folderCount = 0;
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });

        return favView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.favorites);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LandingPageListActivity) getActivity()).getFab().setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Favorites are reloaded on every resume. The thread pool executor lets this task run
        // alongside other AsyncTasks instead of queuing on the serial executor.
        new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        // Clears the exit-early flag that onPause sets on the loader.
        imageLoader.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {

        // Clears the selection flags and ends the action mode when the fragment pauses; onStop and
        // onDestroy repeat the same steps. Finishing the mode also resets folderCount through
        // onDestroyActionMode.
        for (TaskInfo task : selectedItems) {
            task.setLoading(false);
        }
        selectedItems.removeAll(selectedItems);

        if(actionMode7!=null) {
            actionMode7.finish();
        }

        // Clears any pause set during a fling, sets the loader's exit-early flag and flushes its
        // cache.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
        super.onPause();
    }

    @Override
    public void onStop() {
        for (TaskInfo task : selectedItems) {
            task.setLoading(false);
        }
        selectedItems.removeAll(selectedItems);

        if(actionMode7!=null) {
            actionMode7.finish();
        }
        super.onStop();
    }

    /**
     * Asks before removing a set of favorites; the removal and reload happen only in the dialog's
     * listener.
     */
    private void confirmUnfavorite(final Set<TaskInfo> items) {
        DialogInterface.OnClickListener dListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only the positive button acts. Each item is removed through a new
                    // FavoritesDatabase, then the list is reloaded once.
                    case DialogInterface.BUTTON_POSITIVE:

                        Iterator<TaskInfo> i = items.iterator();
                        FavoritesDatabase fd = new FavoritesDatabase(getActivity());

                        while (i.hasNext()) {
                            TaskInfo item = i.next();
                            fd.removeFavorite(item);
                        }
                        reloadFavorites();
                        break;
                }
            }
        };

        // The message shows the count followed by the item suffix string; for example, 2 selected
        // items give "2" plus that string.
        DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.remove_from_favorites), getString(R.string.unfavorite_multiple_files),
                items.size() + getString(R.string._item_s_), dListener).show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {

        for (TaskInfo task : selectedItems) {
            task.setLoading(false);
        }
        selectedItems.removeAll(selectedItems);

        if(actionMode7!=null) {
            actionMode7.finish();
        }

        // Closes the thumbnail cache added in onCreate.
        imageLoader.closeCache();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private int totalCount;
    /**
     * Maps each group key to its number of favorites. Its iteration order defines section
     * numbering for the adapter and both click listeners; it is cleared and refilled on each load.
     */
    private Map<String, Integer> sectionCounts = new HashMap<String, Integer>();

    /**
     * Fills sectionCounts from favoritesByGroup and adds every group size to totalCount. For group
     * A with 2 items and group B with 3, sectionCounts gets A=2 and B=3 and totalCount grows by 5.
     * onPostExecute clears sectionCounts first so stale groups do not remain.
     */
    private void countSections() {
        for (String groupKey : favoritesByGroup.keySet()) {
            List<TaskInfo> tasks = favoritesByGroup.get(groupKey);
            totalCount += tasks.size();

            sectionCounts.put(groupKey, tasks.size());
        }
    }

    /**
     * favoritesDb is created by LoadFavoritesTask, so this needs a load to have run. The first
     * removal in this fragment instance shows a tip about long-clicking; later removals show a
     * toast.
     */
    public void removeFavorite(TaskInfo task) {
        favoritesDb.removeFavorite(task);
        reloadFavorites();

        if (!tipShown) {
            tipShown = true;
            TipUtils.showTip(getActivity(), "count_long_click_favorites_tip");
        } else {
            Toast.makeText(getActivity(), R.string.item_removed_from_favorites, Toast.LENGTH_SHORT).show();
        }
    }
    private void clearHighlight(View view) {
        // Both helpers act only while highlightEnabled is true. With it false, rows keep the
        // transparent background set in getItemView.
        if (view != null && highlightEnabled) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void highlight(View view) {
        if (view != null && highlightEnabled) {
            // An opaque dark grey ARGB colour.
            view.setBackgroundColor(0xff2d2d2d);
        }
    }

    /**
     * Starts a new load; the list and the empty view update when it finishes.
     */
    public void reloadFavorites() {
        new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pause thumbnail loading while the list is flinging
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            // While flinging, work is paused only when LicenseUtils.isLicensed() is false. Any
            // other scroll state always resumes work.
            if (!LicenseUtils.isLicensed()) {
                imageLoader.setPauseWork(true);
            }
        } else {
            imageLoader.setPauseWork(false);
        }
    }

    /**
     * Reads sectionCounts and favoritesByGroup from the fragment on every call, so it shows the
     * latest load once notifyDataSetChanged runs.
     */
    public class FavoritesAdapter extends BaseListAdapter {

        @Override
        public int getSectionCount() {
            return sectionCounts.size();
        }

        @Override
        public int getCountForSection(int section) {

            // values() of the same unchanged HashMap iterates in the same order as keySet(), so
            // index n gives the count for the n-th key.
            Collection<Integer> vals = sectionCounts.values();
            List<Integer> valsList = new ArrayList<Integer>();
            valsList.addAll(vals);
            return valsList.get(section);
        }

        /**
         * getItem and getItemId return placeholders; the click handlers resolve items by section
         * and position instead.
         */
        @Override
        public Object getItem(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getItemId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean isItemEnabled(int groupPosition, int childPosition) {

            if (PasscodeLockActivity.logoutPending) {
                Set<String> s = sectionCounts.keySet();
                List<String> keys = new ArrayList<String>();
                keys.addAll(s);

                try {
                    final TaskInfo item = favoritesByGroup.get(keys.get(groupPosition)).get(childPosition);
                } catch (ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                }
            }
            // Every row is reported enabled.
            return true;
        }

        @Override
        public View getItemView(final int groupPosition, final int childPosition, final View convertView, final ViewGroup parent) {

            View view = null;

            // With no sections the method returns null and binds nothing.
            if (sectionCounts.size() > 0) {

                Set<String> s = sectionCounts.keySet();
                List<String> keys = new ArrayList<String>();
                keys.addAll(s);

                final TaskInfo item = favoritesByGroup.get(keys.get(groupPosition)).get(childPosition);

                // A new row is inflated and its views are cached in a ViewHolder stored as the
                // tag; a recycled row reuses the holder from its tag.
                if (convertView == null) {
                    LayoutInflater inflater =
                            (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.favorites_list_row_layout, parent, false);

                    final ViewHolder holder = new ViewHolder();
                    holder.nameText = (TextView) view.findViewById(R.id.favoriteItemDisplayName);
                    holder.pathText = (TextView) view.findViewById(R.id.favoriteItemPath);
                    holder.modifiedText = (TextView) view.findViewById(R.id.favoriteItemModifiedText);
                    holder.sizeText = (TextView) view.findViewById(R.id.favoriteItemBackupSizeText);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.favoriteChecked);
                    holder.iconView = (ImageView) view.findViewById(R.id.favoriteItemIcon);
                    holder.thumbView = (ImageView) view.findViewById(R.id.favoriteThumb);
                    holder.detailsButton = (ImageView) view.findViewById(R.id.favoriteItemDetails);
                    holder.invisibleHolder = (ImageView) view.findViewById(R.id.faveInvisibleHolder);
                    view.setTag(holder);
                } else {

                    view = convertView;
                    final ViewHolder holder = (ViewHolder) convertView.getTag();
                    holder.detailsButton.setTag(item);
                }

                final ViewHolder holder = (ViewHolder) view.getTag();

                if(item != null)
                {
                    // Page size 0 shows the folder icon, tinted with the toolbar colour when
                    // Customization has one. Image files get a thumbnail from imageLoader.
                    // Anything else gets an icon chosen from its source path.
                    if(item.getPageSize() == 0)
                    {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.thumbView.setVisibility(View.GONE);
                        holder.iconView.setImageResource(R.drawable.ic_folder);
                        if(Customization.getColor(R.layout.toolbar) != null) {
                            DrawableCompat.setTint(holder.iconView.getDrawable(), Customization.getColor(R.layout.toolbar));
                        }
                    }
                    else if(CVUtilMethods.isImageFile(item.getSourcePath()))
                    {
                        holder.iconView.setVisibility(View.GONE);
                        holder.thumbView.setVisibility(View.VISIBLE);
                        BackupItem bi = CVUtilMethods.toCachedItem(item);
                        // The request is built from the item converted to a BackupItem, together
                        // with the session config.
                        imageLoader.loadImage(RequestBuilder.buildThumbnailRequest(bi, serverConfig), holder.thumbView);
                    }
                    else
                    {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(CVUtilMethods.getIconDrawable(getActivity().getApplicationContext(), item.getSourcePath()));
                        holder.thumbView.setVisibility(View.GONE);
                    }
                }

                // The checkbox only displays state. It is neither focusable nor enabled, so taps
                // go to the row, and its checked state comes from the loading flag below.
                holder.checkBox.setFocusable(false);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setTag(item);
                // The item is stored on the button so its click handler reads the item the row is
                // currently bound to, not the one it was created for.
                holder.detailsButton.setTag(item);

                holder.detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final ActionMenu menu = new ActionMenu(getActivity(), 0);

                        MenuAction downloadAction = new MenuAction(ACTION_DOWNLOAD, getString(R.string.download),getResources().getDrawable(R.drawable.ic_download));
                        MenuAction remove = new MenuAction(ACTION_REMOVE, "Remove from \n favorites",getResources().getDrawable( R.drawable.ic_favorited_white ));

                        TaskInfo task = (TaskInfo) holder.detailsButton.getTag();
                        menu.addAction(remove);

                        // Remove is always offered. Download is added only for files (page size 1)
                        // that isUploadCapable accepts.
                        if(task.getPageSize() == 1 && downloadHelper.isUploadCapable(task.getRetries(), task.getItemCount(), task.getOrder())) {
                            menu.addAction(downloadAction);
                        }

                        menu.setOnItemSelectedListener(new ActionMenu.ItemSelectedListener() {
                            @Override
                            public void onItemSelected(ActionMenu source, int position, int id) {
                                MenuAction action = menu.getAction(position);
                                // The item is read again from the tag when an action is picked,
                                // for the same reason as above.
                                TaskInfo task = (TaskInfo) holder.detailsButton.getTag();
                                // Only remove and download actions are added to this menu, so the
                                // default branch does nothing.
                                if (action.getId() == ACTION_DEFAULT) {

                                } else if (action.getId() == ACTION_REMOVE) {
                                    removeFavorite(task);
                                } else if (action.getId() == ACTION_DOWNLOAD) {
                                    if(task.getPageSize() == 1) {

                                        DownloadDatabase ddb = new DownloadDatabase(getActivity());
                                        DownloadItem currentItem = ddb.getDownloadModel(serverConfig.getLabel(), task.getItemCount(), task.getTitle(), false, 0);

                                        // A local record with a checksum means the file is already
                                        // on the device, so it is opened. With a retry count above
                                        // zero the media flag is false; otherwise the flag comes
                                        // from isUploadCapable.
                                        if(currentItem != null && currentItem.getChecksum() != null) {
                                            ClientDatabase downloadDatabase = new ClientDatabase(getActivity());
                                            if(currentItem.getRetryCount() > 0) {
                                                ShareUtils.openFile(getActivity(), currentItem.getChecksum(), currentItem.getLocalPath(), true, false );
                                            } else {
                                                boolean isMedia = downloadDatabase.isUploadCapable(currentItem.getPageCount(), currentItem.getCategory(), currentItem.getBatchSize());
                                                ShareUtils.openFile(getActivity(), currentItem.getChecksum(), currentItem.getLocalPath(), true, isMedia);
                                            }
                                        } else {
                                            // With no usable local copy, the file is downloaded by
                                            // a DownloadSingleFileTask.
                                            BackupItem toDownload = CVUtilMethods.toCachedItem(task);
                                            DownloadSingleFileTask downloadTask = new DownloadSingleFileTask(getActivity(), toDownload, true, false, true );
                                            downloadTask.execute();
                                        }
                                    }
                                }
                            }
                        });

                        // The popup is anchored to the invisible placeholder in the row.
                        menu.show(holder.invisibleHolder);
                        menu.setAnimStyle(2);
                        menu.setOnDismissListener(new ActionMenu.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
                    }
                });

                holder.nameText.setText(item.getSourcePath());

                // Enabled items show their reference path decoded from hex escapes, with its
                // prefix replaced by a value from sessionInfo's detail when that is present. Other
                // items show their decoded title, or its library path form when the raw title
                // contains "%Photo%".
                if(item.isEnabled())
                {
                    if(sessionInfo != null && sessionInfo.getDetail() != null)
                    {
                        String clientPath = item.getReference();
                        holder.pathText.setText(CVUtilMethods.replacePrefixWithDrive(String.valueOf(sessionInfo.getDetail().getCount()), CVUtilMethods.decodeHexEscapes(clientPath)));
                    }
                    else
                    {
                        holder.pathText.setText(CVUtilMethods.decodeHexEscapes(item.getReference()));
                    }
                }
                else
                {
                    holder.pathText.setText(CVUtilMethods.decodeHexEscapes(item.getTitle()));
                    String path = item.getTitle();

                    if (path.contains("%Photo%")) {
                        holder.pathText.setText(LibraryPaths.toLibraryPath(path));
                    }
                }


                // The end time value is formatted as a size and shown with a trailing " - " before
                // the modified text; when it is zero or less the size text is hidden.
                if(item.getEndTime() > 0) {
                    Long size = item.getEndTime();
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(DisplayFormatter.getInstance().formatSize(Double.valueOf(size.doubleValue())) +" - ");

                } else{
                    holder.sizeText.setVisibility(View.GONE);
                }

                // The start time is shown as a relative "modified" time.
                holder.modifiedText.setText(getString(R.string.modified_) + DisplayFormatter.getInstance().formatTimeAgo(item.getStartTime()));

                // Rows flagged loading are the action-mode selection: they show a checked box in
                // place of the details button.
                if(item.isLoading())
                {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.invisibleHolder.setVisibility(View.INVISIBLE);
                    holder.detailsButton.setVisibility(View.GONE);
                }
                else
                {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.invisibleHolder.setVisibility(View.INVISIBLE);
                    holder.detailsButton.setVisibility(View.VISIBLE);

                }

                // The background is reset first so a recycled row does not keep another item's
                // highlight; highlight then applies only to the refreshing item.
                view.setBackgroundColor(Color.TRANSPARENT);
                if (item.isRefreshing()) {
                    highlight(view);
                } else {
                    clearHighlight(view);
                }

            }

            return view;
        }

        @Override
        public View getSectionHeaderView(int groupPosition, View convertView, ViewGroup parent) {

            LinearLayout view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled header is reused when one is given; the header text is the group key
                // for this section index.
                view = (LinearLayout) inflater.inflate(R.layout.header_item, null);
            } else {
                view = (LinearLayout) convertView;
            }

            Set<String> s = sectionCounts.keySet();
            List<String> keys = new ArrayList<String>();
            keys.addAll(s);

            TextView headerTxt = (TextView) view.findViewById(R.id.favoritesHeader);
            headerTxt.setText(keys.get(groupPosition));

            return view;
        }
    }

    /**
     * Loads favorites in three steps: onPreExecute shows the progress view, doInBackground reads
     * the database, and onPostExecute swaps the data in and shows either the list or the empty
     * view.
     */
    class LoadFavoritesTask extends AsyncTask<Void, Void, Void> {
        private Map<String, List<TaskInfo>> loadedFavorites;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noFavoritesView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The database is read off the UI thread. The result is kept aside here, and
            // favoritesByGroup is replaced in onPostExecute together with the section recount.
            favoritesDb = new FavoritesDatabase(getActivity());
            loadedFavorites = favoritesDb.getAllFavorites(serverConfig.getLabel());
            // Logs every loaded title with its group key.
            for (String key : loadedFavorites.keySet()) {
                List<TaskInfo> tasks = loadedFavorites.get(key);

                for (TaskInfo task : tasks) {
                    Log.d("FAV-TEST", key + "\t:\t" + task.getTitle());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            progressView.setVisibility(View.GONE);

            // The map is swapped on the UI thread right before the recount, so the adapter reads
            // the new map together with matching counts.
            favoritesByGroup = loadedFavorites;
            sectionCounts.clear();

            countSections();

            // With no groups, the empty-state view is shown; otherwise the adapter is attached
            // again and told to redraw.
            if (sectionCounts.size() == 0) {
                noFavoritesView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                noFavoritesView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches a row's child views so getItemView looks them up once per inflated row.
     */
    static class ViewHolder {
        TextView nameText;
        TextView pathText;
        TextView modifiedText;
        ImageView iconView;
        TextView sizeText;
        CheckBox checkBox;
        ImageView thumbView;
        ImageView detailsButton;
        ImageView invisibleHolder;
    }
}
