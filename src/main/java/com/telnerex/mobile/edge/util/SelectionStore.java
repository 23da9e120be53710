package com.telnerex.mobile.edge.util;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Static hand-off from a browse or favorites list to the preview screens: the tapped position,
 * the list size, the tapped item's sequence (file id for favorites) and timestamp (path for
 * favorites), and the list itself. Browse lists fill the files, favorites fill the folders.
 */
public class SelectionStore {

	/** Position of the tapped row. */
	public static int totalCount;

	/** Size of the list the row was tapped in. */
	public static int uploadCount;

	/** Sequence of the tapped item, or its file id when tapped in favorites. */
	public static int failedCount;

	/** Timestamp of the tapped item, or its path when tapped in favorites. */
	public static String currentFolder;

	private static List<BackupItem> selectedFiles = new ArrayList<BackupItem>();

	private static List<TaskInfo> selectedFolders = new ArrayList<TaskInfo>();

	/**
	 * Keeps a copy, so later paging or reloads of the browse list do not move the preview pages.
	 */
	public static void setSelectedFiles(List<BackupItem> files) {
		selectedFiles = new ArrayList<BackupItem>(files);
	}

	public static List<BackupItem> getSelectedFiles() {
		return selectedFiles;
	}

	/**
	 * Keeps a copy of the tapped favorites section.
	 */
	public static void setSelectedFolders(List<TaskInfo> folders) {
		selectedFolders = new ArrayList<TaskInfo>(folders);
	}

	public static List<TaskInfo> getSelectedFolders() {
		return selectedFolders;
	}
}
