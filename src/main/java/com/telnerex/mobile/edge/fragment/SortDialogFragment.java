/*
 * Shows a sort dialog with three fields (name, size and modified time), each row carrying
 * ascending and descending icons. A choice is one int, the field index times two plus the order (0
 * ascending, 1 descending), and it also indexes FileSortOrder.values(). Tapping a row or either
 * icon picks a code, hands the matching enum and the code to the listener, and dismisses.
 * updateSelection decodes the incoming code so the current choice is highlighted.
 */
package com.telnerex.mobile.edge.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.edge.R;

/**
 * When the framework rebuilds this fragment it uses the empty constructor; onCreateDialog then
 * falls back for context and listener, while sortOption stays -1 and no row is highlighted.
 */
@SuppressLint("ValidFragment")
public class SortDialogFragment extends DialogFragment {
    private AlertDialog dialog;
    /**
     * -1 means no current choice.
     */
    int sortOption = -1;
    ListView sortListView;
    /**
     * Decoded from sortOption by updateSelection; clicks change sortOption but not these.
     */
    int sortField, sortOrder;
    /**
     * Codes index this array, so its declaration order must line up with field*2 plus order.
     */
    final FileSortOrder sortModes[] = FileSortOrder.values();
    SortOptionAdapter sortAdapter;
    private Context context;
    private SortListener listener;

    public SortDialogFragment() {
        super();
    }

    public SortDialogFragment(Context context, int sortOption, SortListener listener) {
        super();
        this.context = context;
        this.sortOption = sortOption;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Falls back to the activity for inflation, and to the activity as listener when it
        // implements SortListener; with neither, a choice is not reported.
        if (context == null)
            context = getActivity();
        if (listener == null && getActivity() instanceof SortListener)
            listener = (SortListener) getActivity();

        builder.setTitle(R.string.sort_by);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        String[] labels = new String[]{getString(R.string.file_name), getString(R.string.file_size), getString(R.string.modified_time)};


        View sortView = inflater.inflate(R.layout.dialog_sort, null);
        sortListView = (ListView) sortView.findViewById(R.id.sortListView);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A different field starts ascending, and tapping the current field flips its
                // order. Example: with current code 2 (size, ascending), tapping size gives 3 and
                // tapping name gives 0. With no current choice sortField is -1, so any row starts
                // ascending.
                if (sortField != position)
                    sortOption = position * 2;  //ascending first
                else if (sortField == position){

                    if (sortOrder == 0) {
                        sortOption = position * 2 + 1;
                    }else if (sortOrder == 1) {
                        sortOption = position * 2;
                    }
                }

                if (listener != null)
                    listener.onSortSelected(sortModes[sortOption], sortOption);
                dialog.dismiss();
            }
        });
        sortAdapter = new SortOptionAdapter(context, labels);
        sortListView.setAdapter(sortAdapter);
        builder.setView(sortView)
                // Add action buttons
                .setNegativeButton(R.string.cancel_feedback, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked cancel button
                    }
                });

        dialog = builder.create();
        // Runs before the dialog is shown, so rows drawn later can compare their position with
        // sortField and sortOrder.
        updateSelection();
        return dialog;
    }

    private void updateSelection(){
        if (sortOption == -1) {
            sortField = -1;
            sortOrder = -1;
        }else {
            // Example: code 5 decodes to field 2 (modified time) and order 1 (descending).
            sortField = sortOption / 2;
            sortOrder = sortOption % 2;
        }
    }


    private class SortOptionAdapter extends ArrayAdapter<String>{

        private final String labels[];

        public SortOptionAdapter(Context context, String[] labels) {

            super(context, R.layout.sort_list_row, labels);
            this.labels = labels;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.sort_list_row, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.sortType);
            textView.setText(labels[position]);

            //This is ascending
            final ImageView ascIcon = (ImageView) rowView.findViewById(R.id.ascending);
            // Sets this row's ascending code directly, without the toggle that row clicks use.
            ascIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ascIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_asc_selected));
                    sortOption = position * 2;

                    if (listener != null)
                        listener.onSortSelected(sortModes[sortOption], sortOption);
                    dialog.dismiss();
                }
            });

            // Highlights the ascending icon only on the row of the decoded current field.
            if (position == sortField && sortOrder == 0){   //ascending selected
                ascIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_asc_selected));
            }

            //set descending
            final ImageView dscIcon = (ImageView) rowView.findViewById(R.id.descending);
            dscIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dscIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_desc_selected));
                    // Descending code is position*2+1, e.g. 3 for size.
                    sortOption = position * 2 + 1;

                    if (listener != null)
                        listener.onSortSelected(sortModes[sortOption], sortOption);
                    dialog.dismiss();
                }
            });

            if (position == sortField && sortOrder == 1){
                dscIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_desc_selected));
            }

            return rowView;
        }
    }

    /**
     * Receives both the FileSortOrder and its int code, the same form the constructor takes as
     * sortOption.
     */
    public interface SortListener {
        void onSortSelected(FileSortOrder sortOption, int mode);
    }

}
