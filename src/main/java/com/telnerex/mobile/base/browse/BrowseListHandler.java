/*
 * Lists folder contents and search results for a backup item by posting XML browse requests to the
 * web console service, turning the XML reply into BackupItem lists and facet maps, and keeping
 * each page of results in an on-disk cache. browseWithCache is the entry point. It chooses between
 * a direct server browse, a cached page, or a cached page followed by a background refresh that
 * reaches ResultListener on the main thread. browseLive builds the request, sendBrowseRequest and
 * executeRequest send it with at most one retry after a session renewal, and parseBrowseItems and
 * parseFacets fill a ResultSet that saveCache may store. browseNetworkShare is a separate path
 * that adds machine credentials and never reads or writes the cache. Browse session ids are static
 * and shared by all instances under sessionLock, while cache files are written and deleted under
 * the static cacheLock.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.KeyValue;
import com.telnerex.mobile.base.model.ResultSet;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.FileSortOrder;
import com.telnerex.mobile.base.util.LibraryPaths;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.SearchParamParser;
import com.telnerex.mobile.edge.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Mode fields such as flatListing, liveBrowse and shareFolderBrowse are overwritten on each
 * browseWithCache call and read later by browseLive and parseBrowseItems, including on the
 * background refresh thread it may start, so one instance carries the settings of its latest call.
 */
public class BrowseListHandler {
	private Context context;
	/**
	 * Session id from the last plain folder browse made without liveBrowse, shared by every
	 * instance; sessionClientId records the item state it came from, so the id is only resent when
	 * browsing that same client.
	 */
	private static String browseSessionId = "";
	private static int sessionClientId;
	private String cacheKey;
	/**
	 * Counterpart pair filled from replies received while liveBrowse is set, kept apart so live
	 * and non-live browses do not replace each other's session id.
	 */
	private static String secondaryBrowseSessionId = "";
	private static int secondarySessionClientId;
	/**
	 * flatListing and liveBrowse change request attributes, session handling and how item paths
	 * are built in parseBrowseItems.
	 */
	private boolean flatListing = false;
	private boolean liveBrowse = false;
	/**
	 * True when the share folder id passed in is above zero; it marks items read-only and makes
	 * parseBrowseItems pick the separator from each item path.
	 */
	private boolean shareFolderBrowse = false;
	private boolean directoryShareFolder = false;
	private FileSortOrder sortOrder;
	private ViewOptions facetOptions;
	Logger log = null;
	
	/**
	 * Static, so cache writes and deletions from every instance and from the background refresh
	 * thread are serialized on one monitor.
	 */
	private static Object cacheLock = new Object();
	/**
	 * Guards the four static session fields, which parseBrowseItems writes and browseLive reads.
	 */
	private static final Object sessionLock = new Object();
	/**
	 * Sent as fromTime and toTime in requests; both stay 0 until a live browse or
	 * browseNetworkShare sets them to -1, and nothing in this class sets them back.
	 */
	private int fromTime = 0;
	private int toTime = 0;
	
	/**
	 * May be null, in which case results of the background refresh in browseWithCache are dropped.
	 */
	private ResultListener resultListener;
	public interface ResultListener {
		void onBrowseResult(ResultSet resultSet);
	}
	
	/**
	 * Only stores the context and listener; no request or cache access happens until a browse
	 * method is called.
	 */
	public BrowseListHandler(Context c, ResultListener listener) {
		this.context = c;
		resultListener = listener;
		log = LoggerFactory.getLogger(BrowseListHandler.class);
	}

	public BrowseListHandler(Context c) {
		this(c, null);
	}
	
	/**
	 * Facets, live browse, flat listing or a share folder id above zero send the request straight
	 * to the server with no cache read or session id. Otherwise the cached page is read unless
	 * refresh or foldersOnly is set; refresh wipes the cache entry and browses again, an empty
	 * cached page leads to a blocking browse, and a stale page (hasMore) is returned at once while
	 * a thread fetches fresh items. The flatListing argument is passed on as browseLive's
	 * viewVersions.
	 */
	public ResultSet browseWithCache(
			BackupItem2 backupItem,
			boolean retrieveFacets,
			String keywords,
			String userName,
			boolean showDeleted,
			String browsePath, int pageStart, int itemsOnPage,
			AsyncTask<String, Void, ResultSet> task, boolean refresh,
			String cacheKey, List<String> facetNames,
			List<String> facetValues, boolean foldersOnly,
			boolean filesOnly, FileSortOrder sortOrder,
			boolean flatListing, boolean liveBrowse, int overallTotal, ViewOptions facetOptions, int shareFolderId, boolean dirShareFolder, String shareToken) {
		this.cacheKey = cacheKey;
		this.flatListing = flatListing;
		this.liveBrowse = liveBrowse;
		this.sortOrder = sortOrder;
		this.facetOptions = facetOptions;
		this.shareFolderBrowse = (shareFolderId > 0)? true:false;
		this.directoryShareFolder = dirShareFolder;
		
		ResultSet resultSet = new ResultSet();
		if ((retrieveFacets)|| (liveBrowse) || (flatListing) || (shareFolderBrowse)) {
				if (!task.isCancelled()) {
					resultSet = browseLive(backupItem, retrieveFacets, keywords, userName,
							showDeleted, browsePath, pageStart, itemsOnPage, task,
							facetNames, facetValues, foldersOnly,
							filesOnly, sortOrder, flatListing, false, overallTotal,shareFolderId,shareToken);
				}
		} else {
			// The cache read is skipped for a refresh and for folder-only listings, which
			// browseLive never saves; liveBrowse is already false in this branch.
			if ((!refresh)&&(!foldersOnly) && (!liveBrowse)) {
				resultSet = loadCache(backupItem, userName, browsePath, pageStart, itemsOnPage, task, sortOrder);
			}
			if (!task.isCancelled()) {
				if (refresh) {
					// The whole path directory, with every sort order and page, is deleted before
					// the new fetch so no page of the old listing survives.
					if (!task.isCancelled()) {clearCacheEntry(backupItem, userName, browsePath);}

					if (!task.isCancelled()) {
						resultSet = browseLive(backupItem, retrieveFacets, keywords, userName,
								showDeleted, browsePath, pageStart, itemsOnPage, task,
								facetNames, facetValues, foldersOnly, filesOnly, sortOrder,
								flatListing, false, overallTotal,shareFolderId,shareToken);
					}
				} else if ((!task.isCancelled()) && (resultSet != null) && ((resultSet.items == null) || (resultSet.items.size() == 0) || (resultSet.hasMore))){
                    // loadCache sets hasMore on a cached page when the cache directory is older
                    // than the item's upload time; the stale page is still returned to the caller
                    // right away.
                    if (resultSet.hasMore){
                        // The stale entry is removed before the thread starts, so the background
                        // browseLive can save its reply into an emptied directory.
                        clearCacheEntry(backupItem, userName, browsePath);
                        // Browse the server in the background and post the results to the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Passing true for folderBrowse lets browseLive reuse the stored
                                // browse session id for this client. This call runs off the
                                // caller's thread and still checks the same task for cancellation.
                                final ResultSet secondaryResultSet = browseLive(backupItem, retrieveFacets, keywords, userName,
                                        showDeleted, browsePath, pageStart, itemsOnPage, task,
                                        facetNames, facetValues, foldersOnly, filesOnly, sortOrder,
                                        flatListing, true, overallTotal,shareFolderId,shareToken);
                                // Results are posted to the main looper so the listener runs on
                                // the UI thread; an empty, null or cancelled reply is dropped and
                                // the list keeps the cached items.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                    if ((secondaryResultSet != null) && (task!=null) && (!task.isCancelled())
                                                && (secondaryResultSet.items != null) && (secondaryResultSet.items.size() > 0)) {
                                        if (resultListener != null){
                                            log.debug("Secondary thread updating list >>>> " + secondaryResultSet.errorMessage + " " +Integer.toString(secondaryResultSet.items.size()));
                                            resultListener.onBrowseResult(secondaryResultSet);
                                        }
                                    }
                                    }
                                });
                            }
                        }).start();
                    }
                    else
                    {
                        // No cached items: the fetch runs on the caller's thread and its reply is
                        // returned directly.
                        resultSet = browseLive(backupItem, retrieveFacets, keywords, userName,
                                showDeleted, browsePath, pageStart, itemsOnPage, task,
                                facetNames, facetValues, foldersOnly, filesOnly, sortOrder,
                                flatListing, true, overallTotal,shareFolderId,shareToken);
                    }
				} 
			}
		}
		return resultSet;
	}
	
	/**
	 * Deletes files first, recurses into subdirectories, then removes the emptied directory
	 * itself; a path that is not a directory, including one that does not exist, is left
	 * untouched.
	 */
	private void deleteDirectory(String path) {
		File f = new File(path); 
        List<File> files; 
        if (f.isDirectory()) { 
             files = Arrays.asList(f.listFiles()); 
             for (File file : files) { 
                      if (file.isFile()) { 
                      file.delete(); 
                     } else        
                     deleteDirectory(file.getAbsolutePath()); 
             } 
             f.delete(); 
        } 
	}
	
	/**
	 * Builds the same user, item state and hashed path directory as loadCache, without the sort
	 * order level, so every sort order and page cached for this path is removed at once.
	 */
	private void clearCacheEntry(
			BackupItem2 backupItem,
			String userName,
			String browsePath) {
		
		String directory = "";
		directory = CVUtilMethods.hashPath(browsePath, backupItem.getExtra());
		File fileCacheDir = CVUtilMethods.getFilesDirectory(context);
		directory = CVUtilMethods.sanitizeFileName(userName) + "/" + backupItem.getItemState() + "/" + directory;
		
		synchronized(cacheLock) {
			deleteDirectory(fileCacheDir.getAbsolutePath() + "/" + directory);
		}
	}
	
	
	/**
	 * Writes one page as a serialized ResultSet to files/sanitized user/item state/hashPath of
	 * browsePath and getExtra()/sort order name/page.db, and returns true only when writeObject
	 * finished; IO errors are printed and yield false.
	 */
	private boolean saveCache(BackupItem2 backupItem,
			String userName, String browsePath, int pageStart,
			int itemsOnPage, ResultSet resultSet, FileSortOrder sortOrder) {
		String directory = "";
		boolean result = false;
		FileOutputStream resultFile = null;
		ObjectOutputStream objStream = null; 
        Log.d("BrowseListHandler", "Saving the results of browsepath - "+browsePath+" to the cache file with sort order - "+sortOrder.name());

		directory = CVUtilMethods.hashPath(browsePath, backupItem.getExtra());
		File fileCacheDir = CVUtilMethods.getFilesDirectory(context);
		directory = CVUtilMethods.sanitizeFileName(userName) + "/" + backupItem.getItemState() + "/" + directory + "/"+ sortOrder.name();
		
		synchronized(cacheLock) {
			boolean dirExists = true;
			// The directory string is first tried as a path relative to the working directory;
			// when absent it is resolved under the app files directory, and mkdirs then creates it
			// with any missing parents.
			File cacheDir = new File(directory);
			if (!cacheDir.exists()) {
				dirExists = false;
				cacheDir = new File(fileCacheDir + "/" + directory);
			}
			if (!dirExists) {
			  cacheDir.mkdirs();
			}
			
			//Create a new cache file
			float start = pageStart;
			// Float division then floor gives the zero-based page: pageStart 50 with 25 per page
			// gives 2.db, and 30 with 25 gives floor(1.2) = 1.db. With itemsOnPage 0 the division
			// yields NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
			start = start / itemsOnPage;
			int pageNumber = (int)Math.floor(start);
			File cacheFile = new File(cacheDir, pageNumber+".db");
	
			log.debug("SAVING Cache FILE : "+cacheFile.getAbsolutePath());
			
			OutputStream buffer = null;
			try {
				resultFile = new FileOutputStream(cacheFile);
				buffer = new BufferedOutputStream(resultFile);
				objStream = new ObjectOutputStream(buffer);
		
				// The ResultSet and everything it holds must be Serializable for this write to
				// succeed; a NotSerializableException is an IOException and is caught below.
				objStream.writeObject(resultSet);
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing the object stream also closes the buffered and file streams beneath it.
				try{
					if (objStream != null) {
						objStream.close();
					}
					if (resultFile != null) {
						resultFile.flush();
						resultFile.close();
					}
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Load the directory content from cache 
	 */
	private ResultSet loadCache(BackupItem2 backupItem, String userName, String browsePath, int pageStart, int itemsOnPage, AsyncTask<String, Void, ResultSet> task, FileSortOrder sortOrder) {

        // Returns the empty ResultSet created below when no page file exists. The page is found by
        // listing the sort order subdirectory for the name page.db, using the same floor(pageStart
        // / itemsOnPage) numbering as saveCache.
        Log.d("BrowseListHandler", "Browsing cache for path - "+browsePath+" and sort order is - "+sortOrder.name());
        String directory = "";
		boolean obsolete = false;
		ResultSet result = new ResultSet();
		directory = CVUtilMethods.hashPath(browsePath, backupItem.getExtra());
		File fileCacheDir = CVUtilMethods.getFilesDirectory(context);
		directory = CVUtilMethods.sanitizeFileName(userName) + "/" + backupItem.getItemState() + "/" + directory;
		boolean dirExists = true;
		File cacheDir = new File(directory);
		if (!cacheDir.exists()) {
			dirExists = false;
			cacheDir = new File(fileCacheDir + "/" + directory);
		}
		// A missing cache directory is created here, so the exists check that follows passes and
		// an empty directory simply yields no page.
		if (!dirExists) {
			cacheDir.mkdirs();
		}
		
		float start = pageStart;
		start = start / itemsOnPage;
		int pageNumber = (int)Math.floor(start);
		File cacheFile = null;
		boolean fileExists = false;
		
		if (cacheDir.exists()) {
			
			// Staleness compares the directory's last modified time with the item's upload time;
			// the flag only has an effect when a page file is actually read.
			long lModifiedTime = cacheDir.lastModified();
			if (lModifiedTime < backupItem.getUploadTime()) {
				log.debug("Modified time of cache directory for - "+browsePath+" is - "+lModifiedTime+ " and cache is stale");
				obsolete = true;
			}
			
            File sortOrderDir = new File(cacheDir, sortOrder.name());
            if (sortOrderDir.exists()){
                File[] cacheFiles = sortOrderDir.listFiles();
                // Matching on the exact file name keeps pages of other sort orders, which live in
                // sibling directories, from being returned.
                for (File temp : cacheFiles) {
                    if (temp.getName().equals(pageNumber+".db")) {
                        cacheFile = temp;
                        fileExists = true;
                        break;
                    }
                }
            }
		}
		
		if (fileExists) {
			FileInputStream resultFile = null;
			ObjectInput objStream = null; 
			try{
				  resultFile = new FileInputStream(cacheFile);
				  InputStream buffer = new BufferedInputStream(resultFile);
				  objStream = new ObjectInputStream(buffer);
				  // A deserialization failure is logged and leaves result as the empty ResultSet
				  // created above.
				  result = (ResultSet) objStream.readObject();
				  Log.d("BrowseListHandler", "Browsing cache for path - "+browsePath+" and sort order is - "+sortOrder.getLabel()+" result found - "+result.items.size());
				} catch(FileNotFoundException ex) {
			    log.error("FileNotFoundException reading cache file - "+ex.getMessage()); 
			  } catch(IOException ex) {
			    log.error("IOException reading cache file - "+ex.getMessage());
			  } catch (ClassNotFoundException ex) {
				  log.error("Exception reading cache file - "+ex.getMessage());
			  } finally {
			    try {
				    if (objStream != null) {
					    objStream.close();
				    }
				    if (resultFile != null) {
					    resultFile.close();
				    }
			    } catch(IOException ex) {
				    ex.printStackTrace();
			    }
			}
			// Marking a stale page with hasMore makes browseWithCache return it now and refresh it
			// on a background thread.
			if (obsolete) {
				result.hasMore = true;
			}
		}

		return result;
	}
	

	/**
	 * Build the actual request for all the named facets to be retrieved. 
	 */
	private String buildFacetRequests(List<String> facetNames, List<String> facetValues) {
		// Groups facet values by name, keeping the input order of values within a name, and wraps
		// each group in a facetRequest element. Lists that are null or differ in size produce only
		// an empty facetRequests element. Example: names [EXT_NAME, EXT_NAME, SIZEINKB] with
		// values [a, b, c] give one EXT_NAME request holding a then b, and one SIZEINKB request
		// holding c.
		String m_facetRequests = "<facetRequests>";
		
		Map<String, ArrayList<String>> facetMap = new HashMap<String, ArrayList<String>>();
		
		if ((facetNames != null)&&(facetValues != null)&&(facetNames != null)
				&&(facetValues != null)&&(facetNames.size() == facetValues.size())) {
			int counter = 0;
			for (String name : facetNames) {
				String value = facetValues.get(counter);
				ArrayList list = facetMap.get(name);
				if (list == null) {
					list = new ArrayList<String>();
				}
				list.add(value);
				facetMap.put(name, list);
				counter ++;
			}

			// The groups come from a HashMap, so the order of facetRequest elements in the request
			// is not fixed.
			Set<String> keys = facetMap.keySet();
			m_facetRequests = "<facetRequests>";
			for (String key : keys) {
				m_facetRequests += "<facetRequest name=\""+key+"\">";
				ArrayList<String> xmlList = facetMap.get(key);
				for (String xml : xmlList) {
				    // Each value is a parameter element in XML form; any selected='0' inside it
				    // becomes selected='1', so every value passed in is sent as selected.
				    xml = xml.replaceAll("selected='0'", "selected='1'");
					m_facetRequests+=xml;
				}
				m_facetRequests +="</facetRequest>";
			}
		}
		return m_facetRequests+"</facetRequests>";
	}
	
	/**
	 * Maps a sort order to one or two sortFields elements, where descending='1' means descending.
	 * NONE differs between browsing, which sorts by Flags and then FileName ascending, and search,
	 * which puts the newest ModifiedDate first. A constant the switch does not handle adds nothing
	 * and gives an empty string.
	 */
	private String buildSortFields(FileSortOrder sortOrder, boolean search) {
		StringBuffer sortList = new StringBuffer();

		switch(sortOrder) {
		case NAMEASC:
			sortList.append("<sortFields name='FileName' descending='0'/>");
			break;
		case NAMEDESC:
			sortList.append("<sortFields name='FileName' descending='1'/>");
			break;
		case FILESIZEASC:
			sortList.append("<sortFields name='FileSize' descending='0'/>");
			break;
		case FILESIZEDESC:
			sortList.append("<sortFields name='FileSize' descending='1'/>");
			break;
		case MODIFIEDASC:
			sortList.append("<sortFields name='ModifiedDate' descending='0'/>");
			break;
		case MODIFIEDDESC:
			sortList.append("<sortFields name='ModifiedDate' descending='1'/>");
			break;	
		case NONE:
			{
				if (!search) {
					sortList.append("<sortFields name='Flags' descending='0'/>");
					sortList.append("<sortFields name='FileName' descending='0'/>");
				} else {
					sortList.append("<sortFields name='ModifiedDate' descending='1'/>");
				}
			}
		}
		
		return(sortList.toString());
	}
	
	// Parser that never resolves external entities of a response
	private static SAXReader createXmlReader() {
		// The resolver hands back an empty character stream for every external entity, so external
		// entities and DTDs referenced by a response resolve to nothing instead of being fetched.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}
	
	// Hide the machine password of a request before it is logged
	private static String maskPassword(String request) {
		// Replaces the whole double-quoted value of every machinePassword attribute, so
		// machinePassword="abc" is logged as machinePassword="****"; a null request is passed
		// through.
		if (request == null) {
			return null;
		}
		return request.replaceAll("machinePassword=\"[^\"]*\"", "machinePassword=\"****\"");
	}
	
	
	/**
	 * Contact the server and get a list of the child folders and files under the browsePath
	 * @param backupItem - Backup Item details
	 * @param retrieveFacets - Whether the facet list is required
	 * @param userName - The logged in user
	 * @param browsePath - The actual browse operation path
	 * @param pageStart - Start item for browse paging
	 * @param itemsOnPage - Item count for browse paging
	 * @param task - the actual background task
	 * @param facetNames - the user selected facets from search
	 */
	private ResultSet browseLive(
			BackupItem2 backupItem, boolean retrieveFacets, String searchKeywords,
			String userName, boolean showDeleted,
			String browsePath, int pageStart, int itemsOnPage,
			AsyncTask<String, Void, ResultSet> task, List<String> facetNames, 
			List<String> facetValues, boolean foldersOnly, 
			boolean filesOnly, FileSortOrder sortOrder, boolean viewVersions, boolean folderBrowse, int totalItemCount, int shareFolderId, String shareToken) {

        LoginHandler.getCurrentSession(context);
		// Errors never escape this method: a transport error leaves this empty ResultSet, and
		// parse or other exceptions are printed and the partly filled ResultSet is returned.
		ResultSet resultSet = new ResultSet();
		
		// A live browse sends -1 for both times, and the values stay in the fields for later calls
		// on this instance.
		if (liveBrowse) {
			fromTime = -1;
			toTime = -1;
        }
		String webConsoleUrl = RequestBuilder.buildWebConsoleUrl(context, "/service/Browse/FILESYSTEM",true);
		try {
			//Add the paging info only if required
			String pagingInfo = "<browseRequestPagingMetaInfo/>";
			// The first page sends an empty paging element; later pages send totalItemCount as
			// both the actual and the minimum total count.
			if (pageStart > 0) {
				pagingInfo = "<browseRequestPagingMetaInfo actualTotalCount=\""+totalItemCount+"\" minTotalCount=\""+totalItemCount+"\" />";
			}
			String path = browsePath;
			// For a live browse the separator from getExtra() is appended unless the path already
			// equals it, ignoring case: with separator "/", browsePath "/home" becomes "/home/"
			// while "/" stays "/".
			if (liveBrowse) {
				if (!browsePath.equalsIgnoreCase(backupItem.getExtra())) {
					path += backupItem.getExtra();
				} else {
					path = browsePath;
				}
			}
			

			// retrieveFacets fills both retrieveFacets and findQuery. clientId and subclientId
			// carry getItemState() and getVersion(), which parseBrowseItems also stores on each
			// item as sequence and depth.
			StringBuffer browseRequest = new StringBuffer( 
					"<databrowse_WebBrowseRequest clientId=\"" + backupItem.getItemState() + "\"" +
							" retrieveFacets=\"" + retrieveFacets  + "\"" +
							" clientName=\"" + CVUtilMethods.transformString(backupItem.getName()) + "\"" +
							" instanceId=\"" + backupItem.getRevision() + "\"" +
							" subclientId=\"" + backupItem.getVersion() + "\"" +
							" findQuery=\"" + retrieveFacets + "\"" +
							" applicationId=\"" + backupItem.getFlags() + "\"" +
							" foldersOnly=\"" + foldersOnly + "\"" +
							" filesOnly=\"" + filesOnly + "\"" + 
							" viewVersions=\"" + viewVersions + "\"" +
							" userGuid=\"" + userName + "\"" +
							" backupsetId=\"" + backupItem.getCount() + "\"" +
							" showDeletedItems=\"" + showDeleted + "\"" +
							" browsePath=\"" +  CVUtilMethods.transformString(path) + "\"" +
							" fromTime=\"" + fromTime + "\"" +
							" toTime=\"" + toTime + "\"" +
							" appType=\"0\" " +
							" startIndex=\"" + pageStart + "\"" +
							" pageSize=\"" + itemsOnPage + "\"" +
							" contentIndexingEnabled=\"" + (backupItem.isArchived()?1:0) + "\""
					);
			// Keywords are sent only with a facet search, and only when non-empty.
			if (retrieveFacets && searchKeywords != null && TextUtils.isEmpty(searchKeywords) == false) {
				String search = searchKeywords;
				browseRequest.append(" searchKeywords=\""+CVUtilMethods.transformString(search)+"\"");
			}
			// Share folder browses name the share folder id; the isDirectoryShareFolder flag is
			// added only when the dirShareFolder argument was false.
			if(shareFolderBrowse){
				if(!directoryShareFolder){
					browseRequest.append(" isDirectoryShareFolder=\"1\"");
				}
				browseRequest.append(" shareFolderId=\""+shareFolderId+"\"");
			}
			
			// Reuse the stored browse session id when browsing the same client
			if ((viewVersions)||(retrieveFacets)||(shareFolderBrowse)||((searchKeywords != null)&&(!searchKeywords.isEmpty()))||(!folderBrowse)) {
				browseRequest.append(">");
			} else {
				synchronized (sessionLock) {
					if (!liveBrowse) {
						if (backupItem.getItemState() == sessionClientId) {
							browseRequest.append(" browseSessionId=\""+browseSessionId+"\">");
						} else {browseRequest.append(">");}
					} else {
						if (backupItem.getItemState() == secondarySessionClientId) {
							browseRequest.append(" browseSessionId=\""+secondaryBrowseSessionId+"\">");
						} else {browseRequest.append(">");}
					}
				}
			}
			
			// View name lists are requested only for non-live browses against servers that
			// AppPrefs reports as service pack seven or later.
			if(!liveBrowse){
				if(AppPrefs.isServicePackSevenOrLater(context)){
					browseRequest.append("<browseViewNameList val=\"SmartContent\"/>");
					browseRequest.append("<browseViewNameList val=\"default\"/>");
				}
				
			}
			browseRequest.append(pagingInfo + buildFacetRequests(facetNames, facetValues));
			browseRequest.append(buildSortFields(sortOrder, retrieveFacets));
			browseRequest.append("</databrowse_WebBrowseRequest>");
			
			// sendBrowseRequest may renew the session and resend once, so this is the second reply
			// when the first was unauthorized and renewal succeeded.
			HttpResponse response = sendBrowseRequest(webConsoleUrl, browseRequest.toString(), task, shareToken);
			log.debug("Live Browse - " + liveBrowse + " Server End : " + System.currentTimeMillis());
			
			if (response.getError()) {
				// Only error code 9999 shows the no-network toast; any other transport error
				// returns the empty ResultSet without a message.
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String xmlResponse = response.getBody();
				log.debug("Browse response is - "+xmlResponse);

				if (!task.isCancelled()) {
					SAXReader reader = createXmlReader();
					
					// The body is parsed again here, after the check in sendBrowseRequest, to read
					// the items and the error text.
					Document response_doc = reader.read(new StringReader(xmlResponse));
					String error = CVUtilMethods.getXmlText(response_doc, "//databrowse_BrowseResponseWrapper/error/@errorMessage");
					// The server's error text is kept in token so callers can inspect it.
					resultSet.token = error;
					if (error == null || error.trim().length() <=0) {
						
						resultSet.items = parseBrowseItems(response_doc, backupItem.getItemState(),
								backupItem.getVersion(), retrieveFacets, 
								backupItem.getExtra(), task,
								false, backupItem, shareFolderId, shareToken, false, null, null);
						
						// complete is set only for the first page; later pages leave it at its
						// default.
						if (pageStart == 0) {
							resultSet.complete = true;
						}
						// On success errorMessage holds the browse path, which the background
						// refresh log line in browseWithCache prints.
						resultSet.errorMessage = browsePath;
						int totalCount = 0;
						try {
							// pageIndex receives the raw item count and totalCount the page count:
							// 53 items at 25 per page gives ceil(2.12) = 3. If reading the count
							// throws, it is ignored and the count stays 0, giving 0 pages.
							totalCount = CVUtilMethods.getXmlInt(response_doc, 
									"//databrowse_BrowseResponseWrapper/pagingMetaInfo/@actualTotalCount");
							resultSet.pageIndex = totalCount;
						} catch(Exception ex) {
						}
						float pages = (float)totalCount / itemsOnPage;
						int totalPages = (int)Math.ceil(pages);
						resultSet.totalCount = totalPages;
						// Only plain, non-live folder listings with a nonzero count are cached;
						// viewVersions here is the flatListing value passed from browseWithCache.
						if ((!retrieveFacets) && (!foldersOnly) && (!liveBrowse) && (!viewVersions) && (!shareFolderBrowse)) {
							
							if(totalCount != 0) {
								saveCache(backupItem, userName, browsePath, pageStart, itemsOnPage, resultSet, sortOrder);
							}
						}
						
						if (retrieveFacets) {
							Map<String, List<KeyValue>> facetMap = parseFacets(response_doc, 
									backupItem.getItemState(), 
									backupItem.getVersion(), retrieveFacets, 
									backupItem.getExtra(), task);
							resultSet.itemsByKey = facetMap;
						}
					} else if (error.contains(AppConstants.UNAUTHORIZED_REQUEST_CODE)) {
						LoginHandler.renewSession(context);
						task.cancel(true);
					}
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultSet;
	}
	
	/**
	 * Sends the request and, if the reply parses and carries the unauthorized error code, renews
	 * the login and resends the same body once. A cancelled task, a transport error, a failed
	 * renewal or an unparsable body return the first response unchanged.
	 */
	private HttpResponse sendBrowseRequest(String wcUrl, String requestBody, AsyncTask<String, Void, ResultSet> task, String shareToken) {

		log.debug("The browse request sent is - "+maskPassword(requestBody));
		
		HttpResponse response = executeRequest( wcUrl, requestBody, shareToken);
		try {
			if (!response.getError()) {
				String xmlResponse = response.getBody();
				if (!task.isCancelled()) {
					SAXReader reader = createXmlReader();
					Document response_doc = reader.read(new StringReader(xmlResponse));
					String error = CVUtilMethods.getXmlText(response_doc, "//databrowse_BrowseResponseWrapper/error/@errorMessage");
					if (error != null && error.trim().length() > 0 && error.contains(AppConstants.UNAUTHORIZED_REQUEST_CODE)) {
						//The token session has expired. Renew and re-send the browse request
						boolean reLoginResult = false;
						// Locking on the class makes renewals from every instance and from
						// background refresh threads run one at a time.
						synchronized (BrowseListHandler.class) {
                            reLoginResult = LoginHandler.renewSession(context);
						}
						if (reLoginResult) {
							response = executeRequest( wcUrl, requestBody, shareToken);
						}
					}
				}
			}
		} catch (DocumentException e1) {
			// Keep the first response when it can't be parsed
		}
		return response;
	}

	// Send browse request
	private HttpResponse executeRequest(String wcUrl, String requestBody, String shareToken){
		HttpRequest request = HttpRequest.post(wcUrl, requestBody);

		if (shareToken !=null  && !TextUtils.isEmpty(shareToken))
		{
			Map<String, String> customHeader = new HashMap<>();
			customHeader.put("Authsharetoken",shareToken);
			request.setHeaders(customHeader);
		}


		log.info(" Server Start : " + System.currentTimeMillis());
		HttpResponse  response = ApiClient.send(context, request);
		log.info(" Server End : " + System.currentTimeMillis());
		return response;
	}


	/**
	 * Browses a machine's network share with the given user id and password, with no facets,
	 * keywords, session id or caching. Like browseLive, it never throws: any exception is logged
	 * and the ResultSet built so far is returned.
	 */
	public ResultSet browseNetworkShare(BackupItem2 backupItem,
								 String userName, boolean showDeleted,
								 String browsePath, int pageStart, int itemsOnPage,
								 AsyncTask<String, Void, ResultSet> task, FileSortOrder sortOrder, int totalItemCount, String userId, String password) {
		
		// Browse a network share without a time range
		fromTime = -1;
		toTime = -1;
		// The password is Base64-encoded from the platform default charset and trimmed of the line
		// break Base64.DEFAULT appends, so "pw" becomes "cHc="; a blank password is sent as it is.
		if(password != null && password.trim().length() >0) {
			password = Base64.encodeToString(password.getBytes(), Base64.DEFAULT).trim();
		}
		ResultSet resultSet = new ResultSet();
		try {
			
			//Add the paging info only if required
			String pagingInfo = "<browseRequestPagingMetaInfo/>";
			if (pageStart > 0) {
				pagingInfo = "<browseRequestPagingMetaInfo actualTotalCount=\""+totalItemCount+"\" minTotalCount=\""+totalItemCount+"\" />";
			}
			

			StringBuffer browseRequest = new StringBuffer( 
					"<databrowse_WebBrowseRequest clientId=\"" + backupItem.getItemState() + "\"" +
							" retrieveFacets=\"" + false  + "\"" +
							" clientName=\"" + CVUtilMethods.transformString(backupItem.getName()) + "\"" +
							" instanceId=\"" + backupItem.getRevision() + "\"" +
							" subclientId=\"" + backupItem.getVersion() + "\"" +
							" findQuery=\"" + false + "\"" +
							" applicationId=\"" + backupItem.getFlags() + "\"" +
							" foldersOnly=\"" + false + "\"" +
							" filesOnly=\"" + false + "\"" + 
							" viewVersions=\"" + false + "\"" +
							" userGuid=\"" + userName + "\"" +
							" backupsetId=\"" + backupItem.getCount() + "\"" +
							" showDeletedItems=\"" + showDeleted + "\"" +
							" browsePath=\"" +  CVUtilMethods.transformString(browsePath) + "\"" +
							" fromTime=\"" + fromTime + "\"" +
							" toTime=\"" + toTime + "\"" +
							" appType=\"0\" " +
							" startIndex=\"" + pageStart + "\"" +
							" searchKeywords=\""+CVUtilMethods.transformString("")+"\"" +
							" pageSize=\"" + itemsOnPage + "\"" +
							" contentIndexingEnabled=\"" + (backupItem.isArchived()?1:0) + "\""
					);

			// These attributes mark the request as a machine browse; the encoded password is
			// masked before the request is logged below.
			browseRequest.append(" machineBrowse=\"true\"");
			browseRequest.append(" machineUserName=\"" + userId + "\"");
			browseRequest.append(" machinePassword=\"" + password + "\"");
			
			browseRequest.append(">");
			browseRequest.append(pagingInfo);
			browseRequest.append((buildSortFields(sortOrder, false)));
			browseRequest.append("</databrowse_WebBrowseRequest>");
			Log.d("BrowseListHandler", "Browse request for network share is - "+maskPassword(browseRequest.toString()));
			String webConsoleUrl = RequestBuilder.buildWebConsoleUrl(context, "/service/Browse/FILESYSTEM",true);
			HttpResponse response = sendBrowseRequest(webConsoleUrl, browseRequest.toString(), task,"");
			
			if (response.getError()) {
				if (response.getErrorCode() == 9999) {
					CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
				}
			} else {
				String xmlResponse = response.getBody();
				log.debug("Browse response for network share - "+xmlResponse);
				if (!task.isCancelled()) {
					SAXReader reader = createXmlReader();
					
					Document response_doc = reader.read(new StringReader(xmlResponse));
					String error = CVUtilMethods.getXmlText(response_doc, "//databrowse_BrowseResponseWrapper/error/@errorMessage");
					resultSet.token = error;
					if (error == null || error.trim().length() <=0) {
						// With machineBrowse true, parseBrowseItems stores the user id and encoded
						// password on every parsed item.
						resultSet.items = parseBrowseItems(response_doc, backupItem.getItemState(),
								backupItem.getVersion(), false,
								backupItem.getExtra(), task,
								false, backupItem, 0, "", true, userId, password);
						
						if (pageStart == 0) {
							resultSet.complete = true;
						}
						resultSet.errorMessage = browsePath;
						int totalCount = 0;
						try {
							totalCount = CVUtilMethods.getXmlInt(response_doc,
									"//databrowse_BrowseResponseWrapper/pagingMetaInfo/@actualTotalCount");
							resultSet.pageIndex = totalCount;
						} catch(Exception ex) {
						}
						float pages = (float)totalCount / itemsOnPage;
						int totalPages = (int)Math.ceil(pages);
						resultSet.totalCount = totalPages;
					} else if (error.contains(AppConstants.UNAUTHORIZED_REQUEST_CODE)) {
						LoginHandler.renewSession(context);
						task.cancel(true);
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception while fetching browse result for network share - "+browsePath+ " exception is - "+e.getMessage());
		}
		
		return resultSet;
	}
	
	/**
	 * Turns each dataResultSet node into a BackupItem and stops early, keeping the items built so
	 * far, once the task is cancelled. Unless this is a search, a flat listing or a network call,
	 * it first records the reply's session id for browseLive to reuse. Both callers pass the share
	 * folder id as level and the share token as extension, with 0 and an empty string from
	 * browseNetworkShare.
	 */
	private List<BackupItem> parseBrowseItems(
			Document response_doc, int backupId, int backupSetId, boolean search,
			String separator, AsyncTask<String, Void, ResultSet> task, boolean network, BackupItem2 backupItem,
			int level, String extension, boolean machineBrowse, String machineUserName, String machinePassword) {
		
		if (separator == null) {
			separator = "\\";
		} 
		
		// Taken before the loop because share folder items may switch separator per item; the
		// itemPath handling below keeps using this first choice.
		boolean isBackslashSeparator = separator.equals("\\");

		if (!search && !flatListing && !network) {
			Node session = response_doc.selectSingleNode("//databrowse_BrowseResponseWrapper/browseResponse/session");
			if ((session != null) && (CVUtilMethods.getXmlText(session, "@sessionId") != null) 
					&& (CVUtilMethods.getXmlText(session, "@sessionId").length() > 0)) {
				// Writing under sessionLock keeps each id paired with its item state for the
				// readers in browseLive.
				synchronized (sessionLock) {
					if (!liveBrowse) {
						browseSessionId = CVUtilMethods.getXmlText(session, "@sessionId");
						sessionClientId = backupId;
					} else {
						secondaryBrowseSessionId = CVUtilMethods.getXmlText(session, "@sessionId");
						secondarySessionClientId = backupId;
					}
				}
			}
		}
		
		String itemsPath = "//databrowse_BrowseResponseWrapper/browseResponse/browseResult/dataResultSet";
		List<BackupItem> itemsList = new ArrayList<BackupItem>();
		
		List responseList = response_doc.selectNodes(itemsPath);
		int counter = 1;
		log.info("Live Browse - " + liveBrowse + " Iterate Start : " + System.currentTimeMillis());
		for (Object object : responseList) {
			if (task.isCancelled()) {
				break;
			}
			BackupItem item = new BackupItem();
			
			// Share folder items are read-only and take the level and extension passed in; other
			// items are level 0 and writable.
			if (shareFolderBrowse) {
				item.setLevel(level);
				item.setReadOnly(true);
				if (!TextUtils.isEmpty(extension)) {
					item.setExtension(extension);
				}
			} else {
				item.setLevel(0);
				item.setReadOnly(false);
			}
			
			if (machineBrowse){
				item.setChecked(true);
				item.setContentType(machineUserName);
				item.setSummary(machinePassword);
			}
			if (liveBrowse) {
				item.setShared(true);
			} else {
				item.setShared(false);
			}
			item.setSequence(backupId);
			item.setDepth(backupSetId);
			Node node = (Node)object;
			// Each dataResultSet needs a flags child, since its attributes are read without a null
			// check; directory="1" marks a folder, and any mountPoint attribute calls
			// setDeleted(true). Exceptions here leave this method and reach the caller's catch.
			Element utilityLink = (Element) node.selectSingleNode("flags");
			if (utilityLink.attributeValue("directory") != null 
					&& Integer.parseInt(utilityLink.attributeValue("directory")) == 1) {
				item.setFolder(true);
			}
			
			if (utilityLink.attributeValue("mountPoint") != null) {
				item.setDeleted(true);
			}
				
			utilityLink = (Element)node;
			int versionNumber = 0;
			
			// The version attribute feeds itemType and, for flat listings, the index added to the
			// shown file name.
			if (utilityLink.attributeValue("version") != null) {
				versionNumber = Integer.parseInt(utilityLink.attributeValue("version"));
				Log.d("BrowseListHandler", "Version number is - "+versionNumber);
				item.setItemType(versionNumber);
			}
			
			// Search results keep only the part after the last separator, from displayName for
			// files and from name for folders: with separator \ the path C:\data\a.txt becomes
			// a.txt.
			if (!search) {
				if (flatListing) {
					item.setPath(CVUtilMethods.addIndexToFileName(CVUtilMethods.decodeHexEscapes(CVUtilMethods.getXmlText(node, "@displayName")),versionNumber));
				} else {
					item.setPath(CVUtilMethods.decodeHexEscapes(utilityLink.attributeValue("displayName")));
				}
			} else {
				if (!item.folder) {
					item.setPath(CVUtilMethods.substringAfterLast(CVUtilMethods.decodeHexEscapes(utilityLink.attributeValue("displayName")), separator));	
				} else {
					item.setPath(CVUtilMethods.substringAfterLast(CVUtilMethods.decodeHexEscapes(utilityLink.attributeValue("name")), separator));
				}
			}
			
			if (utilityLink.attributeValue("size") != null) {
				item.setTotalBytes(Long.parseLong(utilityLink.attributeValue("size")));
			}

			// Pairs of backslashes in the decoded path collapse to one, so C:\\data becomes
			// C:\data before the name and parent are cut from it.
			String pathForTimestamp = CVUtilMethods.decodeHexEscapes(utilityLink.attributeValue("path"));

			if (pathForTimestamp.contains("\\\\")) {
				pathForTimestamp = pathForTimestamp.replace("\\\\","\\");
			}

			// Share folder items choose / when the path contains one and backslash otherwise, and
			// that choice replaces separator for this item and every later one. The name keeps the
			// first separator and everything after it: share/docs/a.txt gives /docs/a.txt, and a
			// path with no separator is used whole.
			if(shareFolderBrowse){
				String directoryShareFolderSeparator = "\\";
				if (pathForTimestamp.contains("/")){
					directoryShareFolderSeparator = "/";
				}

				if (pathForTimestamp.contains(directoryShareFolderSeparator)){
					if (directoryShareFolderSeparator == "\\") {
						item.setName(pathForTimestamp.substring(pathForTimestamp.indexOf('\\'),pathForTimestamp.length()));
						separator = directoryShareFolderSeparator;
					}else {
						item.setName(pathForTimestamp.substring(pathForTimestamp.indexOf('/'), pathForTimestamp.length()));
						separator = directoryShareFolderSeparator ;
					}
				}else{
					item.setName(pathForTimestamp);
					separator = directoryShareFolderSeparator ;
				}

			} else {
				item.setName(pathForTimestamp);
			}

			// The parent part, everything before the last separator, goes into timestamp:
			// C:\data\a.txt gives C:\data, and a path without the separator is stored whole.
			if (pathForTimestamp.contains(separator)) {
				if (separator.equals("\\")){
					if (pathForTimestamp.lastIndexOf("\\") != -1 && pathForTimestamp.length() >= pathForTimestamp.lastIndexOf("\\")){
						item.setTimestamp(pathForTimestamp.substring(0 , pathForTimestamp.lastIndexOf("\\")));
					}

				} else {
					if (pathForTimestamp.lastIndexOf("/") != -1 && pathForTimestamp.length() >= pathForTimestamp.lastIndexOf("/")){
						item.setTimestamp(pathForTimestamp.substring(0 , pathForTimestamp.lastIndexOf("/")));
					}
				}

			} else{
				item.setTimestamp(pathForTimestamp);
			}
			// modificationTime is read as seconds and stored in milliseconds, so 90 becomes 90000.
			if (utilityLink.attributeValue("modificationTime") != null) {
				item.setBytes(Long.parseLong(utilityLink.attributeValue("modificationTime")) * 1000);
			}

			// advancedData attributes are copied onto item fields as they stand; an absent
			// attribute leaves its field untouched, while a present value that is not a number
			// throws.
			Element advancedData = (Element) node.selectSingleNode("advancedData");
			if (advancedData != null) {
				
				if (advancedData.attributeValue("archiveFileId") != null) {
					item.setClientId(Integer.parseInt(advancedData.attributeValue("archiveFileId")));
				}
				if (advancedData.attributeValue("archiveGroupId") != null){
					item.setChildCount(Integer.parseInt(advancedData.attributeValue("archiveGroupId")));
				}
				if (advancedData.attributeValue("backupTime") != null) {
					item.setModified(Long.parseLong(advancedData.attributeValue("backupTime")));
				}
				if (advancedData.attributeValue("offset") != null) {
					item.setRevision(Long.parseLong(advancedData.attributeValue("offset")));
				}
				if (advancedData.attributeValue("objectGuid") != null) {
					item.setSeparator(advancedData.attributeValue("objectGuid"));
				}
				
				Element sourceCommServer = (Element)advancedData.selectSingleNode("sourceCommServer");
				if ((sourceCommServer != null) && (sourceCommServer.attributeValue("commCellId") != null)) {
					item.setStatus(Integer.parseInt(sourceCommServer.attributeValue("commCellId")));
				}
				
				Element dmStub = (Element)advancedData.selectSingleNode("browseMetaData/dmStubData");
				if ((dmStub != null) && (dmStub.attributeValue("guid") != null)) {
					item.setLabel(dmStub.attributeValue("guid"));
				}

				Element mediaAgent = (Element)advancedData.selectSingleNode("advConfig/browseAdvancedConfigResp");
				if(mediaAgent != null && mediaAgent.attributeValue("commcellNumber") != null){
					item.setSortOrder(Integer.parseInt(mediaAgent.attributeValue("commcellNumber")));
				}

				// parentPath follows the first separator: for backslash one leading backslash is
				// dropped (\Users\a becomes Users\a), otherwise a leading / is added (home/a
				// becomes /home/a). Without a usable itemPath it falls back to the item name, and
				// items without advancedData get no parentPath here.
				Element itemPathElement= (Element)advancedData.selectSingleNode("browseMetaData/browseViewLinkData");
				if (itemPathElement != null && itemPathElement.attributeValue("itemPath") != null) {

					String itemPath = itemPathElement.attributeValue("itemPath");
					
					if(itemPath != null && !itemPath.isEmpty())
					{
						if(isBackslashSeparator)
						{
							if(itemPath.startsWith("\\"))
							{
								itemPath = itemPath.substring(1,itemPath.length());
							}
						}
						else
						{
							if(!itemPath.startsWith("/"))
							{
								itemPath = "/"+itemPath;
							}
						}
						item.setParentPath(itemPath);
					}
					else
					{
						item.setParentPath(item.getName());
					}
				}
				else 
				{
					item.setParentPath(item.getName());
				}
			} 
			
			//Logic to replace the Ugly look of this list with the modern alternative names

			if (!liveBrowse && item.folder && item.name.startsWith("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {

				// The exact identifier becomes a pinned Libraries entry with priority 1; deeper
				// paths under it are renamed by LibraryPaths.applyFolderPath with the separator in
				// force for this item. None of this applies to live browses.
				if (item.name.equalsIgnoreCase("{20d03aa2-7726-42d8-8381-fdda7a8a1c47}")) {
					item.setPath("Libraries");
					item.pinned = true;
					item.priority = 1;
				}
				else {
					LibraryPaths.applyFolderPath(item,separator);
				}
			}

			itemsList.add(item);
			counter ++;
		}
		log.info("Live Browse - " + liveBrowse + " Iterate End : " + System.currentTimeMillis());
		return itemsList;
	}
	
	/**
	 * Builds one KeyValue list per facet name, kept in reply order by the LinkedHashMap. SIZEINKB
	 * reads rangeParameter elements, MODIFIED_TIME_ROUND reads dateParameter, and every other
	 * name, EXT_NAME included, reads stringParameter. A facet with a single parameter keeps an
	 * empty list, because values are only read when more than one is found. Stops early on
	 * cancellation.
	 */
	private Map<String, List<KeyValue>> parseFacets(
			Document response_doc,  int backupId, int backupSetId, boolean search,
			String separator, AsyncTask<String, Void, ResultSet> task) {
		Map<String, List<KeyValue>> itemsMap = new LinkedHashMap<String, List<KeyValue>>();
		String sessionPath = "//databrowse_BrowseResponseWrapper/browseResponse/browseResult/facetResults/facetResult";
		String facetElementName;
		
		List responseList = response_doc.selectNodes(sessionPath);
		
		log.info("Facet Iterate Start : " + System.currentTimeMillis());
		for (Object object : responseList) {
			if(task.isCancelled()) {
				break;
			}
			Node node = (Node) object;
			facetElementName = CVUtilMethods.getXmlText( node, "@name");
			List<KeyValue> list = itemsMap.get(facetElementName);
			if (list == null) {
				list = new ArrayList<KeyValue>();
				itemsMap.put(facetElementName, list);
			}
			
			//Check if the facet node has multiple filters defined.
			
			if (facetElementName.equalsIgnoreCase("EXT_NAME")) {
				// The XPath starts with //, so it searches the whole document for facetResult
				// elements with this name, not only below this node.
				List values = (List)node.selectNodes("//facetResult[@name='"+facetElementName+"']/stringParameter");
						
				if (values.size() > 1) {
					
					String previousXml = null;

					for (Object valueNode : values) {
						Node nVal = (Node) valueNode;
						
						String elementXml = nVal.asXML();
						KeyValue kv;
						
						try {
							// Each parameter is parsed together with the XML of the one before it,
							// null for the first; a value that fails to parse is skipped but still
							// becomes the previous XML for the next.
							kv = SearchParamParser.parseParameter(facetElementName, elementXml, previousXml);
					        list.add(kv);
					    } catch (DocumentException e) {
							e.printStackTrace();
						}
						previousXml = elementXml;
					}
				} 
			} else if (facetElementName.equalsIgnoreCase("MODIFIED_TIME_ROUND")) {
				// Date facets use the same pairing of each value with its predecessor.
				List values = (List)node.selectNodes("//facetResult[@name='"+facetElementName+"']/dateParameter");		
				if (values.size() > 1) {
					
					String previousXml = null;

					for (Object valueNode : values) {
						Node nVal = (Node) valueNode;
						
						String elementXml = nVal.asXML();
						KeyValue kv;
						
						try {
							kv = SearchParamParser.parseParameter(facetElementName, elementXml, previousXml);
					        list.add(kv);
					    } catch (DocumentException e) {
							e.printStackTrace();
						}
						previousXml = elementXml;
					}
				}
			} else if (facetElementName.equalsIgnoreCase("SIZEINKB")) {
				// Range facets pair each value with the previous one in the same way.
				List values = (List)node.selectNodes("//facetResult[@name='"+facetElementName+"']/rangeParameter");		
				if (values.size() > 1) {
					
					String previousXml = null;

					for (Object valueNode : values) {
						Node nVal = (Node) valueNode;
						
						String elementXml = nVal.asXML();
						KeyValue kv;
						
						try {
							kv = SearchParamParser.parseParameter(facetElementName, elementXml, previousXml);
					        list.add(kv);
					    } catch (DocumentException e) {
							e.printStackTrace();
						}
						previousXml = elementXml;
					}
				}
			} else {
				// Names not matched above are handled as string facets.
				List values = (List)node.selectNodes("//facetResult[@name='"+facetElementName+"']/stringParameter");
				if (values.size() > 1) {
					
					String previousXml = null;

					for (Object valueNode : values) {
						Node nVal = (Node) valueNode;
						
						String elementXml = nVal.asXML();
						KeyValue kv;
						
						try {
							kv = SearchParamParser.parseParameter(facetElementName, elementXml, previousXml);
					        list.add(kv);
					    } catch (DocumentException e) {
							e.printStackTrace();
						}
						previousXml = elementXml;
					}
				}
			}
		}
		log.info("Facet Iterate End : " + System.currentTimeMillis());
		return itemsMap;
	}

}
