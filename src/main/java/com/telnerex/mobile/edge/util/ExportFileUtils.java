/*
 * Downloads files from the server over HttpURLConnection into an OutputStream the caller supplies,
 * and reports the outcome as a DownloadStatus instead of throwing. There are two paths.
 * downloadFile makes a single request to a recall URL and copies the whole body.
 * downloadRestoredFile first POSTs XML to register the download and read back a download id, then
 * POSTs one chunk request per sequence number until a chunk says it is the last. Every request
 * carries headers taken from the current LoginHandler session. Both paths close the caller's
 * stream before returning.
 */
package com.telnerex.mobile.edge.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.http.HttpMethod;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.DownloadItem.DownloadStatus;
import com.telnerex.mobile.base.model.DownloadResult;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.RequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Scanner;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Has no instance state: each call reads the session from LoginHandler again and opens its own
 * connections.
 */
public class ExportFileUtils {

	private static final String TAG = ExportFileUtils.class.getSimpleName();


	/**
	 * Copies one recall response into out and maps the HTTP code to a status: 2xx gives
	 * DOWNLOAD_COMPLETE, 413 gives DOWNLOAD_TOO_LARGE, 403 gives
	 * DOWNLOAD_PERMISSION_NOT_AVAILABLE, and any other code gives DOWNLOAD_FAILED.
	 */
	public DownloadStatus downloadFile(Context context, OutputStream out, DownloadItem currentDownload) {
		// If the URL is malformed or an IOException occurs, the status returned is still this
		// initial DOWNLOAD_STARTED.
		DownloadStatus downloadStatus = DownloadStatus.DOWNLOAD_STARTED;
		ViewOptions session = LoginHandler.getCurrentSession(context);
		InputStream responseStream = null;
		try {
			
			URL url = new URL(RequestBuilder.buildRecallUrl(context, currentDownload, session));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Cookie2", session.getUrl());
			connection.setRequestProperty("Authtoken", session.getUrl());
			// The share token header is sent only for items whose isVisible() is true, and its
			// value comes from getComment().
			if(currentDownload.isVisible()){
				connection.setRequestProperty("Authsharetoken", currentDownload.getComment());
			}
			connection.setRequestProperty("User-Name", session.getColor());
			connection.setRequestProperty("Console-Type", "Android");
			connection.setDoInput(true);
			connection.connect();
			int response = connection.getResponseCode ();
			// Integer division accepts every code from 200 to 299. For example, 206 / 100 == 2,
			// while 302 / 100 == 3 falls through to the branches below.
			if(response / 100 == 2) {
				
				responseStream = connection.getInputStream();
				// Reads into a 5 KiB buffer and writes only the count each read returns, so a
				// short final read writes no stale bytes.
				byte[] buffer = new byte[5 * 1024];
				int currentBytesRead = -1;
				while((currentBytesRead = responseStream.read(buffer, 0, buffer.length))!= -1) {
					out.write(buffer, 0, currentBytesRead);
				}
				responseStream.close();
				downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE;
			} else if (response == 413) {
				downloadStatus = DownloadStatus.DOWNLOAD_TOO_LARGE;
			} else if (response == 403) {
				downloadStatus = DownloadStatus.DOWNLOAD_PERMISSION_NOT_AVAILABLE;
			} else {
				downloadStatus = DownloadStatus.DOWNLOAD_FAILED;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The caller's stream is closed here on every path, so the caller must not write to it
			// after this method returns.
			try {
				if (out != null) {
					out.close();
				}
				if (responseStream != null) {
					responseStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloadStatus;
	}

	/**
	 * Starts the chunk sequence from the item's stored sequence number. Because streamAllChunks
	 * writes that number back, a later call carries on from the sequence reached before.
	 */
	public DownloadStatus downloadRestoredFile(Context context, DownloadItem downloadItem, OutputStream out) {
		ViewOptions session = LoginHandler.getCurrentSession(context);
		ClientDatabase cdb = new ClientDatabase(context);
		// The client record is looked up by the session's count and category together with the
		// item's category, and it is passed on to build both XML requests.
		BackupItem2 client_view = cdb.getClient(session.getCount(),
				session.getCategory(), downloadItem.getCategory());

		String download_id = fetchDownloadId(context,downloadItem,session,client_view);
		// fetchDownloadId returns an empty string on any failure, so this check is what turns a
		// failed registration into DOWNLOAD_FAILED.
		if(download_id != null && !TextUtils.isEmpty(download_id)) {
			return streamAllChunks(context,session,client_view,download_id,downloadItem,downloadItem.getSequence(),out);
		}
		return DownloadStatus.DOWNLOAD_FAILED;
	}

	/**
	 * POSTs the download XML to /addDownLoadItems and reads the downLoadId attribute from the XML
	 * response. It returns "" on any exception, including a parse failure or a missing node, whose
	 * null result throws when getStringValue is called.
	 */
	private String fetchDownloadId(final Context context, DownloadItem downloadItem, ViewOptions session, BackupItem2 client_view) {
		String webconsoleUrl = RequestBuilder.buildWebConsoleUrl(context, "/addDownLoadItems", false);
		String downloadId = "";
		try {
			String downloadXml = RequestBuilder.buildDownloadXml(downloadItem, session, client_view);
			URL webconsoleUrlObject = new URL(webconsoleUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) webconsoleUrlObject
					.openConnection();
			httpConnection.setRequestMethod(HttpMethod.POST.name());
			httpConnection.setRequestProperty("Cookie2", session.getUrl());
			httpConnection.setRequestProperty("Authtoken", session.getUrl());
			httpConnection.setRequestProperty("Content-Type", "application/xml");
			httpConnection
					.setRequestProperty(
							"Accept",
							"text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");
			httpConnection.setRequestProperty("MOBILE-APP", "true");
			httpConnection.setRequestProperty("User-Name", session.getColor());
			httpConnection.setRequestProperty("Console-Type", "Android");
			httpConnection.setDoOutput(true);

			OutputStream outputStream = httpConnection.getOutputStream();
			outputStream.write(downloadXml.getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();

			int response = httpConnection.getResponseCode();
			Log.d(TAG, "ExportFileUtils:getDownloadId - Response code is - " + response);
			String responseXML = "";
			if (response / 100 == 2) {
				InputStream inputStream = httpConnection.getInputStream();
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// body as one token.
				Scanner s = new Scanner(inputStream).useDelimiter("\\A");
				responseXML = s.next();
				s.close();
			}
			httpConnection.disconnect();

			SAXReader saxReader = new SAXReader();
			// Never resolve external entities from the server response
			saxReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty reader is given for every external DTD or entity, so parsing never
					// fetches anything outside the response.
					return new InputSource(new StringReader(""));
				}
			});
			Document responseDocument = saxReader.read(new StringReader(
					responseXML));

			// The "//" prefix finds the response element at any depth, and the id is read from an
			// attribute of its commCellInfo child.
			Node xmlNode = responseDocument
					.selectSingleNode("//CVGui_AddRetrieveItemsResp/commCellInfo/@downLoadId");
			downloadId = xmlNode.getStringValue();
		} catch (UnknownHostException e){
			// The Toast is posted to the main looper because this code runs on a non-UI thread,
			// since Android forbids network calls on the main thread, and a Toast needs a thread
			// with a Looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,"Server not reachable at this moment",Toast.LENGTH_SHORT).show();
				}
			});
			downloadId = "";
		}catch (IOException | DocumentException e) {
		} catch (Exception e) {
		}
		return downloadId;
	}

    /**
     * POSTs the open-file XML for one sequence number to /DownloadFileStream. It returns the open
     * response stream, and the caller reads and closes it. Any exception sets DOWNLOAD_FAILED.
     */
    private DownloadResult downloadFileChunk(final Context context, DownloadItem downloadItem, ViewOptions session, BackupItem2 client_view, String download_id, int sequence) {
		DownloadResult result = new DownloadResult();
		String fileDownloadUrl = RequestBuilder.buildWebConsoleUrl(context, "/DownloadFileStream", false);
		try {
			String openFileXml = RequestBuilder.buildOpenFileXml(downloadItem,client_view,download_id,sequence);
			URL fileDownloadUrlObject = new URL(fileDownloadUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) fileDownloadUrlObject
					.openConnection();
			httpConnection.setRequestMethod(HttpMethod.POST.name());
			httpConnection.setRequestProperty("Cookie2", session.getUrl());
			httpConnection.setRequestProperty("Authtoken", session.getUrl());
			httpConnection.setRequestProperty("Content-Type", "application/xml");
			httpConnection
					.setRequestProperty("Accept",
							"text/xml, application/xml, application/xhtml+xml, text/html;q=0.9, text/plain;q=0.8, text/css, image/png, image/jpeg, image/gif;q=0.8, application/x-shockwave-flash, video/mp4;q=0.9, flv-application/octet-stream;q=0.8, video/x-flv;q=0.7, audio/mp4, application/futuresplash, */*;q=0.5");
			httpConnection.setRequestProperty("User-Name", session.getColor());
			httpConnection.setRequestProperty("Console-Type", "Android");
			httpConnection.setDoOutput(true);

			OutputStream outputStream = httpConnection.getOutputStream();
			outputStream.write(openFileXml.getBytes("UTF-8"));
			outputStream.flush();

			int response = httpConnection.getResponseCode();
			Log.d(TAG, "ExportFileUtils:downloadRestoredFileChunk - Response code is - " + response);
			// On a non-2xx code the stream is left null and status is whatever DownloadResult
			// holds by default, so the caller stops through its null-stream branch.
			if (response / 100 == 2) {
				result.stream = httpConnection.getInputStream();
				result.status = DownloadStatus.DOWNLOAD_STARTED;
			} else {
				result.stream = null;
			}
		} catch(UnknownHostException e){
			result.status = DownloadStatus.DOWNLOAD_FAILED;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,"Server not reachable at this moment",Toast.LENGTH_SHORT).show();
				}
			});
		} catch (IOException e) {
			result.status = DownloadStatus.DOWNLOAD_FAILED;
		} catch (Exception e) {
			result.status = DownloadStatus.DOWNLOAD_FAILED;
		}
		return result;
	}

	/**
	 * Loops over chunk requests, starting at sequence and writing each body to out after its
	 * 5-byte header. It stops on a failed request, a null stream, a chunk flagged as last, or an
	 * empty chunk. Any exception returns DOWNLOAD_FAILED.
	 */
	private DownloadStatus streamAllChunks(final Context context, ViewOptions session, BackupItem2 client_view, String download_id, DownloadItem downloadItem, int sequence, OutputStream out) {

		DownloadStatus downloadStatus = DownloadStatus.NONE;
		DownloadResult chunkDownloadResult;
		InputStream isChunk = null;
		try {
			do {
				chunkDownloadResult = downloadFileChunk(context,downloadItem, session, client_view, download_id, sequence);
				isChunk = chunkDownloadResult.stream;
				if (chunkDownloadResult.status == DownloadStatus.DOWNLOAD_FAILED) {
                    downloadStatus = chunkDownloadResult.status;
					break;
				}
				if(isChunk != null) {
					byte[] buffer;
					int currentBytesRead = -1;
					byte[] header = new byte[5];
					int headerRead = 0;
					// Keeps reading until all 5 header bytes arrive or the stream ends. If the
					// stream ends early, the unread bytes stay 0, so header[4] is 0 and the chunk
					// is not treated as last.
					while (headerRead < header.length && (currentBytesRead = isChunk.read(header, headerRead, header.length - headerRead)) != -1) {
						headerRead += currentBytesRead;
					}
					// header[4] == 1 marks the last chunk
					if(header[4] == 1) {
						// The expression is evaluated from left to right: 5*1024*1024 = 5242880,
						// times 3 = 15728640, divided by 5 = 3145728 bytes (3 MiB).
						buffer = new byte[5 * 1024 * 1024 * 3/5];
						while((currentBytesRead = isChunk.read(buffer, 0, buffer.length))!= -1) {
							out.write(buffer, 0, currentBytesRead);
						}
						// The sequence is stored without being incremented, so the item keeps the
						// number of the final chunk.
						downloadItem.setSequence(sequence);
						downloadItem.setStatus(DownloadStatus.DOWNLOAD_COMPLETE);
						downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE;
						break;
					}
					boolean someDataRead = false;
					buffer = new byte[5 * 1024 * 1024 * 3/5];
					while((currentBytesRead = isChunk.read(buffer, 0, buffer.length))!= -1) {
						someDataRead = true;
						out.write(buffer, 0, currentBytesRead);
					}
					// A non-final chunk with no body after its header is also treated as the end
					// of the file.
					if (!someDataRead && currentBytesRead == -1) {
						Log.e(TAG, "bytes read is -1");
						out.flush();
						out.close();
						downloadStatus = DownloadStatus.DOWNLOAD_COMPLETE;
						downloadItem.setStatus(DownloadStatus.DOWNLOAD_COMPLETE);
						break;
					}
				} else {
					// A null stream ends the loop and keeps the current status, which is NONE if
					// this happens on the first request.
					break;
				}
				// Only a fully copied non-final chunk reaches this point. The next sequence is
				// saved on the item so a later call resumes from it.
				isChunk.close();
				sequence++;
				downloadItem.setSequence(sequence);
			} while(true);
		} catch(IllegalStateException e) {
			downloadStatus = DownloadStatus.DOWNLOAD_FAILED;
		} catch (IOException e) {
			downloadStatus = DownloadStatus.DOWNLOAD_FAILED;
		} catch (Exception e) {
            downloadStatus = DownloadStatus.DOWNLOAD_FAILED;
        } finally {
			// Flushes and closes out whatever the outcome, so the caller gets its stream back
			// closed even when the loop broke early.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (isChunk != null) {
					isChunk.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloadStatus;
	}
}
