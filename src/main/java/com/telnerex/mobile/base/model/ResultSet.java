/*
 * One page of browse results with its items, paging token, items grouped by key, page index, total
 * count, completion flags and error text. All fields are public.
 */
package com.telnerex.mobile.base.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ResultSet implements Serializable {
   public List<BackupItem> items;
   public String token = "";
   public Map<String, List<KeyValue>> itemsByKey;
   public int pageIndex;
   public int totalCount;
   public boolean hasMore;
   public boolean complete;
   public String errorMessage;
}
