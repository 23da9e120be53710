/*
 * Shows a drive setup screen whose Get Started button configures the drive for the client passed
 * in the arguments, through ClientListLoader, on a background task. The instance is retained, so
 * the running task and its progress dialog outlive activity re-creation: onDetach drops the old
 * dialog and onActivityCreated shows a new one while the task is unfinished. On success, a
 * broadcast goes out and the attached activity, which must implement DriveConfiguredListener, gets
 * the configured client.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.ClientListLoader;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ItemBundle;
import com.telnerex.mobile.edge.R;

public class ConfigureDriveFragment extends SlidingMenuFragment {
    private Button getStartedButton = null;

    /**
     * Holds the attached activity while attached and the static no-op listener otherwise, so a
     * task that finishes during a re-creation calls nothing on a dead activity.
     */
    private DriveConfiguredListener listener = NO_OP_LISTENER;
    private static DriveConfiguredListener NO_OP_LISTENER = new DriveConfiguredListener() {
        @Override
        public void onClientSelected(BackupItem2 client) {
        }
    };
    private BackupItem2 clientModel;
    private Context context;

    private boolean isTwoPane = false;
    private boolean isEdgeDrive = false;
    private ConfigureDriveTask task;

    public interface DriveConfiguredListener {
        void onClientSelected(BackupItem2 client);
    }

    public ConfigureDriveFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields, including task, when the activity is
        // re-created. This is what lets the dialog logic below find an unfinished task.
        setRetainInstance(true);
        // The arguments must be present, since they are read without a null check. The two flags
        // default to false when absent.
        clientModel = (BackupItem2) getArguments().get("INIT_CLIENT_MODEL");
        isTwoPane = getArguments().getBoolean("is_two_pane", false);
        isEdgeDrive = getArguments().getBoolean("is_edge_drive", false);
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DriveConfiguredListener) {
            listener = (DriveConfiguredListener) activity;
        } else {
            // Attaching to any activity that does not implement the callback interface fails
            // immediately rather than when the task finishes.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = NO_OP_LISTENER;
        // The progress dialog belongs to the activity going away; onActivityCreated shows it again.
        if (task != null && task.progressDialog != null) {
            task.progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure_edgedrive, container, false);
        getStartedButton = (Button) view.findViewById(R.id.getStarted);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Every tap starts a new task and replaces the reference, so only the latest
                // task's dialog is tracked for re-creation.
                task = new ConfigureDriveTask();
                task.execute();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored for the success broadcast in onPostExecute.
        context = getActivity();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.drive);
        // A task that is still pending or running gets a fresh progress dialog on the new
        // activity, assigned to the field that onPostExecute cancels.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.configuring_drive));
        }
    }


    /**
     * Runs the configuration call off the UI thread and reports back on it, holding the progress
     * dialog it opened so either the fragment or the task can close it.
     */
    private class ConfigureDriveTask extends AsyncTask<Void, Void, ItemBundle> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.configuring_drive));
        }

        @Override
        protected ItemBundle doInBackground(Void... voids) {
            ClientListLoader clientListLoader = new ClientListLoader(getActivity());
            return clientListLoader.configureEdgeDrive(clientModel);
        }

        @Override
        protected void onPostExecute(final ItemBundle result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // An index of 0 means success. The broadcast goes out before the listener is told
            // about the client, and any other index shows a toast instead while the screen is shown.
            if (result.location.getIndex() == 0) {
                Intent intent = new Intent("com.telnerex.mobile.edge.edgedriveconfigured");
                context.sendBroadcast(intent);
                listener.onClientSelected(result.item);
            } else if (isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.failed_to_configure), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }


}
