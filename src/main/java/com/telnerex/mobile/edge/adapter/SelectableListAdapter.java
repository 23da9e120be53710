package com.telnerex.mobile.edge.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the browse adapters that support multi-selection in an action mode. It keeps the set of
 * selected adapter positions and redraws a row whenever its selected state changes.
 */
public abstract class SelectableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Selected positions; a position is present only while it is selected.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedPositions.get(position, false);
    }

    /**
     * Selects an unselected position or unselects a selected one, then redraws that row.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns a new list in ascending position order, so callers may sort or empty it freely.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        return positions;
    }

    /**
     * Unselects every position and redraws the rows that were selected.
     */
    public void exitSelectionMode() {
        List<Integer> positions = getSelectedPositions();
        selectedPositions.clear();
        for (Integer position : positions) {
            notifyItemChanged(position);
        }
    }
}
