/*
 * Orders BackupItem entries for a listing. Folders always come before files, and items of the same
 * kind are ranked by the FileSortOrder given at construction. compare casts both arguments to
 * BackupItem and hands them to compareItems.
 */
package com.telnerex.mobile.base.util;

import android.annotation.SuppressLint;

import com.telnerex.mobile.base.model.BackupItem;

import java.util.Comparator;

public class ItemComparator implements Comparator {
	@SuppressLint("DefaultLocale")
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((BackupItem) lhs, (BackupItem) rhs);
	}

	/**
	 * Must be non-null: a switch on a null enum throws NullPointerException as soon as two items
	 * of the same kind are compared.
	 */
	FileSortOrder order;
	public ItemComparator(FileSortOrder order) {
		this.order = order;
	}

	@SuppressLint("DefaultLocale")
    public int compareItems(BackupItem object1, BackupItem object2) {
		int returnVal = 0;
		
		if(object1.isFolder() && !object2.isFolder()) {
            returnVal = -1;
        }
		else if(!object1.isFolder() && object2.isFolder()) {
            returnVal = 1;
        }
        else {
            switch (order) {
                case NAMEDESC:
                    // Names are compared lowercased in the default locale, so "b.txt" and "B.txt"
                    // tie; the DESC cases swap the operands.
                    returnVal = object2.getPath().toLowerCase().compareTo(object1.getPath().toLowerCase());
                    break;
                case NAMEASC:
                    returnVal = object1.getPath().toLowerCase().compareTo(object2.getPath().toLowerCase());
                    break;
                case FILESIZEDESC:
                    returnVal = Long.valueOf(object2.getTotalBytes()).compareTo(object1.getTotalBytes());
                    break;
                case FILESIZEASC:
                    returnVal = Long.valueOf(object1.getTotalBytes()).compareTo(object2.getTotalBytes());
                    break;
                case MODIFIEDDESC:
                    returnVal = Long.valueOf(object2.getBytes()).compareTo(object1.getBytes());
                    break;
                case MODIFIEDASC:
                    returnVal = Long.valueOf(object1.getBytes()).compareTo(object2.getBytes());
                    break;
                // NONE falls back to ascending name order.
                case NONE:
                    returnVal = object1.getPath().toLowerCase().compareTo(object2.getPath().toLowerCase());
                    break;
            }
        }

		return returnVal;
	}
	
}
