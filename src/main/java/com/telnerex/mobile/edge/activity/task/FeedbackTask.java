/*
 * Sends feedback text to an address on a worker thread, tagged with the current session's
 * category, and shows a toast for the outcome. The sender's result string is matched
 * case-insensitively. "Success" shows the success message, the localized failure string shows the
 * failure message, and any other value, including null, shows nothing.
 */
package com.telnerex.mobile.edge.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.FeedbackSender;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.R;

public class FeedbackTask extends AsyncTask<Void, Void, String>{

	Context context;
	String address;
	String body;
	
	public FeedbackTask(Context ctx,  String addr, String feedback){
		this.context = ctx;
		this.address = addr;
		this.body = feedback;
	}
	@Override
	protected String doInBackground(Void... params) {
		return sendFeedback(params);
	}
	
	protected String sendFeedback(Void... params) {
		String result = "";

		ViewOptions session = LoginHandler.getCurrentSession(this.context);
		result = FeedbackSender.sendFeedbackEmail(this.context, address, body, session.getCategory());
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {	
		showFeedbackResult(result);
	}

	/**
	 * Cancellation shows no toast.
	 */
	@Override
	protected void onCancelled() {
	}
	
	protected void showFeedbackResult(String result){

		// Created with placeholder text that each branch replaces before showing.
		Toast toast =  Toast.makeText(context , " ", Toast.LENGTH_SHORT);
		
		if (result != null && result.equalsIgnoreCase("Success")) {
			toast.setText(R.string.feedback_success);
			toast.show();
			
		} else if (result != null
				&& result
						.equalsIgnoreCase(context.getString(R.string.failed))) {
			toast.setText(R.string.feedback_failed);
			toast.show();
		} 
	}
}
