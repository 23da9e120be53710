/*
 * Sorts File objects with directories ahead of plain files, then by name compared
 * case-insensitively through lowercasing. compare casts both arguments to File.
 */
package com.telnerex.mobile.base.util;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		return this.compareFiles((File) lhs, (File) rhs);
	}

	public int compareFiles(File file_a, File file_b) {
		if (file_a.isDirectory() && !file_b.isDirectory())
			return -1;
		else if (!file_a.isDirectory() && file_b.isDirectory())
			return 1;
		else
			return file_a.getName().toLowerCase()
					.compareTo(file_b.getName().toLowerCase());
	}

}
