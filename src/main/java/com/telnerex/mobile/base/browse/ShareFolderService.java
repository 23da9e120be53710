/*
 * Manages shared folders through the web console and keeps a local copy of each share through
 * ShareDatabaseHelper. Each operation builds an XML or raw request body by joining strings, sends
 * it through ApiClient, and reads the XML reply with a dom4j SAXReader whose entity resolver
 * supplies empty input for external entities. Results reach callers as a PathCrumb whose index
 * holds the server error code (0 on success, -1 when none was read) and whose label holds the
 * message. A successful write then inserts, updates or deletes the matching ShareRequest row.
 * Listing turns each reply element into a SharedItem and, when asked, replaces the cached rows for
 * the viewing user; public links are either shortened from a locally built browse URL or taken
 * from the reply, depending on the cs_version stored in the LOGIN preferences.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.SelectionItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ChangeAction;
import com.telnerex.mobile.base.sharing.Comment;
import com.telnerex.mobile.base.sharing.Identity;
import com.telnerex.mobile.base.sharing.Recipient;
import com.telnerex.mobile.base.sharing.Recipient.RecipientType;
import com.telnerex.mobile.base.sharing.ShareBinding;
import com.telnerex.mobile.base.sharing.ShareChange;
import com.telnerex.mobile.base.sharing.Permissions.AccessLevel;
import com.telnerex.mobile.base.sharing.Permissions.LinkAccess;
import com.telnerex.mobile.base.sharing.ShareEntry;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.sharing.ShareSettings;
import com.telnerex.mobile.base.sharing.ShareTarget;
import com.telnerex.mobile.base.sharing.SharedItem;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.base.util.UrlUtils;
import com.telnerex.mobile.edge.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Each instance is tied to the Context and viewing user given at construction. Every public method
 * blocks on its ApiClient.send call and returns only after the reply has been handled and any
 * local database write has finished.
 */
public class ShareFolderService {

	/**
	 * The slf4j logger records request and reply bodies at debug level and parse errors at error
	 * level. The android Log call with TAG is used once, when a share folder is created.
	 */
	Logger log = LoggerFactory.getLogger(ShareFolderService.class);
	/**
	 * Used for endpoint URLs, HTTP sends, toasts, string resources and the ShareDatabaseHelper
	 * that each operation creates.
	 */
	private Context context;
	/**
	 * The viewing user. Its count and label become the id and title of rows built by
	 * cacheShareFolders and refreshShareFolder, and its count decides public-link ownership in
	 * cacheShareFolders. It is also passed to updateShareModel, deleteShareModel and
	 * replaceShareModels.
	 */
	private ViewOptions user;
	private static final String TAG = ShareFolderService.class.getSimpleName();
	/**
	 * The LOGIN preferences, which listShareFolders reads for cs_version (default 15) to pick the
	 * propertyLevel of a full listing.
	 */
	private SharedPreferences loginPreferences;

	// external entities in server responses are never loaded
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		// Every external entity reference resolves to an empty reader, so it adds no content to
		// the parsed document and no outside resource is opened. Each SAXReader in this class
		// installs this resolver before calling read.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Preferences are opened on the application context, while the given context itself is kept
	 * for all later calls.
	 */
	public ShareFolderService(Context context, ViewOptions user) {
		this.context = context;
		this.user = user;
		loginPreferences = this.context.getApplicationContext().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
	}

	/**
	 * used to create or update a share folder
	 */
	public PathCrumb createOrUpdateShareFolder(SharedItem item, boolean isCreate) {

		// ================ sending request to the server
		// ===================================
		boolean success = false;
		// Filled from the reply's errorMessage or from an exception message, and returned as the
		// PathCrumb label.
		String failureReason = "";
		PathCrumb pathCrumb = new PathCrumb();
		// Stays -1 when no reply was parsed, when the HTTP call failed, or when an update reply
		// has no errorCode attribute. The returned index is always this value.
		int errorCode = -1;

		// ADD for a new share and OVERWRITE for an update; the value is sent as
		// sharedToOperationType on the shareInfo element.
		int opType = isCreate ? ChangeAction.ADD.getValue() : ChangeAction.OVERWRITE.getValue();

		try {
			// Only the first ShareTarget is read. An item with no paths throws
			// IndexOutOfBoundsException here, and the catch turns it into a -1 result labelled
			// with the exception message.
			String displayPath = item.getSettings().getPaths().get(0).getPath();
			// checking whether the item is directory or not
			int isDirectory = item.getSettings().getPaths().get(0).isDirectory() ? 1 : 0;
			// The share name is passed as buildBrowseUrl's path and the first target's path as its
			// displayPath. Updates pass the existing folder id; creates pass 0, which
			// buildBrowseUrl does not use for creates.
			String browseUrl = null;
			if (isCreate)
				browseUrl = buildBrowseUrl(item.getSettings().isEdgeClient(), true, item.getIdentity().getName(),
						item.getSettings().getPaths().get(0).isDirectory(),
						item.getSettings().getPaths().get(0).getPath(), 0);
			else
				browseUrl = buildBrowseUrl(item.getSettings().isEdgeClient(), false, item.getIdentity().getName(),
						item.getSettings().getPaths().get(0).isDirectory(),
						item.getSettings().getPaths().get(0).getPath(), item.getIdentity().getId());

			String emailMessage = item.getSettings().getComment().getEmailMessage();
			// The root element depends on the mode: App_CreateShareFolderReq for creates and
			// App_UpdateSharedFolderReq for updates. Each opening tag is closed by its matching
			// tag at the end of the body.
			StringBuffer postParams = new StringBuffer();
			if (isCreate) {
				postParams.append("<App_CreateShareFolderReq>");
			} else {
				postParams.append("<App_UpdateSharedFolderReq>");
			}

			postParams
					.append("<shareInfo status=\"" + item.getLinkAccess().getLevel() + "\" sharedToOperationType=\"" + opType + "\">");
			// Text values pass through CVUtilMethods.transformString before they go into
			// attributes, while ids, levels and times are written as they are.
			postParams.append("<shareFolder syncWebFolderName = \""
					+ CVUtilMethods.transformString(item.getIdentity().getName()));

			// when modifying, the share is identified by its folder id.
			if (!isCreate) {
				postParams.append("\" syncWebFolderId = \""	+ item.getIdentity().getId() + "\"/>");
			} else {
				postParams.append("\"/>");
			}

			// when the request is for creating a share folder, we must
			// include the details of the owner of the share
			if (isCreate) {
				// On create, the owner count is sent as userId, and the owner label fills both
				// userGUID and userName; only userName goes through transformString.
				postParams.append("<owner userId = \"" + item.getOwner().getCount() + "\" userGUID=\""
						+ item.getOwner().getLabel() + "\" userName=\""
						+ CVUtilMethods.transformString(item.getOwner().getLabel()) + "\"/>");
			}

			// edgeClient is written as 1 or 0. The same flag chose the MyDrive or fsBrowse form of
			// browseUrl above.
			postParams.append("<browseInfo cloudId = \"" + item.getSettings().getCloudId() + "\" " + "edgeClient=\""
					+ (item.getSettings().isEdgeClient() ? 1 : 0) + "\">");

			// while creating, path and isDirectory should be included.
			if (isCreate) {
				postParams.append(
						"<paths path=\"" + CVUtilMethods.transformString(displayPath) + "\" directory=\"" + isDirectory + "\"/>");
			}
			// dontSendEmail is always 0 in this request, and the item comment's email message is
			// sent with it.
			postParams.append("<emailInfo dontSendEmail=\"0\" emailMessage=\"" + CVUtilMethods.transformString(emailMessage) + "\" "
					+ "browseUrl=\"" + CVUtilMethods.transformString(browseUrl) + "\"/>");
			postParams.append("<expirationTime time=\"" + item.getSettings().getExpirationTime() + "\"/>");
			postParams.append("</browseInfo>");

			// The recipient list from buildSharedToXml follows browseInfo inside shareInfo for
			// both creates and updates; an empty entry list adds nothing.
			postParams.append(buildSharedToXml(item.getEntries()));

			// Client id, client name and subclient id are sent only for creates; an update sends
			// none of them and names the share by syncWebFolderId.
			if (isCreate) {
				postParams.append("<client clientId=\"" + item.getClient().getItemState() + "\" clientName=\""
						+ CVUtilMethods.transformString(item.getClient().getName()) + "\" subclientId=\""
						+ item.getClient().getVersion() + "\"/>");
			}

			postParams.append("</shareInfo>");

			if (isCreate) {
				postParams.append("</App_CreateShareFolderReq>");
			} else {
				postParams.append("</App_UpdateSharedFolderReq>");
			}
			// Creates post to /CreateShareFolder and updates post to /UpdateSharedFolder. Both
			// URLs are built by RequestBuilder.buildWebConsoleUrl with the same false flag.
			String requestUrl = isCreate ? RequestBuilder.buildWebConsoleUrl(context, "/CreateShareFolder", false)
					: RequestBuilder.buildWebConsoleUrl(context, "/UpdateSharedFolder", false);
			log.debug("Request to create or update share folder is - " + postParams.toString());
			HttpRequest request = HttpRequest.post(requestUrl, postParams.toString());
			HttpResponse response = ApiClient.send(context, request);

			// An error reply skips parsing and the database, so errorCode stays -1.
			if (!response.getError()) {

				String result = response.getBody();
				log.debug(" response from the server is  : " + result);
				SAXReader xmlReader = new SAXReader();
				xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				Document document = xmlReader.read(new StringReader(result));
				// The two replies report errors in different places. A create reply carries
				// errorCode and errorMessage on App_SharedFoldersResp/resp, while an update reply
				// carries them on its root element.
				if (isCreate) {
					Node respNode = document.selectSingleNode("//App_SharedFoldersResp/resp");
					errorCode = CVUtilMethods.getXmlInt(respNode, "@errorCode");
					failureReason = CVUtilMethods.getXmlText(respNode, "@errorMessage");
					// Only code 0 marks success. Any other code leaves the share unsaved and is
					// returned with its message.
					if (errorCode == 0) {
						success = true;
					}

				} else {
					// When the root has no errorCode attribute, success stays false, errorCode
					// stays -1 and the label stays empty.
					Element rootElement = document.getRootElement();
					if (rootElement.attribute("errorCode") != null) {
						if (rootElement.attribute("errorCode").getText().equals("0")) {
							errorCode = 0;
							success = true;
						} else {
							if (rootElement.attribute("errorMessage") != null) {
								failureReason = rootElement.attribute("errorMessage").getText();
							} else {
								failureReason = "";
							}
							// A non-numeric errorCode makes parseInt throw. The catch then
							// replaces the label with the exception message, and errorCode stays
							// -1.
							errorCode = Integer.parseInt(rootElement.attribute("errorCode").getText());
							success = false;
						}
					}
				}
				// Only a confirmed success writes to the local database, so a rejected request
				// leaves the local rows untouched.
				if (success) {

					// ================ saving the result to the db
					// ===================================

					ShareDatabaseHelper shareHelper = new ShareDatabaseHelper(this.context);

					// version and label hold the folder id and name. On create they come from the
					// reply's shareFolder element, because the id exists only after the server has
					// created the share; on update they come from the item's identity.
					ShareRequest savedRequest = new ShareRequest();
					if (isCreate) {
						Node shareFolderNode = document.selectSingleNode("//App_SharedFoldersResp/shareInfo/shareFolder");
						int shareId = CVUtilMethods.getXmlInt(shareFolderNode, "@syncWebFolderId");
						String shareFolderName = CVUtilMethods.getXmlText(shareFolderNode, "@syncWebFolderName");
						savedRequest.version = shareId;
						savedRequest.label = shareFolderName;
						Log.d(TAG, "Shared Folder created successfully !- " + CVUtilMethods
								.getXmlText(shareFolderNode, "@syncWebFolderId"));
					} else {
						savedRequest.version = item.getIdentity().getId();
						savedRequest.label = item.getIdentity().getName();
					}

					// Client fields are mapped as in cacheShareFolders: flags to state, item state
					// to rank, count to order, name to message, revision to limit and version to
					// offset.
					savedRequest.state = item.getClient().getFlags();
					savedRequest.rank = item.getClient().getItemState();
					savedRequest.order = item.getClient().getCount();
					savedRequest.message = item.getClient().getName();
					savedRequest.limit = item.getClient().getRevision();
					// priority encodes the first path's kind: 0 for a directory and 1 for a file.
					// buildShareBrowseUrl reads it back the same way.
					savedRequest.priority = item.getSettings().getPaths().get(0).isDirectory() ? 0 : 1;
					savedRequest.name = item.getSettings().getPaths().get(0).getPath();
					savedRequest.description = item.getSettings().getPaths().get(0).getDisplayPath();
					savedRequest.deadline = item.getLastModified();
					savedRequest.summary = item.getOwner().getLabel();
					savedRequest.kind = item.getOwner().getCount();
					savedRequest.offset = item.getClient().getVersion();
					// Here title and id take the owner's label and count, while cacheShareFolders
					// and refreshShareFolder take them from the viewing user. summary and kind
					// also hold the owner.
					savedRequest.title = item.getOwner().getLabel();
					savedRequest.id = item.getOwner().getCount();
					savedRequest.weight = item.getSettings().getCloudId();
					savedRequest.locked = item.getSettings().isEdgeClient();
					savedRequest.created = item.getSettings().getExpirationTime();
					savedRequest.archived = item.getSettings().isPasswordSet();
					savedRequest.access = item.getLinkAccess();
					// A share written by this method is stored with EDIT access whatever the item
					// itself holds.
					savedRequest.accessLevel = AccessLevel.EDIT;
					// For a PUBLIC item whose public link is null, blank or the text "null", a
					// browse URL is built from savedRequest and shortened by a second request.
					// That needs version, label, name, locked, priority and access to be set
					// already, which the lines above do. A PUBLIC item that already has a link
					// leaves note unassigned.
					if (item.getLinkAccess() == LinkAccess.PUBLIC) {
						String link = item.getPublicLink();
						if (link == null || link.trim().length() == 0
								|| link.equalsIgnoreCase("null")) {
							// shortenUrl returns "" when its request fails, so the row is still
							// saved, with an empty note.
							savedRequest.note = shortenUrl(buildShareBrowseUrl(savedRequest));
						}
					} else {
						savedRequest.note = "";
					}

					// constructing all the items which are involved in the
					// share
					List<SelectionItem> itemsInSharedList = new ArrayList<>();
					// Each recipient becomes a SelectionItem holding its permission, its type and
					// the Recipient object, which is the form stored as attachments.
					List<ShareEntry> sharedTo = item.getEntries();
					for (ShareEntry entry : sharedTo) {
						SelectionItem tempSelectionItem = new SelectionItem();
						tempSelectionItem.state = entry.getPermission();
						tempSelectionItem.kind = entry.getRecipient().getType();
						tempSelectionItem.entry = entry.getRecipient();
						itemsInSharedList.add(tempSelectionItem);
					}

					savedRequest.attachments = itemsInSharedList;

					// insertShareModel adds a new row, and updateShareModel also receives the
					// viewing user.
					if (isCreate) {
						shareHelper.insertShareModel(savedRequest);
					} else {
						shareHelper.updateShareModel(savedRequest, this.user);
					}

				}
			} else {
				// These values are overwritten at the end by errorCode (-1) and failureReason
				// (""), so the caller sees index -1 either way.
				pathCrumb.setIndex(-1);
				pathCrumb.setLabel("");
				// ApiClient error code 9999 shows the no-network toast; other error codes return
				// without any message to the user.
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));
				}
			}

		} catch (Exception e) {
			// Any exception, including one from parsing or from the database helper, ends the
			// method with its message as label. The errorCode reached before the throw is kept, so
			// a database failure after a successful reply returns index 0 with a message.
			failureReason = e.getLocalizedMessage();
			e.printStackTrace();
		}

		pathCrumb.setIndex(errorCode);
		pathCrumb.setLabel(failureReason);
		return pathCrumb;

	}

	/**
	 * builds the sharedTo xml for every recipient of the share
	 */
	private String buildSharedToXml(List<ShareEntry> sharedTo) {
		// Builds one sharedTo element per entry whose recipient type is USER, EXTERNAL_GROUP,
		// COMMCELL_GROUP or EMAIL. Entries of any other type add nothing, and an empty list yields
		// an empty string.
		StringBuffer xmlString = new StringBuffer();
		// COMMCELL_GROUP recipients are written with the same externalGroup element and attributes
		// as EXTERNAL_GROUP, differing only in userType. EMAIL recipients use the entry's own
		// email rather than the recipient name and have no child element.
		for (ShareEntry share : sharedTo) {
			// Each element carries the entry's permission level and the recipient type value as
			// userType. For example, a USER recipient with id 7 gives a sharedTo wrapping a user
			// element with userId="7" and the name after transformString.
			if (share.getRecipient().getType() == RecipientType.USER) {
				// share is for user
				xmlString.append("<sharedTo permission=\"" + share.getPermission().getLevel()
						+ "\" userType=\"" + RecipientType.USER.getValue()
						+ "\"><user userId=\"" + share.getRecipient().getId()
						+ "\" userName=\"" + CVUtilMethods.transformString(share.getRecipient().getName()) + "\"/></sharedTo>");

			} else if (share.getRecipient().getType() == RecipientType.EXTERNAL_GROUP) {
				// share is for external group
				xmlString.append("<sharedTo permission=\""
						+ share.getPermission().getLevel() + "\" userType=\""
						+ RecipientType.EXTERNAL_GROUP.getValue()
						+ "\"><externalGroup groupId=\"" + share.getRecipient().getId()
						+ "\" externalGroupName=\"" + CVUtilMethods.transformString(share.getRecipient().getName())
						+ "\"/></sharedTo>");

			} else if (share.getRecipient().getType() == RecipientType.COMMCELL_GROUP) {
				// share is for user group
				xmlString.append("<sharedTo permission=\""
						+ share.getPermission().getLevel() + "\" userType=\""
						+ RecipientType.COMMCELL_GROUP.getValue()
						+ "\"><externalGroup groupId=\"" + share.getRecipient().getId()
						+ "\" externalGroupName=\"" + CVUtilMethods.transformString(share.getRecipient().getName())
						+ "\"/></sharedTo>");

			} else if (share.getRecipient().getType() == RecipientType.EMAIL) {
				// share is for external recipient
				xmlString.append("<sharedTo permission=\""
						+ share.getPermission().getLevel() + "\" userType=\""
						+ RecipientType.EMAIL.getValue() + "\" email =\""
						+ CVUtilMethods.transformString(share.getEmail()) + "\"></sharedTo>");
			}
		}
		return xmlString.toString();
	}

	/**
	 * builds the browse url of the share
	 */
	private String buildBrowseUrl(boolean isCVCloud, boolean isCreate, String path,
								  boolean isDirectory, String displayPath, int id) {
		// Returns a relative /webconsole path: isCVCloud picks MyDrive.do over fsBrowse.do, and
		// isCreate decides whether shareFolderId is added. Example: cloud, create, path "Docs", a
		// directory, displayPath "/home/docs" gives
		// /webconsole/browse/MyDrive.do?displayName=Docs&isDirectoryShareBrowse=true&path=/home/docs.
		String url = "";
		if (isCVCloud) {
			// for cloud we need different browse url
			if (isCreate) {
				url = "/webconsole/browse/MyDrive.do?displayName=" + UrlUtils.encode(path)
						+ "&isDirectoryShareBrowse=" + isDirectory + "&path="
						+ displayPath;
			} else {
				url = "/webconsole/browse/MyDrive.do?displayName=" + UrlUtils.encode(path)
						+ "&isDirectoryShareBrowse=" + isDirectory
						+ "&shareFolderId=" + id;
			}

		} else {
			// for non cloud we need different browse url

			if (isCreate) {
				// The non-cloud create form carries only displayName and isDirectoryShareBrowse,
				// so neither displayPath nor id affects it.
				url = "/webconsole/browse/fsBrowse.do?displayName="
						+ UrlUtils.encode(path)
						+ "&isDirectoryShareBrowse=" + isDirectory;
			} else {
				url = "/webconsole/browse/fsBrowse.do?displayName=" + UrlUtils.encode(path)
						+ "&isDirectoryShareBrowse=" + isDirectory
						+ "&shareFolderId=" + id;
			}

		}
		return url;
	}

	/**
	 * builds the share browse url that gets shortened into the public link
	 */
	private String buildShareBrowseUrl(ShareRequest request) {
		// Builds the URL from a stored ShareRequest: locked is the edge-client flag, version the
		// folder id, label the name, name the path, priority 0 for directories and access the link
		// mode. Example: locked false, version 42, label "Team", priority 0, access PUBLIC gives
		// /webconsole/browse/fsBrowse.do?shareFolderId=42&displayName=Team&isDirectoryShareBrowse=true&iP=PUBLIC.
		StringBuffer sb = new StringBuffer();
		if (request.locked) {
			sb.append("/webconsole/browse/MyDrive.do");
		} else {
			sb.append("/webconsole/browse/fsBrowse.do");
		}

		sb.append("?shareFolderId=" + request.version + "&displayName="
				+ Uri.encode(request.label));

		// Only the MyDrive form carries the path, as in buildBrowseUrl, where only cloud creates
		// include it.
		if (request.locked) {
			sb.append("&path=" + request.name);
		}
		if (request.priority == 0) {
			sb.append("&isDirectoryShareBrowse=true");
		} else {
			sb.append("&isDirectoryShareBrowse=false");
		}

		// iP=PUBLIC is added only for PUBLIC access. A PUBLICUPLOAD request, which
		// cacheShareFolders can also pass in, gets no access parameter.
		if (request.access == LinkAccess.PUBLIC) {
			sb.append("&iP=PUBLIC");
		}

		return sb.toString();
	}

	/**
	 * requests a short url for the given url
	 */
	private String shortenUrl(String longUrl) {
		// Returns "" on an error reply or an exception, and callers store that value as the note.
		String shortUrl = "";
		String requestUrl = RequestBuilder.buildWebConsoleUrl(context, "/CommServ/ShortUrl", false);

		try {
			// The long URL is the whole body, sent as application/raw. The whole reply body is
			// taken as the short URL without parsing.
			HttpRequest request = HttpRequest.post(requestUrl, longUrl);
			request.setContentType("application/raw");
			HttpResponse response = ApiClient.send(context, request);
			if (!response.getError()) {
				shortUrl = response.getBody();

			} else {
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shortUrl;
	}

	/**
	 * fetches the share folders, or only the given one when cacheNode is set
	 */
	public List<SharedItem> listShareFolders(ShareRequest cacheNode,
											 boolean isClearLocalCache) {
		// Stays an empty list on an error reply or any exception, including a parse failure
		// rethrown by parseShareFolders. The method therefore returns a list, never null, and
		// never throws.
		List<SharedItem> shareList = new ArrayList<>();

		try {
			String requestUrl = RequestBuilder.buildWebConsoleUrl(context, "/GetSharedFolders", false);

			StringBuilder postParams = new StringBuilder();
			postParams.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// With a cacheNode, the request names one share by version and label at propertyLevel
			// 30. Without one, the level comes from cs_version: 10 when it is 10, otherwise 20,
			// including for the default 15.
			if (cacheNode != null) {
				// request only the given share folder
				postParams.append("<App_GetSharedFoldersReq propertyLevel=\"30\">");
				postParams.append("<shareInfo>");
				postParams.append("<shareFolder syncWebFolderId=\""
						+ cacheNode.version + "\" syncWebFolderName=\""
						+ CVUtilMethods.transformString(cacheNode.label) + "\"/>");
				postParams.append("</shareInfo>");

			} else {
				if (loginPreferences.getInt("cs_version", 15) == 10) {
					postParams.append("<App_GetSharedFoldersReq propertyLevel=\"10\">");
				} else {
					postParams.append("<App_GetSharedFoldersReq propertyLevel=\"20\">");
				}
			}

			// Both branches share this end tag; in the single-share branch, the shareInfo child
			// sits between the opening and closing tags.
			postParams.append("</App_GetSharedFoldersReq>");
			log.debug("Request to get share folder list - " + postParams.toString());
			HttpRequest request = HttpRequest.post(requestUrl, postParams.toString());
			HttpResponse response = ApiClient.send(context, request);

			if (!response.getError()) {
				String result = response.getBody();
				log.debug("Get share folder response from server  - " + result);
				// parseShareFolders may throw RuntimeException. It reaches the catch below, and
				// the list stays empty.
				shareList = parseShareFolders(result);
				log.debug("The number of share models from network is - " + shareList.size());

				// The cache is replaced only for a full listing with isClearLocalCache set. A
				// single-share fetch, like the one refreshShareFolder makes, never touches the
				// database.
				if (cacheNode == null) {
					Context mAppContext = context.getApplicationContext();
					SharedPreferences defaultPrefs = mAppContext.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
					// These are the same LOGIN preferences as the loginPreferences field. The
					// version read here decides in cacheShareFolders whether public links are
					// shortened or taken from the reply.
					int versionNumber = defaultPrefs.getInt("cs_version", 15);
					if (isClearLocalCache) {
						cacheShareFolders(shareList, versionNumber);
					}

				}
			} else {
				// The no-network toast appears only for a single-share request; a failed full
				// listing returns with no message to the user.
				if (response.getErrorCode() == 9999 && cacheNode != null) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return shareList;
	}

	/**
	 * parses the response of the GetSharedFolders API
	 */
	private List<SharedItem> parseShareFolders(String result) {
		// Each shares element yields one SharedItem with a single ShareTarget. If parsing throws,
		// the error is rethrown as a RuntimeException and no partial list is returned.
		// Client name, folder name and paths pass through decodeHexEscapes; the owner
		// name and email fields are kept as received.
		List<SharedItem> sharedItems = new ArrayList<>();
		try {

			SAXReader xmlReader = new SAXReader();
			xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document document = xmlReader.read(new StringReader(result));
			// Reads shares elements that sit directly under an App_GetSharedFoldersResp element
			// anywhere in the reply. A reply without that element yields an empty list.
			List<Node> shareItemList = document
					.selectNodes("//App_GetSharedFoldersResp/shares");
			for (Node shareItemNode : shareItemList) {
				SharedItem item = new SharedItem();
				// Flags such as canUserEdit and isVisible are true only when their attribute reads
				// as 1. Status and userPermission are mapped to enums through fromCode.
				item.setDescription(CVUtilMethods.getXmlText(shareItemNode, "@description"));
				item.setCanUserEdit(CVUtilMethods.getXmlInt(shareItemNode,
						"@canUserEdit") == 1);
				item.setLinkAccess(LinkAccess
						.fromCode(CVUtilMethods.getXmlInt(shareItemNode,
								"@status")));
				item.setAccessLevel(AccessLevel.fromCode(CVUtilMethods.getXmlInt(
						shareItemNode, "@userPermission")));
				item.setLastModified(CVUtilMethods.getXmlLong(shareItemNode,
						"lastModified/@timeValue"));
				item.setVisible(CVUtilMethods.getXmlInt(shareItemNode,
						"@isVisible") == 1);

				// client is in which the shared item resides
				BackupItem2 client = new BackupItem2();
				// Client attributes map as follows: clientId to itemState, subclientId to version,
				// applicationId to flags, instanceId to revision and backupsetId to count. The
				// write paths read the same getters back, for example itemState is sent as
				// clientId on create.
				client.setItemState(CVUtilMethods.getXmlInt(shareItemNode,
						"client/@clientId"));
				client.setVersion(CVUtilMethods.getXmlInt(shareItemNode,
						"client/@subclientId"));
				client.setFlags(CVUtilMethods.getXmlInt(shareItemNode,
						"client/@applicationId"));
				client.setRevision(CVUtilMethods.getXmlInt(shareItemNode,
						"client/@instanceId"));
				client.setCount(CVUtilMethods.getXmlInt(shareItemNode,
						"client/@backupsetId"));
				client.setName(CVUtilMethods.decodeHexEscapes(CVUtilMethods
						.getXmlText(shareItemNode, "client/@clientName")));
				item.setClient(client);

				// owner is the one who shares the shared item
				ViewOptions owner = new ViewOptions();
				// The owner's userId goes to count and userName to label. cacheShareFolders
				// compares this count with the viewing user's count to decide link ownership.
				owner.setCount(CVUtilMethods.getXmlInt(shareItemNode,
						"owner/@userId"));
				owner.setLabel(CVUtilMethods.getXmlText(shareItemNode,
						"owner/@userName"));
				item.setOwner(owner);

				// identity set
				Identity identity = new Identity();
				identity.setId(CVUtilMethods.getXmlInt(shareItemNode,
						"shareFolder/@syncWebFolderId"));
				identity.setName(CVUtilMethods.decodeHexEscapes(CVUtilMethods.getXmlText(shareItemNode, "shareFolder/@syncWebFolderName")));
				item.setIdentity(identity);

				// browse info of the share
				ShareSettings settings = new ShareSettings();
				Comment msg = new Comment();
				ShareTarget target = new ShareTarget();
				// Only the first paths element under browseInfo is read, so every resulting
				// ShareSettings holds exactly one ShareTarget. The get(0) calls in the other
				// methods depend on that.
				settings.setCloudId(CVUtilMethods.getXmlInt(shareItemNode,
						"browseInfo/@cloudId"));
				settings.setEdgeClient(CVUtilMethods.getXmlInt(shareItemNode,
						"browseInfo/@edgeClient") == 1);
				settings.setExpirationTime(CVUtilMethods.getXmlLong(shareItemNode,
						"browseInfo/expirationTime/@time"));
				settings.setPasswordSet(CVUtilMethods.getXmlInt(shareItemNode,
						"browseInfo/password/@isSet") == 1);
				target.setDirectory(CVUtilMethods.getXmlInt(shareItemNode,
						"browseInfo/paths/@directory") == 1);
				target.setPath(CVUtilMethods.decodeHexEscapes(CVUtilMethods.getXmlText(
						shareItemNode, "browseInfo/paths/@path")));
				target.setDisplayPath(CVUtilMethods.decodeHexEscapes(CVUtilMethods.getXmlText(
						shareItemNode, "browseInfo/paths/@displayPath")));
				List<ShareTarget> targets = new ArrayList<>();
				targets.add(target);
				settings.setPaths(targets);
				msg.setDontSendEmail(CVUtilMethods.getXmlInt(shareItemNode,
						"browseInfo/emailInfo/@dontSendEmail") == 1);
				msg.setEmailMessage(CVUtilMethods.getXmlText(shareItemNode,
						"browseInfo/emailInfo/@emailMessage"));
				// The emailInfo browseUrl is kept on the comment, and cacheShareFolders uses it as
				// the public link when cs_version is not 10.
				msg.setBrowseUrl(CVUtilMethods.getXmlText(shareItemNode,
						"browseInfo/emailInfo/@browseUrl"));
				settings.setComment(msg);
				item.setSettings(settings);

				// friends are all the recipients of the share
				List<Node> friendsNode = shareItemNode.selectNodes("sharedTo");
				item.setEntries(parseSharedToList(friendsNode));
				sharedItems.add(item);
			}

		} catch (DocumentException e) {
			log.error("Exception occurred while parsing the xml - "
					+ e.getMessage());
			throw new RuntimeException(e);
		} catch (Exception e) {
			log.error("Exception occurred while parsing the xml - "
					+ e.getMessage());
			throw new RuntimeException(e);
		}

		return sharedItems;

	}

	/**
	 * converts the sharedTo nodes to share entries
	 */
	private List<ShareEntry> parseSharedToList(List<Node> shareToNodeList) {
		// Each sharedTo node becomes a ShareEntry with the sharedBy user id, the permission and
		// one Recipient whose fields depend on userType. An empty node list gives an empty list.
		List<ShareEntry> shareList = new ArrayList<>();
		for (Node sharedToNode : shareToNodeList) {
			ShareEntry entry = new ShareEntry();

			ViewOptions sharedBy = new ViewOptions();
			sharedBy.setCount(CVUtilMethods.getXmlInt(sharedToNode,
					"sharedBy/@userId"));
			entry.setSharedBy(sharedBy);

			entry.setPermission(AccessLevel.fromCode(CVUtilMethods.getXmlInt(sharedToNode,
					"@permission")));

			int userType = CVUtilMethods.getXmlInt(sharedToNode, "@userType");

			// userType is mapped through RecipientType.fromValue, and the switch then reads the
			// child element that belongs to that type.
			RecipientType type = Recipient.RecipientType.fromValue(userType);

			Recipient receiver = new Recipient();
			receiver.setType(type);
			switch (type) {
				case NONE:
					// NONE and unmatched types get id -1, an empty name and no display name.
					receiver.setId(-1);
					receiver.setName("");
					break;
				case USER:
					receiver.setId(CVUtilMethods.getXmlInt(sharedToNode,
							"user/@userId"));
					String userName = CVUtilMethods.getXmlText(sharedToNode,
							"user/@userName");
					receiver.setName(userName);
					receiver.setDisplayName(userName);
					break;
				case EMAIL:
					// EMAIL recipients get no id. The address serves as name and display name and
					// is also stored on the entry, where buildSharedToXml reads it back if the
					// share is saved again.
					String email = CVUtilMethods.getXmlText(sharedToNode, "@email");
					receiver.setName(email);
					receiver.setDisplayName(email);
					entry.setEmail(email);
					break;
				case COMMCELL_GROUP:
					// Recipients of this type are read from a group element with userGroupId and
					// userGroupName.
					receiver.setId(CVUtilMethods.getXmlInt(sharedToNode,
							"group/@userGroupId"));
					String userGroupName = CVUtilMethods.getXmlText(sharedToNode,
							"group/@userGroupName");
					receiver.setName(userGroupName);
					receiver.setDisplayName(userGroupName);
					break;
				case EXTERNAL_GROUP:
					receiver.setId(CVUtilMethods.getXmlInt(sharedToNode,
							"externalGroup/@groupId"));
					String externalGroupName = CVUtilMethods.getXmlText(sharedToNode,
							"externalGroup/@externalGroupName");
					receiver.setName(externalGroupName);
					receiver.setDisplayName(externalGroupName);
					break;
				default:
					receiver.setId(-1);
					receiver.setName("");
					break;
			}
			entry.setRecipient(receiver);
			shareList.add(entry);
		}
		return shareList;
	}

	/**
	 * used to save all the received SharedItems to the DB
	 */
	private void cacheShareFolders(List<SharedItem> shares, int csVersion) {
		// id and title come from the current user rather than each share's owner, so every row is
		// tied to the viewer; the owner is kept in summary and kind. replaceShareModels runs once after
		// all rows are built, even when the list is empty.
		List<ShareRequest> requests = new ArrayList<>();
		// One helper serves the whole batch.
		ShareDatabaseHelper helper = new ShareDatabaseHelper(context);

		for (SharedItem share : shares) {
			ShareRequest request = new ShareRequest();

			// all selection items that are sent in a share
			List<SelectionItem> data = new ArrayList<>();

			request.id = user.getCount();
			request.title = user.getLabel();
			request.state = share.getClient().getFlags();
			request.order = share.getClient().getCount();
			request.rank = share.getClient().getItemState();
			request.message = share.getClient().getName();
			request.limit = share.getClient().getRevision();
			// Each listed share has exactly one path from parseShareFolders, so get(0) holds;
			// priority 0 marks a directory.
			request.priority = share.getSettings().getPaths().get(0).isDirectory() ? 0 : 1;
			request.deadline = share.getLastModified();
			// enabled comes from the isVisible flag, and this listing path is the only place in
			// this class that sets it.
			request.enabled = share.isVisible();
			request.summary = share.getOwner().getLabel();
			request.kind = share.getOwner().getCount();
			request.name = share.getSettings().getPaths().get(0).getPath();
			request.description = share.getSettings().getPaths().get(0).getDisplayPath();
			request.weight = share.getSettings().getCloudId();
			request.locked = share.getSettings().isEdgeClient();
			request.created = share.getSettings().getExpirationTime();
			request.archived = share.getSettings().isPasswordSet();
			request.offset = share.getClient().getVersion();
			request.version = share.getIdentity().getId();
			request.label = share.getIdentity().getName();
			request.access = share.getLinkAccess();
			// Unlike the create and update paths, accessLevel here is the user permission the
			// server reported for the share.
			request.accessLevel = share.getAccessLevel();

			// the public link is only kept for public shares owned by the user
			if (request.access == LinkAccess.PUBLIC
					|| request.access == LinkAccess.PUBLICUPLOAD) {
				// kind holds the owner's user id, so a share keeps a link only when that id equals
				// the viewing user's count. With cs_version 10 the link is built and shortened
				// here, one extra request per such share; otherwise the emailInfo browseUrl is
				// stored as received.
				if (request.kind == user.getCount()) {
					if (csVersion == 10) {
						request.note = shortenUrl(buildShareBrowseUrl(request));
					} else {
						request.note = share.getSettings().getComment().getBrowseUrl();
					}
				} else {
					request.note = "";
				}
			} else {
				request.note = "";
			}

			// Recipients become SelectionItems the same way as in createOrUpdateShareFolder.
			List<ShareEntry> sharedTo = share.getEntries();
			for (ShareEntry shareEntry : sharedTo) {
				SelectionItem tempSelectionItem = new SelectionItem();
				tempSelectionItem.state = shareEntry.getPermission();
				tempSelectionItem.kind = shareEntry.getRecipient().getType();
				tempSelectionItem.entry = shareEntry.getRecipient();
				data.add(tempSelectionItem);
			}

			request.attachments = data;
			requests.add(request);
		}

		helper.replaceShareModels(requests, this.user);

	}

	/**
	 * used to unshare a particular share
	 */
	public PathCrumb unshareFolder(ShareChange change) {
		// The returned crumb comes from the last delete that ran: the previous share's result when
		// previous is set, otherwise the current share's, otherwise a fresh PathCrumb. When
		// changed is true and both are set, both shares are deleted, each through
		// /DeleteSharedFolder because both calls pass UNSHARE.
		PathCrumb pathCrumb = new PathCrumb();
		ShareRequest should = change.previous;
		if (change.changed && change.current != null) {
			pathCrumb = deleteOrLeaveShareFolder(change.current, "UNSHARE");
		}

		if (should != null) {
			pathCrumb = deleteOrLeaveShareFolder(should, "UNSHARE");
		}

		return pathCrumb;

	}

	/**
	 * used to create or edit a public link
	 */
	public ShareBinding createPublicLink(SharedItem item, boolean isCreate) {
		// The binding carries the saved ShareRequest only on success. It always carries the
		// PathCrumb result that is set at the end.
		ShareBinding binding = new ShareBinding();

		// The error conventions match createOrUpdateShareFolder: -1 unless a reply was parsed, and
		// 0 on success.
		int errorCode = -1;
		boolean success = false;
		String failureReason = "";
		PathCrumb pathCrumb = new PathCrumb();

		// if isCreate == true then request is for creating a public link if
		// false the request is for
		// editing a public link
		int opType = isCreate ? ChangeAction.ADD.getValue() : ChangeAction.OVERWRITE.getValue();

		try {
			// The body matches createOrUpdateShareFolder's except that it carries a password
			// element and has neither emailInfo nor sharedTo recipients.
			String displayPath = item.getSettings().getPaths().get(0).getPath();
			// checking whether the item is directory or not
			int isDirectory = item.getSettings().getPaths().get(0).isDirectory() ? 1 : 0;
			// building the postParams
			StringBuffer postParams = new StringBuffer();
			if (isCreate)
				postParams.append("<App_CreateShareFolderReq>");
			else
				postParams.append("<App_UpdateSharedFolderReq>");

			postParams
					.append("<shareInfo status=\"" + item.getLinkAccess().getLevel() + "\" sharedToOperationType=\"" + opType + "\">");
			postParams.append("<shareFolder syncWebFolderName = \""
					+ CVUtilMethods.transformString(item.getIdentity().getName()));

			// when modifying, the share is identified by its folder id.
			if (!isCreate)
				postParams.append("\" syncWebFolderId = \"" + item.getIdentity().getId()
						+ "\"/>");
			else
				postParams.append("\"/>");

			// when the request is for creating a share folder, we must
			// include the details of the owner of the share
			if (isCreate) {
				postParams
						.append("<owner userId = \"" + item.getOwner().getCount() + "\" userGUID=\"" + item.getOwner()
								.getLabel() + "\" userName=\""	+ CVUtilMethods.transformString(item.getOwner().getLabel()) + "\"/>");
			}

			postParams.append("<browseInfo cloudId = \"" + item.getSettings().getCloudId() + "\" "
					+ "edgeClient=\"" + (item.getSettings().isEdgeClient() ? 1 : 0) + "\">");

			// while creating, path and isDirectory should be included.
			if (isCreate)
				postParams.append("<paths path=\""
						+ CVUtilMethods.transformString(displayPath) + "\" "
						+ "directory=\"" + isDirectory + "\"/>");

			postParams.append("<expirationTime time=\"" + item.getSettings().getExpirationTime()
					+ "\"/>");

			// encoding and appending the password
			if (item.getSettings().isPasswordSet()) {

				// With the password flag set, a non-empty password is Base64 encoded with
				// Base64.DEFAULT, whose output ends with a newline, hence the trim; for example
				// "abc" becomes YWJj. If the flag is set but the password is null or empty, no
				// password element is sent.
				String password = item.getSettings().getPassword();
				if (password != null && !CVUtilMethods.isEmptyText(password))
					postParams
							.append("<password password=\""
									+ Base64.encodeToString(password.getBytes(), Base64.DEFAULT).trim()
									+ "\" isSet=\"1\"/>");
			} else {
				// A cleared flag sends isSet="0" with no password value.
				postParams.append("<password isSet=\"0\"/>");
			}

			postParams.append("</browseInfo>");

			if (isCreate) {
				postParams.append("<client clientId=\"" + item.getClient().getItemState()
						+ "\" clientName=\"" + CVUtilMethods.transformString(item.getClient().getName())
						+ "\" subclientId=\"" + item.getClient().getVersion() + "\"/>");
			}

			postParams.append("</shareInfo>");
			if (isCreate) {
				postParams.append("</App_CreateShareFolderReq>");
			} else {
				postParams.append("</App_UpdateSharedFolderReq>");
			}

			// The endpoints are the same as in createOrUpdateShareFolder, chosen by isCreate.
			String requestUrl = isCreate ? RequestBuilder.buildWebConsoleUrl(context, "/CreateShareFolder", false)
					: RequestBuilder.buildWebConsoleUrl(context, "/UpdateSharedFolder", false);
			// the encoded password is masked in the log
			log.debug("Request to get public link V11 - "
					+ postParams.toString().replaceAll("password=\"[^\"]*\"", "password=\"***\""));
			HttpRequest request = HttpRequest.post(requestUrl, postParams.toString());
			HttpResponse response = ApiClient.send(context, request);

			if (!response.getError()) {

				// parsing the response and updating the local database with the
				// new updated shared data

				String result = response.getBody();
				log.debug("GetLink response from the server is  : " + result);
				SAXReader xmlReader = new SAXReader();
				xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				Document document = xmlReader.read(new StringReader(result));
				// Reply parsing and the success rules match createOrUpdateShareFolder: the resp
				// element for creates and the root element for updates.
				if (isCreate) {
					Node respNode = document.selectSingleNode("//App_SharedFoldersResp/resp");
					errorCode = CVUtilMethods.getXmlInt(respNode, "@errorCode");
					failureReason = CVUtilMethods.getXmlText(respNode, "@errorMessage");
					if (errorCode == 0) {
						success = true;
					}

				} else {
					Element rootElement = document.getRootElement();
					if (rootElement.attribute("errorCode") != null) {
						if (rootElement.attribute("errorCode").getText()
								.equals("0")) {
							errorCode = 0;
							success = true;
						} else {
							if (rootElement.attribute("errorMessage") != null) {
								failureReason = rootElement.attribute(
										"errorMessage").getText();
							} else {
								failureReason = "";
							}
							errorCode = Integer
									.parseInt(rootElement.attribute("errorCode")
											.getText());
							success = false;
						}
					}
				}
				if (success) {

					// ================ saving the result to the db
					// ===================================

					ShareDatabaseHelper shareHelper = new ShareDatabaseHelper(this.context);

					// On create, the new folder id and name come from the reply. The link is taken
					// from the first emailInfo browseUrl anywhere in the reply, because the
					// leading // makes the XPath search from the document root rather than from
					// shareFolderNode. On update, the item's existing public link is stored as it
					// is.
					ShareRequest savedRequest = new ShareRequest();
					if (isCreate) {
						Node shareFolderNode = document.selectSingleNode("//App_SharedFoldersResp/shareInfo/shareFolder");
						int shareId = CVUtilMethods.getXmlInt(shareFolderNode,
								"@syncWebFolderId");
						String shareFolderName = CVUtilMethods.getXmlText(shareFolderNode, "@syncWebFolderName");
						savedRequest.version = shareId;
						savedRequest.label = shareFolderName;
						savedRequest.note = CVUtilMethods.getXmlText(shareFolderNode.selectSingleNode("//browseInfo/emailInfo"),"@browseUrl");
					} else {
						savedRequest.version = item.getIdentity().getId();
						savedRequest.label = item.getIdentity().getName();
						savedRequest.note = item.getPublicLink();
					}

					savedRequest.state = item.getClient().getFlags();
					savedRequest.rank = item.getClient().getItemState();
					savedRequest.order = item.getClient().getCount();
					savedRequest.message = item.getClient().getName();
					savedRequest.limit = item.getClient().getRevision();
					savedRequest.priority = item.getSettings().getPaths().get(0).isDirectory() ? 0 : 1;
					savedRequest.name = item.getSettings().getPaths().get(0).getPath();
					savedRequest.description = item.getSettings().getPaths().get(0).getDisplayPath();
					savedRequest.deadline = item.getLastModified();
					savedRequest.summary = item.getOwner().getLabel();
					savedRequest.kind = item.getOwner().getCount();
					savedRequest.offset = item.getClient().getVersion();
					savedRequest.title = item.getOwner().getLabel();
					savedRequest.id = item.getOwner().getCount();
					savedRequest.weight = item.getSettings().getCloudId();
					savedRequest.locked = item.getSettings().isEdgeClient();
					savedRequest.created = item.getSettings().getExpirationTime();
					savedRequest.archived = item.getSettings().isPasswordSet();
					savedRequest.access = item.getLinkAccess();
					// As in createOrUpdateShareFolder, the stored access level is EDIT.
					savedRequest.accessLevel = AccessLevel.EDIT;
					if (isCreate) {
						shareHelper.insertShareModel(savedRequest);
					} else {
						shareHelper.updateShareModel(savedRequest, this.user);
					}

					// Only a successful reply attaches the saved request, so callers can treat a
					// request-less binding as a failure.
					binding.setRequest(savedRequest);

				}

			} else {
				// These values are overwritten at the end by errorCode (-1) and failureReason
				// ("").
				pathCrumb.setIndex(-1);
				pathCrumb.setLabel("");
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));
				}
			}
		} catch (Exception e) {
			// Keeps whatever errorCode was reached before the throw, as in
			// createOrUpdateShareFolder.
			failureReason = e.getLocalizedMessage();
			e.printStackTrace();
		}

		pathCrumb.setIndex(errorCode);
		pathCrumb.setLabel(failureReason);
		binding.setResult(pathCrumb);
		return binding;

	}

	/**
	 * used to get the long url of a short one
	 */
	public String fetchLongUrl(String shortUrl) {

		// The short code is appended as the final path segment; for example "ab12" gives
		// .../CommServ/LongUrl/ab12. The reply body is returned whole, and "" is returned on an
		// error reply or an exception.
		String longUrl = "";
		String requestUrl = RequestBuilder.buildWebConsoleUrl(context, "/CommServ/LongUrl", false) + "/"
				+ shortUrl;

		try {
			HttpRequest request = HttpRequest.get(requestUrl);
			HttpResponse response = ApiClient.send(context, request);
			if (!response.getError()) {
				longUrl = response.getBody();
				log.debug("The long url is - " + longUrl);
			} else {
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));
				}
			}
		} catch (Exception e) {
			log.error("Exception getting long url - " + e.getMessage());
		}

		return longUrl;

	}

	/**
	 * fetches the latest state of a share and returns it as a ShareRequest
	 */
	public ShareRequest refreshShareFolder(ShareRequest shareRequest) {
		// Returns a fresh, unfilled ShareRequest rather than null when the share cannot be
		// fetched.
		ShareRequest request = new ShareRequest();
		SharedItem item;
		List<SharedItem> items;
		// PUBLIC shares are read through the status endpoint and all other shares through a
		// single-share listing. The listing result is used only when exactly one share comes back.
		if (shareRequest.access == LinkAccess.PUBLIC) {
			item = fetchShareFolderStatus(shareRequest);
		} else {
			items = listShareFolders(shareRequest, false);
			if (items != null && items.size() == 1) {
				item = items.get(0);
			} else {
				item = null;
			}
		}

		if (item != null) {

			// id and title take the viewing user, as in cacheShareFolders.
			request.id = user.getCount();
			request.title = user.getLabel();
			// parseShareFolderStatus sets no client, owner or entries, so these are copied only
			// when present.
			if (item.getClient() != null) {
				request.state = item.getClient().getFlags();
				request.order = item.getClient().getCount();
				request.rank = item.getClient().getItemState();
				request.message = item.getClient().getName();
				request.limit = item.getClient().getRevision();
				request.offset = item.getClient().getVersion();
			}
			// Both sources set exactly one path, so get(0) holds.
			request.priority = item.getSettings().getPaths().get(0).isDirectory() ? 0 : 1;
			request.deadline = item.getLastModified();
			if (item.getOwner() != null) {
				request.summary = item.getOwner().getLabel();
				request.kind = item.getOwner().getCount();
			}
			request.name = item.getSettings().getPaths().get(0).getPath();
			request.description = item.getSettings().getPaths().get(0).getDisplayPath();
			request.weight = item.getSettings().getCloudId();
			request.locked = item.getSettings().isEdgeClient();
			request.created = item.getSettings().getExpirationTime();
			request.archived = item.getSettings().isPasswordSet();
			request.version = item.getIdentity().getId();
			request.label = item.getIdentity().getName();
			request.access = item.getLinkAccess();
			request.accessLevel = item.getAccessLevel();

			List<SelectionItem> itemsInSharedList = new ArrayList<>();
			if (item.getEntries() != null) {
				List<ShareEntry> sharedTo = item.getEntries();
				for (ShareEntry entry : sharedTo) {
					SelectionItem tempSelectionItem = new SelectionItem();
					tempSelectionItem.state = entry.getPermission();
					tempSelectionItem.kind = entry.getRecipient().getType();
					tempSelectionItem.entry = entry.getRecipient();
					itemsInSharedList.add(tempSelectionItem);
				}
			}
			// attachments is always set, and it is empty when the item has no entries.
			request.attachments = itemsInSharedList;
		}

		return request;
	}

	/**
	 * used to get the current status of a particular share
	 */
	public SharedItem fetchShareFolderStatus(ShareRequest request) {
		SharedItem item = null;
		// The folder id is the request's version, appended after the trailing slash; for example
		// version 42 gives .../ShareFolderStatus/42.
		String shareFolderId = request.version + "";
		String url = RequestBuilder.buildWebConsoleUrl(context, "/ShareFolderStatus/", false) + shareFolderId;
		try {
			HttpRequest httpRequest = HttpRequest.get(url);
			HttpResponse response = ApiClient.send(context, httpRequest);
			if (!response.getError()) {
				String result = response.getBody();
				log.debug(" get share folder status response from the server is  : " + result);
				item = parseShareFolderStatus(result);
			} else {
				if (response.getErrorCode() == 9999 && request != null) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));
				}
			}

		} catch (Exception e) {
			log.error("Exception getting the status of share folder " + e.getMessage());
		}
		return item;

	}

	/**
	 * used to parse the result of getting the status of a share folder
	 */
	private SharedItem parseShareFolderStatus(String result) {
		// On a parse error null is returned, so fetchShareFolderStatus returns null for parse
		// errors, HTTP errors and exceptions.
		SharedItem item = new SharedItem();
		try {
			SAXReader saxReader = new SAXReader();
			saxReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document document = saxReader.read(new StringReader(result));
			// Reads the first App_ShareInfo element anywhere in the reply. If it or its browseInfo
			// child is missing, selecting a child of that null node throws, and the catch returns
			// null.
			Node shareInfoNode = document.selectSingleNode("//App_ShareInfo");

			int status = CVUtilMethods.getXmlInt(shareInfoNode, "@status");
			item.setLinkAccess(LinkAccess.fromCode(status));

			// Access level is derived from status: EDIT when status equals the PUBLICUPLOAD level,
			// VIEW for every other value.
			AccessLevel accessLevel = status == LinkAccess.PUBLICUPLOAD.getLevel() ? AccessLevel.EDIT : AccessLevel.VIEW;
			item.setAccessLevel(accessLevel);

			Node shareFolderNode = shareInfoNode.selectSingleNode("shareFolder");
			Identity identity = new Identity();
			identity.setId(CVUtilMethods.getXmlInt(shareFolderNode, "@syncWebFolderId"));
			// The name and paths are kept as received here, without the decodeHexEscapes step that
			// parseShareFolders applies.
			identity.setName(CVUtilMethods.getXmlText(shareFolderNode, "@syncWebFolderName"));
			item.setIdentity(identity);

			Node browseInfoNode = shareInfoNode.selectSingleNode("browseInfo");
			ShareSettings settings = new ShareSettings();
			ShareTarget target = new ShareTarget();
			settings.setCloudId(CVUtilMethods.getXmlInt(browseInfoNode, "@cloudId"));
			settings.setEdgeClient(CVUtilMethods.getXmlInt(browseInfoNode, "@edgeClient") == 1);

			// The password isSet flag and the expiration time are read from their own child
			// elements of browseInfo.
			settings.setPasswordSet(CVUtilMethods.getXmlInt(browseInfoNode.selectSingleNode("password"), "@isSet") == 1);
			settings.setExpirationTime(CVUtilMethods.getXmlLong(browseInfoNode.selectSingleNode("expirationTime"), "@time"));

			Node pathNode = browseInfoNode.selectSingleNode("paths");
			target.setDirectory(CVUtilMethods.getXmlInt(pathNode, "@directory") == 1);
			target.setPath(CVUtilMethods.getXmlText(pathNode, "@path"));
			target.setDisplayPath(CVUtilMethods.getXmlText(pathNode, "@displayPath"));
			List<ShareTarget> targets = new ArrayList<>();
			targets.add(target);
			settings.setPaths(targets);
			item.setSettings(settings);

		} catch (DocumentException e) {
			log.error("Exception occurred while parsing the xml - " + e.getMessage());
			return null;
		} catch (Exception e) {
			log.error("Exception occurred while parsing the xml - " + e.getMessage());
			return null;
		}
		return item;
	}

	/**
	 * used to leave/unshare an existing shared item
	 */
	public PathCrumb deleteOrLeaveShareFolder(ShareRequest node, String operation) {
		boolean success = false;
		// Stays -1 when there is no reply, when the root has no errorCode attribute, or when the
		// code cannot be parsed.
		int errorCode = -1;
		String failureReason = "";
		PathCrumb pathCrumb = new PathCrumb();
		String requestUrl = "";

		try {

			// The operation text LEAVE selects /ExcludeUsersFromShareFolder with a body that wraps
			// shareFolder in shareInfo. UNSHARE, as unshareFolder passes it, selects
			// /DeleteSharedFolder with shareFolder directly under the root. Only node.version
			// identifies the share in either body.
			if (operation.equalsIgnoreCase("LEAVE")) {
				requestUrl = RequestBuilder.buildWebConsoleUrl(context, "/ExcludeUsersFromShareFolder", false);
			} else {
				requestUrl = RequestBuilder.buildWebConsoleUrl(context, "/DeleteSharedFolder", false);
			}

			StringBuffer postParams = new StringBuffer();
			if (operation.equals("LEAVE")) {
				postParams.append("<App_ExcludeUsersFromShareFolderReq>"
						+ "<shareInfo>");
				postParams.append("<shareFolder syncWebFolderId=\""
						+ node.version + "\"/>");
				postParams
						.append("</shareInfo></App_ExcludeUsersFromShareFolderReq>");
			} else {
				postParams.append("<App_DeleteSharedFolderReq>");
				postParams.append("<shareFolder syncWebFolderId=\""
						+ node.version + "\"/>");
				postParams.append("</App_DeleteSharedFolderReq>");
			}

			log.debug("Request to delete or leave a share folder - "
					+ postParams.toString());
			HttpRequest request = HttpRequest.post(requestUrl, postParams.toString());
			HttpResponse response = ApiClient.send(context, request);

			if (!response.getError()) {
				String result = response.getBody();
				log.debug(" delete or leave share folder response from the server is  : " + result);

				SAXReader xmlReader = new SAXReader();
				xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				Document document = xmlReader.read(new StringReader(result));

				// The same root-attribute rules apply as for updates: code 0 means success, and
				// any other code is returned with its message.
				Element rootElement = document.getRootElement();
				if (rootElement.attribute("errorCode") != null) {
					if (rootElement.attribute("errorCode").getText()
							.equals("0")) {
						errorCode = 0;
						success = true;
					} else {
						if (rootElement.attribute("errorMessage") != null) {
							failureReason = rootElement.attribute(
									"errorMessage").getText();
						} else {
							failureReason = "";
						}
						errorCode = Integer.parseInt(rootElement.attribute(
								"errorCode").getText());
					}
				}

			} else {
				if (response.getErrorCode() == 9999 && node != null) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));

				}
			}

			// The local row is removed only after the server answers with code 0. deleteShareModel
			// receives both the node and the viewing user, and a rejected request leaves the row
			// cached.
			if (success) {
				// ================ deleting the shared item from the db
				// ===================================
				ShareDatabaseHelper helper = new ShareDatabaseHelper(this.context);
				helper.deleteShareModel(node, this.user);
			}

		} catch (Exception e) {
			// A failure after a successful delete reply keeps errorCode 0 and returns the
			// exception message as the label.
			failureReason = e.getLocalizedMessage();
			e.printStackTrace();
		}

		pathCrumb.setIndex(errorCode);
		pathCrumb.setLabel(failureReason);
		return pathCrumb;

	}

	/**
	 * verifies the password by hitting the server.
	 */
	public PathCrumb verifyPublicSharePassword(String password, ShareRequest node) {

		// Starts at 0, so a reply without an errorCode attribute, or with "0", counts as accepted.
		// An error reply or an exception leaves the PathCrumb as constructed, because its index
		// and label are set only after a parsed reply.
		int errorCode = 0;
		String failureReason = "";
		PathCrumb pathCrumb = new PathCrumb();

		// The template's {shareFolderId} is filled with node.version; for example 42 gives
		// /ShareFolder/42/Token.
		String url = "/ShareFolder/{shareFolderId}/Token";
		url = TemplateBuilder.of(url).put("shareFolderId", node.version)
				.build();

		String requestUrl = RequestBuilder.buildWebConsoleUrl(context, url, false);

		Document document;

		try {
			// The password is the whole request body, sent as application/raw. Unlike
			// createPublicLink, it is not Base64 encoded here.
			HttpRequest request = HttpRequest.post(requestUrl, password);
			request.setContentType("application/raw");
			HttpResponse response = ApiClient.send(context, request);
			if (!response.getError()) {
				String result = response.getBody();
				log.debug(" Verify public share password response from the server is  : " + result);

				SAXReader xmlReader = new SAXReader();
				xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				document = xmlReader.read(new StringReader(result));

				Element rootElement = document.getRootElement();
				if (rootElement.attribute("errorCode") != null) {
					if (!rootElement.attribute("errorCode").getText().equals("0")) {
						if (rootElement.attribute("errorMessage") != null) {
							failureReason = rootElement.attribute("errorMessage").getText();
						} else {
							failureReason = "";
						}
						// A non-numeric errorCode throws here. The catch only logs it, and the
						// crumb is returned without index or label set.
						errorCode = Integer.parseInt(rootElement.attribute("errorCode").getText());
					}
				}

				pathCrumb.setIndex(errorCode);
				pathCrumb.setLabel(failureReason);

			} else {
				if (response.getErrorCode() == 9999 && node != null) {
					CVUtilMethods.showToast(context,
							context.getString(R.string.no_network_connection_toast));

				}
			}
		} catch (Exception e) {
			log.error("Exception while verifying the password"
					+ e.getMessage());
		}

		return pathCrumb;
	}

}
