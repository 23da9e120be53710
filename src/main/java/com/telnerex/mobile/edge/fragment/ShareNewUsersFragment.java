/*
 * Shows a sharing panel for one item, which is either a browse entry from the arguments or an
 * existing share request. The owner can add recipients, choose view or edit access, set an expiry
 * and a public link, then submit or remove the share on a background task. onCreate reads the
 * arguments. onCreateView looks up any existing non-public share in the local database, builds the
 * form, and starts LoadShareTask to fetch the current recipients when a share exists. Recipients
 * live in sharedUsers, kept in step with the tagged rows in sharedMembersList. Dialog results
 * return through onActivityResult by request code, and finished submits or unshares post a
 * ShareChangedEvent and notify the host activity.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Comment;
import com.telnerex.mobile.base.sharing.Identity;
import com.telnerex.mobile.base.sharing.Permissions.AccessLevel;
import com.telnerex.mobile.base.sharing.Permissions.LinkAccess;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.base.sharing.Recipient.RecipientType;
import com.telnerex.mobile.base.sharing.ShareEntry;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.sharing.ShareSettings;
import com.telnerex.mobile.base.sharing.ShareTarget;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.adapter.UserSuggestionAdapter;
import com.telnerex.mobile.edge.event.ShareChangedEvent;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.ShareUtils;
import com.telnerex.mobile.preferences.TipUtils;
import com.telnerex.mobile.preferences.image.ProfileImageTransformation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class ShareNewUsersFragment extends SlidingMenuFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Callback the hosting activity must implement. The fragment calls onAction with "cancel" from
     * the cancel button and with "unshare" after a successful unshare.
     */
    public static interface ShareActionListener {

        void onAction(String action);

    }

    /**
     * Held whenever the fragment is not attached, so callback.onAction calls after onDetach do
     * nothing instead of reaching the old activity.
     */
    private static ShareNewUsersFragment.ShareActionListener noOpListener = new ShareNewUsersFragment.ShareActionListener() {
        @Override
        public void onAction(String action) {
            // no op
        }
    };

    /**
     * Item being shared when the panel is opened from browsing. It is read from the arguments and
     * stays null when that key is absent.
     */
    private BackupItem browseModel;
    /**
     * Sent as the share's client unless the panel came from the share list, where submitShare
     * builds a client from shareItem fields instead.
     */
    private BackupItem2 browseClient;
    /**
     * Session of the logged-in user. getCount is used as the user id, and getColor as the user
     * name and email when comparing recipients and building image headers.
     */
    private ViewOptions currentUser;
    private RelativeLayout progressBar;

    /**
     * Filled by the injection in onCreate; postShareChanged posts to it after a submit or unshare.
     */
    @Inject
    org.greenrobot.eventbus.EventBus eventBus;
    private Button shareButton, unShareButton;
    private Button cancelButton;
    private AutoCompleteTextView shareUserInput;
    private TextView itemNameText;
    private EditText itemNameEditText;
    private LinearLayout sharedMembersList;
    private EditText messageEditText;
    private ImageView addUserButton;
    /**
     * Created in onCreateView before loadExistingShare runs. refreshShareItem also depends on it.
     */
    ShareDatabaseHelper shareRepository;
    private List<Recipient> userSuggestions = new ArrayList<Recipient>();
    private List<ShareEntry> shareEntries = new ArrayList<ShareEntry>();
    /**
     * Recipients that will be sent with the share. Each entry has a row in sharedMembersList
     * tagged with that same entry, and additions, edits and removals change both together.
     */
    private List<ShareEntry> sharedUsers = new ArrayList<ShareEntry>();
    /**
     * Access level given to each newly added recipient. It starts as VIEW and follows the spinner.
     */
    private AccessLevel accessLevel = AccessLevel.VIEW;
    /**
     * Existing share being edited, or null for a new share. Null decides the create flag in
     * SubmitShareTask, the toast texts and whether modify mode is shown.
     */
    private ShareRequest shareItem;
    /**
     * Row last clicked to open the access dialog. onActivityResult rebinds or removes this view
     * for the returned entry.
     */
    View selectedView;
    private ShareActionListener callback = noOpListener;
    /**
     * Public-link widgets, shown only when serverVersion is exactly 10.
     */
    private LinearLayout publicShareDetailsLayout, publicShareUrlLayout;
    private CheckBox publicShareCheckBox;
    private TextView publicShareDescText;
    private TextView publicShareUrlText;
    /**
     * Read once in onCreate. Exactly 10 shows the public-link section, and anything above 10 shows
     * the expiry section.
     */
    private int serverVersion;

    // expiry
    private LinearLayout expiryLayout;
    /**
     * Expiry sent with the share, treated as seconds when displayed. 0 means no expiry.
     */
    private long expiryTime;
    private TextView expirationDateText;
    /**
     * Expiry widgets, hidden unless serverVersion is above 10.
     */
    private CheckBox setExpiryCheckBox;
    private LinearLayout expiryDetailsLayout;
    private Spinner accessSpinner;

    /**
     * True when opened from the share list. The item then comes from the current_share_item
     * argument, and onCreateView does no database lookup.
     */
    private boolean comingFromShareFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
        // Arguments are required. Each parcelable is assigned only when present, so a missing key
        // leaves its field null.
        comingFromShareFragment = getArguments().getBoolean("is_coming_from_share_fragment");
        if(getArguments().getParcelable("browse_model_being_shared") != null) {
            browseModel = getArguments().getParcelable("browse_model_being_shared");
        }
        if(getArguments().getParcelable("client_this_browse_belongs_to") != null) {
            browseClient = getArguments().getParcelable("client_this_browse_belongs_to");
        }
        if(getArguments().getParcelable("current_share_item") != null){
            shareItem = getArguments().getParcelable("current_share_item");
        }
        serverVersion = TipUtils.getCsVersion(getActivity());
        setHasOptionsMenu(true);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pans the window so the focused field stays visible when the keyboard opens, rather than
        // resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Session and repository are set first because loadExistingShare needs both. That path
        // also needs browseModel to be non-null.
        currentUser = LoginHandler.getCurrentSession(getActivity());
        shareRepository = new ShareDatabaseHelper(getActivity());
        if(!comingFromShareFragment){
            shareItem = loadExistingShare();
        }
        View view = layoutInflater.inflate(R.layout.fragment_share, container, false);

        shareButton = (Button) view.findViewById(R.id.shareButton);
        unShareButton = (Button) view.findViewById(R.id.unShare);
        /*
         * If share is already existing then modify button should be shown on the panel.
         */
        if (comingFromShareFragment || shareItem != null) {
            shareButton.setText(getString(R.string.modify_button));
            unShareButton.setVisibility(View.VISIBLE);
        } else {
            unShareButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) view.findViewById(R.id.cancelShare);
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLL);
        itemNameText = (TextView) mainLayout.findViewById(R.id.itemNameTextView);
        itemNameEditText = (EditText) mainLayout.findViewById(R.id.itemNameEditText);
        shareUserInput = (AutoCompleteTextView) mainLayout.findViewById(R.id.shareTextView);

        accessSpinner = (Spinner)mainLayout.findViewById(R.id.access_settings_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter_emails = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.access_settings_array,R.layout.spinner_row_layout);
        // Items whose last browse path contains %Photo% get the photo-specific access options.
        if(BrowseItemListFragment.lastPath.contains("%Photo%")){
            spinnerAdapter_emails = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.access_settings_array_photos,R.layout.spinner_row_layout);
        }


        spinnerAdapter_emails.setDropDownViewResource(R.layout.spinner_drop_down_item);
        accessSpinner.setAdapter(spinnerAdapter_emails);
        accessSpinner.setOnItemSelectedListener(this);
        // Starts on the first option. accessLevel changes only in onItemSelected, when the chosen
        // label matches can view or can edit.
        accessSpinner.setSelection(0);

        messageEditText = (EditText) mainLayout.findViewById(R.id.writeMessageText);

        addUserButton = (ImageView) mainLayout.findViewById(R.id.addUser);

        sharedMembersList = (LinearLayout) mainLayout.findViewById(R.id.sharedMembersList);
        // Shown by LoadShareTask while an existing share's recipients are fetched.
        progressBar = (RelativeLayout) mainLayout.findViewById(R.id.progressBar);
        // public share
        publicShareDetailsLayout = (LinearLayout) view.findViewById(R.id.publicShareDetailsLL);
        publicShareDescText = (TextView) publicShareDetailsLayout.findViewById(R.id.publicShareDescTextview);
        publicShareCheckBox = (CheckBox) publicShareDetailsLayout.findViewById(R.id.publicShareCB);
        publicShareUrlLayout = (LinearLayout) publicShareDetailsLayout.findViewById(R.id.publicShareUrlLL);
        publicShareUrlText = (TextView) publicShareUrlLayout.findViewById(R.id.publicShareUrl);

        // set up owner
        View ownerView = view.findViewById(R.id.ownerDetails);
        ImageView img = (ImageView) ownerView.findViewById(R.id.profilePhoto);
        TextView name = (TextView) ownerView.findViewById(R.id.userName);
        TextView accessType = (TextView) ownerView.findViewById(R.id.userAccessType);
        // Owner row uses the current user's name and profile image. It is not clickable, so it
        // never opens the access dialog.
        name.setText(currentUser.getColor());
        accessType.setText("Owner");
        ownerView.setClickable(false);
        loadProfileImage(img, currentUser.getCount());

        // expiry
        expiryLayout = (LinearLayout) view.findViewById(R.id.expiryLayout);
        setExpiryCheckBox = (CheckBox) expiryLayout.findViewById(R.id.setExpiryCB);
        expiryDetailsLayout = (LinearLayout) expiryLayout.findViewById(R.id.expiryDetailsLL);
        expirationDateText = (TextView) expiryDetailsLayout.findViewById(R.id.expirationDateValue);
        // Tapping the shown date reopens the picker, seeded with shareItem.created, only when a
        // share exists. The result returns under request code 22.
        expiryDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shareItem!= null) {
                    showExpiryPicker(shareItem.created);
                }
            }
        });
        // Checking opens the picker with no preset date. Unchecking sets expiryTime to 0 and hides
        // the date row.
        setExpiryCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox)v).isChecked();
                if(isChecked) {
                    showExpiryPicker(0);
                } else {
                    updateExpiryDisplay(0);
                }
            }
        });

        UserSuggestionAdapter adapters = new UserSuggestionAdapter(getActivity());


        shareUserInput.setAdapter(adapters);
        shareUserInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A picked suggestion becomes a new entry with the current accessLevel, and only
                // EMAIL recipients also get the email field. Duplicates, including the owner, are
                // refused with a toast instead of being added.
                Recipient recipient = (Recipient) adapterView.getItemAtPosition(i);
                shareUserInput.setText("");
                ShareEntry shareEntry = new ShareEntry();
                AccessLevel modifiedLevel = accessLevel;
                if (recipient.getType() == RecipientType.EMAIL) {
                    shareEntry.setEmail(recipient.getName());
                }

                shareEntry.setRecipient(recipient);
                shareEntry.setPermission(modifiedLevel);
                if (isAlreadyShared(recipient)) {
                    Toast.makeText(getActivity(), getString(R.string.user_group_already_invited), Toast.LENGTH_SHORT).show();
                } else {
                    sharedUsers.add(shareEntry);
                    addSharedUserRow(shareEntry);
                }
            }
        });

        /*
         * If share is being modified then display share description in itemNameTextView;
         * If browse is being shared then display browse item name in the itemNameTextView;
         * The itemNameEditText will be visible when edit is required.
         */
        if (!comingFromShareFragment && shareItem == null) {
            itemNameText.setText(browseModel.getPath());
        } else {
            itemNameText.setText(shareItem.label);
        }
        // Swaps the label for an edit field prefilled with the share label or browse path. Focus
        // loss swaps back, so submitShare reads whichever view is visible.
        itemNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemNameText.setVisibility(View.GONE);
                if (comingFromShareFragment) {
                    itemNameEditText.setText(shareItem.label);
                } else {
                    itemNameEditText.setText(browseModel.getPath());
                }
                itemNameEditText.setVisibility(View.VISIBLE);
            }
        });
        itemNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                        itemNameEditText.setVisibility(View.GONE);
                        // Edited text is copied back so the label keeps the new name after the
                        // edit field hides.
                        itemNameText.setText(itemNameEditText.getText().toString());
                        itemNameText.setVisibility(View.VISIBLE);
                }
            }
        });

        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Explicit add shows toasts for an invalid or duplicate address.
                addTypedUser(true);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A valid address still in the input is added silently before submitting, so
                // typing one and pressing share is enough.
                addTypedUser(false);
                submitShare(browseModel, shareItem);
            }
        });

        unShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when there is no existing share.
                confirmUnshare(shareItem);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onAction("cancel");
            }
        });

        // Depends on shareItem, so it runs after the existing share has been resolved.
        updatePublicShareState();

        if (shareItem != null) {
            // Recipients and expiry of an existing share are fetched in the background. Until
            // then, the expiry display is seeded from shareItem.created.
            new LoadShareTask(currentUser).execute(shareItem);
            updateExpiryDisplay(shareItem.created);
        } else {
            updateExpiryDisplay(0);
        }

        return view;
    }

    /**
     * Returns true for the owner, matched by id or by email ignoring case. It also returns true
     * for any recipient equal to one already in sharedUsers. Entries removed through the access
     * dialog leave sharedUsers, so they can be added again.
     */
    private boolean isAlreadyShared(Recipient recipient) {
        if (recipient.getId() == currentUser.getCount()
                || recipient.getEmail().equalsIgnoreCase(currentUser.getColor())) {
            return true;
        }

        for (ShareEntry entry : sharedUsers) {
            Recipient sharedRecipient = entry.getRecipient();
            if (sharedRecipient.equals(recipient)) {
                return true;
            }
        }
        return false;
    }

    private void addTypedUser(boolean showMessages) {
        String newUser = shareUserInput.getText().toString();

        if (isValidEmail(newUser)) {
            shareUserInput.setText("");

            ShareEntry shareEntry = new ShareEntry();
            Recipient recipient = new Recipient();
            recipient.setName(newUser);
            recipient.setEmail(newUser);
            recipient.setType(RecipientType.EMAIL);
            AccessLevel modifiedLevel = accessLevel;

            shareEntry.setEmail(newUser);
            shareEntry.setRecipient(recipient);
            shareEntry.setPermission(modifiedLevel);

            if (isAlreadyShared(recipient)) {
                if (showMessages) {
                    Toast.makeText(getActivity(), getString(R.string.user_group_already_invited), Toast.LENGTH_SHORT).show();
                }
            } else {
                sharedUsers.add(shareEntry);
                addSharedUserRow(shareEntry);
            }
        } else {
            if (showMessages) {
                Toast.makeText(getActivity(), getString(R.string.error_string_when_adding_a_user), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private ShareRequest loadExistingShare() {
        // Keyed by the browse item's path, sequence and depth plus the current user id and server
        // version. The result decides whether the panel opens in modify mode.
        return shareRepository.getNonPublicShareModel(browseModel.getPath(), browseModel.getSequence(), browseModel.getDepth(), currentUser.getCount(), serverVersion);
    }

    /**
     * Reloads shareItem after a successful submit so the form reflects the saved share. From the
     * share list, or without a browse item, the key comes from the current shareItem, which must
     * be non-null there.
     */
    private void refreshShareItem() {
        if (comingFromShareFragment || browseModel == null) {
            shareItem = shareRepository.getNonPublicShareModel(shareItem.name, shareItem.rank, shareItem.offset, currentUser.getCount(), serverVersion);
        } else {
            shareItem = shareRepository.getNonPublicShareModel(browseModel.getPath(), browseModel.getSequence(), browseModel.getDepth(), currentUser.getCount(), serverVersion);
        }
    }

    /**
     * Opens ExpiryDateDialog with request code 22, where 0 means no initial date. The dialog
     * cannot be cancelled, and its chosen value returns with result code 23.
     */
    private void showExpiryPicker(long date) {
        ExpiryDateDialog dialog = ExpiryDateDialog.newInstance(date);
        dialog.setCancelable(false);
        dialog.setTargetFragment(ShareNewUsersFragment.this, 22);
        dialog.show(getActivity().getSupportFragmentManager(), "Pick a date");
    }

    /**
     * Stores the expiry and syncs the checkbox and date row. The value is read as seconds, so
     * 1700000000 becomes a Date of 1700000000000 ms. At version 10 or below the section is hidden,
     * but the value is still stored and sent.
     */
    private void updateExpiryDisplay(long expirtyTime) {
        this.expiryTime = expirtyTime;
        if (serverVersion > 10) {
            expiryLayout.setVisibility(View.VISIBLE);
            if (this.expiryTime > 0) {
                setExpiryCheckBox.setChecked(true);
                expiryDetailsLayout.setVisibility(View.VISIBLE);
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                expirationDateText.setText(dateFormat.format(new Date(expiryTime * 1000)));
            } else {
                setExpiryCheckBox.setChecked(false);
                expiryDetailsLayout.setVisibility(View.GONE);
            }
        } else {
            expiryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement ShareActionListener fails at attach time with
        // IllegalStateException.
        if (activity instanceof ShareNewUsersFragment.ShareActionListener) {
            callback = (ShareNewUsersFragment.ShareActionListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Returns to the do-nothing callback so later task results cannot call into a detached
        // activity.
        callback = noOpListener;
    }

    @Override
    public void onClick(View sharedEntryView) {
        this.selectedView = sharedEntryView;
        ShareEntry shareEntry = (ShareEntry) sharedEntryView.getTag();
        DialogFragment changeAccessFragment = ChangeAccessDialogFragment.newInstance(shareEntry);
        changeAccessFragment.setTargetFragment(ShareNewUsersFragment.this, 1);
        changeAccessFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.modify_share_settings));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ShareNewUsersFragment", "onactivity result called");
        if (requestCode == 1) {
            if (resultCode == 2) {
                if (data != null) {
                    ShareEntry receivedShareEntry = (ShareEntry) data.getSerializableExtra("share_user_info");
                    // Removal flag defaults to false, so a result without it is treated as an
                    // edit.
                    boolean toBeRemoved = data.getBooleanExtra("remove_user_from_share_list", false);
                    for (int i = 0; i < sharedUsers.size(); i++) {
                        // Entries are matched by recipient (Recipient.equals), and only the first
                        // match is changed before returning. A result with no matching entry
                        // leaves both the list and the rows unchanged.
                        if (sharedUsers.get(i).getRecipient().equals(receivedShareEntry.getRecipient())) {
                            // Removal drops both the list entry and selectedView, so sharedUsers
                            // and the rows stay in step.
                            if (toBeRemoved) {
                                sharedUsers.remove(i);
                                sharedMembersList.removeView(selectedView);
                                return;
                            } else {
                                // Replaces the entry in place and redraws the same row. The row's
                                // tag is not changed here.
                                sharedUsers.set(i, receivedShareEntry);
                                bindSharedUserRow(selectedView, receivedShareEntry);
                                return;
                            }
                        }
                    }


                }
            }
        } else if (requestCode == 22) {
            if (resultCode == 23) {
                if (data != null) {
                    // A missing extra yields 0, which unchecks the box and hides the date.
                    long expiryDate = data.getLongExtra(ExpiryDateDialog.EXTRA_EXPIRY_DATE, 0);
                    updateExpiryDisplay(expiryDate);
                }
            }
        }
    }

    /**
     * Fills a row with the recipient's name, avatar and access text. Any permission whose name is
     * not EDIT, ignoring case, is shown as can view.
     */
    void bindSharedUserRow(View sharedUserEntryView, ShareEntry shareEntry) {

        // Update the label
        TextView sharedUserText = (TextView) sharedUserEntryView.findViewById(R.id.userName);
        sharedUserText.setText(shareEntry.getRecipient().getName());
        // Update the sharedUser Image
        loadAvatarForShare((ImageView) sharedUserEntryView.findViewById(R.id.profilePhoto), shareEntry);
        TextView accessTypeText = (TextView) sharedUserEntryView.findViewById(R.id.userAccessType);

        if (shareEntry.getPermission().name().equalsIgnoreCase("EDIT")) {
            accessTypeText.setText(getActivity().getString(R.string.radio_can_edit));
        } else {
            accessTypeText.setText(getActivity().getString(R.string.radio_can_view));
        }

    }

    /**
     * User recipients load their profile image by id, while group types and email get fixed icons.
     * A null recipient or any other type leaves the image as inflated.
     */
    private void loadAvatarForShare(ImageView sharedUserAvatar, ShareEntry targetEntry) {
        Recipient recipient = targetEntry.getRecipient();
        if (recipient != null) {
            if (recipient.getType() == RecipientType.USER) {
                loadProfileImage(sharedUserAvatar, recipient.getId());
            } else if (recipient.getType() == RecipientType.COMMCELL_GROUP || recipient.getType() == RecipientType.EXTERNAL_GROUP) {
                com.bumptech.glide.Glide.with(this).load(R.drawable.group_empty).into(sharedUserAvatar);
            } else if (recipient.getType() == RecipientType.EMAIL) {
                 com.bumptech.glide.Glide.with(this).load(R.drawable.ic_email).into(sharedUserAvatar);
            }
        }
    }

    /**
     * Builds the 64x64 image path for the user id, so id 42 gives
     * /User/42/ProfileImage?imageSize=Size_64x64. It turns that into a web console URL and loads
     * it with Glide. The empty-person image shows while loading and on error.
     */
    private void loadProfileImage(ImageView image, int userId) {
        String urlString = TemplateBuilder.of("/User/{userId}/ProfileImage?imageSize=Size_64x64")
                .put("userId", userId).build();
        String url = RequestBuilder.buildWebConsoleUrl(getActivity(), urlString, false);

        // Session value from getUrl and the user name go as headers so the image request is made
        // as the current user.
        com.bumptech.glide.load.model.GlideUrl server = new com.bumptech.glide.load.model.GlideUrl(url, new com.bumptech.glide.load.model.LazyHeaders.Builder()
                .addHeader("Cookie2", currentUser.getUrl())
                .addHeader("Console-Type", "Android")
                .addHeader("User-Name", currentUser.getColor())
                .build());

        com.bumptech.glide.Glide.with(this).load(server).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{ new ProfileImageTransformation(getActivity())}).placeholder(R.drawable.person_image_empty).error(R.drawable.person_image_empty).into(image);
    }

    /**
     * Adds a row for every entry without removing existing ones. Callers must clear tagged rows
     * first, as applyShareDetails does, to avoid duplicate rows.
     */
    void refreshSharedUsers() {
        for (ShareEntry shareEntry : sharedUsers) {
            addSharedUserRow(shareEntry);
        }
    }

    /**
     * Inflates and binds a row, tags it with its entry and routes its clicks to onClick. The tag
     * is how onClick finds the entry and how applyShareDetails tells recipient rows apart from
     * other children.
     */
    private void addSharedUserRow(ShareEntry shareEntry) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sharedUserEntry = inflater.inflate(R.layout.shareduser_list_row_layout, null);
        bindSharedUserRow(sharedUserEntry, shareEntry);
        sharedUserEntry.setTag(shareEntry);
        sharedUserEntry.setOnClickListener(this);
        sharedMembersList.addView(sharedUserEntry);
    }

    // To verify valid email is entered in UserInput
    private boolean isValidEmail(CharSequence email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return pattern.matcher(email).matches();
    }

    private void postShareChanged() {
        eventBus.post(new ShareChangedEvent());
    }

    /**
     * Builds the SharedItem request from the form and starts SubmitShareTask. The parameters share
     * names with the fields, and the caller passes the field values.
     */
    private void submitShare(BackupItem browseModel, ShareRequest shareItem) {
        SharedItem sharedItem = new SharedItem();
        // From the share list there is no BackupItem2 argument, so one is rebuilt from the share
        // request's fields.
        if (comingFromShareFragment) {
            BackupItem2 client = new BackupItem2();
            client.setItemState(shareItem.rank);
            client.setName(shareItem.message);
            client.setVersion(shareItem.offset);
            client.setFlags(shareItem.state);
            client.setCount(shareItem.order);
            client.setRevision(shareItem.limit);
            sharedItem.setClient(client);
        } else {
            sharedItem.setClient(browseClient);
        }

        sharedItem.setOwner(currentUser);

        // A public share reuses the existing link only when the current share is already public;
        // otherwise no link is set here.
        if (publicShareCheckBox.isChecked()) {
            sharedItem.setLinkAccess(LinkAccess.PUBLIC);
            if (this.shareItem != null && this.shareItem.access == LinkAccess.PUBLIC) {
                sharedItem.setPublicLink(this.shareItem.note);
            }
        } else {
            sharedItem.setLinkAccess(LinkAccess.PRIVATE);
        }
        Identity identity = new Identity();
        // A positive version identifies the existing share to update; otherwise the identity
        // carries no id.
        if (shareItem != null && shareItem.version > 0) {
            identity.setId(shareItem.version);
        }
        // Reads the name from whichever view is visible, so an edit still in progress is taken
        // from the edit field.
        if (itemNameText != null && itemNameText.getVisibility() == View.VISIBLE) {
            identity.setName(itemNameText.getText().toString());
        } else {
            identity.setName(itemNameEditText.getText().toString());
        }
        sharedItem.setIdentity(identity);
        ShareSettings settings = new ShareSettings();
        settings.setExpirationTime(expiryTime);
        // The owner's GUID and name travel with sharedItem.setOwner(currentUser) above.
        Comment comment = new Comment();
        ShareTarget target = new ShareTarget();
        // From the share list, the target comes from the share request, with priority 0 read as a
        // directory. Otherwise it comes from the browse item, showing its owner text as the
        // display path when that is not empty.
        if (comingFromShareFragment) {
            target.setDirectory(shareItem.priority == 0);
            target.setPath(shareItem.name);
            target.setDisplayPath(shareItem.description);
            sharedItem.setLastModified(this.shareItem.deadline);

        } else {
            target.setDirectory(browseModel.isFolder());
            target.setPath(browseModel.getPath());
            if(!TextUtils.isEmpty(browseModel.getOwner())) {
                target.setDisplayPath(browseModel.getOwner());
            } else {
                target.setDisplayPath(browseModel.getPath());
            }
            // getBytes is divided by 1000 with integer division, so 1500999 becomes 1500.
            sharedItem.setLastModified(browseModel.getBytes() / 1000);
        }

        List<ShareTarget> shareTargets = new ArrayList<ShareTarget>();
        shareTargets.add(target);
        settings.setPaths(shareTargets);
        // Email sending is turned off, while the typed message is still attached to the comment.
        comment.setDontSendEmail(true);
        comment.setEmailMessage(messageEditText.getText().toString());
        settings.setComment(comment);
        sharedItem.setSettings(settings);
        sharedItem.setEntries(sharedUsers);

        SubmitShareTask shareRequestTask = new SubmitShareTask(sharedItem);
        shareRequestTask.execute();

    }

    /**
     * Shows a blank progress dialog, then calls createOrUpdateShareFolder off the main thread. The
     * create flag is true when no share existed (shareItem null) and false for an update.
     */
    private class SubmitShareTask extends AsyncTask<Void, Void, PathCrumb> {

        SharedItem shareRequest;
        ProgressDialog progressDialog;

        public SubmitShareTask(SharedItem shareRequest) {
            this.shareRequest = shareRequest;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", "");
        }

        @Override
        protected PathCrumb doInBackground(Void... arrays) {
            ShareFolderService service = new ShareFolderService(getActivity(), currentUser);
            if (shareItem == null) {
                return service.createOrUpdateShareFolder(shareRequest, true);
            } else {
                return service.createOrUpdateShareFolder(shareRequest, false);
            }
        }

        @Override
        protected void onPostExecute(PathCrumb shareResult) {
            onShareResult(shareResult);
        }

        /**
         * Index 0 means success: it shows a create or update toast, reloads shareItem and resets
         * the form. One specific index maps to the already-exists message, and any other index
         * gives a failure toast. A null result only closes the dialog.
         */
        protected void onShareResult(PathCrumb shareResult) {
            super.onPostExecute(shareResult);
            progressDialog.cancel();
            if (shareResult != null) {
                if (shareResult.getIndex() == 0) {
                    if (shareItem == null) {
                        Toast.makeText(getActivity(), getString(R.string.share_operation_successful), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.share_update_successful), Toast.LENGTH_SHORT).show();
                    }
                    refreshShareItem();
                    resetForm();
                } else if (shareResult.getIndex() == 587204906) {
                    Toast.makeText(getActivity(), getString(R.string.share_already_exists), Toast.LENGTH_SHORT).show();
                } else {
                    if (shareItem == null) {
                        Toast.makeText(getActivity(), getString(R.string.share_operation_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.update_share_operation_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * After a successful submit, clears the message and relabels cancel as close. It switches to
     * modify mode when the reloaded shareItem exists, then refreshes the public-link section and
     * notifies subscribers.
     */
    private void resetForm() {
        messageEditText.setText("");
        // set the cancel button label to close
        cancelButton.setText(R.string.close_panel);
        if (shareItem != null) {
            shareButton.setText(R.string.modify_button);
            unShareButton.setVisibility(View.VISIBLE);
        } else {
            unShareButton.setVisibility(View.GONE);
        }
        updatePublicShareState();
        postShareChanged();
    }

    /**
     * Only server version 10 shows this section. The box is checked for an existing public share.
     * The link row appears only when that share's note is not empty, built by
     * CVUtilMethods.buildWebConsoleUrl from the note.
     */
    private void updatePublicShareState() {
        if(serverVersion == 10) {
            publicShareDetailsLayout.setVisibility(View.VISIBLE);
            publicShareCheckBox.setChecked(shareItem != null && shareItem.access == LinkAccess.PUBLIC);
            if (shareItem != null && shareItem.access == LinkAccess.PUBLIC) {
                if (!TextUtils.isEmpty(shareItem.note)) {
                    Log.d("ShareNewUsersFragment", "public share url is - " + shareItem.note);
                    showPublicLink(CVUtilMethods.buildWebConsoleUrl(currentUser, shareItem.note));
                    publicShareUrlLayout.setVisibility(View.VISIBLE);
                }
            } else {
                publicShareUrlLayout.setVisibility(View.GONE);
                // Unchecks explicitly and appends the "link will appear" text so a non-public
                // share shows the plain description.
                publicShareCheckBox.setChecked(false);
                publicShareDescText.setText(getString(R.string.public_share_description) + " " + getString(R.string.public_link_will_appear));
            }
        } else {
            publicShareDetailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the plain description and makes tapping the URL text hand the link to
     * ShareUtils.shareText.
     */
    private void showPublicLink(final String link) {
        publicShareDescText.setText(getString(R.string.public_share_description));
        publicShareUrlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareUtils.shareText(getActivity(), link);
            }
        });
    }

    /**
     * Asks for confirmation, showing the share label. Only the positive button starts UnshareTask,
     * and nothing happens when the share is null.
     */
    private void confirmUnshare(final ShareRequest shareItem) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        new UnshareTask(shareItem).execute();
                        break;
                }
            }
        };
        if (shareItem != null) {
            Dialog dialog = DialogHelper.createDeleteConfirmDialog(getActivity(),
                    getString(R.string.confirm_unshare_dialog_title),
                    getString(R.string.confirm_unshare_question), shareItem.label, confirmListener).create();
            dialog.show();
        }
    }

    /**
     * Calls deleteOrLeaveShareFolder with UNSHARE off the main thread, without a progress dialog.
     */
    private class UnshareTask extends AsyncTask<Void, Void, PathCrumb> {
        ShareRequest shareItem;

        private UnshareTask(ShareRequest shareItem) {
            this.shareItem = shareItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PathCrumb doInBackground(Void... arrays) {
            ShareFolderService service = new ShareFolderService(getActivity(), currentUser);
            return service.deleteOrLeaveShareFolder(shareItem, "UNSHARE");
        }

        @Override
        protected void onPostExecute(PathCrumb shareResult) {
            onUnshareResult(shareResult);
        }

        protected void onUnshareResult(PathCrumb shareResult) {
            super.onPostExecute(shareResult);
            // Index 0 notifies subscribers and tells the host via onAction("unshare"); any other
            // index shows a failure toast.
            if (shareResult.getIndex() == 0) {
                Toast.makeText(getAppContext(), getString(R.string.unshare_operation_successful), Toast.LENGTH_SHORT).show();
                postShareChanged();
                callback.onAction("unshare");
            } else {
                Toast.makeText(getAppContext(), getString(R.string.unshare_operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ShareEntry selectedShareEntry = (ShareEntry) (adapterView.getItemAtPosition(position));
        Log.d("ShareNewUsersFragment", "user clicked is - " + selectedShareEntry.getRecipient().getName());

        DialogFragment changeAccessFragment = ChangeAccessDialogFragment.newInstance(selectedShareEntry);
        changeAccessFragment.setTargetFragment(ShareNewUsersFragment.this, 1);
        changeAccessFragment.show(getActivity().getSupportFragmentManager(), getAppContext().getString(R.string.modify_share_settings));

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        switch(adapterView.getId()){

            case R.id.access_settings_spinner:

                String sharable_display_name = adapterView.getItemAtPosition(i).toString();

                if(sharable_display_name.equals(getString(R.string.radio_can_view))){
                    accessLevel = AccessLevel.VIEW;
                }else if(sharable_display_name.equals(getString(R.string.radio_can_edit))){
                    accessLevel = AccessLevel.EDIT;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Fetches the existing share's details in the background for the given owner while progressBar
     * is shown.
     */
    private class LoadShareTask extends AsyncTask<ShareRequest, Void, List<SharedItem>> {

        private ViewOptions owner;

        public LoadShareTask(ViewOptions owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SharedItem> doInBackground(ShareRequest... params) {

            ShareFolderService client = new ShareFolderService(getActivity(), owner);

            List<SharedItem> item = client.listShareFolders(params[0], true);
            return item;
        }

        @Override
        protected void onPostExecute(List<SharedItem> result) {
            applyShareDetails(result);
        }

        /**
         * For each returned item, it replaces sharedUsers and the recipient rows, then applies
         * that item's expiry, so with several items the last one wins. Rows are scanned from the
         * end so removals do not shift indices still to be visited. An empty result only hides the
         * progress bar.
         */
        protected void applyShareDetails(List<SharedItem> result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            for (SharedItem sharedItem : result) {
                sharedUsers.clear();
                for (int i = sharedMembersList.getChildCount() - 1; i >= 0; i--) {
                    // Only children tagged with a ShareEntry are recipient rows; other children
                    // stay.
                    if (sharedMembersList.getChildAt(i).getTag() instanceof ShareEntry) {
                        sharedMembersList.removeViewAt(i);
                    }
                }
                sharedUsers.addAll(sharedItem.getEntries());
                refreshSharedUsers();
                updateExpiryDisplay(sharedItem.getSettings().getExpirationTime());
            }
        }
    }

}
