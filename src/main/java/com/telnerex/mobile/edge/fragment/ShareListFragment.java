/*
 * Lists shares either shared by the user or shared with the user, chosen by the shared_by_me
 * argument, and lets the user open, edit, unshare, leave or discuss each one. LoadSharesTask can
 * first ask ShareFolderService to refresh from the server, then reads rows from
 * ShareDatabaseHelper into ShareListAdapter or shows an empty-state message. Loads start on each
 * onResume, on swipe-to-refresh with a server refresh, and on each ShareChangedEvent while
 * registered with the injected EventBus between onResume and onPause. Unshare and leave go through
 * a confirmation dialog and a task that removes the adapter row on success. The host activity must
 * be a LandingPageListActivity implementing ShareActionListener.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.adapter.ShareListAdapter;
import com.telnerex.mobile.edge.event.ShareChangedEvent;
import com.telnerex.mobile.edge.recycler.ListDividerDecoration;
import com.telnerex.mobile.edge.util.DialogHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareListFragment extends SlidingMenuFragment implements ShareListAdapter.ShareItemClickListener, ShareListAdapter.ShareItemMenuListener {
    /**
     * This argument is read with getArguments() in onCreate, so the fragment needs an arguments
     * bundle.
     */
    private static final String ARG_SHARED_BY_ME = "shared_by_me";

    private ShareListAdapter shareAdapter;
    private RecyclerView recyclerView;

    private boolean sharedByMe = false;

    private RelativeLayout loadingProgress;

    private RelativeLayout emptyView;
    private TextView emptyHeaderText;
    private TextView emptySuggestionText;

    private ViewOptions session;
    private ShareDatabaseHelper shareService;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * The field is package-private so ShareListFragment_MembersInjector can assign it. It is
     * filled in onCreate, before onResume first registers with it.
     */
    EventBus eventBus;

    /**
     * This empty listener is active until onAttach replaces it with the activity. onDetach then
     * sets it to null, which is why UnshareTask checks for null before calling it.
     */
    private ShareNewUsersFragment.ShareActionListener callbacks = new ShareNewUsersFragment.ShareActionListener() {
        @Override
        public void onAction(String action) {
        }
    };

    public ShareListFragment() {}

    /**
     * The order matters: eventBus is injected through the application component first, then the
     * list kind is read, then the login session is captured for every later task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication)getActivity().getApplication()).getAppComponent().inject(this);
        sharedByMe = getArguments().getBoolean(ARG_SHARED_BY_ME);
        session = LoginHandler.getCurrentSession(getActivity());
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment is attached only to activities that implement ShareActionListener; any
        // other host fails with IllegalStateException.
        if (!(activity instanceof ShareNewUsersFragment.ShareActionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (ShareNewUsersFragment.ShareActionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_share_items, container, false);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.rv_swipe_container);
        recyclerView = (RecyclerView)v.findViewById(R.id.rvItems);
        loadingProgress = (RelativeLayout)v.findViewById(R.id.itemsListLoadProgress);
        // The list-wide spinner starts hidden; LoadSharesTask shows it for non-swipe loads.
        loadingProgress.setVisibility(View.GONE);
        emptyView = (RelativeLayout) v.findViewById(R.id.noItemsRL);

        // The empty-state icon is tinted only when Customization defines a colour for the toolbar
        // layout; otherwise it keeps its drawable's own colours.
        if (Customization.getColor(R.layout.toolbar) != null) {
            Drawable emptyIcon = ((ImageView)emptyView.findViewById(R.id.itemTypeIcon)).getDrawable();
            DrawableCompat.setTint(emptyIcon, Customization.getColor(R.layout.toolbar));
        }
        emptyHeaderText = (TextView) v.findViewById(R.id.noItemsHeaderText);
        emptySuggestionText = (TextView) v.findViewById(R.id.noItemsSuggestionText);

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        // RecyclerView
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Divider
        ListDividerDecoration dividerItemDecoration = new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // set some properties of recyclerView
        recyclerView.setHasFixedSize(true);
        // Create data adapter
        shareAdapter = new ShareListAdapter(getActivity(), sharedByMe, this, this);
        // set adapter to recyclerView
        recyclerView.setAdapter(shareAdapter);

        // A swipe runs a forced refresh, and its onPreExecute leaves loadingProgress hidden so the
        // swipe indicator is the only progress shown. THREAD_POOL_EXECUTOR lets loads run
        // concurrently rather than queue on AsyncTask's serial executor.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                new LoadSharesTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        // These casts require the host to be an AppCompatActivity with a support action bar and,
        // below, a LandingPageListActivity. The title follows the list kind, and the FAB and
        // toolbar spinner are hidden while this list is shown.
        if (sharedByMe) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.shared_by_me);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.shared_with_me);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LandingPageListActivity)getActivity()).getFab().setVisibility(View.GONE);
        Spinner headerNav = (Spinner)((LandingPageListActivity)getActivity()).getToolbar().findViewById(R.id.spinner_nav);
        headerNav.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription is sticky, so on each register the last posted ShareChangedEvent is
        // delivered again, even if it was posted while paused.
        eventBus.register(this);
        // When a sticky event is pending, register delivers it synchronously on this main thread,
        // so that resume starts two loads.
        new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register in onResume, because EventBus throws when the same
        // subscriber registers twice.
        eventBus.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * MAIN delivery runs this on the UI thread, where the task's onPreExecute touches views. The
     * event's contents are ignored and any change simply triggers a full reload from the database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void refreshShareData(ShareChangedEvent result) {
        new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This only sets the texts; the caller handles visibility.
     */
    private void showEmptyMessage() {
        if (sharedByMe) {
            emptyHeaderText.setText(getString(R.string.no_items_shared_by_you));
            emptySuggestionText.setText(getString(R.string.items_shared_by_you_will_appear_here));
        } else {
            emptyHeaderText.setText(getString(R.string.no_items_shared_with_you));
            emptySuggestionText.setText(getString(R.string.items_shared_with_you_will_appear_here));
        }
    }

    /**
     * The position is captured when the menu is opened and used after the task finishes to remove
     * that row without reloading.
     */
    private void confirmUnshare(final ShareRequest share, final int position) {
        DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Unlike the loads, this uses execute, which runs on AsyncTask's serial
                        // executor.
                        new UnshareTask(position, share).execute();
                        break;
                    default:
                        break;
                }
            }
        };
        DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.confirm_unshare_dialog_title), getString(R.string.confirm_unshare_question),
                share.label, deleteDialogClickListener).show();
    }

    /**
     * Edit, unshare, leave and discussion are handled here; other menu ids do nothing. Edit and
     * discussion are delegated to the host activity.
     */
    @Override
    public void onItemMenuClick(int position, ShareRequest share, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                ((LandingPageListActivity)getActivity()).editShare(share);
                break;
            case R.id.unshare:
                confirmUnshare(share, position);
                break;
            case R.id.leaveShare:
                confirmLeaveShare(share, position);
                break;
            case R.id.getDiscussion:
                ((LandingPageListActivity)getActivity()).openDiscussion(share, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, ShareRequest share) {
        ((LandingPageListActivity)getActivity()).openShare(share, null, sharedByMe);
    }

    private void confirmLeaveShare(final ShareRequest share, final int position) {
        DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        new LeaveShareTask(position, share).execute();
                        break;
                    default:
                        break;
                }
            }
        };
        DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.confirm_leave_share_dialog_title), getString(R.string.confirm_leave_share_question),
                share.label, deleteDialogClickListener).show();
    }

    /**
     * Async task for loading the share list, optionally refreshing it first
     */
    class LoadSharesTask extends AsyncTask<Void, Void, List<ShareRequest>> {

        /**
         * This flag is true only for the swipe-to-refresh path.
         */
        private boolean forceRefresh = false;
        // Taken while the task is built on the UI thread, as the fragment may be detached before
        // doInBackground runs.
        private final Context context = getAppContext();

        public LoadSharesTask() {
            this.forceRefresh = false;
        }

        /**
         * Constructor with force refresh flag
         * @param refresh whether the share list is refreshed before loading
         */
        public LoadSharesTask(boolean refresh) {
            this.forceRefresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!forceRefresh) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<ShareRequest> doInBackground(Void... voids) {
            // The value returned by listShareFolders is not used; the list shown always comes from
            // ShareDatabaseHelper below.
            if (forceRefresh) {
                ShareFolderService service = new ShareFolderService(context, session);
                service.listShareFolders(null, true);
            }
            // The shareService field is replaced on every load.
            shareService = new ShareDatabaseHelper(context);
            return shareService.getShareModels(sharedByMe, session);
        }

        @Override
        protected void onPostExecute(List<ShareRequest> shareRequests) {
            super.onPostExecute(shareRequests);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            loadingProgress.setVisibility(View.GONE);
            // An empty result hides the list but leaves the adapter's previous items in place; a
            // non-empty one replaces the adapter's items.
            if (shareRequests.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                showEmptyMessage();
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                shareAdapter.setItems(shareRequests);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled load only clears the swipe indicator.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    class LeaveShareTask extends AsyncTask<Void, Void, PathCrumb> {

        int position;
        ShareRequest share;

        private LeaveShareTask(int position, ShareRequest share) {
            this.position = position;
            this.share = share;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected PathCrumb doInBackground(Void... voids) {
            // This is the same call as UnshareTask with the action string "LEAVE".
            ShareFolderService service = new ShareFolderService(getAppContext(), session);
            return service.deleteOrLeaveShareFolder(share, "LEAVE"); //the action for this is 'LEAVE'
        }

        @Override
        protected void onPostExecute(PathCrumb result) {
            super.onPostExecute(result);
            loadingProgress.setVisibility(View.GONE);
            // An index of 0 means success and removes the row at the captured position. Success
            // shows no toast, while failure shows one and keeps the row.
            if (result.getIndex() == 0) {
                shareAdapter.removeItem(position);
            } else {
                Toast.makeText(getAppContext(), getString(R.string.leave_operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This is started from confirmUnshare after the positive button and follows the same flow as
     * LeaveShareTask with the action "UNSHARE".
     */
    private class UnshareTask extends AsyncTask<Void, Void, PathCrumb> {

        int position;
        ShareRequest share;

        private UnshareTask(int position, ShareRequest share) {
            this.position = position;
            this.share = share;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected PathCrumb doInBackground(Void... voids) {
            ShareFolderService service = new ShareFolderService(getActivity(), session);
            return service.deleteOrLeaveShareFolder(share, "UNSHARE"); //the action for this is 'UNSHARE'
        }

        @Override
        protected void onPostExecute(PathCrumb result) {
            super.onPostExecute(result);
            loadingProgress.setVisibility(View.GONE);
            // On success the user sees a toast, the activity is told "unshare" if still attached,
            // and then the row is removed.
            if (result.getIndex() == 0) {
                Toast.makeText(getAppContext(), getAppContext().getString(R.string.unshare_operation_successful), Toast.LENGTH_SHORT).show();
                if (callbacks != null) {
                    callbacks.onAction("unshare");
                }
                shareAdapter.removeItem(position);
            } else {
                Toast.makeText(getAppContext(), getString(R.string.unshare_operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
