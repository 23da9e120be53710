/*
 * Shows one client's backup times and sizes, a map marker at its last known location, Browse and
 * Search buttons that hand the client to the host activity, and a panel for choosing the client's
 * user profile. onAttach requires the host to implement ClientActionListener. onCreate reads the
 * client and the split-view flag, and onCreateView fills the views and requests the map
 * asynchronously. The fragment forwards onCreate, onResume, onPause, onDestroy and onLowMemory to
 * the map view. Fetching profiles runs on a HandlerThread and then posts back to the main looper
 * to update the selected-user text; the profile dialog reports back through onActivityResult with
 * request code 777.
 */
package com.telnerex.mobile.edge.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.Setting;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.fileoptions.UserProfileDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Client detail screen
 */
public class ClientDetailFragment extends SlidingMenuFragment implements OnMapReadyCallback {

    /**
     * Contract the host activity must implement. browseOld is false for the Browse button and true
     * for the Search button.
     */
    public interface ClientActionListener {
        void onClientAction(BackupItem2 client, boolean browseOld);
    }

    private static final String LOG_TAG = ClientDetailFragment.class.getSimpleName();
    /**
     * Listener that ignores calls. It is the callback's starting value until onAttach replaces it
     * with the activity.
     */
    private static ClientActionListener NO_OP_CALLBACK = new ClientActionListener() {
        @Override
        public void onClientAction(BackupItem2 client, boolean browseOld) {

        }


    };

    private View rootView;
    private GoogleMap googleMap;
    private RelativeLayout mapContainer;

    private MapView mapView;
    private Bundle savedMapState;
    private BackupItem2 client;
    private ScrollView scrollView;
    private LinearLayout locationDetails;
    private ClientActionListener callback = NO_OP_CALLBACK;
    private boolean splitView = false;


    /*Look for selected Client user*/
    Setting selectedUser;
    ProfileStore profileStore;
    private TextView currentUserText;
    private Button changeUserButton;

    /**
     * Set in onCreate from the service pack check; decides whether the profile panel is shown.
     */
    private boolean userSelectionEnabled;

    private RelativeLayout loadIndicator;
    /**
     * Thread that fetches profiles. Each load quits and replaces it, and it is also quit in
     * onDestroy and onDetach.
     */
    HandlerThread workerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // client is set only when "client_model" is present. onCreateView and onActivityCreated
        // call its methods without a null check, so the arguments must carry it.
        if (getArguments().containsKey("client_model")) {
            this.client = (BackupItem2) getArguments().get("client_model");
        }

        // Kept so onCreateView can pass it to mapView.onCreate when the map view exists.
        this.savedMapState = savedInstanceState;


        splitView = getArguments().getBoolean("split_view", false);

        // Only the full-screen layout adds menu items; in split view this fragment adds no options
        // menu.
        if (!splitView) {
            setHasOptionsMenu(true);
        }

        profileStore = new ProfileStore(getActivity());
        userSelectionEnabled = AppPrefs.isServicePackSevenOrLater(getActivity());

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // A host that does not implement the listener fails fast here with IllegalStateException.
        if (activity instanceof ClientActionListener) {
            callback = (ClientActionListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_main, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(false);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The search item is hidden again on each prepare, so invalidating the menu later does not
        // bring it back.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_clientlistitem_detail, container, false);


        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview1);
        locationDetails = (LinearLayout) rootView.findViewById(R.id.locationDetails);
        mapContainer = (RelativeLayout) rootView.findViewById(R.id.lastlocationMap);

        mapView = (MapView) rootView.findViewById(R.id.map);
        // The map view gets the saved state, and getMapAsync later calls onMapReady, which places
        // the marker.
        mapView.onCreate(savedMapState);
        mapView.getMapAsync(this);
        makeSurfacesTransparent(mapContainer);

        loadIndicator = (RelativeLayout) rootView.findViewById(R.id.loadIndicatorInit);
        loadIndicator.setVisibility(View.GONE);

        // The map section is hidden when either coordinate string is null or blank. This is the
        // inverse of the test showClientOnMap uses before placing a marker.
        if (client.getModifiedText() == null || client.getModifiedText().trim().length() <= 0 || client.getCreatedText() == null || client.getCreatedText().trim().length() <= 0) {
            locationDetails.setVisibility(View.GONE); //Hide the Map view when the client has no location details
        }

        TextView lastBackupTimeValue = (TextView) rootView.findViewById(R.id.lastBackupTimeValue);
        // A time of 0 shows the "never" string; any other value is formatted as a date and time.
        if (client.getDeleteTime() == 0) {
            lastBackupTimeValue.setText(R.string.never);
        } else {
            lastBackupTimeValue.setText(DisplayFormatter.getInstance().formatDateTime(client.getDeleteTime()));
        }

        TextView lastBackupSizeValue = (TextView) rootView.findViewById(R.id.lastBackupSizeValue);
        lastBackupSizeValue.setText(client.getDownloadedSizeText() + "");

        TextView totalBackupSizeValue = (TextView) rootView.findViewById(R.id.totalBackupSizeValue);
        totalBackupSizeValue.setText(client.getTotalSizeText());


        TextView nextBackupTimeValue = (TextView) rootView.findViewById(R.id.nextBackupValue);
        // A time of 0 shows "not scheduled". A time already past shows "automatic": for example, a
        // time 1000 ms before now gives diffTime -1000. A future time shows the access-time text.
        if (client.getCreatedTime() == 0) {
            nextBackupTimeValue.setText(R.string.not_scheduled);
        } else {

            long diffTime = client.getCreatedTime() - System.currentTimeMillis();
            if (diffTime < 0) {
                nextBackupTimeValue.setText(R.string.automatic);
            } else {
                nextBackupTimeValue.setText(client.getAccessTimeText());
            }
        }

        LinearLayout clientPanel = (LinearLayout) rootView.findViewById(R.id.bottomPanel);
        // In split view the Browse and Search panel is hidden and its buttons get no listeners.
        if (splitView) {
            clientPanel.setVisibility(View.GONE);
        } else {
            Button browseClientButton = (Button) rootView.findViewById(R.id.browseClient);
            browseClientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClientAction(client, false);
                }
            });

            Button searchClientButton = (Button) rootView.findViewById(R.id.search);
            searchClientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClientAction(client, true);
                }
            });
        }



        //Lookout for User profiles
        LinearLayout clientProfilePanel = (LinearLayout) rootView.findViewById(R.id.client_user_profile_selection);
        currentUserText = (TextView) rootView.findViewById(R.id.currentSelectedUser);
        changeUserButton = (Button) rootView.findViewById(R.id.changeNow);


        changeUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string is passed when no profile is selected yet.
                String currentProfile = "";
                if (selectedUser != null) {
                    currentProfile = selectedUser.getTag();
                }
                DialogFragment userProfileDialog = UserProfileDialog.newInstance(client.getItemState(), currentProfile, true);
                // The target fragment and request code 777 send the dialog's result to
                // onActivityResult below.
                userProfileDialog.setTargetFragment(ClientDetailFragment.this, 777);
                userProfileDialog.show(ClientDetailFragment.this.getActivity().getSupportFragmentManager(), "Pick a User profile");
            }
        });

        TextView associatedSuggestionText = (TextView) rootView.findViewById(R.id.associatedUsersSuggestion);
        String suggetionText = String.format(getActivity().getString(R.string.associated_user_suggestion_text), client.getName());
        associatedSuggestionText.setText(suggetionText);

        // When enabled, the panel first shows what the local store already holds. In the
        // full-screen layout it also fetches profiles in the background, which refreshes the text
        // again when done.
        if (userSelectionEnabled) {
            clientProfilePanel.setVisibility(View.VISIBLE);
            refreshSelectedUser();
            if (!splitView) {
                loadUserProfileAsync();
            }

        } else {
            clientProfilePanel.setVisibility(View.GONE);
        }


        return rootView;
    }

    /**
     * Quits any earlier worker thread before starting a new one. The Runnable runs on the new
     * thread's looper: it fetches the profiles, then posts the UI refresh to the main thread.
     */
    private void loadUserProfileAsync() {
        if (workerThread != null) {
            workerThread.quit();
        }
        workerThread = new HandlerThread("MyHandlerThread");
        workerThread.start();

        Looper looper = workerThread.getLooper();
        Handler handler = new Handler(looper);

        handler.post(new Runnable() {
            @Override
            public void run() {
                //fetch user profiles
                new UsersHandler(getActivity()).fetchClientProfiles(client.getItemState());
                //set the current stored setting on UI
                refreshSelectedUserOnUiThread();
            }
        });
    }

    /**
     * Needed because the fetch ends on the worker thread, while refreshSelectedUser sets a
     * TextView and views may only be changed on the main thread.
     */
    private void refreshSelectedUserOnUiThread() {
        Log.d(LOG_TAG, "Running on UI thread");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "Calling set selected user profile");
                        refreshSelectedUser();
                    }
                }
        );

    }

    /**
     * Reads the stored selection for this client each time; shows its tag, or "Not Selected" when
     * there is none.
     */
    public void refreshSelectedUser() {
        selectedUser  = profileStore.findSelectedUser(client.getItemState());
        if (selectedUser != null) {
            currentUserText.setText(selectedUser.getTag());
        } else {
            currentUserText.setText("Not Selected");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored for showClientOnMap, which runs once here after the map is ready.
        googleMap = map;
        showClientOnMap();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(client.getName());

        // In the full-screen layout the host is cast to LandingPageListActivity and its panel is
        // hidden.
        if (!splitView) {
            ((LandingPageListActivity) getActivity()).getPanelView().setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

    }

    /**
     * Show the location on the map if required details exists
     */
    private void showClientOnMap() {

        try {


            // getModifiedText is parsed as latitude and getCreatedText as longitude. For example,
            // "12.5" and "-3.25" give LatLng(12.5, -3.25). The camera centres there at zoom 15
            // with scroll gestures off. A parse or map error is caught and logged, which leaves
            // the map without a marker.
            if (client.getModifiedText() != null && client.getModifiedText().trim().length() > 0 && client.getCreatedText() != null && client.getCreatedText().trim().length() > 0) {

                LatLng coordinates = new LatLng(Double.parseDouble(client.getModifiedText()), Double.parseDouble(client.getCreatedText()));

                googleMap.addMarker(new MarkerOptions().position(coordinates)
                        .title(client.getName())
                        .snippet(getAppContext().getString(R.string.last_seen_here_) + client.getCreatedTimeText())).showInfoWindow();

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 15));

                googleMap.getUiSettings().setScrollGesturesEnabled(false);
            }


        } catch (Exception ex) {

            Log.e(LOG_TAG, "Exception in setting up map !!" + ex.getMessage());
        }
    }

    /**
     * Walks the view tree recursively and sets the background of every SurfaceView in any nested
     * group to transparent.
     */
    private void makeSurfacesTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                makeSurfacesTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the profile dialog rereads the stored selection.
        if (requestCode == 777) {
            if (resultCode == Activity.RESULT_OK) {
                refreshSelectedUser();
            }
        }
    }


    @Override
    public void onPause() {
        // The map view is paused before the fragment's own onPause.
        mapView.onPause();
        super.onPause();
    }


    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // The worker thread is quit both here and in onDetach.
        if (workerThread != null) {
            workerThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (workerThread != null) {
            workerThread.quit();
        }
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Returns false: this fragment handles no key events itself.
        return false;
    }
}
