/*
 * Downloads a file from a server over HttpURLConnection into a per-user downloads folder,
 * recording progress and the final state on the DownloadItem through DownloadDatabase. One path
 * streams the whole file in a single GET from the recall URL. The other first POSTs for a download
 * id, then POSTs for numbered chunks and appends each to one file until a chunk marks the end or
 * carries no data. Both paths build the same folder layout, store the target path on the item
 * before any network call, and poll the given AsyncTask for cancellation.
 */
package com.telnerex.mobile.edge.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.http.HttpMethod;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadResult;
import com.telnerex.mobile.base.model.ItemSummary;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.IpAddressStore;
import com.telnerex.mobile.base.util.RequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadUtils {

	/**
	 * Set to true when a read step sees the AsyncTask cancelled; downloadFile reads it to choose
	 * the item's final status, and both public methods set it back to false before returning. It
	 * lives on the instance, so calls on one DownloadUtils object share it.
	 */
	private boolean cancelled;
	private static final String LOG_TAG = DownloadUtils.class.getSimpleName();
	private static Logger logger = LoggerFactory.getLogger(DownloadUtils.class);

	// Downloads a file in a single request from the recall URL
	public DownloadItem.DownloadStatus downloadFile(DownloadItem downloadItem, Context context, AsyncTask<Void,Void,DownloadItem> asyncTask) {
		// Starts at NONE, but every response code and every exception caught inside the try
		// replaces it, so downloadFile never returns NONE.
		DownloadItem.DownloadStatus downloadStatus = DownloadItem.DownloadStatus.NONE;
		HttpURLConnection httpUrlConnection = null;
		InputStream is = null;

		// get current view options
		ViewOptions viewOptions = LoginHandler.getCurrentSession(context);

		// get file path
		File mediaStorageDir = CVUtilMethods.getFilesDirectory(context);

		// Get user media storage directory
		File userMediaStorageDir = new File(mediaStorageDir,
				CVUtilMethods.sanitizeFileName(viewOptions.getLabel()));
		// mkdir creates only one level and its result is ignored, so the user folder must be made
		// before the downloads folder, and that before the per-download folder; an existing folder
		// just makes mkdir return false.
		userMediaStorageDir.mkdir();

		// Get downloads media storage directory
		File downloadsDir = new File(userMediaStorageDir, "/downloads");
		downloadsDir.mkdir();

		// Create directory for this particular download
		String downloadDirName = ""
				+ downloadItem.getCategory() + downloadItem.getBatchSize()
				+ downloadItem.getSlot() + downloadItem.getOffset();
		// The folder name joins category, batch size, slot and offset with no separator, e.g. 7,
		// 12, 3 and 0 give "71230".
		File downloadSpecificDir = new File(downloadsDir + "/"
				+ downloadDirName);
		downloadSpecificDir.mkdir();

		// create file path for downloading the contents
		File downloadFile = new File(downloadSpecificDir + "/"
				+ downloadItem.getLocalPath());

		// create item to store in DB
		DownloadDatabase downloadDatabase = new DownloadDatabase(context);
		// The absolute target path is kept on the item through setChecksum and saved before the
		// request, so the stored record carries the path before any network work starts.
		downloadItem.setChecksum(downloadFile.getAbsolutePath());
		downloadDatabase.updateDownload(downloadItem);

		try {
			String url = RequestBuilder.buildRecallUrl(context,
					downloadItem, viewOptions);
			Log.d(LOG_TAG, "Recall download url for file - " + downloadItem.getLocalPath() + " is - " + url.toString());
			logger.debug("Recall download url for file - " + downloadItem.getLocalPath() + " is - " + url.toString());

			httpUrlConnection = (HttpURLConnection) new URL(url)
					.openConnection();
			httpUrlConnection.setRequestProperty("Cookie2",
					viewOptions.getUrl());
			httpUrlConnection.setRequestProperty("Authtoken",
					viewOptions.getUrl());
			httpUrlConnection.setRequestProperty("client-location",
					IpAddressStore.getIpAddress(context));
			if (downloadItem.isVisible()) {
				httpUrlConnection.setRequestProperty("Authsharetoken",
						downloadItem.getComment());
			}
			httpUrlConnection.setRequestProperty("Console-Type", "Android");
			httpUrlConnection.setRequestProperty("User-Name",
					viewOptions.getColor());

			// actual request sent to the server
			httpUrlConnection.setDoInput(true);
			// No request method is set, so HttpURLConnection sends a GET; getResponseCode then
			// waits for the status line.
			httpUrlConnection.connect();

			int code = httpUrlConnection.getResponseCode();
			Log.d(LOG_TAG, "The http response from Recall Download is - " + code);
			// Integer division groups codes by class: 200 and 206 both give 2 and count as
			// success.
			if (code / 100 == 2) {
				is = httpUrlConnection.getInputStream();
				
				// Set path of destination file
				FileOutputStream output = new FileOutputStream(downloadFile);
				// The FileOutputStream opened just above truncates any earlier file at that path;
				// this finally closes it even when a read or write throws, and that exception then
				// reaches the outer catch as DOWNLOAD_FAILED.
				try {

					// A read may fill less than the 5 KB buffer, so only count bytes are written
					// each pass.
					byte data[] = new byte[5 * 1024];
					int count;

					while ((count = is.read(data, 0, data.length)) != -1) {
						// Cancellation is checked after each read and before writing, so the bytes
						// of that last read are dropped and the file keeps only earlier writes.
						if (asyncTask != null && asyncTask.isCancelled()) {
							httpUrlConnection.disconnect();
							logger.debug("Download cancelled inside asynctask - "
									+ cancelled);
							cancelled = true;
							break;
						}
						output.write(data, 0, count);
					}
				
					output.flush();
				} finally {
					output.close();
				}
				// Reached whether the loop ended at end of stream or by the cancel break, which is
				// why the cancelled flag is checked first when the item status is chosen.
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE;
			} else if (code == 413) {
				// 413 maps to DOWNLOAD_TOO_LARGE and 403 to DOWNLOAD_PERMISSION_NOT_AVAILABLE; any
				// other non-2xx code such as 404 or 500 falls to DOWNLOAD_FAILED.
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE;
			} else if (code == 403) {
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE;
			} else {
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
			}
		} catch (IOException e) {
			// IOException covers connect, response and stream errors; the broader catch below also
			// turns runtime errors raised in the try into DOWNLOAD_FAILED instead of letting them
			// escape.
			logger.error("downloadFile : IO Exception while downloading: " + e.getLocalizedMessage());
			downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
		} catch (Exception e) {
			logger.error("downloadFile : Exception while downloading : " + e.getLocalizedMessage());
			downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
		} finally {
			// The stream and the connection are released on every path, stream first.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}

		// priority
		// 1. CANCELLED
		// 2. DOWNLOADED
		// 3. FAILED
		if (cancelled) {
			// After a cancel break downloadStatus still reads DOWNLOAD_COMPLETE, so testing the
			// flag first is what records the item as cancelled; the partly written file stays on
			// disk.
			downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED);
		} else {
			if (downloadStatus == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE) {
				downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE);
			} else if (downloadStatus == DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE) {
				downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE);
			} else if (downloadStatus == DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE) {
				downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE);
			} else {
				downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_FAILED);
			}
		}

		// Second database write for this item, now with its final status, done after the
		// connection is closed.
		downloadDatabase.updateDownload(downloadItem);
		// reset cancelled variable
		cancelled = false;
		return downloadStatus;
	}

	// This is responsible for downloading a file from RESTORED TIER
	public DownloadItem.DownloadStatus downloadLargeFile(DownloadItem downloadItem, Context context, AsyncTask<Void,Void,DownloadItem> asyncTask) {
		// get the download id
		ViewOptions viewOptions = LoginHandler.getCurrentSession(context);
		// The client record is looked up by the session's getCount and getCategory and the item's
		// category; the same BackupItem2 goes into the id request and every chunk request.
		ClientDatabase clientDatabase = new ClientDatabase(context);
		BackupItem2 backupItem = clientDatabase.getClient(viewOptions.getCount(), viewOptions.getCategory(), downloadItem.getCategory());

		// get file path
		File mediaStorageDir = CVUtilMethods.getFilesDirectory(context);

		// Get user media storage directory
		File userMediaStorageDir = new File(mediaStorageDir, CVUtilMethods.sanitizeFileName(viewOptions.getLabel()));
		userMediaStorageDir.mkdir();

		// Get downloads media storage directory
		File downloadsDir = new File(userMediaStorageDir, "/downloads");
		downloadsDir.mkdir();

		// Create directory for this particular download
		String downloadDirName = "" + downloadItem.getCategory() + downloadItem.getBatchSize() + downloadItem.getSlot() + downloadItem.getOffset();
		File downloadSpecificDir = new File(downloadsDir + "/" + downloadDirName);
		downloadSpecificDir.mkdir();

		// create file path for downloading the contents
		File downloadFile = new File(downloadSpecificDir + "/" + downloadItem.getLocalPath());

		// create item to store in DB
		DownloadDatabase downloadDatabase = new DownloadDatabase(context);
		// download in progress
		downloadItem.setChecksum(downloadFile.getAbsolutePath());
		// downloadRestoredFile opens its output file by getChecksum, so this path must be set and
		// saved before the chunk loop starts.
		downloadDatabase.updateDownload(downloadItem);
		
		// First of two steps: the POST returns an ItemSummary whose count holds the HTTP status
		// and whose title holds the download id.
		ItemSummary itemSummary = requestDownloadId(downloadItem, context, viewOptions, backupItem);

		DownloadItem.DownloadStatus downloadStatus = DownloadItem.DownloadStatus.NONE;
		String downloadId = "";
        // Only a 2xx status copies the id; a 413 leaves it empty and becomes DOWNLOAD_TOO_LARGE,
        // any other status DOWNLOAD_FAILED. The null check below also covers a 2xx reply whose id
        // could not be parsed.
        if (((itemSummary.count / 100) == 2)) {
            downloadId = itemSummary.title;
        }

		// download the file in chunks
		if (downloadId != null && !TextUtils.isEmpty(downloadId)) {
			// The chunk loop starts at the sequence stored on the item; a nonzero start appends to
			// the existing file, since only sequence 0 truncates it.
			downloadStatus = downloadRestoredFile(context, asyncTask, viewOptions, backupItem, downloadId, downloadItem, downloadDatabase, downloadItem.getSequence(), true);
		} else {
			if (itemSummary.count == 413) {
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE;
			} else {
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
			}

			// A cancel that arrives while the id request runs outranks the TOO_LARGE or FAILED
			// chosen just above.
			if (asyncTask != null && asyncTask.isCancelled()) {
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED;
			}
		}

		// priority
		// 1. CANCELLED
		// 2. DOWNLOADED
		// 3. FAILED
		if (downloadStatus == DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED) {
			// Cancelled and failed runs reset the sequence to 0, so a later attempt starts the
			// file afresh instead of appending; complete and too-large runs keep the sequence the
			// item holds.
			downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED);
			downloadItem.setSequence(0);
		} else if (downloadStatus == DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE) {
			downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE);
		} else if (downloadStatus == DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE) {
			downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_TOO_LARGE);
		} else {
			// This branch also takes NONE, which downloadRestoredFile returns when a chunk reply
			// was not 2xx and the loop broke without a status.
			downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_FAILED);
			downloadItem.setSequence(0);
		}

		downloadDatabase.updateDownload(downloadItem);
		// reset cancelled variable
		cancelled = false;
		return downloadStatus;
	}

	/**
	 * POSTs the download XML to /addDownLoadItems and reads the id from the downLoadId attribute
	 * of commCellInfo in the reply. On an exception neither field is assigned here, so the caller
	 * sees the values ItemSummary starts with.
	 */
	private ItemSummary requestDownloadId(DownloadItem downloadItem, Context context, ViewOptions viewOptions, BackupItem2 backupItem) {
		ItemSummary downloadId = new ItemSummary();
		String downloadIdUrl = RequestBuilder.buildWebConsoleUrl(context, "/addDownLoadItems", false);
		HttpURLConnection httpUrlConnection = null;
		try {
			String requestBody = RequestBuilder.buildDownloadXml(downloadItem, viewOptions, backupItem);
			logger.debug("Download Id request for file - " + downloadItem.getLocalPath() + " is - " + requestBody);
			httpUrlConnection = (HttpURLConnection) new URL(downloadIdUrl).openConnection();
			httpUrlConnection.setRequestMethod(HttpMethod.POST.name());
			httpUrlConnection.setRequestProperty("Cookie2", viewOptions.getUrl());
			httpUrlConnection.setRequestProperty("Authtoken", viewOptions.getUrl());
			httpUrlConnection.setRequestProperty("Content-Type",
					"application/xml");

			httpUrlConnection.setRequestProperty("Accept", "text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");

			httpUrlConnection.setRequestProperty("client-location", IpAddressStore.getIpAddress(context));
			httpUrlConnection.setRequestProperty("Console-Type", "Android");
			httpUrlConnection.setRequestProperty("User-Name", viewOptions.getColor());
			httpUrlConnection.setRequestProperty("MOBILE-APP", "true");

			// setDoOutput must be set before getOutputStream; the body is sent as UTF-8 bytes and
			// getResponseCode completes the exchange.
			httpUrlConnection.setDoOutput(true);
			OutputStream outputStream = httpUrlConnection.getOutputStream();
			outputStream.write(requestBody.getBytes("UTF-8"));
			outputStream.flush();
			int responseCode;
			responseCode = httpUrlConnection.getResponseCode();
			// The status is stored before any parsing, so a 2xx count can come back with no usable
			// title when the reply cannot be parsed.
			downloadId.count = responseCode;
			Log.d(LOG_TAG, "DownloadUtils:getDownloadId - Response code is - " + responseCode);
			// Valid response
			if ((responseCode / 100) == 2) {
				InputStream inputStream = httpUrlConnection.getInputStream();
				// The \A delimiter matches only at the start of input, so next returns the whole
				// body as one token; an empty body makes next throw, which the generic catch logs.
				Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
				String body = scanner.next();
				SAXReader reader = new SAXReader();
				Reader in = new StringReader(body);
				Document doc = reader.read(in);
				// If the attribute is missing, selectSingleNode returns null and the next line
				// throws into the generic catch, leaving title unassigned.
				Node node = doc.selectSingleNode("//CVGui_AddRetrieveItemsResp/commCellInfo/@downLoadId");
				downloadId.title = node.getStringValue();
				logger.debug("Download Id returned from server is - " + downloadId.title);
			} else {
				downloadId.title = "";
			}
		} catch (UnknownHostException e) {
			// UnknownHostException extends IOException, so it is caught first to show a toast;
			// Toast must run on the main thread, hence the post to the main looper from this
			// background call.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context, "Server not reachable at this moment", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (IOException e) {
			logger.error("getDownloadId: IOException - " + e.getMessage());
		} catch (DocumentException e) {
			logger.error("getDownloadId: DocumentException - " + e.getMessage());
		} catch (Exception e) {
			logger.error("getDownloadId: Exception - " + e.getMessage());
		} finally {
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}

		return downloadId;
	}

	/**
	 * Opens one chunk request to /DownloadFileStream for the given sequence number. A 2xx reply
	 * returns the open stream with DOWNLOAD_STARTED and the caller must close it; any other code
	 * disconnects and returns a null stream with the status left at DownloadResult's initial
	 * value; a cancelled task or an exception gives DOWNLOAD_CANCELLED or DOWNLOAD_FAILED.
	 */
	private DownloadResult openDownloadChunk(DownloadItem downloadItem, Context context, AsyncTask<Void,Void,DownloadItem> asyncTask, ViewOptions viewOptions, BackupItem2 backupItem, String downloadId, int sequenceNumber, boolean firstCall) {
		HttpURLConnection httpUrlConnection;
		
	
		DownloadResult downloadData = new DownloadResult();
	
		// Checked before connecting, so a cancel between chunks sends no further request.
		if (asyncTask != null && asyncTask.isCancelled()) {
			logger.debug("Download cancelled inside asynctask - " + cancelled);
			// mark the download status as cancelled
			downloadData.status = DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED;
			downloadData.stream = null;
			cancelled = true;
			
		} else {
			String downloadIdUrl = RequestBuilder.buildWebConsoleUrl(context, "/DownloadFileStream", false);
			try {
				String requestBody = RequestBuilder.buildOpenFileXml(downloadItem, backupItem, downloadId, sequenceNumber);
				httpUrlConnection = (HttpURLConnection) new URL(downloadIdUrl).openConnection();
				httpUrlConnection.setRequestMethod(HttpMethod.POST.name());
				httpUrlConnection.setRequestProperty("Cookie2", viewOptions.getUrl());
				httpUrlConnection.setRequestProperty("Authtoken", viewOptions.getUrl());
				httpUrlConnection.setRequestProperty("Content-Type", "application/xml");
				httpUrlConnection.setRequestProperty("Accept", "text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");
				httpUrlConnection.setRequestProperty("client-location", IpAddressStore.getIpAddress(context));
				httpUrlConnection.setRequestProperty("Console-Type", "Android");
				httpUrlConnection.setRequestProperty("User-Name", viewOptions.getColor());

				httpUrlConnection.setDoOutput(true);
				OutputStream outputStream = httpUrlConnection.getOutputStream();
				outputStream.write(requestBody.getBytes("UTF-8"));
				outputStream.flush();
				// Closing the output ends the request body before getResponseCode reads the reply.
				outputStream.close();
				int responseCode;
				responseCode = httpUrlConnection.getResponseCode();
				logger.debug("DownloadUtils:downloadRestoredFileChunk - Response code is - "+ responseCode);
				// Valid response
				if ((responseCode / 100) == 2) {
					// The connection stays open because its stream is handed back; disconnecting
					// it here would cut off the data.
					downloadData.stream = httpUrlConnection.getInputStream();
					downloadData.status = DownloadItem.DownloadStatus.DOWNLOAD_STARTED;
				} else {
					downloadData.stream = null;
					httpUrlConnection.disconnect();
				}
			} catch (UnknownHostException e) {
				downloadData.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
				new Handler (Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(context, "Server not reachable at this moment", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (IOException e) {
				downloadData.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
				logger.error("downloadRestoredFileChunk: IOException - " + e.getMessage());
			} catch (Exception e) {
				downloadData.status = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
				logger.error("downloadRestoredFileChunk: Exception - " + e.getMessage());
			}
		} 
		
		return downloadData;
	}
	
	
	/**
	 * Each pass fetches one chunk, reads a five-byte header, writes the rest to the path from
	 * getChecksum and saves progress, so the stored sequence names the next chunk to ask for. The
	 * loop stops on a final chunk, an empty chunk, a failed, cancelled or non-2xx request, or task
	 * cancellation.
	 */
	private DownloadItem.DownloadStatus downloadRestoredFile(Context context, AsyncTask<Void,Void,DownloadItem> asyncTask, ViewOptions viewOptions, BackupItem2 backupItem, String downloadId, DownloadItem downloadItem, DownloadDatabase downloadDatabase, int sequence, boolean firstCall) {
		InputStream dataStream = null;
		DownloadItem.DownloadStatus downloadStatus = DownloadItem.DownloadStatus.NONE;

		try {
			boolean completed = false;
			// With a null asyncTask the loop condition is false after the first pass, so only one
			// chunk is fetched.
			do {
				logger.debug("Sending Download Request for offset " + sequence + " for file " + downloadItem.getLocalPath());
				DownloadResult downloadResult = openDownloadChunk(downloadItem, context, asyncTask, viewOptions, backupItem, downloadId, sequence, firstCall);
				dataStream = downloadResult.stream;
				//break the loop if download is cancelled or failed
				if (downloadResult.status == DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED || downloadResult.status == DownloadItem.DownloadStatus.DOWNLOAD_FAILED) 
				{
					downloadStatus =  downloadResult.status;
					break;
				}
				// the server did not answer with a 2xx response, so there is no stream to read
				else if (dataStream == null) {
					break;
				}

				byte downloadLevel[] = new byte[5];
				int headerRead = 0;
				int headerCount;
				// A read may return fewer bytes than asked, so this repeats until five header
				// bytes arrive or the stream ends; if it ends early the unfilled bytes stay 0 from
				// array initialisation.
				while (headerRead < 5 && (headerCount = dataStream.read(downloadLevel, headerRead, 5 - headerRead)) != -1) {
					headerRead += headerCount;
				}

				// a fifth header byte of 1 means the rest of the file comes in this response
				if (downloadLevel[4] == 1) {
					FileOutputStream fileOutputStream;
					boolean append = false;
					// Only sequence 0 truncates the file; later chunks append, e.g. chunk 0
					// creates it and chunk 1 adds after its last byte.
					if (sequence != 0) {
						append = true;
					}
					fileOutputStream = new FileOutputStream(downloadItem.getChecksum(), append);

					byte data[] = new byte[3 * 1024 * 1024];
					int count;

					try {
						while ((count = dataStream.read(data, 0, data.length)) != -1) {
							fileOutputStream.write(data, 0, count);
						}
					} catch (IOException e) {
						fileOutputStream.close();
						throw e;
					}

					// Store the state of download in the DB
					fileOutputStream.flush();
					fileOutputStream.close();
					completed = true;
					// The final chunk's own number is stored, not the next one.
					downloadItem.setSequence(sequence);
					downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE);
					downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE;
					downloadDatabase.updateDownload(downloadItem);
				} else {
					boolean append = false;
					if (sequence != 0) {
						append = true;
					}

					FileOutputStream fileOutputStream;
					fileOutputStream = new FileOutputStream(downloadItem.getChecksum(), append);

					byte data[] = new byte[3 * 1024 * 1024];
					int count;

					boolean somethingRead = false;
					// reading before marking as completed
					try {
						while ((count = dataStream.read(data, 0, data.length)) != -1) {
							somethingRead = true;
							fileOutputStream.write(data, 0, count);
						}
					} catch (IOException e) {
						fileOutputStream.close();
						throw e;
					}

					// A chunk with nothing after its header means the file ended with the previous
					// chunk: if chunks 0 to 2 carried data and chunk 3 only a header, the item
					// completes with sequence 3 already stored.
					if (!somethingRead && count == -1) {
						fileOutputStream.flush();
						fileOutputStream.close();
						// all the file has been downloaded
						downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE;
						downloadItem.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_COMPLETE);
						downloadDatabase.updateDownload(downloadItem);
						completed = true;
					} else {
						// Store the state of download in the DB
						fileOutputStream.flush();
						fileOutputStream.close();
						// After a chunk with data the sequence advances and is saved before the
						// next request, e.g. after chunk 2 the item records 3, the number the next
						// openDownloadChunk call asks for.
						sequence = sequence + 1;
						downloadItem.setSequence(sequence);
						downloadDatabase.updateDownload(downloadItem);
					}
				}
				// Each chunk's stream is closed before the next pass opens a new connection.
				dataStream.close();
			} while (!completed && (asyncTask != null && !asyncTask.isCancelled()));

			// A cancel seen after the loop overrides even DOWNLOAD_COMPLETE set by the last chunk.
			if (asyncTask != null && asyncTask.isCancelled()) {
				// store the download status
				downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_CANCELLED;
			}
		} catch (IllegalStateException e) {
			// IllegalStateException is a RuntimeException; its own catch only gives a separate log
			// prefix, since all three catches set DOWNLOAD_FAILED.
			logger.error("downloadRestoredFile: IllegalStateException - " + e.getMessage());
			downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
		} catch (IOException e) {
			downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
			logger.error("downloadRestoredFile: IOException - " + e.getMessage());
		} catch (Exception e) {
			downloadStatus = DownloadItem.DownloadStatus.DOWNLOAD_FAILED;
			logger.error("downloadRestoredFile: Exception - " + e.getMessage());
		} finally {
			// dataStream still references the last chunk's stream, so one left open by an
			// exception is closed here.
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return downloadStatus;
	}
}
