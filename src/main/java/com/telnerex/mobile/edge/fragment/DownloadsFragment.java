/*
 * Shows the current session's downloads as a sectioned list grouped under string keys, and lets
 * the user open, share, delete, cancel, resume or retry them. LoadDownloadsTask reads the groups
 * for the session label from DownloadDatabase off the main thread. It then swaps them into
 * downloadGroups and rebuilds downloadCounts, and DownloadAdapter draws headers and rows from
 * those two maps. A section index becomes a key by copying downloadCounts' key set into a list, so
 * both maps must hold the same keys and stay unchanged between building that list and using it.
 * Reloads run on resume, on each ItemWrapper event while visible, and after any delete or cancel;
 * multi-select tracks rows through selectedDownloads plus each item's dirty flag.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadItem.DownloadStatus;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.ActionMenu;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.MenuAction;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.FileItemComparator;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.data.ItemWrapper;
import com.telnerex.mobile.edge.service.DownloadService;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.ImageLoader;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.TipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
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
 * Implements SortListener so the sort dialog can hand the chosen order back, which is then applied
 * in place to every loaded group.
 */
public class DownloadsFragment extends SlidingMenuFragment implements SortDialogFragment.SortListener {
    private static final String TAG = DownloadsFragment.class.getSimpleName();
    /**
     * Only read and reset in this class: when true, the back key finishes the host activity after
     * pointing LandingPageListActivity at its home page, and the flag drops to false so this
     * happens once.
     */
    public static boolean fromLandingPage = false;

    private PinnedHeaderListView listView;
    private DownloadAdapter adapter;
    private RelativeLayout emptyView;
    /**
     * Section key to the items in that section; null until the first LoadDownloadsTask finishes,
     * then replaced wholesale by each later load.
     */
    private Map<String, List<DownloadItem>> downloadGroups;
    /**
     * Per-key item count built from downloadGroups by updateDownloadCounts; the adapter takes
     * section count, header text and row counts from it, relying on an unchanged HashMap iterating
     * keySet and values in the same order.
     */
    private Map<String, Integer> downloadCounts = new HashMap<String, Integer>();
    /**
     * Scratch list reused by the row click handler to turn a section index into a key.
     */
    private List<String> sectionKeys = new ArrayList<String>();

    /**
     * Session read in onCreate; its label selects which downloads are loaded, and its count and
     * category pick the account record.
     */
    private ViewOptions session;
    private RelativeLayout loadingView;
    /**
     * One loader shared by all rows; created in onCreate with its bitmap work routed to
     * loadThumbnail.
     */
    private ImageLoader thumbnailLoader;
    /**
     * Used only to rewrite the prefix of aborted items' source paths; may be null, which the row
     * binding checks before use.
     */
    private BackupItem2 account;
    private com.telnerex.mobile.base.database.ClientDatabase accountRepository;
    /**
     * Radio choice last confirmed in the sort dialog, passed back in so the dialog reopens with it
     * checked; -1 until the first sort.
     */
    private int sortMode = -1;
    /**
     * Persists the status change made by Resume and Retry before the service is started.
     */
    DownloadDatabase downloadRepository = null;
    /**
     * Limits the long-click tip to the first confirmed single-item delete of this fragment
     * instance.
     */
    private boolean tipShown;
    private MenuItem sortMenuItem;
    /**
     * Ids given to the MenuAction entries in the per-row popup menus and compared with
     * action.getId() when one is picked.
     */
    public static int ACTION_SHARE = 1, ACTION_DELETE = 2, ACTION_CANCEL = 3, ACTION_RESUME = 4, ACTION_RETRY = 5;

    /**
     * The adapter exists from construction, so list callbacks and LoadDownloadsTask can use it
     * before any data is loaded; with the instance retained it also outlives view re-creation.
     */
    public DownloadsFragment() {
        adapter = new DownloadAdapter();
    }

    /**
     * Filled by the inject call in onCreate; must be set before onResume registers this fragment.
     */
    @javax.inject.Inject
    EventBus eventBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
        // Retaining the instance keeps downloadGroups, the selection and tipShown across
        // configuration changes while only the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Each row item handed to thumbnailLoader reaches loadThumbnail through this processBitmap
        // override.
        thumbnailLoader = new ImageLoader(getActivity(), 50) {
            @Override
            protected Bitmap processBitmap(final Object data) {
                return loadThumbnail(data, getSize());
            }
        };

        thumbnailLoader.setPlaceholder(R.drawable.file_extension_jpg);
        thumbnailLoader.initCache(getActivity().getSupportFragmentManager(), 0.1f);

        downloadRepository = new DownloadDatabase(getActivity());
        accountRepository = new ClientDatabase(getActivity());

        // The account lookup needs the session's count and category, so the session is read first.
        session = com.telnerex.mobile.base.browse.LoginHandler.getCurrentSession(getActivity());
        account = accountRepository.getDriveClient(session.getCount(), session.getCategory());
    }

    /**
     * Decodes the file at the path held in item.getChecksum(), requesting a 50 by 50 bitmap;
     * returns null when the fragment is no longer attached or data is null.
     */
    private Bitmap loadThumbnail(final Object data, final int size) {
        Bitmap result = null;
        // isAdded and getActivity keep decoding from running after the fragment has left its
        // activity.
        if (isAdded() && getActivity() != null && data != null) {
            final DownloadItem item = (DownloadItem) data;
            File file = new File(item.getChecksum());
            if (file != null)
                result = ImageLoader.decodeSampledBitmap(item.getChecksum(), 50, 50);
        }
        return result;
    }

    /**
     * Reuses the activity_main menu but hides search and shows sort on this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_main, menu);
        final MenuItem m = menu.findItem(R.id.menu_search);
        MenuItem sortItem = menu.findItem(R.id.menu_sort);
        m.setVisible(false);
        sortItem.setVisible(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        sortMenuItem = menu.findItem(R.id.menu_sort);
        // The listener is attached on every prepare, against the menu item found there.
        sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sort dialog opens only once at least one group is loaded; a null map before
                // the first load or an empty one gets a toast instead. Returning false leaves the
                // click unconsumed for normal menu handling.
                if(downloadGroups != null && downloadGroups.size() > 0) {
                    SortDialogFragment newFragment = new SortDialogFragment(getActivity(), sortMode, DownloadsFragment.this);
                    newFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.sort));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_downloads_found), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Sorts each group's list in place with FileItemComparator and redraws; section order stays
     * the HashMap's. The order applies to the lists held now, and a later load brings in new
     * lists. Requires downloadGroups to be non-null.
     */
    private void sortDownloads(FileSortOrder sort, int radioChecked) {
        // With no groups nothing happens, not even recording radioChecked.
        if(downloadGroups.size() > 0) {
            sortMode = radioChecked;
            for (String key : downloadGroups.keySet()) {
                Collections.sort(downloadGroups.get(key), new FileItemComparator(sort));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSortSelected(FileSortOrder sort, int radioChecked) {
        sortDownloads(sort, radioChecked);
    }

    /**
     * Consumes only the back key and only while fromLandingPage is set; every other case returns
     * false so default handling runs.
     */
    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (fromLandingPage) {
                    fromLandingPage = false;
                    LandingPageListActivity.currentPage = LandingPageListActivity.PAGE_HOME;
                    getActivity().finish();
                    handled = true;
                }
        }
        return handled;
    }

    /**
     * Builds the list view, empty view and loading view, and wires row taps and modal
     * multi-select; data arrives later through LoadDownloadsTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.download_fragment, container, false);

        // Kept for the row click handler, which asks it whether a completed file is upload
        // capable.
        final ClientDatabase clientDb = new ClientDatabase(getActivity());
        listView = (PinnedHeaderListView) v.findViewById(R.id.downloadsListView);
        loadingView = v.findViewById(R.id.downloadListLoadProgress);
        // The loading view starts hidden; LoadDownloadsTask shows it while reading.
        loadingView.setVisibility(View.GONE);
        emptyView = (RelativeLayout) v.findViewById(R.id.noDownloadsText);
        // Registering even an empty listener makes the empty view clickable, so taps on it stop
        // there.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ImageView folderView = v.findViewById(R.id.downFolder);
        // Tints the folder icon with the toolbar's customised color when one is configured and the
        // view is present in this layout.
        if(Customization.getColor(R.layout.toolbar) != null && folderView != null) {
            DrawableCompat.setTint(folderView.getDrawable(), Customization.getColor(R.layout.toolbar));
        }
        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onSectionClick(BaseListAdapter adapter, View view, int index, long id, int pos) {

            }

            // Completed files open through ShareUtils, passing clientDb.isUploadCapable as the
            // last flag only for items neither paused nor retried (retry count 0 or less),
            // otherwise false. Failed, in-progress, too-large and permission-denied items show a
            // toast, and any other status, such as cancelled, does nothing.
            @Override
            public void onItemClick(BaseListAdapter adapter, View view, int section, int position, long id, int viewType) {
                Set<String> keys = downloadCounts.keySet();

                // Rebuilding sectionKeys from downloadCounts gives section the same key the
                // adapter used for that header.
                sectionKeys.clear();
                sectionKeys.addAll(keys);

                final DownloadItem item = downloadGroups.get(sectionKeys.get(section)).get(position);
                if (item.getStatus() == DownloadStatus.DOWNLOAD_COMPLETE) {
                    if (!item.isPaused() && item.getRetryCount() <= 0)
                        ShareUtils.openFile(getActivity(), item.getChecksum(), item.getLocalPath(), true, clientDb.isUploadCapable(item.getPageCount(), item.getCategory(), item.getBatchSize()));
                    else
                        ShareUtils.openFile(getActivity(), item.getChecksum(), item.getLocalPath(), true, false);
                } else if (item.getStatus() == DownloadStatus.DOWNLOAD_FAILED) {
                    Toast.makeText(getActivity(), R.string.download_of_this_file_failed_delete_it_, Toast.LENGTH_SHORT)
                        .show();
                } else if (item.getStatus() == DownloadStatus.DOWNLOAD_STARTED) {
                    Toast.makeText(getActivity(), R.string.file_download_is_in_progress_please_wait_, Toast.LENGTH_SHORT)
                        .show();
                } else if (item.getStatus() == DownloadStatus.DOWNLOAD_TOO_LARGE) {
                    Toast.makeText(getActivity(), R.string._download_size_too_large, Toast.LENGTH_SHORT)
                            .show();
                } else if(item.getStatus() == DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                    Toast.makeText(getActivity(), R.string.preview_download_permission_not_available, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        // Modal multi-choice starts an action mode on long press and reports each check change,
        // which the listener mirrors into selectedDownloads and the items' dirty flags.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Context menu item at index 1, captured in onCreateActionMode; shown only while
            // exactly one download is selected.
            MenuItem singleItem;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                Set<String> keys = downloadCounts.keySet();
                List<String> keysList = new ArrayList<String>();
                keysList.addAll(keys);

                // The list reports flat positions, so the adapter converts them into a section and
                // an index within it before the key lookup.
                int row = adapter.getSectionForPosition(position);
                int column = adapter.getPositionInSection(position);

                if (checked) {
                    selectedDownloads.add(downloadGroups.get(keysList.get(row)).get(column));
                } else {
                    selectedDownloads.remove(downloadGroups.get(keysList.get(row)).get(column));
                }

                // Setting the dirty flag makes getItemView draw this row's checkbox in place of
                // its action controls.
                downloadGroups.get(keysList.get(row)).get(column).setDirty(checked);
                adapter.notifyDataSetChanged();
                // The title is refreshed only while something is selected; for example 3 checked
                // rows give "3" followed by the _selected string.
                if (selectedDownloads.size() > 0) {
                    mode.setTitle(selectedDownloads.size() + getString(R.string._selected));
                }

                // At zero selections singleItem keeps its last visibility.
                if (selectedDownloads.size() > 1)
                    singleItem.setVisible(false);
                else if (selectedDownloads.size() == 1)
                    singleItem.setVisible(true);
            }

            // Share acts on the first element the HashSet iterator yields, which identifies the
            // item only when one is selected. Both actions end the mode.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        final DownloadItem d = selectedDownloads.iterator().next();
                        if (d != null)
                            shareDownload(d);
                        mode.finish();
                        handled = true;
                        break;
                    case R.id.menu_delete:
                        // The selection is copied because mode.finish() triggers
                        // onDestroyActionMode, which empties selectedDownloads before the user
                        // answers the confirm dialog; without the copy the confirmed delete would
                        // find nothing.
                        HashSet<DownloadItem> tmp = new HashSet<>();
                        tmp.addAll(selectedDownloads);
                        deleteDownloads(tmp);
                        mode.finish();
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }

            // AbsListView creates the mode before its first check-state callback, so singleItem is
            // set by the time onItemCheckedStateChanged uses it; the mode is kept so onDestroy can
            // finish it.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);
                singleItem = menu.getItem(1);
                actionMode = mode;
                return true;
            }

            // Clears every dirty flag so rows redraw without checkboxes, then empties the set;
            // removeAll with the set itself leaves it empty.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                for (final DownloadItem download : selectedDownloads) {
                    download.setDirty(false);
                }
                selectedDownloads.removeAll(selectedDownloads);
                adapter.notifyDataSetChanged();
            }

            // Returning false tells the framework the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        return v;
    }

    /**
     * Last action mode started by the list, finished in onDestroy if still open.
     */
    private ActionMode actionMode;
    /**
     * Items checked in the current action mode; each also has its dirty flag set, and both are
     * reset together.
     */
    private HashSet<DownloadItem> selectedDownloads = new HashSet<DownloadItem>();

    /**
     * Resets the selection the same way onDestroyActionMode does, then finishes any action mode
     * left open.
     */
    @Override
    public void onDestroy() {
        for (DownloadItem d : selectedDownloads) {
            d.setDirty(false);
        }
        selectedDownloads.removeAll(selectedDownloads);
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroy();
    }

    /**
     * The casts require the host to be a LandingPageListActivity with a support action bar; this
     * sets the drawer icon as up indicator and the Downloads title, and hides the floating action
     * button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.downloads);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LandingPageListActivity) getActivity()).getFab().setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reloads on every resume so changes made while paused appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // period.
        eventBus.register(this);

    }

    @Override
    public void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }

    /**
     * Delivered on the main thread, where the AsyncTask is started; ignored while the fragment is
     * not visible. Reloads can overlap on the thread pool, and whichever finishes last sets what
     * is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(final ItemWrapper event) {
        if (isVisible())
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sectioned adapter over downloadCounts and downloadGroups: section count, headers and row
     * counts come from the count map, rows from the group lists, both indexed through the same key
     * order.
     */
    public class DownloadAdapter extends BaseListAdapter {
        /**
         * Every row is enabled whatever its status; the click handler decides what a tap does.
         */
        @Override
        public boolean isItemEnabled(int section, int position) {
            return true;
        }

        @Override
        public int getSectionCount() {
            return downloadCounts.size();
        }

        /**
         * Copies the values into a list on each call so section can index it; this lines up with
         * keySet because both views of an unchanged HashMap iterate alike.
         */
        @Override
        public int getCountForSection(int section) {
            Collection<Integer> counts = downloadCounts.values();
            List<Integer> list = new ArrayList<Integer>();
            list.addAll(counts);
            return list.get(section);
        }

        /**
         * Reuses convertView when given, otherwise inflates header_item; the header text is the
         * section's key.
         */
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            LinearLayout table;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                table = (LinearLayout) inflater.inflate(R.layout.header_item, null);
            } else {
                table = (LinearLayout) convertView;
            }

            Set<String> keys = downloadCounts.keySet();
            List<String> keysList = new ArrayList<String>();
            keysList.addAll(keys);

            TextView title = table.findViewById(R.id.favoritesHeader);
            title.setText(keysList.get(section));

            return table;
        }

        /**
         * Binds one row: finds the item through the key order, creates or reuses a ViewHolder,
         * then sets name, icon or thumbnail, size, path, modified text, per-status controls and
         * the two popup menus.
         */
        @Override
        public View getItemView(int section, int position, View view, ViewGroup parent) {
            // Returns null while no groups are loaded.
            if (downloadGroups.size() > 0) {
                Set<String> keys = downloadCounts.keySet();
                List<String> keysList = new ArrayList<String>();
                keysList.addAll(keys);
                final DownloadItem item = downloadGroups.get(keysList.get(section)).get(position);
                Log.d(TAG, "The download status of - " + item.getLocalPath() + " is --- " + item.getStatus());

                // New rows look up their child views once and store them in the tag. Recycled rows
                // only get detailsButton's tag updated, and that tag is what both popup menus read
                // for the item to act on.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.downloads_list_row_layout, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.nameText = (TextView) view.findViewById(R.id.downloadName);
                    holder.pathText = (TextView) view.findViewById(R.id.downloadPath);
                    holder.sizeText = (TextView) view.findViewById(R.id.downloadFileSizeText);
                    holder.modifiedText = (TextView) view.findViewById(R.id.downloadFileModifiedText);
                    holder.downloadIcon = (ImageView) view.findViewById(R.id.downloadIcon);
                    holder.thumbView = view.findViewById(R.id.downloadThumb);
                    holder.invisibleHolder = view.findViewById(R.id.invisibleHolder);
                    holder.detailsButton = (ImageView) view.findViewById(R.id.downloadDetails);
                    holder.detailsButton.setTag(item);
                    holder.progressSpinner = (ProgressBar) view.findViewById(R.id.downloadProgressSpinner);
                    holder.progressSpinner.setTag(item);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.downloadChecked);
                    holder.checkBox.setFocusable(false);
                    holder.checkBox.setEnabled(false);
                    holder.checkBox.setTag(item);
                    holder.failureReasonText = view.findViewById(R.id.downloadFailureReasonTV);
                    view.setTag(holder);
                } else {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.detailsButton.setTag(item);
                }

                final ViewHolder holder = (ViewHolder) view.getTag();
                holder.nameText.setText(item.getLocalPath());

                holder.checkBox.setChecked(item.isDirty());
                // Only completed image files get a thumbnail; other rows show an icon chosen by
                // CVUtilMethods from the local path.
                if (CVUtilMethods.isImageFile(item.getLocalPath()) && item.getStatus() == DownloadStatus.DOWNLOAD_COMPLETE) {
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.thumbView.setVisibility(View.VISIBLE);
                    thumbnailLoader.load(item, holder.thumbView);
                } else {
                    holder.thumbView.setVisibility(View.GONE);
                    holder.downloadIcon.setImageDrawable(com.telnerex.mobile.base.util.CVUtilMethods.getIconDrawable(getActivity(), item.getLocalPath()));
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                }

                // A total size of zero hides the size text; otherwise " -" is appended as a
                // separator.
                if (item.getTotalBytes() != 0) {
                    holder.sizeText.setText(item.getSizeText() + " -");
                    holder.sizeText.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }

                // fixed spinner size on 120 and 160 dpi devices
                if (120 == getResources().getDisplayMetrics().densityDpi) {
                    // 24 px at 120 dpi and 32 px at 160 dpi both come to 32 dp (24 × 160 / 120 =
                    // 32), so the spinner matches on both; other densities copy detailsButton's
                    // layout params.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(24, 24);
                    params.leftMargin = 4;
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.progressSpinner.setLayoutParams(params);
                } else if (160 == getResources().getDisplayMetrics().densityDpi) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(32, 32);
                    params.leftMargin = 4;
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.progressSpinner.setLayoutParams(params);
                } else {
                    holder.progressSpinner.setLayoutParams(holder.detailsButton.getLayoutParams());
                }

                // Permission-denied rows spell out the reason; all other statuses hide it, so a
                // recycled row does not keep it.
                if(item.getStatus() == DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                    holder.failureReasonText.setVisibility(View.VISIBLE);
                    holder.failureReasonText.setText(getString(R.string.download_permission_not_available));
                } else {
                    holder.failureReasonText.setVisibility(View.GONE);
                }

                // Tapping the spinner offers only Cancel; confirming stops the download in
                // DownloadService, removes the file and reloads the list.
                holder.progressSpinner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ActionMenu menu = new ActionMenu(getActivity(), 0);
                        MenuAction cancelAction = new MenuAction(ACTION_CANCEL, getString(R.string.cancel), getResources().getDrawable(R.drawable.ic_cancel));
                        menu.addAction(cancelAction);
                        menu.setOnItemSelectedListener(new ActionMenu.ItemSelectedListener() {

                            @Override
                            public void onItemSelected(ActionMenu source, int item, int pos) {
                                final MenuAction action = menu.getAction(item);
                                final ViewOptions session = com.telnerex.mobile.base.browse.LoginHandler.getCurrentSession(getActivity());
                                ClientDatabase repository = new ClientDatabase(getActivity());
                                // Reads the item from detailsButton's tag, which this bind set for
                                // this row.
                                final DownloadItem tag = (DownloadItem) holder.detailsButton.getTag();

                                if (action.getId() == ACTION_CANCEL) {
                                    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // Only the positive button acts; any other button
                                                // matches no case.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    DownloadService.cancelDownload(tag);
                                                    CVUtilMethods.deleteDownloadFile(getActivity(), tag);
                                                    new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        }
                                    };
                                    DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.cancel_download),
                                            getString(R.string.are_you_sure_you_want_to_cancel_download_of_), tag.getLocalPath(), confirmListener).show();

                                }
                            }
                        });
                        // The menu is anchored on invisibleHolder, which the status branches set
                        // INVISIBLE rather than GONE so it keeps its place in the layout.
                        menu.show(holder.invisibleHolder);
                        menu.setAnimStyle(2);
                        menu.setOnDismissListener(new ActionMenu.OnDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        });
                    }
                });
                // Builds the popup from the row's status: Share for completed, Retry for failed,
                // Resume for cancelled, and Delete for every status; too-large items also get a
                // toast before the menu opens.
                holder.detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final ActionMenu menu = new ActionMenu(getActivity(), 0);
                        MenuAction shareAction = new MenuAction(ACTION_SHARE, getString(R.string.share), getResources()
                            .getDrawable(R.drawable.ic_share_white));
                        MenuAction deleteAction = new MenuAction(ACTION_DELETE, getString(R.string.delete), getResources()
                            .getDrawable(R.drawable.ic_delete_white));
                        MenuAction resumeAction = new MenuAction(ACTION_RESUME, getString(R.string.resume), getResources()
                            .getDrawable(R.drawable.ic_next));
                        MenuAction retryAction = new MenuAction(ACTION_RETRY, getString(R.string.retry), getResources()
                                .getDrawable(R.drawable.ic_next));

                        if (item.getStatus() == DownloadStatus.DOWNLOAD_COMPLETE) {
                            menu.addAction(shareAction);
                        }

                        if (item.getStatus() == DownloadStatus.DOWNLOAD_FAILED) {
                            menu.addAction(retryAction);
                        }

                        if (item.getStatus() == DownloadStatus.DOWNLOAD_CANCELLED) {
                            menu.addAction(resumeAction);
                        }

                        if(item.getStatus() == DownloadStatus.DOWNLOAD_TOO_LARGE) {
                            Toast.makeText(getActivity(), R.string._download_size_too_large, Toast.LENGTH_SHORT).show();
                        }

                        menu.addAction(deleteAction);
                        menu.setOnItemSelectedListener(new ActionMenu.ItemSelectedListener() {

                            @Override
                            public void onItemSelected(ActionMenu source, int item, int pos) {
                                final MenuAction action = menu.getAction(item);
                                // The tag is the same object held in downloadGroups, so status
                                // changes made below show on the next redraw without a reload.
                                final DownloadItem tag = (DownloadItem) holder.detailsButton.getTag();

                                if (action.getId() == ACTION_SHARE) {
                                    shareDownload(tag);
                                } else if (action.getId() == ACTION_DELETE) {
                                    deleteDownload(tag);
                                } else if (action.getId() == ACTION_RESUME) {
                                    // Marks the item started with sequence reset to 0, saves it,
                                    // and hands a one-item list to DownloadService with
                                    // notifications requested and sharing off.
                                    tag.setStatus(DownloadStatus.DOWNLOAD_STARTED);
                                    tag.setSequence(0);
                                    downloadRepository.updateDownload(tag);
                                    ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
                                    downloads.add(tag);

                                    Intent serviceIntent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                                    serviceIntent.putExtra("list_of_downloads", downloads);
                                    serviceIntent.putExtra("download_to_share", false);
                                    serviceIntent.putExtra("com.telnerex.mobile.edge.shownotification", true);
                                    // From Android O on, a service started while the app may be in
                                    // the background must go through startForegroundService; older
                                    // versions use startService.
                                    if(NotificationHelper.isOreoOrLater()) {
                                        getAppContext().startForegroundService(serviceIntent);
                                    } else {
                                        getAppContext().startService(serviceIntent);
                                    }
                                    // Counts are rebuilt from the groups and the list redrawn, so
                                    // this row switches to its spinner at once.
                                    downloadCounts.clear();
                                    updateDownloadCounts();
                                    adapter.notifyDataSetChanged();
                                } else if (action.getId() == ACTION_RETRY) {
                                    // Same steps as Resume above, applied to a failed item.
                                    tag.setStatus(DownloadStatus.DOWNLOAD_STARTED);
                                    tag.setSequence(0);
                                    downloadRepository.updateDownload(tag);
                                    ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
                                    downloads.add(tag);

                                    Intent serviceIntent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                                    serviceIntent.putExtra("list_of_downloads", downloads);
                                    serviceIntent.putExtra("download_to_share", false);
                                    serviceIntent.putExtra("com.telnerex.mobile.edge.shownotification", true);
                                    if(NotificationHelper.isOreoOrLater()) {
                                        getAppContext().startForegroundService(serviceIntent);
                                    } else {
                                        getAppContext().startService(serviceIntent);
                                    }
                                    downloadCounts.clear();
                                    updateDownloadCounts();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        menu.show(holder.invisibleHolder);
                        menu.setAnimStyle(2);
                        menu.setOnDismissListener(new ActionMenu.OnDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        });
                    }
                });

                // Aborted items show their decoded source URL, passed through
                // replacePrefixWithDrive with the account detail's count when account details
                // exist; all others show the decoded remote path.
                if (item.isAborted()) {

                    if (account != null && account.getDetail() != null) {
                        holder.pathText.setText(CVUtilMethods.replacePrefixWithDrive(String.valueOf(account.getDetail().getCount()), CVUtilMethods.decodeHexEscapes(item.getSourceUrl())));
                    } else
                        holder.pathText.setText(CVUtilMethods.decodeHexEscapes(item.getSourceUrl()));
                } else
                    holder.pathText.setText(CVUtilMethods.decodeHexEscapes(item.getRemotePath()));

                holder.modifiedText.setText(getString(R.string.modified_) + item.getSpeedText());

                // Checked rows show only the checkbox and hide the spinner, the details button and
                // the menu anchor.
                if (item.isDirty()) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.invisibleHolder.setVisibility(View.GONE);
                    holder.progressSpinner.setVisibility(View.GONE);
                    holder.detailsButton.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.GONE);

                    // Started rows show the spinner; the second setImageDrawable replaces the
                    // first, so the button ends up showing ic_expand_progress.
                    if (item.getStatus() == DownloadStatus.DOWNLOAD_STARTED) {
                        holder.progressSpinner.setVisibility(View.VISIBLE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.transparent_expand));
                        holder.detailsButton.setVisibility(View.VISIBLE);

                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_progress));
                    } else if (item.getStatus() == DownloadStatus.DOWNLOAD_COMPLETE) {
                        holder.progressSpinner.setVisibility(View.GONE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setVisibility(View.VISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand));
                    } else if (item.getStatus() == DownloadStatus.DOWNLOAD_FAILED || item.getStatus() == DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
                        // Failed and permission-denied rows share the error icon.
                        holder.progressSpinner.setVisibility(View.GONE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_download));
                        holder.detailsButton.setVisibility(View.VISIBLE);
                    } else if(item.getStatus() == DownloadStatus.DOWNLOAD_CANCELLED || item.getStatus() == DownloadStatus.DOWNLOAD_TOO_LARGE) {
                        // Cancelled and too-large rows share the warning icon.
                        holder.progressSpinner.setVisibility(View.GONE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning));
                        holder.detailsButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With no groups loaded the row view is dropped.
                view = null;
            }
            return view;
        }

        /**
         * Returns a fixed placeholder; this class reads items straight from downloadGroups
         * instead.
         */
        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public Object getItem(int section, int position) {
            return null;
        }
    }

    /**
     * Adds or overwrites a count for each key; it never removes keys, so callers clear
     * downloadCounts first to drop vanished sections. Example: groups {A: 2 items, B: 5 items}
     * give counts {A: 2, B: 5}. Requires downloadGroups to be non-null.
     */
    private void updateDownloadCounts() {
        for (String key : downloadGroups.keySet()) {
            List<DownloadItem> downloads = downloadGroups.get(key);
            downloadCounts.put(key, downloads.size());
        }
    }

    /**
     * Child views of one row, found once on inflation and reused on every rebind.
     */
    static class ViewHolder {
        TextView nameText;
        TextView pathText;
        TextView sizeText;
        TextView modifiedText;
        ImageView downloadIcon, thumbView, detailsButton, invisibleHolder;
        ProgressBar progressSpinner;
        CheckBox checkBox;
        TextView failureReasonText;
    }

    /**
     * Starts an email intent built from the item's checksum and local path; if no activity handles
     * it, builds the same intent once more and, failing again, shows a toast.
     */
    private void shareDownload(final DownloadItem item) {
        Intent sendIntent = ShareUtils.createEmailFileIntent(item.getChecksum(), item.getLocalPath(), getActivity());
        try {
            getActivity().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Intent email = ShareUtils.createEmailFileIntent(item.getChecksum(), item.getLocalPath(), getActivity());
            try {
                getActivity().startActivity(email);
            } catch (ActivityNotFoundException noHandler) {
                Toast.makeText(getActivity(), R.string.no_handler_for_this_type_of_file_, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks once for the whole set; on confirm removes each item's database row and file, then
     * reloads the list.
     */
    private void deleteDownloads(final Set<DownloadItem> downloads) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DownloadDatabase repository = new DownloadDatabase(getActivity());
                        for (DownloadItem download : downloads) {
                            repository.deleteDownload(download);
                            CVUtilMethods.deleteDownloadFile(getActivity(), download);
                        }
                        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    default:
                        break;
                }
            }
        };
        // The message is the count followed by the _file_s_ string, e.g. 3 items give "3" plus
        // that string.
        Dialog dialog = DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.delete_file),
            getString(R.string.confirm_delete), downloads.size() + getString(R.string._file_s_), confirmListener).create();
        dialog.show();
    }

    /**
     * Single-item delete from the row menu: the same confirm, delete and reload steps as
     * deleteDownloads, plus the one-time tip.
     */
    private void deleteDownload(final DownloadItem item) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DownloadDatabase repository = new DownloadDatabase(getActivity());
                        repository.deleteDownload(item);
                        CVUtilMethods.deleteDownloadFile(getActivity(), item);
                        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // tipShown keeps the tip to the first confirmed single delete of this
                        // fragment instance.
                        if (!tipShown) {
                            tipShown = true;
                            TipUtils.showTip(getActivity(), "count_long_click_downloads_tip");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        Dialog dialog = DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.delete_file),
            getString(R.string.confirm_delete), item.getLocalPath(), confirmListener).create();
        dialog.show();
    }

    /**
     * Loads every download group for the session label on a pool thread; onPreExecute and
     * onPostExecute run on the UI thread, so only they touch views.
     */
    class LoadDownloadsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the background result until onPostExecute, so downloadGroups is only replaced on
         * the main thread, where the adapter reads it.
         */
        private Map<String, List<DownloadItem>> loadedGroups;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Queries by the label of the session read in onCreate.
            DownloadDatabase repository = new DownloadDatabase(getActivity());
            loadedGroups = repository.getAllDownloads(session.getLabel());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Swapping the map and then clearing and rebuilding the counts puts both maps on the
            // same key set before the adapter is notified.
            downloadGroups = loadedGroups;
            loadingView.setVisibility(View.GONE);
            downloadCounts.clear();
            updateDownloadCounts();

            // No sections means no downloads, so the empty view replaces the list; otherwise the
            // adapter is attached again and refreshed.
            if (downloadCounts.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
