/*
 * Shows the details of one or more browse items and manages the tags of starred items. onCreate
 * reads the items, share model and preview values from the arguments, decides whether tags may be
 * edited and loads the drive client from the local database. onCreateView then fills the detail
 * rows from the first item and, for starred items on a new enough server, wires the tag controls.
 * Tag reads and writes run in TagLoadTask and TagUpdateTask, whose results change the shared tag
 * views only while the fragment is still added.
 */
package com.telnerex.mobile.edge.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.browse.TagService;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.profile.ServerProfile;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.FileTypes;
import com.telnerex.mobile.edge.R;

import java.util.ArrayList;
import java.util.List;

public class BrowseItemDetailFragment extends SlidingMenuFragment {

	/**
	 * Starts as a no-op object so the field is never null before onAttach replaces it with the
	 * host activity.
	 */
	private BrowseItemDetailCallbacks callbacks = NO_OP_CALLBACKS;
	private Toolbar toolbar;
  EditText tagInput;
	Button submitTagButton;
	TagContainerLayout existingTagsLayout;
	LinearLayout tagsInfoLayout;
	LinearLayout addTagsLayout;
  /**
   * Items passed in under browse_items. onCreateView reads the first one, so the list must hold at
   * least one item by then. The tag tasks send the whole list to TagService.
   */
  private ArrayList<BackupItem> selectedItems;
	private BackupItem selectedItem;
  private ShareRequest shareModel;
  /**
   * Decided once in onCreate. It controls whether the add-tag row is shown and whether a long
   * press on a tag offers deletion.
   */
  private boolean canEditTags;
  private BackupItem2 client;
  private ClientDatabase clientRepository;
  private ViewOptions currentUser;
  /**
   * True only when exactly one item was passed. With several items the detail rows are hidden and
   * only the tag section may show.
   */
  private boolean singleItem;
  private int previewPosition;
  private int previewTotalSize;


  public interface BrowseItemDetailCallbacks {
  }

  /**
   * Default used until onAttach. The interface declares no methods, so this object carries no
   * behaviour.
   */
  private static BrowseItemDetailCallbacks NO_OP_CALLBACKS = new BrowseItemDetailCallbacks() {
  };
  private FavoritesDatabase itemHelper;
  private Button addToFavoritesButton;
  private Button removeFromFavoritesButton;
  private boolean splitView = false;

  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    // In split view the host is a LandingPageListActivity (see onActivityCreated), and the action
    // bar title is not changed here.
    splitView = getArguments().getBoolean("split_view", false);
    if (getArguments().containsKey("browse_items")) {
      selectedItems = getArguments().getParcelableArrayList("browse_items");

      // A null list leaves singleItem false.
      if (null != selectedItems && selectedItems.size() == 1) {
          singleItem = true;
      }

      ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
      if (!splitView && singleItem) {
          actionBar.setTitle(selectedItems.get(0).getPath());
      }
    }
    if (getArguments().containsKey("share_model")) {
      shareModel = getArguments().getParcelable("share_model");
    }
    if (getArguments().containsKey("browse_preview_position")) {
      previewPosition = getArguments().getInt("browse_preview_position");
    }
    if (getArguments().containsKey("browse_preview_total_size")) {
      previewTotalSize = getArguments().getInt("browse_preview_total_size");
    }
    currentUser = LoginHandler.getCurrentSession(getActivity());
    // Tags are editable unless the item comes through a share whose kind differs from the current
    // session's getCount() value; in that case only EDIT access allows editing. For example, no
    // share model or a matching kind gives true, while a differing kind with a non-EDIT level
    // gives false.
    if (shareModel != null && shareModel.kind != currentUser.getCount()){
      canEditTags = (shareModel.accessLevel == Permissions.AccessLevel.EDIT);
    } else {
      canEditTags = true;
    }
    clientRepository = new ClientDatabase(getActivity());
    // client is used later only to build the location text of starred items.
    client = clientRepository.getDriveClient(currentUser.getCount(), currentUser.getCategory());  }

  @Override
  public void onActivityCreated (@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (splitView) {
        // This cast needs a LandingPageListActivity host whenever split_view is set. Every item on
        // that host toolbar's menu is then cleared.
        toolbar = ((LandingPageListActivity)getActivity()).getToolbar();
        toolbar.getMenu().clear();
      }
  }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that does not implement the callback interface fails at once
		// with IllegalStateException.
		if (!(activity instanceof BrowseItemDetailCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		callbacks = (BrowseItemDetailCallbacks) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_browseitem_detail, container, false);
    itemHelper = new FavoritesDatabase(getActivity());
    new ClientDatabase(getActivity());
    LoginHandler.getCurrentSession(getActivity());

		LinearLayout itemDetailsLayout = (LinearLayout) rootView.findViewById(R.id.itemDetails);
    RelativeLayout bottomPanel = (RelativeLayout) rootView.findViewById(R.id.bottomPanel);
		TextView itemTypeView = (TextView) rootView.findViewById(R.id.tvItemType);
		TextView backupSizeView = (TextView) rootView.findViewById(R.id.tvBackupSize);
		TableRow itemLocationRow = (TableRow) rootView.findViewById(R.id.itemLocationRow);
		TextView itemLocationView = (TextView) rootView.findViewById(R.id.tvItemLocation);
		TextView modifiedTimeView = (TextView) rootView.findViewById(R.id.tvModifiedTime);
    addToFavoritesButton = (Button)rootView.findViewById(R.id.addToFavorites);
    removeFromFavoritesButton = (Button)rootView.findViewById(R.id.removeFromFavorites);
    rootView.findViewById(R.id.ViewColorPickerHelper1);
    rootView.findViewById(R.id.ViewColorPickerHelper2);
    Button previewButton = (Button)rootView.findViewById(R.id.preview);
    Button downloadButton = (Button)rootView.findViewById(R.id.download);
    tagsInfoLayout = rootView.findViewById(R.id.tagsInfoLL);
    addTagsLayout = rootView.findViewById(R.id.addTagsLL);
    tagInput = rootView.findViewById(R.id.etTags);
    submitTagButton = rootView.findViewById(R.id.btSubmit);
    // When a toolbar colour is configured, the submit button reuses it so the button matches the
    // toolbar.
    if (Customization.getColor(R.layout.toolbar) != null) {
      submitTagButton.setBackgroundColor(Customization.getColor(R.layout.toolbar));
    }
    existingTagsLayout = rootView.findViewById(R.id.existingTagsLayout);
    existingTagsLayout.setTheme(-1);
    existingTagsLayout.setBackgroundColor(-1);
    existingTagsLayout.setBorderColor(0);
    existingTagsLayout.setTagBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
    existingTagsLayout.setTagBorderColor(0);
    existingTagsLayout.setTagTextColor(-1);
    // Read in both branches. The detail rows use it for a single item, and the starred check below
    // uses the first item even when several were passed.
    selectedItem = selectedItems.get(0);
		if (singleItem) {
      if (selectedItem.folder) {
        itemTypeView.setText(R.string.folder);
      } else {
        // For starred items the media type is judged from getOwner() instead of getName(), the
        // same switch the location row makes below.
        String type = selectedItem.getName();
        if(selectedItem.isStarred()) {
          type=selectedItem.getOwner();
        }
        // Anything FileTypes does not classify as image, video or audio is shown as a plain file.
        UploadTask.MediaType mediaType = FileTypes.getInstance().getCategory(type);
        if (mediaType == UploadTask.MediaType.IMAGE) {
          itemTypeView.setText(R.string.image);
        } else if (mediaType == UploadTask.MediaType.VIDEO) {
          itemTypeView.setText(R.string.video);
        } else if (mediaType == UploadTask.MediaType.AUDIO) {
          itemTypeView.setText(R.string.audio);
        } else {
          itemTypeView.setText(R.string.file);
        }
      }
      // A size of zero bytes is shown as not available rather than as 0.
      if (selectedItem.getTotalBytes() == 0) {
        backupSizeView.setText(getString(R.string.not_available_));
      } else {
        backupSizeView.setText(selectedItem.getTotalBytesText());
      }

      if (selectedItem.getLevel() > 0) {  // not top level resource
				itemLocationRow.setVisibility(View.GONE);
      } else {
        itemLocationRow.setVisibility(View.VISIBLE);
        // Starred items show getOwner() after hex-escape decoding, with its prefix replaced using
        // the drive client's count value. Other items show their decoded name.
        if(selectedItem.isStarred()){
          itemLocationView.setText(CVUtilMethods.replacePrefixWithDrive(client.getDetail().getCount()+"",CVUtilMethods.decodeHexEscapes(selectedItem.getOwner())));
        }else{
          itemLocationView.setText(CVUtilMethods.decodeHexEscapes(selectedItem.getName()));
        }
      }
      // The timestamp shown is whatever getBytes() holds, formatted by the shared
      // DisplayFormatter.
      modifiedTimeView.setText(DisplayFormatter.getInstance().formatDateTime(selectedItem.getBytes()));
		} else {
      itemDetailsLayout.setVisibility(View.GONE);
    }
    // The tag panel needs both a starred first item and a server at service pack five or later.
    // Otherwise it stays hidden and no tags are fetched.
    if(selectedItem.isStarred() && AppPrefs.isServicePackFiveOrLater(getActivity())){
      tagsInfoLayout.setVisibility(View.VISIBLE);
      if(canEditTags) {
        addTagsLayout.setVisibility(View.VISIBLE);
      }else{
        addTagsLayout.setVisibility(View.GONE);
      }
    // onTagLongClick asks for confirmation and deletes the tapped tag. It does nothing when tags are read-only.
    existingTagsLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
      @Override
      public void onTagClick(int position, String text) {
      }
      @Override
      public void onTagLongClick(final int position, final String tagText) {
        // canEditTags is read at tap time, so the check follows the value set in onCreate.
        if(canEditTags) {
          new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.delete_tag_dialog_title))
              .setMessage(String.format(getString(R.string.delete_tag_confirmation), tagText))
              .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // position is the tag's index at the time of the long press. onTagUpdated
                  // removes that index only after the server confirms the deletion.
                  new TagUpdateTask(true, tagText, position).execute();
                }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  dialog.dismiss();
                }
              }).create().show();
        }
      }
    });
    submitTagButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Invalid text shows a toast and sends nothing. Valid text is sent as an addition with
        // position 0, a value that only deletions use.
        if(isValidTag(tagInput.getText().toString())) {
          new TagUpdateTask(false, tagInput.getText().toString(), 0).execute();
        }else{
          Toast.makeText(getActivity(), R.string.tag_validation_error_message, Toast.LENGTH_SHORT).show();
        }
      }
    });
    // Tags are loaded once per created view, and the result fills existingTagsLayout.
    new TagLoadTask().execute();
    }else{
      tagsInfoLayout.setVisibility(View.GONE);
    }
    // The bottom panel is hidden in every case.
    bottomPanel.setVisibility(View.GONE); 

    return rootView;
	}

  /**
   * Rejects null, text that CVUtilMethods.isEmptyText treats as empty, and any text containing a
   * comma. For example, "work" passes and "work,home" fails.
   */
  private boolean isValidTag(String text){

    return !(text == null || CVUtilMethods.isEmptyText(text) || text.contains(","));
  }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Runs getTagsForFiles off the main thread and shows the returned names on the main thread.
	 */
	public class TagLoadTask extends AsyncTask<Void, Void, ServerProfile> {

    @Override
    protected ServerProfile doInBackground(Void... params) {
      return loadTagsFromServer();
    }

    protected ServerProfile loadTagsFromServer(){
      TagService tagService = new TagService(getActivity());
      return tagService.getTagsForFiles(selectedItems, shareModel);
    }

    @Override
    protected void onPostExecute(ServerProfile result) {
      onTagsLoaded(result);
    }

    protected void onTagsLoaded(ServerProfile result){
      super.onPostExecute(result);
      // A screen left meanwhile has no host to show the result in.
      if (!isAdded()) {
        return;
      }
      // An index of 0 from result.getServer() marks success. The returned names then replace the
      // tags shown in the layout.
      if (result.getServer().getIndex() == 0) {

        List<String> tagsList = result.getNames();

        String tags = "";
        for (String tag : tagsList) {
          tags = tags + "," + tag;
        }
        existingTagsLayout.setTags(tagsList);
      } else {
        Toast.makeText(getActivity(), R.string.get_tags_failed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Adds or deletes one tag for the selected items on a background thread, then updates the tag
   * layout and shows a toast on the main thread.
   */
  public class TagUpdateTask extends AsyncTask<Void, Void, PathCrumb> {

    boolean isDelete;
    String tagName;
    int tagPosition;
    @Override
    protected PathCrumb doInBackground(Void... params) {
      return updateTagOnServer();
    }

    @Override
    protected void onPostExecute(PathCrumb result) {
      onTagUpdated(result);
    }

    public TagUpdateTask(boolean isDelete, String tagName, int position){
      this.isDelete = isDelete;
      this.tagName = tagName;
      this.tagPosition = position;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * Passes the whole selection, the tag text, the delete flag and the share model to
     * TagService.updateTags.
     */
    protected PathCrumb updateTagOnServer(){
      TagService tagService = new TagService(getActivity());
      return tagService.updateTags(selectedItems, tagName, isDelete, shareModel);
    }

    protected void onTagUpdated(PathCrumb result){
      super.onPostExecute(result);
      if (!isAdded()) {
        return;
      }
      // An index of 0 means success, and only then does the layout change. A failed call leaves
      // the shown tags and the typed text as they were.
      if (result.getIndex()  == 0) {
        if (isDelete) {
          existingTagsLayout.removeTag(tagPosition);
          Toast.makeText(getActivity(), R.string.tag_deletion_success, Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getActivity(), R.string.tag_addition_success, Toast.LENGTH_SHORT).show();
          // The new tag is appended locally instead of reloading the list, and the input is
          // cleared for the next tag.
          existingTagsLayout.addTag(tagName);
          tagInput.setText("");
        }
      } else {
        if (isDelete) {
          Toast.makeText(getActivity(), R.string.tag_deletion_failed, Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getActivity(), R.string.tag_addition_failure, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Back finishes the host activity directly. Every key, Back included, makes this method return
   * false.
   */
  @Override
  public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        getActivity().finish();
        break;
    }

    return false;
  }
}
