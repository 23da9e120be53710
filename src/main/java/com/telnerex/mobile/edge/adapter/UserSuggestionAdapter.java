/*
 * Supplies a dropdown list of share recipients that is rebuilt from a server search each time the
 * typed text changes. The Filter returned by getFilter runs the search off the UI thread in
 * performFiltering. It then swaps the whole suggestions list in publishResults and notifies the
 * attached view. getCount, getItem and getView read only that list. Each row shows a recipient's
 * name and email.
 */
package com.telnerex.mobile.edge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telnerex.mobile.base.browse.UsersHandler;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.edge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the share recipient field: as the user types, the typed text is searched on the
 * server (UsersHandler.searchUsers) and the users and groups found are offered as Recipients.
 */
public class UserSuggestionAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Always replaced whole in publishResults, never changed in place. It starts empty, so
     * getCount is 0 until the first search returns.
     */
    private List<Recipient> suggestions = new ArrayList<Recipient>();

    public UserSuggestionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Recipient getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled convertView is reused as is. Only a missing one is inflated, and false
            // keeps the new row out of parent while still giving it parent's layout params.
            view = LayoutInflater.from(context).inflate(R.layout.user_suggestion_row, parent, false);
        }
        Recipient recipient = getItem(position);
        ((TextView) view.findViewById(R.id.userName)).setText(recipient.getName());
        ((TextView) view.findViewById(R.id.userEmail)).setText(recipient.getEmail());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the server search does not block typing.
                FilterResults results = new FilterResults();
                // A null, empty or whitespace-only text skips the search. values then stays null
                // and count 0, so the list is emptied.
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    // The text is trimmed before the search, so " ann " is searched as "ann". A
                    // null result from the search is treated like no match.
                    List<Recipient> found = new UsersHandler(context).searchUsers(constraint.toString().trim());
                    if (found != null) {
                        results.values = found;
                        results.count = found.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the UI thread, so swapping the list here is not
                // racing getView.
                suggestions = results.values != null ? (List<Recipient>) results.values : new ArrayList<Recipient>();
                // With no matches the view is told its data is invalid, which lets it close its
                // dropdown instead of showing an empty list.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            // The recipient's name, not its email, is the text put into the field when a
            // suggestion is chosen.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Recipient) resultValue).getName();
            }
        };
    }
}
