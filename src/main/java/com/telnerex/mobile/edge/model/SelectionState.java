/*
 * Serializable paging state: the loaded BackupItem list, the selected integer ids, and offset,
 * total and limit counters, all public and mutable.
 */
package com.telnerex.mobile.edge.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.telnerex.mobile.base.model.BackupItem;

public class SelectionState implements Serializable {

    public List<BackupItem> items = new ArrayList<>();
    /**
     * A HashSet, so each id is counted once no matter how often it is added.
     */
    public Set<Integer> selectedIds = new HashSet<>();
    public int offset;
    public int total;
    public int limit;

}
