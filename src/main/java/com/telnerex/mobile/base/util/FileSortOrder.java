/*
 * Lists the sort choices used by the file comparators, each carrying a label. getLabel and
 * toString give different wording for the size and time choices, and TRANSACTIONID and NONE have
 * empty text in both.
 */
package com.telnerex.mobile.base.util;

public enum FileSortOrder {
	NAMEASC("File Name (A -> Z)"),
	NAMEDESC("File Name (Z -> A)"),
	FILESIZEASC("File Size (Smallest to Largest)"),
	FILESIZEDESC("File Size (Largest to Smallest)"),
	MODIFIEDASC("Modified Time (Oldest to Newest)"),
	MODIFIEDDESC("Modified Time (Newest to Oldest)"),
	TRANSACTIONID(""),
	NONE("");

	String label;

	FileSortOrder(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		String str;
		switch (this) {
			case NAMEASC:
				str = "File Name (A -> Z)";
				break;
			case NAMEDESC:
				str = "File Name (Z -> A)";
				break;
			case FILESIZEASC:
				str = "File Size (Small -> Large)";
				break;
			case FILESIZEDESC:
				str = "File Size (Large -> Small)";
				break;
			case MODIFIEDASC:
				str = "Modified Time (Old -> New)";
				break;
			case MODIFIEDDESC:
				str = "Modified Time (New -> Old)";
				break;
			case TRANSACTIONID:
				str = "";
				break;
			case NONE:
				str = "";
				break;
			default:
				// Every current constant has its own case, so this fallback to the constant's name
				// is reached only by a constant with no case here.
				str = super.toString();
		}
		return str;
	}

}
