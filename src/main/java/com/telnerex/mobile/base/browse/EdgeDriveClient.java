/*
 * Talks to a web console over HTTP for a synced drive. It pages through folder listings, search
 * results and the trash, sends file operations on own folders, share folders and trash items, and
 * looks up a root path, an item path and the quota. Requests are XML strings built by
 * concatenation and sent through ApiClient, and dom4j reads the XML replies. Operation failures
 * come back in a PathCrumb whose index and label hold a local or server error code and message.
 * Browsing runs browse, then fetchBrowsePage, sendWithRetry and sendRequest, then parseItems and,
 * for find queries, parseFacets. browse writes several flags into instance fields that the later
 * steps read, so overlapping browse calls on one instance share that state.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.ActionType;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.KeyValue;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.SearchParamParser;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.edge.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a Context for building URLs, showing toasts, reading preferences and handling login, plus
 * per-browse flags set by browse. The file operations and lookups read none of those flags.
 */
public class EdgeDriveClient {

	private static final String TAG = EdgeDriveClient.class.getSimpleName();
	private Context context;
	private Callback listener;
	/**
	 * Created in the constructor. It logs request and response bodies at debug level and timing
	 * marks at info level.
	 */
	Logger log;
	
	/**
	 * Declares no methods, so any object can be passed as the listener.
	 */
	public interface Callback {
	}
	
	/**
	 * Set by browse. parseItems copies it into each item's starred flag, and together with
	 * resetTimeRange it decides whether the paging meta info carries a total count.
	 */
	private boolean pagingEnabled;
	/**
	 * Both fields start at 0 and are sent as fromTime and toTime. A browse with resetTimeRange
	 * sets them to -1, nothing shown sets them back, and later browses on this instance keep -1.
	 */
	private int fromTime = 0;
	private int toTime = 0;
	private String currentFilter;
	/**
	 * When true, parseItems numbers items 1, 2, 3 in response order as their item type instead of
	 * reading the version attribute.
	 */
	private boolean versionedNames;
	private boolean useNameOnly;
	/**
	 * When true, fetchBrowsePage builds the trash request, which has parentPath Trash and an empty
	 * browse path.
	 */
	private boolean inTrash;
	/**
	 * When true, each fetchBrowsePage call resets the time range to -1 and lets the paging meta
	 * info carry the total count.
	 */
	private boolean resetTimeRange;
	/**
	 * Derived in browse from shareId. It switches the request to parentPath with share attributes
	 * and makes the parsed items read-only.
	 */
	private boolean isShareFolder;
	
	/**
	 * Builds a client with a null listener.
	 */
	public EdgeDriveClient(Context context) {
		this(context, null);
	}
	
	public EdgeDriveClient(Context context, Callback listener) {
		this.context = context;
		this.listener = listener;
		this.log = LoggerFactory.getLogger(EdgeDriveClient.class);
	}
	
	

	/**
	 * Entry point for one page of a listing or search. It first copies its flags into instance
	 * fields that fetchBrowsePage and parseItems read later, then delegates. If the task is
	 * already cancelled, it returns an empty ResultSet without any network call.
	 */
	public ResultSet browse(
			BackupItem2 item,
			boolean findQuery,
			String searchQuery,
			String searchUrl,			
			String currentGuid,
			boolean fileVersion,
			String pathCrumbGuid,			
			int startIndex,
			int pageSize,
			AsyncTask<String, Void, ResultSet> task,
			boolean makeRecursive,
			String currentFilter,
			List<String> facetValueList,
			List<String> valueList,
			boolean foldersOnly,
			boolean filesOnly,
			FileSortOrder fso,
			boolean versionedNames,
			boolean resetTimeRange,
			int totalCount,
			boolean pagingEnabled,
			boolean inTrash,
			boolean useNameOnly,
			int shareId,
			String authShareToken) {

		this.currentFilter = currentFilter;
		this.versionedNames = versionedNames;
		this.resetTimeRange = resetTimeRange;
		this.pagingEnabled = pagingEnabled;
		this.inTrash = inTrash;
		this.useNameOnly = useNameOnly;
		// Any positive shareId marks a share-folder browse. Zero or a negative value means the
		// user's own sync folder.
		isShareFolder = shareId > 0 ? true : false;
		
		final ResultSet resultSet = new ResultSet();
		// When the task is cancelled before the start, the new ResultSet is returned with no items
		// and complete at its default, because fetchBrowsePage does not run.
		if (!task.isCancelled()) {			
			// resetTimeRange reaches fetchBrowsePage through the field, not as an argument.
			// totalCount is only echoed back in the paging meta info for pages after the first.
			return fetchBrowsePage(
					item,
					findQuery,
					searchQuery,
					searchUrl,
					currentGuid,
					fileVersion,
					pathCrumbGuid,
					startIndex,
					pageSize,
					task,
					facetValueList,
					valueList,
					foldersOnly,
					filesOnly,
					fso,
					versionedNames,
					false,
					totalCount,
					shareId,
					authShareToken);
		}

		return resultSet;
	}

	/**
	 * Builds the facetRequests block of a browse request from two parallel lists. facetValueList
	 * holds a facet name per entry and valueList holds the matching XML fragment. Entries with the
	 * same name are grouped under one facetRequest element in HashMap key order, which is not the
	 * input order. If either list is null or the sizes differ, the result is an empty
	 * facetRequests pair.
	 */
	private String buildFacetRequests(List<String> facetValueList,  List<String> valueList){
		
		StringBuffer facetBuff = new StringBuffer();
		facetBuff.append("<facetRequests>");		
		HashMap<String, ArrayList<String>> valueMap = new HashMap<String, ArrayList<String>>();
		
		// The lists are matched by index, so a size mismatch would pair fragments with the wrong
		// names. In that case the whole filter is dropped.
		if ( ( facetValueList != null) && ( valueList != null ) && ( facetValueList.size() == valueList.size() ) ) {
		   
			int index = 0;
			// For example, names [EXT_NAME, EXT_NAME, SIZEINKB] with values [a, b, c] give
			// EXT_NAME -> [a, b] and SIZEINKB -> [c].
			for ( String value : facetValueList ) {
				ArrayList<String> tempList = valueMap.get(value) ;
				if ( tempList == null ) {
					tempList = new ArrayList<String>();					
				}				
				tempList.add( valueList.get(index) );				
				valueMap.put(value, tempList);
				index++;
			}	
			
			// Starts the buffer over so that the opening tag written before the check is not
			// doubled.
			facetBuff = new StringBuffer();
			facetBuff.append("<facetRequests>");
			for ( String key : valueMap.keySet() ) {
				
				facetBuff.append("<facetRequest name=\"" + key + "\">" );							
				ArrayList<String> values = valueMap.get(key) ;				
				
				for ( String item : values ) {
					// Each value fragment is sent as selected: selected='0' becomes selected='1'.
					// Fragments written with double quotes, or without that attribute, pass
					// through unchanged.
					item = item.replaceAll("selected='0'", "selected='1'");
					facetBuff.append( item );
				}
				
				facetBuff.append("</facetRequest>" );				
			}
		}
		
		facetBuff.append("</facetRequests>");
		return facetBuff.toString();
	}

	
	/**
	 * Maps the sort choice to one or two sortFields elements. sortOrder must not be null, because
	 * its name is logged before the switch. For NONE, a find query sorts by modified date with the
	 * newest first, while a plain listing sorts by Flags and then FileName, both ascending.
	 */
	private String buildSortXml(FileSortOrder sortOrder, boolean findQuery){
		
		StringBuffer sortXml = new StringBuffer();
		Log.d(TAG, "Sort order as a string is - " + sortOrder.name());
		switch(sortOrder) {
			case NAMEASC:
				sortXml.append("<sortFields name='FileName' descending='0'/>");
				break;
			case NAMEDESC:
				sortXml.append("<sortFields name='FileName' descending='1'/>");
				break;
			case FILESIZEASC:
				sortXml.append("<sortFields name='FileSize' descending='0'/>");
				break;
			case FILESIZEDESC:
				sortXml.append("<sortFields name='FileSize' descending='1'/>");
				break;
			case MODIFIEDASC:
				sortXml.append("<sortFields name='ModifiedDate' descending='0'/>");
				break;
			case MODIFIEDDESC:
				sortXml.append("<sortFields name='ModifiedDate' descending='1'/>");
				break;
			// The transaction sort is always descending.
			case TRANSACTIONID:
			    sortXml.append("<sortFields name='LastTransactionID' descending='1'/>");
			    break;
			case NONE:
				if(findQuery){
					sortXml.append("<sortFields name='ModifiedDate' descending='1'/>");
				}
				else{
					sortXml.append("<sortFields name='Flags' descending='0'/>");
					sortXml.append("<sortFields name='FileName' descending='0'/>");
				}
				break;
		}
		
		return sortXml.toString();
	}
	
	/**
	 * Builds the browse request XML, sends it with at most one session-renewal retry, and fills a
	 * ResultSet from the reply. Items are parsed only when the reply has no error message and the
	 * task is still running; facets are parsed too when it is a find query. Network, parse and
	 * runtime failures inside the try block are caught and printed, so the caller gets a ResultSet
	 * that may be empty.
	 */
	private ResultSet fetchBrowsePage(
			BackupItem2 item,
			boolean findQuery,
			String searchQuery,
			String searchUrl,
			String currentGuid,
			boolean fileVersion,
			String pathCrumbGuid,
			int startIndex,
			int pageSize,
			AsyncTask<String, Void, ResultSet> task,
			List<String> facetValues,
			List<String> values,
			boolean foldersOnly,
			boolean filesOnly,
			FileSortOrder sortOrder,
			boolean versionedNames,
			boolean backupSet,
			int totalCount,
			int shareId,
			String authShareToken) {

		final ResultSet resultSet = new ResultSet();
		String entityResponse = "";
		LoginHandler.getCurrentSession(context);
		
		boolean rootPathCrumb = false;


		// Runs on every call while the flag is set, not only on the first page.
		if(resetTimeRange){
			fromTime = -1;
			toTime = -1;
		}
		
		// Browsing the root of the sync folder uses the sync folder id as path
		if ( shareId == 0 && pathCrumbGuid.equalsIgnoreCase(String.valueOf(item.getDetail().getCount())) ) {
			// Example: for a sync folder whose detail count is 42, a pathCrumbGuid of "42" sets
			// this flag, so browsePath becomes "42" instead of "42" plus item.getExtra(). The
			// check runs outside the try block, so with shareId 0 a null pathCrumbGuid or
			// item.getDetail() throws to the caller.
			rootPathCrumb = true;
		}

		
		// Stays 0 for share browses. It is used only to replace the browse path at the sync-folder
		// root.
		int syncFolderId = 0;
		// item.getRank() is the value the request sends as cloudId.
		int clientId = item.getRank();
		if ( shareId == 0 ) {
			syncFolderId = item.getDetail() != null ? item.getDetail().getCount() : 0;
		}		
		// Unlike the other URLs built in this class, this one passes true as the last argument.
		String servletUrl = RequestBuilder.buildWebConsoleUrl(context, "/service/Browse/SYNCFOLDER", true);

		try {
					
			String requestXml = "";
			// First pages, and pages sent when neither flag is set, carry an empty paging element.
			String metaInfo = "<browseRequestPagingMetaInfo/>" ;
			
			// Example: startIndex 50 with totalCount 230 and pagingEnabled set yields
			// actualTotalCount="230" minTotalCount="230", which echoes the count the caller got
			// from an earlier page.
			if((resetTimeRange || pagingEnabled) && startIndex > 0){					
					metaInfo = "<browseRequestPagingMetaInfo actualTotalCount=\"" + totalCount + "\" minTotalCount=\"" + totalCount + "\" />" ;
			}					
			
			if(!inTrash){
				StringBuffer browseBuffer = null;
				// Share browses send pathCrumbGuid as it is. Own-folder browses append
				// item.getExtra() unless they are at the root.
				String browsePathInfo = pathCrumbGuid;
				
				if ( !isShareFolder ) {
					browsePathInfo = pathCrumbGuid + item.getExtra();
				    browsePathInfo = rootPathCrumb? Integer.toString(syncFolderId):browsePathInfo;
				}
				
				// The opening tag is left unclosed here and in the trash branch so that share
				// attributes can be appended before ">" closes it. Names, paths and search text go
				// through transformString, while numbers and booleans are concatenated directly.
				// Booleans appear as true or false, except showDeletedItems and
				// contentIndexingEnabled, which are sent as 1 or 0.
				browseBuffer = new StringBuffer("<databrowse_WebBrowseRequest clientId=\"" + item.getItemState() + "\" " +
						"retrieveFacets=\"" + findQuery + "\" " +
						"clientName=\"" + CVUtilMethods.transformString(item.getName()) + "\" " +
						"cloudId=\"" + clientId  + "\" instanceId=\"" + item.getRevision() + "\" " +
						"subclientId=\"" + item.getVersion() + "\" findQuery=\"" + findQuery + "\" " +
						"applicationId=\"" + item.getFlags() + "\" foldersOnly=\"" + foldersOnly + "\" " +
						"filesOnly=\"" + filesOnly + "\" viewVersions=\"" + versionedNames + "\" " +
						"userGuid=\"" + currentGuid + "\" backupsetId=\"" + item.getCount() + "\" " +
						"showDeletedItems=\""+ (fileVersion ? 1 : 0) +"\" " +
						"browsePath=\"" + CVUtilMethods.transformString(browsePathInfo) + "\" " +
						"fromTime=\"" + fromTime + "\" " +
						"toTime=\"" + toTime + "\" " +
						"appType=\"0\"  startIndex=\"" + startIndex + "\" searchKeywords=\"" + CVUtilMethods.transformString(searchQuery) + "\" " +
						"additionalCriteria=\"" + CVUtilMethods.transformString(searchUrl) + "\" pageSize=\"" + pageSize + "\" contentIndexingEnabled=\"" + (item.isArchived() ? 1 : 0) + "\"");
				// A share browse names the folder as parentPath. An own-folder browse sends it as
				// overridePath, alongside browsePath.
				if ( isShareFolder ) {
					browseBuffer.append(" parentPath=\"" + CVUtilMethods.transformString(browsePathInfo) + "\"");
				} else {
					browseBuffer.append(" overridePath=\"" + CVUtilMethods.transformString(browsePathInfo) + "\"");
				}
				requestXml = browseBuffer.toString() ;
			}
			else{
				// Trash listing: parentPath is fixed to Trash and browsePath is empty. Unlike the
				// normal request there is no additionalCriteria or overridePath, so searchUrl and
				// the path crumb are not sent.
				requestXml = "<databrowse_WebBrowseRequest clientId=\"" + item.getItemState() + "\" " +
						"retrieveFacets=\"" + findQuery + "\" " +
						"clientName=\"" + CVUtilMethods.transformString(item.getName()) + "\" " +
						"cloudId=\"" + clientId  + "\" parentPath=\"Trash\" instanceId=\"" + item.getRevision() + "\" " +
						"subclientId=\"" + item.getVersion() + "\" findQuery=\"" + findQuery + "\" " +
						"applicationId=\"" + item.getFlags() + "\" foldersOnly=\"" + foldersOnly + "\" " +
						"filesOnly=\"" + filesOnly + "\" viewVersions=\"" + versionedNames + "\" " +
						"userGuid=\"" + currentGuid + "\" backupsetId=\"" + item.getCount() + "\" " +
						"showDeletedItems=\""+ (fileVersion ? 1 : 0) +"\" " +
						"browsePath=\"" + "\" " +
						"fromTime=\"" + fromTime + "\" " +
						"toTime=\"" + toTime + "\" " +
						"appType=\"0\"  startIndex=\"" + startIndex + "\" searchKeywords=\"" + CVUtilMethods.transformString(searchQuery) + "\" " +						
						"pageSize=\"" + pageSize + "\" " +						
						"contentIndexingEnabled=\"" + (item.isArchived() ? 1 : 0) + "\"";			
			}
			
			// Added after either branch, so a trash request made from a share also carries the
			// share folder id.
			if ( isShareFolder ) {
				requestXml += " isDirectoryShareFolder=\"1\" shareFolderId=\"" + shareId + "\"";
			}
			// The child elements follow in this order: paging meta info, facet requests, then sort
			// fields.
			requestXml += ">";
			requestXml += metaInfo;
			requestXml += buildFacetRequests(facetValues, values);		
			requestXml += buildSortXml(sortOrder, findQuery);
			requestXml += "</databrowse_WebBrowseRequest>";
			log.debug("Browse request is - " + requestXml);
			
			HttpResponse httpResponse = sendWithRetry(servletUrl, requestXml, task, authShareToken);

			// A transport failure leaves the ResultSet empty. Error code 9999 also shows the
			// no-network toast.
			if (httpResponse.getError()) {
				if(httpResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				entityResponse = httpResponse.getBody();
				log.debug("Browse Response is - " + entityResponse);
				// A task cancelled while the request was in flight gets no items.
				if (!task.isCancelled()) {

					SAXReader reader = new SAXReader();
					Document dom = reader.read(new StringReader(entityResponse));
										
					String errorMessage = CVUtilMethods.getXmlText(dom, "//databrowse_BrowseResponseWrapper/error/@errorMessage");	
					// By this point sendWithRetry has already tried to renew the session and
					// resent once, so an unauthorized message here means that attempt failed. The
					// user is then logged out and the task is cancelled. Any other error message
					// leaves the ResultSet empty.
					if ( errorMessage != null && errorMessage.trim().length() > 0 ) {
						if ( errorMessage.contains(AppConstants.UNAUTHORIZED_REQUEST_CODE) ) {							
							log.error("Renew session failed. Logging out the user.");
							LoginHandler.autoLogout(context);
							task.cancel(true);
						}
					} else {
						// authShareToken is passed in the parameter that parseItems calls
						// extension. item.getExtra() is passed in the one it calls pathCrumb.
						resultSet.items = parseItems(dom, item.getItemState(), item.getVersion(), findQuery, item.getExtra(), task, false, item, shareId, authShareToken);
						int actualTotalCount = 0;
						// A missing or unreadable count is ignored and leaves 0. pageIndex
						// receives the raw item count, not a page number.
						try {
							actualTotalCount = CVUtilMethods.getXmlInt(dom, "//databrowse_BrowseResponseWrapper/pagingMetaInfo/@actualTotalCount");
							resultSet.pageIndex = actualTotalCount;
						}catch(Exception ex){
							
						}
						
						// totalCount holds the number of pages, rounded up: 230 items with
						// pageSize 50 give ceil(4.6) = 5. With pageSize 0 the float division gives
						// Infinity, or NaN when there are 0 items, and the int cast turns these
						// into Integer.MAX_VALUE or 0.
						resultSet.totalCount = (int)Math.ceil((float)actualTotalCount/(float)pageSize); 	
						// Facets are requested only for find queries, because retrieveFacets
						// mirrors findQuery, so they are parsed only then.
						if (findQuery) {
							resultSet.itemsByKey = parseFacets(dom, item.getItemState(), item.getVersion(), findQuery, item.getExtra(), task);					
						}
					}
					
				}
			}

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// complete is set for first pages on every path, including errors and cancellation. Later
		// pages leave it at its default.
		if(startIndex == 0){
			resultSet.complete = true;	
		}

		// errorMessage carries pathCrumbGuid back whether the call succeeded or not.
		resultSet.errorMessage = pathCrumbGuid;
		return resultSet;
	}
	
	/**
	 * Sends the request. If the reply parses and its error message contains the unauthorized code,
	 * it asks LoginHandler to renew the session and sends the same request once more. If renewal
	 * fails, the first reply is returned. A body that does not parse is returned as it came, and
	 * fetchBrowsePage then handles it. If the task is cancelled after the first send, the check is
	 * skipped.
	 */
	private HttpResponse sendWithRetry(String servletUrl, String request, AsyncTask<String, Void, ResultSet> task, String authShareToken){
		
		HttpResponse httpResponse  = sendRequest(servletUrl, request, authShareToken);		
				
		try {
			
			if ( !httpResponse.getError() ) {		
				String entityResponse = httpResponse.getBody();	
				if (!task.isCancelled()) {
					SAXReader reader = new SAXReader();
					Document dom = reader.read(new StringReader(entityResponse));

					String errorMessage = CVUtilMethods.getXmlText(dom, "//databrowse_BrowseResponseWrapper/error/@errorMessage");	
					if ( errorMessage != null && errorMessage.trim().length() > 0 ) {
						if ( errorMessage.contains(AppConstants.UNAUTHORIZED_REQUEST_CODE) ) {
							//Renew the session
							boolean isLoggedInAgain = LoginHandler.renewSession(context);
							if ( isLoggedInAgain ) {
								// The retried response replaces the first one even if it also
								// fails; it is not checked again.
								httpResponse  = sendRequest(servletUrl, request, authShareToken);
							}
						}
					}
				}
					
			} 
		}
		catch (DocumentException e) {			
		}
		
		return httpResponse;
	}
	
	/**
	 * POSTs the XML body through ApiClient and adds an Authsharetoken header when a share token is
	 * given. Start and end times are logged around the call.
	 */
	private HttpResponse sendRequest(String servletUrl, String request, String authShareToken){
		
		HttpRequest httpRequest = HttpRequest.post(servletUrl, request);
		if ( authShareToken != null && !TextUtils.isEmpty(authShareToken) ) {
			Map<String,String> headers = new HashMap<String, String>();
			headers.put("Authsharetoken", authShareToken);
			httpRequest.setHeaders(headers);
		}
		log.info(" Server Start : " + System.currentTimeMillis());
		HttpResponse httpResponse = ApiClient.send(context, httpRequest);
		log.info(" Server End : " + System.currentTimeMillis());
		
		return httpResponse;
	}
	
	/**
	 * Turns each dataResultSet row of the reply into a BackupItem, in response order. Share-folder
	 * items get the share id as level, are read-only, and take extension as their extension when
	 * it is non-empty. Own-folder items get level 0, are writable and have an empty extension.
	 * Cancellation is checked for each row, so a cancelled task returns the rows read so far. A
	 * missing flags element or a non-numeric number attribute throws, which ends the whole page in
	 * the catch of fetchBrowsePage.
	 */
	private List<BackupItem> parseItems(Document dom, int itemClientId, int subclientId, boolean findQuery, String pathCrumb, AsyncTask<String, Void, ResultSet> task, boolean fileVersions, BackupItem2 item, int shareId, String extension ) {
		List<BackupItem> items = new ArrayList<BackupItem>();		
		
		List<?> rows;

		rows = dom.selectNodes("//databrowse_BrowseResponseWrapper/browseResponse/browseResult/dataResultSet");
		// A 1-based row counter, used as the item type when versionedNames is set.
		int count = 1;
		log.info(TAG, " Iterate Start : " + System.currentTimeMillis());
		for (Object row : rows) {
			if (task.isCancelled()) {
				break;
			} else {
				BackupItem backupItem = new BackupItem();
				if ( isShareFolder ) {
					backupItem.setLevel(shareId);
					backupItem.setReadOnly(true);
					if ( !TextUtils.isEmpty(extension) ) {
						backupItem.setExtension(extension);
					}
				} else {
					backupItem.setLevel(0);
					backupItem.setReadOnly(false);
					backupItem.setExtension("");
				}
				backupItem.setShared(false);
				backupItem.setSequence(itemClientId);
				backupItem.setDepth(subclientId);			
							
				// Read before the path because find results choose the path source from the folder
				// flag. The flags element is required, since attributeValue is called on the node
				// without a null check.
				Element flags = (Element) ((Element) row).selectSingleNode("flags");
				if(flags.attributeValue("directory")!=null && 
						Integer.parseInt(flags.attributeValue("directory"))==1){					
						backupItem.setFolder(true);					
				}

                Element e_row = (Element) row;
                if (!findQuery) {
                    // Plain listings use the display name as the path. The item type comes from
                    // the row counter under versionedNames, and otherwise from the version
                    // attribute when it is present.
                    backupItem.setPath(CVUtilMethods.decodeHexEscapes(e_row.attributeValue("displayName")));
                    if(versionedNames){
                        backupItem.setItemType(count);
                    } else if(e_row.attributeValue("version")!=null){
                        backupItem.setItemType(Integer.parseInt(e_row.attributeValue("version")));
                    }
                } else {
                    // Find results take the path from displayName for files and from name for
                    // folders, passed through substringAfterLast with pathCrumb.
                    if (!backupItem.folder) {
                        backupItem.setPath(CVUtilMethods.substringAfterLast(CVUtilMethods.decodeHexEscapes(e_row.attributeValue("displayName")), pathCrumb));
                    }
                    else {
                        backupItem.setPath(CVUtilMethods.substringAfterLast(CVUtilMethods.decodeHexEscapes(e_row.attributeValue("name")), pathCrumb));
                    }
                }
				
				if(e_row.attributeValue("size") !=null) {
					backupItem.setTotalBytes(Long.parseLong(e_row.attributeValue("size")));
				}

				String path = CVUtilMethods.decodeHexEscapes(e_row.attributeValue("path"));
				// Collapses each doubled backslash to one. The Java literal "\\\\" is two
				// characters, so C:\\Users\\a becomes C:\Users\a.
				if(path.contains("\\\\")){
					path = path.replace("\\\\", "\\");
				}				
				// The decoded server path is stored as both name and parent path, and the row's
				// name attribute is stored as owner. The delete and move requests later send
				// getOwner as filePath and getName as fileGUID.
				backupItem.setName(path);												
				backupItem.setParentPath(path);				
				backupItem.setOwner(CVUtilMethods.decodeHexEscapes(e_row.attributeValue("name")));
				// starred mirrors the pagingEnabled field for every item.
				backupItem.setStarred(pagingEnabled);
				
				// The timestamp takes the owner up to its last backslash, so an owner of
				// Docs\Work\a.txt gives Docs\Work. An owner with no backslash leaves it unset.
				if(backupItem.getOwner().lastIndexOf("\\") != -1 && backupItem.getOwner().length() >= backupItem.getOwner().lastIndexOf("\\")){
					backupItem.setTimestamp(backupItem.getOwner().substring(0, backupItem.getOwner().lastIndexOf("\\")));
				}

				if (e_row.attributeValue("modificationTime") != null) {
					// modificationTime is read as seconds and stored in milliseconds, so 1500
					// becomes 1500000.
					backupItem.setBytes(Long.parseLong(e_row.attributeValue("modificationTime")) * 1000L);
				}

				// advancedData is optional. Each value inside it is copied only when present:
				// archiveFileId to clientId, offset to revision, the stub guid to label,
				// parentGUID to note, and commcellNumber to sortOrder.
				Element advancedData = (Element) ((Element) row).selectSingleNode("advancedData");
				if(advancedData!=null){
					if(advancedData.attributeValue("archiveFileId") != null){
						backupItem.setClientId(Integer.parseInt(advancedData.attributeValue("archiveFileId")));;	
					}

					if(advancedData.attributeValue("offset")!=null){
						backupItem.setRevision(Long.parseLong((advancedData.attributeValue("offset"))));
					}
					
					Element dmdata = (Element) advancedData.selectSingleNode("browseMetaData/dmStubData");
					if(dmdata!=null && dmdata.attributeValue("guid") != null){
						backupItem.setLabel(dmdata.attributeValue("guid"));	
					}
					
					Element edgeClientData = (Element) advancedData.selectSingleNode("browseMetaData/edgeClientData");
					if(edgeClientData!=null && edgeClientData.attributeValue("parentGUID") != null){
						backupItem.setNote(edgeClientData.attributeValue("parentGUID"));	
					}
					
					Element config = (Element) advancedData.selectSingleNode("advConfig/browseAdvancedConfigResp");
					if(config!=null && config.attributeValue("commcellNumber") != null){
						backupItem.setSortOrder(Integer.parseInt((config.attributeValue("commcellNumber"))));
					}
				}
				items.add(backupItem);
				count++;
			}
		}
		log.info(" Iterate End : " + System.currentTimeMillis());
		return items;
	}

	/**
	 * Groups the reply's facetResult elements by name into a LinkedHashMap, which keeps the facets
	 * in response order. Each parameter node is converted by SearchParamParser together with the
	 * XML of the node before it, or null for the first node. A facet with only one parameter node
	 * keeps an empty list. Cancellation is checked for each facet.
	 */
	private Map<String, List<KeyValue>> parseFacets(Document dom, int parentId, int uniqueId, boolean findQuery, String pathCrumb, AsyncTask<String, Void, ResultSet> task) {
		Map<String, List<KeyValue>> flags = new LinkedHashMap<String, List<KeyValue>>();
		List<?> rows = dom.selectNodes("//databrowse_BrowseResponseWrapper/browseResponse/browseResult/facetResults/facetResult");
		String name = "";
		
		log.info("Facet Iterate Start : "+ System.currentTimeMillis());
		for (Node row : (List<Node>) rows) {
			if (task.isCancelled()) {
				break;
			} else {
				name = CVUtilMethods.getXmlText(row, "@name");
				// A name seen a second time reuses the list created the first time.
				List<KeyValue> tempList = flags.get(name);
				if(tempList == null){
					tempList = new ArrayList<KeyValue>();
					flags.put(name, tempList);
				}
				
				if (name.equalsIgnoreCase("EXT_NAME")) {					
					// The path starts with //, so it selects the named facet's parameters anywhere
					// in the document, not only under this row. EXT_NAME reads stringParameter
					// nodes, as the default branch does.
					List<?> rowsnodes = row.selectNodes("//facetResult[@name='" + name + "']/stringParameter");					
					// Facets with a single parameter are skipped, which leaves an empty list under
					// their name.
					if(rowsnodes.size()>1){
						Iterator<?> iter = rowsnodes.iterator();
						String previousNodeString = null;
						while(iter.hasNext()){
							Node node = (Node) iter.next();
							String nodeString = node.asXML();
							try {
								tempList.add(SearchParamParser.parseParameter(name, nodeString, previousNodeString));
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							// A parse failure drops that entry, but its node still becomes the
							// previous node for the next one.
							previousNodeString = nodeString;
						}
					}
				}
				else if(name.equalsIgnoreCase("MODIFIED_TIME_ROUND")){					
					// Modified-time facets are read from dateParameter nodes.
					List<?> rowsnodes = row.selectNodes("//facetResult[@name='" + name + "']/dateParameter");					
					if(rowsnodes.size()>1){
						Iterator<?> iter = rowsnodes.iterator();
						String previousNodeString = null;
						while(iter.hasNext()){
							Node node = (Node) iter.next();
							String nodeString = node.asXML();
							try {
								tempList.add(SearchParamParser.parseParameter(name, nodeString, previousNodeString));
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							previousNodeString = nodeString;
						}
					}
				}
				else if(name.equalsIgnoreCase("SIZEINKB")){					
					// Size facets are read from rangeParameter nodes.
					List<?> rowsnodes = row.selectNodes("//facetResult[@name='" + name + "']/rangeParameter");					
					if(rowsnodes.size()>1){
						Iterator<?> iter = rowsnodes.iterator();
						String previousNodeString = null;
						while(iter.hasNext()){
							Node node = (Node) iter.next();
							String nodeString = node.asXML();
							try {
								tempList.add(SearchParamParser.parseParameter(name, nodeString, previousNodeString));
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							previousNodeString = nodeString;
						}
					}
				}
				else{
					// Any other facet name is read as string parameters.
					List<?> rowsnodes = row.selectNodes("//facetResult[@name='" + name + "']/stringParameter");					
					if(rowsnodes.size()>1){
						Iterator<?> iter = rowsnodes.iterator();
						String previousNodeString = null;
						while(iter.hasNext()){
							Node node = (Node) iter.next();
							String nodeString = node.asXML();
							try {
								tempList.add(SearchParamParser.parseParameter(name, nodeString, previousNodeString));
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							previousNodeString = nodeString;
						}
					}					
				}				
			}
		}
		
		log.info("Facet Iterate End : "+ System.currentTimeMillis());
		return flags;
	}
	
	/**
	 * Posts an App_DeleteFilesReq that lists each item's owner as filePath and its name as
	 * fileGUID. Success means a reply whose errorCode is "0" or absent, and then the returned
	 * PathCrumb is left untouched. On any failure only its label is set, to the server's message
	 * or to the default text in errorMsg; the index is never set.
	 */
	public PathCrumb deleteFiles(BackupItem2 item, List<BackupItem> pathCrumbList) {
		String errorMsg = "Error Creating Folder";
		boolean error = true;
		String url = RequestBuilder.buildWebConsoleUrl(context, "/DeleteFile", false);
		PathCrumb pathCrumb = new PathCrumb();
		
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_DeleteFilesReq>");
		request.append("<entity clientId = \"" + item.getItemState() + "\" subclientId = \"" + item.getVersion() + "\"/>");
		
		for(BackupItem path : pathCrumbList){
			// file and directory are sent as 1 or 0 from the item's flags.
			request.append("<fileFolderInfo filePath=\"" + CVUtilMethods.transformString(path.getOwner()) + "\" fileGUID=\"" + CVUtilMethods.transformString(path.getName()) + "\" file=\"" + (path.isFile()? 1 : 0) + "\" directory=\"" + (path.isFolder()? 1 : 0) + "\"/>");
		}		
		
		request.append("</App_DeleteFilesReq>");
		
		try {
			HttpRequest deleteRequest = HttpRequest.post(url, request.toString());
			HttpResponse deleteResponse = ApiClient.send(context, deleteRequest);

			if (deleteResponse.getError()) {
				if(deleteResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String entityResponse = deleteResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				// A nonzero errorCode without an errorMessage leaves an empty label.
				if(root.attribute("errorCode") != null){
					if(root.attribute("errorCode").getText().equals("0")){
						error = false;
					}
					else{
						errorMsg = root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "";
					}
				}
				else{
					error = false;
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}		
		
		// Transport errors and exceptions never clear error, so they also end here with the
		// default label.
		if(error){
			pathCrumb.setLabel(errorMsg);
		}

		return pathCrumb;
	}
	
	/**
	 * Posts an App_RenameFilesReq to /MoveFile with the target folder in newParentGuid. The
	 * returned index is -1 for transport errors and exceptions, and the server's errorCode when
	 * the reply has one; otherwise it stays at the PathCrumb default. The label carries the
	 * matching message.
	 */
	public PathCrumb moveFiles(BackupItem2 item, String newParentGuid, List<BackupItem> pathCrumbList) {
		
		String url = RequestBuilder.buildWebConsoleUrl(context, "/MoveFile", false);
		PathCrumb pathCrumb = new PathCrumb();
		
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_RenameFilesReq newParentGuid =\"" + newParentGuid + "\">");
		request.append("<entity clientId = \"" + item.getItemState() + "\" subclientId = \"" + item.getVersion() + "\"/>");
		for(BackupItem path : pathCrumbList){
			request.append("<fileFolderInfo filePath=\"" + CVUtilMethods.transformString(path.getOwner()) + "\" fileGUID=\"" + CVUtilMethods.transformString(path.getName()) + "\" file=\"" + (path.isFile()? 1 : 0) + "\" directory=\"" + (path.isFolder()? 1 : 0) + "\"/>");
		}		
		
		request.append("</App_RenameFilesReq>");
		
		try {
			HttpRequest moveRequest = HttpRequest.post(url, request.toString());
			HttpResponse moveResponse = ApiClient.send(context, moveRequest);

			if (moveResponse.getError()) {
				pathCrumb.setIndex(-1);
				pathCrumb.setLabel("Error Moving Items");
				if(moveResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String entityResponse = moveResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					// A non-numeric errorCode throws NumberFormatException, which is caught below
					// as index -1 with its message.
					pathCrumb.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					pathCrumb.setLabel(root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "");
				}				
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			pathCrumb.setIndex(-1);
			pathCrumb.setLabel(e.getMessage());
		} catch (Exception e) {
			pathCrumb.setIndex(-1);
			pathCrumb.setLabel(e.getMessage());
		}		

		return pathCrumb;
	}
	
	/**
	 * Renames one item: newFilePath carries currentPathCrumbGuid, filePath carries
	 * previousParentGuid, and fileGUID carries the item's name. Result codes follow moveFiles: -1
	 * for transport errors or exceptions, otherwise the server's errorCode and message when
	 * present.
	 */
	public PathCrumb renameFile(BackupItem2 item, String currentPathCrumbGuid, String previousParentGuid, BackupItem pathCrumb) {
		
		String url = RequestBuilder.buildWebConsoleUrl(context, "/RenameFile", false);
		PathCrumb result = new PathCrumb();
		
		int isFile = (pathCrumb.isFile())? 1 : 0;
		int isFolder = (pathCrumb.isFolder())? 1 : 0;
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_RenameFilesReq newFilePath =\"" + CVUtilMethods.transformString(currentPathCrumbGuid) + "\">");
		request.append("<entity clientId = \"" + item.getItemState() + "\" subclientId = \"" + item.getVersion() + "\"/>");
		request.append("<fileFolderInfo filePath=\"" + CVUtilMethods.transformString(previousParentGuid) + "\" fileGUID=\"" + CVUtilMethods.transformString(pathCrumb.getName()) + "\" file=\"" + isFile + "\" directory=\"" + isFolder + "\"/>");
		
		request.append("</App_RenameFilesReq>");
		
		try {
			HttpRequest renameRequest = HttpRequest.post(url, request.toString());
			HttpResponse renameResponse = ApiClient.send(context, renameRequest);

			if (renameResponse.getError()) {
				result.setIndex(-1);
				result.setLabel("Error renaming");
				if(renameResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String entityResponse = renameResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					result.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					result.setLabel(root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "");
				}				
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		} catch (Exception e) {
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		}		

		return result;
	}
	
	/**
	 * Creates a folder at currentPathCrumbGuid for the client named by item. With destinationSet,
	 * a syncFolder element adds the id and name from item.getDetail(). That runs before the try
	 * block, so a null detail throws to the caller. Result codes follow moveFiles.
	 */
	public PathCrumb createFolder(BackupItem2 item, String currentPathCrumbGuid, boolean destinationSet) {
		
		String url = RequestBuilder.buildWebConsoleUrl(context, "/CreateFolder", false);
		PathCrumb result = new PathCrumb();
		
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_CreateFolderRequest path=\"" + CVUtilMethods.transformString(currentPathCrumbGuid) + "\">");
		request.append("<clientEntity clientId = \"" + item.getItemState() + "\" clientName = \"" + CVUtilMethods.transformString(item.getName()) + "\"/>");
		if ( destinationSet ) {
			request.append("<syncFolder syncWebFolderId=\"" + item.getDetail().getCount() + "\" syncWebFolderName=\"" + CVUtilMethods.transformString(item.getDetail().getLabel()) + "\"/>");
		}		
		request.append("</App_CreateFolderRequest>");
		
		log.debug("New folder path is - " + currentPathCrumbGuid);
		log.debug("Create folder request is - " + request.toString());
		
		try {
			HttpRequest createRequest = HttpRequest.post(url, request.toString());
			HttpResponse createResponse = ApiClient.send(context, createRequest);

			if (createResponse.getError()) {
				result.setIndex(-1);
				result.setLabel("Error Creating Folder");
				if(createResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String entityResponse = createResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					result.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					result.setLabel(root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "");
				}				
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		} catch (Exception e) {
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		}		

		return result;
	}
	
	/**
	 * Posts an App_TrashOperationReq to the recover, delete or empty endpoint chosen by action;
	 * any other action leaves the URL empty. For EMPTY the item list is not read, so it may be
	 * empty. HTTP status 413 is reported as index 413 instead of -1.
	 */
	public PathCrumb trashOperation(ActionType action, BackupItem2 parentItem, List<BackupItem> pathCrumbList) {
		PathCrumb pathCrumb = new PathCrumb();
		String url ="";
		if(action == ActionType.RESTORE){
			url = RequestBuilder.buildWebConsoleUrl(context, "/drive/trash/operation/recover", false);
		}
		else if(action == ActionType.DELETE){
			url = RequestBuilder.buildWebConsoleUrl(context, "/drive/trash/operation/delete", false);
		}
		else if(action == ActionType.EMPTY){
			url = RequestBuilder.buildWebConsoleUrl(context, "/drive/trash/operation/empty", false);
		}
		
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_TrashOperationReq>");
		request.append("<entity clientId = \"" + parentItem.getItemState() + "\" subclientId = \"" + parentItem.getVersion() + "\"/>");
		
		if(action != ActionType.EMPTY){
			for(BackupItem path : pathCrumbList){
				// Reads the path, name and folder fields directly, where the other requests use
				// getOwner, getName and isFolder.
				request.append("<fileFolderInfo filePath=\"" + CVUtilMethods.transformString(path.path) + "\" fileGUID=\"" + CVUtilMethods.transformString(path.name) + "\" file=\"" + (path.isFile()? 1 : 0) + "\" directory=\"" + (path.folder? 1 : 0) + "\"></fileFolderInfo>");
			}
		}						
		
		request.append("</App_TrashOperationReq>");

		try {
			HttpRequest httpRequest = HttpRequest.post(url, request.toString());
			HttpResponse httpResponse = ApiClient.send(context, httpRequest);

			if (httpResponse.getError()) {
				// Checked by HTTP status before the generic branch, so a 413 gets its own index
				// and no toast.
				if(httpResponse.getStatusCode() == 413)
				{
					pathCrumb.setIndex(413);
					pathCrumb.setLabel("Error Performing operation.");
				}
				else{
					pathCrumb.setIndex(-1);
					pathCrumb.setLabel("Error Performing operation.");
					if(httpResponse.getErrorCode() == 9999){
						CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
					}
				}
			} else {
				String entityResponse = httpResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					  pathCrumb.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					  pathCrumb.setLabel(root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "");
				}				
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			pathCrumb.setIndex(-1);
			pathCrumb.setLabel(e.getMessage());
		} catch (Exception e) {
			pathCrumb.setIndex(-1);
			pathCrumb.setLabel(e.getMessage());
		}		
	
		return pathCrumb;
	}
	
	
	/**
	 * GETs the root browse path of a sync folder in a cloud and returns the raw body. A non-empty
	 * body is also stored through AppPrefs.saveRootGuid under the two ids. Errors and exceptions
	 * return an empty string.
	 */
	public String getRootBrowsePath(int syncFolderId, int cloudId) {

		String result = "";

		String url = "/drive/syncfolder/" + syncFolderId + "/cloud/" + cloudId;
		String servletUrl = RequestBuilder.buildWebConsoleUrl(context, url, false);
		try {

			HttpRequest request = HttpRequest.get(servletUrl);
			HttpResponse response = ApiClient.send(context, request);

			if (!response.getError()) {

				result = response.getBody();
				log.debug("Response of getRootBrowsePath - " + result);

				if (result != null && !TextUtils.isEmpty(result)) {
					AppPrefs.saveRootGuid(context, result, syncFolderId,cloudId);
				}

			}

		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Fetches the path for an item guid over a direct HttpURLConnection, building the base URL
	 * from currentViewOption instead of RequestBuilder. Returns the body decoded as UTF-8, or an
	 * empty string on any failure.
	 */
	public String getPathFromGuid(Context context, String guid, int shareId, int cloudId,
			boolean useAdmin, ViewOptions currentViewOption) {
		
		StringBuffer url = null;		
		url = new StringBuffer("/drive/item/");		
		url.append(guid);
		// Example: guid abc, shareId 7, cloudId 3 and useAdmin true give
		// /drive/item/abc/share/7/cloudId/3?recursive=true. A shareId of 0 drops the share part,
		// and useAdmin false drops the query.
		if ( shareId > 0 ) {
			url.append("/share/").append(shareId);
		}
		url.append("/cloudId/").append(cloudId);
		if (useAdmin) {
			url.append("?recursive=").append(useAdmin);
		}
		
		URL reqUrl = null;
		HttpURLConnection connection = null;
		String response = null;

		try {
			String baseUrl = "http";
			// isVisible chooses https over http, and getCategory supplies the host part after the
			// scheme.
			if (currentViewOption.isVisible()) {
				baseUrl += "s";
			}
			baseUrl += "://";
			baseUrl += currentViewOption.getCategory();

			reqUrl = new URL(baseUrl + "/webconsole/RestServlet" + url.toString());
			connection = (HttpURLConnection) reqUrl.openConnection();
			// The same getUrl value goes into both the Cookie2 and the Authtoken header.
			connection.setRequestProperty("Cookie2",
					currentViewOption.getUrl());
			connection.setRequestProperty("Authtoken",
					currentViewOption.getUrl());
			connection.setDoInput(true);
			connection.connect();

			InputStream is = connection.getInputStream();

			try {
				ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
				int ch;
				// Reads one byte at a time into a buffer and decodes the whole buffer as UTF-8 at
				// the end, so multi-byte characters stay intact.
				while ((ch = is.read()) != -1) {
					responseBuffer.write(ch);
				}

				response = responseBuffer.toString("UTF-8");
			} finally {
				// Closes the stream even if reading fails. The disconnect below runs in every
				// case.
				is.close();
			}
			log.debug("Response of getPathFromGuid - " + response);
		} catch (IOException e) {			
		} catch (Exception e) {
			
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
				
		return response != null ? response : "";
	}
	
	/**
	 * Creates folder dirName under parentGuid inside share shareId by POSTing an
	 * App_FileResourceInfo to a path filled in by TemplateBuilder. A 409 error code is returned as
	 * index 3020. Other transport errors are returned as -1, with a toast for 9999. Otherwise the
	 * result holds the server's errorCode and message when present.
	 */
	public PathCrumb createShareFolder(int shareId, String parentGuid, String dirName) {

		PathCrumb result = new PathCrumb();
		String path = TemplateBuilder.of("/drive/share/{shareId}/file/{parentGUID}")
				   .put("shareId", Integer.valueOf(shareId))
				   .put("parentGUID", parentGuid)
				   .build();
		
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_FileResourceInfo name =\"" + CVUtilMethods.transformString(dirName) + "\">");		
		body.append("</App_FileResourceInfo>");
		String url = RequestBuilder.buildWebConsoleUrl(context, path, false);				
		
		log.debug("Create folder inside a share url is - " + url);
		log.debug("Create folder request is - " + body.toString());
		
		try {
			HttpRequest createRequest = HttpRequest.post(url, body.toString());
			HttpResponse createResponse = ApiClient.send(context, createRequest);

			if (createResponse.getError()) {			
				
				// A 409 gets index 3020 and no toast. Every other transport error gets -1.
				if(createResponse.getErrorCode() == 409){
					result.setIndex(3020);					
					result.setLabel("Error Creating Folder");
				}
				else{
					result.setIndex(-1);
					result.setLabel("Error Creating Folder");
					if(createResponse.getErrorCode() == 9999){
						CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
					}
				}
			} else {
				String entityResponse = createResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					result.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					result.setLabel(root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "");
				}				
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		} catch (Exception e) {
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		}		

		return result;
	}
	
	/**
	 * Renames a file inside a share with a PUT of an App_FileResourceInfo that carries the new
	 * name; fileGuid fills the path. Result codes match createShareFolder, including 3020 for 409.
	 */
	public PathCrumb renameShareFile(int shareId, String fileGuid, String dirName) {

		PathCrumb result = new PathCrumb();
		String path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileId}/action/rename")
				   .put("shareId", Integer.valueOf(shareId))
				   .put("fileId", fileGuid)
				   .build();
		String url = RequestBuilder.buildWebConsoleUrl(context, path, false);
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_FileResourceInfo name =\"" + CVUtilMethods.transformString(dirName) + "\">");		
		body.append("</App_FileResourceInfo>");
		
		log.debug("Rename URL inside share folder is - " + url);				
		
		try {
			HttpRequest createRequest = HttpRequest.put(url, body.toString());
			HttpResponse createResponse = ApiClient.send(context, createRequest);

			if (createResponse.getError()) {	
				if(createResponse.getErrorCode() == 409){
					result.setIndex(3020);					
					result.setLabel("Error renaming");
				}
				else{
					result.setIndex(-1);
					result.setLabel("Error renaming");
					if(createResponse.getErrorCode() == 9999){
						CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
					}
				}
			} else {
				String entityResponse = createResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					result.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					result.setLabel(root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "");
				}				
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		} catch (Exception e) {
			result.setIndex(-1);
			result.setLabel(e.getMessage());
		}		

		return result;		
	}
	
	/**
	 * Deletes items inside a share. The request names the share by syncFolderId and lists each
	 * item as deleteFiles does. Success leaves the PathCrumb untouched; failures set the label to
	 * the server's message or to the default text.
	 */
	public PathCrumb deleteShareFiles(BackupItem2 item, List<BackupItem> pathCrumbList, int syncFolderId) {
		String errorMsg = "Error deleting item.";
		boolean error = true;
		String url = RequestBuilder.buildWebConsoleUrl(context, "/drive/share/operation/delete", false);
		PathCrumb pathCrumb = new PathCrumb();
		
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><App_DeleteFilesOnShareReq>");
		request.append("<syncFolder syncWebFolderId=\"" + syncFolderId + "\"/>");
		
		for(BackupItem path : pathCrumbList){
			request.append("<fileFolderInfo filePath=\"" + CVUtilMethods.transformString(path.getOwner()) + "\" fileGUID=\"" + CVUtilMethods.transformString(path.getName()) + "\" file=\"" + (path.isFile()? 1 : 0) + "\" directory=\"" + (path.isFolder()? 1 : 0) + "\"/>");
		}		
		
		request.append("</App_DeleteFilesOnShareReq>");
		
		try {
			HttpRequest deleteRequest = HttpRequest.post(url, request.toString());
			HttpResponse deleteResponse = ApiClient.send(context, deleteRequest);

			// Transport errors here also set index -1, which deleteFiles does not do.
			if (deleteResponse.getError()) {
				pathCrumb.setIndex(-1);
				pathCrumb.setLabel("Error deleting item.");
				if(deleteResponse.getErrorCode() == 9999){
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String entityResponse = deleteResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if(root.attribute("errorCode") != null){
					if(root.attribute("errorCode").getText().equals("0")){
						error = false;
					}
					else{
						errorMsg = root.attribute("errorMessage") != null? root.attribute("errorMessage").getText() : "";
					}
				}
				else{
					error = false;
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}		
		
		if(error){
			pathCrumb.setLabel(errorMsg);
		}

		return pathCrumb;
	}
	
	/**
	 * Moves items inside a share to newParentGuid and names the share by syncFolderId. The item
	 * list and the result codes follow moveFiles.
	 */
	public PathCrumb moveShareFiles(BackupItem2 item, String newParentGuid,
			List<BackupItem> pathCrumbList, int syncFolderId) {

		String url = RequestBuilder.buildWebConsoleUrl(context, "/drive/share/operation/move", false);
		PathCrumb pathCrumb = new PathCrumb();

		StringBuffer request = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><App_MoveFilesOnShareReq newParentGuid =\""
						+ newParentGuid + "\">");
		request.append("<syncFolder syncWebFolderId=\"" + syncFolderId + "\"/>");
		for (BackupItem path : pathCrumbList) {
			request.append("<fileFolderInfo filePath=\""
					+ CVUtilMethods.transformString(path.getOwner()) + "\" fileGUID=\""
					+ CVUtilMethods.transformString(path.getName()) + "\" file=\""
					+ (path.isFile() ? 1 : 0) + "\" directory=\""
					+ (path.isFolder() ? 1 : 0) + "\"/>");
		}

		request.append("</App_MoveFilesOnShareReq>");

		try {
			HttpRequest moveRequest = HttpRequest.post(url, request.toString());
			HttpResponse moveResponse = ApiClient.send(context, moveRequest);

			if (moveResponse.getError()) {
				pathCrumb.setIndex(-1);
				pathCrumb.setLabel("Error Moving Items");
				if (moveResponse.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String entityResponse = moveResponse.getBody();
				SAXReader reader = new SAXReader();
				Document dom = (Document) reader.read(new StringReader(entityResponse));

				Element root = dom.getRootElement();
				if (root.attribute("errorCode") != null) {
					pathCrumb.setIndex(Integer.parseInt(root.attribute("errorCode").getText()));
					pathCrumb.setLabel(root.attribute("errorMessage") != null ? root.attribute("errorMessage").getText() : "");
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			pathCrumb.setIndex(-1);
			pathCrumb.setLabel(e.getMessage());
		} catch (Exception e) {
			pathCrumb.setIndex(-1);
			pathCrumb.setLabel(e.getMessage());
		}

		return pathCrumb;
	}
	
	/**
	 * GETs the drive quota. When the reply has no error element, or its errorCode is 0, it saves
	 * spaceConsumed and quotaLimit in a per-user SharedPreferences file. Nothing is returned:
	 * failures are logged, or shown as a toast for 9999.
	 */
	public void fetchDriveQuota() {

		String servletUrl = RequestBuilder.buildWebConsoleUrl(context,"/drive/quota", false);
		final int SUCCESS = 0;
		int retcode = -1;
		try {

			HttpRequest request = HttpRequest.get(servletUrl);
			HttpResponse response = ApiClient.send(context, request);

			if (response.getError()) {
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context, context
							.getString(R.string.no_network_connection_toast));
				}
			} else {

				String respXML = response.getBody();
				SAXReader reader = new SAXReader();
				Document dom = reader.read(new StringReader(respXML));
				Log.d(TAG, "Response for edge drive quota is - " + respXML);
				
				Node errorNode = dom.selectSingleNode("//Api_EdgeDriveQuota/error");
				// A reply with no error element counts as success.
				retcode = errorNode != null ? CVUtilMethods.getXmlInt(errorNode, "@errorCode") : 0;
				
				if ( retcode == SUCCESS ) {
					Element root = dom.getRootElement();
					// subclientId must be present and numeric even though its value is dropped;
					// otherwise the exception skips the save.
					Integer.parseInt(root.attribute("subclientId").getText());
					long usedQuota = Long.parseLong(root.attribute("spaceConsumed").getText());
					long totalQuota = Long.parseLong(root.attribute("quotaLimit").getText());
					Log.d(TAG, "QuotoInfo returned is - Space Consumed is - " + usedQuota + " and total available space is - " + totalQuota);
					// Now put all this information in sharedprefs
					ViewOptions currentUser = CurrentUserCache.getCurrentUser();
					// The file name joins edge_preferences with the current user's label and
					// category, so values are kept per label and category. Mode 0 is MODE_PRIVATE.
					SharedPreferences settings = context
							.getSharedPreferences("edge_preferences" + currentUser.getLabel() + currentUser.getCategory(), 0);
					SharedPreferences.Editor editor = settings.edit();
					
					editor.putLong("edge_drive_space_consumed", usedQuota);
					editor.putLong("total_quota_allocated", totalQuota);
					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}

		} catch (Exception ex) {
			log.error("Exception while fetching edge drive quota information - " + ex.getMessage());
		}
		
	}

}
