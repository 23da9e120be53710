/*
 * Lists the shares the signed-in account has made, as a map of keys to share-change lists that a
 * pinned-header adapter renders. LoadSharesTask does the loading on the thread pool: on each
 * resume, on each ShareChangedEvent while registered, after a successful unshare, and on
 * swipe-to-refresh. A swipe refresh first asks ShareFolderService to list share folders before the
 * database is read. Row actions come back through the adapter's listener interfaces to edit, open
 * or unshare a share; an unshare is confirmed by a dialog and runs in UnshareTask. The host
 * activity must implement ShareActionListener and is cast to LandingPageListActivity.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import com.telnerex.mobile.base.sharing.ShareChange;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.ui.PinnedHeaderListView;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.adapter.SharedByMeAdapter;
import com.telnerex.mobile.edge.event.ShareChangedEvent;
import com.telnerex.mobile.edge.util.DialogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SharedByMeFragment extends SlidingMenuFragment implements SharedByMeAdapter.ShareMenuListener, SharedByMeAdapter.ShareOpenListener {

    /**
     * Set by member injection when onCreate calls the application component's inject; onResume and
     * onPause use it, so it must be set by then.
     */
    EventBus eventBus;

    /**
     * Session captured once in onCreate and reused by both background tasks for loading and
     * unsharing.
     */
    private ViewOptions account;
    private PinnedHeaderListView sharedListView;
    private SharedByMeAdapter adapter;
    /**
     * Empty map handed to the adapter in onCreateView; later loads pass their own maps to
     * adapter.setShares instead of changing this field.
     */
    private Map<String, List<ShareChange>> shares = new HashMap<>();
    /**
     * Starts as a no-op listener so onAction can be called before attach or after detach without a
     * null check; onAttach swaps in the activity and onDetach restores a no-op.
     */
    private ShareNewUsersFragment.ShareActionListener callbacks = new ShareNewUsersFragment.ShareActionListener() {
        @Override
        public void onAction(String action) {
        }
    };
    private RelativeLayout progressLayout;
    private RelativeLayout emptyLayout;
    private TextView emptyHeaderText;
    private TextView emptySuggestionText;
    private ShareDatabaseHelper shareLoader;
    private SwipeRefreshLayout swipeContainer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TelnerexEdgeApplication application = (TelnerexEdgeApplication) getActivity().getApplication();
        application.getAppComponent().inject(this);

        account = LoginHandler.getCurrentSession(this.getActivity());
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Fails fast when the host cannot receive share actions, since a successful unshare
        // reports through callbacks.
        if (!(act instanceof ShareNewUsersFragment.ShareActionListener))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        callbacks = (ShareNewUsersFragment.ShareActionListener) act;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = new ShareNewUsersFragment.ShareActionListener() {
            @Override
            public void onAction(String action) {
            }
        };
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_items_list_view, container, false);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.rv_swipe_container);
        sharedListView = (PinnedHeaderListView)view.findViewById(R.id.sharedByMeListView);
        progressLayout = (RelativeLayout) view.findViewById(R.id.itemsListLoadProgress);
        progressLayout.setVisibility(View.GONE);
        emptyLayout = (RelativeLayout)view.findViewById(R.id.noItemsRL);
        emptyHeaderText = (TextView)view.findViewById(R.id.noItemsHeaderText);
        emptySuggestionText = (TextView) view.findViewById(R.id.noItemsSuggestionText);
        if(Customization.getColor(R.layout.toolbar)!=null) {
            ImageView iv = (ImageView)emptyLayout.findViewById(R.id.itemTypeIcon);
            Drawable d = iv.getDrawable();
            DrawableCompat.setTint(d, Customization.getColor(R.layout.toolbar));
        }

        // The fragment is passed as both the menu listener and the open listener, so row actions
        // arrive at onShareMenuItem and openShare.
        adapter = new SharedByMeAdapter(this.getActivity(), shares, this, this);
        sharedListView.setAdapter(adapter);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs with refreshing true so the task keeps the full-screen progress hidden and
                // relies on the swipe indicator, which showShares or onCancelled turns off.
                swipeContainer.setRefreshing(true);
                new SharedByMeFragment.LoadSharesTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        return view;
    }

    /**
     * Sticky subscription: when onResume registers, EventBus at once delivers the last posted
     * ShareChangedEvent, and each later event on the main thread triggers a plain reload from the
     * database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void refreshShareData(ShareChangedEvent event) {
        new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.shared_by_me);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((LandingPageListActivity) getActivity()).getFab().setVisibility(View.GONE);
        // The fab and the toolbar's navigation spinner are both hidden while this list is shown;
        // these casts require the host to be a LandingPageListActivity.
        Spinner sp = (Spinner) ((LandingPageListActivity) getActivity()).getToolbar().findViewById(R.id.spinner_nav);
        sp.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events reach the fragment only while it is
        // resumed; the load below runs on every resume even without an event.
        eventBus.register(this);
        new SharedByMeFragment.LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    @Override
    public void onShareMenuItem(ShareChange share, MenuItem item) {
        // Picks the request to edit: for a changed share the previous request, or the current one
        // when previous is null; for an unchanged share the previous request. confirmUnshare and
        // openShare use the same rule.
        switch (item.getItemId()) {
            case R.id.edit:
                ((LandingPageListActivity)getActivity()).editShare(share.changed ? (share.previous == null ? share.current : share.previous) : share.previous);
                break;
            case R.id.unshare:
                confirmUnshare(share);
                break;
        }
    }

    private void confirmUnshare(final ShareChange share)
    {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only the positive button starts the unshare; the negative case does
                        // nothing beyond the dialog closing.
                        new UnshareTask(share).execute();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        ShareRequest request = share.changed? (share.previous == null? share.current : share.previous) : share.previous;
        // The confirmation names the share by the chosen request's label.
        DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.confirm_unshare_dialog_title), getString(R.string.confirm_unshare_question), request.label, ok).show();
    }


    @Override
    public void openShare(final ShareChange share) {
        ShareRequest isrToShow = share.changed?(share.previous == null? share.current : share.previous ):share.previous;
        ((LandingPageListActivity)getActivity()).openShareFolder(isrToShow, null, true);

    }

    class LoadSharesTask extends AsyncTask<Void, Void, Map<String, List<ShareChange>>>{
        /**
         * False for the no-argument constructor; only the swipe handler passes true.
         */
        private boolean refreshing = false;

        public LoadSharesTask() {
            super();
        }

        public LoadSharesTask(boolean refresh) {
            super();
            refreshing = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A swipe refresh already shows its own spinner, so the centered progress overlay
            // appears only for plain loads; the empty view is hidden in both cases until results
            // arrive.
            if (!refreshing)
                progressLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        @Override
        protected Map<String, List<ShareChange>> doInBackground(Void... params) {
            // The return value of this service call is ignored; the displayed data always comes
            // from the database read below.
            if(refreshing)
                new ShareFolderService(getActivity(), account).listShareFolders(null, true);
            shareLoader = new ShareDatabaseHelper(getActivity());
            return shareLoader.getAllShareModelLists(account);
        }

        @Override
        protected void onPostExecute(Map<String,List<ShareChange>> shareChanges) {
            showShares(shareChanges);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
        }

        /**
         * Called from onPostExecute. Clears both indicators, then shows the empty message when the
         * map has no entries, or otherwise passes the map to the adapter and shows the list.
         */
        protected void showShares(Map<String, List<ShareChange>> shareChanges)
        {
            super.onPostExecute(shareChanges);
            if (swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
            progressLayout.setVisibility(View.GONE);

            // An empty map means no groups at all; the list view is hidden so only the message and
            // icon remain.
            if(shareChanges.size() == 0)
            {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyHeaderText.setText(getString(R.string.no_items_shared_by_you));
                emptySuggestionText.setText(getString(R.string.items_shared_by_you_will_appear_here));
                sharedListView.setVisibility(View.GONE);
            }
            else
            {
                emptyLayout.setVisibility(View.GONE);
                sharedListView.setVisibility(View.VISIBLE);
                adapter.setShares(shareChanges);
            }
        }
    }

    private class UnshareTask extends AsyncTask<Void, Void, PathCrumb>
    {
        ShareChange share;

        private UnshareTask(ShareChange share) {
            this.share = share;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay stays up for the whole unshare; showUnshareResult hides it.
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected PathCrumb doInBackground(Void... params) {
            return unshareInBackground(params);
        }

        @Override
        protected void onPostExecute(PathCrumb result) {
            showUnshareResult(result);
        }

        protected PathCrumb unshareInBackground(Void... params)
        {
            return new ShareFolderService(getActivity(), account).unshareFolder(share);
        }

        protected void showUnshareResult(PathCrumb result)
        {
            super.onPostExecute(result);

            progressLayout.setVisibility(View.GONE);

            // An index of 0 counts as success, and a toast, the "unshare" action sent to the
            // activity and a reload follow; any other index only shows the failure toast.
            if(result.getIndex() == 0)
            {
                Toast.makeText(getAppContext(), getString(R.string.unshare_operation_successful), Toast.LENGTH_SHORT).show();
                callbacks.onAction("unshare");

                new LoadSharesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                Toast.makeText(getAppContext(), getString(R.string.unshare_operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
