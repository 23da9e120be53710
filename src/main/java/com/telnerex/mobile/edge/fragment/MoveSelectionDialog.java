/*
 * Lets the user browse the folders of a drive or a share and move the items passed in browse_model
 * into the chosen folder. Three parallel stacks (folder ids, browse paths, display names) track
 * the current depth. A list click pushes one entry onto each stack and a header click pops one
 * from each. BrowseTask fetches a folder's children off the main thread, keeps only folders,
 * caches them and refills the shared currentItems list that FolderAdapter renders. The Move button
 * starts a MoveTask whose result code either reports success to the target fragment and dismisses
 * the dialog, or shows a toast.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.EdgeDriveClient;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.edge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveSelectionDialog extends DialogFragment {

	private AlertDialog moveDialog;
	/**
	 * Folders among the items being moved; any listed folder whose name matches one of these,
	 * ignoring case, is hidden from the browse list.
	 */
	private ArrayList<BackupItem> selectableItems;
	private LinearLayout headerView;
	private TextView parentFolderNameView;
	private ArrayList<BackupItem> browseItems;
	/**
	 * Set when a share_model argument is present; it switches the root entries, the move call and
	 * the result extras.
	 */
	private boolean isShareMode;
	private String parentFolderPath;
	private ShareRequest shareModel;
	private String rootFolderName;
	private RelativeLayout loadIndicatorPanel, loadIndicatorInit, emptyView;
	private ViewOptions serviceClient;

	/**
	 * Backing list of folderAdapter, shared by reference, so every clear or addAll here must be
	 * followed by notifyDataSetChanged to redraw.
	 */
	private List<BackupItem> currentItems = new ArrayList<BackupItem>();
	/**
	 * The top entry is compared in updateMoveButton to decide whether Move is allowed; this list
	 * stays the same length as the other two stacks.
	 */
	private List<String> browsePaths = new ArrayList<String>();
	/**
	 * The top entry is the folder id passed to browse and used as the move target; index 0 is the
	 * root entry pushed in onCreateDialog.
	 */
	private List<String> folderIdStack = new ArrayList<String>();
	private List<String> folderNameStack = new ArrayList<String>();
	/**
	 * Copies of filtered child lists, stored under the result's errorMessage in onFolderLoaded and
	 * looked up by folder id in the header handler.
	 */
	private Map<String, List<BackupItem>> childrenCache = new HashMap<String, List<BackupItem>>();

	private String rootTitle = "";
	private ListView folderList;
	private FolderAdapter folderAdapter;
	private BackupItem2 clientModel;
	private int shareId;
	/**
	 * The browse in flight, kept so that a new navigation can cancel it before starting another.
	 */
	private AsyncTask browseTask;
	private ResultSet lastResponse;
	private boolean showFiles = true;
	/**
	 * Folder id sent back to the target fragment on success; it is set when Move is pressed.
	 */
	private String destinationPath;

	/**
	 * Packs the arguments into a Bundle that onCreateDialog reads back; a null share model leaves
	 * the dialog in drive mode.
	 */
	public static MoveSelectionDialog newInstance(BackupItem2 clientModel, String path, ArrayList<BackupItem> browseModel, ShareRequest model) {
		MoveSelectionDialog f = new MoveSelectionDialog();
		Bundle args = new Bundle();
		args.putParcelableArrayList("browse_model", browseModel);
		args.putParcelable("client_model", clientModel);
		args.putString("parent_folder_path", path);
		args.putParcelable("share_model", model);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (getArguments().getParcelable("client_model") != null)
			clientModel = getArguments().getParcelable("client_model");

		shareModel = getArguments().getParcelable("share_model");
		if (shareModel != null) {
			// shareModel.version becomes shareId, which both browse and moveShareFiles receive.
			shareId = shareModel.version;
			isShareMode = true;
		}
		
		browseItems = getArguments().getParcelableArrayList("browse_model");
		selectableItems = new ArrayList<BackupItem>();
		// Must follow the read of browse_model, because it iterates browseItems.
		collectSelectable();
		parentFolderPath = getArguments().getString("parent_folder_path");
		
		serviceClient = LoginHandler.getCurrentSession(getActivity());
		rootTitle = AppPrefs.getRootGuid(getActivity(), clientModel.getDetail().getCount(), clientModel.getRank());
		// Seeds each stack with the root. Share mode uses the share's name, a single-space path
		// and its label; drive mode uses rootTitle, the detail count as a string and the client
		// name.
		if (isShareMode) {
			folderIdStack.add(shareModel.name);
			browsePaths.add(" ");
			folderNameStack.add(shareModel.label);
		} else {
			folderIdStack.add(rootTitle);
			browsePaths.add(String.valueOf(clientModel.getDetail().getCount()));
			folderNameStack.add(clientModel.getName());
		}
	
		Rect displayRectangle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_move_selection, null);
        // Minimum height is 90% of the visible window frame, e.g. a 2000 px frame gives 1800 px.
        view.setMinimumHeight(((int)(displayRectangle.height() * 0.9f)));
        
        builder.setTitle(getString(R.string.move_dialog_title));        
        
        // The buttons get null listeners here and the real ones are attached in onShow. The
        // positive button's own click listener replaces the automatic dismiss, so a failed move
        // leaves the dialog open.
        builder.setView(view)
                .setPositiveButton(getString(R.string.move), null)
                .setNegativeButton(R.string.cancel_feedback, null);
      
        moveDialog = builder.create();
        
        loadIndicatorInit = (RelativeLayout) view.findViewById(R.id.loadIndicatorInit);
        loadIndicatorInit.setVisibility(View.GONE);
        loadIndicatorPanel = (RelativeLayout) view.findViewById(R.id.loadIndicatorPanel);
        loadIndicatorPanel.setVisibility(View.GONE);
        emptyView = (RelativeLayout) view.findViewById(R.id.noBrowseText);
        emptyView.setVisibility(View.GONE);
        folderList = (ListView)view.findViewById(R.id.browseFolderslistView);
        headerView = (LinearLayout) view.findViewById(R.id.headerView);
        headerView.setEnabled(false);
        
        parentFolderNameView = (TextView)  view.findViewById(R.id.parentFolderName);
		
		if (isShareMode == true){
			parentFolderNameView.setText(shareModel.label);
		} else {
			parentFolderNameView.setText("Drive");
		}
		
		folderAdapter = new FolderAdapter(getActivity(), currentItems);
		folderList.setAdapter(folderAdapter);
		
		// Loads the root folder; at this point the stacks hold only the root entry.
		browseTask = new BrowseTask(true, showFiles, false, false).execute(new String[] { folderIdStack.get(folderIdStack.size() - 1), Integer.toString(0) });
		
		// Goes up one level. The header is enabled only above depth one (see updateHeader), so the
		// root entry remains after the pops.
		headerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emptyView.setVisibility(View.GONE);
				if (browseTask != null)
					browseTask.cancel(true);
				currentItems.clear();
				if (folderAdapter != null)
					folderAdapter.notifyDataSetChanged();
				// All three stacks are popped together to stay aligned; the popped folder's cache
				// entry is dropped so that returning to it reloads.
				String guid = folderIdStack.remove(folderIdStack.size() - 1);
				folderNameStack.remove(folderNameStack.size() - 1);
				browsePaths.remove(browsePaths.size() - 1);
				
				childrenCache.remove(guid);
				// A non-empty cached parent list is shown at once; an empty or absent one triggers
				// a fresh browse of the new top id.
				if (childrenCache.get(folderIdStack.get(folderIdStack.size() - 1)) != null && childrenCache.get(folderIdStack.get(folderIdStack.size() - 1)).size() > 0) {
					currentItems.clear();
					currentItems.addAll(childrenCache.get(folderIdStack.get(folderIdStack.size() - 1)));
					if (folderAdapter != null)
						folderAdapter.notifyDataSetChanged();
					
					loadIndicatorInit.setVisibility(View.GONE);
					loadIndicatorPanel.setVisibility(View.GONE);
				} else {
					loadIndicatorInit.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					browseTask = new BrowseTask(true, showFiles, false, false).execute(new String[] { folderIdStack.get(folderIdStack.size() - 1), Integer.toString(0) });
				}
				updateHeader();
			updateMoveButton();
			}
		});
		
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {


				BackupItem item = (BackupItem) adapterView.getAdapter().getItem(position);
				// File rows are ignored. A folder row descends: it pushes its owner, name and path
				// onto the three stacks and loads its children.
				if (!item.isFile()) {
					loadIndicatorInit.setVisibility(View.VISIBLE);
					browsePaths.add(item.getOwner());
					folderIdStack.add(item.getName());
					folderNameStack.add(item.getPath());
					emptyView.setVisibility(View.GONE);
						
					// The earlier browse is cancelled so its late result cannot append to
					// currentItems after the list is cleared.
					if (browseTask != null)
						browseTask.cancel(true);
					browseTask = new BrowseTask(true, showFiles, false, false).execute(new String[] { item.getName(), Integer.toString(0) });
					currentItems.clear();
					folderAdapter.notifyDataSetChanged();
					updateHeader();
					updateMoveButton();
				}  
			}
		});
		
		moveDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				Log.d("MoveSelectionDialog", "onShow method");
				
				// The buttons exist only once the dialog is shown, which is why they are wired
				// here and not in the builder.
				Button button = ((AlertDialog) moveDialog).getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	// Back presses and outside taps are blocked once a move starts.
		            	setCancelable(false);
		            	String targetPath;
		            	// At the root, the move targets rootFolderName when the root listing set
		            	// one, else the root id, and destinationPath stays the root id. Deeper
		            	// down, both are the top id, e.g. the stack [R, A, B] moves into B.
		            	if(folderIdStack.size() == 1){
		            		if(rootFolderName != null && rootFolderName.length() > 0){
		            			targetPath = rootFolderName;
		            		} else {
		            			targetPath = folderIdStack.get(0);
		            		}
		            		destinationPath = folderIdStack.get(0);
		            	} else {
		            		targetPath = folderIdStack.get(folderIdStack.size() - 1);
		            		destinationPath = targetPath;
		            	}
		            	
		            	new MoveTask(getActivity()).execute(new String[] { targetPath });
		            }
		        });
		        

		        Button cancelButton = ((AlertDialog) moveDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		        cancelButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	moveDialog.dismiss();
		            }
		        });
		        
		        // Runs now because the positive button was null during the earlier
		        // updateMoveButton calls.
		        updateMoveButton();
			}
		});
		
		return moveDialog;
	}
	
	/**
	 * The header is clickable only below the root, where its label is the current folder name; at
	 * the root it shows the share label or "Drive".
	 */
	private void updateHeader() {
		if (folderIdStack.size() > 1) {
			headerView.setEnabled(true);
			parentFolderNameView.setText(folderNameStack.get(folderNameStack.size() - 1));
		} else {
			headerView.setEnabled(false);
			if (isShareMode == true)
				parentFolderNameView.setText(shareModel.label);
			else
				parentFolderNameView.setText("Drive");
		}
		
	}
	
	/**
	 * Disables Move when the current browse path equals, ignoring case, the getTimestamp value of
	 * the first moved item. The null check covers calls made before the dialog is shown.
	 */
	private void updateMoveButton() {
		String edgeDrivePath = browsePaths.get(browsePaths.size() - 1);
		Log.d("MoveSelectionDialog", "edgeDrivePaths path - " + edgeDrivePath);
        String parentPathOfModel = browseItems.get(0).getTimestamp();
        Log.d("MoveSelectionDialog", "Parent path of browse model - " + parentPathOfModel);
		Button button = ((AlertDialog) moveDialog).getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
		  if(edgeDrivePath.equalsIgnoreCase(parentPathOfModel)) {
			Log.d("MoveSelectionDialog", "Disabling moveHere button");
		  	button.setEnabled(false);
		  } else {
			Log.d("MoveSelectionDialog", "Enabling moveHere button");
		  	button.setEnabled(true);
		  }
		}
	}

	
	/**
	 * Case-insensitive name match against every selectable folder; the loop does not stop early,
	 * it only ORs each comparison into the result.
	 */
	private boolean containsName(BackupItem item) {
		boolean result = false;
		for (BackupItem model : selectableItems) {
			result |= model.name.equalsIgnoreCase(item.name);
		}
		return result;
	}
	
	/**
	 * Renders currentItems; items is the same list object, so the count always reflects the
	 * dialog's latest list.
	 */
	private class FolderAdapter extends ArrayAdapter {
		
		private List<BackupItem> items;
		private Context context;
		
		public FolderAdapter(Activity context, List<BackupItem> objects) {
			super(context, R.layout.move_list_row, objects);
			this.context = context;
			this.items = objects;
		}
		
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getFolderItem(position);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			BackupItem item = items.get(position);
			View rowView = convertView;
			ViewHolder viewHolder = null;
			
			// A row is inflated and its holder built only when no recycled view is given; recycled
			// rows reuse the holder stored in their tag.
			if (rowView == null) {
				 LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				 rowView = inflater.inflate(R.layout.move_list_row, null);
				 viewHolder = new ViewHolder();
				 
				 viewHolder.imageHolder = (RelativeLayout) rowView.findViewById(R.id.imageHolder);
				 viewHolder.browseIcon = (ImageView) rowView.findViewById(R.id.browseIcon);
				 viewHolder.browseThumb = (ImageView) rowView.findViewById(R.id.browseThumb);
				 viewHolder.nameView = (TextView) rowView.findViewById(R.id.browseName);
				 viewHolder.pathView = (TextView) rowView.findViewById(R.id.searchPath);
				 viewHolder.sizeView = (TextView)rowView.findViewById(R.id.browseBackupSizeText);
				 viewHolder.modifiedView = (TextView)rowView.findViewById(R.id.browseModifiedText);
				 rowView.setTag(viewHolder);
				 // imageHolder keeps its original layout params as its tag.
				 viewHolder.imageHolder.setTag(viewHolder.imageHolder.getLayoutParams());
			}
			
			viewHolder = (ViewHolder) rowView.getTag();
			viewHolder.nameView.setText(item.getPath());
			
			// The size is shown, with a trailing dash, only for a non-zero totalBytes; zero hides
			// it.
			if (item.totalBytes != 0) {
				viewHolder.sizeView.setVisibility(View.VISIBLE);
				viewHolder.sizeView.setText(item.totalBytesText + " -");
			} else {
				viewHolder.sizeView.setVisibility(View.GONE);
			}
			viewHolder.modifiedView.setText(getString(R.string.modified_) + item.bytesText);

			return rowView;
		}

		/**
		 * Used by getItem so that the click listener can cast the result to BackupItem.
		 */
		public BackupItem getFolderItem(int position) {
			return (BackupItem) super.getItem(position);
		}
	}
	
	static class ViewHolder {
		 protected RelativeLayout imageHolder;
		 protected ImageView browseIcon;
		 protected ImageView browseThumb;
		 protected TextView nameView;
		 protected TextView pathView;
		 protected TextView sizeView, modifiedView;
	}
	
	/**
	 * Keeps only items whose folder flag is set, so files in the selection never filter the
	 * listing.
	 */
	private void collectSelectable() {
		for (BackupItem model : browseItems) {
			if (model.folder)
				selectableItems.add(model);
		}
	}
	
	/**
	 * Browses off the main thread. The params are a folder id and an int string, and the result
	 * reaches onFolderLoaded on the main thread.
	 */
	public class BrowseTask extends AsyncTask {
	
		com.telnerex.mobile.base.browse.EdgeDriveClient browser;
		private boolean firstPage;
		private boolean includeFiles;
		private boolean includeSubfolders;
		private boolean includeDeleted;

		
		private BrowseTask(boolean firstPage, boolean includeFiles, boolean includeSubfolders, boolean includeDeleted) {
			this.firstPage = firstPage;
			this.includeFiles = includeFiles;
			this.includeSubfolders = includeSubfolders;
			this.includeDeleted = includeDeleted;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadIndicatorInit.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return loadFolder((String[]) params);
		}
	
		@Override
		protected void onPostExecute(Object result) {
			onFolderLoaded((ResultSet) result);
		}
	
		/**
		 * strings[0] is the folder id, and strings[1] goes through Integer.parseInt, so it must be
		 * a decimal string (every caller passes "0"). The response is also kept in lastResponse.
		 */
		protected ResultSet loadFolder(String... strings) {
			browser = new com.telnerex.mobile.base.browse.EdgeDriveClient(getActivity().getApplicationContext(), null);
			lastResponse = browser.browse(clientModel, false, "", "", serviceClient.getLabel(), false, strings[0], Integer.parseInt(strings[1]),
					29999, this, firstPage, "fileSystem", null, null, includeFiles, includeSubfolders, FileSortOrder.NONE, includeDeleted, false, 0, true, false, false, shareId, "");
	
			return lastResponse;
		}
	
		protected void onFolderLoaded(ResultSet result) {
			// A cancelled task leaves the views untouched, so only the latest navigation fills the
			// list.
			if (!isCancelled()) {
				loadIndicatorInit.setVisibility(View.GONE);				
									
				// A null result, null items or an empty list shows the empty view and skips
				// caching.
				if (result == null || result.items == null || result.items.size() == 0){
					 emptyView.setVisibility(View.VISIBLE);
				} else {
							for (BackupItem model : result.items) {
								if (model.isFolder()) {
									// Only folders are listed, minus any whose name matches a
									// folder being moved; at the root, rootFolderName is taken
									// from the first folder that gets listed.
									if (selectableItems.size() <= 0 || !containsName(model)) {
										currentItems.add(model);
										if (folderIdStack.size() == 1 && (rootFolderName == null || rootFolderName.length() == 0)) {
											rootFolderName = model.getNote();
										}
									}
								}
							}
						
					// The cache gets a copy, so later clears of currentItems do not empty it.
					List<BackupItem> cachedList = new ArrayList<BackupItem>();
					cachedList.addAll(currentItems);
					childrenCache.put(result.errorMessage, cachedList);
				}
				
				if (currentItems != null)
					folderAdapter.notifyDataSetChanged();
				
				updateHeader();
			}

		}			
	}
	
	public class MoveTask extends AsyncTask {

		private Context context;

		public MoveTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadIndicatorInit.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return moveItem((String[]) params);
		}

		/**
		 * Share mode passes no client model plus the shareId, and drive mode passes clientModel;
		 * both move all of browseItems to strings[0].
		 */
		protected PathCrumb moveItem(String... strings) {
			PathCrumb crumb = null;
			EdgeDriveClient client = new EdgeDriveClient(context);
			if (isShareMode)
				crumb = client.moveShareFiles(null, strings[0], browseItems, shareId);
			else
				crumb = client.moveFiles(clientModel, strings[0], browseItems);
			return crumb;
		}

		@Override
		protected void onPostExecute(Object result) {
			handleMoveResult((PathCrumb)result);
		}
		
		/**
		 * crumb.getIndex() is read as the error code; 0 is success, and any other code shows a
		 * toast and keeps the dialog open.
		 */
		protected void handleMoveResult(PathCrumb crumb) {
			super.onPostExecute(crumb);
			loadIndicatorInit.setVisibility(View.GONE);
			int errorCode = crumb.getIndex();
			if (errorCode == 0) { // Success
				// Both branches report result code 12 to the target fragment with destinationPath;
				// drive mode also returns the client id and the original parent path.
				Intent returnIntent = new Intent();
				if (isShareMode) {
					returnIntent.putExtra("destination_path_guid", destinationPath);
					getTargetFragment().onActivityResult(getTargetRequestCode(), 12, returnIntent);
				} else {
					returnIntent.putExtra("client_id", clientModel.getItemState());
					returnIntent.putExtra("parent_folder_path", parentFolderPath);
					returnIntent.putExtra("destination_path_guid", destinationPath);
					getTargetFragment().onActivityResult(getTargetRequestCode(), 12, returnIntent);
				}
				moveDialog.dismiss();
			} else if (errorCode == 3020) { // Item with same name exists in destination
				Toast.makeText(context, context.getString(R.string.existing_item_with_same_name_error), Toast.LENGTH_SHORT).show();
			} else if (errorCode == 3001) { // Moving item to a child folder	
				Toast.makeText(context, context.getString(R.string.moving_to_child_folder_error), Toast.LENGTH_SHORT).show();
			} else { // Some other generic error
				Toast.makeText(context, context.getString(R.string.move_failed_toast), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
