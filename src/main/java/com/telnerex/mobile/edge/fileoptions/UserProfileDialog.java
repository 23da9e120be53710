/*
 * Lets the user pick a default profile for one client id from a list of stored Setting entries.
 * onCreateDialog reads the arguments set by newInstance, builds the list, buttons and password
 * field, and starts ProfileLoadTask. That task calls UsersHandler.fetchClientProfiles first when
 * refreshData is set, then reads the list from ProfileStore into the profiles list shared with
 * ProfileAdapter. Tapping a row sets selectedProfile and shows the password field only for a user
 * other than currentUser. OK either returns currentUser at once or runs PasswordSaveTask, whose
 * result decides between reporting the new tag to the target fragment and showing an error.
 */
package com.telnerex.mobile.edge.fileoptions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.Setting;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.recycler.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Silences the unchecked warnings from the raw AsyncTask and RecyclerView.Adapter types and from
 * casting the load result to List<Setting>.
 */
@SuppressWarnings("unchecked")
public class UserProfileDialog extends DialogFragment {

    private RecyclerView profileList;
    private AlertDialog dialog;
    private TextView emptyView;
    private LinearLayout progressLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;

    /**
     * Backing list shared with ProfileAdapter. It is cleared and refilled in place, so the adapter
     * keeps seeing the same instance.
     */
    private List<Setting> profiles;
    /**
     * Row last tapped. While it is null, OK only returns currentUser without any password check.
     */
    private Setting selectedProfile;
    private ProfileAdapter adapter;
    private TextView messageView;
    private final static String TAG = UserProfileDialog.class.getSimpleName();

    /**
     * Defaults only until onCreateDialog overwrites it from the arguments.
     */
    private int clientId = 2;
    private boolean refreshData;
    private String currentUser = "";

    /**
     * Stores the three values under the keys onCreateDialog reads back, so they travel with the
     * fragment's arguments when it is recreated.
     */
    public static UserProfileDialog newInstance(int clientId, String currentUser, boolean refreshData){
        UserProfileDialog dialog = new UserProfileDialog();
        Bundle args = new Bundle();
        args.putInt("client_id", clientId);
        args.putString("current_selected_user", currentUser);
        args.putBoolean("refresh_data", refreshData);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires creation through newInstance, because without arguments getArguments() returns
        // null.
        currentUser = getArguments().getString("current_selected_user");
        clientId = getArguments().getInt("client_id");
        refreshData = getArguments().getBoolean("refresh_data");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.user_profiles_dialog, null);
        profileList = (RecyclerView) view.findViewById(R.id.userProfilesRV);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        progressLayout = (LinearLayout) view.findViewById(R.id.progressbarLL);

        passwordLayout = (TextInputLayout) view.findViewById(R.id.passwordLayout);
        passwordInput = (TextInputEditText) view.findViewById(R.id.passwordEditText);
        profileList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ListDividerDecoration decoration = new ListDividerDecoration(getActivity(), 1);
        profileList.addItemDecoration(decoration);

        messageView = (TextView) view.findViewById(R.id.responseMessage);
        dialogBuilder.setTitle("Pick a User profile");
        // Null button listeners keep both buttons but leave OK without the builder's automatic
        // dismiss, so the real handler attached in onShow can keep the dialog open when the
        // password is rejected.
        dialogBuilder.setView(view).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel_feedback, null);
        dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The buttons exist only once the dialog is shown, which is why the OK handler is
                // attached here and not on the builder.
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Nothing changes when no row was picked or the picked tag equals
                        // currentUser ignoring case, so the current user is reported back
                        // unchanged. Otherwise the typed password is sent off the main thread by
                        // PasswordSaveTask.
                        if (selectedProfile == null || selectedProfile.getTag().equalsIgnoreCase(currentUser)) {
                            dismiss();
                            returnResult(currentUser, Activity.RESULT_OK);
                        }else
                            new PasswordSaveTask(passwordInput.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                });
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides an earlier invalid-credentials message as soon as the password text
                // changes.
                messageView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The list exists before the adapter and load task so both use the same instance. Loading
        // starts before the dialog is even shown.
        profiles = new ArrayList<>();
        adapter = new ProfileAdapter(getActivity(), profiles);
        profileList.setAdapter(adapter);
        loadProfiles();
        return dialog;
    }

    private void loadProfiles() {
        new ProfileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void setPasswordVisibility(int visible){
        passwordLayout.setVisibility(visible);
    }

    /**
     * Calls onActivityResult on the target fragment with its request code and the user tag in the
     * intent. With no target fragment set, the result is dropped.
     */
    private void returnResult(String currentUser, int result){
        if (getTargetFragment() == null) return;
        Intent intent = new Intent();
        intent.putExtra("current_selected_user", currentUser);
        getTargetFragment().onActivityResult(getTargetRequestCode(), result, intent);
    }

    /**
     * Runs fetchProfiles on a pool thread and passes its list to showProfiles on the main thread.
     */
    private class ProfileLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] os) {
            // The cast holds because loadProfiles passes a Void[] as the whole varargs array.
            return fetchProfiles((Void[])os);
        }

        @Override
        protected void onPostExecute(Object o) {
            showProfiles((List<Setting>) o);
        }

        protected List<Setting> fetchProfiles(Void... voids){
            // fetchClientProfiles runs only when refreshData was set and its outcome is not used.
            // Either way, the returned list comes from ProfileStore for clientId.
            if (refreshData) new UsersHandler(getActivity()).fetchClientProfiles(clientId);
            return new ProfileStore(getActivity()).getProfiles(clientId);

        }

        protected void showProfiles(List<Setting> profiles){
            super.onPostExecute(profiles);
            // A null or empty result shows the empty view and leaves the current list as it was.
            // Otherwise the shared list is replaced in place and every row rebound.
            if (profiles != null && profiles.size() > 0){
                emptyView.setVisibility(View.GONE);
                UserProfileDialog.this.profiles.clear();
                UserProfileDialog.this.profiles.addAll(profiles);
                adapter.notifyDataSetChanged();
            }else emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Captures the password text at the moment OK is pressed. It then passes that text and
     * selectedProfile to UsersHandler.setDefaultProfile off the main thread and handles the
     * PathCrumb result on the main thread.
     */
    private class PasswordSaveTask extends AsyncTask{

        private String password;

        public PasswordSaveTask(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] os) {
            return savePassword((Void[])os);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((PathCrumb) o);
        }

        protected PathCrumb savePassword(Void... voids){
            //save the password for the profile
            return new UsersHandler(getActivity()).setDefaultProfile(selectedProfile, password, clientId);
        }

        protected void showResult(PathCrumb result){
            super.onPostExecute(result);
            // An index of 0 counts as success: the new tag goes to the target fragment, a toast
            // shows if the fragment is still attached, and the dialog closes. Any other index
            // keeps the dialog open with the invalid-credentials text, which the next keystroke
            // hides.
            if (result.getIndex() == 0){
                returnResult(selectedProfile.getTag(), Activity.RESULT_OK);
                if (getActivity() != null) Toast.makeText(getActivity(), R.string.user_profile_changed, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }else{
                messageView.setText(R.string.invalid_credentials_for_domain_user);
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows each Setting's tag as the row name and its enabled flag as the radio state, so the
     * enabled flags double as the on-screen selection marker.
     */
    private class ProfileAdapter extends RecyclerView.Adapter{

        private Context context;
        private List<Setting> profiles;

        @Override
        public ProfileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast is needed because the adapter is declared with the raw RecyclerView.Adapter
            // type.
            bindItem((ViewHolder)holder, position);
        }

        public ProfileAdapter(Context context, List<Setting> profiles) {
            this.context = context;
            this.profiles = profiles;
        }

        public ProfileAdapter.ViewHolder createItemHolder(ViewGroup parent, int viewType){
            // attachToRoot is false because RecyclerView attaches each row itself.
            View view = LayoutInflater.from(context).inflate(R.layout.user_profile_item,parent, false);
            return new ViewHolder(view);
        }

        public void bindItem(ProfileAdapter.ViewHolder holder, int position){
            // Final so the listeners, rebuilt on every bind, capture this row's own Setting
            // instead of a position that may shift.
            final Setting setting  =  profiles.get(position);
            holder.nameView.setText(setting.getTag());
            holder.radioButton.setChecked(setting.isEnabled());
            //assign listener to view
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectProfile(setting);
                }
            });
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectProfile(setting);
                }
            });
        }

        /**
         * The password field appears only when the chosen tag differs from currentUser ignoring
         * case, because OK then returns that user without a password check.
         */
        public void selectProfile(Setting setting){
            selectedProfile = setting;
            if (!setting.getTag().equalsIgnoreCase(currentUser)) setPasswordVisibility(View.VISIBLE);
            else
                setPasswordVisibility(View.GONE);
            markSelected(setting.getTag());
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        /**
         * Sets enabled on every Setting whose tag matches ignoring case and clears it on the rest,
         * then rebinds all rows. With tags A, b and B, marking B checks both b and B.
         */
        public void markSelected(String tag){
            for (Setting setting : profiles){
                if (setting.getTag().equalsIgnoreCase(tag)) setting.setEnabled(true);
                 else setting.setEnabled(false);
            }
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            private TextView nameView;
            private RadioButton radioButton;

            public ViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.userName);
                radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
            }
        }
    }
}
