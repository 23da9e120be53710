/*
 * Deletes the local media files behind a list of upload records on a worker thread while a modal
 * progress dialog is shown. Each record whose file was removed gets its starred flag set and is
 * saved back through the upload database. The dialog opened in onPreExecute is closed in
 * onPostExecute once the whole list has been processed.
 */
package com.telnerex.mobile.edge.activity.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.edge.R;
import com.telnerex.mobile.edge.util.FileUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFilesTask extends AsyncTask<Void, Void, Void>{

	private String className;
	
	private static Logger LOG = LoggerFactory.getLogger(DeleteFilesTask.class);

	ProgressDialog progressDialog;
	private Context context;
    private UploadDatabaseHandler database;
	private List<UploadTask> files;
	
	public DeleteFilesTask(Context context ,List<UploadTask> files){
		this.className = DeleteFilesTask.class.getSimpleName();
		this.context = context;
		this.files = files;
		this.database = new UploadDatabaseHandler(this.context);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context,"", context.getString(R.string.deleting_photos_and_videos));
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		for(UploadTask file: files){
			// Only a return value of exactly 1 counts as a deletion; any other count leaves the
			// record unchanged.
			int deleted = 0;
			try{
				deleted = FileUtils.deleteMediaFile(this.context,file.getFileName(), file.getMediaType());
				if(deleted == 1){
					LOG.debug("File deleted is - " + file.getRemotePath());
					file.setStarred(true);
					this.database.updateUpload(file);
				}
			}
			catch(Exception e){
				// A failure is logged for that file and the loop moves on, so one bad entry does
				// not stop the rest of the list.
				LOG.error("Exception deleting the file - " + file.getRemotePath() + " --- " + e.getMessage());
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();
		
	}

}
