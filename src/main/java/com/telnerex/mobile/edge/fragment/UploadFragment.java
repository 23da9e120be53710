/*
 * Shows the current session's file uploads grouped by folder in a pinned-header list. It also
 * shows a summary panel for pending auto-uploads and the progress of the running upload.
 * LoadUploadsTask reads the grouped tasks from the upload database in the background and copies
 * them into uploadsByFolder, which the adapter holds by reference. The adapter's
 * notifyDataSetChanged rebuilds folderCounts, and that map's key order sets the section index used
 * by headers, rows, clicks and selection. UploadCountTask counts pending uploads to drive the
 * summary panel, while main-thread EventBus events update progress or start reloads. The bus and a
 * connectivity receiver are registered in onResume and released in onPause, and the row menus and
 * multi-select actions reload the list after each change.
 */
package com.telnerex.mobile.edge.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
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
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.AccountInfo;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DeleteRequest;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.ActionMenu;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.MenuAction;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.FileItemComparator2;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.AutoUploadManager;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.event.NewUploadTasksEvent;
import com.telnerex.mobile.edge.data.UserSelection;
import com.telnerex.mobile.edge.receiver.WifiReceiver;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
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

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SortListener so SortDialogFragment can report the chosen order back through
 * onSortSelected, which re-sorts the loaded folders.
 */
public class UploadFragment extends SlidingMenuFragment implements SortDialogFragment.SortListener {
    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressBar uploadProgressBar;
    /**
     * Task shown in the progress strip, taken from the upload service on resume or from a progress
     * event whose value is zero or below; the delete paths re-read it to refuse deleting the
     * running upload.
     */
    private UploadTask currentUpload;

    /**
     * Loaded once in onCreate from the session's count and category; getItemView uses its detail
     * to rewrite the path text of deleted uploads, and a null value leaves paths unchanged.
     */
    private BackupItem2 clientDetails;
    private ClientDatabase clientDetailsLoader;

    private PinnedHeaderListView listView;
    private RelativeLayout loadingPanel;
    private RelativeLayout emptyView;
    private ImageLoader thumbLoader;
    private RelativeLayout summaryPanel;
    private ImageView currentUploadThumb;
    private TextView summaryText;
    private TextView summaryCount;
    /**
     * Maps each folder id to its number of uploads and is rebuilt from uploadsByFolder by the
     * adapter's notifyDataSetChanged; the iteration order of its keys defines which folder every
     * section index refers to.
     */
    private Map<String, Integer> folderCounts = new HashMap<>();
    /**
     * The one map shared with UploadListAdapter; LoadUploadsTask clears and refills this same
     * object instead of assigning a new one, so the adapter's reference keeps seeing current data.
     */
    private Map<String, List<UploadTask>> uploadsByFolder = new HashMap<>();
    /**
     * Scratch list refilled from folderCounts keys on each item click to turn a group position
     * into a folder id.
     */
    private List<String> folderNames = new ArrayList<>();

    /**
     * Read and reset by handleKeyEvent; while true, the BACK key sends the landing page to home
     * and finishes the activity.
     */
    public static boolean exitPending = false;
    /**
     * Ids for ActionMenu entries; the row menu listeners compare them with MenuAction.getId() to
     * decide what a tap does.
     */
    public static int ACTION_OPEN = 1;
    public static int ACTION_DELETE = 2;
    public static int ACTION_CANCEL = 3;
    public static int ACTION_RESUME = 4;
    public static int ACTION_RETRY = 5;
    private UploadListAdapter adapter = null;
    /**
     * Last sort mode reported by the sort dialog, handed back to the dialog when it is opened
     * again; -1 until a choice has been made.
     */
    private int sortMode = -1;
    private MenuItem sortMenuItem;
    private MenuItem emptyTrashMenuItem;
    /**
     * Tasks checked while the multi-choice action mode is open; as a HashSet its membership
     * depends on UploadTask's equals and hashCode.
     */
    private HashSet<UploadTask> selectedUploads = new HashSet<>();
    /**
     * Kept so onDestroy can close an action mode that is still open when the fragment goes away.
     */
    private ActionMode actionMode5;
    /**
     * Set from the upload content preference in onResume; here it only picks the wording of the
     * fetching summary.
     */
    boolean includeVideos = false;
    /**
     * Limits the long-click tip to one showing per fragment instance, after the first confirmed
     * single delete.
     */
    private boolean longClickTipShown;
    /**
     * Filled by the application component injection in onCreate, which has to run before onResume
     * registers this fragment on the bus.
     */
    @Inject
    EventBus eventBus;
    /**
     * Current login session; its label and category select the preferences file and filter the
     * database queries.
     */
    ViewOptions session;
    SharedPreferences preferences;
    /**
     * True when the auto-upload preference is on; passed to both database queries and checked by
     * the connectivity receiver.
     */
    boolean autoUploadEnabled;
    /**
     * Filled by loadAutoUploadSettings only while auto upload is on, then passed to getAllUploads;
     * otherwise it keeps its last or default values.
     */
    private AccountInfo autoUploadSettings = new AccountInfo();
    /**
     * Recreated on every onResume and unregistered in onPause, so at most one instance is
     * registered at a time.
     */
    private BroadcastReceiver wifiReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes first because the session, preferences and bus are needed by everything
        // below and by onResume.
        super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
        session = LoginHandler.getCurrentSession(getActivity());
        // The preferences file name joins the session label and category, so each session keeps
        // its own settings.
        preferences = getAppContext().getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);
        // Auto upload counts as on only when the stored value equals the "on" string resource
        // ignoring case; a missing key falls back to the "off" string and so reads as off.
        if (preferences.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off)).equalsIgnoreCase(getString(R.string.pref_auto_upload_on))) {
            autoUploadEnabled = true;
        } else autoUploadEnabled = false;
        setHasOptionsMenu(true);
        // The loader decodes thumbnails through loadThumbnail, so images and videos each get their
        // own decoding path for a size of 50.
        thumbLoader = new ImageLoader(getActivity(), 50) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadThumbnail(data, getSize());
            }
        };
        thumbLoader.setPlaceholder(R.drawable.file_extension_jpg);
        thumbLoader.initCache(getActivity().getSupportFragmentManager(), 0.1f);
        clientDetailsLoader = new ClientDatabase(getActivity());
        // The result may be null; getItemView checks it before using its detail.
        clientDetails = clientDetailsLoader.getDriveClient(session.getCount(), session.getCategory());


    }

    /**
     * Delivered on the main thread because both branches touch views; getSelected true means a
     * task changed state, false means a progress update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUploadProgress(UserSelection event) {
        Log.d("UploadFragment", "Upload Event received - " + event.getSelected());
        UploadTask task = event.getUser();
        if (event.getSelected()) {
            // Skipped while the swipe spinner runs, because an active LoadUploadsTask will replace
            // every list and redraw anyway.
            if (isVisible() && !swipeRefreshLayout.isRefreshing()) {
                refreshUpload(task);
                new UploadCountTask().execute();
            }
        } else {
            // A progress value of zero or below marks a newly started upload, so only then is it
            // made current and its thumbnail or icon loaded; for example, updates of 0, 40 and 80
            // load the thumbnail once and then only move the bar.
            if (task.getHeight() <= 0) {
                currentUpload = task;
                if (task.getMediaType() == UploadTask.MediaType.IMAGE || task.getMediaType() == UploadTask.MediaType.VIDEO) {
                    thumbLoader.load(task, currentUploadThumb);
                } else {
                    currentUploadThumb.setImageDrawable(CVUtilMethods.getIconDrawable(getActivity(), task.getRemotePath()));
                }

            }
            // The same value feeds the bar on every progress event, including the first one.
            uploadProgressBar.setProgress(task.getHeight());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMediaAddedEvent(NewUploadTasksEvent event){
        if(isVisible()){
            new UploadCountTask().execute();
            new LoadUploadsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called from thumbLoader's processBitmap; returns null when the fragment is detached, data is
     * null, or the task is neither an image nor a video.
     */
    private Bitmap loadThumbnail(Object data, int size) {
        Bitmap thumb = null;
        if (isAdded() && getActivity() != null && data != null) {
            UploadTask task = (UploadTask) data;
            File file = new File(task.getFileName());
            if (task.getMediaType() == UploadTask.MediaType.IMAGE) {
                if (file != null) {
                    // Images are decoded from the local file path, sampled to about 50 by 50 to
                    // match the loader size.
                    thumb = ImageLoader.decodeSampledBitmap(task.getFileName(), 50, 50);
                }
            } else if (task.getMediaType() == UploadTask.MediaType.VIDEO) {
                // Videos use the platform's MICRO_KIND frame thumbnail built from the local file
                // path.
                thumb = ThumbnailUtils.createVideoThumbnail(task.getFileName(), MediaStore.Images.Thumbnails.MICRO_KIND);
            }
        }
        return thumb;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_main, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
        emptyTrashMenuItem = menu.findItem(R.id.menu_empty_trash);
        searchItem.setVisible(false);
        sortMenuItem.setVisible(false);
        emptyTrashMenuItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        sortMenuItem = menu.findItem(R.id.menu_sort);
        sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The dialog gets the current sortMode and this fragment as the listener that
                // receives onSortSelected.
                SortDialogFragment sortDialog = new SortDialogFragment(getActivity(), sortMode, UploadFragment.this);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                sortDialog.show(fm, getAppContext().getString(R.string.sort));

                return false;
            }
        });
        emptyTrashMenuItem = menu.findItem(R.id.menu_empty_trash);
        emptyTrashMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmDeleteAllUploads();
                return false;
            }
        });    }

    /**
     * Sorts each folder's list in place with FileItemComparator2; folder order is untouched
     * because it comes from the map's keys. A later LoadUploadsTask replaces these lists with the
     * ones the database handler returns.
     */
    private void sortUploads(FileSortOrder order, int mode) {
        sortMode = mode;
        for (String folderId : uploadsByFolder.keySet()) {
            List<UploadTask> files = uploadsByFolder.get(folderId);
            Collections.sort(files, new FileItemComparator2(order));
        }
        // Goes through the adapter override so folderCounts is rebuilt before the list redraws.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSortSelected(FileSortOrder order, int mode) {
        sortUploads(order, mode);
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // back button handling logic
                if (exitPending) {
                    exitPending = false;
                    // The landing page is set to home before finishing, so the activity state
                    // points at home.
                    LandingPageListActivity.currentPage = LandingPageListActivity.PAGE_HOME;
                    getActivity().finish();
                    result = true;
                }
                break;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upload_fragment, container, false);
        listView = (PinnedHeaderListView) v.findViewById(R.id.downloadsListView);
        emptyView = (RelativeLayout) v.findViewById(R.id.noDownloadsText);
        loadingPanel = (RelativeLayout) v.findViewById(R.id.uploadLoadProgress);
        // Hidden until a LoadUploadsTask started with autoRefresh true shows it.
        loadingPanel.setVisibility(View.GONE);
        summaryPanel = (RelativeLayout) v.findViewById(R.id.uploadSummaryDisplayPanel);
        summaryText = (TextView) v.findViewById(R.id.uploadSummaryDisplayText);
        summaryCount = (TextView) v.findViewById(R.id.uploadSummaryCount);
        currentUploadThumb = (ImageView) v.findViewById(R.id.currentUploadThumb);
        uploadProgressBar = (ProgressBar) v.findViewById(R.id.currentUploadProgress);

        // The adapter receives the same map object that LoadUploadsTask refills, not a copy.
        adapter = new UploadListAdapter(uploadsByFolder);
        listView.setAdapter(adapter);
        // Setting a click listener makes the empty view clickable, so taps on it are consumed and
        // do nothing.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The downFolder image is tinted with the toolbar customization color only when such a
        // color is configured and the view exists in this layout.
        ImageView imageView = (ImageView) v.findViewById(R.id.downFolder);

        // Set the custom color
        if(Customization.getColor(R.layout.toolbar) != null && imageView != null)
            DrawableCompat.setTint(imageView.getDrawable(), Customization.getColor(R.layout.toolbar));
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.uploads_swipe_container);
        // Passing the accent color four times gives the refresh spinner a single color.
        swipeRefreshLayout.setColorSchemeResources(R.color.accentColor,
                R.color.accentColor,
                R.color.accentColor,
                R.color.accentColor);
        // A swipe reloads with the loading panel shown; the spinner stays on until LoadUploadsTask
        // finishes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                new LoadUploadsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Rebuilds folderNames from folderCounts keys so groupPosition resolves to the same folder
        // as its header, then picks the task by childPosition.
        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(BaseListAdapter adapter, View v, int groupPosition, int childPosition, long id, int position) {
                Set<String> keySet = folderCounts.keySet();
                folderNames.clear();
                folderNames.addAll(keySet);

                String folderId = folderNames.get(groupPosition);

                List<UploadTask> uploads = uploadsByFolder.get(folderId);

                UploadTask task = uploads.get(childPosition);

                // The tap depends on status: completed uploads open the local file, failed,
                // started and deleted ones show a toast, and cancelled ones ask for confirmation
                // before the record is removed from the database.
                if (task.getStatus() == UploadTask.UploadStatus.UPLOAD_COMPLETE) {
                    File whatfile = new File(task.getFileName());
                    // The local copy may have been removed after upload, so a warning replaces the
                    // open attempt.
                    if (!whatfile.exists()) {
                        Toast.makeText(getActivity(), R.string.file_deleted_warning, Toast.LENGTH_SHORT).show();
                    } else {
                        ShareUtils.openFile(getActivity(), task.getFileName(), task.getRemotePath(), false, false);
                    }
                } else if (task.getStatus() == UploadTask.UploadStatus.UPLOAD_FAILED) {
                    Toast.makeText(getActivity(), R.string.upload_of_this_file_failed_delete_it_, Toast.LENGTH_SHORT).show();

                } else if (task.getStatus() == UploadTask.UploadStatus.UPLOAD_STARTED) {
                    Toast.makeText(getActivity(), R.string.file_upload_is_in_progress_please_wait_, Toast.LENGTH_SHORT).show();

                } else if (task.getStatus() == UploadTask.UploadStatus.FILE_DELETED) {
                    Toast.makeText(getActivity(), R.string.file_has_been_deleted, Toast.LENGTH_SHORT).show();

                } else if (task.getStatus() == UploadTask.UploadStatus.UPLOAD_CANCELLED) {
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    new UploadDatabaseHandler(getActivity()).deleteUpload(task);
                                    new DeleteRequest();
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    };
                    DialogHelper.createDeleteConfirmDialog(
                            getActivity(), getString(R.string.delete_file), getString(R.string.file_upload_was_cancelled_do_you_want_to_resume_),
                            task.getRemotePath(), dialogClickListener).show();
                }
            }

            @Override
            public void onSectionClick(BaseListAdapter adapter, View v, int groupPosition, long id, int position) {

            }
        });
        // In modal multi-choice mode a long press opens the contextual action mode, and further
        // taps toggle checks.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            MenuItem shareItem;

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                Set<String> keySet = folderCounts.keySet();
                List<String> folders = new ArrayList<>();
                folders.addAll(keySet);

                int groupPosition = adapter.getSectionForPosition(i);
                int childPosition = adapter.getPositionInSection(i);

                if (b) {
                    selectedUploads.add(uploadsByFolder.get(folders.get(groupPosition)).get(childPosition));
                } else {
                    selectedUploads.remove(uploadsByFolder.get(folders.get(groupPosition)).get(childPosition));
                }

                // The task's running flag doubles as the selection marker. getItemView shows the
                // checked checkbox for any task with isRunning() true and hides its spinner and
                // details button.
                uploadsByFolder.get(folders.get(groupPosition)).get(childPosition).setRunning(b);
                // Redraws rows so the checkbox state follows the running flag set just above.
                adapter.notifyDataSetChanged();
                if (selectedUploads.size() > 0) {
                    // The title joins the count with the resource suffix, e.g. 3 selected tasks
                    // give "3" followed by the _selected text.
                    actionMode.setTitle(selectedUploads.size() + getString(R.string._selected));
                }
                // Share works on a single file, so selecting a second task hides it and returning
                // to one shows it again; an empty selection leaves it as it was.
                if (selectedUploads.size() > 1) {
                    shareItem.setVisible(false);
                } else if (selectedUploads.size() == 1) {
                    shareItem.setVisible(true);
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean result = false;
                switch (menuItem.getItemId()) {
                    case R.id.menu_share:
                        // Share uses the one remaining selected task through openFile, which
                        // builds an email intent.
                        UploadTask task = selectedUploads.iterator().next();
                        if (task != null) {
                            openFile(task);
                        }
                        actionMode.finish();
                        result = true;
                        break;
                    case R.id.menu_delete:
                        // The selection is copied because actionMode.finish() runs right after and
                        // onDestroyActionMode empties selectedUploads before the user answers the
                        // dialog.
                        Set<UploadTask> temp = new HashSet<UploadTask>();
                        temp.addAll(selectedUploads);
                        confirmDeleteSelected(temp, false);
                        actionMode.finish();
                        result = true;
                        break;

                }
                return result;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.context_menu, menu);
                // The item at index 1 of context_menu is taken as the share entry that the
                // selection count shows and hides.
                shareItem = menu.getItem(1);
                // Stored so onDestroy can finish the mode if it is still open.
                actionMode5 = actionMode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                for (UploadTask task : selectedUploads) {
                    task.setRunning(false);
                }
                selectedUploads.removeAll(selectedUploads);
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the action menu did not change.
                return false;
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar and a
        // LandingPageListActivity, as the casts below require; the drawer icon and title are set
        // and the landing panel is hidden.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.uploads);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LandingPageListActivity)getActivity()).getPanelView().setVisibility(View.GONE);

    }

    /**
     * Copies the auto-upload target from preferences into autoUploadSettings; missing ints become
     * 0, missing strings null and the edge-drive flag false.
     */
    private void loadAutoUploadSettings(SharedPreferences preferences) {
        int autoUploadClientId = preferences.getInt("auto_upload_client_id", 0);
        String autoUploadClientName = preferences.getString("auto_upload_Client_name", null);
        int autoUploadCsId = preferences.getInt("auto_upload_cs_id", 0);
        String autoUploadFolderName = preferences.getString("auto_upload_folder", null);
        int autoUploadSubclientId = preferences.getInt("auto_upload_subclient_id", 0);
        boolean isAutoUploadEdgeDrive = preferences.getBoolean("is_auto_upload_to_edge_drive", false);
        autoUploadSettings.setClientId(autoUploadClientId);
        autoUploadSettings.setDisplayName(autoUploadClientName);
        // The stored cs id goes into setCount, the folder name into setDescription and the
        // subclient id into setType, in the fields getAllUploads receives.
        autoUploadSettings.setCount(autoUploadCsId);
        autoUploadSettings.setDescription(autoUploadFolderName);
        autoUploadSettings.setType(autoUploadSubclientId);
        autoUploadSettings.setEnabled(isAutoUploadEdgeDrive);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each connectivity change recounts pending uploads while auto upload is on, so the
        // summary can switch between the count and the paused text built by updateSummary.
        wifiReceiver = new WifiReceiver() {
            @Override
            protected void onWifiConnected(Context context) {
                if (autoUploadEnabled) {
                    new UploadCountTask().execute();
                }
            }

            @Override
            protected void onMobileConnected(Context context) {
                if (autoUploadEnabled) {
                    new UploadCountTask().execute();
                }
            }

            @Override
            protected void onDisconnected(Context context) {
                if (autoUploadEnabled) {
                    new UploadCountTask().execute();
                }
            }
        };
        // Registered here and unregistered in onPause, so connectivity callbacks arrive only while
        // the fragment is resumed.
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Re-read on every resume so a setting changed while the fragment was paused is applied
        // before the reload below uses it.
        if (preferences.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off)).equalsIgnoreCase(getString(R.string.pref_auto_upload_on))) {
            autoUploadEnabled = true;
            loadAutoUploadSettings(preferences);
        } else autoUploadEnabled = false;
        // Videos are included only when the content preference equals the photos-and-videos string
        // ignoring case; a missing key falls back to photos only.
        if(preferences.getString("upload_content_settings", getString(R.string.pref_auto_upload_photos)).equalsIgnoreCase(getString(R.string.pref_auto_upload_photos_videos))) {
            includeVideos = true;
        } else {
            includeVideos = false;
        }
        // Full reload with the loading panel shown, plus a recount of pending uploads.
        new UploadFragment.LoadUploadsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new UploadCountTask().execute();
        // While a fetch is flagged as running, the panel shows fetching text with an empty count;
        // UploadCountTask's result can overwrite it when it completes.
        if (preferences.getBoolean("fetch_running", false)) {
            summaryPanel.setVisibility(View.VISIBLE);
            if (includeVideos) {
                summaryText.setText(getString(R.string.fetching_new_images_videos));
            }
            else summaryText.setText(getString(R.string.fetching_new_images));
            summaryCount.setText("");
        }

        // Registered after the views and flags above are ready, because events update views
        // straight away.
        eventBus.register(this);

        // Progress events sent before registration were not received, so the running upload is
        // read from the service to show its thumbnail or icon.
        currentUpload = UploadServiceUsedForAutoUpload.getCurrentUpload();
        if (currentUpload != null) {
            if (currentUpload.getMediaType() == UploadTask.MediaType.IMAGE || currentUpload.getMediaType() == UploadTask.MediaType.VIDEO) {
                thumbLoader.load(currentUpload, currentUploadThumb);
            } else {
                currentUploadThumb.setImageDrawable(CVUtilMethods.getIconDrawable(getActivity(), currentUpload.getRemotePath()));
            }
        }

    }

    @Override
    public void onPause() {
        // Both registrations made in onResume are undone here, keeping each resume and pause pair
        // balanced.
        getActivity().unregisterReceiver(wifiReceiver);
        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Finishing the action mode runs onDestroyActionMode, which clears the selection flags on
        // the tasks.
        if (actionMode5 != null) {
            actionMode5.finish();
        }
        super.onDestroy();
    }

    /**
     * Replaces every element equal to task with the event's instance so rows show its new status;
     * equality comes from UploadTask.equals, and an empty map does nothing.
     */
    private void refreshUpload(UploadTask task) {
        if (uploadsByFolder != null && uploadsByFolder.size() > 0) {
            for (String folderId : uploadsByFolder.keySet()) {
                List<UploadTask> uploads = uploadsByFolder.get(folderId);
                for (int i = 0; i < uploads.size(); i++) {
                    if (uploads.get(i).equals(task)) {
                        uploads.set(i, task);
                    }
                }
            }
            // No redraw while refreshing, because LoadUploadsTask redraws when it finishes.
            if (!swipeRefreshLayout.isRefreshing()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update the summary label
     */
    private void updateSummary(int count) {
        // With an allowed network the count follows a space, e.g. 7 gives " 7"; otherwise the
        // count is cleared and the paused reason comes from the upload type setting.
        if(AutoUploadManager.getInstance().isDesiredNetworkAvailable(getActivity(),preferences)) { //checks if uploads are allowed
            summaryText.setText(getString(R.string.uploads_remaining));
            summaryCount.setText(" " + count);
        }
        else {
            // A stored value that matches neither string leaves both labels as they were.
            String uploadType = preferences.getString("upload_type_settings", getString(R.string.pref_auto_upload_wifi)); //when wifi option setting is "wi-fi", show "upload paused" with the label waiting for wifi
            if (uploadType.equalsIgnoreCase(getString(R.string.pref_auto_upload_wifi))) {
                summaryText.setText(getString(R.string.upload_paused) + " \n"+ getString(R.string.waiting_for_wifi));
                summaryCount.setText("");
            } else if (uploadType.equalsIgnoreCase(getString(R.string.pref_auto_upload_wifi_or_data))) {
                summaryText.setText(getString(R.string.upload_paused) + " \n" + getString(R.string.waiting_for_data_connection));
                summaryCount.setText("");
            }
        }
    }

    /**
     * Tries the email intent for the file's type first, then one for any type; if neither has a
     * handler a toast is shown instead.
     */
    private void openFile(UploadTask task) {
        Intent intent = ShareUtils.createEmailFileIntent(task.getFileName(), task.getRemotePath(), getActivity());
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = ShareUtils.createEmailAnyTypeIntent(task.getFileName(), task.getRemotePath(), getActivity());
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(getActivity(), R.string.no_handler_for_this_type_of_file_, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After confirmation every upload record is cleared and the list reloads with the loading
     * panel shown.
     */
    private void confirmDeleteAllUploads() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        UploadDatabaseHandler database = new UploadDatabaseHandler(getActivity());
                        database.clearUploads();
                        new LoadUploadsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }
        };
        // The subtitle is empty because the action covers all uploads and not one file.
        DialogHelper.createDeleteConfirmDialog(
                getActivity(), getString(R.string.delete), getString(R.string.delete_all_uploads),
                "", dialogClickListener).show();
    }

    /**
     * Each task is checked against the service's current upload, re-read on every pass; the
     * running one is skipped with a toast naming its path and the others are deleted, followed by
     * one recount and one reload.
     */
    private void confirmDeleteSelected(final Set<UploadTask> uploads, boolean removeChecks) {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        UploadDatabaseHandler database = new UploadDatabaseHandler(getActivity());
                        for (UploadTask task : uploads) {
                            currentUpload = UploadServiceUsedForAutoUpload.getCurrentUpload();
                            // the upload in progress can't be deleted
                            if(currentUpload != null && currentUpload.equals(task)) {
                                // The toast names the skipped file by its remote path so the user
                                // can tell which one stayed.
                                Toast.makeText(getActivity(), getString(R.string.current_upload_delete_toast) + " - " + task.getRemotePath(), Toast.LENGTH_LONG).show();
                            }
                            else
                                database.deleteUpload(task);
                        }
                        new UploadCountTask().execute();
                        new LoadUploadsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }
        };
        // The subtitle joins the count with the file suffix resource, e.g. 3 tasks give "3"
        // followed by the _file_s_ text.
        DialogHelper.createDeleteConfirmDialog(
                getActivity(), getString(R.string.delete_file), getString(R.string.confirm_delete),
                uploads.size() + getString(R.string._file_s_), dialogClickListener).show();
    }

    /**
     * The running upload is refused before any dialog opens; for any other task a confirmed delete
     * reloads, recounts and shows the long-click tip on its first use.
     */
    private void confirmDeleteUpload(final UploadTask task) {
        currentUpload = UploadServiceUsedForAutoUpload.getCurrentUpload();
        if(currentUpload != null && currentUpload.equals(task)) {
            Toast.makeText(getActivity(), getString(R.string.current_upload_delete_toast), Toast.LENGTH_LONG).show();
        }
        else {
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            UploadDatabaseHandler database = new UploadDatabaseHandler(getActivity());
                            database.deleteUpload(task);
                            new LoadUploadsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            new UploadCountTask().execute();
                            if (!longClickTipShown) {
                                longClickTipShown = true;
                                TipUtils.showTip(getActivity(), "count_long_click_downloads_tip");
                            }
                            break;
                    }
                }
            };
            DialogHelper.createDeleteConfirmDialog(
                    getActivity(), getString(R.string.delete_file), getString(R.string.confirm_delete),
                    task.getRemotePath(), dialogClickListener).show();
        }
    }

    /**
     * Sections are folders in folderCounts key order and rows are read by index from the shared
     * map; the fragment's item click and selection code must resolve positions the same way.
     */
    public class UploadListAdapter extends BaseListAdapter {

        private Map<String, List<UploadTask>> uploadsByFolderRef;


        public UploadListAdapter(Map<String, List<UploadTask>> uploadsByFolder) {
            uploadsByFolderRef = uploadsByFolder;
        }

        @Override
        public Object getItem(int groupPosition, int childPosition) {
            // Rows are read straight from the map in getItemView and in the fragment's listeners,
            // not through getItem.
            return null;
        }

        @Override
        public long getItemId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return folderCounts.size();
        }

        @Override
        public boolean isItemEnabled(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * values() and keySet() of the same unchanged HashMap iterate in matching order, so
         * section i gets the count of header i's folder; e.g. keys [A, B] with values [3, 5] give
         * section 1 five rows.
         */
        @Override
        public int getCountForSection(int i) {
            Collection<Integer> keySet = folderCounts.values();

            List<Integer> folders = new ArrayList<>();
            folders.addAll(keySet);
            return folders.get(i);
        }


        @Override
        public void notifyDataSetChanged() {
            rebuildFolderCounts();
            super.notifyDataSetChanged();
        }

        /**
         * Clearing first drops folders that are no longer in the shared map.
         */
        private void rebuildFolderCounts() {
            folderCounts.clear();
            for (String folderId : uploadsByFolderRef.keySet()) {
                List<UploadTask> uploads = uploadsByFolderRef.get(folderId);
                folderCounts.put(folderId, uploads.size());
            }
        }

        @Override
        public View getItemView(final int groupPosition, final int childPosition, View v, ViewGroup parent) {
            if (uploadsByFolderRef.size() > 0) {
                Set<String> keySet = folderCounts.keySet();
                List<String> folders = new ArrayList<>();
                folders.addAll(keySet);
                final UploadTask upload = uploadsByFolderRef.get(folders.get(groupPosition)).get(childPosition);

                // Created for each bind and captured by the cancel, resume and retry handlers of
                // this row.
                final UploadDatabaseHandler database = new UploadDatabaseHandler(getActivity());


                // New rows inflate the layout and cache their child views in a ViewHolder stored
                // as the row's tag.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.downloads_list_row_layout, parent, false);

                    // well set up the ViewHolder
                    final ViewHolder viewHolder = new ViewHolder();

                    viewHolder.nameText = (TextView) v.findViewById(R.id.downloadName);
                    viewHolder.pathText = (TextView) v.findViewById(R.id.downloadPath);
                    viewHolder.sizeText = (TextView) v.findViewById(R.id.downloadFileSizeText);
                    viewHolder.modifiedText = (TextView) v.findViewById(R.id.downloadFileModifiedText);
                    viewHolder.icon = (ImageView) v.findViewById(R.id.downloadIcon);
                    viewHolder.thumb = (ImageView) v.findViewById(R.id.downloadThumb);
                    viewHolder.invisibleHolder = (ImageView) v.findViewById(R.id.invisibleHolder);
                    viewHolder.detailsButton = (ImageView) v.findViewById(R.id.downloadDetails);
                    viewHolder.detailsButton.setTag(upload);
                    viewHolder.progressSpinner = (ProgressBar) v.findViewById(R.id.downloadProgressSpinner);
                    viewHolder.progressSpinner.setTag(upload);
                    viewHolder.checkBox = (CheckBox) v.findViewById(R.id.downloadChecked);
                    viewHolder.checkBox.setFocusable(false);
                    viewHolder.checkBox.setEnabled(false);
                    viewHolder.checkBox.setTag(upload);
                    viewHolder.failureReasonText = (TextView) v.findViewById(R.id.downloadFailureReasonTV);

                    // store the holder with the view.
                    v.setTag(viewHolder);

                } else {
                    final ViewHolder viewHolder = (ViewHolder) v.getTag();
                    // A recycled row is retagged with its new task, because the menu handlers read
                    // the task from detailsButton's tag.
                    viewHolder.detailsButton.setTag(upload);
                }

                final ViewHolder holder = (ViewHolder) v.getTag();
                String fileNameWithPath = upload.getRemotePath();
                holder.nameText.setText(fileNameWithPath);

                // The choice between thumbnail and file-type icon follows the remote path's
                // extension as judged by CVUtilMethods.
                if (CVUtilMethods.isImageFile(upload.getRemotePath()) || CVUtilMethods.isVideoFile(upload.getRemotePath())) {
                    holder.icon.setVisibility(View.GONE);
                    holder.thumb.setVisibility(View.VISIBLE);
                    thumbLoader.load(upload, holder.thumb);
                } else {
                    holder.thumb.setVisibility(View.GONE);
                    holder.icon.setImageDrawable(CVUtilMethods.getIconDrawable(getActivity(), upload.getRemotePath()));
                    holder.icon.setVisibility(View.VISIBLE);
                }
                // A reason line appears only for the blocked-extension, missing-profile and quota
                // statuses; for any other status it is hidden.
                if (upload.getStatus() == UploadTask.UploadStatus.FILE_EXTENSION_NOT_ALLOWED) {
                    holder.failureReasonText.setVisibility(View.VISIBLE);
                    holder.failureReasonText.setText(getString(R.string.file_extension_blocked_by_administrator));
                } else if (upload.getStatus() == UploadTask.UploadStatus.CLIENT_USER_PROFILE_NOT_SELECTED) {
                    holder.failureReasonText.setVisibility(View.VISIBLE);
                    holder.failureReasonText.setText(getString(R.string.client_user_profile_not_selected));
                } else if (upload.getStatus() == UploadTask.UploadStatus.QUOTA_EXCEEDED) {
                    holder.failureReasonText.setVisibility(View.VISIBLE);
                    holder.failureReasonText.setText(getString(R.string.restore_failed_quota_exceeded));
                }
                else {
                    holder.failureReasonText.setVisibility(View.GONE);
                }
                // A size of 0 hides the size text instead of showing an empty value.
                if (upload.getSize() != 0L) {
                    holder.sizeText.setText(upload.getDisplaySize() + " -");
                    holder.sizeText.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }
                holder.checkBox.setFocusable(false);
                holder.checkBox.setEnabled(false);
                // The checkbox is disabled and unfocusable so it only displays selection and does
                // not take touches from the list.
                holder.checkBox.setTag(upload);

                // LDPI and MDPI screens get fixed 24 and 32 pixel spinners with a 4 pixel left
                // margin; other densities reuse the details button's layout params object.
                if (DisplayMetrics.DENSITY_LOW == getResources().getDisplayMetrics().densityDpi) {
                    // Spinner is 24x24 for LDPI
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(24, 24);
                    params.leftMargin = 4;
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.progressSpinner.setLayoutParams(params);

                } else if (DisplayMetrics.DENSITY_MEDIUM == getResources().getDisplayMetrics().densityDpi) {
                    // Spinner is 32x32 for MDPI
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(32, 32);
                    params.leftMargin = 4;
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.progressSpinner.setLayoutParams(params);

                } else {
                    // Use the same LayoutParams as the details button
                    holder.progressSpinner.setLayoutParams(holder.detailsButton.getLayoutParams());
                }

                // Tapping the spinner offers a single cancel action for an upload that is queued
                // or running.
                holder.progressSpinner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ActionMenu menu = new ActionMenu(getActivity(), 0);
                        menu.addAction(new MenuAction(ACTION_CANCEL, getString(R.string.cancel),
                                getResources().getDrawable(R.drawable.ic_cancel)));

                        menu.setOnItemSelectedListener(new ActionMenu.ItemSelectedListener() {
                            @Override
                            public void onItemSelected(ActionMenu action, int itemPosition, int indexInList) {
                                MenuAction menuAction = menu.getAction(itemPosition);
                                // The task comes from the details button tag rather than the
                                // captured variable, so a recycled row acts on the task it
                                // currently shows.
                                final UploadTask task = (UploadTask) holder.detailsButton.getTag();
                                if (menuAction.getId() == ACTION_CANCEL) {
                                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // If the upload service is running it is asked to
                                                    // cancel the task; otherwise the record is marked
                                                    // cancelled in the database. A reload follows either
                                                    // way.
                                                    if (UploadServiceUsedForAutoUpload.isRunning()) {
                                                        UploadServiceUsedForAutoUpload.cancelUpload(task);
                                                    } else {
                                                        task.setStatus(UploadTask.UploadStatus.UPLOAD_CANCELLED);
                                                        database.updateUpload(task);
                                                    }
                                                    new LoadUploadsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    break;
                                            }
                                        }
                                    };
                                    DialogHelper.createDeleteConfirmDialog(
                                            getActivity(), getString(R.string.cancel_upload), getString(R.string.are_you_sure_you_want_to_cancel_upload_of_),
                                            task.getRemotePath(), dialogClickListener).show();
                                }
                            }
                        });
                        // The popup is anchored to the row's invisible holder view and uses
                        // animation style 2.
                        menu.show(holder.invisibleHolder);
                        menu.setAnimStyle(2);
                        menu.setOnDismissListener(new ActionMenu.OnDismissListener() {
                            @Override
                            public void onDismiss() {

                            }
                        });
                    }

                });

                // The menu is built from the status: retry for failed, missing-profile and quota
                // states, resume for cancelled ones, and delete for every row.
                holder.detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ActionMenu menu = new ActionMenu(getActivity(), 0);
                        MenuAction delete = new MenuAction(ACTION_DELETE, getString(R.string.delete),
                                getResources().getDrawable(R.drawable.ic_delete_white));
                        MenuAction resume = new MenuAction(ACTION_RESUME, getString(R.string.resume),
                                getResources().getDrawable(R.drawable.ic_next));
                        MenuAction retry = new MenuAction(ACTION_RETRY, getString(R.string.retry),
                                getResources().getDrawable(R.drawable.ic_next));
                        if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_FAILED ||
                                upload.getStatus() == UploadTask.UploadStatus.CLIENT_USER_PROFILE_NOT_SELECTED ||
                            upload.getStatus() == UploadTask.UploadStatus.QUOTA_EXCEEDED) {
                            menu.addAction(retry);
                        }
                        if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_CANCELLED) {
                            menu.addAction(resume);
                        }
                        menu.addAction(delete);

                        menu.setOnItemSelectedListener(new ActionMenu.ItemSelectedListener() {
                            @Override
                            public void onItemSelected(ActionMenu action, int itemPosition, int indexInList) {
                                MenuAction menuAction = menu.getAction(itemPosition);
                                final UploadTask task = (UploadTask) holder.detailsButton.getTag();
                                if (menuAction.getId() == ACTION_OPEN) {
                                    openFile(task);
                                } else if (menuAction.getId() == ACTION_DELETE) {
                                    confirmDeleteUpload(task);
                                } else if(menuAction.getId() == ACTION_RESUME){
                                    // Resume marks the task started, saves it and starts the
                                    // upload service with notifications on; Android 8 and later
                                    // require startForegroundService for that.
                                    upload.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
                                    database.updateUpload(upload);
                                    Intent serviceIntent = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
                                    serviceIntent.putExtra("com.telnerex.mobile.edge.shownotificationforupload",true); //this is a manual upload initiated by the user, so show the notifications
                                    if (NotificationHelper.isOreoOrLater()) {
                                        getAppContext().startForegroundService(serviceIntent);
                                    } else getAppContext().startService(serviceIntent);
                                    adapter.notifyDataSetChanged();
                                }
                                else if(menuAction.getId() == ACTION_RETRY){
                                    // Retry follows the same steps as resume: mark started, save,
                                    // and start the service with notifications shown.
                                    upload.setStatus(UploadTask.UploadStatus.UPLOAD_STARTED);
                                    database.updateUpload(upload);
                                    Intent serviceIntent = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
                                    serviceIntent.putExtra("com.telnerex.mobile.edge.shownotificationforupload",true); //this is a manual upload initiated by the user, so show the notifications
                                    if (NotificationHelper.isOreoOrLater()) {
                                        getAppContext().startForegroundService(serviceIntent);
                                    } else getAppContext().startService(serviceIntent);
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

                // The path line shows getErrorMessage after decodeHexEscapes; for deleted uploads
                // with loaded client details, replacePrefixWithDrive is applied using the detail's
                // count.
                if (upload.isDeleted() && clientDetails != null && clientDetails.getDetail() != null) {
                    holder.pathText.setText(CVUtilMethods.replacePrefixWithDrive(String.valueOf(clientDetails.getDetail().getCount()), CVUtilMethods.decodeHexEscapes(upload.getErrorMessage())));
                } else {
                    holder.pathText.setText(CVUtilMethods.decodeHexEscapes(upload.getErrorMessage()));
                }


                // Only completed uploads show the time since creation, e.g. the uploaded_ label
                // followed by the formatted time ago.
                if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_COMPLETE) {
                    holder.modifiedText.setVisibility(View.VISIBLE);
                    holder.modifiedText.setText(getString(R.string.uploaded_) + DisplayFormatter.getInstance().formatTimeAgo(upload.getCreatedAt()));
                } else {
                    holder.modifiedText.setVisibility(View.GONE);
                }

                // A selected row shows only the checked box, hiding the spinner, holder and
                // details button.
                if (upload.isRunning()) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.invisibleHolder.setVisibility(View.GONE);
                    holder.progressSpinner.setVisibility(View.GONE);
                    holder.detailsButton.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.GONE);

                    // Queued or running uploads show the spinner and the expand-progress icon on
                    // the details button.
                    if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_STARTED || upload.getStatus() == UploadTask.UploadStatus.READY_TO_UPLOAD) {
                        holder.progressSpinner.setVisibility(View.VISIBLE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.transparent_expand));
                        holder.detailsButton.setVisibility(View.VISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_progress));
                    } else if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_COMPLETE) {
                        // Completed uploads show the plain expand icon and no spinner.
                        holder.progressSpinner.setVisibility(View.GONE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setVisibility(View.VISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand));
                    } else if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_FAILED ||
                            upload.getStatus() == UploadTask.UploadStatus.FILE_DELETED ||
                            upload.getStatus() == UploadTask.UploadStatus.FILE_EXTENSION_NOT_ALLOWED ||
                            upload.getStatus() == UploadTask.UploadStatus.CLIENT_USER_PROFILE_NOT_SELECTED ||
                            upload.getStatus() == UploadTask.UploadStatus.QUOTA_EXCEEDED) {
                        // Failed, deleted-file, blocked-extension, missing-profile and quota
                        // states share the error icon.
                        holder.progressSpinner.setVisibility(View.GONE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_download));
                        holder.detailsButton.setVisibility(View.VISIBLE);
                    } else if (upload.getStatus() == UploadTask.UploadStatus.UPLOAD_CANCELLED) {
                        // Cancelled uploads show the warning icon, which opens the menu with
                        // resume and delete.
                        holder.progressSpinner.setVisibility(View.GONE);
                        holder.invisibleHolder.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning));
                        holder.detailsButton.setVisibility(View.VISIBLE);
                    }
                }

            }
            return v;
        }

        @Override
        public View getSectionHeaderView(int i, View v, ViewGroup parent) {

            LinearLayout headerView = null;

            if (v == null) {
                LayoutInflater viewInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                headerView = (LinearLayout) viewInflater.inflate(R.layout.header_item, null);
            } else {
                headerView = (LinearLayout) v;
            }
            Set<String> keySet = folderCounts.keySet();
            List<String> headers = new ArrayList<>();
            headers.addAll(keySet);
            if (headers.size() > 0) {

                TextView headerViewText = (TextView) headerView.findViewById(R.id.favoritesHeader);
                headerViewText.setText(headers.get(i));
            }
            return headerView;
        }
    }

    /**
     * Child views of one row, looked up once when the row is inflated and kept in its tag.
     */
    static class ViewHolder {
        TextView nameText;
        TextView sizeText;
        TextView modifiedText;
        TextView pathText;
        ImageView icon;
        ImageView thumb;
        ImageView detailsButton;
        ProgressBar progressSpinner;
        ImageView invisibleHolder;
        CheckBox checkBox;
        TextView failureReasonText;
    }

    /**
     * Counts pending uploads for the session in the background; a result of 0 hides the summary
     * panel and any other value shows it through updateSummary.
     */
    class UploadCountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            UploadDatabaseHandler db = new UploadDatabaseHandler(getActivity());
            return db.countReadyToUpload(session.getLabel(),autoUploadEnabled,session.getCategory());
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // The null check covers a result that arrives before onCreateView has set up the
            // panel.
            if (summaryPanel != null) {
                if (count == 0) {
                    summaryPanel.setVisibility(View.GONE);
                } else {
                    summaryPanel.setVisibility(View.VISIBLE);
                    updateSummary(count);
                }
            }
        }
    }

    /**
     * Loads all uploads for the session grouped by folder; autoRefresh only decides whether the
     * loading panel is shown.
     */
    class LoadUploadsTask extends AsyncTask<Void, Void, Map<String, List<UploadTask>>> {
        private boolean autoRefresh = true;

        public LoadUploadsTask(boolean autoRefresh) {
            this.autoRefresh = autoRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The swipe spinner is turned on for every load, which also makes progress events skip
            // refreshUpload until the load ends.
            emptyView.setVisibility(View.GONE);
            if (autoRefresh)
                loadingPanel.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(true);

        }

        @Override
        protected Map<String, List<UploadTask>> doInBackground(Void... voids) {
            UploadDatabaseHandler database = new UploadDatabaseHandler(getActivity());
            // The query uses the session label and category, the auto-upload flag and the
            // auto-upload settings loaded in onResume.
            return database.getAllUploads(session.getLabel(),autoUploadEnabled,session.getCategory(),autoUploadSettings);
        }

        @Override
        protected void onPostExecute(Map<String, List<UploadTask>> byFolder) {
            super.onPostExecute(byFolder);
            loadingPanel.setVisibility(View.GONE);
            // Refilling the same map keeps the adapter's reference valid; the redraw below then
            // rebuilds folderCounts.
            uploadsByFolder.clear();
            uploadsByFolder.putAll(byFolder);
            // With no folders, the empty view replaces both the list and the summary panel.
            if (byFolder.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                summaryPanel.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
            // The spinner is cleared whichever path started the load, swipe or code.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

        }
    }


}
