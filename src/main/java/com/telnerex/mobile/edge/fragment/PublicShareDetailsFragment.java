/*
 * Shows and edits the two public links of one shared item, a view link and an upload link, with
 * one tab for each, and creates, updates or removes them through ShareFolderService. onCreate
 * reads the arguments packed by newInstance. onCreateView wires the views, loads both shares from
 * the local share database when the fragment was not opened from the share list, and then draws
 * the card through refreshLayout. The fields currentShare, editableShare and selectedTab are the
 * state that every click handler and task reads. Saves run in SaveShareTask and removals in
 * UnshareTask; on success each posts a ShareChangedEvent, and UnshareTask also reports to the host
 * activity's ShareActionListener.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.ShareFolderService;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Identity;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareBinding;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.sharing.ShareSettings;
import com.telnerex.mobile.base.sharing.ShareTarget;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.edge.TelnerexEdgeApplication;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowseItemListFragment;
import com.telnerex.mobile.edge.event.ShareChangedEvent;
import com.telnerex.mobile.edge.util.DialogHelper;
import com.telnerex.mobile.edge.util.ShareUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PublicShareDetailsFragment extends SlidingMenuFragment {
    private static final String TAG = PublicShareDetailsFragment.class.getSimpleName();
    /**
     * Listener that ignores every action. The callback field holds it before attach and after
     * detach, so a task that finishes late calls this instead of an activity that is gone.
     */
    private static ShareNewUsersFragment.ShareActionListener NO_OP_CALLBACK = new ShareNewUsersFragment.ShareActionListener() {
        @Override
        public void onAction(String action) {}
    };
    /**
     * Share behind the view link (tab 1), or null when the item has no view link. SaveShareTask
     * replaces it with the returned share after a successful save on tab 1.
     */
    private ShareRequest currentShare;
    /**
     * Share behind the upload link (tab 2), kept the same way as currentShare but for tab 2.
     */
    private ShareRequest editableShare;
    private BackupItem browseModel;
    private BackupItem2 client;
    private ViewOptions session;
    /**
     * Expiry chosen in the form, in epoch seconds; 0 means no expiry. It is sent only while
     * setExpiryCheckBox is ticked.
     */
    private long expiryTime;
    /**
     * Link text last built by updateUrlDisplay; it keeps its old value when that method runs while
     * the tab has no share.
     */
    private String shareUrl;
    private ShareNewUsersFragment.ShareActionListener callback = NO_OP_CALLBACK;
    EventBus eventBus;
    TextView descriptionText;
    Button copyUrlButton;
    Button shareUrlButton;
    SharedPreferences prefs;
    ShareDatabaseHelper shareHelper;
    private TabLayout tabLayout;
    private CardView shareCardView;
    private LinearLayout expiryDetailsLayout;
    private TextView expirationDateText;
    private CheckBox setExpiryCheckBox;
    private RelativeLayout passwordDetailsLayout;
    private EditText passwordEditText;
    private TextView changePasswordLabel;
    private CheckBox changePasswordCheckBox;
    private CheckBox setPasswordCheckBox;
    private TextView shareUrlText;
    private Button cancelButton;
    private Button updateShareButton;
    private Button unShareButton;
    /**
     * True when the caller passed both shares in; false means onCreateView queries them from
     * ShareDatabaseHelper using browseModel, which must then be non-null.
     */
    private boolean fromShareFragment;
    // 1 is the view link tab, 2 the upload (edit) link tab.
    private int selectedTab = 1;
    /**
     * Required password complexity level, read from AppPrefs in onCreateView and passed to the
     * password check on save.
     */
    int passwordComplexity = 0;

    /**
     * Packs every input into the argument bundle so that it is restored along with the fragment;
     * onCreate reads each value back under the same key.
     */
    public static PublicShareDetailsFragment newInstance(boolean isComingFromShareFragment,
            ShareRequest currentShareItem, ShareRequest editableShareItem, BackupItem browseItem,
            BackupItem2 clientItem, int selectedTab) {
        PublicShareDetailsFragment contactsFragment = new PublicShareDetailsFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_coming_from_share_fragment", isComingFromShareFragment);
        args.putParcelable("current_share_item", currentShareItem);
        args.putParcelable("editable_public_share", editableShareItem);
        args.putParcelable("browse_model_being_shared", browseItem);
        args.putParcelable("client_this_browse_belongs_to", clientItem);
        args.putInt("selected_tab", selectedTab);
        contactsFragment.setArguments(args);
        return contactsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelnerexEdgeApplication) getActivity().getApplication()).getAppComponent().inject(this);
        fromShareFragment = getArguments().getBoolean("is_coming_from_share_fragment");
        // A missing tab argument falls back to 1, the view link tab.
        selectedTab = getArguments().getInt("selected_tab", 1);
        // Each parcelable is copied only when present, so a missing argument leaves its field null
        // instead of failing here.
        if (getArguments().getParcelable("browse_model_being_shared") != null) {
            browseModel = getArguments().getParcelable("browse_model_being_shared");
        }
        if (getArguments().getParcelable("client_this_browse_belongs_to") != null) {
            client = getArguments().getParcelable("client_this_browse_belongs_to");
        }
        if (getArguments().getParcelable("current_share_item") != null) {
            currentShare = getArguments().getParcelable("current_share_item");
        }
        if (getArguments().getParcelable("editable_public_share") != null) {
            editableShare = getArguments().getParcelable("editable_public_share");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_public_share_details, container, false);
        // The current user is needed later for the link host, the protocol, ownership and the
        // database lookups, so it must be available before the view is built.
        session = CurrentUserCache.getCurrentUser();
        shareHelper = new ShareDatabaseHelper(getActivity());
        passwordComplexity = AppPrefs.getPasswordComplexityLevel(getActivity());
        LinearLayout shareLinkLayout = (LinearLayout) root.findViewById(R.id.publicShareUrlLL);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        if (Customization.getColor(R.layout.toolbar) != null) {
            tabLayout.setBackgroundColor(Customization.getColor(R.layout.toolbar));
        }
        // When the last browsed path contains the marker checked here, every touch on the second
        // tab is consumed and a snackbar is shown instead, so the upload tab cannot be picked by
        // touch.
        if(BrowseItemListFragment.lastPath.contains("%Photo%")){
            LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
            tabStrip.getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ShareUtils.showSnackbar(root, "Edit feature not supported under Moniker Photos!");
                    return true;
                }
            });
        }
        // Maps tab positions onto selectedTab: position 0 gives 1 and any other position gives 2.
        // The card is then redrawn with the slide animation.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Selected tab position is - " + tab.getPosition());
                if (tab.getPosition() == 0) {
                    selectedTab = 1;
                } else {
                    selectedTab = 2;
                }
                refreshLayout(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        shareCardView = (CardView) root.findViewById(R.id.publicShareCardView);
        // Loads both shares by path, sequence, depth, the session's count and the link level, with
        // one query for each link type.
        if (!fromShareFragment) {
            currentShare = shareHelper.getShareModel(browseModel.getPath(), browseModel.getSequence(),
                    browseModel.getDepth(), session.getCount(), Permissions.LinkAccess.PUBLIC.getLevel());
            editableShare = shareHelper.getShareModel(browseModel.getPath(), browseModel.getSequence(),
                    browseModel.getDepth(), session.getCount(), Permissions.LinkAccess.PUBLICUPLOAD.getLevel());
            // If only an upload link exists, the upload tab opens first. In every other case the
            // view tab stays selected.
            if (currentShare == null && editableShare != null) {
                selectedTab = 2;
            }
        }
        descriptionText = (TextView) root.findViewById(R.id.publicLinkDescriptionTV);
        shareUrlText = (TextView) shareLinkLayout.findViewById(R.id.publicShareUrl);
        copyUrlButton = (Button) shareLinkLayout.findViewById(R.id.copyUrl);
        copyUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever link text is on screen, so it matches the tab last drawn by
                // updateUrlDisplay.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Url", shareUrlText.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.link_copied_successfully), Toast.LENGTH_SHORT).show();
            }
        });
        shareUrlButton = (Button) shareLinkLayout.findViewById(R.id.shareUrl);
        prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        shareUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share button acts on the selected tab's share and does nothing while that
                // tab has no share; this keeps buildShareMessage from running without one.
                ShareRequest model = selectedTab == 1 ? currentShare : editableShare;
                if (model == null) {
                    return;
                }
                // archived is read here as the password flag. For a protected link the hint dialog
                // runs first, unless the user earlier chose never to see it again.
                boolean isPasswordProvided = model.archived;
                if (isPasswordProvided && !prefs.getBoolean("password_hint_shown", false)) {
                    showPasswordHint();
                } else {
                    sendShareMessage();
                }
            }
        });
        // Both link buttons stay disabled until updateUrlDisplay has a link to show.
        copyUrlButton.setEnabled(false);
        shareUrlButton.setEnabled(false);
        LinearLayout expiryLayout = (LinearLayout) root.findViewById(R.id.expiryLL);
        setExpiryCheckBox = (CheckBox) expiryLayout.findViewById(R.id.setExpiryCB);
        setExpiryCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox clickedCheckBox = (CheckBox) view;
                // Ticking opens the date picker with no preset date, and the chosen date arrives
                // later in onActivityResult. Unticking clears the expiry at once.
                if (clickedCheckBox.isChecked()) {
                    showDatePicker(0);
                } else {
                    setExpiryTime(0);
                }
            }
        });
        expiryDetailsLayout = (LinearLayout) root.findViewById(R.id.expiryDetailsLL);
        expirationDateText = (TextView) expiryDetailsLayout.findViewById(R.id.expirationDateValue);
        LinearLayout passwordLayout = (LinearLayout) root.findViewById(R.id.passwordLayout);
        setPasswordCheckBox = (CheckBox) passwordLayout.findViewById(R.id.setPasswordCB);
        setPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox clickedCheckBox = (CheckBox) view;
                // SET shows an empty password field and forces the soft keyboard up. Unticking
                // hides the whole password section, so the next save sends passwordSet false.
                if (clickedCheckBox.isChecked()) {
                    setPasswordMode("SET");
                    passwordEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    setPasswordMode("REMOVE");
                }
            }
        });
        passwordDetailsLayout = (RelativeLayout) passwordLayout.findViewById(R.id.passwordDetailsLL);
        passwordEditText = (EditText) passwordDetailsLayout.findViewById(R.id.passwordEditText);
        changePasswordCheckBox = (CheckBox) passwordDetailsLayout.findViewById(R.id.changePasswordCB);
        changePasswordLabel = (TextView) passwordDetailsLayout.findViewById(R.id.changePasswordLabel);
        // The field stays hidden until SET, CHANGE or the change-password box shows it.
        passwordEditText.setVisibility(View.GONE);
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {}
        });
        changePasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox clickedCheckBox = (CheckBox) view;
                // Ticking lets the user type a new password for a protected link. Unticking only
                // hides the field, and because both save methods read the password only while the
                // field is shown, no new password is sent afterwards.
                if (clickedCheckBox.isChecked()) {
                    setPasswordMode("CHANGE");
                    passwordEditText.setVisibility(View.VISIBLE);
                    passwordEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    passwordEditText.setVisibility(View.GONE);
                }
            }
        });
        expiryDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the shown expiry reopens the picker preset to the stored expiry of the
                // tab's share, not to a date picked but not yet saved.
                ShareRequest share = selectedTab == 1 ? currentShare : editableShare;
                if (share != null) {
                    showDatePicker(share.created);
                }
            }
        });
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        updateShareButton = (Button) root.findViewById(R.id.updateShare);
        unShareButton = (Button) root.findViewById(R.id.unShare);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onAction("cancel");
            }
        });
        updateShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isPasswordValid = true;
                // The password is checked only while its field is visible. A hidden field means no
                // new password is sent, so validation is skipped.
                if (passwordEditText != null && passwordEditText.isShown()) {
                    isPasswordValid = isPasswordValid();
                }
                if (isPasswordValid) {
                    // currentShare is passed as existingShare whatever the tab; for tab 2,
                    // updateShare reads editableShare itself.
                    updateShare(browseModel, currentShare);
                } else {
                    // The error text matches the configured complexity level, falling back to the
                    // generic message for any other level.
                    String errorMsg = getString(R.string.public_share_password_invalid);
                    if (passwordComplexity == Permissions.PasswordComplexity.STRONG_COMPLEXITY.getLevel()) {
                        errorMsg = getString(R.string.public_share_password_strong_complexity_error);
                    } else if (passwordComplexity == Permissions.PasswordComplexity.MEDIUM_COMPLEXITY.getLevel()) {
                        errorMsg = getString(R.string.public_share_password_medium_complexity_error);
                    }
                    passwordEditText.setError(errorMsg);
                }
            }
        });
        unShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument is passed in, but confirmUnshare takes the share of the selected
                // tab when the user confirms.
                confirmUnshare(currentShare);
            }
        });
        if (selectedTab == 2) {
            tabLayout.getTabAt(1).select();
        } else {
            // When selectedTab is 2 the select() call above has already fired the listener, which
            // ran refreshLayout, so it runs here only for the view link tab.
            refreshLayout(false);
        }
        return root;
    }

    /**
     * Redraws the card for selectedTab. The password and expiry controls are reset first so that
     * values from the other tab do not carry over, and are then filled from the tab's share. When
     * the tab has no share, postShareChangedEvent runs right after the reset; both boxes are
     * unticked at that point, so it sends a create request with expiry 0 and passwordSet false.
     */
    private void refreshLayout(boolean animate) {
        updateDescription();
        setPasswordCheckBox.setChecked(false);
        setPasswordMode("REMOVE");
        setExpiryTime(0);
        if (selectedTab == 1) {
            // The unshare label is set even when the button is about to be hidden, so it is
            // already correct once a share exists.
            unShareButton.setText(R.string.unshare_view_link_action);
            if (currentShare == null) {
                unShareButton.setVisibility(View.GONE);
                postShareChangedEvent();
            } else {
                updateUrlDisplay();
                setExpiryTime(currentShare.created);
                setPasswordMode("DISPLAY");
                unShareButton.setVisibility(View.VISIBLE);
            }
        } else {
            unShareButton.setText(R.string.unshare_edit_link_action);
            if (editableShare == null) {
                unShareButton.setVisibility(View.GONE);
                postShareChangedEvent();
            } else {
                updateUrlDisplay();
                setExpiryTime(editableShare.created);
                setPasswordMode("DISPLAY");
                unShareButton.setVisibility(View.VISIBLE);
            }
        }
        // Tab 2 slides the card out to the right and tab 1 slides it to the left.
        if (animate) {
            int animationId = selectedTab == 2 ? R.anim.slide_out_right : R.anim.slide_out_left;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
            shareCardView.startAnimation(animation);
        }
    }

    private void updateDescription() {
        if (selectedTab == 1) {
            descriptionText.setText(R.string.public_link_note);
        } else if (selectedTab == 2) {
            descriptionText.setText(R.string.public_upload_link_note);
        }
    }

    /**
     * Dialog shown before a password-protected link is shared. OK just sends the message. The
     * negative button first stores password_hint_shown, so the share button skips this dialog from
     * then on, and then sends. Any other button does nothing.
     */
    private void showPasswordHint() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("password_hint_shown", true);
                        editor.commit();
                        sendShareMessage();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        sendShareMessage();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // The builder comes from the delete-confirm helper with an empty item name; its positive
        // and negative buttons are then set here, both to the same listener.
        AlertDialog.Builder builder = DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.password),
                getString(R.string.include_password_message), "", listener);
        builder.setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.never_show_again, listener);
        builder.show();
    }

    /**
     * Hands the finished text to ShareUtils, which receives it with the activity.
     */
    private void sendShareMessage() {
        ShareUtils.shareText(getActivity(), buildShareMessage());
    }

    /**
     * Builds the text sent along with the link, and needs a non-null share for the selected tab.
     * Example: priority 1, label Report and a share with no expiry or password give "File [Report]
     * has been shared by" and the sender, a blank line, then "To view the shared file, click" and
     * the link.
     */
    private String buildShareMessage() {
        StringBuilder builder = new StringBuilder();
        ShareRequest request = selectedTab == 1 ? currentShare : editableShare;
        if (request.priority == 1) {
            builder.append("File ");
        } else {
            builder.append("Folder ");
        }
        builder.append("[").append(request.label).append("] has been shared by ");
        // The sender is the session's icon text when it is non-empty; otherwise the share's
        // summary is used.
        if (session.getIcon() != null && !CVUtilMethods.isEmptyText(session.getIcon())) {
            builder.append(session.getIcon());
        } else {
            builder.append(request.summary);
        }
        builder.append("\n \n");
        builder.append("To view the shared ");
        if (request.priority == 1) {
            builder.append("file, ");
        } else {
            builder.append("folder, ");
        }
        builder.append("click ").append(shareUrlText.getText().toString());
        // The expiry line is added only when created is positive. created is read as seconds and
        // multiplied by 1000 for Date.
        if (request.created > 0) {
            builder.append(String.format("\n\n Link expires on - "
                    + DateFormat.getDateFormat(getActivity()).format(new Date(request.created * 1000))));
        }
        // Only the need for a password is stated; this method never adds the password itself to
        // the message.
        if (request.archived) {
            builder.append(String.format("\n Please use password to view share - "));
        }
        return builder.toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ShareActionListener; attaching to any other activity
        // throws IllegalStateException.
        if (!(activity instanceof ShareNewUsersFragment.ShareActionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callback = (ShareNewUsersFragment.ShareActionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so that tasks finishing after detach call the no-op
        // listener.
        callback = NO_OP_CALLBACK;
    }

    /**
     * Opens ExpiryDateDialog preset to date, where 0 means none. It cannot be cancelled by back or
     * by outside taps, and it targets this fragment with request code 22 so its result returns
     * through onActivityResult.
     */
    private void showDatePicker(long date) {
        ExpiryDateDialog datepicker = ExpiryDateDialog.newInstance(date);
        datepicker.setCancelable(false);
        datepicker.setTargetFragment(this, 22);
        datepicker.show(getActivity().getSupportFragmentManager(), "Pick a date");
    }

    /**
     * Stores the expiry in seconds and syncs the UI. Any positive value ticks the box and shows
     * the date, for example 1500000000 becomes 1500000000000 ms for Date. Zero or a negative value
     * unticks the box and hides the row.
     */
    private void setExpiryTime(long epochSeconds) {
        expiryTime = epochSeconds;
        if (expiryTime > 0) {
            setExpiryCheckBox.setChecked(true);
            expiryDetailsLayout.setVisibility(View.VISIBLE);
            java.text.DateFormat format = DateFormat.getDateFormat(getActivity());
            this.expirationDateText.setText(format.format(new Date(expiryTime * 1000)));
        } else {
            setExpiryCheckBox.setChecked(false);
            expiryDetailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the password section between four modes matched without regard to case; any other
     * string changes nothing. SET and CHANGE show the input field, REMOVE hides the section, and
     * DISPLAY shows the saved state of the tab's share.
     */
    private void setPasswordMode(String mode) {
        if (mode.equalsIgnoreCase("SET")) {
            passwordDetailsLayout.setVisibility(View.VISIBLE);
            changePasswordLabel.setText(getString(R.string.password));
            passwordEditText.setVisibility(View.VISIBLE);
            // SET is for a link with no password yet, so the change-password box is hidden.
            changePasswordCheckBox.setVisibility(View.GONE);
        } else if (mode.equalsIgnoreCase("CHANGE")) {
            passwordDetailsLayout.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.VISIBLE);
            changePasswordLabel.setText(getString(R.string.change_password));
        } else if (mode.equalsIgnoreCase("REMOVE")) {
            passwordDetailsLayout.setVisibility(View.GONE);
        } else if (mode.equalsIgnoreCase("DISPLAY")) {
            // DISPLAY clears typed text and hides the field. For a share with archived set, it
            // shows the change-password option unticked and ticks setPasswordCheckBox; otherwise
            // it unticks that box and hides the section.
            passwordEditText.setText("");
            passwordEditText.setVisibility(View.GONE);
            if (selectedTab == 1) {
                if (currentShare != null && currentShare.archived) {
                    passwordDetailsLayout.setVisibility(View.VISIBLE);
                    changePasswordLabel.setText(getString(R.string.change_password));
                    changePasswordCheckBox.setVisibility(View.VISIBLE);
                    changePasswordCheckBox.setChecked(false);
                    setPasswordCheckBox.setChecked(true);
                } else {
                    setPasswordCheckBox.setChecked(false);
                    passwordDetailsLayout.setVisibility(View.GONE);
                }
            } else {
                if (editableShare != null && editableShare.archived) {
                    passwordDetailsLayout.setVisibility(View.VISIBLE);
                    changePasswordLabel.setText(getString(R.string.change_password));
                    changePasswordCheckBox.setVisibility(View.VISIBLE);
                    changePasswordCheckBox.setChecked(false);
                    setPasswordCheckBox.setChecked(true);
                } else {
                    setPasswordCheckBox.setChecked(false);
                    passwordDetailsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Delegates to CVUtilMethods with the typed text and the complexity level read in
     * onCreateView.
     */
    private boolean isPasswordValid() {
        String password = passwordEditText.getText().toString();
        return CVUtilMethods.isValidPassword(password, passwordComplexity);
    }

    /**
     * Builds a SharedItem for the selected tab's link type from the shared item and the current
     * form state, then starts SaveShareTask with isUpdate true, which calls createPublicLink with
     * true. refreshLayout calls this when the tab has no share. The identity gets a name but no
     * id.
     */
    private void postShareChangedEvent() {
        SharedItem sharedItem = new SharedItem();
        ShareSettings settings = new ShareSettings();
        ShareTarget target = new ShareTarget();
        sharedItem.setOwner(session);
        if (selectedTab == 1) {
            sharedItem.setLinkAccess(Permissions.LinkAccess.PUBLIC);
        } else {
            sharedItem.setLinkAccess(Permissions.LinkAccess.PUBLICUPLOAD);
        }
        Identity identity = new Identity();
        // When opened from the share list, the client location is rebuilt from the share's own
        // fields, preferring currentShare and falling back to editableShare, so at least one of
        // them must be non-null.
        if (fromShareFragment) {
            BackupItem2 location = new BackupItem2();
            ShareRequest request = currentShare != null ? currentShare : editableShare;
            location.setItemState(request.rank);
            location.setVersion(request.offset);
            location.setName(request.message);
            location.setCount(request.order);
            location.setFlags(request.state);
            location.setRevision(request.limit);
            location.setPinned(request.locked);
            location.setRank(request.rank);
            sharedItem.setClient(location);
            identity.setName(request.label);
            // priority 0 marks a directory here, which agrees with buildShareMessage, where 1
            // means a file.
            target.setDirectory(request.priority == 0);
            target.setPath(request.name);
            target.setDisplayPath(request.description);
            sharedItem.setLastModified(request.deadline);
        } else {
            // Otherwise the item comes from browseModel and client. The display path is the owner
            // when that is non-empty and the path when it is not, and lastModified is getBytes
            // divided by 1000, so 1500000000000 becomes 1500000000.
            sharedItem.setClient(client);
            identity.setName(browseModel.getPath());
            target.setDirectory(browseModel.isFolder());
            target.setPath(browseModel.getPath());
            if (!CVUtilMethods.isEmptyText(browseModel.getOwner())) {
                target.setDisplayPath(browseModel.getOwner());
            } else {
                target.setDisplayPath(browseModel.getPath());
            }
            sharedItem.setLastModified(browseModel.getBytes() / 1000);
        }
        sharedItem.setIdentity(identity);
        // Cloud id and edge flag are copied from the client set above, which must therefore be
        // non-null.
        settings.setCloudId(sharedItem.getClient().getRank());
        settings.setEdgeClient(sharedItem.getClient().isEnabled());
        // Expiry is sent only while its box is ticked, and 0 otherwise. A password is sent only
        // while its field is visible, so a kept password is flagged as set without a new value.
        if (setExpiryCheckBox.isChecked()) {
            settings.setExpirationTime(expiryTime);
        } else {
            settings.setExpirationTime(0L);
        }
        if (setPasswordCheckBox.isChecked()) {
            settings.setPasswordSet(true);
            if(passwordEditText.isShown()) {
                settings.setPassword(passwordEditText.getText().toString());
            }
        } else {
            settings.setPasswordSet(false);
        }
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        targets.add(target);
        settings.setPaths(targets);
        sharedItem.setSettings(settings);
        new SaveShareTask(sharedItem, true).execute();
    }

    /**
     * Saves changes to the tab's existing link. Unlike postShareChangedEvent, it sets the identity
     * id from the share's version so the service addresses that link, adds the link path from
     * note, and starts SaveShareTask with isUpdate false.
     */
    private void updateShare(BackupItem browseItem, ShareRequest existingShare) {
        SharedItem sharedItem = new SharedItem();
        ShareSettings shareSettings = new ShareSettings();
        ShareTarget shareTarget = new ShareTarget();
        Identity identity = new Identity();
        if (fromShareFragment) {
            BackupItem2 location = new BackupItem2();
            ShareRequest request = currentShare != null ? currentShare : editableShare;
            location.setItemState(request.rank);
            location.setVersion(request.offset);
            location.setName(request.message);
            location.setCount(request.order);
            location.setFlags(request.state);
            location.setRevision(request.limit);
            location.setPinned(request.locked);
            location.setRank(request.rank);
            sharedItem.setClient(location);
            shareTarget.setDirectory(request.priority == 0);
            shareTarget.setPath(request.name);
            shareTarget.setDisplayPath(request.description);
            sharedItem.setLastModified(request.deadline);
            if (selectedTab == 1) {
                // From the share list, tab 1 takes the id from the existingShare argument and tab
                // 2 from editableShare. Id and name are set only when version is positive;
                // otherwise the identity stays empty.
                if (existingShare != null && existingShare.version > 0) {
                    identity.setId(existingShare.version);
                    identity.setName(existingShare.label);
                }
            } else {
                if (editableShare != null && editableShare.version > 0) {
                    identity.setId(editableShare.version);
                    identity.setName(editableShare.label);
                }
            }
        } else {
            sharedItem.setClient(client);
            shareTarget.setDirectory(browseItem.isFolder());
            // Both branches set the same path; only the display path changes, to the owner when it
            // is non-empty.
            if (!CVUtilMethods.isEmptyText(browseItem.getOwner())) {
                shareTarget.setPath(browseItem.getPath());
                shareTarget.setDisplayPath(browseItem.getOwner());
            } else {
                shareTarget.setPath(browseItem.getPath());
                shareTarget.setDisplayPath(browseItem.getPath());
            }
            sharedItem.setLastModified(browseItem.getBytes() / 1000);
            // From a browse item the tab's share is read directly; nothing is sent while the tab
            // has no share.
            if ((selectedTab == 1 ? currentShare : editableShare) == null) {
                return;
            }
            if (selectedTab == 1) {
                identity.setId(currentShare.version);
            } else {
                identity.setId(editableShare.version);
            }
            identity.setName(browseItem.getPath());
        }
        sharedItem.setOwner(session);
        // The public link carries the link path of the tab's share when one exists.
        if (selectedTab == 1) {
            sharedItem.setLinkAccess(Permissions.LinkAccess.PUBLIC);
            if (currentShare != null) {
                sharedItem.setPublicLink(currentShare.note);
            }
        } else {
            sharedItem.setLinkAccess(Permissions.LinkAccess.PUBLICUPLOAD);
            if (editableShare != null) {
                sharedItem.setPublicLink(editableShare.note);
            }
        }
        sharedItem.setIdentity(identity);
        // Client fields, expiry and password follow the same rules as in postShareChangedEvent.
        shareSettings.setCloudId(sharedItem.getClient().getRank());
        shareSettings.setEdgeClient(sharedItem.getClient().isEnabled());
        if (setExpiryCheckBox.isChecked()) {
            shareSettings.setExpirationTime(expiryTime);
        } else {
            shareSettings.setExpirationTime(0L);
        }
        if (setPasswordCheckBox.isChecked()) {
            shareSettings.setPasswordSet(true);
            if(passwordEditText.isShown()) {
                shareSettings.setPassword(passwordEditText.getText().toString());
            }
        } else {
            shareSettings.setPasswordSet(false);
        }
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        targets.add(shareTarget);
        shareSettings.setPaths(targets);
        sharedItem.setSettings(shareSettings);
        new SaveShareTask(sharedItem, false).execute();
    }

    private void updateUrlDisplay() {
        String protocol = "http";
        if (session.isVisible()) {
            protocol = "https";
        }
        if (selectedTab == 1) {
            if (currentShare != null) {
                shareUrl = protocol + "://" + session.getCategory() + currentShare.note;
            }
        } else {
            if (editableShare != null) {
                shareUrl = protocol + "://" + session.getCategory() + editableShare.note;
            }
        }
        shareUrlText.setText(shareUrl);
        copyUrlButton.setEnabled(true);
        shareUrlButton.setEnabled(true);
    }

    private class SaveShareTask extends AsyncTask<Void, Void, ShareBinding> {
        private SharedItem shareRequest;
        private boolean isUpdate;
        /**
         * Set when the task object is built, before execute, so it holds selectedTab as it was
         * when the request was assembled.
         */
        private final int tab = selectedTab;

        public SaveShareTask(SharedItem shareRequest, boolean isUpdate) {
            this.shareRequest = shareRequest;
            this.isUpdate = isUpdate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The tab layout is marked unclickable while the request runs; onPostExecute and
            // onCancelled mark it clickable again.
            tabLayout.setClickable(false);
        }

        @Override
        protected ShareBinding doInBackground(Void... params) {
            ShareFolderService service = new ShareFolderService(getActivity(), session);
            // isUpdate is passed straight through as createPublicLink's second argument.
            if (isUpdate) {
                return service.createPublicLink(shareRequest, true);
            }
            return service.createPublicLink(shareRequest, false);
        }

        @Override
        protected void onPostExecute(ShareBinding shareBinding) {
            super.onPostExecute(shareBinding);
            // shareBinding must be non-null. When its result is null, only the tab layout is
            // re-enabled and the password section is left as it was.
            PathCrumb httpStatus = shareBinding.getResult();
            tabLayout.setClickable(true);
            if (httpStatus != null) {
                // Index 0 is success: a ShareChangedEvent is posted, the returned share replaces
                // the captured tab's field, and the link is redrawn. With isUpdate true the
                // unshare button is shown; otherwise a success toast appears.
                if (httpStatus.getIndex() == 0) {
                    postShareChangedEvent2();
                    // The returned share is stored in the field for the tab selected when the
                    // request started. The tab layout is marked unclickable while the request runs.
                    if (tab == 1) {
                        currentShare = shareBinding.getRequest();
                    } else {
                        editableShare = shareBinding.getRequest();
                    }
                    if (isUpdate) {
                        unShareButton.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.share_update_successful), Toast.LENGTH_SHORT).show();
                    }
                    updateUrlDisplay();
                } else if (httpStatus.getIndex() == 587204906) {
                    Toast.makeText(getActivity(), getString(R.string.share_already_exists), Toast.LENGTH_SHORT).show();
                } else {
                    // The failure message uses the tab shown now, not the captured one. It reports
                    // a failed create when that tab has no share and a failed update when it has
                    // one.
                    if (selectedTab == 1) {
                        if (currentShare == null) {
                            Toast.makeText(getActivity(), getString(R.string.share_operation_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.update_share_operation_failed), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (editableShare == null) {
                            Toast.makeText(getActivity(), getString(R.string.share_operation_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.update_share_operation_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Runs after every non-null result, so the typed password is cleared and the
                // section matches the tab's share, which may now be the new one.
                setPasswordMode("DISPLAY");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Without this, a cancelled request would leave the tabs unclickable.
            tabLayout.setClickable(true);
        }
    }

    /**
     * eventBus is never assigned in this class, so it must be set before any task completes.
     */
    private void postShareChangedEvent2() {
        eventBus.post(new ShareChangedEvent());
    }

    /**
     * Asks before removing the tab's link. The name shown is the tab's share label, so the tab
     * must have a share; refreshLayout hides the unshare button when it has none. The share is
     * read from the tab again when the positive button is pressed, and any other button does
     * nothing.
     */
    private void confirmUnshare(final ShareRequest shareItem) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        if (selectedTab == 1) {
                            new UnshareTask(currentShare).execute();
                        } else {
                            new UnshareTask(editableShare).execute();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        String itemName;
        String question;
        if (selectedTab == 1) {
            itemName = currentShare.label;
            question = getString(R.string.confirm_remove_view_link_question);
        } else {
            itemName = editableShare.label;
            question = getString(R.string.confirm_remove_edit_link_question);
        }
        DialogHelper.createDeleteConfirmDialog(getActivity(), getString(R.string.confirm_unshare_dialog_title),
                question, itemName, listener).show();
    }

    /**
     * Removes one link off the main thread through deleteOrLeaveShareFolder with the UNSHARE
     * action.
     */
    private class UnshareTask extends AsyncTask<Void, Void, PathCrumb> {
        ShareRequest share;

        private UnshareTask(ShareRequest shareItem) {
            this.share = shareItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PathCrumb doInBackground(Void... params) {
            ShareFolderService service = new ShareFolderService(getActivity(), session);
            return service.deleteOrLeaveShareFolder(share, "UNSHARE");
        }

        @Override
        protected void onPostExecute(PathCrumb httpStatus) {
            super.onPostExecute(httpStatus);
            // httpStatus must be non-null. On success it shows a toast, posts ShareChangedEvent,
            // then sends unshare and cancel to the host in that order; on failure it only shows a
            // toast. The toasts use the application context.
            if (httpStatus.getIndex() == 0) {
                Toast.makeText(getAppContext(), getAppContext().getString(R.string.unshare_operation_successful), Toast.LENGTH_SHORT).show();
                postShareChangedEvent2();
                callback.onAction("unshare");
                callback.onAction("cancel");
            } else {
                Toast.makeText(getAppContext(), getAppContext().getString(R.string.unshare_operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 22, which showDatePicker sets, together with result code 23
        // and non-null data. A missing extra reads as 0, which setExpiryTime turns into no expiry.
        if (requestCode == 22) {
            if (resultCode == 23) {
                if (data != null) {
                    setExpiryTime(data.getLongExtra(ExpiryDateDialog.EXTRA_EXPIRY_DATE, 0L));
                }
            }
        }
    }
}
