/*
 * Shows a feedback form where the user picks a subject from a spinner and types text, then hands
 * both to the hosting activity. onAttach binds the activity as the listener and onCreateDialog
 * builds the form. The spinner callback keeps selectedSubject in step with the selection. The
 * submit button passes the spinner position, that subject and the typed text to submitFeedback.
 */
package com.telnerex.mobile.edge.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telnerex.mobile.edge.R;

public class FeedbackDialog extends DialogFragment implements AdapterView.OnItemSelectedListener{
	
	private AlertDialog feedbackDialog;
	Toast toast;
    private String feedbackText;
    /**
     * Label of the last spinner selection; it stays null until the spinner first reports one.
     */
    private String selectedSubject;
    private int initialSelection;
	
	public interface FeedbackListener {
		public void submitFeedback(int position, String subject, String feedbackText);
	}
	
	/**
	 * Placeholder that ignores submissions, so listener has a target before onAttach replaces it.
	 */
	private static FeedbackListener noopListener = new FeedbackListener() {
	
		@Override
		public void submitFeedback(int position, String subject, String feedbackText) {
		}
	};
	
    private FeedbackListener listener = noopListener;

    public FeedbackDialog() {
    	
    }
    
    /**
     * Preloads the spinner position and the input text used in onCreateDialog; the no-argument
     * constructor leaves position 0 and text null.
     */
    public FeedbackDialog(int spinnerItemPosition, String feedbackContent){
    	initialSelection = spinnerItemPosition;
    	feedbackText = feedbackContent;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // A host that does not implement FeedbackListener fails at attach time instead of at
        // submit time.
        if (!(activity instanceof FeedbackListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        listener = (FeedbackListener) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.feedback_dialog_title);
     
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_feedback, null);
        
        toast = Toast.makeText(getActivity(), R.string.feedback_submitted_successfully, Toast.LENGTH_SHORT);
        final Spinner spinner = (Spinner) view.findViewById(R.id.feedback_subject_spinner);
        // Create an ArrayAdapter using the string array and default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.feedback_subjects_array,
                R.layout.spinner_row_layout);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The listener is set before setSelection so the initial position is reported to
        // onItemSelected.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(initialSelection);
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        spinner.requestFocus();
        
        final EditText feedbackInput = (EditText)view.findViewById(R.id.feedbackContent);
        // Only non-empty text is prefilled; null or empty text leaves the input as inflated.
        if(feedbackText != null && feedbackText.length() > 0)
        	feedbackInput.setText(feedbackText);
        
        builder.setView(view)
                .setPositiveButton(R.string.submit_feedback, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The typed text is saved to feedbackText before the callback runs.
                    	feedbackText = feedbackInput.getText().toString();
                        listener.submitFeedback(spinner.getSelectedItemPosition(), selectedSubject, feedbackText);
                    }
                })
                .setNegativeButton(R.string.cancel_feedback, new DialogInterface.OnClickListener() {
                    // Cancel adds nothing to the dialog's own dismissal.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        
        feedbackDialog = builder.create();
        
        return feedbackDialog;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Stores the adapter's label at pos, e.g. pos 1 stores the second entry of
        // feedback_subjects_array.
        selectedSubject = parent.getItemAtPosition(pos).toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
