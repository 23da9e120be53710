/*
 * Sends discussion and comment requests for a backup item, a share, or a file inside a share, as
 * XML bodies through ApiClient, and turns the XML replies into RecordBinding, NodeBinding,
 * NodeContainer or PathCrumb results. Each public request method first picks one of several URL
 * templates, based on whether a ShareRequest is given, whether the item is starred, and the
 * FS-comments preference. It then builds the URL with RequestBuilder and sends a GET, POST, PUT or
 * DELETE. Replies are read by a reader from newXmlReader, and parseDiscussion, parseCommentTree,
 * parseCommentList and parseComment map the nodes into Record and TreeNode objects. Transport
 * errors, empty bodies and error elements in the XML are recorded as an error code and message on
 * a PathCrumb. updateDiscussionEnabled stores a server flag in per-user shared preferences.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.PathCrumb;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.ActivationState;
import com.telnerex.mobile.base.tree.NodeBinding;
import com.telnerex.mobile.base.tree.NodeContainer;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.RecordBinding;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.tree.TreeNodeTimeComparator;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.TemplateBuilder;
import com.telnerex.mobile.edge.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * One instance holds a Context and the user that was current when it was built, and needs both for
 * every request it sends.
 */
public class DiscussionService {

    /**
     * Assigned in the constructor. The request methods log URLs, raw server replies and exceptions
     * through it.
     */
    Logger logger;

    /**
     * The current user is read once here. User changes made later are not seen by the request
     * bodies, which take the owner userId from this snapshot. updateDiscussionEnabled is the
     * exception, because it reads the user again.
     */
    public DiscussionService(Context context) {
        this.context = context;
        this.session = CurrentUserCache.getCurrentUser();
        logger = LoggerFactory.getLogger(DiscussionService.class);

    }

    /**
     * Passed to RequestBuilder, ApiClient, AppPrefs and the toast helper, and used to open shared
     * preferences.
     */
    private Context context;
    /**
     * Its getCount() value is written as the owner userId in every create, add and edit request
     * body.
     */
    private ViewOptions session;
    /**
     * TAG labels the android.util.Log output of the parsing methods. The request methods log
     * through the slf4j logger instead.
     */
    private static final String TAG = DiscussionService.class.getSimpleName();

    // Parses server XML without resolving external entities.
    private static SAXReader newXmlReader() {
        // A new reader is built for each parse, so no parser state is shared between requests.
        SAXReader xmlReader = new SAXReader();
        xmlReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Because this returns an empty InputSource, any DTD or external entity that a
                // reply refers to is read as empty content, and its systemId is never opened.
                return new InputSource(new StringReader(""));
            }
        });
        return xmlReader;
    }

    /**
     * This method is used to create a discussion.
     */

    public RecordBinding createDiscussion(BackupItem backupItem, ShareRequest shareRequest, List<TreeNode> listOfComments) {

        // The result starts empty. The parsed discussion and the PathCrumb holding the error code
        // and message are attached further down, when the reply body is parsed.
        RecordBinding record = new RecordBinding();
        PathCrumb pathCrumb = new PathCrumb();
        String path = "";
        String fileGUIDtoUse = "";
        // Both branches take backupItem.label. With a null item the value stays an empty string,
        // which only the share-wide route can meet, and that route does not use it.
        if(backupItem != null) {
            if (backupItem.isStarred()) {
                fileGUIDtoUse = backupItem.label;
            }
            else {
                fileGUIDtoUse = backupItem.label;
            }
        }

        // Without a share, backupItem must be non-null, because isStarred is called on it. Starred
        // items use the drive route. Other items use the SubClient route, with backupItem.depth as
        // the subclient id.
        if(shareRequest == null) {
            if(backupItem.isStarred()) {
                path = TemplateBuilder.of("/drive/file/{fileGUID}/Discussion")
                        .put("fileGUID", fileGUIDtoUse)
                        .build();
            }
            else {
                path = TemplateBuilder.of("/SubClient/{subclientId}/file/{fileGUID}/Discussion")
                        .put("subclientId", backupItem.depth)
                        .put("fileGUID", fileGUIDtoUse)
                        .build();
            }
        } else {
            // With a share, a null item targets the whole share folder. For example, share version
            // 42 gives "/ShareFolder/42/Discussion". Otherwise the FS-comments preference chooses
            // between the drive/share route and the ShareFolder file route.
            if (backupItem == null) {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/Discussion")
                        .put("shareId", shareRequest.version)
                        .build();
            } else if (!AppPrefs.isFsCommentsAvailable(context )){
                path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileGUID}/Discussion")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .build();
            } else {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/file/{fileGUID}/Discussion")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .build();
            }
        }

        // The path is joined to the web console base URL. The same call and flag are used by every
        // request method here.
        String url = RequestBuilder.buildWebConsoleUrl(context,path,false);
        logger.debug("Server url for create discussion is - "+ url);
        StringBuffer reqbuf = new StringBuffer();
        // Without a share the body names the item's guid with entity type 111. With a share it
        // names the share id with entity type 7987. The body always carries backupItem.label, even
        // for unstarred items whose URL uses fileGuid.
        if (shareRequest == null)
            reqbuf.append("<Api_Discussion entityGUID =\"" + CVUtilMethods.transformString(backupItem.label)  + "\"  " +
                          "entityType=\"111\">");
        else
            reqbuf.append("<Api_Discussion entityGUID =\"" + shareRequest.version  + "\" entityType=\"7987\">");

        // Each starting comment becomes one comments element, with its name passed through
        // transformString and the current user as owner. An empty list sends a discussion that has
        // only the top-level owner element.
        for(TreeNode comment: listOfComments) {
            reqbuf.append("<comments content=\""+ CVUtilMethods.transformString(comment.getName()) +"\">")
                  .append("<owner userId = \""+ session.getCount() +"\"/>")
                  .append("</comments>");
        }
        // The discussion itself is owned by the same current user who owns each starting comment.
        reqbuf.append("<owner userId = \""+ session.getCount() +"\"/>");
        reqbuf.append("</Api_Discussion>");

        HttpResponse response;
        StringReader reader;

        try {
            // The XML body is sent as a POST to the URL chosen above.
            HttpRequest request = HttpRequest.post(url, reqbuf.toString());
            response = ApiClient.send(context, request);
            // A transport failure sets index -1 and a fixed message. Error code 9999 also shows
            // the no-network toast.
            if (response.getError()) {
                pathCrumb.setIndex(-1);
                pathCrumb.setLabel("Error creating discussion");
                if (response.getErrorCode() == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {

                String xmlResponse = response.getBody();
                logger.debug(" response from the server is  : " + xmlResponse);

                // A null or whitespace-only body is recorded as 408 with no message, and parsing
                // is skipped.
                if (xmlResponse == null || xmlResponse.trim().length() == 0) {
                    pathCrumb.setIndex(408);
                } else {
                    reader = new StringReader(xmlResponse);

                    SAXReader xmlReader = newXmlReader();
                    Document xmlDoc = xmlReader.read(reader);

                    //Population error object.
                    Node tree = xmlDoc.selectSingleNode("//Api_DiscussionOperationResp/error");
                    // Only an errorCode above zero is copied to the PathCrumb. A zero code or a
                    // missing error element leaves the PathCrumb as constructed.
                    if (tree != null) {
                        int errorCode = CVUtilMethods.getXmlInt(tree, "@errorCode");
                        if (errorCode > 0) {
                            pathCrumb.setIndex(errorCode);
                            pathCrumb.setLabel(CVUtilMethods.getXmlText(tree, "@errorMessage"));
                        }
                    }

                    record.setOwner(pathCrumb);
                    // The discussion element is parsed even if an error element was found, so a
                    // reply can carry both an error code and a record.
                    tree = xmlDoc.selectSingleNode("//Api_DiscussionOperationResp/discussion");
                    if (tree != null) {
                        record.setRecord(parseDiscussion(xmlDoc, tree));
                    }
                }
                record.setOwner(pathCrumb);
            }
        }catch(Exception e){
            // Parse and other exceptions are only logged. The caller gets whatever was set on the
            // record before the throw.
            logger.error("Exception creating a discussion - "+ e.getMessage());
        }

        return record;

    }
    /**
     *This method is used to parse the response from the server for retrieving or creating a discussion
     * @return Record
     */
    private Record parseDiscussion(Document xmlDoc, Node tree) {
        // Maps the discussion attributes onto Record fields: discussionId goes to state,
        // nbComments to flags and status to an ActivationState. The entity type is always 111 and
        // is not read from the XML.
        Record retValue = new Record();
        int discussionId = CVUtilMethods.getXmlInt(tree, "@discussionId");
        Log.d(TAG, "discussion Id - "+ discussionId);
        retValue.setState(discussionId);
        retValue.setEntityType(111);
        String entityGUID = CVUtilMethods.getXmlText(tree, "@entityGUID");
        Log.d(TAG, "entityGUID - "+ entityGUID);
        retValue.setEntityGuid(entityGUID);
        // getXmlLong returns a boxed value, and longValue() unwraps it for the setter.
        retValue.setCreated((CVUtilMethods.getXmlLong(tree, "@created").longValue()));
        retValue.setModified((CVUtilMethods.getXmlLong(tree, "@modified").longValue()));
        retValue.setFlags(CVUtilMethods.getXmlInt(tree, "@nbComments").intValue());
        int discussionStatus = CVUtilMethods.getXmlInt(tree, "@status");
        Log.d(TAG, "discussionStatus - "+ discussionStatus);
        // The raw status integer is converted through ActivationState.fromValue before it is
        // stored.
        retValue.setStatus(ActivationState.fromValue(discussionStatus));

        Log.d(TAG, "before parsing user If - ");
        //get the owner node
        Node ownerNode = tree.selectSingleNode("//owner");

        //build the user object.
        ViewOptions user = new ViewOptions();
        // Only userId is read for the discussion owner, and it is stored as the ViewOptions count,
        // the same way session.getCount() is used in request bodies.
        int userId = CVUtilMethods.getXmlInt(ownerNode,"@userId");
        Log.d(TAG, "USer Id - "+ userId);
        user.setCount(userId            );

        retValue.setOwner(user);

        // This is also document-wide, so it collects every comments element in the reply, wherever
        // it is nested.
        List<Node> commentList = tree.selectNodes("//comments");

        Log.d(TAG, "Number of comment nodes - "+ commentList.size());

        // parseCommentTree attaches replies and sorts the list before it becomes the record's
        // children.
        List<TreeNode> listOfComments = parseCommentTree(commentList);

        retValue.setChildren(listOfComments);

        Log.d(TAG, "List of comments in the discussion - "+ retValue.getChildren().size());
        return retValue;
    }
    /**
     * This method is used to parse the list of comments that wer received from the server.
     * @return List of commnets
     */
    private List<TreeNode> parseCommentTree(List<Node> commentList) {

        // Builds the top level of the comment tree. Each comment gets its replies attached as one
        // flat level, and both levels are sorted by TreeNodeTimeComparator.
        List<TreeNode> listOfComments = new ArrayList<TreeNode>();
        for(Node comment: commentList) {
            TreeNode commentObj = parseComment(comment);

            // getOrder holds nbReplies, set in parseComment. Replies are only looked for when the
            // server reports at least one, so replies elements under a comment with nbReplies 0
            // are ignored.
            if(commentObj.getOrder() > 0) {
                //parse the replies
                List<Node> listOfReplies = comment.selectNodes("replies");
                if (listOfReplies != null && !listOfReplies.isEmpty()) {
                    Log.d(TAG, "The number of replies found is - "+ listOfReplies.size());
                    // Replies go through parseCommentList, so any replies nested under a reply are
                    // not descended.
                    List<TreeNode> listOfCommentsReplies = parseCommentList(listOfReplies);
                    Collections.sort(listOfCommentsReplies, new TreeNodeTimeComparator());
                    commentObj.setChildren(listOfCommentsReplies);
                }
            }
            listOfComments.add(commentObj);
        }

        // The top-level list is sorted after all comments are built, so the document order of the
        // reply has no effect on the result.
        Collections.sort(listOfComments, new TreeNodeTimeComparator());
        return listOfComments;
    }

    /**
     * Maps each node to a TreeNode in document order. It does not sort and does not look for
     * replies. getReplies and parseCommentTree use it for flat lists.
     */
    private List<TreeNode> parseCommentList(List<Node> commentList) {

        List<TreeNode> listOfComments = new ArrayList<TreeNode>();
        for(Node comment: commentList) {
            TreeNode commentObj = parseComment(comment);

            listOfComments.add(commentObj);
        }
        return listOfComments;
    }

    /**
     * Maps one comment element onto a TreeNode. Several fields are reused for comment data: owner
     * goes to resource, discussionId to level, depth to count and nbReplies to order.
     * deleteComment and parseCommentTree read those fields back.
     */
    private TreeNode parseComment(Node comment) {
        TreeNode commentObj = new TreeNode();
        int commentId = CVUtilMethods.getXmlInt(comment, "@commentId");
        Log.d(TAG, "commentId - "+ commentId);
        commentObj.setCommentId(commentId);

        long created = CVUtilMethods.getXmlLong(comment, "@created");
        Log.d(TAG, "created - "+ created);
        commentObj.setCreated(created);
        long modified = (CVUtilMethods.getXmlLong(comment, "@modified")).longValue();
        commentObj.setModifiedTime(modified);

        String content = CVUtilMethods.getXmlText(comment, "@content");
        Log.d(TAG, "Comment Id - "+ commentId + " and content is - "+ content);
        commentObj.setName(content);

        // parse the owner object
        ViewOptions owner = new ViewOptions();
        // The owner's userId is stored as the ViewOptions count, and newName is stored as the
        // icon.
        owner.setCount(CVUtilMethods.getXmlInt(comment, "owner/@userId"));
        owner.setIcon(CVUtilMethods.getXmlText(comment, "owner/@newName"));
        // Color is given the same newName text as the icon.
        owner.setColor(owner.getIcon());
        commentObj.setResource(owner);

        // parse the parent comment object
        TreeNode parentComment = new TreeNode();
        // A parent TreeNode is always created, even if the element has no parentComment child.
        // Only its commentId comes from the XML.
        parentComment.setCommentId(CVUtilMethods.getXmlInt( comment,"parentComment/@commentId"));
        commentObj.setParent(parentComment);
        // The discussion id stored in level is what deleteComment puts in the URL and addComment
        // puts in the request body.
        commentObj.setLevel(CVUtilMethods.getXmlInt(comment, "@discussionId"));

        commentObj.setCount(CVUtilMethods.getXmlInt(comment, "@depth"));
        // nbReplies stored in order decides whether parseCommentTree looks for replies.
        commentObj.setOrder(CVUtilMethods.getXmlInt(comment, "@nbReplies"));

        return commentObj;


    }

    /**
     * This method is used to retrieve the discussion.
     */
    public RecordBinding getDiscussion(@NonNull BackupItem backupItem, ShareRequest shareRequest, int discussionId) {
        // backupItem may be null only on the share route (the whole share's discussion). All
        // routes ask for depth=1.
        RecordBinding record = new RecordBinding();
        // This PathCrumb only reaches the returned record in the exception path below.
        PathCrumb pathCrumb = new PathCrumb();
        String path = "";
        String fileGUIDtoUse = "";
        // Both branches take the label. A null item leaves the empty string for the share-wide
        // route, which does not use it.
        if(backupItem != null && backupItem.isStarred()) {
            fileGUIDtoUse = backupItem.label;
        }
        else if(backupItem != null) {
            fileGUIDtoUse = backupItem.label;
        }

        // The route choice is the same as in createDiscussion, so a null backupItem without a
        // share fails at isStarred.
        if(shareRequest == null) {
            if(backupItem.isStarred()) {
                path = TemplateBuilder.of("/drive/file/{fileGUID}/Discussion?depth={depth}").put("fileGUID", fileGUIDtoUse).put("depth", 1).build();
            }
            else {
                path = TemplateBuilder.of("/SubClient/{subclientId}/file/{fileGUID}/Discussion?depth={depth}").put("subclientId", backupItem.depth).put("fileGUID", fileGUIDtoUse).put("depth", 1).build();
            }
        } else {
            if (backupItem == null) {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/Discussion?depth={depth}").put("shareId", shareRequest.version).put("depth", 1).build();
            } else if (!AppPrefs.isFsCommentsAvailable(context)) {
                path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileGUID}/Discussion?depth={depth}").put("shareId", shareRequest.version).put("fileGUID", fileGUIDtoUse).put("depth", 1).build();
            } else {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/file/{fileGUID}/Discussion?depth={depth}").put("shareId", shareRequest.version).put("fileGUID", fileGUIDtoUse).put("depth", 1).build();
            }
        }

        // The depth query parameter is already part of the path when the base URL is added.
        String url = RequestBuilder.buildWebConsoleUrl(context,path,false);

        //Pagination
        Map<String, String> params = buildPagingParams(discussionId, 5, 5);

        StringReader reader;
        HttpResponse response;

        try {
            HttpRequest request = HttpRequest.get(url);
            // The paging values are sent as HTTP headers, not as query parameters.
            request.setHeaders(params);

            response = ApiClient.send(context, request);
            // A transport error fills the PathCrumb, and 9999 shows the no-network toast, but the
            // record returned here keeps no owner.
            if (response.getError()) {
                pathCrumb.setIndex(-1);
                pathCrumb.setLabel("Error retrieving discussion");
                if (response.getErrorCode() == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String xmlResponse = response.getBody();
                logger.debug(" getDiscussion - response from the server is  : " + xmlResponse);
                // Unlike createDiscussion, this check does not trim, so a whitespace-only body
                // reaches the parser.
                if (xmlResponse == null || xmlResponse.length() == 0) {
                    pathCrumb.setIndex(408);
                } else {
                    reader = new StringReader(xmlResponse);

                    SAXReader xmlReader = newXmlReader();
                    Document xmlDoc = xmlReader.read(reader);

                    //Population error object.
                    Node tree = xmlDoc.selectSingleNode("//Api_DiscussionOperationResp/error");
                    int errorCode = CVUtilMethods.getXmlInt(tree, "@errorCode");
                    if (tree != null && errorCode > 0) {
                        pathCrumb.setIndex(errorCode);
                        pathCrumb.setLabel(CVUtilMethods.getXmlText(tree, "@errorMessage"));
                    }

                    // The discussion is parsed whether or not an error element came before it.
                    tree = xmlDoc.selectSingleNode("//Api_DiscussionOperationResp/discussion");
                    if (tree != null) {
                        record.setRecord(parseDiscussion(xmlDoc, tree));
                    }

                }
            }
        } catch (Exception e){
            // Only this exception path attaches the -1 PathCrumb to the record. The caller can
            // detect it through the record's owner.
            logger.error("Exception retrieving discussion - " + e.getMessage());
            pathCrumb.setIndex(-1);
            pathCrumb.setLabel("Error retrieving discussion");
            record.setOwner(pathCrumb);
        }

        return record;

    }
    /**
     * Builds the four paging headers. SORT-DIRECTION is always "0", and the other values are
     * turned into strings. For example, (120, 5, 5) gives PAGE-SIZE "5", LAST-COMMENT-ID "120" and
     * NBREPLIES "5". A HashMap is used, so the header order is not fixed.
     */
    public Map<String, String> buildPagingParams(int commentId, int pageSize, int nbReplies) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("SORT-DIRECTION", String.valueOf(0));
        params.put("PAGE-SIZE", String.valueOf(pageSize));
        params.put("LAST-COMMENT-ID", String.valueOf(commentId));
        params.put("NBREPLIES", String.valueOf(nbReplies));
        return params;
    }
    /**
     * This method is used to add a comment to an existing discussion.
     */
    public NodeBinding addComment(int discId, ShareRequest shareRequest, @NonNull BackupItem backupItem, TreeNode comment) {
        // The discussion id in the body comes from comment.getLevel(), while discId only
        // goes into the URL; the two are not compared. Comments built by parseComment always carry
        // a parent object, so a comment derived from a parsed one sends a parentComment element.
        NodeBinding retValue = new NodeBinding();
        // The PathCrumb is attached to the result only when the server returns a non-error
        // response.
        PathCrumb pathCrumb = new PathCrumb();
        String path = "";
        String fileGUIDtoUse = "";
        if(backupItem != null && backupItem.isStarred()) {
            fileGUIDtoUse = backupItem.label;
        }
        else if(backupItem != null) {
            fileGUIDtoUse = backupItem.label;
        }

        // The route choice follows createDiscussion, and each path also carries discId. For
        // example, a starred item labelled abc with discId 7 gives
        // "/drive/file/abc/Discussion/7/Comment".
        if(shareRequest == null) {
            if(backupItem.isStarred()) {
                path = TemplateBuilder.of("/drive/file/{fileGUID}/Discussion/{discussionId}/Comment")
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .build();
            }
            else {
                path = TemplateBuilder.of("/SubClient/{subclientId}/file/{fileGUID}/Discussion/{discussionId}/Comment")
                        .put("subclientId", backupItem.depth)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .build();
            }
        } else {
            if (backupItem == null) {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/Discussion/{discussionId}/Comment")
                        .put("shareId", shareRequest.version)
                        .put("discussionId", discId)
                        .build();
            } else if (!AppPrefs.isFsCommentsAvailable(context)){
                path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .build();
            } else {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .build();
            }
        }

        // The body carries the comment text and the current user as owner. A parentComment element
        // is added only when getParent() is non-null, so a new TreeNode without a parent is posted
        // as a top-level comment.
        StringBuffer reqbuf = new StringBuffer();
        reqbuf.append("<Api_Comment content=\""+ CVUtilMethods.transformString(comment.getName()) +"\">")
              .append("<owner userId = \""+ session.getCount() +"\"/>");
        if(comment.getParent() != null) {
            reqbuf.append("<parentComment commentId = \""+ comment.getParent().getCommentId() +"\"/>");
        }
        reqbuf.append("<discussion discussionId=\""+ comment.getLevel() + "\"/>");
        reqbuf.append("</Api_Comment>");

        StringReader reader;
        HttpResponse response;
        // The URL is built after the body. Neither depends on the other.
        String url = RequestBuilder.buildWebConsoleUrl(context,path,false);

        try {
            HttpRequest httpRequest = HttpRequest.post(url, reqbuf.toString());
            response = ApiClient.send(context, httpRequest);
            // The failure label is the same as in createDiscussion. 9999 again shows the
            // no-network toast.
            if (response.getError()) {
                pathCrumb.setIndex(-1);
                pathCrumb.setLabel("Error creating discussion");
                if (response.getErrorCode() == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String xmlResponse = response.getBody();
                logger.debug("addComment - response from the server is  : " + xmlResponse);
                // There is no trim here. Only a null or zero-length body is recorded as 408.
                if (xmlResponse == null || xmlResponse.length() == 0) {
                    pathCrumb.setIndex(408);
                } else {
                    reader = new StringReader(xmlResponse);

                    SAXReader xmlReader = newXmlReader();
                    Document xmlDoc = xmlReader.read(reader);

                    //Population error object.
                    Node tree = xmlDoc.selectSingleNode("//Api_CommentOperationResp/error");
                    if (tree != null) {
                        int errorCode = CVUtilMethods.getXmlInt(tree, "@errorCode");
                        if (errorCode > 0) {
                            pathCrumb.setIndex(errorCode);
                            pathCrumb.setLabel(CVUtilMethods.getXmlText(tree, "@errorMessage"));
                        }
                    }

                    tree = xmlDoc.selectSingleNode("//Api_CommentOperationResp/comment");
                    // The returned comment goes through parseComment, so it carries the same field
                    // mapping as comments in a fetched discussion.
                    retValue.setItem(parseComment(tree));
                }
                retValue.setOwner(pathCrumb);
            }
        } catch(Exception e) {
            // The exception is only logged. The result may then have neither an item nor an owner.
            logger.error("Exception while adding new comment - " + e.getMessage());
        }

        return retValue;
    }

    /**
     * This method is used to edit an existing comment.
     */

    public NodeBinding editComment(int discId, ShareRequest shareRequest, @NonNull BackupItem backupItem, TreeNode comment) {
        // Edit sends a PUT. The comment id comes from the comment, and the discussion id comes
        // from discId, not from comment.getLevel().
        NodeBinding retValue = new NodeBinding();
        PathCrumb pathCrumb = new PathCrumb();
        String path = "";

        String fileGUIDtoUse = "";
        if(backupItem != null && backupItem.isStarred()) {
            fileGUIDtoUse = backupItem.label;
        }
        else if(backupItem != null) {
            fileGUIDtoUse = backupItem.label;
        }

        // The routes match addComment, with comment.getCommentId() added as a final path segment.
        if(shareRequest == null) {
            if(backupItem.isStarred()) {
                path = TemplateBuilder.of("/drive/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", comment.getCommentId())
                        .build();
            }
            else {
                path = TemplateBuilder.of("/SubClient/{subclientId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("subclientId", backupItem.depth)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", comment.getCommentId())
                        .build();
            }
        } else {
            if (backupItem == null) {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("shareId", shareRequest.version)
                        .put("discussionId", discId)
                        .put("commentId", comment.getCommentId())
                        .build();
            } else if (!AppPrefs.isFsCommentsAvailable(context)){
                path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", comment.getCommentId())
                        .build();
            } else {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", comment.getCommentId())
                        .build();
            }
        };

        String url = RequestBuilder.buildWebConsoleUrl(context,path,false);


        // The edit body carries only the new text and the current user as owner. No parent or
        // discussion element is sent.
        StringBuffer reqbuf = new StringBuffer();
        reqbuf.append("<Api_Comment content = \"" + CVUtilMethods.transformString(comment.getName()) + "\" >");
        reqbuf.append("<owner userId = \"" + session.getCount()+ "\"/>");
        reqbuf.append("</Api_Comment>");

        StringReader reader;
        HttpResponse response;
        try {
            HttpRequest request = HttpRequest.put(url, reqbuf.toString());
            response = ApiClient.send(context, request);
            if (response.getError()) {
                pathCrumb.setIndex(-1);
                pathCrumb.setLabel("Error editing comment");
                if (response.getErrorCode() == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String xmlResponse = response.getBody();
                logger.debug("editComment - response from the server is  : " + xmlResponse);
                // A null or whitespace-only body is recorded as 408.
                if (xmlResponse == null || xmlResponse.trim().length() == 0) {
                    pathCrumb.setIndex(408);
                } else {
                    reader = new StringReader(xmlResponse);

                    SAXReader xmlReader = newXmlReader();
                    Document xmlDoc = xmlReader.read(reader);

                    //Population error object.
                    Node tree = xmlDoc.selectSingleNode("//Api_CommentOperationResp/error");
                    if (tree != null) {
                        int errorCode = CVUtilMethods.getXmlInt(tree, "@errorCode");
                        if (errorCode > 0) {
                            pathCrumb.setIndex(errorCode);
                            pathCrumb.setLabel(CVUtilMethods.getXmlText(tree, "@errorMessage"));
                        }
                    }
                    // The reply is parsed exactly as in addComment, and the updated comment
                    // becomes the result item.
                    tree = xmlDoc.selectSingleNode("//Api_CommentOperationResp/comment");
                    retValue.setItem(parseComment(tree));
                }
                retValue.setOwner(pathCrumb);
            }
        } catch (Exception e) {
            // The exception is logged, and the result is returned without a new owner.
            logger.error("Exception while editing comment - "+ e.getMessage());
        }

        return retValue;
    }

    public NodeContainer getReplies(ShareRequest shareRequest,
            @NonNull BackupItem backupItem, int discId, int commentId, int lastReplyId) {

        // The fetched replies go into this list, which then becomes the container's comments. The
        // PathCrumb is filled but never attached to the container.
        List<TreeNode> listOfComments = new ArrayList<TreeNode>();
        PathCrumb pathCrumb = new PathCrumb();
        StringReader reader;
        HttpResponse response;
        String path = "";

        String fileGUIDtoUse = "";
        if(backupItem != null && backupItem.isStarred()) {
            fileGUIDtoUse = backupItem.label;
        }
        else if(backupItem != null) {
            fileGUIDtoUse = backupItem.label;
        }

        // The non-share routes ask for depth=1, while the three share routes send no depth
        // parameter.
        if(shareRequest == null) {
            if(backupItem.isStarred()) {
                path = TemplateBuilder.of("/drive/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}/Replies?depth={depth}")
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", commentId)
                        .put("depth", 1)
                        .build();
            }
            else {
                path = TemplateBuilder.of("/SubClient/{subclientId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}/Replies?depth={depth}")
                        .put("subclientId", backupItem.depth)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", commentId)
                        .put("depth", 1)
                        .build();
            }
        }
        else {
            if (backupItem == null)  {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/Discussion/{discussionId}/Comment/{commentId}/Replies")
                        .put("shareId", shareRequest.version)
                        .put("discussionId", discId)
                        .put("commentId", commentId)
                        .build();
            } else if (!AppPrefs.isFsCommentsAvailable(context)) {
                path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}/Replies")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", commentId)
                        .build();
            } else {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}/Replies")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", discId)
                        .put("commentId", commentId)
                        .build();
            }
        }

        String url = RequestBuilder.buildWebConsoleUrl(context,path,false);
        //Pagination
        NodeContainer nodeContainer = new NodeContainer();
        // lastReplyId goes into the LAST-COMMENT-ID header, so each call asks for up to 5 replies
        // after that id.
        Map<String, String> params = buildPagingParams(lastReplyId, 5, 5);
        try {
            HttpRequest request = HttpRequest.get(url);
            request.setHeaders(params);

            response = ApiClient.send(context, request);
            if (response.getError()) {
                pathCrumb.setIndex(-1);
                pathCrumb.setLabel("Error retrieving replies");
                if (response.getErrorCode() == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                // There is no empty-body check. A null, empty or unparsable body raises an
                // exception, which is logged, and the container is returned without comments.
                String xmlResponse = response.getBody();
                logger.debug("getReplies - response from the server is  : " + xmlResponse);

                reader = new StringReader(xmlResponse);

                SAXReader xmlReader = newXmlReader();
                Document xmlDoc = xmlReader.read(reader);

                //Population error object.
                Node tree = xmlDoc.selectSingleNode("//Api_CommentsOperationResp/error");
                int errorCode = CVUtilMethods.getXmlInt(tree, "@errorCode");
                if (tree != null && errorCode > 0) {
                    pathCrumb.setIndex(errorCode);
                    pathCrumb.setLabel(CVUtilMethods.getXmlText(tree, "@errorMessage"));
                }

                // Replies come back flat and in document order. Unlike parseCommentTree, this path
                // neither sorts them nor descends into their replies.
                listOfComments = parseCommentList(xmlDoc.selectNodes("//Api_CommentsOperationResp/comments"));
                nodeContainer.setComments(listOfComments);
            }
        } catch (Exception e) {
            logger.error("Exception while getting replies -" + e.getMessage());
        }

        return nodeContainer;
    }

    public PathCrumb deleteComment(TreeNode comment, ShareRequest shareRequest, @NonNull BackupItem backupItem) {
        // The returned PathCrumb alone reports the outcome. Index 0 means the server sent an error
        // element with no positive code.
        PathCrumb pathCrumb = new PathCrumb();
        String path = "";

        String fileGUIDtoUse = "";
        if(backupItem != null && backupItem.isStarred()) {
            fileGUIDtoUse = backupItem.label;
        }
        else if(backupItem != null) {
            fileGUIDtoUse = backupItem.label;
        }


        // The discussion id comes from comment.getLevel() and the comment id from
        // comment.getCommentId(), so the comment should be one built by parseComment or carry both
        // fields.
        if(shareRequest == null) {
            if (backupItem.isStarred()) {
                path = TemplateBuilder.of("/drive/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", comment.getLevel())
                        .put("commentId", comment.getCommentId())
                        .build();
            } else {
                path = TemplateBuilder.of("/SubClient/{subclientId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("subclientId", backupItem.depth)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", comment.getLevel())
                        .put("commentId", comment.getCommentId())
                        .build();
            }
        } else {
            if (backupItem == null) {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("shareId", shareRequest.version)
                        .put("discussionId", comment.getLevel())
                        .put("commentId", comment.getCommentId())
                        .build();
            } else if (!AppPrefs.isFsCommentsAvailable(context)) {
                path = TemplateBuilder.of("/drive/share/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", comment.getLevel())
                        .put("commentId", comment.getCommentId())
                        .build();
            } else {
                path = TemplateBuilder.of("/ShareFolder/{shareId}/file/{fileGUID}/Discussion/{discussionId}/Comment/{commentId}")
                        .put("shareId", shareRequest.version)
                        .put("fileGUID", fileGUIDtoUse)
                        .put("discussionId", comment.getLevel())
                        .put("commentId", comment.getCommentId())
                        .build();
            }
        }

        String url = RequestBuilder.buildWebConsoleUrl(context,path,false);

        StringReader reader;
        HttpResponse response;

        try {
            // DELETE is sent with an empty body.
            HttpRequest request = HttpRequest.delete(url, "");
            response = ApiClient.send(context, request);
            if (response.getError()) {
                pathCrumb.setIndex(-1);
                pathCrumb.setLabel("Error deleting comment");
                if (response.getErrorCode() == 9999) {
                    CVUtilMethods.showToast(context, context.getString(R.string.no_network_connection_toast));
                }
            } else {
                String xmlResponse = response.getBody();
                logger.debug("deleteComment - response from the server is  : " + xmlResponse);

                // A null or whitespace-only body is recorded as 408.
                if (xmlResponse == null || xmlResponse.trim().length() == 0) {
                    pathCrumb.setIndex(408);
                } else {
                    reader = new StringReader(xmlResponse);

                    SAXReader xmlReader = newXmlReader();
                    Document xmlDoc = xmlReader.read(reader);

                    //Population error object.
                    Node tree = xmlDoc.selectSingleNode("//Api_CommentOperationResp/error");
                    // Success is set to 0 only when an error element is present with a code of
                    // zero or less. With no error element, the index stays as constructed.
                    if (tree != null) {
                        int errorCode = CVUtilMethods.getXmlInt(tree, "@errorCode");
                        if (errorCode > 0) {
                            pathCrumb.setIndex(errorCode);
                            pathCrumb.setLabel(CVUtilMethods.getXmlText(tree, "@errorMessage"));
                        } else {
                            //No error. Make the errorCode 0 to mark success.
                            pathCrumb.setIndex(0);
                        }
                    }
                }
            }
        } catch(Exception e) {
            logger.error("Exception while deleting comment -"+ e.getMessage());
            // Any exception, including a parse failure, is reported as -1, with no message.
            pathCrumb.setIndex(-1);
        }

        return pathCrumb;
    }
    /**
     * This method is used to determine if Discussion is enabled or not.
     */
    public void updateDiscussionEnabled() {

        // This runs synchronously and has no exception handling, so ApiClient.send must not be
        // called on a thread that cannot block.
        String url = RequestBuilder.buildWebConsoleUrl(context, "/Discussion/Enabled", false);
        HttpRequest request = HttpRequest.get(url);
        HttpResponse response = ApiClient.send(context, request);
        // If the request fails, the value stays true. Otherwise Boolean.valueOf gives true only
        // for "true" in any letter case, without trimming. For example, "TRUE" gives true, while "
        // true", an XML body or a null body gives false.
        boolean value = true;
        if(!response.getError()) {
            String xmlResponse = response.getBody();
            value = Boolean.valueOf(xmlResponse).booleanValue();
        }

        // The current user is read again here instead of using the field. The preferences file
        // name is built from the user's label and category, so for example label abc with category
        // 7 gives "edge_preferencesabc7".
        ViewOptions session = CurrentUserCache.getCurrentUser();
        SharedPreferences sp = context.getSharedPreferences("edge_preferences" + session.getLabel() + session.getCategory(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // The flag and its update time in milliseconds are written together. commit() returns only
        // after the write is stored.
        edit.putBoolean("mongo_db_enabled", value);
        edit.putLong("mongo_db_enabled_last_updated", System.currentTimeMillis());
        edit.commit();
    }

}
