/*
 * Hosts a swipeable preview of the items held in SelectionStore, one BrowseItemPreviewFragment
 * page per item, with download and favorite buttons and toolbar actions for full screen and share.
 * onCreate counts the leading selection entries that cannot be previewed (folders, or favorites
 * with a zero page size) into favoritesOffset and shifts the page count and start position down by
 * it. Every lookup back into SelectionStore adds the offset again. Changing pages updates
 * browseItem, the title and the favorite icon, and moves the selection in the landing activity's
 * current list fragment. The host activity must implement PreviewCallbacks, and for the toolbar it
 * must be a LandingPageListActivity.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.SlidingMenuFragment;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadItem.DownloadStatus;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.activity.BrowseItemPreviewActivity;
import com.telnerex.mobile.edge.activity.BrowseItemPreviewFragment;
import com.telnerex.mobile.edge.activity.BrowsePagerFragment;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.activity.task.DownloadSingleFileTask;
import com.telnerex.mobile.edge.util.DepthPageTransformer;
import com.telnerex.mobile.edge.util.SelectionStore;
import com.telnerex.mobile.edge.util.ShareUtils;

import java.util.List;

public class PreviewFragment extends SlidingMenuFragment {

	private static final String TAG = PreviewFragment.class.getSimpleName();

	/**
	 * Lets the host activity react when the preview attaches to it and detaches from it.
	 */
	public interface PreviewCallbacks {

		void onPreviewAttached();

		void onPreviewDetached();
	}

	/**
	 * No-op callbacks held before attach and after detach, so callbacks is never null.
	 */
	private static PreviewCallbacks EMPTY_CALLBACKS = new PreviewCallbacks() {

		@Override
		public void onPreviewAttached() {

		}

		@Override
		public void onPreviewDetached() {
		}
	};

	private PreviewCallbacks callbacks = EMPTY_CALLBACKS;

	private ViewPager viewPager;
	private ImageButton downloadButton, favoriteButton;

	private PagerAdapter pagerAdapter;
	/**
	 * Number of pager pages, after onCreate has subtracted favoritesOffset.
	 */
	private int totalCount;
	private BackupItem browseItem;
	/**
	 * position is a pager page index, which is the selection index minus favoritesOffset;
	 * favoritesOffset counts the leading selection entries the pager skips.
	 */
	private int position, favoritesOffset;
	private boolean splitView, fromFavorites, viewVersions, isFromEdgeDrive, downloadEnabled;
	private Toolbar toolbar;
	private ViewOptions userSession;
	private ClientDatabase itemDatabase;
	private FavoritesDatabase favoritesDatabase;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An activity without the callbacks fails at attach time, not at first use.
		if (!(activity instanceof PreviewCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (PreviewCallbacks) activity;
		callbacks.onPreviewAttached();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "Preview fragment is detached");
		callbacks.onPreviewDetached();
		// Resetting to the no-op callbacks keeps later calls from reaching the detached activity.
		callbacks = EMPTY_CALLBACKS;
	}

	/**
	 * position and totalSelectedFiles are expressed in terms of the full selection, including the
	 * leading entries the pager skips; onCreate converts them into pager terms.
	 */
	public static PreviewFragment newInstance(BackupItem selectedFile,
			int totalSelectedFiles, int position, boolean splitView, boolean viewVersions,
			boolean fromFavorites, boolean isFromEdgeDrive, boolean isDownloadCapabilitySet) {
		PreviewFragment newInstance = new PreviewFragment();
		Bundle args = new Bundle();
		args.putParcelable("browse_item_id", selectedFile);
		args.putInt("browse_item_postion", position);
		args.putInt("browse_item_total", totalSelectedFiles);
		args.putBoolean("split_view", splitView);
		args.putBoolean("from_favorites", fromFavorites);
		args.putBoolean("view_versions", viewVersions);
		args.putBoolean("is_from_edge_drive", isFromEdgeDrive);
		args.putBoolean("is_download_capability_set", isDownloadCapabilitySet);
		newInstance.setArguments(args);
		return newInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = LoginHandler.getCurrentSession(getActivity());
		itemDatabase = new ClientDatabase(getActivity());
		favoritesDatabase = new FavoritesDatabase(getActivity());
		browseItem = getArguments().getParcelable("browse_item_id");
		position = getArguments().getInt("browse_item_postion");
		totalCount = getArguments().getInt("browse_item_total");
		splitView = getArguments().getBoolean("split_view", false);
		isFromEdgeDrive = getArguments().getBoolean("is_from_edge_drive", false);
		fromFavorites = getArguments().getBoolean("from_favorites", false);
		viewVersions = getArguments().getBoolean("view_versions", false);
		downloadEnabled = getArguments().getBoolean(
				"is_download_capability_set", false);

		// Count the leading entries that are skipped by the pager
		if (fromFavorites) {
			// For favorites, counting stops at the first entry whose page size is nonzero.
			List<TaskInfo> selectedFolders = SelectionStore.getSelectedFolders();
			for (int i = 0; i < selectedFolders.size(); i++) {
				if (selectedFolders.get(i).getPageSize() != 0) {
					break;
				}
				favoritesOffset++;
			}
		} else {
			// For files, counting stops at the first entry that is a file.
			List<BackupItem> selectedFiles = SelectionStore.getSelectedFiles();

			for (int i = 0; i < selectedFiles.size(); i++) {
				if (selectedFiles.get(i).isFile()) {
					break;
				}

				favoritesOffset++;
			}
		}
		// Example: for a selection of [folder, folder, file, file, file] with total 5 and position
		// 3, the offset is 2, so totalCount becomes 3 and position becomes 1, and pager page 1
		// maps back to selection index 3.
		totalCount -= favoritesOffset;

		position -= favoritesOffset;

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View preview = inflater.inflate(R.layout.preview_pager, container, false);

		viewPager = (ViewPager) preview.findViewById(R.id.pager);
		// The adapter's page count is fixed to totalCount when it is constructed.
		pagerAdapter = new PreviewPagerAdapter(getChildFragmentManager(), totalCount);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		// Keeps up to two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				if (fromFavorites) {
					// Adding the offset to the page index gives the item's index in the full
					// selection list.
					browseItem = CVUtilMethods.toCachedItem(SelectionStore.getSelectedFolders().get(
							favoritesOffset + position));
				} else {
					browseItem = SelectionStore.getSelectedFiles().get(position + favoritesOffset);
				}
				// The listener's parameter shadows the field, so the field is assigned through the
				// outer instance.
				PreviewFragment.this.position = position;

				if (!splitView) {
					// The title is set only outside split view.
					getActivity().getActionBar().setTitle(browseItem.getPath());
				}

				updateFavoriteButton();

				// Only non-favorite previews sync the list. The edge-drive list is moved with
				// selectPosition, and otherwise a BrowsePagerFragment is refreshed; both receive
				// the full-selection index.
				if (!fromFavorites) {
					if (isFromEdgeDrive) {
						if (LandingPageListActivity.currentFragment instanceof BrowseItemBaseFragment) {
							((BrowseItemBaseFragment) LandingPageListActivity.currentFragment)
									.selectPosition(position + favoritesOffset);
						}
					} else {
						if (LandingPageListActivity.currentFragment instanceof BrowsePagerFragment) {
							((BrowsePagerFragment) LandingPageListActivity.currentFragment)
									.refreshCurrentPage(position + favoritesOffset);
						}
					}
				}
			}

			@Override
			public void onPageScrolled(int state, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		};

		viewPager.setOnPageChangeListener(pageChangeListener);

		downloadButton = (ImageButton) preview.findViewById(R.id.downloadButton);
		favoriteButton = (ImageButton) preview.findViewById(R.id.favoriteButton);

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// browseItem follows the selected page, so the tap downloads whichever item is
				// showing at that moment.
				new DownloadSingleFileTask(getActivity(), browseItem, true, false, true).execute();
			}
		});
		if (downloadEnabled) {
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}

		updateFavoriteButton();

		favoriteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The stored client record for the current item supplies the name used to build
				// the favorite entity.
				BackupItem2 item = itemDatabase.getClient(userSession.getCount(),
						userSession.getCategory(), browseItem.getSequence());

				TaskInfo favItem = CVUtilMethods.toStoredEntity(browseItem,
						userSession, item.getName());

				// Toggles the favorite: an existing entry is removed and the icon is set to
				// unselected; otherwise the entry is added and the icon is set to selected.
				if (CVUtilMethods.existsInDatabase(getActivity(), browseItem.getSequence(),
						browseItem.getName(), userSession.getLabel())) {

					favoritesDatabase.removeFavorite(favItem);
					favoriteButton
							.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_fave_non_sel));
					Toast.makeText(getActivity(), R.string.item_removed_from_favorites,
							Toast.LENGTH_SHORT).show();
				} else {
					favoritesDatabase.addFavorite(favItem);
					favoriteButton
							.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_favorited_white));
					Toast.makeText(getActivity(), R.string.item_added_to_favorites,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Only a value of exactly -1 skips this, and the value tested has already been shifted by
		// favoritesOffset; in that case the pager stays on its first page.
		if (position != -1) {
			viewPager.setCurrentItem(position);
		}

		return preview;
	}

	private void updateFavoriteButton() {
		// Favorites are hidden for version views and shared items, but the icon below is still
		// refreshed.
		if (viewVersions || browseItem.isShared()) {
			favoriteButton.setVisibility(View.GONE);
		} else {
			favoriteButton.setVisibility(View.VISIBLE);
		}

		if (CVUtilMethods.existsInDatabase(getActivity(), browseItem.getSequence(), browseItem
				.getName(), userSession.getLabel())) {
			favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorited_white));
		} else {
			favoriteButton
					.setImageDrawable(getResources().getDrawable(R.drawable.ic_fave_non_sel));
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be a LandingPageListActivity; the menu is cleared first so
		// that items inflated earlier do not remain alongside this one.
		toolbar = ((LandingPageListActivity) getActivity()).getToolbar();
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.fragment_preview_base);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
				case R.id.menu_full_screen:
					// Position and total are passed with the offset added back, which matches the
					// full-selection terms newInstance expects; request code 21 is matched in
					// onActivityResult.
					Intent intent = new Intent(getActivity(), BrowseItemPreviewActivity.class);
					intent.putExtra("browse_item_id", (Parcelable) browseItem);
					intent.putExtra("browse_item_postion", position
							+ favoritesOffset);
					intent.putExtra("browse_item_total", totalCount
							+ favoritesOffset);
					intent.putExtra("split_view", splitView);
					intent.putExtra("from_favorites", fromFavorites);
					intent.putExtra("view_versions", viewVersions);
					intent
							.putExtra("is_from_edge_drive",
									isFromEdgeDrive);
					intent.putExtra("is_download_capability_set",
							downloadEnabled);
					startActivityForResult(intent, 21);
					break;
				case R.id.menu_share:
					BackupItem file = browseItem;
					ViewOptions userSession = LoginHandler.getCurrentSession(getAppContext());
					DownloadDatabase downloadDb = new DownloadDatabase(getAppContext());
					DownloadItem downloadItem = downloadDb.getDownloadModel(userSession.getLabel(),
							file.getSequence(), file.getName(), file.isShared(),
							file.getItemType());

					// With no download record, or a download that is not complete, a download task
					// is started instead of sharing the file.
					if (downloadItem == null
							|| (downloadItem.getStatus() != DownloadStatus.DOWNLOAD_COMPLETE)) {
						DownloadSingleFileTask tmp = new DownloadSingleFileTask(getActivity(),
								file, true, true, true);
						tmp.execute();
					} else {
						// A sharable download is sent through an email intent built from its
						// checksum and path. If no activity handles it, an any-type variant is
						// tried, and if that also fails a toast is shown.
						Intent email = ShareUtils.createEmailFileIntent(
								downloadItem.getChecksum(), file.getPath(), getAppContext());
						try {
							getActivity().startActivity(email);
						} catch (ActivityNotFoundException anf) {
							email = ShareUtils.createEmailAnyTypeIntent(downloadItem.getChecksum(),
									file.getPath(), getAppContext());

							try {
								getActivity().startActivity(email);
							} catch (ActivityNotFoundException anyTypeNotFound) {
								Toast.makeText(getAppContext(),
										R.string.no_handler_for_this_type_of_file_,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				}
				// Returns false for every item, including the two handled above.
				return false;
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG, "In onActivityResult method !!");
		// The full-screen activity's "selected_item" is applied directly as a pager page, with 0
		// used when the extra is absent.
		if (requestCode == 21) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					int positionTobeSet = intent.getIntExtra("selected_item", 0);
					viewPager.setCurrentItem(positionTobeSet);
				}
			}
		}
	}

	/**
	 * Builds each page on demand from SelectionStore, mapping a page index to a selection index by
	 * adding favoritesOffset; as a FragmentStatePagerAdapter it saves and destroys pages that
	 * leave the offscreen range.
	 */
	private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

		private int itemCount;

		public PreviewPagerAdapter(FragmentManager fm, int totalSelectedFiles) {
			super(fm);
			this.itemCount = totalSelectedFiles;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives totalCount and the pager's current position at the time it is
			// created, not its own page index.
			return BrowseItemPreviewFragment.newInstance(
					fromFavorites ? CVUtilMethods.toCachedItem(SelectionStore.getSelectedFolders().get(
							favoritesOffset + position)) : SelectionStore.getSelectedFiles().get(
							favoritesOffset + position), totalCount, PreviewFragment.this.position,
					splitView, viewVersions, fromFavorites, isFromEdgeDrive, downloadEnabled);
		}

		@Override
		public int getCount() {
			return itemCount;
		}
	}
}
