/*
 * Lets the user browse external storage, tick files, and queue the ticked files for upload.
 * loadDirectory fills two parallel lists, entries and paths, with one slot per visible row.
 * BrowseAdapter draws the entries, and the item click listener reads paths at the same index to
 * either open a folder or toggle a file's checked flag. The upload button and the menu upload item
 * run the same routine: each checked entry becomes an UploadTask built from the fragment
 * arguments, it is stored in the upload database, and if any task was produced the upload service
 * is started and the activity finished. When the share-file flag is set, only entries whose name
 * equals the shared file name, ignoring case, are queued.
 */
package com.telnerex.mobile.edge.activity.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.DisplayFormatter;
import com.telnerex.mobile.base.util.FileNameComparator;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSelectionFragment extends SlidingMenuFragment {
	
	private TextView locationText;
	private TextView emptyText;
    private ListView fileList;
    private ArrayAdapter<BrowseEntry> adapter;

	/**
	 * Holds the external storage root the listing starts from; loadDirectory does not update it as
	 * the user moves between folders.
	 */
	private String currentPath;
	
	/**
	 * Index i of paths is the path for row i of entries. The ".." row stores the parent folder
	 * path there, and its entry has no file. The adapter wraps this same list object, so
	 * loadDirectory clears and refills it in place rather than replacing it.
	 */
	private List<BrowseEntry> entries = new ArrayList<BrowseEntry>();
	private List<String> paths = new ArrayList<String>();

    /**
     * The client model, destination path and the share fields below come from the fragment
     * arguments and are passed unchanged into every UploadTask built here.
     */
    private BackupItem2 clientModel;
    private String clientPath;

    private boolean edgeDrive;

    private int shareFolderId;

    private String parentGuid;

    /**
     * When true, a checked entry is queued only if its name matches shareFileName, ignoring case.
     */
    private boolean shareItemIsFile;

    private String shareFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework never invokes onCreateOptionsMenu, and the menu upload
        // item would not appear.
        setHasOptionsMenu(true);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        View view = inflater.inflate(R.layout.upload_file_selection, container, false);

        // These keys match the bundle built by UploadActivity's pager adapter. A missing key
        // yields null for strings, false for booleans and 0 for the int.
        clientModel = (BackupItem2) getArguments().get("UPLOAD_CLIENT_MODEL");
        clientPath = getArguments().getString("UPLOAD_CLIENT_PATH");

        edgeDrive = getArguments().getBoolean("is_edge_drive", false);

        shareFolderId = getArguments().getInt("share_folder_id");

        shareItemIsFile = getArguments().getBoolean("share_item_a_file");

        shareFileName = getArguments().getString("share_item_file_name");

        parentGuid = getArguments().getString("parent_guid");

		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Cancelling closes the host activity without touching the upload database.
                getActivity().finish();
			}
		});
		
		Button uploadButton = (Button) view.findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The session supplies the category and label used both to build each task and to
                // look up any stored record for it.
                final ViewOptions viewOptions = LoginHandler.getCurrentSession(getActivity());
                UploadDatabaseHandler uploadDb = new UploadDatabaseHandler(getAppContext());
                UploadTask uploadTask = null;

                // count increases for every row visited, including the ".." row and unchecked
                // files, so it ends up as the number of rows in the current folder.
                int count = 0;
                List<UploadTask> uploadTasks = new ArrayList<>();
                for(BrowseEntry entry : entries) {
                    count++;
                    // checked is set only on file rows, through a row click or the row checkbox.
                    // Ticks last only for the current folder, because loadDirectory rebuilds the
                    // entries.
                    if(entry.checked) {
                        boolean processed = true;
                        // When sharing a single file, only that file name is uploaded
                        if (shareItemIsFile) {
                            // For example, a shareFileName of "Report.PDF" matches a file named
                            // "report.pdf".
                            if (entry.file.getName().equalsIgnoreCase(shareFileName)) {
                                processed = true;
                            } else {
                                processed = false;
                            }
                        }

                        if (processed) {
                            uploadTask = CVUtilMethods.createUploadTaskFromPath(viewOptions.getCategory(),
                                    clientModel.getItemState(),
                                    clientModel.getName(),
                                    clientModel.getOwnerId(),
                                    entry.file.getAbsolutePath(),
                                    clientPath,
                                    clientModel.getVersion(),
                                    viewOptions.getLabel(),
                                    clientModel.getItemType(),
                                    false,
                                    CVUtilMethods.getFileType(entry.file.getName()),
                                    edgeDrive,
                                    shareFolderId,
                                    parentGuid);

                            // The lookup uses fields of the freshly built task. A stored record
                            // reporting progress 0 sends the task to insertUpload; any other
                            // progress takes the reset-and-update branch.
                            UploadTask upTask = uploadDb.getUploadModelByPathAndUploadPath(viewOptions.getLabel(), uploadTask.getProgress(), uploadTask.getFileName(), uploadTask.getErrorMessage(), viewOptions.getCategory());

                            if (upTask.getProgress() == 0) {
                                uploadDb.insertUpload(uploadTask);
                            } else {
                                // Otherwise reset the stored task and queue it again
                                uploadTask.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
                                uploadTask.setCreatedAt(System.currentTimeMillis());
                                uploadTask.setErrorCode(0);

                                uploadDb.updateUpload(uploadTask);
                            }

                            // The task is collected on both branches, so the list size is the
                            // number of files queued in this pass.
                            uploadTasks.add(uploadTask);
                        }
                    }
                }

                // The service is started only when at least one task was queued.
                if (uploadTasks.size() > 0) {
                    Intent intent = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
                    intent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
                    // From Android 8.0 on, a service started while the app may be in the
                    // background must use startForegroundService, and the service is then expected
                    // to call startForeground within a few seconds.
                    if (NotificationHelper.isOreoOrLater()) {
                        getAppContext().startForegroundService(intent);
                    } else {
                        getAppContext().startService(intent);
                    }
                }

                // When nothing was queued the activity stays open. In share mode the ticks are
                // also cleared and the toast names the file that was expected.
                if (uploadTasks.size() == 0) {
                    if (shareItemIsFile) {
                        clearSelection();
                        Toast.makeText(getAppContext(), getString(R.string.share_file_nothing_to_upload_) + shareFileName, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getAppContext(), getString(R.string.nothing_to_upload_), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (shareItemIsFile) {
                        // The warning appears whenever the folder listed more than one row,
                        // whether or not other files were ticked. For example, rows "..", "a.txt"
                        // and "b.txt" give a count of 3.
                        if (count > 1) {
                            Toast.makeText(getAppContext(), shareFileName + " " + getString(R.string.only_file_with_shared_filename_will_be_uploaded), Toast.LENGTH_LONG).show();
                        }
                    }

                    // The activity closes only after at least one task has been stored and the
                    // service started.
                    getActivity().finish();
                }
			}
		});
        
        locationText = (TextView)view.findViewById(R.id.uploadFilepath);
        emptyText = (TextView)view.findViewById(R.id.uploadFileEmpty);
        fileList = (ListView)view.findViewById(R.id.uploadFileList);
        
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// position indexes paths and entries alike. For the ".." row, paths holds the
            	// parent folder, so clicking it moves up one level.
            	File file = new File(paths.get(position));
            	if(file.isDirectory()) {
                    if(file.canRead()) {
                        loadDirectory(paths.get(position));
                        adapter.notifyDataSetChanged();
                    } else {
                        // An unreadable folder only shows this dialog; the current listing stays
                        // as it was.
                        new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.logo)
                            .setTitle("[" + file.getName() + getString(R.string._folder_can_t_be_read_))
                            .setPositiveButton(R.string.ok, null).show();
                    }
            	} else {
            		// A file row click flips the flag, and the notify redraws its checkbox.
            		entries.get(position).checked = !entries.get(position).checked;
            		
            		adapter.notifyDataSetChanged();
            	}
            }
        });
        
        // This first call runs before the adapter exists, so loadDirectory skips its own notify.
        // The adapter created next then wraps the already filled entries list.
        currentPath = Environment.getExternalStorageDirectory().getPath();
        loadDirectory(currentPath);
        
        adapter = new BrowseAdapter(getActivity(), entries);
        fileList.setAdapter(adapter);
        
        return view;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_upload_select_menu, menu);

        MenuItem uploadItem = menu.findItem(R.id.menu_upload);
        MenuItem tickAllItem = menu.findItem(R.id.menu_upload_select_all);
        // The select-all item in the inflated menu is hidden here.
        tickAllItem.setVisible(false);

        // Runs the same queueing steps as the upload button. Returning true marks the click as
        // handled.
        uploadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ViewOptions viewOptions = LoginHandler.getCurrentSession(getActivity());
                UploadDatabaseHandler uploadDb = new UploadDatabaseHandler(getAppContext());
                UploadTask uploadTask = null;

                // As with the button, count covers every row in the folder, not only the checked
                // ones.
                int count = 0;
                List<UploadTask> uploadTasks = new ArrayList<>();
                for(BrowseEntry entry : entries) {
                    count++;
                    if(entry.checked) {
                        boolean processed = true;
                        // When sharing a single file, only that file name is uploaded
                        if (shareItemIsFile) {
                            if (entry.file.getName().equalsIgnoreCase(shareFileName)) {
                                processed = true;
                            } else {
                                processed = false;
                            }
                        }

                        if (processed) {
                            uploadTask = CVUtilMethods.createUploadTaskFromPath(viewOptions.getCategory(),
                                    clientModel.getItemState(),
                                    clientModel.getName(),
                                    clientModel.getOwnerId(),
                                    entry.file.getAbsolutePath(),
                                    clientPath,
                                    clientModel.getVersion(),
                                    viewOptions.getLabel(),
                                    clientModel.getItemType(),
                                    false,
                                    CVUtilMethods.getFileType(entry.file.getName()),
                                    edgeDrive,
                                    shareFolderId,
                                    parentGuid);

                            UploadTask upTask = uploadDb.getUploadModelByPathAndUploadPath(viewOptions.getLabel(), uploadTask.getProgress(), uploadTask.getFileName(), uploadTask.getErrorMessage(), viewOptions.getCategory());

                            if (upTask.getProgress() == 0) {
                                uploadDb.insertUpload(uploadTask);
                            } else {
                                // Otherwise reset the stored task and queue it again
                                uploadTask.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
                                uploadTask.setCreatedAt(System.currentTimeMillis());
                                uploadTask.setErrorCode(0);

                                uploadDb.updateUpload(uploadTask);
                            }

                            uploadTasks.add(uploadTask);
                        }
                    }
                }

                if (uploadTasks.size() > 0) {
                    Intent intent = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
                    intent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
                    if (NotificationHelper.isOreoOrLater()) {
                        getAppContext().startForegroundService(intent);
                    } else {
                        getAppContext().startService(intent);
                    }
                }

                // An empty result keeps the screen open; in share mode the ticks are reset so the
                // user can pick again.
                if (uploadTasks.size() == 0) {
                    if (shareItemIsFile) {
                        clearSelection();
                        Toast.makeText(getAppContext(), getString(R.string.share_file_nothing_to_upload_) + shareFileName, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getAppContext(), getString(R.string.nothing_to_upload_), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (shareItemIsFile) {
                        if (count > 1) {
                            Toast.makeText(getAppContext(), shareFileName + " " + getString(R.string.only_file_with_shared_filename_will_be_uploaded), Toast.LENGTH_LONG).show();
                        }
                    }

                    getActivity().finish();
                }

                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a share-mode upload found nothing to queue. It unticks every entry in the
     * current listing and redraws the list.
     */
    private void clearSelection() {
        for(BrowseEntry entry : entries) {
            if(entry.checked) {
                entry.checked = false;
            }
        }

        adapter.notifyDataSetChanged();
    }

	/**
	 * The location label is updated before the listing is read. If listFiles returns null, which
	 * java.io.File does for a non-directory or an I/O error, both lists stay empty and the empty
	 * label keeps its previous state.
	 */
	private void loadDirectory(String path) {
		locationText.setText(getString(R.string.location_) + path);
        entries.clear();
        paths.clear();
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null) {
            // The order comes from FileNameComparator, and paths is filled in that same order.
            Arrays.sort(files, new FileNameComparator());
            // This entry object is used only for the ".." row; each child gets a new BrowseEntry
            // below.
            BrowseEntry entry = new BrowseEntry();
            // Every folder except the root gets a ".." entry to its parent
            if (!path.equals("/")) {
                entry.isParent = true;
                entries.add(entry);
                // getParent strips the last path segment, so "/storage/emulated/0" gives
                // "/storage/emulated".
                paths.add(file.getParent());
            }

            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // Hidden and unreadable children are skipped. The path and entry are added
                // together so both lists keep the same indexes.
                if (!f.isHidden()) {
                    if (f.canRead()) {
                        paths.add(f.getPath());
                        entry = new BrowseEntry();
                        entry.file = f;
                        entries.add(entry);
                    }
                }
            }

            // The empty label follows the length of the raw listing, counted before hidden and
            // unreadable children are dropped.
            if (files.length == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }

        // adapter is null only during the first call from onCreateView.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
	}

    @Override
    public void onPause() {
        super.onPause();
    }
  
    /**
     * Binds BrowseEntry rows and reuses row views through a BrowseRowHolder kept in each view's
     * tag.
     */
    private class BrowseAdapter extends ArrayAdapter<BrowseEntry> {
        private Activity activity;
        private List<BrowseEntry> items;
        
        public BrowseAdapter(Activity activity, List<BrowseEntry> items) {
        	super(activity, R.layout.upload_file_browse_row, items);
            this.activity = activity;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BrowseEntry entry = items.get(position);
            BrowseRowHolder holder;
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.upload_file_browse_row, null);
                holder = new BrowseRowHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.browseIcon);
                holder.thumb = (ImageView)convertView.findViewById(R.id.browseThumb);
                holder.nameText = (TextView)convertView.findViewById(R.id.browseName);
                holder.sizeText = (TextView)convertView.findViewById(R.id.browseBackupSizeText);
                holder.modifiedText = (TextView)convertView.findViewById(R.id.browseModifiedText);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.browseItemChecked);
                convertView.setTag(holder);
            } else {
                holder = (BrowseRowHolder) convertView.getTag();
            }

            // A focusable child inside a ListView row stops onItemClick from firing, so the
            // checkbox is made non-focusable to keep row clicks working.
            holder.checkBox.setFocusable(false);
            holder.checkBox.setFocusableInTouchMode(false);
            
            // The ".." row shows only a folder icon and its name; size, date, thumbnail and
            // checkbox are hidden.
            if (entry.isParent) {
            	holder.icon.setImageResource(R.drawable.ic_folder);
            	holder.sizeText.setVisibility(View.GONE);
            	holder.thumb.setVisibility(View.GONE);
            	holder.nameText.setText("..");
                holder.modifiedText.setVisibility(View.GONE);
                
                holder.checkBox.setChecked(entry.checked);
                holder.checkBox.setVisibility(View.GONE);
            }else {
            	if (entry.file.isDirectory()) {
            		holder.icon.setImageResource(R.drawable.ic_folder);
            		holder.sizeText.setVisibility(View.GONE);
            	} else {
                    // The icon is chosen from the file name; size text is shown only for files.
                    holder.icon.setImageDrawable(CVUtilMethods.getIconDrawable(getContext(), entry.file.getName()));
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(DisplayFormatter.getInstance().formatSize((double)entry.file.length()));
                }

                holder.thumb.setVisibility(View.GONE);
                holder.nameText.setText(entry.file.getName());
                holder.modifiedText.setVisibility(View.VISIBLE);
                
                // File.lastModified returns 0 when the time is unknown or cannot be read, and in
                // that case the date label is hidden.
                if (entry.file.lastModified() > 0) {
                    holder.modifiedText.setText(DisplayFormatter.getInstance().formatTimeAgo(entry.file.lastModified()));
                    holder.modifiedText.setVisibility(View.VISIBLE);
                } else {
                    holder.modifiedText.setVisibility(View.GONE);
                }
                
                holder.checkBox.setChecked(entry.checked);
                // Only file rows get a visible checkbox, so folders can be opened but never
                // ticked.
                holder.checkBox.setVisibility(entry.file.isDirectory() ? View.GONE : View.VISIBLE);
                // The tag is reset on every bind, so a recycled row's checkbox always toggles the
                // entry it currently shows. The listener changes only the model, since the
                // checkbox already displays its new state.
                holder.checkBox.setTag(entry);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v;
                        BrowseEntry entry = (BrowseEntry)checkBox.getTag();
                        entry.checked = !entry.checked;
                    }
                });
            }
            
            return convertView;
        }
    }
	
	/**
	 * Model for one row. file is null and isParent is true for the ".." row.
	 */
	private class BrowseEntry {
	    public File file;
	    public boolean checked;
	    public boolean isParent;
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	static class BrowseRowHolder {
		protected ImageView icon;
		protected ImageView thumb;
	    protected TextView nameText;
	    protected TextView sizeText;
	    protected TextView modifiedText;
	    protected CheckBox checkBox;
	}
}
