/*
 * Reads and changes file tags through web console endpoints, choosing share-scoped URLs when a
 * ShareRequest is given and plain drive URLs otherwise. A single file's tags come from a
 * comma-separated attribute, several files get the tags the server reports as common to all the
 * posted GUIDs, and updates post a tag list with the GUIDs to an add or remove endpoint. Outcomes
 * return as a PathCrumb index, either alone or inside a ServerProfile with the tag names. Network
 * error code 9999 shows a toast, and parse errors are logged and leave the default objects.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.util.Log;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.profile.ServerProfile;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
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

public class TagService {
    private static final String TAG = TagService.class.getSimpleName();
    private Context context;
    private static Logger logger = LoggerFactory.getLogger(TagService.class);

    public TagService(Context context) {
        this.context = context;

    }


    public ServerProfile getTagsForFiles(List<BackupItem> files, ShareRequest request) {
        // Exactly one file uses the per-file endpoint; any other count, including an empty list,
        // goes to the common-tags request.
        if (files.size() == 1) {
            BackupItem file = files.get(0);
            return getTagsForFile(file, request);
        }
        return getCommonTags(files, request);
    }

    public ServerProfile getTagsForFile(BackupItem file, ShareRequest request) {
        // server receives the status crumb and names the tag list; both are set even when the
        // request fails.
        ServerProfile tags = new ServerProfile();
        PathCrumb crumb = new PathCrumb();
        List<String> list = new ArrayList<String>();
        String endPointUrl = null;
        if (request != null) {
            // The request's version is used as the share id and the file's name as the file or
            // folder id.
            endPointUrl =
                    TemplateBuilder.of("/drive/share/{shareId}/file/{fileOrfolderId}/tags").put("shareId", request.version)
                            .put("fileOrfolderId", file.name).build();
        } else {
            endPointUrl = TemplateBuilder.of("/drive/file/{fileOrfolderId}/tags").put("fileOrfolderId", file.name).build();
        }
        String serviceUrl = RequestBuilder.buildWebConsoleUrl(context, endPointUrl, false);
        try {

            HttpRequest httpRequest = HttpRequest.get(serviceUrl);
            HttpResponse response = ApiClient.send(context, httpRequest);

            if (response.getError()) {
                int errorCode = response.getErrorCode();
                if (errorCode == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String responseString = response.getBody();
                SAXReader xmlReader = createXmlReader();
                Document document = xmlReader.read(new StringReader(responseString));
                Node errorNode = document.selectSingleNode("//App_GetTagsResp/error");
                int code = CVUtilMethods.getXmlInt(errorNode, "@errorCode");
                // A code of 200 is stored as 0, so 0 means success for either reply; other codes
                // are stored as they are, e.g. 5 gives index 5 and no tags.
                if (code == 200) {
                    crumb.setIndex(0);
                } else {
                    crumb.setIndex(code);
                }
                crumb.setLabel(CVUtilMethods.getXmlText(errorNode, "@errorMessage"));
                if (code == 0 || code == 200) {
                    Element root = document.getRootElement();
                    // The tags are read from the root element's attribute, not from the error
                    // element.
                    if (root.attributeValue("tags") != null) {
                        String tagValues = root.attributeValue("tags");
                        if (tagValues.length() > 0) {
                            list.addAll(splitTags(tagValues));
                        }
                    }
                }
            }

        } catch (DocumentException e) {
            logger.error("Error parsing the response xml - " + e.getMessage());

        }
        // After a network or parse error the crumb stays as constructed and the list empty.
        tags.setServer(crumb);
        tags.setNames(list);
        return tags;
    }


    public ServerProfile getCommonTags(List<BackupItem> files, ShareRequest request) {
        ServerProfile tags = new ServerProfile();
        PathCrumb crumb = new PathCrumb();
        List<String> list = new ArrayList<String>();
        String endPointUrl = null;
        if (request != null) {
            endPointUrl = TemplateBuilder.of("/drive/share/{shareId}/tags/common").put("shareId", request.version).build();
        } else {
            endPointUrl = TemplateBuilder.of("/drive/tags/common").build();
        }
        String serviceUrl = RequestBuilder.buildWebConsoleUrl(context, endPointUrl, false);
        try {
            StringBuilder postData = new StringBuilder();
            postData.append("<Api_TagsReq>");
            for (BackupItem item : files) {
                postData.append("<fileFolderInfo fileGUID=\"" + item.name + "\"/>");
            }
            postData.append("</Api_TagsReq>");
            Log.d(TAG, "Get Tags in Common request - " + postData.toString());

            HttpRequest httpRequest = HttpRequest.post(serviceUrl, postData.toString());
            HttpResponse response = ApiClient.send(context, httpRequest);

            if (response.getError()) {
                int errorCode = response.getErrorCode();
                if (errorCode == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String responseString = response.getBody();
                Log.d(TAG, "Get Tags in Common response - " + responseString);
                SAXReader xmlReader = createXmlReader();
                Document document = xmlReader.read(new StringReader(responseString));
                // Each tags element contributes its val attribute; unlike getTagsForFile, no
                // status is written to the crumb.
                List<Node> nodes = document.selectNodes("//Api_TagsSearchResp/tags");
                for (Node node : nodes) {
                    list.add(CVUtilMethods.getXmlText(node, "@val"));
                }
            }
        } catch (DocumentException e) {
            logger.error("Error parsing the response xml - " + e.getMessage());
        }
        tags.setServer(crumb);
        tags.setNames(list);
        return tags;
    }

    private List<String> splitTags(String tagValues) {
        List<String> splitedValues = new ArrayList<String>();
        // Values are not trimmed, and String.split drops trailing empty strings while keeping
        // leading ones: "a, b," gives "a" and " b", while ",a" gives "" and "a".
        String[] tagArray = tagValues.split(",");
        for (int count = 0; count < tagArray.length; ++count) {
            splitedValues.add(tagArray[count]);
        }
        return splitedValues;
    }

    /**
     * This method return success or failure code.
     */
    public PathCrumb updateTags(List<BackupItem> files, String tags, boolean isDeleted, ShareRequest request) {
        // The index becomes -1 when the first resp element has a non-empty errorMessage and 0 when
        // it has none; on a failed request or no resp element the crumb stays as constructed.
        PathCrumb pathCrumb = new PathCrumb();
        String endPointUrl = null;
        if (request != null) {
            // isDeleted picks the remove endpoint; otherwise the tags are added through the plain
            // tags endpoint.
            endPointUrl = isDeleted ? TemplateBuilder.of("/drive/share/{shareId}/tags/remove").put("shareId", request.version)
                    .build() : TemplateBuilder.of("/drive/share/{shareId}/tags").put("shareId", request.version).build();
        } else {

            endPointUrl = isDeleted ? "/drive/tags/remove" : "/drive/tags";
        }
        String serviceUrl = RequestBuilder.buildWebConsoleUrl(context, endPointUrl, false);
        try {
            StringBuilder postData = new StringBuilder();
            postData.append("<Api_TagsReq values=\"" + CVUtilMethods.transformString(tags) + "\">");
            for (BackupItem item : files) {
                postData.append("<fileFolderInfo fileGUID=\"" + item.name + "\"/>");
            }
            postData.append("</Api_TagsReq>");
            Log.d(TAG, "End point url is - " + serviceUrl);
            Log.d(TAG, "Request to add or delete is - " + postData.toString());
            HttpRequest httpRequest = HttpRequest.post(serviceUrl, postData.toString());
            HttpResponse response = ApiClient.send(context, httpRequest);

            if (response.getError()) {
                int errorCode = response.getErrorCode();
                if (errorCode == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String responseString = response.getBody();
                SAXReader xmlReader = createXmlReader();
                Document document = xmlReader.read(new StringReader(responseString));
                List nodesList = document.selectNodes("//Api_TagsRespList/resp");
                Node node;
                // Only the first resp element is checked, even when several files were posted.
                if (nodesList != null && !nodesList.isEmpty()) {
                    node = (Node) nodesList.get(0);
                    String errorMsg = CVUtilMethods.getXmlText(node, "@errorMessage");
                    if (errorMsg != null && !errorMsg.isEmpty()) {
                        pathCrumb.setIndex(-1);
                    } else {
                        pathCrumb.setIndex(0);
                    }

                }
            }
        } catch (DocumentException e) {
            logger.error("Exception while adding or deleting a tag - " + e.getMessage());
        }
        return pathCrumb;
    }

    /**
     * Creates a reader that never resolves external entities of a response.
     */
    private static SAXReader createXmlReader() {
        SAXReader xmlReader = new SAXReader();
        xmlReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // As in LoginService, the empty InputSource keeps the parser from fetching any
                // DOCTYPE or external entity.
                return new InputSource(new StringReader(""));
            }
        });
        return xmlReader;
    }

}
