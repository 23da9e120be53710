package com.telnerex.mobile.edge.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.BrowseListHandler;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.Setting;
import com.telnerex.mobile.base.model.TaskInfo;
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
import com.telnerex.mobile.edge.activity.task.DownloadFilesTask;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.activity.task.ExportFileTask;
import com.telnerex.mobile.edge.activity.upload.UploadActivity;
import com.telnerex.mobile.edge.adapter.BrowseListAdapter;
import com.telnerex.mobile.edge.adapter.BrowseListAdapter2;
import com.telnerex.mobile.edge.adapter.NavSpinnerAdapter;
import com.telnerex.mobile.edge.event.RefreshBrowseEvent;
import com.telnerex.mobile.edge.data.CodeLabel;
import com.telnerex.mobile.edge.data.StatusFlag;
import com.telnerex.mobile.edge.event.UploadFolderSelectionEvent;
import com.telnerex.mobile.edge.fileoptions.UserProfileDialog;
import com.telnerex.mobile.edge.fragment.CreateFolderDialog;
import com.telnerex.mobile.edge.fragment.FacetFilterDialogFragment;
import com.telnerex.mobile.edge.fragment.SortDialogFragment;
import com.telnerex.mobile.edge.model.MediaItem;
import com.telnerex.mobile.edge.model.SelectionState;
import com.telnerex.mobile.edge.model.SourceType;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A list fragment that browses the files and folders of a client.
 * <p/>
 * Activities containing this fragment MUST implement the {@link BrowseItemListFragment.BrowseCallbacks} interface.
 */
public class BrowseItemListFragment extends SlidingMenuFragment implements AbsListView.OnScrollListener, BrowseListHandler.ResultListener, BrowseListAdapter.ItemMenuListener, SortDialogFragment.SortListener {

	private static final String LOG_TAG = "BrowseItemListFragment";

	/**
	 * Set by updateFabVisibility to the top original path when it considers showing the upload
	 * button outside share browse; being static, the value outlives this instance and is shared by
	 * every instance.
	 */
	public static String lastPath = "";
	/**
	 * Static list that this class only empties and refills: navigateBack fills it with the cached
	 * rows of the folder it restores, and empties it when back leaves the root.
	 */
	public static List<BackupItem> itemsCache = new ArrayList<BackupItem>();
	EventBus eventBus;

	/**
	 * Current login session. Its label keys the preference file, download lookups and favorites
	 * checks, and its count is compared with shareModel.kind to tell whether a share belongs to
	 * this session.
	 */
	ViewOptions loginSession;
	/**
	 * The client being browsed; onCreate reads it from INIT_CLIENT_MODEL and dereferences it
	 * without a null check, so the arguments must hold it.
	 */
	public BackupItem2 clientModel;
	public String initBrowsePath;
	/**
	 * Always FILE_SYSTEM once onCreate runs; it only selects the default facets loaded into
	 * facetsDialog.
	 */
	SourceType sourceType;

	/**
	 * Capability bits from clientModel.getRemaining(), read once in onCreate: bit 5 sets
	 * canUpload, bit 6 canDownload, bit 38 canLiveBrowse and bit 40 canPreview, with share browse
	 * able to override upload and download.
	 */
	private FlagSet flags;
	private RelativeLayout browseRootLayout;
	private SwipeRefreshLayout swipeRefresh;
	private Toolbar toolbar;
	private CoordinatorLayout coordinatorLayout;
	private FloatingActionButton fab;
	private Spinner navSpinner;
	private NavSpinnerAdapter navAdapter;
	private MenuItem searchMenuItem;
	private MenuItem sortMenuItem;
	private MenuItem filterMenuItem;
	private SearchView searchView;
	private EditText searchEditText;

	private Setting currentClientInfo;
	private ProfileStore clientStore;
	private ShareDatabaseHelper fileCache;
	/**
	 * Seeded in onActivityCreated and updated by StatusFlag events; a search submitted while false
	 * shows a no-network message instead of loading.
	 */
	private boolean networkAvailable;

	/**
	 * favoritesDao changes favorites for single rows, while favoritesStore (a ClientDatabase) only
	 * supplies the client name for favorites built in multi-select mode.
	 */
	private FavoritesDatabase favoritesDao;
	private ClientDatabase favoritesStore;
	/**
	 * One dialog instance per created view, reused for every filter; results with facet data
	 * refill it and navigation resets it to the defaults.
	 */
	private FacetFilterDialogFragment facetsDialog;

	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * Keys read from the arguments Bundle in onCreate; BROWSE_PATHS and BROWSE_DISPLAY_PATHS are
	 * instead keys of the saved instance state.
	 */
	public static final String INIT_CLIENT_MODEL = "INIT_CLIENT_MODEL";
	private static final String is_live_browse = "is_live_browse";
	static final String BROWSE_FROM_FAVORITES = "browse_from_favorites";
	private static final String BROWSE_PATHS = "BROWSE_PATHS";
	private static final String BROWSE_DISPLAY_PATHS = "BROWSE_DISPLAY_PATHS";
	public static final String CLIENT_DETAILS_SEARCH = "CLIENT_DETAILS_SEARCH";
	public static final String INIT_BROWSE_PATH = "INIT_BROWSE_PATH";
	private static final String is_two_pane = "is_two_pane";
	private static final String preferences_gesture_browse_activity = "gesture_touch_browse_fragment";
	static final String SHARE_FOLDER_BROWSE = "share_folder_browse";

	/**
	 * Copied from shareModel in onCreate: version becomes the share folder id sent with loads and
	 * uploads, label the root display title, and a priority of 1 marks a share of a single file.
	 */
	private int shareFolderId;
	private String shareFolderTitle;
	private boolean shareItemIsFile;

	/**
	 * Starts as emptyCallbacks and returns to it on detach, so callback calls made while no
	 * activity is attached do nothing.
	 */
	private BrowseCallbacks callbacks = emptyCallbacks;
	/**
	 * Read from the share_model argument and may be null; supplies the share id, title,
	 * single-file flag, access level and permission reference.
	 */
	private ShareRequest shareModel;
	/**
	 * Highlighted row, and also the item that the export (request 1334) and profile-picker
	 * (request 777) results act on, so it must be set before those activities start.
	 */
	private BackupItem selectedItem;
	private ListView listView;
	private BrowseListAdapter2 adapter;
	private int activatedPosition = ListView.INVALID_POSITION;
	private boolean scrollIdle = true;
	/**
	 * Text in either query puts the fragment in result mode: rows are not cached per path, sort
	 * choices go to searchSortType, the upload button hides and the adapter shows the path column.
	 */
	private String searchQuery = "";
	private String filterQuery = "";
	/**
	 * Set from twoPane; selectItem only highlights the row when this is true.
	 */
	private boolean selectOnBind = false;
	/**
	 * Parallel lists filled by applyFilters: entry i of filterKeys is a facet label paired with
	 * entry i of filterValues, and both are passed to every load.
	 */
	private List<String> filterKeys = new ArrayList<String>();
	private List<String> filterValues = new ArrayList<String>();

	/**
	 * True while the list shows versions of versionParentItem; rows are read-only, nothing is
	 * cached per path, and a back press or a spinner jump leaves this mode.
	 */
	private boolean inVersionsMode = false;
	/**
	 * Set from the arguments. Live browse starts unsorted, hides search, sort and filter, offers
	 * folder creation on the floating button, and downloads a file without a current local copy
	 * instead of previewing it.
	 */
	public boolean liveBrowse = false;
	/**
	 * While true, onPreExecute leaves loadingPanel hidden because the swipe spinner is already
	 * showing progress; cleared when a result arrives.
	 */
	private boolean refreshing = false;
	private boolean defaultAllowed = false;
	private boolean canUpload = false;
	private boolean canDownload = false;
	private boolean canLiveBrowse = false;
	private boolean canPreview = false;

	private boolean supportsFilter = false;
	private boolean userProfilesEnabled;

	/**
	 * The same list instance is handed to the adapter in onCreateView, so rows change by mutating
	 * it and calling notifyDataSetChanged; replacing the reference would detach it from the
	 * adapter.
	 */
	private List<BackupItem> items;
	/**
	 * Row whose versions are listed; its name is the path a versions load sends and its path
	 * titles the result panel.
	 */
	public BackupItem versionParentItem;
	private List<BackupItem> versionItems;
	/**
	 * -1 until a search load returns; then the page index of the last search result, which sends
	 * onScroll into its search paging branch.
	 */
	private int searchPosition = -1;
	/**
	 * Both stay -1 until a complete first page arrives; pageCount then holds the page index
	 * reported by the result, which onScroll and applySort compare with the rows loaded.
	 */
	private int totalCount = -1;
	private int pageCount = -1;
	private RelativeLayout emptyStatePanel;
	private TextView emptyStateText;
	private RelativeLayout searchResultPanel;
	private TextView searchDisplayText;
	private RelativeLayout loadingPanel;
	private RelativeLayout pagingLoader;
	private NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * Request paths, one per navigation level; the last entry is the folder being shown and the
	 * path nearly every load sends.
	 */
	private List<String> browsePaths = new ArrayList<String>();
	/**
	 * Labels for each level, backing the toolbar spinner's adapter; pushed and popped together
	 * with browsePaths.
	 */
	private List<String> displayPaths = new ArrayList<String>();
	/**
	 * Server parent paths per level, starting with an empty entry from onCreateView (plus the
	 * shared file's name or a second empty entry in share browse). Pushed on folder open and
	 * popped with browsePaths; its top is the upload destination and the search scope inside the
	 * braced-name folder.
	 */
	private List<String> originalPaths = new ArrayList<String>();
	/**
	 * Rows already loaded per path: limit holds the sortType they were sorted by, total the item
	 * count and offset the page index. Created on a complete browse page, extended by later pages,
	 * and removed when its level is popped.
	 */
	private Map<String, SelectionState> pageCacheMap = new HashMap<String, SelectionState>();
	/**
	 * Last result rows per query or filter text; written by applyPageResult and removed when that
	 * query is cleared.
	 */
	private Map<String, List<BackupItem>> searchResultsCache = new HashMap<String, List<BackupItem>>();
	/**
	 * Start indices already requested per path, so repeated onScroll calls at the bottom send each
	 * page request only once; cleared on refresh, sort, reload and pause so pages can be fetched
	 * again.
	 */
	private Map<String, Set<Integer>> requestedPagesByPath = new HashMap<String, Set<Integer>>();
	private Map<String, Set<Integer>> requestedSearchPages = new HashMap<String, Set<Integer>>();
	/**
	 * Rows checked in the contextual action mode; emptied when that mode ends.
	 */
	private HashSet<BackupItem> selectedItems = new HashSet<BackupItem>();
	private FileSortOrder sortOrder = FileSortOrder.NONE;
	/**
	 * The one load allowed to deliver results: every new load cancels it first, and showResult
	 * drops the results of a cancelled load.
	 */
	public AsyncTask loadTask;
	/**
	 * Ordinal into FileSortOrder.values() for plain browsing, -1 for no order; searchSortType
	 * holds the same for result mode.
	 */
	private int sortType = -1;
	private int searchSortType = -1;
	/**
	 * Position of the last clicked or selected row, re-highlighted in onResume; -1 when there is
	 * none.
	 */
	private int selectedIndex = -1;

	public boolean clientSearchMode = false;
	private boolean twoPane = false;
	private boolean browseFromFavorites = false;

	/**
	 * Passed as the first two arguments of each three-argument BrowseLoadTask; navigation resets
	 * both to false, while applyFilters sets fullReload to true.
	 */
	public boolean reloadFromServer, fullReload;
	private boolean shareFolderBrowse = false;
	/**
	 * Worker for the profile preload; quit before being replaced and again in onDetach and
	 * onDestroy.
	 */
	HandlerThread backgroundThread;
	private SharedPreferences sharedPrefs;
	private String smartContentUser = "";
	private ActionMode actionMode2;
	private int csVersion;

	/**
	 * VIEW unless onCreate grants EDIT for share browse.
	 */
	private Permissions.AccessLevel browseMode = Permissions.AccessLevel.VIEW;

	private int sortVersion = 0;
	private RelativeLayout handTouchOverlay;


	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item selections.
	 */
	public interface BrowseCallbacks {

		void showItems(ArrayList<BackupItem> browseItems, int clientId, int correlId, ShareRequest shareModel);

		// File open preview
		void openItemPreview(BackupItem item, int currentPosition, int totalCount, boolean fromFavorites, boolean inVersionsMode, boolean fromRestore, boolean canDownload);

		void getLink(BackupItem item, BackupItem2 clientModel);

		/**
		 * Called by navigateBack on every back press, before the fragment updates its own stacks.
		 */
		void navigateUp();

		/**
		 * Called before a local file opens, when a contextual action mode starts, and after
		 * openItem starts a folder load.
		 */
		public void prepareBrowse();

		void shareItem(BackupItem item, BackupItem2 clientModel);

		/**
		 * Called on the main thread after the background preload has fetched this client's
		 * profiles.
		 */
		void setSelectedUserProfile();

		/**
		 * Called after a single row's favorite was added or removed, before the rows are redrawn.
		 */
		void refreshActions();
	}

	/**
	 * A dummy implementation of the {@link BrowseCallbacks} interface that does nothing. Used only when this fragment is not attached to an activity.
	 */
	private static BrowseCallbacks emptyCallbacks = new BrowseCallbacks() {
		@Override
		public void showItems(ArrayList<BackupItem> items, int clientId, int correlId, ShareRequest shareModel) {
		}

		@Override
		public void openItemPreview(BackupItem item, int currentPosition, int totalCount, boolean fromFavorites, boolean inVersionsMode, boolean fromRestore, boolean canDownload) {
		}

		@Override
		public void navigateUp() {
		}

		@Override
		public void prepareBrowse() {

		}

		@Override
		public void getLink(BackupItem item, BackupItem2 clientModel) {

		}

		@Override
		public void shareItem(BackupItem item, BackupItem2 clientModel) {

		}

		@Override
		public void setSelectedUserProfile() {

		}

		@Override
		public void refreshActions() {

		}
	};


	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public BrowseItemListFragment() {
		repeatMenuOpen = true;
	}


	/**
	 * Factory for the fragment; the args must include INIT_CLIENT_MODEL, while the other keys fall
	 * back to defaults in onCreate.
	 */
	public static BrowseItemListFragment newInstance(Bundle args) {
		BrowseItemListFragment fragment = new BrowseItemListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Reads the arguments and derives capability flags and the starting sort before any view
	 * exists; later setup relies on clientModel, flags and loginSession being set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
		favoritesDao = new FavoritesDatabase(getActivity());
		favoritesStore = new ClientDatabase(getActivity());
		fileCache = new ShareDatabaseHelper(getActivity());
		clientStore = new ProfileStore(getActivity());
		loginSession = LoginHandler.getCurrentSession(getActivity());

		supportsFilter = AppPrefs.isServicePackFiveOrLaterCheck(getActivity());

		userProfilesEnabled = AppPrefs.isServicePackSevenOrLater(getActivity());

		clientModel = (BackupItem2) getArguments().get(INIT_CLIENT_MODEL);
		liveBrowse = getArguments().getBoolean(is_live_browse, false);
		browseFromFavorites = getArguments().getBoolean(BROWSE_FROM_FAVORITES, false);
		shareFolderBrowse = getArguments().getBoolean((SHARE_FOLDER_BROWSE), false);
		shareModel = (ShareRequest) getArguments().getParcelable("share_model");
		if (shareModel != null) {
			shareFolderId = shareModel.version;
			shareFolderTitle = shareModel.label;
			shareItemIsFile = shareModel.priority == 1;
		}
		clientSearchMode = getArguments().getBoolean(CLIENT_DETAILS_SEARCH, false);
		initBrowsePath = getArguments().getString(INIT_BROWSE_PATH);
		twoPane = getArguments().getBoolean(is_two_pane);
		// The saved user profile for this client, looked up by clientModel.getItemState(); its tag
		// is the profile used when the braced-name folder is opened.
		currentClientInfo = clientStore.findSelectedUser(clientModel.getItemState());
		if (currentClientInfo != null) {
			smartContentUser = currentClientInfo.getTag();
		}
		setSelectOnBind(twoPane);

		sourceType = SourceType.FILE_SYSTEM;

		flags = new FlagSet(clientModel.getRemaining());
		canLiveBrowse = flags.isBit38Set();
		// Share browse: a share whose kind equals the session count takes upload and download from
		// the client bits and gets EDIT, while any other share always allows download and allows
		// upload only with EDIT access. The else branch reads shareModel.accessLevel, so share
		// browse needs a share_model argument.
		if (shareFolderBrowse) {
			if (shareModel != null && shareModel.kind == loginSession.getCount()) {
				canUpload = flags.isBit5Set();
				canDownload = flags.isBit6Set();
				browseMode = Permissions.AccessLevel.EDIT;
			} else {
				canDownload = true;
				browseMode = shareModel.accessLevel;
				if (browseMode == Permissions.AccessLevel.EDIT) {
					canUpload = true;
				} else {
					canUpload = false;
				}
			}

		} else {
			canUpload = flags.isBit5Set();
			canDownload = flags.isBit6Set();
		}

		canPreview = flags.isBit40Set();
		// Live browse always starts unsorted; otherwise the order saved for this session is
		// restored.
		if (liveBrowse) {
			sortType = -1;
		} else {
			sortType = AppPrefs.getSortOrder(getActivity(), loginSession);
		}

		// sortType is an ordinal: a saved value of 2 selects the third FileSortOrder constant,
		// while -1 keeps NONE.
		if (sortType != -1)
			this.sortOrder = FileSortOrder.values()[sortType];
		sharedPrefs = getActivity().getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
		csVersion = sharedPrefs.getInt("cs_version", 15);
		setHasOptionsMenu(true);
	}

	/**
	 * Builds the list, adapter and panels, works out the starting path stacks and prepares the
	 * facets dialog; the first load itself starts in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.browse_list_fragment, container, false);

		browseRootLayout = (RelativeLayout) rootView.findViewById(R.id.browseRoot);
		handTouchOverlay = (RelativeLayout) rootView.findViewById(R.id.hand_both);
		emptyStatePanel = (RelativeLayout) rootView.findViewById(R.id.noBrowseText);
		emptyStatePanel.setVisibility(View.GONE);
		emptyStateText = (TextView) rootView.findViewById(R.id.noBrowseFirstLine);
		listView = (ListView) rootView.findViewById(R.id.browseList);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.browse_swipe_container);
		swipeRefresh.setColorSchemeResources(R.color.accentColor, R.color.accentColor, R.color.accentColor, R.color.accentColor);
		loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadIndicatorInit);
		// A long press starts the contextual action mode whose listener is installed in
		// onViewCreated.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		items = new ArrayList<BackupItem>();
		// The adapter is built once from the flags known now; later mode changes reach it through
		// setReadOnly and setShowPath.
		adapter = new BrowseListAdapter2(getActivity(), items, this, clientModel, false, twoPane, canPreview, shareModel, flags.isBit6Set(), liveBrowse, inVersionsMode);
		listView.setAdapter(adapter);

		// In client search mode the list stays hidden until a query is submitted.
		if (!clientSearchMode) {
			loadingPanel.setVisibility(View.VISIBLE);

		} else {
			listView.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.GONE);
		}
		pagingLoader = (RelativeLayout) rootView.findViewById(R.id.loadIndicatorPanel);
		pagingLoader.setVisibility(View.GONE);
		searchResultPanel = (RelativeLayout) rootView.findViewById(R.id.searchResultDisplayNamePanel);
		searchDisplayText = (TextView) rootView.findViewById(R.id.searchDisplayText);

		// The touch hint shows on the first two view creations per login label, and each showing
		// bumps the stored count: 0 shows it and stores 1, 1 shows it and stores 2, and 2 or more
		// hides it at once.
		int touchGestureCount = getActivity().getSharedPreferences("edge_preferences" + loginSession.getLabel(), Context.MODE_PRIVATE).getInt(preferences_gesture_browse_activity, 0);
		if (touchGestureCount < 2) {
			// The first touch hides the hint; returning false lets that touch reach the views
			// beneath.
			handTouchOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					handTouchOverlay.setVisibility(View.GONE);
					return false;
				}
			});
			getActivity().getSharedPreferences("edge_preferences" + loginSession.getLabel(), Context.MODE_PRIVATE).edit().putInt(preferences_gesture_browse_activity,
					++touchGestureCount).commit();

		} else {

			handTouchOverlay.setVisibility(View.GONE);
		}

		// Filters never carry over into a new view; applyFilters fills them again.
		filterQuery = "";
		filterKeys.removeAll(filterKeys);
		filterValues.removeAll(filterValues);
		// While logoutPending is set, the landing screen's hint asks for a folder to upload into.
		if (PasscodeLockActivity.logoutPending) {
			LandingPageListActivity.uploadHintText.setText(R.string.please_select_folder_to_upload);

		}
		// Only browsePaths and displayPaths come back from saved state; originalPaths is rebuilt
		// below from its empty first entry.
		if (savedInstanceState != null && savedInstanceState.getStringArrayList(BROWSE_PATHS) != null) {
			browsePaths.addAll(savedInstanceState.getStringArrayList(BROWSE_PATHS));
		}
		// Restore when the screen is re-created i.e., orientation change
		if (savedInstanceState != null && savedInstanceState.getStringArrayList(BROWSE_DISPLAY_PATHS) != null) {
			displayPaths.addAll(savedInstanceState.getStringArrayList(BROWSE_DISPLAY_PATHS));
		}

		numberFormat.setGroupingUsed(true);
		originalPaths.add("");
		// Without saved or given paths the first level is chosen: a shared file starts at its
		// name, a shared folder at an empty path, and a normal client at its root, which is "\"
		// for a Windows client and "/" otherwise. A given initBrowsePath is used as both path and
		// label.
		if (browsePaths.size() == 0) {
			if (initBrowsePath != null && initBrowsePath.trim().length() > 0) {
				browsePaths.add(initBrowsePath);
				displayPaths.add(initBrowsePath);

			} else {
				if (shareFolderBrowse) {
					if (shareItemIsFile) {
						browsePaths.add(shareModel.name);
						originalPaths.add(shareModel.name);
					} else {
						browsePaths.add("");
						originalPaths.add("");
					}

				} else {
					if (CVUtilMethods.isWindowsOs(clientModel.getFlags()))
						browsePaths.add("\\");
					else
						browsePaths.add("/");
				}
				// The spinner's first label is the share title in share browse and the client name
				// otherwise.
				if (shareFolderBrowse) {
					displayPaths.add(shareFolderTitle);
				} else {
					displayPaths.add(clientModel.getName());
				}
			}
		}


		if (emptyStatePanel != null) {
			emptyStatePanel.setVisibility(View.GONE);
		}

		// Recreated with each view, with this fragment as its callback, and closed as soon as a
		// facet is picked.
		facetsDialog = new FacetFilterDialogFragment();
		facetsDialog.setCallback(this);
		facetsDialog.setDismissOnSelect(true);
		// Initialize facets list to show default
		facetsDialog.loadDefaultFacets(sourceType);

		updateLandingButtons();

		// Profiles are preloaded only for normal browsing, and only when userProfilesEnabled is
		// set.
		if (userProfilesEnabled && !liveBrowse && !shareFolderBrowse) {
			startBackgroundPreload();
		}

		return rootView;
	}

	/**
	 * Fetches the client's user profiles on a background thread.
	 */
	private void startBackgroundPreload() {
		// Quitting the previous thread first keeps at most one preload worker alive.
		if (backgroundThread != null) {
			backgroundThread.quit();
		}
		backgroundThread = new HandlerThread("MyHandlerThread");
		backgroundThread.start();
		Looper backgroundLooper = backgroundThread.getLooper();
		Handler threadHandler = new Handler(backgroundLooper);

		// Runs on the worker: fetches the profiles, then posts the profile update to the main
		// thread. The worker stays alive afterwards until the fragment detaches or is destroyed.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				new UsersHandler(getActivity()).fetchClientProfiles(clientModel.getItemState());
				notifyUserProfileSelected();
			}
		};

		threadHandler.post(r);
	}

	/**
	 * Asks the main thread to update the selected user profile.
	 */
	private void notifyUserProfileSelected() {
		Log.d(LOG_TAG, "Running on UI thread");
		// A handler on the main looper makes the callback run on the UI thread; after onDetach it
		// reaches emptyCallbacks and does nothing.
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "Calling set selected user profile");
				callbacks.setSelectedUserProfile();

			}
		};
		handler.post(runnable);
	}


	/**
	 * Redraws the rows with their current data; no load is started.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void refreshBrowseAdapter(RefreshBrowseEvent event) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetworkStateChanged(StatusFlag event) {
		networkAvailable = event.isEnabled();
	}

	/**
	 * Redraws the rows only when some are loaded; with no thread mode given, the bus calls it on
	 * the posting thread.
	 */
	@Subscribe
	public void onUploadFolderSelectionEvent(UploadFolderSelectionEvent event) {
		if (adapter != null && items.size() > 0) {
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Handles a row's own menu; share and get-link move the single highlight to that row before
	 * calling the host.
	 */
	@Override
	public void onItemMenuClick(BackupItem item, MenuItem menuItem) {

		switch (menuItem.getItemId()) {
			case R.id.share:
				if (selectedItem != null && selectedItem != item) {
					selectedItem.setSelected(false);
				}

				selectedItem = item;
				selectedItem.setSelected(true);
				adapter.notifyDataSetChanged();
				callbacks.shareItem(item, clientModel);
				break;
			case R.id.getLink:
				if (selectedItem != null && selectedItem != item) {
					selectedItem.setSelected(false);
				}
				selectedItem = item;
				selectedItem.setSelected(true);
				adapter.notifyDataSetChanged();
				callbacks.getLink(item, clientModel);
				break;
			// Downloads this one file in the background without changing the selection.
			case R.id.download:
				new DownloadSingleFileTask(getActivity(), item, true, false, true).execute();
				break;
			case R.id.viewVersions:
				openVersions(item);
				break;

			case R.id.export:
				selectedItem = item;
				Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
				String mimeType = CVUtilMethods.getMimeType(item.getPath());
				exportIntent.setType(mimeType == null || CVUtilMethods.isEmptyText(mimeType) ? "*/*" : mimeType);
				exportIntent.putExtra(Intent.EXTRA_TITLE, item.getPath());
				// When nested, the parent fragment starts the request, so the result first reaches
				// the parent's onActivityResult.
				if(getParentFragment()!=null){
					getParentFragment().startActivityForResult(exportIntent, 1334);
				}else{
					startActivityForResult(exportIntent, 1334);
				}
				break;

			// View the related discussions
			case R.id.discussion:
				((LandingPageListActivity) (getActivity())).openDiscussion(shareModel, item);

				break;
			case R.id.favorite:
				// Add or remove is chosen by the menu title: a title equal to add_to_favorites
				// (ignoring case) adds, anything else removes. An id of -1 from addFavorite or 0
				// rows from removeFavorite shows the failure snackbar.
				TaskInfo fave = CVUtilMethods.toStoredEntity(item, loginSession, clientModel.getName());
				// We want to add an item to the favorites database
				if (menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.add_to_favorites))) {
					long favoritesId = -1;
					favoritesId = favoritesDao.addFavorite(fave);
					// Show error if circumstances were not as expected
					if (favoritesId == -1) {
						ShareUtils.showSnackbar(coordinatorLayout, R.string.problem_adding_to_favorites);
					} else
						ShareUtils.showSnackbar(coordinatorLayout, R.string.item_added_to_favorites);
				} else {
					int removedId = 0;
					// We want to remove an item from the favorites database
					removedId = favoritesDao.removeFavorite(fave);
					// Show error if circumstances were not as expected
					if (removedId == 0) {
						ShareUtils.showSnackbar(coordinatorLayout, R.string.problem_removing_from_favorites);

					} else
						ShareUtils.showSnackbar(coordinatorLayout, R.string.item_removed_from_favorites);
				}
				callbacks.refreshActions();
				adapter.notifyDataSetChanged();
				break;
			default:
		}
	}

	/**
	 * Installs the refresh, scroll, click and multi-select listeners, then starts the first load
	 * for the top of browsePaths unless live browse is asked for without the capability.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Pull to refresh cancels the current load, forgets which pages were asked for so they can
		// be requested again, and reloads from index 0, with isRefresh true for folders or as a
		// versions reload.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				swipeRefresh.setRefreshing(true);
				refreshing = true;
				emptyStatePanel.setVisibility(View.GONE);
				if (loadTask != null) {
					loadTask.cancel(true);
				}

				requestedPagesByPath.clear();
				requestedSearchPages.clear();
				if (inVersionsMode) {
					// Reload the versions list
					loadTask = new BrowseLoadTask(reloadFromServer, fullReload, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", Integer.toString(0)});
				} else {
					loadTask = new BrowseLoadTask(true, reloadFromServer, fullReload, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});

				}
			}
		});

		listView.setOnScrollListener(this);

		// Folder or deleted rows push a level and load it; file rows open a local copy, a preview
		// or a download. Afterwards the single highlight, the upload button and the options menu
		// are updated.
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				if (searchMenuItem != null) {
					searchMenuItem.collapseActionView();
				}
				// selectedItem and selectedIndex are set before any branch so the profile-picker
				// result (777) can reopen this same row.
				final BackupItem item = items.get(position);
				selectedIndex = position;
				selectedItem = item;
				Log.d(LOG_TAG, "Original Path of item clicked is - " + item.getParentPath());
				if (item.isFolder() || item.isDeleted()) {

					// The pushed original path is the row's parent path, or its name when the
					// parent path is empty, so every folder open pushes exactly one entry onto
					// each stack.
					if (item.getParentPath() != null && !item.getParentPath().isEmpty()) {
						originalPaths.add(item.getParentPath());
					} else {
						originalPaths.add(item.getName());
					}

					// If the name contains the share folder path, strip it off before using as request
					if (shareFolderBrowse) {
						// Inside a share, the share title is removed from the name before the
						// request. Only the leading title is removed, and the rest is then
						// trimmed. Under the share "Team Docs", the name "Team
						// Docs/a" becomes "/a".
						String requestName = item.getName();
						if (requestName.startsWith(shareFolderTitle)) {
							requestName = requestName.substring(shareFolderTitle.length());
							requestName = requestName.trim();
						}
						openItem(item, requestName);
					} else if (item.getName().equals("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
						if (clientStore.findSelectedUser(clientModel.getItemState()) != null) {
							smartContentUser = clientStore.findSelectedUser(clientModel.getItemState()).getTag();
						}
						// For a non-Windows client the stored tag is first passed through
						// CVUtilMethods.getWindowsBaseName.
						if (!CVUtilMethods.isWindowsOs(clientModel.getFlags())) {
							smartContentUser = CVUtilMethods.getWindowsBaseName(smartContentUser);
						}
						// No profile yet: the picker opens with this fragment as target and
						// request code 777, and onActivityResult builds the same path and calls
						// openItem once a profile is picked.
						if (!smartContentUser.isEmpty()) {
							String path = item.getName() + clientModel.getExtra() + "SmartContent" + clientModel.getExtra() + smartContentUser;
							openItem(item, path);

						} else {
							// Pop up the smart content dialog
							DialogFragment selectFragment = UserProfileDialog.newInstance(clientModel.getItemState(), smartContentUser, false);
							selectFragment.setTargetFragment(BrowseItemListFragment.this, 777);
							selectFragment.show(getFragmentManager(), "Pick a User profile");
						}

					} else {
						String path = item.getName();
						openItem(item, path);
					}

				} else {
					// Without download permission a file can't be opened at all; a toast explains
					// and only the highlight changes.
					if (canDownload) {
						DownloadDatabase downloadDb = new DownloadDatabase(getActivity());
						DownloadItem localDownload = downloadDb.getDownloadModel(loginSession.getLabel(), item.getSequence(), item.getName(), item.isShared(), item.getItemType());

						// Publishes the click position, the list size, the item sequence and
						// timestamp, and the current rows through SelectionStore's static fields
						// before anything opens.
						SelectionStore.totalCount = position;
						SelectionStore.uploadCount = items.size();
						SelectionStore.failedCount = item.getSequence();
						SelectionStore.currentFolder = item.getTimestamp();
						SelectionStore.setSelectedFiles(items);
						// A local copy is reused only outside versions mode, when its download is
						// complete with a checksum and its getRetryCount() equals the row's
						// getItemType(); otherwise the row is previewed or fetched.
						if (!inVersionsMode && localDownload != null && localDownload.getChecksum() != null && localDownload.getStatus() == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE && localDownload.getRetryCount() == item.getItemType()) {
							// Normal browse opens the local file; the last argument allows editing
							// only outside share browse and only with canUpload.
							if (!liveBrowse) {
								callbacks.prepareBrowse();
								if (shareFolderBrowse) {
									ShareUtils.openFile(getActivity(), localDownload.getChecksum(), localDownload.getLocalPath(), true, false);
								} else {
									ShareUtils.openFile(getActivity(), localDownload.getChecksum(), localDownload.getLocalPath(), true, canUpload);
								}
							} else {
								// Live browse: open the downloaded copy only if it is current
								if (localDownload.getEndTime() >= item.getBytes()) {
									callbacks.prepareBrowse();
									ShareUtils.openFile(getActivity(), localDownload.getChecksum(), localDownload.getLocalPath(), true, false);
								} else {
									new DownloadSingleFileTask(getActivity(), item, true, false, true).execute();

								}
							}
						} else {
							if (!liveBrowse) {
								callbacks.openItemPreview(item, position, items.size(), false, inVersionsMode, false, canDownload);
							} else {
								// we're previewing an item from livebrowse. Download it, and then preview
								new DownloadSingleFileTask(getActivity(), items.get(position), true, false, true).execute();
							}
						}
						item.setSelected(true);
					} else {
						Toast.makeText(getActivity(), R.string.preview_download_permission_not_available, Toast.LENGTH_SHORT).show();
					}

					// Moves the single highlight: the old row is cleared first so at most one row
					// shows selected.
					if (selectedItem != null && selectedItem != item) {
						selectedItem.setSelected(false);
					}

					selectedIndex = position;
					selectedItem = item;
					selectedItem.setSelected(true);
					adapter.notifyDataSetChanged();

				}
				updateFabVisibility();
				getActivity().invalidateOptionsMenu(); // causes onPrepareOptionsMenu to be called

				// The landing upload button is enabled only while logoutPending is set and the
				// view is below the root (more than one browse path); otherwise it is dimmed to
				// 0.2 alpha and disabled.
				if (PasscodeLockActivity.logoutPending && browsePaths.size() > 1) {
					LandingPageListActivity.uploadButton.setAlpha(1);
					LandingPageListActivity.uploadButton.setEnabled(true);
				} else {
					LandingPageListActivity.uploadButton.setAlpha((float) 0.2);
					LandingPageListActivity.uploadButton.setEnabled(false);
				}
			}
		});

		listView.setMultiChoiceModeListener(new ListView.MultiChoiceModeListener() {
			// Number of checked rows that are not files; while above 0 the download action is
			// hidden.
			int nonFileCount = 0;
			MenuItem favoriteItem;
			MenuItem downloadItem;
			// FAVORITE or UNFAVORITE, decided when exactly one row is checked and kept as more
			// rows are checked; null after the mode ends, in which case the favorite action does
			// nothing.
			String favoriteAction;

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

				// Returning false leaves the menu as it is; item visibility is handled in
				// onItemCheckedStateChanged.
				return false;
			}

			// Clears every row's checked look and the selection set when the contextual bar
			// closes, whether through an action or by the user.
			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
				for (BackupItem item : selectedItems) {
					item.setExpanded(false);
				}
				selectedItems.removeAll(selectedItems);
				favoriteAction = null;
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				// A new contextual mode starts from zero checked folders and drops the single-row
				// highlight.
				nonFileCount=0;
				callbacks.prepareBrowse();
				if (selectedItem != null) {
					selectedItem.setSelected(false);
				}
				actionMode.getMenuInflater().inflate(R.menu.browse_multi_select_menu, menu);
				favoriteItem = menu.findItem(R.id.menu_browse_unfavorite);
				downloadItem = menu.findItem(R.id.menu_browse_download);

				actionMode2 = actionMode;
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
				boolean actionHandled = false;
				switch (menuItem.getItemId()) {
					// Builds a favorite entry for every checked row, with the client name looked
					// up from favoritesStore by session count, category and row sequence, then
					// asks for confirmation in the direction held by favoriteAction.
					case R.id.menu_browse_unfavorite:
						Set<BackupItem> oldFaves = new HashSet<BackupItem>();
						Set<TaskInfo> newFaves = new HashSet<TaskInfo>();
						oldFaves.addAll(selectedItems);
						for (BackupItem item : oldFaves) {
							BackupItem2 backupItem = favoritesStore.getClient(loginSession.getCount(), loginSession.getCategory(),item.getSequence());
							TaskInfo newFave = CVUtilMethods.toStoredEntity(item, loginSession, backupItem.getName());
							newFaves.add(newFave);

						}
						if (favoriteAction == "UNFAVORITE") {
							confirmFavoriteChange(newFaves, true);
						} else if (favoriteAction == "FAVORITE") {
							confirmFavoriteChange(newFaves, false);
						}

						actionMode.finish(); // Action picked, so close the CAB
						actionHandled = true;
						break;
					case R.id.menu_browse_download:
						// Perform the download all for multiple selected files
						ArrayList<BackupItem> selectedFiles = new ArrayList<BackupItem>(selectedItems);
						// A copy of the set goes to the download, because the set itself is
						// emptied when the mode closes right after.
						new DownloadFilesTask(getActivity(), selectedFiles, clientModel, false, false).execute();
						actionMode.finish(); // Action picked, so close the CAB
						actionHandled = true;
						break;
					default:
				}
				return actionHandled;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode actionMode, int position, long l, boolean checked) {
				// Track selected items
				BackupItem selected = items.get(position);
				// Checking adds the row and counts it if it is not a file; unchecking removes it
				// and uncounts it, so nonFileCount tracks checked folders.
				if (checked) {
					selectedItems.add(items.get(position));
					if (!selected.isFile()) {
						nonFileCount++;
					}
				} else {

					selectedItems.remove(items.get(position));
					if (!selected.isFile()) {
						nonFileCount--;
					}

				}

				items.get(position).setExpanded(checked);
				adapter.notifyDataSetChanged();

				if (selectedItems.size() > 0) {
					actionMode.setTitle(selectedItems.size() + getString(R.string._selected));
				}

				// Download shows only when every checked row is a file and download is allowed.
				if (nonFileCount > 0 || !canDownload) {
					downloadItem.setVisible(false);
				} else {
					downloadItem.setVisible(true);
				}
				// The favorite direction comes from the first checked row alone: a row already
				// stored gives UNFAVORITE with the filled icon, otherwise FAVORITE.
				if (selectedItems.size() == 1) {
					if (CVUtilMethods.existsInDatabase(getActivity(), selected.getSequence(), selected.getName(), loginSession.getLabel())) {

						favoriteItem.setIcon(getResources().getDrawable(R.drawable.ic_favorited_white));
						favoriteAction = "UNFAVORITE";
					} else {
						favoriteAction = "FAVORITE";
					}

					if(!canDownload){
						downloadItem.setVisible(false);
					}
				}

				// Favorites are not offered in versions mode, live browse or share browse.
				if(inVersionsMode || liveBrowse || shareFolderBrowse){
					favoriteItem.setVisible(false);
				}else{
					favoriteItem.setVisible(true);
				}

			}
		});

		// Live browse without bit 38 shows a message and never loads; otherwise the first page
		// (start 0) of the top path is requested.
		if (liveBrowse && !canLiveBrowse) {
			loadingPanel.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			emptyStatePanel.setVisibility(View.VISIBLE);
			emptyStateText.setText(getString(R.string.no_live_browse_capability));
			emptyStateText.setVisibility(View.VISIBLE);
		} else {
			loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});
		}
	}

	/**
	 * Pushes a level for a folder row and loads its first page with search and filters cleared.
	 * Clearing items after starting the load is fine because the load delivers its result on the
	 * main thread only after this method returns.
	 */
	private void openItem(BackupItem item, String path) {
		loadingPanel.setVisibility(View.VISIBLE);

		// browsePaths gets the request path and displayPaths the row's path as spinner label; the
		// caller has already pushed originalPaths.
		browsePaths.add(path);
		displayPaths.add(item.getPath());
		refreshSpinner();

		this.emptyStatePanel.setVisibility(View.GONE);
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		fullReload = false;
		reloadFromServer = false;
		// The old query's cached results are dropped before the query text is cleared, because
		// that cache is keyed by the text.
		searchResultsCache.remove(searchQuery);
		searchQuery = "";
		filterQuery = "";
		searchPosition = -1;
		loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});
		callbacks.prepareBrowse();
		items.clear();
		adapter.notifyDataSetChanged();
		searchResultPanel.setVisibility(View.GONE);
		searchDisplayText.setText("");
		requestedSearchPages.clear();
		if (facetsDialog != null) {
			// Initialize facets list to show default
			facetsDialog.loadDefaultFacets(sourceType);
		}
	}

	/**
	 * Binds to the host's toolbar, coordinator layout and floating button; the casts require a
	 * LandingPageListActivity host.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar = ((LandingPageListActivity) getActivity()).getToolbar();

		coordinatorLayout = ((LandingPageListActivity) getActivity()).getCoordinatorLayout();
		fab = ((LandingPageListActivity) getActivity()).getFab();
		updateFabVisibility();

		// Nav dropdown bar of current path
		navSpinner = (Spinner) toolbar.findViewById(R.id.spinner_nav);

		navAdapter = new NavSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, displayPaths);
		navSpinner.setAdapter(navAdapter);

		// Choosing the last entry means the current level, so only earlier entries navigate;
		// refreshSpinner's own selection of the last entry therefore triggers nothing.
		navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (i != displayPaths.size() - 1) {
					// User selected a level back from the current location. Go back to it.
					navigateToLevel(i);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		getActivity().invalidateOptionsMenu();
		defaultAllowed = AppPrefs.isDefaultAllowed(getActivity());

		networkAvailable = AutoUploadManager.getInstance().isNetworkAvailable(getActivity());
	}

	/**
	 * displayPaths backs navAdapter, so after the stacks change the adapter is told and the last
	 * level selected.
	 */
	private void refreshSpinner() {
		navAdapter.notifyDataSetChanged();
		navSpinner.setSelection(displayPaths.size() - 1);

	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
		// The fragment is registered only while resumed. Because RefreshBrowseEvent is sticky, one
		// posted while paused is still delivered here on register.
		eventBus.register(this);

		// Re-highlights the remembered row; if the list has shrunk so the index no longer fits,
		// the exception is swallowed and nothing changes.
		if (selectedIndex != -1) {
			try {

				if (selectedItem != null && selectedItem != items.get(selectedIndex)) {
					selectedItem.setSelected(false);
				}

				selectedItem = items.get(selectedIndex);
				listView.setSelection(selectedIndex);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {

			}
		}

		// Result mode survives a pause: the panel shows the grouped count, such as "1,234" in an
		// English locale, followed by the query.
		if (searchQuery != null && searchQuery.trim().length() > 0) {

			searchResultPanel.setVisibility(View.VISIBLE);
			searchDisplayText.setText(numberFormat.format(totalCount) + getString(R.string._results_found_for_) + searchQuery);

		}

	}


	@Override
	public void onPause() {
		super.onPause();
		eventBus.unregister(this);
		onSaveInstanceState(new Bundle());

		// Requested page sets are forgotten so paging requests can be sent again after resuming.
		requestedPagesByPath.clear();
		requestedSearchPages.clear();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
		// These casts hold because both lists are created as ArrayList in their field
		// initialisers.
		outState.putStringArrayList(BROWSE_PATHS, (ArrayList<String>) browsePaths);
		outState.putStringArrayList(BROWSE_DISPLAY_PATHS, (ArrayList<String>) displayPaths);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();


	}

	/**
	 * Enforces the callback contract: an activity that doesn't implement BrowseCallbacks makes
	 * attach fail with IllegalStateException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof BrowseCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		callbacks = (BrowseCallbacks) activity;
	}

	/**
	 * Stops the preload worker and falls back to emptyCallbacks, so a preload that finishes later
	 * calls nothing on the old activity.
	 */
	@Override
	public void onDetach() {
		Log.d(LOG_TAG, "Trying to quit handler thread in onDetach() method");
		if (backgroundThread != null) {
			backgroundThread.quit();
		}
		super.onDetach();
		callbacks = emptyCallbacks;
	}

	/**
	 * Releases the drawables under the root layout and stops the preload worker before the
	 * fragment goes.
	 */
	@Override
	public void onDestroy() {
		unbindDrawables(browseRootLayout);
		Log.d(LOG_TAG, "Trying to quit handler thread in onDestroy() method");
		if (backgroundThread != null) {
			backgroundThread.quit();
		}
		super.onDestroy();
	}


	/**
	 * Request codes used in this class: 1 from the create-folder dialog, 1332 from the content
	 * picker, 1334 from the export document and 777 from the profile picker.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled create-folder dialog reloads the current folder, leaving refreshing as it
		// is.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			reloadList(true);
		} else if (requestCode == 1332) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK && data != null) {
				List<Uri> uris = new ArrayList<Uri>();
				// Several picked files arrive as ClipData and a single file as getData().
				if (data.getClipData() != null) {
					ClipData mClipData = data.getClipData();
					Log.d(LOG_TAG, "number of items - " + mClipData.getItemCount());
					for (int i = 0; i < mClipData.getItemCount(); i++) {
						ClipData.Item item = mClipData.getItemAt(i);
						Uri uri = item.getUri();
						uris.add(uri);
						Log.d(LOG_TAG, "item- " + i + " is - " + item.getUri().toString());
					}
				} else if (data.getData() != null) {
					Uri uri = data.getData();
					// For a single shared file, the picked file is accepted only when its name
					// equals the path of the first row; any other name shows a toast and nothing
					// is uploaded.
					if (shareItemIsFile) {
						FileInfo fileInfo = FileUtils.getFileDetails(getActivity(), uri);
						Log.d(LOG_TAG, "Browse path is - " + shareModel.name);
						if (items != null && items.size() > 0) {
							BackupItem selectedShareItem = items.get(0);
							if (selectedShareItem != null) {
								String uploadPath = selectedShareItem.getPath();
								String localFileName = fileInfo.fileName;
								if (localFileName.equals(uploadPath)) {
									uris.add(uri);
								} else {
									Toast.makeText(getActivity(), getString(R.string.share_file_nothing_to_upload_) + selectedShareItem.getPath(), Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();

						}
					} else {
						uris.add(uri);
					}

				}
				// Check that there are files to upload.
				if (!uris.isEmpty()) {
					// Copy file to app folder
					new UploadFilesTask(getActivity(), uris).execute();

				}


			}
		} else if (requestCode == 1334) {
			// Exports selectedItem, converted to a DownloadItem, into the chosen document in the
			// background.
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Log.d(LOG_TAG, "item is - " + uri.toString());
					DownloadItem downloadItem = CVUtilMethods.toDownloadItem(selectedItem, loginSession, clientModel);
					new ExportFileTask(getActivity(), uri, downloadItem).execute();
				}
			}
		} else if(requestCode==777 && resultCode==Activity.RESULT_OK){

			// User selected a smart content profile
			smartContentUser  = data.getStringExtra("current_selected_user");
			if (!CVUtilMethods.isWindowsOs(clientModel.getFlags())) {
				smartContentUser = CVUtilMethods.getWindowsBaseName(smartContentUser);
			}

			// Profile picked: the tag is adjusted as in the row click, and the same per-profile
			// path opens for selectedItem.
			String path = selectedItem.getName() + clientModel.getExtra() + "SmartContent" + clientModel.getExtra() + smartContentUser;
			openItem(selectedItem, path);
		}
	}

	public void setSelectOnBind(boolean selectOnBind) {
		this.selectOnBind = selectOnBind;
	}

	/**
	 * Inflates the menu and rebinds the path spinner with a fresh adapter and the same level-jump
	 * rule as onActivityCreated, then selects the current level.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.activity_main, menu);

		navSpinner.setVisibility(View.VISIBLE);
		navAdapter = new NavSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, displayPaths);
		navSpinner.setAdapter(navAdapter);

		navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (i != displayPaths.size() - 1) {
					// User selected a level back from the current location. Go back to it.
					navigateToLevel(i);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		refreshSpinner();
		MenuItem menuItem = menu.findItem(R.id.menu_search);
		menu.findItem(R.id.menu_filter).setVisible(true);
		searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

	}

	/**
	 * Decides whether the floating upload button shows, and attaches its click listener again each
	 * time it runs.
	 */
	public void updateFabVisibility() {

		if (!shareFolderBrowse) {

			// Outside share browse the button needs canUpload together with either a level below
			// the root outside versions mode, or a browse started from favorites. At the root from
			// favorites with canUpload it can show; at the root otherwise it hides.
			if ((browsePaths.size() > 1) && !inVersionsMode && canUpload || (browseFromFavorites && canUpload)) {

				// Search or filter results always hide it.
				if ((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0)) {
					fab.setVisibility(View.GONE);
				} else {
					Log.d(LOG_TAG, "Original Path is - " + originalPaths.get(originalPaths.size() - 1));
					lastPath = originalPaths.get(originalPaths.size() - 1);
					// It also hides while the top original path equals the braced name ignoring
					// case, or contains both "%Photo%" and that name.
					if (originalPaths.get(originalPaths.size() - 1).equalsIgnoreCase("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
						fab.setVisibility(View.GONE);

					} else {
						fab.setVisibility(View.VISIBLE);
					}

					if (originalPaths.get(originalPaths.size() - 1).contains("%Photo%")
							&& originalPaths.get(originalPaths.size() - 1).contains("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {

						fab.setVisibility(View.GONE);
					}
				}

			} else {

				fab.setVisibility(View.GONE);

			}
		} else {
			// Special rules for share folder browse
			if (canUpload && !inVersionsMode && (searchQuery == null || searchQuery.trim().length() <= 0) && (filterQuery == null || filterQuery.trim().length() <= 0)) {
				// In share browse the button shows with canUpload outside versions mode and with
				// no search or filter text.
				fab.setVisibility(View.VISIBLE);

			} else {
				fab.setVisibility(View.GONE);
			}
		}


		// A tap opens a grid bottom sheet; its create-folder entry is removed unless in live
		// browse.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				BottomSheet.Builder builder = new BottomSheet.Builder(getActivity())
						.grid()
						.title(R.string.new_file_folder)
						.sheet(R.menu.menu_bottom_sheet);
				Log.d(LOG_TAG, "Is LiveBrowse - " + liveBrowse);
				if (!liveBrowse) {
					builder.remove(R.id.folder);
				}

				builder.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case R.id.uploadImages:

								// Pick content through the system picker, or fall back to the upload screen
								if (Build.VERSION.SDK_INT >= 19) {
									// From API 19 the system picker is used with request code
									// 1332, allowing several files except when a single shared
									// file is the target; older versions open UploadActivity with
									// the client, destination and "images" mode.
									Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
									imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
									if (!shareItemIsFile) { // Allow multiple selection for non single file cases
										imageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

									}
									imageIntent.setType("*/*");
									if(getParentFragment()!=null){
										getParentFragment().startActivityForResult(imageIntent, 1332);
									}else{
										startActivityForResult(imageIntent, 1332);

									}

								} else {
									Intent photosIntent = new Intent(getActivity(), UploadActivity.class);
									photosIntent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
									photosIntent.putExtra("UPLOAD_CLIENT_PATH", originalPaths.get(originalPaths.size() - 1));
									photosIntent.putExtra("files_or_photos", "images");
									if (shareFolderBrowse) {
										photosIntent.putExtra("share_folder_id", shareFolderId);
									}

									if (shareItemIsFile) {
										photosIntent.putExtra("share_item_a_file", true);
										BackupItem selectedItem = items.get(0);
										String selectedItemName = selectedItem.getName();
										// The upload folder is the shared file's name cut at its
										// last "/", or at its last "\" when the name has no "/":
										// "docs/a/b.txt" gives "docs/a". The name must contain one
										// of the two separators.
										String path = selectedItem.getName().contains("/") ? selectedItemName.substring(0, selectedItemName.lastIndexOf("/")) : selectedItemName.substring(0, selectedItemName.lastIndexOf("\\"));

										photosIntent.putExtra("share_item_file_name", selectedItem.getPath());
										photosIntent.putExtra("UPLOAD_CLIENT_PATH", path);


									}
									getActivity().startActivity(photosIntent);
								}
								break;
							case R.id.uploadFiles:
								// Handle file uploads with the upload screen
								Intent filesIntent = new Intent(getActivity(), UploadActivity.class);
								// File uploads always go through UploadActivity, with the same
								// share and single-file extras as the older image path.
								filesIntent.putExtra("UPLOAD_CLIENT_MODEL", clientModel);
								filesIntent.putExtra("UPLOAD_CLIENT_PATH", originalPaths.get(originalPaths.size() - 1));
								filesIntent.putExtra("files_or_photos", "files");
								if (shareFolderBrowse) {
									filesIntent.putExtra("share_folder_id", shareFolderId);
								}

								if (shareItemIsFile) {
									filesIntent.putExtra("share_item_a_file", true);
									BackupItem selectedItem = items.get(0);
									String selectedItemName = selectedItem.getName();
									String path = selectedItem.getName().contains("/") ? selectedItemName.substring(0, selectedItemName.lastIndexOf("/")) : selectedItemName.substring(0, selectedItemName.lastIndexOf("\\"));

									filesIntent.putExtra("share_item_file_name", selectedItem.getPath());
									filesIntent.putExtra("UPLOAD_CLIENT_PATH", path);


								}
								getActivity().startActivity(filesIntent);
								break;
							case R.id.folder:
								// Create folder opens with the current request path as parent and
								// request code 1; its cancel result arrives as request 1 in
								// onActivityResult.
								if (liveBrowse) {
									DialogFragment currentDialog = CreateFolderDialog.newInstance(browsePaths.get(browsePaths.size() - 1), clientModel, false, "create_dialog", null, false);
									currentDialog.setTargetFragment(BrowseItemListFragment.this, 1);
									currentDialog.show(getFragmentManager(), getAppContext().getString(R.string.create_folder_dialog_title));
									InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
								break;
						}
					}
				});
				builder.show();

			}
		});

	}


	/**
	 * Wires the filter, sort and search items each time the menu is prepared, and sets their
	 * visibility by mode.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		filterMenuItem = menu.findItem(R.id.menu_filter);
		sortMenuItem = menu.findItem(R.id.menu_sort);
		if (filterMenuItem != null) {

			filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// With search or filter text active, the facets dialog keeps the facets from
					// the last results instead of the defaults.
					if (facetsDialog != null && ((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0))) {
						// Don't load default facets
						facetsDialog.setLoadDefaults(false);
					}

					facetsDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.facets));
					return false;
				}
			});
		}

		sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {


				// Show sort order picker, with currently selected as "checked"
				int savedSort = -1;
				// The sort dialog opens with the choice for the current mode checked:
				// searchSortType in result mode, sortType otherwise.
				if ((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0)) {
					savedSort = searchSortType;
				} else {
					savedSort = sortType;
				}

				SortDialogFragment sortDialog = new SortDialogFragment(getActivity(), savedSort, BrowseItemListFragment.this);
				sortDialog.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.sort));
				return false;

			}
		});
		searchMenuItem = menu.findItem(R.id.menu_search);
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(true);
			if (Build.VERSION.SDK_INT >= 11) {
				setupSearchExpand();
			}
		}

		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		// In client search mode the search field opens by itself until a query exists, then stays
		// collapsed.
		if (clientSearchMode) {

			if (searchQuery == null || searchQuery.length() == 0) {
				searchMenuItem.expandActionView();
			} else {
				if (searchQuery != null && searchQuery.length() > 0) {
					searchMenuItem.collapseActionView();
				}

			}

		}

		if (searchQuery != null && searchQuery.length() > 0) {

			searchView.setQuery(searchQuery, false);

		}

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Restore initial state
				String searchPath = browsePaths.get(browsePaths.size() - 1);
				// Closing search restores the cached rows of the current folder; without a usable
				// cache entry, and outside client search mode, the folder's first page loads
				// again.
				SelectionState results = pageCacheMap.get(searchPath);
				if (results != null && results.items != null && results.items.size() > 0) {
					items.clear();
					items.addAll(results.items);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					loadingPanel.setVisibility(View.GONE);
					pagingLoader.setVisibility(View.GONE);
				} else {
					if (loadingPanel != null && !clientSearchMode || (searchQuery != null && searchQuery.length() > 0)) {
						loadingPanel.setVisibility(View.VISIBLE);
					}

					emptyStatePanel.setVisibility(View.GONE);
					if (!clientSearchMode) {
						if (loadTask != null) {
							loadTask.cancel(true);
						}
						reloadFromServer = false;
						fullReload = false;
						loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});


					}
				}

				return false;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(final String s) {
				// A submitted query is trimmed, shown in the result panel and searched from index
				// 0 with no sort, under the current scope.
				searchQuery = s.trim();
				searchResultPanel.setVisibility(View.VISIBLE);
				searchDisplayText.setText(getText(R.string.searching_for_) + s);
				searchMenuItem.collapseActionView();

				// Search needs the server: without a network the list is emptied and a message
				// shown.
				if (!networkAvailable) {
					// can't perform server search
					adapter.clearItems();
					emptyStateText.setText(R.string.no_network_available);
					emptyStatePanel.setVisibility(View.VISIBLE);
				} else {
					sortType = -1;
					sortOrder = FileSortOrder.NONE;
					loadingPanel.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
					emptyStatePanel.setVisibility(View.GONE);
					if (loadTask != null) {
						loadTask.cancel(true);
					}

					reloadFromServer = false;
					fullReload = false;
					String pathToUse;
					// Search scope: under a request path starting with the braced name, when the
					// top original path equals that name, the scope is the first row's parent path
					// cut before its last getExtra(), so "A/B/C" with "/" gives "A/B"; with no
					// rows or no separator it is empty. Otherwise the top original path is used,
					// and outside that name the top request path.
					if (browsePaths.get(browsePaths.size() - 1).startsWith("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
						if (originalPaths.get(originalPaths.size() - 1).equalsIgnoreCase("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
							if(!items.isEmpty()){
								BackupItem firstItem = items.get(0);
								if (firstItem.getParentPath().lastIndexOf(clientModel.getExtra())!=-1 && firstItem.getParentPath().length() >= firstItem.getParentPath().lastIndexOf(clientModel.getExtra())) {
									pathToUse = firstItem.getParentPath().substring(0, firstItem.getParentPath().lastIndexOf(clientModel.getExtra()));
									Log.d(LOG_TAG, "Path to Send is - " + pathToUse);
								} else {
									pathToUse = "";
								}
							}else{
								pathToUse = "";
							}

						} else {
							pathToUse = originalPaths.get(originalPaths.size() - 1);
						}

					}else{
						pathToUse = browsePaths.get(browsePaths.size() - 1);
					}
					loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pathToUse, Integer.toString(0)});

				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});

		if (clientSearchMode && loadingPanel != null) {
			loadingPanel.setVisibility(View.GONE);
		}


		// The keyboard is hidden while results show, and opened for the empty search field in
		// client search mode.
		if (searchQuery != null && searchQuery.trim().length() > 0) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
		} else if (clientSearchMode) {
			InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			searchEditText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
			imm.showSoftInput(searchEditText, 0);

		}

		// Versions mode and a single shared file hide search and filter; live browse hides search,
		// filter and sort; normal browse shows all three.
		if (!inVersionsMode && !shareItemIsFile) {
			// Hide filter, sort and search in case of liveBrowse
			if (liveBrowse) {
				if (searchMenuItem != null) {
					searchMenuItem.setVisible(false);
				}

				if (filterMenuItem != null) {

					filterMenuItem.setVisible(false);
				}
				if (sortMenuItem != null) {
					sortMenuItem.setVisible(false);
				}
			} else {
				sortMenuItem.setVisible(true);
				searchMenuItem.setVisible(true);
				if (filterMenuItem != null) {

					filterMenuItem.setVisible(true);
				}
			}

		} else {
			searchMenuItem.setVisible(false);
			if (filterMenuItem != null) {
				filterMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Only the category is used: a category of "Images" yields "File Type:Images", and allKeys is
	 * ignored.
	 */
	public String buildFileTypeLabel(ArrayList<String> allKeys, String fileTypeCategory) {
		return "File Type" + ":" + fileTypeCategory;
	}

	/**
	 * Turns the picked facets into filterQuery, filterKeys and filterValues, then reloads the
	 * current scope from index 0 with fullReload set.
	 */
	public void applyFilters(List<MediaItem> facets) {
		filterQuery = "";
		filterKeys.removeAll(filterKeys);
		filterValues.removeAll(filterValues);

		// Filtered results start in the result-mode sort order, not the folder's.
		if (searchSortType == -1) {
			sortOrder = FileSortOrder.NONE;
		} else {
			sortOrder = FileSortOrder.values()[searchSortType];
		}
		((PasscodeLockActivity) getActivity()).getSlidingMenu().showContent();

		Iterator<MediaItem> ter = facets.iterator();
		String filterToDisplay = "";
		ArrayList<String> allKeys = new ArrayList<String>();
		while (ter.hasNext()) {
			MediaItem item = ter.next();
			// A file-type facet sets filterQuery to its label, the last such facet winning. Any
			// other facet adds its label with the first non-null of URL, description or icon name,
			// and sets filterQuery to "*" only if still empty. For a value facet followed by file
			// type "Images", filterQuery ends as "File Type:Images" with one key/value pair.
			if (item.getFiles() != null) {
				allKeys.addAll(item.getFiles());
				filterQuery = buildFileTypeLabel(allKeys, item.getCategory());
				filterToDisplay = item.getKey() + " " + filterToDisplay;

			} else {
				if (item.getUrl() != null) {
					if (filterQuery != null && filterQuery.trim().length() == 0) {
						filterQuery = "*";
					}
					filterToDisplay = filterToDisplay + " " + "[" + (item.getKey()) + "]";
					filterKeys.add(item.getLabel());
					filterValues.add(item.getUrl());
				} else if (item.getDescription() != null) {
					if (filterQuery != null && filterQuery.trim().length() == 0) {
						filterQuery = "*";
					}
					filterToDisplay = filterToDisplay + " " + "[" + (item.getKey()) + "]";
					filterKeys.add(item.getLabel());
					filterValues.add(item.getDescription());

				} else if (item.getIconName() != null) {
					if (filterQuery != null && filterQuery.trim().length() == 0) {
						filterQuery = "*";
					}
					filterToDisplay = filterToDisplay + " " + "[" + (item.getKey()) + "]";
					filterKeys.add(item.getLabel());
					filterValues.add(item.getIconName());
				}


			}

		}

		String pathToUse;
		// Same scope rules as a submitted search.
		if (browsePaths.get(browsePaths.size() - 1).startsWith("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
			if (originalPaths.get(originalPaths.size() - 1).equalsIgnoreCase("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
				if(!items.isEmpty()){
					BackupItem firstItem = items.get(0);
					if (firstItem.getParentPath().lastIndexOf(clientModel.getExtra())!=-1 && firstItem.getParentPath().length() >= firstItem.getParentPath().lastIndexOf(clientModel.getExtra())) {
						pathToUse = firstItem.getParentPath().substring(0, firstItem.getParentPath().lastIndexOf(clientModel.getExtra()));
						Log.d(LOG_TAG, "Path to Send is - " + pathToUse);
					} else {
						pathToUse = "";
					}
				}else{
					pathToUse = "";
				}

			} else {
				pathToUse = originalPaths.get(originalPaths.size() - 1);
			}

		}else {
			pathToUse	= browsePaths.get(browsePaths.size() - 1);
		}

		if(loadTask!=null) {
			loadTask.cancel(true);
		}

        reloadFromServer = false;
		fullReload = true;
        loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pathToUse, Integer.toString(0)});

	}

	/**
	 * Forgets the requested search pages before the new order is applied.
	 */
	@Override
	public void onSortSelected(FileSortOrder sortSelected, int selectedOption) {
		requestedSearchPages.clear();
        applySort(sortSelected, selectedOption);

	}
	/**
	 * Stores the choice where the mode keeps it (searchSortType, or sortType plus the saved
	 * preference), then reorders.
	 */
	private void applySort(FileSortOrder sortSelected, int selectedOption) {
		sortOrder = sortSelected;
		if ((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0)) {
			searchSortType = selectedOption;
		} else {
			AppPrefs.setSortOrder(getActivity(), loginSession, selectedOption);
			sortType = selectedOption;
		}
		// With more than one page only part of the rows is local, so the list is cleared and the
		// first page reloaded in the new order; with one page the rows are sorted in place and the
		// path cache updated, so its limit matches sortType when navigateBack checks it.
		if (pageCount > 1){
			items.clear();
			adapter.notifyDataSetChanged();
			loadingPanel.setVisibility(View.VISIBLE);
			requestedPagesByPath.clear();
			if (loadTask != null)
				loadTask.cancel(true);

			loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});


		}else{
			Collections.sort(items, new ItemComparator(sortSelected));

			// Also cache it for later use
			if (!inVersionsMode) {
				cacheItems(selectedOption, items);
			}
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * Collapsing hides the keyboard; expanding focuses the field, forces the keyboard open and
	 * resets the adapter's filter.
	 */
	private void setupSearchExpand() {
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return true; // Return true to collapse action view
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				item.getActionView().requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager)
						getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				adapter.resetFilter();
				return true;
			}
		});

	}

	/**
	 * Same upload-button rule as the row click: enabled only with logoutPending and a level below
	 * the root.
	 */
	private void updateLandingButtons() {
		if ((PasscodeLockActivity.logoutPending && browsePaths.size() > 1)) {
			LandingPageListActivity.uploadButton.setAlpha(1);
			LandingPageListActivity.uploadButton.setEnabled(true);
		} else {
			LandingPageListActivity.uploadButton.setAlpha((float) 0.2);
			LandingPageListActivity.uploadButton.setEnabled(false);
		}
	}

	/**
	 * An upload finished: the event code is passed as the client id and the label as the
	 * destination path.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void refreshBrowseAfterUpload(CodeLabel event) {
		Log.d(LOG_TAG, "Upload Event received - " + event.getLabel());
		onUploadedToFolder(event.getCode(), event.getLabel(), false);
	}

	public void onUploadedToFolder(int clientId, String destPath, boolean refreshOnly) {
		try {
			// Only live browse reloads, and only when the upload went to this client and to the
			// folder shown, compared ignoring case; any exception is logged and ignored.
			if (liveBrowse && clientId == clientModel.getItemState() && browsePaths.get(browsePaths.size() - 1).equalsIgnoreCase(destPath)) {
				refreshing = true;
				reloadList(false);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception refreshing browse list - " + e.getMessage());
		}
	}

	/**
	 * Reloads the current folder from index 0; refreshOnly true leaves refreshing as it is. Unlike
	 * most loads this one uses execute(), the serial executor.
	 */
	private void reloadList(boolean refreshOnly) {
		if (!refreshOnly)
			refreshing = true;
		emptyStatePanel.setVisibility(View.GONE);
		loadTask.cancel(true);
		requestedPagesByPath.clear();
		requestedSearchPages.clear();
		loadTask = new BrowseLoadTask(reloadFromServer, fullReload, false).execute(new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});
	}

	/**
	 * Asks before changing several favorites. On Yes each entry is added or removed only if the
	 * database state differs, so entries already in the wanted state are skipped; No changes
	 * nothing.
	 */
	private void confirmFavoriteChange(final Set<TaskInfo> newFaves, final boolean removeFlag) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Iterator iter = newFaves.iterator();
						FavoritesDatabase fDb = new FavoritesDatabase(getActivity());
						while (iter.hasNext()) {
							TaskInfo fave = (TaskInfo) iter.next();
							// We want to remove an item from the favorites database
							if (removeFlag && CVUtilMethods.existsInDatabase(getActivity(), fave.getItemCount(), fave.getTitle(), loginSession.getLabel())) {
								fDb.removeFavorite(fave);
							} else if(!removeFlag && !CVUtilMethods.existsInDatabase(getActivity(), fave.getItemCount(), fave.getTitle(), loginSession.getLabel())) {
								// We want to add to the favorites database
								fDb.addFavorite(fave);

							}
						}

						// Refresh the adapter to show an updated list
						adapter.notifyDataSetChanged();
						break;
				}
			}
		};

		View favesLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.unfavorite_items_confirm_dialog, null);
		TextView question = (TextView) favesLayout.findViewById(R.id.unfaveQuestion);
		if (removeFlag) {
			question.setText(R.string.unfavorite_multiple_files);
		} else {
			question.setText(R.string.favorite_multiple_files);
		}
		TextView unFaveItem = (TextView) favesLayout.findViewById(R.id.unfaveFileName);
		unFaveItem.setText(newFaves.size() + getString(R.string._item_s_));


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (removeFlag) {
			builder.setTitle(R.string.remove_from_favorites);
		} else {
			builder.setTitle(R.string.add_to_favorites);
		}
		builder.setView(favesLayout).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();


	}

	/**
	 * Jumps back to an earlier level: with four levels and position 1, entries 3 and 2 are
	 * removed, leaving two. Search, filter and versions mode are cleared, then the level's cached
	 * rows are shown or its first page loaded.
	 */
	public void navigateToLevel(int position) {
		// All three path stacks lose their top entries together.
		for (int c = browsePaths.size() - 1; c > position; c--) {
			String removed = browsePaths.remove(c);
			displayPaths.remove(c);
			originalPaths.remove(originalPaths.size() - 1);
			pageCacheMap.remove(removed);
		}
		refreshSpinner();
		searchResultsCache.remove(searchQuery);
		searchQuery = "";
		filterQuery = "";
		searchPosition = -1;
		filterKeys.clear();
		filterValues.clear();
		searchResultPanel.setVisibility(View.GONE);
		searchDisplayText.setText("");
		requestedSearchPages.clear();
		adapter.setShowPath(false);
		adapter.setReadOnly(false);
		if (inVersionsMode) {
			inVersionsMode = false;
			versionItems.clear();
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		}

		String currentPath = browsePaths.get(browsePaths.size() - 1);
		SelectionState pagingState = pageCacheMap.get(currentPath);
		// The target level is expected to have a pageCacheMap entry, since its total is read
		// before any null check.
		totalCount = pagingState.total;
		if (pagingState.items != null && pagingState.items.size() > 0) {
			items.clear();
			items.addAll(pagingState.items);

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			loadingPanel.setVisibility(View.GONE);
			pagingLoader.setVisibility(View.GONE);
			if (items.size() > 0) {

				emptyStatePanel.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}

		} else {
			// A cache entry without rows means the first page loads again.
			loadingPanel.setVisibility(View.VISIBLE);
			emptyStatePanel.setVisibility(View.GONE);
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			fullReload = false;
			reloadFromServer = false;
			loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});

		}

		updateFabVisibility();
        // Now see if we're at level zero, and the buttons need to be re-enabled as appropriate
        if (PasscodeLockActivity.logoutPending && browsePaths.size() > 1) {
			LandingPageListActivity.uploadButton.setAlpha(1);
			LandingPageListActivity.uploadButton.setEnabled(true);
		} else {
			LandingPageListActivity.uploadButton.setAlpha((float) 0.2);
			LandingPageListActivity.uploadButton.setEnabled(false);
		}

	}

	/**
	 * Back handling; returns false only at the root, when the fragment has no level left to go
	 * back to.
	 */
	public boolean navigateBack() {

		requestedPagesByPath.clear();
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}

		if (selectedItem != null) {
			selectedItem.setSelected(false);
		}
		this.emptyStatePanel.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		boolean backResult = false;
		// Leaving search, filter or versions returns to the same folder without popping a level,
		// showing its cached rows when present.
		if ((searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0) || inVersionsMode) {
			adapter.setShowPath(false);
			adapter.setReadOnly(false);
			if (clientSearchMode) {
				clientSearchMode = false;

			}
			backResult = true;
			String currentPath = browsePaths.get(browsePaths.size() - 1);
			SelectionState pagingState = pageCacheMap.get(currentPath);
			if (pagingState != null && pagingState.items != null && pagingState.items.size() > 0) {
				totalCount = pagingState.total;
				// The folder's sort is restored from the order its cached rows were stored with.
				sortType = pagingState.limit;
				searchSortType = -1;
				if (sortType == -1)
					sortOrder = FileSortOrder.NONE;
				 else 
					sortOrder = FileSortOrder.values()[sortType];
				
				items.clear();
				items.addAll(pagingState.items);

				itemsCache.removeAll(itemsCache);
				selectedIndex = -1;
				itemsCache.addAll(pagingState.items);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadingPanel.setVisibility(View.GONE);
				pagingLoader.setVisibility(View.GONE);
			} else {
				items.clear();
				loadingPanel.setVisibility(View.VISIBLE);
				emptyStatePanel.setVisibility(View.GONE);
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				reloadFromServer = false;
				fullReload = false;
				loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});

			}

			searchResultsCache.remove(searchQuery);
			searchQuery = "";
			filterQuery = "";
			searchPosition = -1;
			filterKeys.clear();
			filterValues.clear();
			searchResultPanel.setVisibility(View.GONE);
			searchDisplayText.setText("");
			requestedSearchPages.clear();
			if (facetsDialog != null) {
				// Initialize facets list to show default
				facetsDialog.loadDefaultFacets(sourceType);
			}
            // Now see if we're at level zero, and the buttons need to be re-enabled as appropriate
            if (PasscodeLockActivity.logoutPending && browsePaths.size() > 1) {
				LandingPageListActivity.uploadButton.setAlpha(1);
				LandingPageListActivity.uploadButton.setEnabled(true);
			} else {
				LandingPageListActivity.uploadButton.setAlpha((float) 0.2);
				LandingPageListActivity.uploadButton.setEnabled(false);
			}

			if (inVersionsMode) {
				inVersionsMode = false;
				versionItems.clear();
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			}

			getActivity().invalidateOptionsMenu();
			updateFabVisibility();

			callbacks.navigateUp();

		} else {
			callbacks.navigateUp();

			// At the root all three stacks, the root's cache entry, the query and the filters are
			// cleared, and false is returned so the back press is not consumed.
			if (browsePaths.size() == 1) {
				backResult = false;
				pageCacheMap.remove(browsePaths.get(0));
				browsePaths.removeAll(browsePaths);
				displayPaths.removeAll(displayPaths);
				originalPaths.removeAll(originalPaths);
				searchQuery = "";
				searchPosition = -1;
				itemsCache.removeAll(itemsCache);
				selectedIndex = -1;
				filterKeys.clear();
				filterValues.clear();

                // Now see if we're at level zero, and the buttons need to be re-enabled as appropriate
                if (PasscodeLockActivity.logoutPending && browsePaths.size() > 1) {
					LandingPageListActivity.uploadButton.setAlpha(1);
					LandingPageListActivity.uploadButton.setEnabled(true);
				} else {
					LandingPageListActivity.uploadButton.setAlpha((float) 0.2);
					LandingPageListActivity.uploadButton.setEnabled(false);
				}



			} else {

				backResult = true;
				items.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Otherwise one level is popped from all three stacks and its cache entry dropped:
				// ["/", "/a"] becomes ["/"], and "/" is shown from cache only if its rows were
				// stored with the current sortType.
				String removed = browsePaths.remove(browsePaths.size() - 1);
				displayPaths.remove(displayPaths.size() - 1);
				originalPaths.remove(originalPaths.size() - 1);
				pageCacheMap.remove(removed);
				refreshSpinner();
				String currentPath = browsePaths.get(browsePaths.size() - 1);

				SelectionState pagingState = pageCacheMap.get(currentPath);
				if (pagingState != null) {
					totalCount = pagingState.total;
				}
				// The parent folder is reloaded when its cached rows were sorted differently from
				// the current sortType, or when none are cached, including when the parent path has
				// no cache entry.
				if (pagingState == null || pagingState.limit != sortType || pagingState.items == null || pagingState.items.size() <= 0) {
					loadingPanel.setVisibility(View.VISIBLE);
					emptyStatePanel.setVisibility(View.GONE);
					if (!clientSearchMode) {
						if (loadTask != null) {
							loadTask.cancel(true);
						}
						reloadFromServer = false;
						fullReload = false;
						loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(0)});

					}

				} else {


					items.clear();
					items.addAll(pagingState.items);
					itemsCache.removeAll(itemsCache);
					selectedIndex = -1;
					itemsCache.addAll(pagingState.items);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					loadingPanel.setVisibility(View.GONE);
					pagingLoader.setVisibility(View.GONE);


				}
				updateFabVisibility();
                // Now see if we're at level zero, and the buttons need to be re-enabled as appropriate
                if (PasscodeLockActivity.logoutPending && browsePaths.size() > 1) {
					LandingPageListActivity.uploadButton.setAlpha(1);
					LandingPageListActivity.uploadButton.setEnabled(true);
				} else {
					LandingPageListActivity.uploadButton.setAlpha((float) 0.2);
					LandingPageListActivity.uploadButton.setEnabled(false);
				}
			}
		}

		return backResult;
	}

	/**
	 * Switches the list to the versions of one item and loads them from index 0; the empty path is
	 * enough because the versions load sends versionParentItem's name.
	 */
	public void openVersions(BackupItem item) {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		fullReload = false;
		reloadFromServer = false;
		inVersionsMode = true;
		versionParentItem = item;
		versionItems = new ArrayList<BackupItem>();
		if (versionItems != null && versionItems.size() == 0) {
			loadTask = new BrowseLoadTask(reloadFromServer, fullReload, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", Integer.toString(0)});
		} else {
			items.clear();
			items.addAll(versionItems);
			adapter.notifyDataSetChanged();
		}

	}

	// Add additional pages to the list (e.g. scrolling down and more items load)
	private void applyPageResult(ResultSet pageResult) {
		// A complete result is a first page: the list is cleared and the page and item counts
		// reset from it.
		if (pageResult.complete) {
			items.clear();
			pageCount = pageResult.pageIndex;
			totalCount = pageResult.totalCount;
		}

		if (items != null && pageResult.items != null) {
			if (!inVersionsMode) {

				// Result mode stores the rows under the query or filter text and shows the path
				// column; nothing is cached per path.
				if (searchQuery != null && (searchQuery.trim().length() != 0 || (filterQuery != null && filterQuery.trim().length() != 0))) {

					if (searchQuery != null && searchQuery.trim().length() > 0) {
						searchResultsCache.put(searchQuery, pageResult.items);
						totalCount = pageResult.totalCount;
						adapter.setShowPath(true);
						searchDisplayText.setText(numberFormat.format(totalCount) + getString(R.string._results_found_for_) + searchQuery);
					}


					if (filterQuery != null && filterQuery.trim().length() > 0) {
						searchResultsCache.put(filterQuery, pageResult.items);
						adapter.setShowPath(true);
					}
				} else {
					// Plain browsing: a complete page creates the path's cache entry, and every
					// page is appended to it. A complete first page of 100 rows with total 250
					// gives 100 cached rows; the next page adds 100 more.
					if (pageResult.complete) {
						createCacheEntry(pageResult);
					}

					appendPageToCache(pageResult);
				}
			}
			// Rows are appended in every mode, so pages accumulate until a complete result clears
			// them.
			items.addAll(pageResult.items);
		}
	}

	/**
	 * Replaces the cached rows of the current folder with the given order and records the option
	 * as the entry's limit; does nothing in result mode.
	 */
	private void cacheItems(int sortType, List<BackupItem> items) {
		if ((searchQuery == null || (searchQuery.trim().length() == 0 && (filterQuery == null || filterQuery.trim().length() == 0)))) {

			String currentPath = browsePaths.get(browsePaths.size() - 1);
			SelectionState pagingState = pageCacheMap.get(currentPath);
			pagingState.limit = sortType;
			pagingState.items.clear();
			pagingState.items.addAll(items);

		}

	}

	/**
	 * Adds a page to the current folder's entry, which createCacheEntry must have made for this
	 * path first.
	 */
	private void appendPageToCache(ResultSet pageResult) {
		String currentPath = browsePaths.get(browsePaths.size() - 1);
		SelectionState pagingState = pageCacheMap.get(currentPath);
		pagingState.limit = sortType;
		pagingState.items.addAll(pageResult.items);


	}

	/**
	 * New entry for the top path, replacing any older one, with limit set to the current sortType
	 * and total and page index taken from the result.
	 */
	private void createCacheEntry(ResultSet pageResult) {
		if (browsePaths.size() > 0) {

			String currentPath = browsePaths.get(browsePaths.size() - 1);
			SelectionState pagingState = new SelectionState();

			pagingState.limit = sortType;
			pagingState.total = pageResult.totalCount;
			totalCount = pageResult.totalCount;
			pagingState.offset = pageResult.pageIndex;
			pageCount = pageResult.pageIndex;
			pageCacheMap.put(currentPath, pagingState);

		}
	}

	/**
	 * BrowseListHandler receives this fragment as a ResultListener; this applies a result the same
	 * way showResult does, without the cancelled-load check.
	 */
	@Override
	public void onBrowseResult(ResultSet browseResult) {

		if (loadingPanel != null) {
			loadingPanel.setVisibility(View.GONE);
			pagingLoader.setVisibility(View.GONE);
			if (refreshing)
				refreshing = false;
		}
		applyPageResult(browseResult);

		// Empty state: no result, no rows, or a complete result with zero rows. A token containing
		// "unable to communicate" in any case gets its own message, unless a search is active.
		if (browseResult == null || browseResult.items == null || (browseResult != null && browseResult.items != null && browseResult.items.size() == 0 && browseResult.complete)) {
			listView.setVisibility(View.VISIBLE);
			emptyStatePanel.setVisibility(View.VISIBLE);

			if (searchQuery != null && searchQuery.trim().length() > 0) {
				emptyStateText.setText(R.string.no_data_found_);
			} else if (browseResult != null && browseResult.token != null && !CVUtilMethods.isEmptyText(browseResult.token) && browseResult.token.toLowerCase().contains("unable to communicate")) {
				emptyStateText.setText(R.string.unable_to_communicate_error);
			} else {
				emptyStateText.setText(R.string.no_data_found_);
			}
		} else {
			emptyStatePanel.setVisibility(View.GONE);
			if (items != null)
				listView.setVisibility(View.VISIBLE);
		}

		if ((selectedItem != null)) {
			selectedItem.setSelected(false);
		}

		// Facet data in the result refills the facets dialog; a search without facet data shows
		// the dialog's empty state.
		if (browseResult != null && browseResult.itemsByKey != null) {
			if (facetsDialog != null) {
				facetsDialog.populateFacets(browseResult.itemsByKey);
			}
		} else if ((searchQuery != null && searchQuery.trim().length() > 0) && facetsDialog != null) {
			facetsDialog.showEmptyState();
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (swipeRefresh.isRefreshing())
			swipeRefresh.setRefreshing(false);

		if (inVersionsMode) {
			versionItems.clear();
			versionItems.addAll(items);
			adapter.setReadOnly(true);

			searchResultPanel.setVisibility(View.VISIBLE);
			searchDisplayText.setVisibility(View.VISIBLE);
			searchDisplayText.setText(getString(R.string.versions_of) + " " + versionParentItem.getPath());
			getActivity().invalidateOptionsMenu();
		}

	}

	/**
	 * Requests the next page when the list is scrolled to its last row and more pages are
	 * reported.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// First branch: a search is active or the list is not at its bottom. Inside, a page is
		// requested only at the bottom, and only while the search's page index exceeds the number
		// of loaded 100-row pages.
		if (searchPosition != -1 || firstVisibleItem == 0 || visibleItemCount == 0 || ((firstVisibleItem + visibleItemCount) != totalItemCount)) {


			int searchPositionForPath = searchPosition;
			try {
				Set<Integer> pagesRequestedForPath = requestedSearchPages.get(browsePaths.get(browsePaths.size() - 1));
				// Check for scrolled to the bottom
				if ((firstVisibleItem + visibleItemCount) == totalItemCount &&
						firstVisibleItem != 0 && visibleItemCount != 0 && searchPositionForPath > (int) Math.ceil(totalItemCount / 100.0f) && (pagesRequestedForPath == null || !pagesRequestedForPath.contains(totalItemCount + 1)))
						{
					pagingLoader.setVisibility(View.VISIBLE);
					// more items available, for a search
					if (pagesRequestedForPath == null) {
						pagesRequestedForPath = new HashSet<Integer>();
					}

					// The start index totalItemCount + 1 marks this page as requested for the
					// path; with 200 rows loaded, start 201 is sent once.
					pagesRequestedForPath.add(totalItemCount + 1);


					requestedSearchPages.put(browsePaths.get(browsePaths.size() - 1), pagesRequestedForPath);
					String pathToUse;
					// Same scope rule as a submitted search, except that here the first row's
					// getTimestamp() value is cut at its last getExtra().
					if (browsePaths.get(browsePaths.size() - 1).startsWith("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
						if (originalPaths.get(originalPaths.size() - 1).equalsIgnoreCase("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
							if(!items.isEmpty()){
								BackupItem firstItem = items.get(0);
								if (firstItem.getTimestamp().lastIndexOf(clientModel.getExtra())!=-1 && firstItem.getTimestamp().length() >= firstItem.getTimestamp().lastIndexOf(clientModel.getExtra())) {
									pathToUse = firstItem.getTimestamp().substring(0, firstItem.getTimestamp().lastIndexOf(clientModel.getExtra()));
									Log.d(LOG_TAG, "Path to Send is - " + pathToUse);
								} else {
									pathToUse = "";
								}
							}else{
								pathToUse = "";
							}

						} else {
							pathToUse = originalPaths.get(originalPaths.size() - 1);
						}

					}else{
						pathToUse = browsePaths.get(browsePaths.size() - 1);
					}
					if (loadTask != null) {
						loadTask.cancel(true);
					}
					reloadFromServer = false;
					fullReload = false;
					loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).execute(new String[]{pathToUse, Integer.toString(totalItemCount + 1)});

				}
			} catch (Exception e) {
				pagingLoader.setVisibility(View.GONE);
			}

		} else {

			// Plain paging: with 100 rows loaded and pageCount 3, ceil(100/100) = 1 < 3 so start
			// 101 is requested; at 300 rows ceil gives 3 and nothing more is requested. A
			// pageCount of -1 sends a request regardless of the requested set.
			int lastPage = pageCount;
			Set<Integer> pagesRequestedForPath = requestedPagesByPath.get(browsePaths.get(browsePaths.size() - 1));

			if (lastPage == -1 || lastPage > (int) Math.ceil(totalItemCount / 100.0f) && (pagesRequestedForPath == null || !pagesRequestedForPath.contains(totalItemCount + 1))) {
				if (pagesRequestedForPath == null) {
					pagesRequestedForPath = new HashSet<Integer>();
				}

				pagesRequestedForPath.add(totalItemCount + 1);
				requestedPagesByPath.put(browsePaths.get(browsePaths.size() - 1), pagesRequestedForPath);
				pagingLoader.setVisibility(View.VISIBLE);

				// further items are available normally
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				reloadFromServer = false;
				fullReload = false;
				loadTask = new BrowseLoadTask(reloadFromServer, fullReload, inVersionsMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{browsePaths.get(browsePaths.size() - 1), Integer.toString(totalItemCount + 1)});

			}
		}
	}


	/**
	 * Redraws the rows once scrolling stops.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			scrollIdle = true;
			adapter.notifyDataSetChanged();
		} else {
			scrollIdle = false;
		}
	}

	/**
	 * Selects a row by position for the host; positions past the end and live browse are ignored,
	 * and the row is highlighted only when selectOnBind is set.
	 */
	public void selectItem(int position) {

		if (position <= items.size() - 1 && !liveBrowse) {
			if (selectOnBind) {
				if (selectedItem != null && selectedItem != items.get(position)) {
					selectedItem.setSelected(false);
				}

				selectedItem = items.get(position);
				selectedItem.setSelected(true);
				adapter.notifyDataSetChanged();

			}
			selectedIndex = position;
			listView.setSelection(position);
		}
	}

	/**
	 * Returns the live stack, not a copy, so changing it changes this fragment's navigation state.
	 */
	public List<String> getOriginalPaths() {
		return originalPaths;
	}

	/**
	 * Only Back is handled, returning navigateBack's result, which is false at the root.
	 */
	@Override
	public boolean handleKeyEvent(int keyCode, KeyEvent event) {
		boolean result = false;


		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				result = navigateBack();
				break;
		}
		return result;
	}

	/**
	 * The home button is consumed here with no further action; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				consumed = true;
				break;
		}

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Loads one 100-row page for a path and start index in the background, and applies it on the
	 * main thread unless cancelled. Its arguments are the path followed by the start index as a
	 * decimal string.
	 */
	public class BrowseLoadTask extends AsyncTask<String, Void, ResultSet> {
		BrowseListHandler loader;
		/**
		 * skipCache is always false; the other flags come from the constructor, and loadPage
		 * forces searchActive on and fullLoad off while search or filter text exists.
		 */
		private boolean skipCache = false, fullLoad, searchActive, isRefresh, versionsMode;

		private BrowseLoadTask(boolean isRefresh, boolean fullLoad, boolean searchActive, boolean versions) {
			this.isRefresh = isRefresh;
			this.fullLoad = fullLoad;
			this.searchActive = searchActive;
			this.versionsMode = versions;
		}

		/**
		 * The public form takes (fullLoad, searchActive, versions) and sets isRefresh false;
		 * callers pass reloadFromServer, fullReload and the mode in that order, so
		 * reloadFromServer lands in fullLoad and fullReload in searchActive.
		 */
		public BrowseLoadTask(boolean fullLoad, boolean searchActive, boolean versions) {
			this(false, fullLoad, searchActive, versions);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The panel appears for a new load unless a refresh is already showing progress; in
			// result or versions mode the upload button is evaluated again.
			if (loadingPanel != null && !refreshing) {
				loadingPanel.setVisibility(View.VISIBLE);
			}

			boolean showSearchDots = (searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0);
			if (showSearchDots || versionsMode) {
				updateFabVisibility();
			}

		}


		@Override
		protected ResultSet doInBackground(String... arg0) {
			return loadPage(arg0);
		}

		/**
		 * Runs on a background thread. Each branch creates a BrowseListHandler on the application
		 * context with this fragment, and calls browseWithCache with page size 100, the combined
		 * query and filter text, the filter lists, the share id and the permission reference.
		 */
		protected ResultSet loadPage(String... pageInfo) {
			boolean showSearchDots = (searchQuery != null && searchQuery.trim().length() > 0) || (filterQuery != null && filterQuery.trim().length() > 0);
			ResultSet results = null;
			if((searchQuery + filterQuery).trim().length()>0){
				searchActive = true;
				fullLoad = false;
			}
			String sharePermissionFile = "";
			if (shareFolderBrowse && shareModel != null) {
				sharePermissionFile = shareModel.reference;
			}
			// Versions ignore the path argument: the parent item's name is sent, unsorted, with
			// true where the other branches pass isRefresh.
			if (versionsMode) {
				// Browse mode for versions
				loader = new BrowseListHandler(BrowseItemListFragment.this.getActivity().getApplicationContext(), BrowseItemListFragment.this);
				results = loader.browseWithCache(clientModel, showSearchDots, searchQuery + filterQuery, loginSession.getLabel(), skipCache, versionParentItem.getName(), Integer.parseInt(pageInfo[1]), 100, this, true, "fileSystem", filterKeys, filterValues, fullLoad, searchActive, FileSortOrder.NONE, versionsMode, liveBrowse, totalCount, loginSession, shareFolderId, shareItemIsFile, sharePermissionFile);

			} else if (pageInfo == null || pageInfo.length == 0) {
				// Use default root path
				loader = new BrowseListHandler(BrowseItemListFragment.this.getActivity().getApplicationContext(), BrowseItemListFragment.this);
				results = loader.browseWithCache(clientModel, showSearchDots, searchQuery + filterQuery, loginSession.getLabel(), skipCache, "\\", Integer.parseInt(pageInfo[1]), 100, this,
						isRefresh, "fileSystem", filterKeys, filterValues, fullLoad, searchActive, sortOrder,
						versionsMode, liveBrowse, totalCount, loginSession, shareFolderId, shareItemIsFile, sharePermissionFile);
			} else {

				if (clientModel != null) {
					loader = new BrowseListHandler(BrowseItemListFragment.this.getActivity().getApplicationContext(), BrowseItemListFragment.this);
					results = loader.browseWithCache(clientModel, showSearchDots, searchQuery + filterQuery, loginSession.getLabel(), skipCache, pageInfo[0], Integer.parseInt(pageInfo[1]), 100, this,
							isRefresh, "fileSystem", filterKeys, filterValues, fullLoad, searchActive, sortOrder, versionsMode, liveBrowse, totalCount, loginSession, shareFolderId, shareItemIsFile, sharePermissionFile);
					// For searches the result's page index is kept as searchPosition, which
					// onScroll compares with the loaded page count.
					if (showSearchDots) {
						searchPosition = results.pageIndex;
					}
				}
			}

			return results;
		}

		@Override
		protected void onPostExecute(ResultSet browseResult) {
			showResult(browseResult);
		}

		protected void showResult(ResultSet browseResult) {
			// A cancelled load's result is dropped, so an older load can't overwrite the rows of a
			// newer one.
			if (isCancelled()) {
				// Ignore results of a cancelled request
			} else {
				if (loadingPanel != null) {
					loadingPanel.setVisibility(View.GONE);
					pagingLoader.setVisibility(View.GONE);
					if (refreshing)
						refreshing = false;
				}
				applyPageResult(browseResult);

				if (browseResult == null || browseResult.items == null || (browseResult != null && browseResult.items != null && browseResult.items.size() == 0 && browseResult.complete)) {
					listView.setVisibility(View.VISIBLE);
					emptyStatePanel.setVisibility(View.VISIBLE);

					if (searchQuery != null && searchQuery.trim().length() > 0) {
						emptyStateText.setText(R.string.no_data_found_);
					} else if (browseResult != null && browseResult.token != null && !CVUtilMethods.isEmptyText(browseResult.token) && browseResult.token.toLowerCase().contains("unable to communicate")) {
						emptyStateText.setText(R.string.unable_to_communicate_error);
					} else {
						emptyStateText.setText(R.string.no_data_found_);
					}
				} else {
					emptyStatePanel.setVisibility(View.GONE);
					if (items != null)
						listView.setVisibility(View.VISIBLE);
				}

				if ((selectedItem != null)) {
					selectedItem.setSelected(false);
				}

				if (browseResult != null && browseResult.itemsByKey != null) {
					if (facetsDialog != null) {
						facetsDialog.populateFacets(browseResult.itemsByKey);
					}
				} else if ((searchQuery != null && searchQuery.trim().length() > 0) && facetsDialog != null) {
					facetsDialog.showEmptyState();
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				if (swipeRefresh.isRefreshing())
					swipeRefresh.setRefreshing(false);

				if (versionsMode) {
					versionItems.clear();
					versionItems.addAll(items);
					adapter.setReadOnly(true);

					searchResultPanel.setVisibility(View.VISIBLE);
					searchDisplayText.setVisibility(View.VISIBLE);
					searchDisplayText.setText(getString(R.string.versions_of) + " " + versionParentItem.getPath());
					getActivity().invalidateOptionsMenu();
				}
			}

		}

		/**
		 * A cancelled load still stops the swipe spinner.
		 */
		@Override
		protected void onCancelled() {
			if (swipeRefresh.isRefreshing())
				swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Turns picked content URIs into local paths in the background behind a progress dialog, then
	 * queues one upload per path and starts the upload service.
	 */
	private class UploadFilesTask extends AsyncTask<Void, Void, List<String>> {
		ProgressDialog progressDialog;
		Activity activity;
		List<Uri> uris;

		public UploadFilesTask(Activity activity, List<Uri> uris) {
			this.activity = activity;
			this.uris = uris;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog =
					ProgressDialog.show(activity,
							getString(R.string.preparing_files_to_upload),
							"");
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			return copyFiles(params);
		}

		protected List<String> copyFiles(Void... params) {
			return FileUtils.resolveUriPaths(activity, uris);
		}

		@Override
		protected void onPostExecute(List<String> paths) {
			onFilesCopied(paths);
		}

		/**
		 * Runs on the main thread after copying; each path is queued for the top original path or,
		 * for a single shared file, for that file's folder.
		 */
		protected void onFilesCopied(List<String> paths) {
			super.onPostExecute(paths);
			progressDialog.cancel();
			UploadDatabaseHandler upDb = new UploadDatabaseHandler(activity);
			String uploadPath = originalPaths.get(originalPaths.size() - 1);
			int parentId = 0;
			for (String item : paths) {
				Log.d(LOG_TAG, " file copied to - " + item);

					// Same folder rule as the floating-button upload: the shared name is cut at
					// its last "/", or at its last "\" when there is no "/".
					if (shareItemIsFile) {
						BackupItem shareItemObj = items.get(0);
						String shareItemPath = shareItemObj.getName();
						uploadPath = shareItemObj.getName().contains("/") ? shareItemPath.substring(0, shareItemPath.lastIndexOf("/")) : shareItemPath.substring(0, shareItemPath.lastIndexOf("\\"));
					}

				// Share uploads carry the share's version as parent id; otherwise it stays 0.
				if (shareModel != null) {
					parentId = shareModel.version;
				}
				UploadTask uploadTask = CVUtilMethods.createUploadTaskFromItem(loginSession, clientModel, item, uploadPath, false, parentId, "");
				UploadTask existingUpload = upDb.getUploadModelByPathAndUploadPath(loginSession.getLabel(), uploadTask.getProgress(),
						uploadTask.getFileName(), uploadTask.getErrorMessage(), loginSession.getCategory());
				// A looked-up record whose getProgress() is 0 counts as absent and the new upload
				// is inserted; otherwise the upload is reset to error code 0 and READY_TO_UPLOAD
				// and updated.
				if (existingUpload.getProgress() == 0) {
					upDb.insertUpload(uploadTask);
				} else {
					uploadTask.setErrorCode(0);
					uploadTask.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
					upDb.updateUpload(uploadTask);

				}
				// The service is started once per path; from Oreo on a foreground start is used.
				Intent i = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
				i.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
				if(NotificationHelper.isOreoOrLater()){
					getAppContext().startForegroundService(i);
				}else{
					getAppContext().startService(i);
				}
			}
		}
	}
}
