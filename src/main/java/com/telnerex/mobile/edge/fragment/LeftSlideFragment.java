/*
 * Builds the sectioned sliding menu and keeps it in step with the client list. populateSections
 * seeds two sections with one hidden placeholder row each, plus fixed shared, file and account
 * sections. LoadClientsTask then fetches client records on a worker thread and hands them to
 * showClients, which replaces the placeholders with device and drive rows. Two insertion-ordered
 * maps keyed by section title are the shared state. The adapter and both click handlers turn a
 * section index into a key by copying sectionCounts' key order, so every key there must also exist
 * in sectionItems with a count equal to its list size. Taps either run an item's click action or
 * hand fragments to the host activity's switchContent.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.ui.BaseListAdapter;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.FlagSet;
import com.telnerex.mobile.edge.CVSettingsActivity;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowsePagerFragment;
import com.telnerex.mobile.edge.activity.ClientDetailFragment;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.MediaFragmentActivity;
import com.telnerex.mobile.edge.event.EdgeDriveConfiguredEvent;
import com.telnerex.mobile.edge.event.UploadFolderSelectionEvent;
import com.telnerex.mobile.edge.model.ActionItem;
import com.telnerex.mobile.preferences.TipUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the listener and the options object handed to ClientListLoader; loadClients
 * passes this fragment in both roles.
 */
public class LeftSlideFragment extends com.telnerex.mobile.base.activity.SlidingMenuFragment implements com.telnerex.mobile.base.browse.ClientListLoader.ClientListListener, com.telnerex.mobile.base.browse.ClientListOptions {

    private static Logger LOG = LoggerFactory.getLogger(LeftSlideFragment.class);
    /**
     * Static, so the highlighted position is shared by every instance and outlives a recreated
     * fragment. Both start at 0, so the first row of the first section is highlighted until a row
     * is tapped.
     */
    private static int selectedGroup;
    private static int selectedChild;
    /**
     * Package-private with no initializer; it is filled by the injection call in onCreate and must
     * be set before register runs.
     */
    EventBus eventBus;
    private PinnedHeaderListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ViewOptions userSession;
    /**
     * The row last tapped; its selected flag is cleared when another row is chosen.
     */
    private ActionItem selectedItem;
    /**
     * Overwritten for each client in showClients and buildClientItems; its value only matters
     * right after it is assigned.
     */
    private FlagSet quota;
    /**
     * Key order here is the on-screen section order. Putting an existing key keeps its slot, but a
     * key that was removed and put again moves to the end. For example, if a load finds no
     * devices, the devices section is removed, and a later load with devices re-adds it after the
     * account section.
     */
    private LinkedHashMap<String, Integer> sectionCounts =  new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ActionItem>> sectionItems = new LinkedHashMap<>();
    /**
     * Created with the fragment, before any view exists; it reads the two maps directly, so a
     * redraw reflects their current contents.
     */
    private LeftSlideFragment.SlideMenuAdapter adapter = new SlideMenuAdapter();
    /**
     * Read from the arguments in onCreateView; picks the dark or light layouts for the fragment,
     * its rows and its headers.
     */
    private boolean darkTheme = false;

    public LeftSlideFragment() {
        // Sets the inherited menuAutoOpen field for every instance, including ones the framework
        // recreates.
        this.menuAutoOpen = false;
    }

    /**
     * Stores the theme flag in the arguments bundle rather than a field, so it is restored when
     * the framework recreates the fragment.
     */
    public static LeftSlideFragment newInstance(boolean isDark) {

        LeftSlideFragment leftSlideFragment = new LeftSlideFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_DARK", isDark);
        leftSlideFragment.setArguments(args);
        return leftSlideFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
        setHasOptionsMenu(true);
        userSession = CurrentUserCache.getCurrentUser();
        eventBus.register(this);
    }

    @Subscribe
    public void onUploadFolderSelectionEvent(UploadFolderSelectionEvent event) {
        // The adapter is never null because it is created with the field. The redraw is skipped
        // only when no sections exist.
        if (adapter != null) {
            if (sectionItems.size() > 0)
                adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEdgeDriveConfiguredEvent(EdgeDriveConfiguredEvent event) {
        // Reload the client list so the newly configured drive shows up
        new LeftSlideFragment.LoadClientsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * The lifecycle overrides below only call super, except onResume and onDestroy.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onResume() {
        super.onResume();
        // Redraws on return so highlight, dimming and icons reflect any static state that changed
        // while paused, such as logoutPending.
        adapter.notifyDataSetChanged();
    }

    public void onStart() {
        super.onStart();
    }

    public void onDestroy() {
        // Pairs with the register call in onCreate, so no events reach a destroyed fragment.
        eventBus.unregister(this);
        super.onDestroy();
    }

    public void onDetach() {
        super.onDetach();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are null when the public constructor is used directly, leaving darkTheme at
        // false.
        if(getArguments() != null)
            darkTheme = getArguments().getBoolean("IS_DARK", false);

        View fragmentView;


        if(darkTheme) {
            fragmentView = inflater.inflate(R.layout.left_slide_fragment_dark, container, false);
            if(Customization.getColor(R.layout.left_slide_fragment_dark) != null) {
                // A custom color, if one is set, overrides the dark layout's background.
                fragmentView.setBackgroundColor(Customization.getColor(R.layout.left_slide_fragment_dark));
            }
            if(!Customization.drawableCache.isEmpty()) {
                ImageView logo = (ImageView)fragmentView.findViewById(R.id.logo_view);
                // Uses the first element of drawableCache in its iteration order as the logo.
                logo.setImageDrawable(Customization.drawableCache.toArray(new Drawable[0])[0]);
            }

        } else {
            fragmentView = inflater.inflate(R.layout.left_slide_fragment, container, false);

            // The light branch assumes the host is LandingPageListActivity; the cast throws with
            // any other host. The value 8 is View.GONE.
            LandingPageListActivity activity = (LandingPageListActivity) getActivity();
            LinearLayout logingLayout = activity.getLoginLayout();
            logingLayout.setVisibility(8);
        }

        listView = (PinnedHeaderListView) fragmentView.findViewById(R.id.leftSlideListView);
        // Seeds the maps before the adapter is attached, so the first layout already has sections
        // and placeholder rows.
        populateSections();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

            public void onSectionClick(BaseListAdapter adapter, View view, int section, long idInSection, int childIdInSection) {
            }

            // The section index becomes a key through the insertion order of sectionCounts. With
            // the keys my_devices, my_drive, shared_header, my_files and account, section 4 with
            // child 0 is the settings row. If my_devices has been removed, every later index
            // shifts down by one.
            public void onItemClick(BaseListAdapter adapter, View v, int section, int childIdInSection, long id, int identifier) {

                Fragment activityFragment;
                Fragment summaryFragment;

                Set sectionMap = sectionCounts.keySet();
                ArrayList<String> sections = new ArrayList<>();
                sections.addAll(sectionMap);

                if (selectedItem != null)
                    selectedItem.setSelected(false);

                ActionItem actionItem = sectionItems.get(sections.get(section)).get(childIdInSection);
                selectedItem = actionItem;

                selectedItem.setSelected(true);
                // Only this tap path updates the static highlight position that getItemView
                // compares against.
                selectedGroup = section;
                selectedChild = childIdInSection;

                // Items marked enabled, or with no fragment class, run their own click action;
                // settings and the media row take this path. Every other item swaps in fragments.
                if (actionItem.getEnabled() || actionItem.getFragmentClass() == null) {
                    actionItem.getClickAction().run();
                } else {

                    // Fragments are cached by the item's subtitle for the main pane and by its
                    // summary for the detail pane. A cached fragment is reused, and a new one is
                    // built from the item's arguments only on a miss.
                    activityFragment = (Fragment) LandingPageListActivity.fragmentCache.get(actionItem.getSubtitle());

                    if (activityFragment == null)
                        activityFragment = (Fragment) Fragment.instantiate(getActivity(), actionItem.getFragmentClass().getName(), actionItem.getArguments());

                    summaryFragment = (Fragment) LandingPageListActivity.fragmentCache.get(actionItem.getSummary());
                    // Only non-pinned client rows get an activity class, so other items pass a
                    // null detail fragment unless one is cached under their summary.
                    if (summaryFragment == null && actionItem.getActivityClass() != null)
                        summaryFragment = (Fragment) Fragment.instantiate(getActivity(), actionItem.getActivityClass().getName(), actionItem.getExtras());

                    // Passes false for the toggle, unlike the detail-icon listener in the adapter,
                    // which passes true.
                    switchContent((com.telnerex.mobile.base.activity.SlidingMenuFragment) activityFragment, (com.telnerex.mobile.base.activity.SlidingMenuFragment) summaryFragment, false);

                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(R.color.accentColor,R.color.accentColor,R.color.accentColor,R.color.accentColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                 // The spinner is switched off again in LoadClientsTask.onClientsLoaded once the
                 // reload finishes.
                 refreshLayout.setRefreshing(true);
                // Passes true so the loader is told this is a requested refresh rather than the
                // first load.
                new LeftSlideFragment.LoadClientsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
            }

        });

        adapter.notifyDataSetChanged();

        return fragmentView;
    }

    /**
     * Sections are added in this order: my_devices and my_drive, each with one hidden placeholder
     * row, then shared_header with 2 rows, my_files with 2 rows or 3 when uploads are enabled, and
     * account with 1 row. While logoutPending is set, only the two placeholder sections are
     * created. Putting the same keys again replaces the lists but keeps the section order.
     */
    public void populateSections() {


            ArrayList<ActionItem> edgeList = new ArrayList<ActionItem>();
            ArrayList<ActionItem> edgeDriveList = new ArrayList<ActionItem>();
            ArrayList<ActionItem> myFilesList = new ArrayList<ActionItem>();
            ArrayList<ActionItem> settingsList = new ArrayList<ActionItem>();


            ActionItem item = new ActionItem(getActivity());
            // Hidden rows are drawn as a loading indicator in getItemView until showClients clears
            // these lists.
            item.setHidden(true);

            edgeList.add(item);
            sectionItems.put(getAppContext().getString(R.string.my_devices), edgeList);
            sectionCounts.put(getAppContext().getString(R.string.my_devices), edgeList.size());

            ActionItem edgeDrive = new ActionItem(getActivity());
            edgeDrive.setHidden(true);
            edgeDriveList.add(edgeDrive);


            sectionItems.put(getAppContext().getString(R.string.my_drive), edgeDriveList);
            sectionCounts.put(getAppContext().getString(R.string.my_drive), edgeDriveList.size());

            if(!PasscodeLockActivity.logoutPending) {
                ArrayList<ActionItem> sharedFiles = new ArrayList<ActionItem>();
                ActionItem sharedWithMe = new ActionItem(getActivity());
                sharedWithMe.setTitle(getAppContext().getString(R.string.shared_with_me));
                sharedWithMe.setVisible(true);
                // Position holds the dark icon that the light theme shows tinted, and offset holds
                // the white icon the dark theme shows; every row follows this pattern.
                sharedWithMe.setPosition(R.drawable.ic_shared_with_me_black);
                sharedWithMe.setOffset(R.drawable.ic_shared_with_me_white);
                sharedWithMe.setSubtitle(getAppContext().getString(R.string.shared_with_me));
                // Locked rows are the only enabled ones while logoutPending is set, so these
                // unlocked rows are drawn dimmed if that flag turns true later.
                sharedWithMe.setLocked(false);

                Bundle sharedListBundle = new Bundle();
                // Both shared rows can open the same fragment class, and this flag tells it which
                // list to show.
                sharedListBundle.putBoolean("shared_by_me", false);
                sharedWithMe.setArguments(sharedListBundle);

                sharedWithMe.setFragmentClass(com.telnerex.mobile.edge.fragment.ShareListFragment.class);
                sharedFiles.add(sharedWithMe);

                ActionItem sharedByMe = new ActionItem(getActivity());
                sharedByMe.setTitle(getAppContext().getString(R.string.shared_by_me));
                sharedByMe.setVisible(true);
                sharedByMe.setPosition(R.drawable.ic_shared_by_me_black);
                sharedByMe.setOffset(R.drawable.ic_shared_by_me_white);
                sharedByMe.setSubtitle(getAppContext().getString(R.string.shared_by_me));
                sharedByMe.setLocked(false);

                Bundle bundle = new Bundle();
                bundle.putBoolean("shared_by_me", true);
                sharedByMe.setArguments(bundle);

                // When getCsVersion returns 10, shared-by-me uses ShareListFragment with the flag
                // set to true; any other value uses SharedByMeFragment.
                if(TipUtils.getCsVersion(getActivity()) == 10) {
                    sharedByMe.setFragmentClass(com.telnerex.mobile.edge.fragment.ShareListFragment.class);
                } else {
                     sharedByMe.setFragmentClass(com.telnerex.mobile.edge.fragment.SharedByMeFragment.class);
                }
                sharedFiles.add(sharedByMe);
                sectionItems.put(getAppContext().getString(R.string.shared_header), sharedFiles);
                sectionCounts.put(getAppContext().getString(R.string.shared_header), sharedFiles.size());

                ArrayList<ActionItem> folderActions = new ArrayList<ActionItem>();
                ActionItem downloads = new ActionItem(getActivity());
                downloads.setTitle(getAppContext().getString(R.string.downloads));
                downloads.setVisible(true);
                downloads.setPosition(R.drawable.ic_main_downloads_dark);
                downloads.setOffset(R.drawable.ic_main_downloads_white);
                downloads.setSubtitle(getAppContext().getString(R.string.downloads));
                downloads.setLocked(false);
                downloads.setExpanded(false);
                downloads.setFragmentClass(DownloadsFragment.class);
                folderActions.add(downloads);

                ActionItem favorites = new ActionItem(getActivity());
                favorites.setTitle(getAppContext().getString(R.string.favorites));
                favorites.setVisible(true);
                favorites.setPosition(R.drawable.ic_main_favorites_dark);
                favorites.setOffset(R.drawable.ic_main_favorites_white);
                favorites.setSubtitle(getAppContext().getString(R.string.favorites));
                favorites.setExpanded(false);
                favorites.setLocked(false);
                favorites.setFragmentClass(FavoritesFragment.class);
                folderActions.add(favorites);

                if (AppConstants.UPLOADS_ENABLED) {
                    ActionItem uploadItem = new ActionItem(getActivity());
                    uploadItem.setTitle(getAppContext().getString(R.string.uploads));
                    uploadItem.setVisible(true);
                    uploadItem.setPosition(R.drawable.ic_upload_dark);
                    uploadItem.setOffset(R.drawable.ic_upload_white);
                    uploadItem.setSubtitle(getAppContext().getString(R.string.uploads));
                    uploadItem.setExpanded(false);
                    uploadItem.setFragmentClass(UploadFragment.class);
                    folderActions.add(uploadItem);
                }

                sectionItems.put(getAppContext().getString(R.string.my_files), folderActions);
                sectionCounts.put(getAppContext().getString(R.string.my_files), folderActions.size());


                ActionItem settings = new ActionItem(getActivity());
                settings.setTitle(getAppContext().getString(R.string.settings));
                settings.setVisible(true);
                settings.setPosition(R.drawable.ic_settings_dark);
                settings.setOffset(R.drawable.ic_settings_white);
                // Enabled makes onItemClick run the click action below instead of switching
                // fragments.
                settings.setEnabled(true);
                settings.setLocked(false);
                settings.setSubtitle(getAppContext().getString(R.string.settings));

                // Opens the settings screen and closes the sliding menu; the cast assumes the host
                // is a PasscodeLockActivity.
                settings.setClickAction(new ActionItem.ClickAction() {
                    public void run() {
                        Intent intent = new Intent(getActivity(), CVSettingsActivity.class);
                        startActivity(intent);
                        ((PasscodeLockActivity) getActivity()).getSlidingMenu().showContent();

                    }
                });

                settingsList.add(settings);

                sectionItems.put(getAppContext().getString(R.string.account), settingsList);
                sectionCounts.put(getAppContext().getString(R.string.account), settingsList.size());

            }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires LandingPageListActivity as host. It hides the toolbar's navigation
        // spinner (8 is View.GONE) before the first load is started with refresh false.
        LandingPageListActivity activity = (LandingPageListActivity) getActivity();
        View fragmentView = activity.getToolbar();
        Spinner spinner = (Spinner) fragmentView.findViewById(R.id.spinner_nav);
        spinner.setVisibility(8);
        // Load the client list on a background thread
        new LeftSlideFragment.LoadClientsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * Returns at once when getAppContext gives null. First it empties the two placeholder lists
     * and zeroes their counts, then builds fresh lists from the clients. For example, with one
     * pinned client and two others and logoutPending false, my_drive gets 1 drive row plus 2 or 3
     * secondary rows, and my_devices gets 2 rows.
     */
    public void showClients(List<BackupItem2> clients) {
        if (getAppContext() == null)
            return;

        if (sectionItems.get(getAppContext().getString(R.string.my_devices)) != null) {
            // Clearing leaves the keys in place so the sections keep their position when the new
            // lists are put below. The redraw that follows shows them empty in the meantime.
            sectionItems.get(getAppContext().getString(R.string.my_devices)).clear();
            sectionCounts.put(getAppContext().getString(R.string.my_devices), 0);
        }

        if (sectionItems.get(getAppContext().getString(R.string.my_drive)) != null) {
            sectionItems.get(getAppContext().getString(R.string.my_drive)).clear();
            sectionCounts.put(getAppContext().getString(R.string.my_drive), 0);
        }

        adapter.notifyDataSetChanged();
        ArrayList<ActionItem> edgeList = new ArrayList<ActionItem>();
        ArrayList<ActionItem> edgeDriveList = new ArrayList<ActionItem>();

        if (clients != null && clients.size() > 0) {
            Iterator client = clients.iterator();

            // Read once per call and copied into every row's bundles.
            boolean isTwoPaneView = LandingPageListActivity.twoPane;

            while (true) {
                while (client.hasNext()) {
                    BackupItem2 backupItem = (BackupItem2) client.next();
                    ActionItem actionItem = new ActionItem(getAppContext());
                    actionItem.setTitle(backupItem.getName());
                    actionItem.setSubtitle(backupItem.getName());
                    // The name is the main-pane cache key and name plus "_detail" is the
                    // detail-pane key. A client named Laptop uses Laptop and Laptop_detail.
                    actionItem.setSummary(backupItem.getName() + "_detail");
                    actionItem.setVisible(true);

                    if (backupItem.isPinned()) { // Associate fragment with click if this edge drive we are dealing with
                        // BrowseFragment is used unless getCount() is -1 or a detail exists whose
                        // count is 0; those cases use ConfigureDriveFragment. For example, a count
                        // of 5 with no detail browses, and a count of -1 configures.
                        if(backupItem.getCount() != -1 && (backupItem.getDetail() == null || backupItem.getDetail().getCount() != 0))
                            actionItem.setFragmentClass(BrowseFragment.class);
                        else
                            actionItem.setFragmentClass(ConfigureDriveFragment.class);

                        actionItem.setExpanded(false);
                        actionItem.setPosition(R.drawable.ic_client_drive);
                        actionItem.setOffset(R.drawable.ic_client_drive_white);
                    } else {

                        // Expanded rows show the detail icon in getItemView, and its tap opens
                        // both panes.
                        actionItem.setExpanded(true);
                        actionItem.setFragmentClass(BrowsePagerFragment.class);

                        // The icon pair is chosen from the client's flags: known codes take the
                        // first pair, special codes the second, and anything else the third.
                        if (CVUtilMethods.isKnownStatusCode(backupItem.getFlags())) {
                            actionItem.setPosition(R.drawable.ic_client_win);
                            actionItem.setOffset(R.drawable.ic_client_win_white);
                        } else if (CVUtilMethods.isSpecialStatusCode(backupItem.getFlags())) {
                            actionItem.setPosition(R.drawable.ic_client_apple);
                            actionItem.setOffset(R.drawable.ic_client_apple_white);
                        } else {
                            actionItem.setPosition(R.drawable.ic_client_linux);
                            actionItem.setOffset(R.drawable.ic_client_linux_white);
                        }
                    }

                    actionItem.setTag(backupItem);
                    Bundle browsePagerArgs = new Bundle();
                    // The drive's secondary rows use the same argument keys, so the browse
                    // fragments read them the same way.
                    browsePagerArgs.putParcelable("INIT_CLIENT_MODEL", backupItem);
                    browsePagerArgs.putBoolean("is_two_pane", isTwoPaneView);
                    browsePagerArgs.putBoolean("is_edge_drive", backupItem.isPinned());
                    actionItem.setArguments(browsePagerArgs);

                    // Only non-pinned clients get a detail-pane class and extras; a pinned drive
                    // opens just the main pane.
                    if (!backupItem.isPinned()) {
                        actionItem.setActivityClass(ClientDetailFragment.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("client_model", backupItem);
                        bundle.putBoolean("split_view", isTwoPaneView);
                        actionItem.setExtras(bundle);
                    }

                    this.quota = new FlagSet(backupItem.getRemaining());
                    // Locking is derived from bit 5 of getRemaining. It only affects display while
                    // logoutPending is set, because isItemEnabled then returns it.
                    actionItem.setLocked(this.quota.isBit5Set());
                    if(backupItem.isPinned()) {
                        edgeDriveList.add(actionItem);
                        // The recent, trash and media rows follow their drive row in the same
                        // section, and are left out while logoutPending is set.
                        if(!PasscodeLockActivity.logoutPending) {
                            // Build secondary items directly below EdgeDrive
                            List<ActionItem> secondaryItems = this.buildClientItems(backupItem);
                            edgeDriveList.addAll(secondaryItems);
                        }

                    } else {
                        // While logoutPending is set, only clients whose flag is set are listed
                        if (PasscodeLockActivity.logoutPending) {
                            FlagSet clientQuota = new FlagSet(backupItem.getRemaining());
                            if (clientQuota.isBit5Set()) {
                                edgeList.add(actionItem);
                            }
                        } else {
                            edgeList.add(actionItem);
                        }
                    }
                }

                // A non-empty list is put back under its key. If the key was removed by an earlier
                // load, the section now appears at the end. An empty list removes the key from
                // both maps so the header disappears and the adapter's key-to-list lookup stays
                // consistent.
                if (edgeList.size() > 0) {
                    sectionItems.put(getAppContext().getString(R.string.my_devices), edgeList);
                    sectionCounts.put(getAppContext().getString(R.string.my_devices), edgeList.size());
                } else {
                    sectionItems.remove(getString(R.string.my_devices));
                    sectionCounts.remove(getString(R.string.my_devices));
                }

                if (edgeDriveList.size() > 0) {
                    sectionItems.put(getAppContext().getString(R.string.my_drive), edgeDriveList);
                    sectionCounts.put(getAppContext().getString(R.string.my_drive), edgeDriveList.size());
                } else {
                    sectionItems.remove(getString(R.string.my_drive));
                    sectionCounts.remove(getString(R.string.my_drive));
                }

                // The auto-upload prompt is only considered when the client list was non-empty.
                showAutoUploadIntro();

                break;
            }
        } else {
            // Both lists are always empty on this branch, so both client sections are removed and
            // a notice is shown.
            if (edgeList.size() == 0) {
                sectionItems.remove(getString(R.string.my_devices));
                sectionCounts.remove(getString(R.string.my_devices));
            }

            if (edgeDriveList.size() == 0) {
                sectionItems.remove(getString(R.string.my_drive));
                sectionCounts.remove(getString(R.string.my_drive));
            }

            Toast.makeText(getAppContext(), R.string.no_computers_backed_up, Toast.LENGTH_LONG).show();
        }

        // Redraws with the final section layout after all map changes.
        adapter.notifyDataSetChanged();
    }

    private void showAutoUploadIntro() {
        // Reads the stored login rather than the cached userSession field; with no login, nothing
        // is shown.
        EdgeDatabaseHelper edgeDb = new EdgeDatabaseHelper(getActivity());
        ViewOptions userSession = edgeDb.getUserLogin();
        if (userSession == null)
            return;
        // The preference file is per user, named from the login's label and category, so each user
        // sees the prompt once.
        final SharedPreferences settings = getActivity().getSharedPreferences("edge_preferences" + userSession.getLabel() + userSession.getCategory(), Context.MODE_PRIVATE);
        boolean showedAutoIntroDlg = settings.getBoolean("auto_upload_intro_dialog_shown", false);

        // Requires an active login and a LandingPageListActivity host, since the dialog is shown
        // on that activity's fragment manager.
        if (!showedAutoIntroDlg && getActivity() != null && getActivity() instanceof LandingPageListActivity && userSession != null && userSession.isActive()) {
            // Posting runs the dialog after the current call returns; showClients is reached from
            // onPostExecute on the main thread, so the Handler uses the main looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    DialogFragment df = new AutoUploadPromptFragment();
                    // Request code 1 ties the dialog's result to onActivityResult below.
                    df.setTargetFragment(LeftSlideFragment.this, 1);
                    df.show(LeftSlideFragment.this.getActivity().getSupportFragmentManager(), "Auto Upload Intro");
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("auto_upload_intro_dialog_shown", true);
                    // The shown flag is written only when the dialog is actually shown; commit
                    // writes it synchronously.
                    editor.commit();
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the prompt's request code 1 with result code 0 starts the folder picker.
        if (requestCode == 1 && resultCode == 0) {
            startFolderPicker();
        }
    }

    public void startFolderPicker() {
        // Setting this static flag first changes later behavior: populateSections skips the fixed
        // sections, showClients filters devices by bit 5 and omits drive secondary rows, and the
        // adapter dims unlocked rows.
        PasscodeLockActivity.logoutPending = true;
        Intent jump = new Intent(getActivity(), LandingPageListActivity.class);
        jump.putExtra("choose_auto_upload_folder", true);
        startActivity(jump);
    }

    // Helper to derive client secondary items for browsing
    private List<ActionItem> buildClientItems(final BackupItem2 client) {
        // Builds the rows shown under a pinned drive: recent documents, trash, and the media row
        // when auto-upload media is enabled. The subtitle and summary of the first two are fixed
        // strings with no client name in them, so their fragment cache keys are the same for any
        // drive.
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        ActionItem recentDocsItem = new ActionItem(getAppContext());
        recentDocsItem.setTitle(getString(R.string.recent_files));
        recentDocsItem.setSubtitle("Recent Documents");
        recentDocsItem.setSummary("Recent Documents_detail");
        recentDocsItem.setExpanded(false);
        recentDocsItem.setVisible(true);
        recentDocsItem.setFragmentClass(FileBrowseFragment.class);
        recentDocsItem.setPosition(R.drawable.ic_recent_dark);
        recentDocsItem.setOffset(R.drawable.ic_recent_white);
        // The client is attached as the tag and in the arguments, so the opened fragment browses
        // this drive.
        recentDocsItem.setTag(client);
        Bundle recentItemBundle = new Bundle();
        recentItemBundle.putParcelable("INIT_CLIENT_MODEL", client);
        recentItemBundle.putBoolean("is_two_pane", LandingPageListActivity.twoPane);
        recentItemBundle.putBoolean("is_edge_drive", client.isPinned());
        recentDocsItem.setArguments(recentItemBundle);

        quota = new FlagSet(client.getRemaining());
        recentDocsItem.setLocked(false);
        items.add(recentDocsItem);

        ActionItem trashItem = new ActionItem(getAppContext());
        trashItem.setTitle(getString(R.string.trash));
        trashItem.setSubtitle("Trash");
        trashItem.setSummary("Trash_detail");
        trashItem.setExpanded(false);
        trashItem.setVisible(true);
        trashItem.setFragmentClass(TrashFragment.class);
        trashItem.setPosition(R.drawable.ic_main_trash_dark);
        trashItem.setOffset(R.drawable.ic_main_trash_white);
        trashItem.setTag(client);

        Bundle trashItemBundle = new Bundle();
        trashItemBundle.putParcelable("INIT_CLIENT_MODEL", client);
        // Trash reuses the browse arguments plus a starting path.
        trashItemBundle.putString("INIT_BROWSE_PATH", "Trash");
        trashItemBundle.putBoolean("is_two_pane", LandingPageListActivity.twoPane);
        trashItemBundle.putBoolean("is_edge_drive", client.isPinned());
        trashItem.setArguments(trashItemBundle);

        quota = new FlagSet(client.getRemaining());
        trashItem.setLocked(false);
        items.add(trashItem);

        if (AppConstants.AUTO_UPLOAD_MEDIA_ENABLED) {
            ActionItem mediaItem = new ActionItem(getActivity());
            mediaItem.setTitle(getString(R.string.pref_auto_upload_photos_videos));
            mediaItem.setVisible(true);
            mediaItem.setPosition(R.drawable.ic_media);
            mediaItem.setOffset(R.drawable.ic_media_white);
            // Enabled makes a tap run the click action, which launches the media screen for this
            // client, instead of switching fragments.
            mediaItem.setEnabled(true);
            mediaItem.setLocked(false);
            mediaItem.setSubtitle(getAppContext().getString(R.string.pref_auto_upload_photos_videos));

            mediaItem.setClickAction(new ActionItem.ClickAction() {
                public void run() {
                    // Open the media screen for this client
                    MediaFragmentActivity.launch(getActivity(), client);
                }
            });

            items.add(mediaItem);
        }

        return items;
    }

    private void switchContent(com.telnerex.mobile.base.activity.SlidingMenuFragment leftMenuFragment, com.telnerex.mobile.base.activity.SlidingMenuFragment detailFragment, boolean toggle) {

        // Does nothing when detached or hosted elsewhere, so a tap then changes only the
        // highlight.
        if (this.getActivity() != null && this.getActivity() instanceof LandingPageListActivity)
            ((LandingPageListActivity) this.getActivity()).switchContent(leftMenuFragment, detailFragment, toggle);
    }

    /**
     * Listener callback from ClientListLoader; it rebuilds the menu the same way the task does.
     */
    public void onClientsLoaded(List<BackupItem2> clients) {
        showClients(clients);
    }

    /**
     * doInBackground calls loadClients on a pool thread, and onPostExecute calls onClientsLoaded
     * on the main thread, which rebuilds the menu and stops the refresh spinner. The no-argument
     * constructor is used for the first load and true is used for swipe and drive-configured
     * reloads.
     */
    public class LoadClientsTask extends AsyncTask<Void, Void, List<BackupItem2>> {

        private boolean refreshRequested;

        public LoadClientsTask() {
            this(false);
        }

        public LoadClientsTask(boolean refreshRequested) {
            this.refreshRequested = refreshRequested;
        }

        protected List<BackupItem2> loadClients(Void ... params) {
            LOG.debug(" Loading clients ");

            // Passes the enclosing fragment as both the listener and the options argument.
            ClientListLoader loader = new ClientListLoader(getActivity().getApplicationContext(), LeftSlideFragment.this, LeftSlideFragment.this);
            // closedByBroadcast is passed once and then reset, so it only affects the next load.
            List<BackupItem2> clients = loader.getClientList(userSession, PasscodeLockActivity.closedByBroadcast, refreshRequested);

            if (PasscodeLockActivity.closedByBroadcast)
                PasscodeLockActivity.closedByBroadcast = false;

            return clients;
        }

        protected void onClientsLoaded(List<BackupItem2> clients) {
            showClients(clients);

            // Stops the spinner set during a swipe; for loads not started by a swipe it is already
            // off.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        protected List<BackupItem2> doInBackground(Void ... params) {
            return loadClients(params);
        }

        protected void onPostExecute(List<BackupItem2> clients) {
            onClientsLoaded(clients);
        }

        /**
         * A cancelled task leaves the menu as it was.
         */
        protected void onCancelled() {
        }
    }

    /**
     * All counts and rows come from the two outer maps, with the section index mapped to a key by
     * the key order of sectionCounts.
     */
    public class SlideMenuAdapter extends BaseListAdapter {

        public SlideMenuAdapter() {
        }

        public int getSectionCount() {
            return sectionCounts.size();
        }

        /**
         * Copies the counts in key order and indexes them. With counts 1, 1, 2, 3 and 1, section 3
         * returns 3.
         */
        public int getCountForSection(int section) {
            Collection values = sectionCounts.values();
            ArrayList<Integer> list = new ArrayList<Integer>();
            list.addAll(values);
            return (list.get(section)).intValue();
        }

        public boolean isItemEnabled(int section, int childIdInSection) {
            // Outside logoutPending every row is enabled. While it is set, a row is enabled only
            // if it is locked: fixed rows are set unlocked, and client rows are locked when bit 5
            // of getRemaining is set.
            if (PasscodeLockActivity.logoutPending) {
                Set sectionMap = sectionCounts.keySet();
                ArrayList<String> sections = new ArrayList<String>();
                sections.addAll(sectionMap);

                try {
                    ActionItem actionItem = sectionItems.get(sections.get(section)).get(childIdInSection);
                    return actionItem.getLocked();

                } catch (ArrayIndexOutOfBoundsException ex) { }
            }
            return true;
        }

        /**
         * Rows are located through the maps, not through these item lookups.
         */
        public Object getItem(int section, int childIdInSection) {
            return null;
        }

        public long getItemId(int section, int childIdInSection) {
            return 0L;
        }

        /**
         * Rebuilds the row state on every bind, including reused views. Custom dark colors are
         * applied only when a view is first inflated. Hidden placeholder rows show only the
         * loading panel and skip everything else, but dimming below still applies to every row.
         */
        public View getItemView(int section, final int childIdInSection, View convertView, ViewGroup parent) {
            Set sectionMap = sectionCounts.keySet();
            ArrayList<String> sections = new ArrayList<String>();
            sections.addAll(sectionMap);

            final int finalSection = section;
            final int finalChildId = childIdInSection;
            final ActionItem actionItem = sectionItems.get(sections.get(section)).get(childIdInSection);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(darkTheme) {
                    convertView = inflater.inflate(R.layout.left_slide_fragment_child_dark, parent, false);
                    if(Customization.getColor(R.layout.toolbar) != null) {
                        View contentLoadingView = convertView.findViewById(R.id.contentLoading);
                        if( contentLoadingView != null)
                            contentLoadingView.setBackgroundColor(Customization.getColor(R.layout.toolbar));
                        View childPanelView = convertView.findViewById(R.id.leftChildPanel);
                        if( childPanelView != null)
                            childPanelView.setBackgroundColor(Customization.getColor(R.layout.toolbar));
                    }

                }else {
                    convertView = inflater.inflate(R.layout.left_slide_fragment_child, parent, false);
                }
            }

            RelativeLayout progressBar = (RelativeLayout) convertView.findViewById(R.id.contentLoading);
            RelativeLayout relativeLayout;

            if (actionItem.getHidden()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                relativeLayout = (RelativeLayout)convertView.findViewById(R.id.leftChildPanel);
                relativeLayout.setBackgroundColor(Color.WHITE);
                // Compares against the static position set by onItemClick. The light theme stays
                // white either way, and the dark theme uses 0x33000000, a translucent black, for
                // the selected row.
                if (selectedChild == childIdInSection && selectedGroup == finalSection) {
                    actionItem.setSelected(true);
                    if(darkTheme) {
                        relativeLayout.setBackgroundColor(0x33000000);
                    }

                } else {
                    actionItem.setSelected(false);
                    if(darkTheme) {
                        //set default color
                        relativeLayout.setBackgroundColor(getResources().getColor(R.color.toolbarColor));
                        if (Customization.getColor(R.layout.toolbar) != null) {
                            relativeLayout.setBackgroundColor(Customization.getColor(R.layout.toolbar));
                        }

                    }
                }

                TextView tvChild = (TextView) convertView.findViewById(R.id.tvChild);
                tvChild.setText(actionItem.getTitle().toString());
                // The subtitle tag matches the fragment cache key used when the row is tapped.
                tvChild.setTag(actionItem.getSubtitle());

                if (actionItem.getVisible()) {
                    ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                    if(darkTheme) {
                        ivIcon.setImageResource(actionItem.getOffset());
                    } else {
                        ivIcon.setImageResource(actionItem.getPosition());
                        //default color
                        DrawableCompat.setTint(ivIcon.getDrawable(), getResources().getColor(R.color.colorPrimary));
                        if(Customization.getColor(R.layout.toolbar) != null) {
                            DrawableCompat.setTint(ivIcon.getDrawable(), Customization.getColor(R.layout.toolbar));
                        }
                    }
                    ivIcon.setVisibility(View.VISIBLE);
                } else {
                    ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                    ivIcon.setVisibility(View.INVISIBLE);
                }

                ImageView ivClient = (ImageView) convertView.findViewById(R.id.leftSliderDetails);
                // Keeping this icon unfocusable lets a tap elsewhere on the row still reach the
                // list's item click listener.
                ivClient.setFocusable(false);
                ivClient.setFocusableInTouchMode(false);
                relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rightPanel);

                if (!actionItem.getExpanded()) {
                    ivClient.setVisibility(View.GONE);
                } else {
                    ivClient.setVisibility(View.VISIBLE);
                    // Tapping the right panel of an expanded row opens both the main and detail
                    // fragments with toggle true. The listener is set again on each bind,
                    // replacing the earlier one.
                    relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Set sectionMap = sectionCounts.keySet();
                            ArrayList<String> sections = new ArrayList<String>();
                            sections.addAll(sectionMap);
                            if (selectedItem != null) {

                                selectedItem.setSelected(false);

                            }

                            ActionItem actionItem = sectionItems.get(sections.get(finalSection)).get(finalChildId);
                            selectedItem = actionItem;

                            selectedItem.setSelected(true);

                            Fragment activityFragment = null;
                            Fragment summaryFragment = null;

                            activityFragment = (Fragment) LandingPageListActivity.fragmentCache.get(actionItem.getSubtitle());

                            if (activityFragment == null)
                                activityFragment = (Fragment) Fragment.instantiate(getActivity(), actionItem.getFragmentClass().getName(), actionItem.getArguments());

                            summaryFragment = (Fragment) LandingPageListActivity.fragmentCache.get(actionItem.getSummary());

                            // The detail fragment is built from the activity class and extras,
                            // which showClients sets for expanded client rows.
                            if (summaryFragment == null)
                                summaryFragment = (Fragment) Fragment.instantiate(getActivity(), actionItem.getActivityClass().getName(), actionItem.getExtras());

                            switchContent((com.telnerex.mobile.base.activity.SlidingMenuFragment) activityFragment, (com.telnerex.mobile.base.activity.SlidingMenuFragment) summaryFragment, true);

                        }

                    });
                }

                View divider = convertView.findViewById(R.id.divider);
                // The divider is hidden on the last row of a section; with 3 rows, only child 2
                // hides it.
                if (childIdInSection == sectionItems.get(sections.get(finalSection)).size() - 1) {
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            if (!isItemEnabled(section, childIdInSection)) {
                // Disabled rows are drawn at 20% opacity but still receive taps.
                convertView.setAlpha(0.2F);
            } else {
                convertView.setAlpha(1.0F);
            }

            return convertView;
        }

        /**
         * Headers are inflated without a parent, and custom dark colors are applied only at first
         * inflation. The text is the section key itself, which is the localized string used when
         * the section was put.
         */
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

            LinearLayout headerView;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(darkTheme) {
                    headerView =  (LinearLayout) vi.inflate(R.layout.left_slide_header_item_dark, null);
                    if(Customization.getColor(R.layout.left_slide_header_item_dark) != null){
                        ((TextView)headerView.findViewById(R.id.favoritesHeader)).setTextColor(Customization.getColor(R.layout.left_slide_header_item_dark));
                    }
                    if(Customization.getColor(R.layout.toolbar) != null){
                        headerView.setBackgroundColor(Customization.getColor(R.layout.toolbar));
                    }
                } else {
                    headerView = (LinearLayout) vi.inflate(R.layout.header_item, null);
                }

            } else {
                headerView = (LinearLayout) convertView;
            }

            Set sectionMap = sectionCounts.keySet();
            ArrayList<String> sections = new ArrayList<String>();
            sections.addAll(sectionMap);

            TextView favoritesHeader = (TextView) headerView.findViewById(R.id.favoritesHeader);
            favoritesHeader.setText(sections.get(section));

            return headerView;
        }
    }
}
