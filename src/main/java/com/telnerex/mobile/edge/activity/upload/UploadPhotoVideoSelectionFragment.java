/*
 * Lists every image and video from external MediaStore storage in a grid, lets the user pick items
 * through a contextual action mode, and queues the picks as upload tasks for the destination
 * passed in the fragment arguments. MediaLoadTask queries MediaStore off the UI thread and appends
 * the rows to mediaItems in onPostExecute. Grid taps go through SelectionModeCallback, which keeps
 * each MediaItem.selected flag and the position-keyed selectedItems map in step.
 * UploadSelectedTask turns selectedItems into UploadTask rows in UploadDatabaseHandler, then
 * starts UploadServiceUsedForAutoUpload and closes the activity, or shows a toast when no item
 * qualified.
 */
package com.telnerex.mobile.edge.activity.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.NotificationHelper;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadPhotoVideoSelectionFragment extends ActionModeFragment {

	public static final String TAG = UploadPhotoVideoSelectionFragment.class.getSimpleName();
	private GridView gridView;
	private ProgressBar loadingProgress;
	private TextView emptyView;
	private PhotoGridAdapter gridAdapter;
	/**
	 * The adapter receives this same list instance, so rows added here show up once
	 * notifyDataSetChanged runs.
	 */
	private List<MediaItem> mediaItems = new ArrayList<MediaItem>();
	private SelectionModeCallback selectionCallback = null;
	private Map<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();
	/**
	 * Keyed by grid position; the values are the same MediaItem objects held in mediaItems, so
	 * clearing a flag through this map also clears that item's highlight in the grid.
	 */
	private Map<Integer, MediaItem> selectedItems = new HashMap<Integer, MediaItem>();

	private int thumbnailSize;
	private int thumbnailSpacing;
	private BackupItem2 uploadClientModel;
	private String uploadClientPath;
	private boolean isEdgeDrive;
	private int shareFolderId;
	private boolean shareItemIsFile;
	private String shareFileName;
	private String parentGuid;

	private int dataColumnIndex;
	private int idColumnIndex;
	private int dateAddedColumnIndex;
	private int mediaTypeColumnIndex;
	private int mimeTypeColumnIndex;
	private int displayNameColumnIndex;
	private com.telnerex.mobile.edge.util.ImageLoader thumbnailLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.upload_photo_gridview_thumnail_size);
		thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.upload_photo_gridview_thumbnail_spacing);
		// The loader produces its bitmaps by calling loadThumbnail with the data object handed to
		// it.
		thumbnailLoader = new com.telnerex.mobile.edge.util.ImageLoader(getActivity(), thumbnailSize) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadThumbnail(data);
			}
		};
        
        setHasOptionsMenu(true);
        thumbnailLoader.setPlaceholder(R.drawable.file_extension_jpg);
        thumbnailLoader.initCache(getActivity().getSupportFragmentManager(), 0.1f);
    }
    
    /**
	 * Creates a scaled thumbnail for the given media item (image or video),
	 * or returns null if none can be made.
	 */
	private Bitmap loadThumbnail(Object data) {
		// Returns null once the fragment is detached, so a load that finishes late makes no
		// MediaStore call.
		if (!isAdded() || getActivity() == null || data == null) {
			return null;
		}
		MediaItem item = (MediaItem) data;
		Bitmap bitmap = null;
		if (item.isImage) {
			// Images take the MediaStore mini thumbnail by row id; videos have a frame decoded
			// from the file path.
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver2(), item.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		} else {
			bitmap = ThumbnailUtils.createVideoThumbnail(item.filePath, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		if (bitmap != null) {
			// The result is forced to a thumbnailSize square without filtering, so the aspect
			// ratio is not kept.
			bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
		}
		return bitmap;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.upload_photo_video_selection, container, false);
		// These argument values are read again by UploadSelectedTask when it builds each upload
		// task, so getArguments must not be null here.
		uploadClientModel = (BackupItem2) getArguments().get("UPLOAD_CLIENT_MODEL");
		uploadClientPath = getArguments().getString("UPLOAD_CLIENT_PATH");
		isEdgeDrive = getArguments().getBoolean("is_edge_drive");
		shareFolderId = getArguments().getInt("share_folder_id");
		shareItemIsFile = getArguments().getBoolean("share_item_a_file");
		shareFileName = getArguments().getString("share_item_file_name");
		parentGuid = getArguments().getString("parent_guid");
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				getActivity().finish();

			}
		});

		Button uploadButton = (Button) view.findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Uses the thread-pool executor so the upload does not wait behind MediaLoadTask
				// on AsyncTask's default serial executor.
				new UploadSelectedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});
		// The list is a field that outlives the view, so it is emptied before MediaLoadTask
		// appends again; otherwise a recreated view would show every row twice.
		mediaItems.removeAll(mediaItems);
		mediaItems.clear();
		gridView = (GridView) view.findViewById(R.id.gridViewPhotoInternal);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loadingGrid);
		emptyView = (TextView) view.findViewById(R.id.uploadFileEmpty);

		gridAdapter = new PhotoGridAdapter(getActivity(), mediaItems);
		gridView.setAdapter(gridAdapter);
    	emptyView.setVisibility(View.GONE);

		gridView.setMultiChoiceModeListener(new SelectionModeCallback());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first tap opens the action mode with a new callback kept in
				// selectionCallback; later taps reuse that mode and callback.
				if (actionMode3 == null) {
					selectionCallback = new SelectionModeCallback();
					actionMode3 = gridView.startActionMode(selectionCallback);
				}
						
				// Toggles the tapped cell by passing the opposite of its current map membership
				// straight to the callback rather than through the grid's own checked state.
				if(selectedItems.containsKey(position))
					selectionCallback.onItemCheckedStateChanged(actionMode3, position, id, false);
				else
					selectionCallback.onItemCheckedStateChanged(actionMode3, position, id, true);

			}
		});
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Columns are computed only while the adapter still holds 0, so later layout
				// passes leave the value alone.
				if (gridAdapter.getColumnCount() == 0) {
					// Both operands are ints, so the division already truncates; for example,
					// width 1080 with size 200 and spacing 16 gives 1080 / 216 = 5 columns.
					int numColumns = (int) Math.floor(gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
					// A zero-width pass yields 0 columns and is skipped, leaving the count at 0 so
					// the next layout pass tries again.
					if (numColumns > 0) {
						int columnWidth = (gridView.getWidth() / numColumns) - thumbnailSpacing;
						gridAdapter.setColumnCount(numColumns);
					}
				}
			}
		});
		new MediaLoadTask().execute();
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_upload_select_menu, menu);		
		MenuItem item = menu.findItem(R.id.menu_upload);
		MenuItem sItem = menu.findItem(R.id.menu_upload_select_all);
		// Select-all is offered only inside the action mode; outside it nothing can be selected,
		// so this upload item only shows the nothing-to-upload toast.
		sItem.setVisible(false);		
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {						
						Toast.makeText(getAppContext(), getString(R.string.nothing_to_upload_), Toast.LENGTH_SHORT).show();
						return true;
					}
				});
	}

	    
	/**
	 * getItemId returns the position, which matches the position keys used in selectedItems.
	 */
	private class PhotoGridAdapter extends BaseAdapter {
		private List<MediaItem> mediaItems;
		private Activity activity;
		private int reservedCount = 0;
		private int columnCount = 0;

		public PhotoGridAdapter(Activity activity, List<MediaItem> mediaItems) {
			this.activity = activity;
			this.mediaItems = mediaItems;
		}

		@Override
		public int getCount() {
			return mediaItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setColumnCount(int value) {
			this.columnCount = value;
		}

		public int getColumnCount() {
			return this.columnCount;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			GridItemHolder holder;
			// A recycled cell reuses the holder stored in its tag, so findViewById runs only when
			// the cell is first inflated.
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.upload_grid_item, parent, false);
				holder = new GridItemHolder();
				holder.root = (RelativeLayout) view.findViewById(R.id.gridItemRoot);
				holder.thumbnailView = (ImageView) view.findViewById(R.id.gridThumbnail);
				holder.mimeIconView = (ImageView) view.findViewById(R.id.gridMime);
				view.setTag(holder);
			} else {
				holder = (GridItemHolder) view.getTag();
			}

			MediaItem item = mediaItems.get(position);
			String filePath = item.filePath;
			long id = item.id;
			String displayName = item.displayName;
			
			if (item.isImage) {
				// Images and videos differ only in the placeholder drawable and in whether the
				// mime overlay icon is shown.
				Glide.with(getActivity()).load(item.filePath).centerCrop().placeholder(R.drawable.file_extension_jpg).error(R.drawable.file_extension_jpg).into(holder.thumbnailView);
				holder.mimeIconView.setVisibility(View.GONE);
			} else {
				Glide.with(getActivity()).load(item.filePath).centerCrop().placeholder(R.drawable.file_extension_movie).error(R.drawable.file_extension_movie).into(holder.thumbnailView);
				holder.mimeIconView.setVisibility(View.VISIBLE);
			}

			// The background follows item.selected, so each notifyDataSetChanged repaints the
			// highlight to match the current selection.
			holder.root.setBackgroundColor(item.selected ? -7678480 : -1);
			return view;
		}
	}

	static class GridItemHolder {
		public RelativeLayout root;
		public ImageView thumbnailView;
		public ImageView mimeIconView;
	}

	/**
	 * Rows are gathered into a task-local list so mediaItems is changed only on the UI thread.
	 */
	public class MediaLoadTask extends AsyncTask<Void, Void, Void> {
		private final List<MediaItem> loadedItems = new ArrayList<MediaItem>();

		@Override
		protected Void doInBackground(Void... args) {
			Cursor cursor = null;
			try {
				String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME };
				Uri contentUri = MediaStore.Files.getContentUri("external");

				// Matches rows whose media type is image or video, newest first by date added.
				cursor = getContentResolver2().query(contentUri, projection, MediaStore.Files.FileColumns.MEDIA_TYPE + "="
						+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
						+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

				idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
				dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
				mediaTypeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
				mimeTypeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
				displayNameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				// An empty cursor skips the loop; a null cursor throws on the first
				// getColumnIndex, which the catch absorbs, so no rows are added.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						MediaItem item = new MediaItem();
						item.filePath = cursor.getString(dataColumnIndex);
						item.id = cursor.getLong(idColumnIndex);
						item.displayName = cursor.getString(displayNameColumnIndex);
						String mimeType = cursor.getString(mimeTypeColumnIndex);
						item.thumbnail = CVUtilMethods.getIconDrawable(getAppContext(), item.displayName);
						// Whether a row counts as an image is decided from its display name, not
						// from the MEDIA_TYPE column.
						item.isImage = CVUtilMethods.isImageFile(item.displayName);
						// Rows collected here join mediaItems on the UI thread in onPostExecute.
						loadedItems.add(item);
					}
					while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			catch (Error e) {
				//NOT HANDLED
			}			
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no rows the grid is hidden and the empty-state text shown in its place.
			loadingProgress.setVisibility(View.GONE);
			mediaItems.addAll(loadedItems);
			gridAdapter.notifyDataSetChanged();
			if(mediaItems.size() == 0) {
				gridView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	public class SelectionModeCallback implements GridView.MultiChoiceModeListener {		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menus) {
			mode.setTitle(getString(R.string.select_items));
			// Starts with the one-item subtitle because the mode opens on the first tap.
			mode.setSubtitle(R.string._1_item_selected);
			mode.getMenuInflater().inflate(R.menu.activity_upload_select_menu, menus);
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			MediaItem item = mediaItems.get(position);
			// The flag drives the cell colour; the map drives the count and the upload list.
			item.selected = checked;
			gridAdapter.notifyDataSetChanged();
			if (checked) {
				selectedItems.put(position, mediaItems.get(position));
			} else {
				selectedItems.remove(position);
			}
			int numSelected = selectedItems.size();
			// Any count other than one goes to the default branch; for example, 3 gives "3"
			// followed by the items-selected string.
			switch (numSelected) {
			case 1:
				mode.setSubtitle(R.string._1_item_selected);
				break;
			default:
				mode.setSubtitle(numSelected + getString(R.string._items_selected));
				break;
			}	
			// Unchecking the last item closes the mode, which runs onDestroyActionMode.
			if(numSelected == 0) {
				mode.finish();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int numSelected = selectedItems.size();
			// clearSelection calls invalidate on the mode, which lands here with an empty map and
			// closes the mode.
			if(numSelected == 0) {
				mode.finish();
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menu) {
			switch (menu.getItemId()) {
			case R.id.menu_upload_select_all:
				// Keys follow list order, matching the adapter positions; items that were already
				// selected are simply put again.
				int index = 0;
				for (MediaItem item : mediaItems) {
					item.selected = true;
					selectedItems.put(index, item);
					index++;
				}
				mode.setSubtitle(selectedItems.size() + getString(R.string._items_selected));
				gridAdapter.notifyDataSetChanged();
				break;
				
			case R.id.menu_upload:				
					new UploadSelectedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
				break;

			default:
				break;
			}
			
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			for(Integer pos : selectedItems.keySet()) {
				MediaItem mediaItem = selectedItems.get(pos);
				mediaItem.selected = false;
			}
			selectedItems.clear();
			gridAdapter.notifyDataSetChanged();
			actionMode3 = null;
			selectionCallback = null;
		}
	};

	class MediaItem {
		public String filePath;
		public long id;
		public String displayName;
		public boolean selected;
		public Drawable thumbnail;
		public boolean isImage;

	}

	/**
	 * Builds the upload rows on a worker thread, then starts the upload service and finishes the
	 * activity on the UI thread.
	 */
	class UploadSelectedTask extends AsyncTask<Void, Void, List<UploadTask>> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.preparing_to_upload));
		}

		protected List<UploadTask> uploadSelected(Void... arg0) {
			List<UploadTask> tasks = new ArrayList<UploadTask>();
			ViewOptions currentSession = LoginHandler.getCurrentSession(getActivity());
			UploadDatabaseHandler handler = new UploadDatabaseHandler(getAppContext());
			// Iterates in HashMap order, which need not match the grid order.
			for (Integer position : selectedItems.keySet()) {
				File file = new File(selectedItems.get(position).filePath);
				boolean process = true;
				// When sharing a single file, only selected files whose name equals shareFileName
				// ignoring case are queued; for example, with "IMG_1.jpg" shared and IMG_1.JPG and
				// IMG_2.jpg selected, one task results.
				if(shareItemIsFile && !shareFileName.equalsIgnoreCase(file.getName())) {
					process = false;
				}
				if(process) {				
					UploadTask task = CVUtilMethods.createUploadTaskFromPath(currentSession.getCategory(), uploadClientModel.getItemState(),uploadClientModel.getName(),uploadClientModel.getOwnerId(),
							selectedItems.get(position).filePath, uploadClientPath, uploadClientModel.getVersion(), currentSession.getLabel(),
							uploadClientModel.getCount(), false, CVUtilMethods.getFileType(file.getName()), isEdgeDrive,shareFolderId,parentGuid);					
					// The lookup result is dereferenced, so the handler must return an object even
					// when no row matches.
					UploadTask taskExisting = handler.getUploadModelByPathAndUploadPath(currentSession.getLabel(), task.getProgress(), 
							task.getFileName(), task.getErrorMessage(), currentSession.getCategory());
					// A match with progress 0 is treated as new and inserted; otherwise the task
					// is rewritten as ready to upload with a fresh creation time and error code 0.
					if (taskExisting.getProgress() == 0) {
						handler.insertUpload(task);
					} else {
						task.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
						task.setCreatedAt(System.currentTimeMillis());
						task.setErrorCode(0);
						handler.updateUpload(task);
					}
					tasks.add(task);
				}
			}
			return tasks;
		}

		@Override
		protected List<UploadTask> doInBackground(Void... arg0) {
			return uploadSelected(arg0);
		}

		@Override
		protected void onPostExecute(List<UploadTask> result) {
			showUploadResult(result);			
		}

		/**
		 * On Oreo and later the service is started through startForegroundService, which Android
		 * requires for a service started outside the foreground.
		 */
		protected void showUploadResult(List<UploadTask> tasks) {
			super.onPostExecute(tasks);
			progressDialog.cancel();
			
			if(tasks.size() > 0) {
				Intent uploadServiceIntent = new Intent(getAppContext(), UploadServiceUsedForAutoUpload.class);
				uploadServiceIntent.putExtra("com.telnerex.mobile.edge.shownotificationforupload", true);
				if(NotificationHelper.isOreoOrLater())
					getAppContext().startForegroundService(uploadServiceIntent);
				else
					getAppContext().startService(uploadServiceIntent);
			}
			// With a shared file and no name match, the selection is cleared, which also closes
			// the action mode, and the user is told which file name was expected.
			if(tasks.size() == 0) {
				if(shareItemIsFile) {
					clearSelection();
					Toast.makeText(getAppContext(), getString(R.string.share_file_nothing_to_upload_) + shareFileName, Toast.LENGTH_LONG).show();
				}else
					Toast.makeText(getAppContext(), getString(R.string.nothing_to_upload_), Toast.LENGTH_SHORT).show();
			}
			else {
				// Warns that only the shared file's name was queued when more than one item had
				// been selected.
				if(shareItemIsFile && selectedItems.size() > 1) {
					Toast.makeText(getAppContext(), shareFileName + " " + getString(R.string.only_file_with_shared_filename_will_be_uploaded), Toast.LENGTH_LONG).show();
				}
				getActivity().finish();
			}
		}

		protected void handleCancelled(List<UploadTask> tasks) {
			super.onCancelled(tasks);

		}

		@Override
		protected void onCancelled(List<UploadTask> tasks) {
			handleCancelled(tasks);
		}

	}
	
	/**
	 * Unsets each selected item's flag and empties the map; invalidate then makes
	 * onPrepareActionMode find nothing selected and close the mode.
	 */
	private void clearSelection() {
		for(Integer pos : selectedItems.keySet()) {
			MediaItem mediaItem = selectedItems.get(pos);
			mediaItem.selected = false;
		}
		selectedItems.clear();
		if(actionMode3 != null)
			actionMode3.invalidate();
		gridAdapter.notifyDataSetChanged();
	}
}
