/*
 * Builds the request URLs and XML bodies that the app sends to the web console's RestServlet. Most
 * URLs start with https when the ViewOptions isVisible() flag is set and http otherwise, followed
 * by the options' category as the host part. buildWebConsoleUrl takes those options from
 * LoginHandler's current session instead. Names and paths pass through CVUtilMethods helpers or
 * URLEncoder, while other item fields are inserted as they are. buildRecallUrl also reads
 * AppPrefs, so its output depends on the stored service pack.
 */
package com.telnerex.mobile.base.util;

import android.content.Context;
import android.util.Log;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.edge.thumbnail.ThumbnailRequest;

import java.net.URLEncoder;

public class RequestBuilder {

	private final static String logTag = RequestBuilder.class.getSimpleName();

	/**
	 * Example: group 5, slot 7 and offset 100 give the si value "2:5:0:7:100" before encoding.
	 * Exactly one of appid and shareId is added: appid carries the batch size while attempts is
	 * zero or less, and shareId carries attempts once it is positive. ec=1 is always the last
	 * parameter.
	 */
	public static String buildRecallUrl(Context context, DownloadItem item,
			ViewOptions options) {

		StringBuilder sb = new StringBuilder();

		String url = "";

		String si = "2:" + item.getGroupId() + ":0:" + item.getSlot() + ":"
				+ item.getOffset();
		si = CVUtilMethods.encodeName(si).trim();

		String op;

		// Aborted items send only the remote path. Otherwise a server at service pack 6 or later
		// also gets "|" plus the destination inside the same encoded op value.
		if (item.isAborted()) {
			op = CVUtilMethods.encodeName(CVUtilMethods.decodeHexEscapes(item
					.getRemotePath().trim()));
		} else {
			if (AppPrefs.isServicePackSixOrLater(context)) {
				op = CVUtilMethods.encodeName(CVUtilMethods
						.decodeHexEscapes(item.getRemotePath().trim())
						+ "|" + item.getDestination());
			} else {
				op = CVUtilMethods.encodeName(CVUtilMethods
						.decodeHexEscapes(item.getRemotePath().trim()));
			}
		}

		if (options.isVisible())
			url += "http" + "s" + "://";
		else
			url += "http" + "://";

		url += options.getCategory()
				+ "/webconsole/RestServlet/Recall?at=33&si=" + si + "&op=" + op;

		sb.append(url);

		if (item.getAttempts() <= 0)
			sb.append("&appid=" + item.getBatchSize());

		// vv=1 is added only for aborted items that have been retried at least once.
		if (item.isAborted() && item.getRetryCount() > 0)
			sb.append("&vv=1");

		if (item.getAttempts() > 0)
			sb.append("&shareId=" + item.getAttempts());

		sb.append("&ec=1");
		return sb.toString();
	}

	/**
	 * The machine credential attributes on the root element appear only for verified items. Only
	 * the remote and local paths go through transformString; the user label, category, lane, slot
	 * and offset are written into the attributes as they are.
	 */
	public static String buildDownloadXml(DownloadItem item,
			ViewOptions options, BackupItem2 backupItem) {

		StringBuilder sb = new StringBuilder();

		sb.append("<DM2ContentIndexing_DownLoadReq ");

		if (item.isVerified()) {
			sb.append(" machineUserName = \"" + item.getTicket()
					+ "\" machinePassword=\"" + item.getToken() + "\" ");
		}

		sb.append(" restoreType=\"9\" ");
		sb.append("grouping=\"0\">");
		sb.append("<insertPoerRstReq ");
		sb.append("userguid=\"" + options.getLabel() + "\" ");
		sb.append("reviewSetId=\"" + item.getCategory() + "\">");
		sb.append("<listOfItems>");
		sb.append("<resultItem filePath=\""
				+ CVUtilMethods.transformString(item.getRemotePath())
				+ "\" fileName=\""
				+ CVUtilMethods.transformString(item.getLocalPath()));
		sb.append("\" appType=\"" + backupItem.getFlags() + "\" appId=\"0\" ");
		sb.append("commcellNo=\"" + item.getLane() + "\" ");
		sb.append("aFileId=\"" + item.getSlot() + "\" ");
		sb.append("aFileOffset=\"" + item.getOffset() + "\" ");
		sb.append("turboGuid=\"\"/>");
		sb.append("</listOfItems></insertPoerRstReq>");
		sb.append("</DM2ContentIndexing_DownLoadReq>");

		// Only the length is logged, so the credentials the body may carry stay out of the log.
		Log.d(logTag, "The downloadId xml is built, length " + sb.length());

		return sb.toString();
	}

	/**
	 * append becomes the name of fileParams 2 and offset becomes the request's offset attribute,
	 * both inserted unchanged; the client element takes the backup item's state as its id.
	 */
	public static String buildOpenFileXml(DownloadItem item,
			BackupItem2 backupItem, String append, int offset) {
		return "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<DM2ContentIndexing_OpenFileReq appTypeId=\""
				+ backupItem.getFlags() + "\" " + "offset = \"" + offset
				+ "\">" + "<client id=\"" + backupItem.getItemState()
				+ "\" name=\""
				+ CVUtilMethods.transformString(backupItem.getName()) + "\"/>"
				+ "<fileParams id=\"2\" name=\"" + append + "\"/>"
				+ "<fileParams id=\"3\" name=\"live\"/>"
				+ "<fileParams id=\"4\" name=\""
				+ CVUtilMethods.transformString(item.getLocalPath()) + "\"/>"
				+ "</DM2ContentIndexing_OpenFileReq>";
	}


	public static String buildSearchFilterXml(BackupItem item) {

		// Starred items get a content id hashed by md5Key from the name, bytes divided by 1000,
		// and totalBytes, and a null hash becomes an empty value; other items use their label.
		// Example: bytes 1234567 is passed as "1234", because integer division drops the rest.
		String contentId = "";
		if (item.isStarred()) {
			contentId = CVUtilMethods.md5Key(item.name, String.valueOf(item.bytes/1000) , String.valueOf(item.totalBytes));
			if (contentId == null) contentId = "";
		}
		else
			contentId = item.getLabel();
		
		StringBuilder builder = new StringBuilder();
		builder.append("<DM2ContentIndexing_CVSearchFilter>");
		builder.append("<filters field=\"CONTENTID\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"" + contentId + "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"COMMCELL_ID\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"" + item.getStatus() + "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"SUBCLIENT_ID\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"" + item.getDepth() + "\"></values>");
		builder.append("  </fieldValues>");
		builder.append("</filters>");
		builder.append(" <filters field=\"MODIFIED_TIME\">");
		builder.append("<fieldValues>");
		// Applies the same integer division by 1000 to the item's bytes, truncating toward zero.
		builder.append("<values val=\"" + item.getBytes()/1000 + "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"ITEM_PATH\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\""
				+ CVUtilMethods.transformString(item.getName()) + "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"ITEM_SIZE\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"" + item.getTotalBytes()
				+ "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"HEADER_FIELD_FROM\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"From\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"HEADER_FIELD_TO\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"To\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"HEADER_FIELD_CC\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"CC\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"HEADER_FIELD_SUBJECT\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"Subject\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"APP_TYPE\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"33\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		
		// For read-only items, a shareFolder element carrying the item's level sits between the
		// APP_TYPE and ARCHIVE_FILE_ID filters.
		if( item.isReadOnly() )
		{
			builder.append("<shareFolder syncWebFolderId=\"" + item.level + "\"/>");
		}
		
		builder.append("<filters field=\"ARCHIVE_FILE_ID\">");
		builder.append("<fieldValues>");
		// The clientId and revision fields fill the archive file id and archive file offset
		// filters.
		builder.append("<values val=\"" + item.clientId
				+ "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("<filters field=\"ARCHIVE_FILE_OFFSET\">");
		builder.append("<fieldValues>");
		builder.append("<values val=\"" + item.revision + "\"></values>");
		builder.append("</fieldValues>");
		builder.append("</filters>");
		builder.append("</DM2ContentIndexing_CVSearchFilter>");

		return builder.toString();
	}

	/**
	 * Builds a full-image thumbnail URL with mode fixed at 1. The document id follows the same
	 * starred rule as buildSearchFilterXml. The user name and item name are encoded with the
	 * one-argument URLEncoder.encode, which uses the platform default charset; docid and the
	 * numeric fields are appended raw.
	 */
	public static String buildThumbnailUrl(BackupItem item, ViewOptions options) {
		
		StringBuilder builder = new StringBuilder();
		String docId;

		String url = "";

		if (options.isVisible())
			url += "http" + "s" + "://";
		else
			url += "http" + "://";

		if (item.isStarred()) {
			docId = CVUtilMethods.md5Key(item.name, String.valueOf(item.bytes/1000) , String.valueOf(item.totalBytes));
			if (docId == null) docId = "";
		}
		else
			docId = item.getLabel();
		
		url += options.getCategory() + "/webconsole/RestServlet/GetDocThumbnail/?user="
				+ URLEncoder.encode(options.getColor()) + "&docid=" + docId
				+ "&cloudid=0&afid=" + item.getClientId() + "&mode=1&docURL="
				+ URLEncoder.encode(item.getName()) + "&clientid=" + item.getSequence() + "&apid="
				+ item.getDepth() + "&mtm=" + item.getBytes()/1000 + "&itemSize=" + item.getTotalBytes() +  "&ccid=" + item.getStatus();
		builder.append(url);
		
		// shareid is added only for read-only items and afOffset only when the revision is zero or
		// more; getFullImage=True always ends the URL.
		if( item.isReadOnly() )
			builder.append("&shareid=" + item.level);
		
		if( item.getRevision() >= 0 )
			builder.append("&afOffset=" + item.revision);
		
		builder.append("&getFullImage=True");
		
		return builder.toString();
	}
	
	/**
	 * Builds the same thumbnail query as buildThumbnailUrl, but it chooses the mode, leaves out
	 * afOffset and getFullImage, and returns the result inside a ThumbnailRequest.
	 */
	public static ThumbnailRequest buildThumbnailRequest(BackupItem item, ViewOptions options) {
		ThumbnailRequest request = new ThumbnailRequest();
		
		StringBuilder builder = new StringBuilder();
		String docId;
		
		String url = "";
		
		if (options.isVisible())
			url += "http" + "s" + "://";
		else
			url += "http" + "://";
		
		// domain (\) or e-mail (@) style user names use mode 1
		int offs = 2;
		if (options != null && (options.getColor().indexOf('\\') != -1 || options.getColor().indexOf('@') != -1)) {
			offs = 1;
		}
				
		if (item.isStarred()) {
			docId = CVUtilMethods.md5Key(item.name, String.valueOf(item.bytes/1000) , String.valueOf(item.totalBytes));
			if (docId == null) docId = "";
		}
		else
			docId = item.getLabel();
		
		url += options.getCategory() + "/webconsole/RestServlet/GetDocThumbnail/?user="
				+ URLEncoder.encode(options.getColor()) + "&docid=" + docId
				+ "&cloudid=0&afid=" + item.getClientId() + "&mode=" + offs + "&docURL="
				+ URLEncoder.encode(item.getName()) + "&clientid=" + item.getSequence() + "&apid="
				+ item.getDepth() + "&mtm=" + item.getBytes()/1000 + "&itemSize=" + item.getTotalBytes() +  "&ccid=" + item.getStatus();
		builder.append(url);
		
		if( item.isReadOnly() )
			builder.append("&shareid=" + item.level);
		
		request.url = builder.toString();
		// When the item's extension is non-empty it travels separately as the share token;
		// otherwise authShareToken keeps ThumbnailRequest's default.
		if( item.getExtension() != null && item.getExtension().length() > 0 )
			request.authShareToken = item.getExtension();
		
		return request;
	}

	public static String buildWebConsoleUrl(Context context, String optionalPath, boolean bUseCSPort)
	{
		String urlString = "";
		ViewOptions currentViewOptions = LoginHandler.getCurrentSession(context);
		
		if (currentViewOptions.isVisible())
			urlString += "http" + "s" + "://";
		else
			urlString += "http" + "://";
		
		if( bUseCSPort )
		{
			urlString += currentViewOptions.getCategory() + "/webconsole" + optionalPath;
		}
		else
		{
			urlString += currentViewOptions.getCategory() + "/webconsole/RestServlet" + optionalPath;
		}
		
		return urlString;
	}
	
	/**
	 * Unlike buildWebConsoleUrl, the flag here picks the scheme (true for https), and the path
	 * always includes /webconsole/RestServlet. The server string is used as given, and the context
	 * is not read.
	 */
	public static String buildRestServletUrl(Context context, String server, String optionalPath, boolean bUseCSPort)
	{
		String urlString = "";
		
		if (bUseCSPort)
			urlString += "http" + "s" + "://";
		else
			urlString += "http" + "://";
		
		urlString += server + "/webconsole/RestServlet" + optionalPath;
		
		return urlString;
	}

}
