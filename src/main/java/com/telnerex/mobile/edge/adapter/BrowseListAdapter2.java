/*
 * Binds a list of BackupItem entries to rows of browse_list_row_layout, gives each row a popup
 * menu, and filters the list by a case-insensitive substring of each item's path. The constructor
 * fixes the mode flags (share mode, read-only, and restricted by a parent ShareRequest). getView,
 * shouldShowMenu and onClick all read the same flags, so a row's icons and its menu entries follow
 * one set of rules. Two list references are kept: items is what the list shows and counts, and
 * allItems is what BrowseFilter searches; both start as the list passed in. A menu choice goes to
 * the ItemMenuListener together with the item stored in the menu button's tag.
 */
package com.telnerex.mobile.edge.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.LibraryPaths;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.preferences.TipUtils;
import com.telnerex.mobile.preferences.util.LicenseUtils;
import com.telnerex.mobile.edge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptor for showing different browse items in a list view
 */
public class BrowseListAdapter2 extends ArrayAdapter<BackupItem>
		implements android.view.View.OnClickListener, Filterable {

	private static final String TAG = BrowseListAdapter2.class.getSimpleName();

	private Activity activity;
	/**
	 * Base list that BrowseFilter searches; it starts as the same object as items, and resetFilter
	 * points it at whatever items holds at that moment.
	 */
	private List<BackupItem> allItems;
	/**
	 * List the adapter actually shows; getCount and getView read it, and publishResults replaces
	 * it with the filter output.
	 */
	private List<BackupItem> items;
	private BackupItem2 options;
	private BrowseListAdapter.ItemMenuListener actionListener;
	private boolean canShare;
	private boolean showPath;
	private boolean readOnly;
	private boolean highlightRows;
	private ViewOptions session;
	private ShareRequest parentItem;
	private boolean canDownload;
	private boolean isShareMode;
	/**
	 * Queried for every bound row to decide the shared icon, but only outside share mode and
	 * without a parent restriction.
	 */
	private ShareDatabaseHelper permissionChecker;
	private boolean canDiscuss;
	private boolean canExport;
	/**
	 * Set only when a parent ShareRequest is given; it then turns off the shared icon and cuts
	 * down the menu in shouldShowMenu and onClick.
	 */
	private boolean hasRestriction;
	private Permissions.AccessLevel accessLevel;
	private boolean isFile;
	/**
	 * Server version from TipUtils; onClick hides Get link when it is 10 or lower, and getView
	 * passes it to the shared-icon check.
	 */
	private int apiVersion;
	private Filter filter;

	public BrowseListAdapter2(Activity activity, List<BackupItem> items, BrowseListAdapter.ItemMenuListener listener,
			BackupItem2 options, boolean showPath, boolean highlightRows, boolean canShare, ShareRequest parentItem,
			boolean canDownload, boolean isShareMode, boolean isReadOnly) {
		// The superclass gets the same list object, while getCount and getView read this.items
		// directly so that filtering takes effect.
		super(activity, R.layout.browse_list_row_layout, items);

		this.activity = activity;
		this.items = items;
		this.allItems = items;
		this.options = options;
		actionListener = listener;
		this.canShare = canShare;
		this.showPath = showPath;
		this.highlightRows = highlightRows;
		this.parentItem = parentItem;
		this.canDownload = canDownload;
		this.isShareMode = isShareMode;
		this.readOnly = isReadOnly;

		// Session read once here and reused for thumbnail headers, favourite lookups and the
		// shared-icon check.
		session = CurrentUserCache.getCurrentUser();
		permissionChecker = new ShareDatabaseHelper(activity);

		// Only with a parent share are accessLevel, isFile and hasRestriction set; without one
		// they keep their defaults of null, false and false.
		if (parentItem != null) {
			// Edit access when the parent share's kind equals the session's count; otherwise the
			// access level stored on the parent share is used.
			if (parentItem.kind == session.getCount()) {
				accessLevel = Permissions.AccessLevel.EDIT;
			} else {
				accessLevel = parentItem.accessLevel;
			}
			// isFile is true only when the parent's priority is exactly 1.
			isFile = parentItem.priority == 1;
			hasRestriction = true;
		}

		apiVersion = TipUtils.getCsVersion(activity);

		// canDiscuss decides the discussion menu entry and, in restricted mode, whether folders
		// get a menu at all; canExport is one of three conditions for the export entry.
		canDiscuss = AppPrefs.isFsCommentsAvailable(activity);
		canExport = AppPrefs.isDefaultAllowed(activity);

	}

	@Override
	public Filter getFilter() {
		// Created on first use and then reused, so repeated filter calls share one BrowseFilter.
		if (filter == null) {
			filter = new BrowseFilter();
		}
		return filter;
	}

	public void resetFilter() {
		// After a filter has run, items holds the filtered list, so this makes that list the base
		// for later searches.
		allItems = items;
	}

	/**
	 * Clear all items
	 */
	public void clearItems() {
		// Locked on the adapter because BrowseFilter copies allItems under the same lock on its
		// worker thread. When items and allItems are the same object, the second clear has nothing
		// left to remove.
		synchronized (this) {
			items.clear();
			allItems.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts the items list, which may be filtered, rather than the superclass's list, so
		// filtering changes the row count.
		return items.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	public void setShowPath(boolean showPath) {
		this.showPath = showPath;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View v, ViewGroup parent) {

		View rowView = v;
		BackupItem item = items.get(position);

		// A new row is inflated only when no recycled view is passed in; the holder caches the
		// child lookups and is stored in the row's tag.
		if (rowView == null) {

			// Inflate new programmatically
			LayoutInflater inflator = activity.getLayoutInflater();
			rowView = inflator.inflate(R.layout.browse_list_row_layout, parent, false);
			BrowseViewHolder holder = new BrowseViewHolder();

			holder.loadMore = (RelativeLayout) rowView.findViewById(R.id.loadMore);
			holder.row = (RelativeLayout) rowView.findViewById(R.id.imageHolder);
			holder.typeIcon = (ImageView) rowView.findViewById(R.id.browseIcon);
			holder.thumbIcon = (ImageView) rowView.findViewById(R.id.browseThumb);
			holder.nameText = (TextView) rowView.findViewById(R.id.browseName);
			holder.pathText = (TextView) rowView.findViewById(R.id.searchPath);
			holder.sizeText = (TextView) rowView.findViewById(R.id.browseBackupSizeText);
			holder.modifiedText = (TextView) rowView.findViewById(R.id.browseModifiedText);
			holder.sharedIcon = (ImageView) rowView.findViewById(R.id.isShared);
			holder.menuButton = (ImageView) rowView.findViewById(R.id.menu);
			holder.rightPanel = (RelativeLayout) rowView.findViewById(R.id.rightPanel);
			holder.menuButton.setFocusable(false);
			// The menu button's tag carries the bound item; onClick and the focus listener read
			// the item back from here.
			holder.menuButton.setTag(item);
			holder.rightPanel.setTag(item);
			holder.favoriteIcon = (ImageView) rowView.findViewById(R.id.isFavorited);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.browseItemChecked);
			holder.checkBox.setFocusable(false);
			holder.checkBox.setEnabled(false);
			holder.checkBox.setTag(item);

			rowView.setTag(holder);
			// The image holder's original layout params are kept in its own tag and put back on
			// every bind further down.
			holder.row.setTag(holder.row.getLayoutParams());
		} else {
			((BrowseViewHolder) rowView.getTag()).menuButton.setTag(item);
		}

		// A recycled row keeps its holder, and only the menu button's tag is refreshed to the
		// current item.
		BrowseViewHolder holder = (BrowseViewHolder) rowView.getTag();

		// A checked item shows its checkbox in place of the menu button; the checkbox was disabled
		// at inflation, so it only displays the state.
		if (item.checked) {
			holder.checkBox.setChecked(true);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.menuButton.setVisibility(View.GONE);
		} else {
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
			if (shouldShowMenu(item)) {
				holder.menuButton.setVisibility(View.VISIBLE);
			} else {
				holder.menuButton.setVisibility(View.GONE);
			}
		}
		holder.menuButton.setOnClickListener(this);

		boolean showSharedLogo;
		// The shared-icon lookup runs only when there is no parent restriction and share mode is
		// off; either one forces the icon off.
		if (!hasRestriction && !isShareMode) {
			showSharedLogo = permissionChecker.shouldDisplaySharedIcon(item.parentPath, item.sequence, item.depth,
					session.getCount(), apiVersion);
		} else {
			showSharedLogo = false;
		}

		if (showSharedLogo) {
			holder.sharedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.sharedIcon.setVisibility(View.GONE);
		}

		if (showPath) {
			// With showPath on, the path line shows the item's extension field.
			holder.pathText.setText(item.extension);
			holder.pathText.setVisibility(View.VISIBLE);
		} else {
			holder.pathText.setVisibility(View.GONE);
		}

		// Image files outside share mode get a server thumbnail through Glide, and every other
		// item gets a type icon.
		if (!isShareMode && item.isFile() && CVUtilMethods.isImageFile(item.path)) {
			holder.typeIcon.setVisibility(View.GONE);
			holder.thumbIcon.setVisibility(View.VISIBLE);

			String url = RequestBuilder.buildThumbnailRequest(item, session).url;

			com.bumptech.glide.load.model.LazyHeaders.Builder headers = new com.bumptech.glide.load.model.LazyHeaders.Builder();
			// Request headers are filled from session values; the share token header is added only
			// when the extension is non-empty.
			headers.addHeader("Cookie2", session.getUrl()).addHeader("Authtoken", session.getUrl())
					.addHeader("Console-Type", "Android").addHeader("User-Name", session.getColor());
			if (item.extension != null && item.extension.length() > 0) {
				headers.addHeader("Authsharetoken", item.extension);
			}

			com.bumptech.glide.load.model.GlideUrl imageRequest = new com.bumptech.glide.load.model.GlideUrl(url, headers.build());

			// The jpg extension drawable shows while the image loads and when the load model is
			// null.
			com.bumptech.glide.Glide.with(activity).load(imageRequest).centerCrop().fallback(R.drawable.file_extension_jpg).placeholder(R.drawable.file_extension_jpg)
					.into(holder.thumbIcon);

		} else {
			holder.typeIcon.setVisibility(View.VISIBLE);
			holder.thumbIcon.setVisibility(View.GONE);

			// Folders and deleted items use folder icons: pinned ones pick an icon by priority,
			// others the plain or shared folder icon. Either kind is tinted with the toolbar
			// colour when a customization colour exists.
			if (item.folder || item.deleted) {
				if (item.pinned) {
					holder.typeIcon.setImageResource(LibraryPaths.getFolderIcon(item.priority));
					if (Customization.getColor(R.layout.toolbar) != null) {
						DrawableCompat.setTint(holder.typeIcon.getDrawable(), Customization.getColor(R.layout.toolbar));
					}
				} else {
					holder.typeIcon.setImageResource(R.drawable.ic_folder);
					if (showSharedLogo) {
						holder.typeIcon.setImageResource(R.drawable.ic_folder_shared);
					}
					if (Customization.getColor(R.layout.toolbar) != null) {
						DrawableCompat.setTint(holder.typeIcon.getDrawable(), Customization.getColor(R.layout.toolbar));
					}
				}
			} else {
				holder.typeIcon.setImageDrawable(CVUtilMethods.getIconDrawable(getContext(), item.path));
			}
		}

		// Size shows only for a non-zero total; the modified line below checks this visibility to
		// decide whether to add a leading dash.
		if (item.totalBytes != 0) {
			holder.sizeText.setVisibility(View.VISIBLE);
			holder.sizeText.setText(item.totalBytesText);
		} else {
			holder.sizeText.setVisibility(View.GONE);
		}

		// The favourite star needs edit access, share mode off, and a match for the item in the
		// same database lookup that onClick uses to retitle the favourite entry.
		if (!readOnly && !isShareMode && CVUtilMethods.existsInDatabase(activity, item.sequence, item.name, session.getLabel())) {
			holder.favoriteIcon.setVisibility(View.VISIBLE);
		} else {
			holder.favoriteIcon.setVisibility(View.GONE);
		}

		holder.row.setLayoutParams((RelativeLayout.LayoutParams) holder.row.getTag());

		holder.nameText.setText(item.path);

		// Example: with the size shown and getBytes() at 5, the text is "- " plus the modified
		// label plus bytesText; with the size hidden, the dash is dropped. Deleted items outside
		// share mode hide the line.
		if (item.getBytes() > 0) {
			if (isShareMode || !item.isDeleted()) {
				holder.modifiedText.setVisibility(View.VISIBLE);

				if (holder.sizeText.getVisibility() == View.VISIBLE) {
					holder.modifiedText.setText("- " + activity.getString(R.string.modified_) + item.bytesText);
				} else {
					holder.modifiedText.setText(activity.getString(R.string.modified_) + item.bytesText);
				}

			} else {
				holder.modifiedText.setVisibility(View.GONE);
			}
		} else {
			holder.modifiedText.setVisibility(View.GONE);
		}

		// The listener reads the item from the menu button's tag on each focus change, so a
		// recycled row marks the item it currently shows and not the one it was created for.
		rowView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				BrowseViewHolder holder = (BrowseViewHolder) v.getTag();
				BackupItem item = (BackupItem) holder.menuButton.getTag();
				item.setSelected(hasFocus);
			}
		});

		// The background is reset first because a recycled row may carry an earlier highlight, and
		// clearRowBackground does nothing when highlightRows is off.
		rowView.setBackgroundColor(Color.TRANSPARENT);

		// Expanded items get the grey highlight and others are cleared; both take effect only when
		// highlightRows is set.
		if (item.expanded) {
			highlightRow(rowView);
		} else {
			clearRowBackground(rowView);
		}

		if (!isEnabled(position)) {
			// Disabled positions are drawn at 20% opacity; isEnabled defers to the superclass.
			rowView.setAlpha(0.2f);
		} else {
			rowView.setAlpha(1f);
		}

		return rowView;
	}

	private void clearRowBackground(View rowView) {
		if (rowView != null && highlightRows) {
			rowView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void highlightRow(View rowView) {
		if (rowView != null && highlightRows) {
			rowView.setBackgroundColor(activity.getResources().getColor(R.color.grey_200));
		}
	}

	/**
	 * Share mode shows a menu only for files. With a parent restriction, files always get a menu
	 * and folders only when discussion is available. Otherwise every item gets one except the
	 * folder with the fixed id.
	 */
	private boolean shouldShowMenu(BackupItem item) {

		if (isShareMode) {
			return !item.folder;
		}

		if (hasRestriction) {
			return item.folder ? canDiscuss : true;
		}

		// no menu for the folder with this fixed id
		if (item.folder && item.getName().equalsIgnoreCase("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {

		// Builds the popup for the item in the clicked view's tag. The modes are checked in order
		// (share, restricted, read-only, then full access), and the first that applies decides
		// which entries are hidden.
		final BackupItem item = (BackupItem) v.getTag();
		PopupMenu popup = new PopupMenu(activity, v);
		popup.inflate(R.menu.client_browse_item_options);
		final Menu menu = popup.getMenu();
		MenuItem favoriteOption = menu.findItem(R.id.favorite);
		MenuItem detailsOption = menu.findItem(R.id.details);
		MenuItem shareOption = menu.findItem(R.id.share);
		MenuItem getLinkOption = menu.findItem(R.id.getLink);
		MenuItem versionsOption = menu.findItem(R.id.viewVersions);
		MenuItem downloadOption = menu.findItem(R.id.download);
		MenuItem exportOption = menu.findItem(R.id.export);
		MenuItem getDiscussionOption = menu.findItem(R.id.discussion);

		if (detailsOption != null) {
			detailsOption.setVisible(false);
		}

		// Export needs the preference, a license and download permission; if any one is missing,
		// the entry is hidden.
		if (!canExport || !LicenseUtils.isLicensed() || !canDownload) {
			exportOption.setVisible(false);
		}

		if (isShareMode) {
			favoriteOption.setVisible(false);
			shareOption.setVisible(false);
			getLinkOption.setVisible(false);
			versionsOption.setVisible(false);
			getDiscussionOption.setVisible(false);

		} else if (hasRestriction) {
			favoriteOption.setVisible(false);
			shareOption.setVisible(false);
			getLinkOption.setVisible(false);
			detailsOption.setVisible(false);

			if (readOnly) {
				versionsOption.setVisible(false);
				getDiscussionOption.setVisible(false);
			}else {
				getDiscussionOption.setVisible(canDiscuss);
			}
		} else if (readOnly) {
			favoriteOption.setVisible(false);
			shareOption.setVisible(false);
			getLinkOption.setVisible(false);
			detailsOption.setVisible(false);
			versionsOption.setVisible(false);
			getDiscussionOption.setVisible(false);
		} else {
			// Full access: the favourite entry is retitled to remove when the item is already
			// stored, and Get link needs a server version above 10 plus share permission.
			if (CVUtilMethods.existsInDatabase(activity, item.sequence, item.name, session.getLabel())) {
				favoriteOption.setTitle(activity.getString(R.string.remove_from_favorites));
			}
			if (apiVersion <= 10) {
				getLinkOption.setVisible(false);
			}
			if (!canShare) {
				shareOption.setVisible(false);
				getLinkOption.setVisible(false);
			}
			getDiscussionOption.setVisible(canDiscuss);
		}

		// Folders never offer versions or export, whatever the mode.
		if (item.folder) {
			versionsOption.setVisible(false);
			exportOption.setVisible(false);
		}

		if (downloadOption != null && item.folder || !canDownload) {
			downloadOption.setVisible(false);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem aItem) {
				// Every selection goes to the listener with the item captured above and is
				// reported as handled.
				actionListener.onItemMenuClick(item, aItem);
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Holds one row's child views so that recycled rows skip the findViewById calls.
	 */
	static class BrowseViewHolder {

		protected RelativeLayout row;
		protected ImageView typeIcon;
		protected ImageView thumbIcon;
		protected ImageView sharedIcon;
		protected TextView nameText;
		protected TextView pathText;
		protected TextView sizeText;
		protected TextView modifiedText;
		protected ImageView menuButton;
		protected RelativeLayout rightPanel;
		protected CheckBox checkBox;
		protected ImageView favoriteIcon;
		protected RelativeLayout loadMore;
	}

	/**
	 * Matches by case-insensitive substring of the item's path: "doc" matches "/Users/Docs/a.txt"
	 * because both sides are upper-cased before contains.
	 */
	class BrowseFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// A null or empty constraint returns allItems itself, which restores the full base
			// list.
			if (constraint != null && constraint.length() != 0) {
				List<BackupItem> filteredList = new ArrayList<BackupItem>();
				// Searches a copy of allItems, so a broader constraint brings back earlier matches.
				List<BackupItem> source;
				synchronized (BrowseListAdapter2.this) {
					source = new ArrayList<BackupItem>(allItems);
				}
				for (BackupItem item : source) {

					if (item.getPath().toUpperCase().contains(constraint.toString().toUpperCase())) {
						filteredList.add(item);
					}
				}
				results.values = filteredList;
				results.count = filteredList.size();
			} else {
				results.values = allItems;
				results.count = allItems.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// No matches shows an empty list and invalidates the view.
			items = (List<BackupItem>) results.values;
			// The published list replaces items directly, so getCount and getView read the filter
			// output from then on.
			if (results.count == 0) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}
	}
}
