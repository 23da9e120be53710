/*
 * Loads the signed-in user's client list, either from the local ClientDatabase cache or by posting
 * an XML request to the web console and mapping each returned client element onto a BackupItem2.
 * getClientList chooses the source: with cached rows it returns them at once and, if asked,
 * refetches on a worker thread and hands the sorted result to the listener on the main thread;
 * with none it fetches synchronously. While mapping, fetchClients may fetch drive quota or user
 * profiles and prunes cached folders older than each client's last backup. It replaces the cache
 * only after a successful, non-empty fetch. configureEdgeDrive makes a separate REST call and
 * writes the ids it returns back into the item, preferences and database.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.CountedLabel;
import com.telnerex.mobile.base.model.ItemBundle;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientListLoader {

	public static int BUFFER_SIZE = 4096; 
	/**
	 * clientStatus value that marks the drive entry; fetchClients pins items with exactly this
	 * status and renames them to "Drive".
	 */
	public static int DRIVE_STATUS_FLAG = 268435456;
	private ClientListOptions options;
	/**
	 * Receives the background refresh result; only the three-argument constructor sets it, and the
	 * refresh path in getClientList calls it.
	 */
	private ClientListListener listener;
	private Context context;
	private static Object LOCK = new Object();
	Logger logger;
	
	public interface ClientListListener {
        void onClientsLoaded(List<BackupItem2> clients);
    }

    /**
     * Leaves options and listener null; the background refresh in getClientList calls the
     * listener, so that path needs the other constructor.
     */
    public ClientListLoader(Context context) {
        this.context = context;
        logger = LoggerFactory.getLogger(ClientListLoader.class);
    }
    
	public ClientListLoader(final Context context, final ClientListOptions options, final ClientListListener listener) {
		this.context = context;
		this.options = options;
		this.listener = listener;
		logger = LoggerFactory.getLogger(ClientListLoader.class);
	}
	
	/**
	 * Returns clients sorted case-insensitively by name under the default locale. Unless
	 * forceServer is set, it first reads the cache for the count and category in viewOptions, and
	 * a null viewOptions skips that read. If the cache gave rows and refreshInBackground is true,
	 * the cached rows are returned now and a server fetch runs on a worker thread.
	 */
	public List<BackupItem2> getClientList(final ViewOptions viewOptions, boolean refreshInBackground, boolean forceServer) {
		List<BackupItem2> clientList = null;
		if(!forceServer){
			final ClientDatabase clientDb = new ClientDatabase(context);
			if(viewOptions!=null){
				clientList = clientDb.getClients(viewOptions.getCount(), viewOptions.getCategory());
			}
			if(refreshInBackground && clientList != null && clientList.size() > 0){
				// A worker thread lets the caller get the cached list immediately; the refreshed
				// list arrives later through the listener.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						final List<BackupItem2> fetchedClients = fetchClients(viewOptions);
						// A Handler on the main looper runs the delivery on the main thread, so
						// the listener may touch UI objects.
						Handler handler = new Handler(Looper.getMainLooper());
					    handler.post(new Runnable() {
					        public void run() {
					        	// An empty server result, for example after a network or parse
					        	// failure, is not delivered, so the listener is never told to
					        	// replace the cached list with nothing.
					        	if (fetchedClients.size() > 0){
						        	Collections.sort(fetchedClients, new Comparator<BackupItem2>() {
				        	              
				        	            public int compare(BackupItem2 d1, BackupItem2 d2) {
				        	                return compareNames(d1,d2);
				        	            }
				        	            
				        	            public int compareNames(BackupItem2 d1, BackupItem2 d2) {
				        	                return d1.getName().toLowerCase(Locale.getDefault()).compareTo(d2.getName().toLowerCase(Locale.getDefault()));
				        	            }
				        	        });
						        	listener.onClientsLoaded(fetchedClients);
					        	}
					        }
					    });
					}
				});
				thread.start();
			}
			// An empty or missing cache falls back to a blocking fetch; the result can still be
			// empty if the request failed.
			if(clientList==null || clientList.size() <= 0){
				clientList = fetchClients(viewOptions);
			}
		}else{
			clientList = fetchClients(viewOptions);
		}
		// compareTo on lowercased names sorts "alpha" before "Beta", because 'a' comes before 'b'
		// once case is dropped.
		Collections.sort(clientList, new Comparator<BackupItem2>() {
              
            public int compare(BackupItem2 d1, BackupItem2 d2) {
                return compareNames(d1,d2);
            }
            
            public int compareNames(BackupItem2 d1, BackupItem2 d2) {
                return d1.getName().toLowerCase(Locale.getDefault()).compareTo(d2.getName().toLowerCase(Locale.getDefault()));
            }
        });
		return clientList;
	}
	
	/**
	 * Posts the client-list request for the current session's user and builds one BackupItem2 per
	 * returned client node. On an HTTP error it returns an empty list, showing a no-network toast
	 * for error code 9999. On a parse error it skips the cache write.
	 */
	private List<BackupItem2> fetchClients(ViewOptions viewOptions) {
		LoginHandler.refreshVersionInfo(context);
		String webServerUrl;
		ViewOptions currentSession = LoginHandler.getCurrentSession(context);
		webServerUrl = RequestBuilder.buildWebConsoleUrl(context, "/LapTopClientList", false);
		 int error = 0;
		 ClientDatabase clientDb = new ClientDatabase(context);
		 ProfileStore profileStore = new ProfileStore(context);
		 List<BackupItem2> clients = new ArrayList<BackupItem2>();
		 // Session fields map as color to userName, count to userId and label to userGUID; only
		 // userName goes through transformString before being placed in its attribute.
		 String request = "<App_LapTopClientListReq scope=\"MyClients\"><filter getUserMailBoxes=\"true\" getSchedules=\"false\" getContent=\"false\" getMailBoxClients=\"true\" getSharePointClients=\"false\" getAllProperties=\"true\" getFsLikeClients=\"true\" /><user _type_=\"USER_ENTITY\" userName=\"" + CVUtilMethods.transformString(currentSession
					.getColor()) + "\" userId=\"" + currentSession.getCount() + "\" userGUID=\"" + currentSession.getLabel() + "\" /></App_LapTopClientListReq>";
 		try {			 			
 			logger.debug(" Server Start : " + System.currentTimeMillis());
 			HttpRequest httpRequest=HttpRequest.post(webServerUrl,request);
 			HttpResponse httpResponse= ApiClient.send(context, httpRequest);
 			if (httpResponse.getError()){
 				if (httpResponse.getErrorCode() == 9999){
				CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
 			}else {
 				String xml = httpResponse.getBody();
 				logger.debug(" Server End : " + System.currentTimeMillis());
 				logger.debug("client lists response from the server is - "+xml);
 				SAXReader xmlReader = new SAXReader();
 				Document doc = xmlReader.read(new StringReader(xml));
 				
 				String[] clientListNodes = null;
 				// mailbox clients are only listed when enabled
 				if(AppConstants.MAILBOX_CLIENTS_ENABLED){
 					clientListNodes = new String[] { "clientsFileSystem","userMailBoxes"};
 				}else{
 					clientListNodes = new String[] { "clientsFileSystem"};
 				}
 				// Each element name is queried under the response root, and nodes of every listed
 				// kind are mapped the same way into one list.
 				for (String node : clientListNodes) {
 					@SuppressWarnings("unchecked")
 					List<Node> clientNodes = doc.selectNodes("//App_LapTopClientLstResp/" + node);
 					for (Node client : clientNodes) {
 						int parentId = CVUtilMethods.getXmlInt(client, "subClient/@clientId");
 						// Reuses the cached row for this client id when one exists, so fields this
 						// loop never sets keep their cached values.
 						BackupItem2 backupItem = clientDb.getClient(currentSession.getCount(), currentSession.getCategory(), parentId);
 						if (backupItem==null)
 							backupItem = new BackupItem2();
 						// The generic setters hold client fields: itemState is the clientId,
 						// version the subclientId, revision the instanceId, flags the
 						// applicationId and count the backupsetId.
 						backupItem.setItemType(currentSession.getCount());
 						backupItem.setItemState(CVUtilMethods.getXmlInt(client, "subClient/@clientId"));
 						backupItem.setName(CVUtilMethods.getXmlText(client, "subClient/@clientName"));
 						backupItem.setPath(CVUtilMethods.getXmlText(client, "subClient/@hostName"));
 						backupItem.setOwnerId(0);
 						backupItem.setMimeType(currentSession.getCategory());
 						backupItem.setVersion(CVUtilMethods.getXmlInt(client, "subClient/@subclientId"));
 						backupItem.setHash("");
 						backupItem.setRevision(CVUtilMethods.getXmlInt(client, "subClient/@instanceId"));
 						backupItem.setOwner("");
 						backupItem.setFlags(CVUtilMethods.getXmlInt(client, "subClient/@applicationId"));
 						backupItem.setLabel("");
 						backupItem.setCount(CVUtilMethods.getXmlInt(client, "subClient/@backupsetId"));
 						backupItem.setDescription("");
 						backupItem.setLevel(CVUtilMethods.getXmlInt(client, "subClient/@_type_"));
						//last geo location and coordinates
						backupItem.setTimeLabel(CVUtilMethods.getXmlText(client, "lastGeoLocation/@ip_address"));
						backupItem.setModifiedText(CVUtilMethods.getXmlText(client, "lastGeoLocation/@latitude"));
						backupItem.setCreatedText(CVUtilMethods.getXmlText(client, "lastGeoLocation/@longitude"));
						// Each time value is multiplied by 1000 before storing, so a server value
						// of 1700 is stored as 1700000; deleteStaleCache compares the stored
						// upload time against folder names.
						backupItem.setCreatedTime(CVUtilMethods.getXmlLong(client, "nextBackupTime/@time")*1000);
						backupItem.setModifiedTime(CVUtilMethods.getXmlLong(client,"lastGeoLocationTime/@time")*1000);
						backupItem.setMaxTime(CVUtilMethods.getXmlLong(client,"lastOnlineTime/@time")*1000);
 						backupItem.setAccessTime(CVUtilMethods.getXmlLong(client, "lastOfflineTime/@time")*1000);
 						backupItem.setUploadTime(CVUtilMethods.getXmlLong(client, "lastBackupTime/@time")*1000);
 						backupItem.setDeleteTime(CVUtilMethods.getXmlLong(client, "lastSuccessBackupTime/@time")*1000);
						backupItem.setTotalSize(CVUtilMethods.getXmlLong(client, "@totalBackupSize"));
 						backupItem.setTotalSize(CVUtilMethods.getXmlLong(client, "@totalBackupSize"));
						// clientStatus is kept as the order; only an exact match with
						// DRIVE_STATUS_FLAG marks the drive entry, so a status with any other bits
						// set is not treated as the drive.
						int flag = CVUtilMethods.getXmlInt(client, "@clientStatus");
						backupItem.setOrder(flag);
						if (flag == DRIVE_STATUS_FLAG) {
							backupItem.setPinned(true);
							backupItem.setName("Drive");
						}
						// The boolean tests differ: isDecoupledContent and isVMArchived count any
						// non-zero value as true, while contentIndexingEnabled, isIndexingV2 and
						// isOwner need exactly 1.
						backupItem.setSelected(CVUtilMethods.getXmlInt(client, "@isDecoupledContent") != 0);
						backupItem.setDownloadedSize(CVUtilMethods.getXmlLong(client,"@backupSize"));
						backupItem.setArchived(CVUtilMethods.getXmlInt(client,"@contentIndexingEnabled") == 1);
						backupItem.setHidden(CVUtilMethods.getXmlInt(client,"@isIndexingV2") == 1);
						backupItem.setReadOnly(CVUtilMethods.getXmlInt(client,"@isVMArchived") != 0);
						backupItem.setMode(CVUtilMethods.getXmlInt(client,"@geoLocationDisplayMode"));
						backupItem.setExtra(CVUtilMethods.getXmlText(client, "@dirDelim"));
						backupItem.setRank(CVUtilMethods.getXmlInt(client, "@cloudId"));
						backupItem.setEnabled(CVUtilMethods.getXmlInt(client,"@isOwner") == 1);
						backupItem.setRemaining(CVUtilMethods.getXmlLong(client,"@capabilities"));
 						CountedLabel folderDetail = new CountedLabel();
 						folderDetail.setCount(CVUtilMethods.getXmlInt(client,"edgeDrive/@syncWebFolderId"));
 						String folderName = CVUtilMethods.getXmlText(client,"edgeDrive/@syncWebFolderName");
 						// A null or empty folder name is stored as "", so the detail label is
 						// never null.
 						if (folderName != null && folderName.length() >0){
 							folderDetail.setLabel(folderName);
 						}else{
 							folderDetail.setLabel("");
 						}
						// Quota is fetched only for the pinned drive entry, and only when the
						// drive feature is enabled and the server passes the service-pack check.
						if (AppConstants.EDGE_DRIVE_ENABLED){
							if (backupItem.isPinned() && AppPrefs.isServicePackSevenOrLaterCheck(context)) {
								EdgeDriveClient edgeDrive = new EdgeDriveClient(context);
								edgeDrive.fetchDriveQuota();
							}
						}
 						backupItem.setDetail(folderDetail);

						// For each non-drive client without stored profiles, profiles are fetched
						// from the server by client id.
						if (!backupItem.isPinned()) {
							List<?> userProfiles = profileStore.getProfiles(backupItem.getItemState());
							if (userProfiles.size() == 0) {
								UsersHandler usersHandler = new UsersHandler(context);
								usersHandler.fetchClientProfiles(backupItem.getItemState());
							}
						}
 						clients.add(backupItem);
 						// Runs for every client, including the drive entry, after the item has
 						// been added.
 						deleteStaleCache(backupItem, currentSession);
 					}
 				}
 			}			 
		} catch (DocumentException e) {
			error = 1;
			e.printStackTrace();
		}
 		 
		// Only a parse without error that produced clients replaces the cached rows, so a failed
		// or empty response keeps the previous cache.
		if(error == 0 && clients!=null && clients.size()>0){
			clientDb.replaceClients(currentSession.getCount(), currentSession.getCategory(), clients);
		}
		
		return clients;
	}
	
	/**
	 * Deletes subfolders of files/<sanitized session label>/<client id>/ whose names parse as a
	 * number smaller than the client's upload time; a folder named 1000 is removed when the upload
	 * time is 2000. Children are sorted oldest-modified first and the loop stops before the last
	 * one, so the most recently modified child is kept. Plain files and folders with non-numeric
	 * names are left alone.
	 */
	private void deleteStaleCache(BackupItem2 client, ViewOptions currentSession) {
		long latestUploadTime = client.getUploadTime();
		String path = CVUtilMethods.getFilesDirectory(context) + "/" + CVUtilMethods.sanitizeFileName(currentSession.getLabel()) +"/" + client.getItemState() + "/";
		File f = new File(path);
		// listFiles returns null when the directory does not exist, which skips the pruning.
		File[] files = f.listFiles();
		if(files != null){
			Arrays.sort(files, new Comparator<File>() {
				@Override
                public int compare(File f1, File f2) {
					return compareLastModified(f1, f2);
                }
				
	            public int compareLastModified(File f1, File f2) {
	            	return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
	            }
			});
			if (files != null) {
		        for (int i = 0; i < files.length - 1; i++) {
		        	File childFile = files[i];
		    		if(childFile.isDirectory()){
		    			String fileName = childFile.getName();
						long time = 0;
						try {
							time = Long.parseLong(fileName);
							if(time < latestUploadTime){
									deleteRecursively(childFile.getAbsolutePath());
									childFile.delete();
									logger.debug(" DELETING :" + childFile.getAbsolutePath());
							}
						} catch (NumberFormatException e) { /*Ignore*/ }
		    		}
		    	}
		    } 
			// A fresh listing after pruning, so the logged first entry reflects the deletions.
			File[] files1 = f.listFiles();
			if (files1 != null && files1.length > 0) {
				logger.debug(" NOT DELETING :" + files1[0].getAbsolutePath());
			}
		}
	}

    /**
     * Deletes files and nested folders depth-first and then the folder itself; a path that is not
     * a directory is left untouched.
     */
    private void deleteRecursively(String path) {
    	File file = new File(path);
    	if (file.isDirectory()){
        	for (File childFile : file.listFiles()){
        		if (childFile.isFile()){
        			childFile.delete();
        		}else{
        			deleteRecursively(childFile.getAbsolutePath());
        		}
        	}
        	file.delete();
    	}
    }
    
    /**
     * Calls ConfigureEdgeDrive on the session host, over https when the session's visible flag is
     * set and http otherwise, sending the session url value as both the Cookie2 and the Authtoken
     * header. The result always carries a PathCrumb: the server's errorCode and errorString when a
     * response node is present, or index 10 with "Failed" on any exception. Only when error is 0
     * are the returned ids, folder detail and capabilities written into backupItem, saved to
     * AppPrefs and the database, and backupItem set as result.item.
     */
    public ItemBundle configureEdgeDrive(BackupItem2 backupItem) {
            ItemBundle result = new ItemBundle();
    	PathCrumb crumb = new PathCrumb();
    	HttpURLConnection client = null;
    	InputStream is = null;
    	ViewOptions currentSession = LoginHandler.getCurrentSession(context);
    	try {
				URL url;
				if (currentSession.isVisible())
					url = new URL("https" + "://" + currentSession.getCategory() + "/webconsole/RestServlet/ConfigureEdgeDrive");
				else
					url = new URL("http" + "://" + currentSession.getCategory() + "/webconsole/RestServlet/ConfigureEdgeDrive");
				client = (HttpURLConnection)url.openConnection();
				client.setRequestProperty("Cookie2", currentSession.getUrl());
				client.setRequestProperty("Authtoken", currentSession.getUrl());
				client.setDoInput(true);
				client.connect();
				is = client.getInputStream();
				// The \\A delimiter makes next() return the whole stream as one token; an empty
				// body makes next() throw, which the catch turns into index 10.
				String s = new java.util.Scanner(is).useDelimiter("\\A").next();
				logger.debug("configure edge drive response from the server is - "+s);
				int error = 0;
				SAXReader xmlReader = new SAXReader();
				Document doc = xmlReader.read(new StringReader(s));
				Node errorNode = doc.selectSingleNode("//App_CreateSyncWebFolderResp/response");
				if (errorNode != null) {
					error = CVUtilMethods.getXmlInt(errorNode, "@errorCode");
					crumb.setLabel(CVUtilMethods.getXmlText(errorNode, "@errorString"));
					crumb.setIndex(error);
				}
				if (error == 0) {
					backupItem.setCount(CVUtilMethods.getXmlInt(errorNode, "entity/@backupsetId"));
					backupItem.setItemState(CVUtilMethods.getXmlInt(errorNode, "entity/@clientId"));
					backupItem.setVersion(CVUtilMethods.getXmlInt(errorNode, "entity/@subclientId"));
					errorNode = doc.selectSingleNode("//App_CreateSyncWebFolderResp/syncWebFolder");
					CountedLabel detail = new CountedLabel();
					int syncWebFolderId = CVUtilMethods.getXmlInt(errorNode, "@syncWebFolderId");
					detail.setCount(syncWebFolderId);
					detail.setLabel(CVUtilMethods.getXmlText(errorNode, "@syncWebFolderName"));
					backupItem.setDetail(detail);
					errorNode = doc.selectSingleNode("//App_CreateSyncWebFolderResp/edgeDriveInfo");
					backupItem.setRemaining(CVUtilMethods.getXmlLong(errorNode, "@capabilities"));
					int cloudId = CVUtilMethods.getXmlInt(errorNode, "@cloudId");
					backupItem.setRank(cloudId);
					String rootGUID = CVUtilMethods.getXmlText(errorNode, "@rootGUID");
					// Stores the root GUID together with the folder id and cloud id from this same
					// response.
					AppPrefs.saveRootGuid(context, rootGUID, syncWebFolderId, cloudId);
					result.item = backupItem;
					new ClientDatabase(context).updateClient(backupItem);
				}
			} catch (Exception e) {
				crumb.setIndex(10);
				crumb.setLabel("Failed");
			} finally {
				// The stream and connection are released on every path, including after an
				// exception.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) { /*Ignore*/ }
				}
				if (client != null)
					client.disconnect();				
			}
			result.location = crumb;
			return result;
    }
}
