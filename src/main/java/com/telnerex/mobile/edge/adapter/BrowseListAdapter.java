/*
 * Binds BackupItem rows for a ListView and adds filtering and a per-row popup menu. getView reuses
 * rows through ListViewHolder and fills them with an authenticated thumbnail or type icon, shared
 * and favorite markers, size and modified text, highlight and a dimmed look while logout is
 * pending. Share state given at construction (access level, move restriction) and app preferences
 * decide which popup entries onClick hides before the choice goes to ItemMenuListener. ItemFilter
 * always matches against allItems and swaps visibleItems for the result. getCount reads
 * visibleItems, so the filter controls what is shown.
 */
package com.telnerex.mobile.edge.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.telnerex.mobile.edge.thumbnail.ThumbnailLoader;
import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.VersionUtils;
import com.telnerex.mobile.preferences.TipUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowseListAdapter extends ArrayAdapter<BackupItem> implements
        View.OnClickListener, Filterable {

	private static final String TAG = BrowseListAdapter.class.getSimpleName();

	/**
	 * visibleItems is what the list shows, and allItems is the full set the filter searches. Both
	 * start as the same list object.
	 */
	private List<BackupItem> visibleItems;
	private List<BackupItem> allItems;

	private final Activity activity;
	private ThumbnailLoader sortOptions;

	private ItemMenuListener itemListener;
	/**
	 * Layout and menu switches fixed at construction, except showPath and versionsMode, which have
	 * setters.
	 */
	private boolean highlightRows, showIcons, trashMode, allowSharing, showPath, versionsMode;
	private ShareRequest shareInfo;
	private Filter filter;
	private BackupItem2 parentFolder;
	private boolean allowExport;
	private ViewOptions session;
	/**
	 * Stays null when no ShareRequest was given; onClick only reads it when hasShareInfo is set.
	 */
	private Permissions.AccessLevel accessLevel;
	private boolean moveDisabled;
	private boolean discussionEnabled;
	private boolean exportEnabled;
	private ShareDatabaseHelper permissionChecker;
	private int sdkVersion;
	/**
	 * True only when a ShareRequest was passed. It switches the shared-icon lookup off and the
	 * share-specific menu rules on.
	 */
	private boolean hasShareInfo;

	public BrowseListAdapter(Activity activity, List<BackupItem> list, ItemMenuListener listener,
							 BackupItem2 parentFolder, ThumbnailLoader sortOptions, boolean showPath,
							 boolean highlightRows, boolean showIcons, boolean trashMode,
							 boolean allowSharing, ShareRequest shareInfo, boolean allowExport) {
        super(activity, R.layout.browse_list_row_layout, list);
        this.activity = activity;
        visibleItems = list;
        allItems = list;
        this.itemListener = listener;
        this.parentFolder = parentFolder;
        this.sortOptions = sortOptions;
        this.showPath = showPath;
        this.highlightRows = highlightRows;
        this.showIcons = showIcons;
        this.trashMode = trashMode;
		this.shareInfo = shareInfo;
        this.allowSharing = allowSharing;
		this.allowExport = allowExport;
        this.session = LoginHandler.getCurrentSession(activity);
		permissionChecker = new ShareDatabaseHelper(activity);
		// A share whose kind equals the session's count gets EDIT; any other share keeps its own
		// access level. A priority of 1 blocks moving.
		if (this.shareInfo != null) {
			if (this.shareInfo.kind == session.getCount()) {
				this.accessLevel = Permissions.AccessLevel.EDIT;
			} else {
				this.accessLevel = this.shareInfo.accessLevel;
			}
			this.moveDisabled = this.shareInfo.priority == 1;
			this.hasShareInfo = true;
		}
		// Read once here, so preference changes appear only in a new adapter.
		sdkVersion = TipUtils.getCsVersion(activity);
		discussionEnabled = AppPrefs.isCommentsAvailable(activity);
		exportEnabled = AppPrefs.isDefaultAllowed(activity);
    }

	/**
	 * Passes a null ShareRequest, so hasShareInfo stays false and accessLevel stays null.
	 */
	public BrowseListAdapter(Activity activity, List<BackupItem> list, ItemMenuListener listener,
							 BackupItem2 parentFolder, ThumbnailLoader sortOptions, boolean showPath,
							 boolean highlightRows, boolean showIcons, boolean trashMode,
							 boolean allowSharing, boolean allowExport) {
		this(activity, list, listener, parentFolder, sortOptions, showPath, highlightRows,
				showIcons, trashMode, allowSharing, null, allowExport);
	}


    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

	/**
	 * Both methods only swap references and do not notify the adapter; the caller must refresh the
	 * list.
	 */
	public void restoreItems() {
		this.visibleItems = this.allItems;
	}
	public void saveItems() {
		this.allItems = this.visibleItems;
	}

	/**
	 * visibleItems is cleared first, then allItems, and then the list is refreshed.
	 */
	public void clearItems() {
		this.visibleItems.clear();
		this.allItems.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Overridden so the row count follows visibleItems rather than the list handed to
	 * ArrayAdapter.
	 */
	public int getCount() {
		return visibleItems.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

    public void setShowPath(boolean show) {
        this.showPath = show;
    }

	public void setVersionsMode(boolean versionsMode) {this.versionsMode = versionsMode;}

	/**
	 * Returns convertView, inflating a row and its holder the first time and only rebinding
	 * afterwards.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		final int itemPosition = position;
		final BackupItem item = visibleItems.get(itemPosition);


			// Holder views are looked up once per inflated row and stored in the view's tag. The
			// image holder keeps its original layout params as its own tag.
			if(convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.browse_list_row_layout, parent, false);
				final ListViewHolder viewHolder = new ListViewHolder();

				viewHolder.imageHolder = (RelativeLayout) convertView.findViewById(R.id.imageHolder);
				viewHolder.browseIcon = (ImageView) convertView.findViewById(R.id.browseIcon);
				viewHolder.browseThumb = (ImageView) convertView.findViewById(R.id.browseThumb);
				viewHolder.sharedIcon = (ImageView) convertView.findViewById(R.id.isShared);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.browseName);
				viewHolder.pathText = (TextView) convertView.findViewById(R.id.searchPath);
				viewHolder.sizeText = (TextView) convertView.findViewById(R.id.browseBackupSizeText);
				viewHolder.modifiedText = (TextView) convertView.findViewById(R.id.browseModifiedText);
				viewHolder.menuButton = (ImageView) convertView.findViewById(R.id.menu);
				viewHolder.menuButton.setTag(item);
				viewHolder.rightPanel = (RelativeLayout) convertView.findViewById(R.id.rightPanel);
				viewHolder.rightPanel.setTag(item);
				viewHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id.isFavorited);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.browseItemChecked);
				viewHolder.checkBox.setFocusable(false);
				viewHolder.checkBox.setEnabled(false);
				viewHolder.checkBox.setTag(item);

				convertView.setTag(viewHolder);
				viewHolder.imageHolder.setTag(viewHolder.imageHolder.getLayoutParams());

			} else {
				ListViewHolder tempHolder = (ListViewHolder) convertView.getTag();
				// On reuse the menu button's tag is updated so onClick and the focus listener see
				// this row's item, not the item bound to the view earlier.
				tempHolder.menuButton.setTag(item);
			}

		ListViewHolder viewHolder = (ListViewHolder) convertView.getTag();

		// An expanded item shows a checked, non-focusable checkbox in place of the menu button.
		// Otherwise canBrowseItem decides whether the menu button appears.
		if (item.expanded) {
			viewHolder.checkBox.setChecked(true);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.menuButton.setVisibility(View.GONE);
		} else {
			viewHolder.checkBox.setChecked(false);
			viewHolder.checkBox.setVisibility(View.GONE);

			if (canBrowseItem(item)) {
				viewHolder.menuButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.menuButton.setVisibility(View.GONE);
			}
		}

		viewHolder.menuButton.setOnClickListener(this);


		viewHolder.nameText.setText(item.path);

        // The path line is built from the parent folder detail's count and the item's decoded
        // timestamp. It is set only when the parent folder and its detail are both present.
        if (showPath) {
            if (parentFolder != null && parentFolder.getDetail() != null) {
				String name = CVUtilMethods
						.replacePrefixWithDrive(String.valueOf(parentFolder.getDetail().getCount()),
								CVUtilMethods.decodeHexEscapes(item.timestamp));
                viewHolder.pathText.setText(name);
                viewHolder.pathText.setVisibility(View.VISIBLE);
            }
		} else {
			viewHolder.pathText.setVisibility(View.GONE);
		}

		boolean shouldDisplaySharedIcon = false;
		// The shared-state lookup runs only outside a share. Inside a share the icon stays hidden
		// and plain folders keep the ordinary icon.
		if (!this.hasShareInfo) {
			shouldDisplaySharedIcon = permissionChecker.shouldDisplaySharedIcon(item.name,
					item.sequence, item.depth, session.getCount(), sdkVersion);
		}

		boolean isImage = false;
		if (item != null && item.isFile() && CVUtilMethods.isImageFile(item.path)) {
			isImage = true;
		}

		// Images use the same header set as the grid thumbnails. The share token is added only for
		// a non-empty extension, and the jpg extension drawable is the placeholder and fallback.
		if (isImage) {
			viewHolder.browseIcon.setVisibility(View.GONE);
			viewHolder.browseThumb.setVisibility(View.VISIBLE);
			String imageUrl = RequestBuilder.buildThumbnailRequest(item, session).url;
			LazyHeaders.Builder headers = new LazyHeaders.Builder();
			headers.addHeader("Cookie2", session.getUrl()).addHeader("Authtoken", session.getUrl()).addHeader("Console-Type", "Android").
					addHeader("User-Name", session.getColor());
			if (item.extension != null && item.extension.length() > 0) {
				headers.addHeader("Authsharetoken", item.extension);
			}
			GlideUrl url = new GlideUrl(imageUrl, headers.build());
			Glide.with(activity).load(url).centerCrop().fallback(R.drawable.file_extension_jpg)
					.placeholder(R.drawable.file_extension_jpg).into(viewHolder.browseThumb);

		}
		else {
			viewHolder.browseThumb.setVisibility(View.GONE);
			viewHolder.browseIcon.setVisibility(View.VISIBLE);

			// Deleted items and folders both get the folder icon, switched to the shared variant
			// when needed. It is tinted only if Customization returns a colour for the toolbar
			// layout.
			if (item.isDeleted() || item.isFolder()) {
				viewHolder.browseIcon.setImageResource(R.drawable.ic_folder);
				if (shouldDisplaySharedIcon) {
					viewHolder.browseIcon.setImageResource(R.drawable.ic_folder_shared);
				}
				if (Customization.getColor(R.layout.toolbar) != null) {
					DrawableCompat.setTint(viewHolder.browseIcon.getDrawable(), Customization.getColor(R.layout.toolbar));
				}
			} else {
				viewHolder.browseIcon.setImageDrawable(CVUtilMethods.getIconDrawable(getContext(), item.path));
			}
		}
		if (shouldDisplaySharedIcon) {
			viewHolder.sharedIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sharedIcon.setVisibility(View.GONE);
		}

		// A non-zero totalBytes shows totalBytesText followed by " -". Zero hides the size text.
		if(item.totalBytes != 0) {
			viewHolder.sizeText.setVisibility(View.VISIBLE);
			viewHolder.sizeText.setText(item.totalBytesText+ " -");
		} else {
			viewHolder.sizeText.setVisibility(View.GONE);
		}

		// The modified line shows only when getBytes() is positive, as the modified_ string
		// followed by bytesText.
		if(item.getBytes() > 0) {
			viewHolder.modifiedText.setText(activity.getString(R.string.modified_) + item.bytesText);
			viewHolder.modifiedText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.modifiedText.setVisibility(View.GONE);
		}

		if(convertView != null) {
			// Focus changes write straight into the item's selected flag, found through the
			// holder's menu button tag. The next bind highlights the row from that flag.
			convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					ListViewHolder holder = (ListViewHolder) v.getTag();
					BackupItem item = (BackupItem) holder.menuButton.getTag();
					item.setSelected(hasFocus);

				}
			});
		}

		// The background is reset first so a recycled row does not carry an old colour.
		// applyHighlight and clearHighlight only act when highlightRows is on.
		convertView.setBackgroundColor(Color.TRANSPARENT);
		if (item.selected) {
			applyHighlight(convertView);
		}
		else {
			clearHighlight(convertView);
		}

		// Versions mode always hides the star. Otherwise a database lookup by sequence, name and
		// session label runs on every bind.
		if (versionsMode) {
			viewHolder.favoriteIcon.setVisibility(View.GONE);
		} else {
			// Show favorite icon
			if (CVUtilMethods.existsInDatabase(activity, item.getSequence(), item.name,
					session.getLabel())) {
				viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.favoriteIcon.setVisibility(View.GONE);
			}
		}

		
		// While a logout is pending, file rows are drawn at 20% opacity and folders stay fully
		// opaque.
		if (PasscodeLockActivity.logoutPending && item.isFile()) {
			convertView.setAlpha(.2f);
		} else {
			convertView.setAlpha(1f);
		}

		return convertView;
	}


	private void clearHighlight(View convertView) {
		if (convertView != null && highlightRows) {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
	}

	private void applyHighlight(View convertView) {
		if (convertView != null && highlightRows) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.grey_200));
		}
	}

	/**
	 * True for everything except folders inside a share, which depend on discussionEnabled.
	 */
	private boolean canBrowseItem(BackupItem item) {
		boolean thisItemsCapability = true;
		if(hasShareInfo && item.isFolder()){
			thisItemsCapability = discussionEnabled;
		}
		return thisItemsCapability;
	}

	@Override
	public void onClick(View v) {

		// The tag holds the item set by getView for this row.
		final BackupItem clicked = (BackupItem) v.getTag();

		PopupMenu popupMenu = new PopupMenu(activity, v);
		// Menu choice order is versions mode first, then trash mode, then file or folder options.
		// findItem returns null for entries the chosen menu lacks, hence every null check below.
		popupMenu.inflate(this.versionsMode ? R.menu.file_versions_options :
                this.trashMode ? R.menu.trash_item : (clicked.isFile() ? R.menu.file_options : R.menu.dir_options));
		Menu menu = popupMenu.getMenu();
		MenuItem favoriteMenuItem = menu.findItem(R.id.favorite);
		MenuItem renameMenuItem = menu.findItem(R.id.rename);
		MenuItem deleteMenuItem = menu.findItem(R.id.delete);
		MenuItem moveMenuItem = menu.findItem(R.id.move);
		MenuItem detailsMenuItem = menu.findItem(R.id.details);
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		MenuItem getLinkMenuItem = menu.findItem(R.id.getLink);
		MenuItem downloadMenuItem = menu.findItem(R.id.download);
        MenuItem discussionMenuItem = menu.findItem(R.id.discussion);
		MenuItem exportMenuItem = menu.findItem(R.id.export);


		// Export stays visible only when the preference allows it, the platform is KitKat or later
		// and allowExport is set.
		if(exportMenuItem != null) {
			if(!exportEnabled || (!VersionUtils.hasKitKat() || !allowExport)) {
				exportMenuItem.setVisible(false);
			}
		}
		// Inside a share, favorite, share and link are always hidden. VIEW access also hides
		// rename, delete and move, and moveDisabled hides move even with edit access.
		if (hasShareInfo) {
			if (favoriteMenuItem != null) favoriteMenuItem.setVisible(false);
			if (shareMenuItem != null) shareMenuItem.setVisible(false);
			if (getLinkMenuItem != null) getLinkMenuItem.setVisible(false);

			if (this.accessLevel == Permissions.AccessLevel.VIEW) {
				if (renameMenuItem != null) renameMenuItem.setVisible(false);
				if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
				if (moveMenuItem != null) moveMenuItem.setVisible(false);
			}
			if (discussionMenuItem != null && !discussionEnabled) {
				discussionMenuItem.setVisible(false);
			}
			if (this.moveDisabled && moveMenuItem != null) {
				moveMenuItem.setVisible(false);
			}
		} else {
			if (discussionMenuItem != null && !discussionEnabled) {
                discussionMenuItem.setVisible(false);
            }

			// An item already stored as a favorite gets the remove title. The listener receives
			// the same menu item either way.
			if (favoriteMenuItem != null && CVUtilMethods.existsInDatabase(
					activity, clicked.sequence, clicked.name, session.getLabel())) {
				favoriteMenuItem.setTitle(activity.getString(R.string.remove_from_favorites));
			}
			if (!allowSharing && shareMenuItem != null) {
				shareMenuItem.setVisible(false);
			}
			// The link entry needs sharing allowed and a server version of 11 or more. With
			// allowSharing on and version 10, share shows but link is hidden.
			if ((!allowSharing || sdkVersion < 11) && getLinkMenuItem != null) {
				getLinkMenuItem.setVisible(false);
			}
		}
		// This rule applies inside and outside a share.
		if (!allowExport && downloadMenuItem != null) {
			downloadMenuItem.setVisible(false);
		}

		// Every click is forwarded with the clicked item and reported as handled by returning
		// true.
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
                itemListener.onItemMenuClick(clicked, item);
				return true;
			}
		});

		popupMenu.show();
	}

	public static class ListViewHolder {
		/** Object holding the views to be manipulated */
        protected RelativeLayout imageHolder;
		protected ImageView browseIcon;
		protected ImageView browseThumb;
		protected ImageView sharedIcon;
		protected TextView nameText;
		protected TextView pathText;
		protected TextView sizeText;
		protected TextView modifiedText;
		protected ImageView menuButton;
		protected RelativeLayout rightPanel;
        protected CheckBox checkBox;
		protected ImageView favoriteIcon;


	}

	/**
	 * Receives the row's item together with the popup entry that was chosen.
	 */
	public interface ItemMenuListener {
		public void onItemMenuClick(BackupItem item, MenuItem menuItem);
	}

    class ItemFilter extends Filter {

	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {

		    FilterResults filterResults = new FilterResults();
		    // Null or empty input returns allItems itself, so clearing the query restores the full
		    // list.
		    if (constraint != null && constraint.length() != 0) {

			    List<BackupItem> tempList=new ArrayList<BackupItem>();

			    // Matches against allItems, so each query runs over the full set rather than the
			    // current result. Matching is a case-insensitive substring test on the path,
			    // upper-cased in the default locale.
			    for (BackupItem item : allItems) {
				    if (item.getPath().toUpperCase().contains(constraint.toString().toUpperCase())) {
					    tempList.add(item);
				    }
			    }

			    // The result is a fresh list. For example, "doc" matches the path "MyDocs/a.txt"
			    // because "MYDOCS/A.TXT" contains "DOC".
			    filterResults.values = tempList;
			    filterResults.count = tempList.size();
		    }
			else {
			    filterResults.values = allItems;
			    filterResults.count = allItems.size();
		    }
		    return filterResults;
	    }

	    @Override
	    protected void publishResults(CharSequence contraint, FilterResults results) {
		    // With no match, visibleItems becomes the empty result and the adapter is invalidated.
		    visibleItems = (List<BackupItem>) results.values;
		    if (results.count == 0)

			    notifyDataSetInvalidated();
		    else {
			    notifyDataSetChanged();
		    }

	    }

    }


}
