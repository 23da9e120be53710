/*
 * Part of the server stand-in (stubs/server): shares of drive folders and files with other users,
 * groups and e-mail addresses, public links with their passwords and short ids, and the browse of
 * the drive tree inside a share, kept in memory. The enum numbers (link access, access level,
 * recipient type, change action) are stored and echoed as the app sends them; only the few below
 * are compared against.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Shares implements StandInServer.Routes {

    /** shareInfo@status of a share that is not a link. */
    static final int PRIVATE = 0;
    /** shareInfo@status of a link that lets its visitors upload. */
    static final int PUBLIC_UPLOAD = 2;
    /** sharedTo@permission of a recipient who may change the share's contents. */
    static final int EDIT = 2;
    /** sharedToOperationType that adds recipients (the other one replaces them). */
    static final int ADD = 1;
    /** sharedTo@userType of a user, a user group, an external group. */
    static final int USER = 1;
    static final int GROUP = 2;
    static final int EXTERNAL_GROUP = 3;
    /** users@entityType of a user in the user search. */
    static final int SEARCH_USER = 1;
    /** The error the app reads as "the share already exists". */
    static final int EXISTS = 587204906;

    static final class Recipient {
        int permission;
        int userType;
        int id;
        String name = "";
        String email = "";
        int sharedBy;
    }

    static final class Share {
        int id;
        Accounts.User owner;
        String name;
        int status;
        Drive.Item item;
        /** The shared path as the app sent it (a GUID, a display path or a name), echoed back. */
        String path;
        int cloudId;
        int edgeClient;
        long expiry;
        /** The link password; null where none is set. */
        String password;
        String emailMessage = "";
        String browseUrl = "";
        long modified;
        int clientId;
        int subclientId;
        String clientName = "";
        final List<Recipient> recipients = new ArrayList<>();

        boolean expired() {
            return expiry > 0 && expiry < System.currentTimeMillis() / 1000;
        }
    }

    private final Accounts accounts;
    private final Drive drive;
    private final Map<Integer, Share> shares = new LinkedHashMap<>();
    private final Map<String, String> longUrls = new LinkedHashMap<>();
    private int nextId = 1;

    Shares(Accounts accounts, Drive drive) {
        this.accounts = accounts;
        this.drive = drive;
    }

    @Override
    public synchronized StandInServer.Reply route(StandInServer.Call call) throws Exception {
        String path = call.path;
        String rest = path.startsWith("/RestServlet") ? path.substring("/RestServlet".length()) : path;
        switch (rest) {
            case "/getADUserSuggestions":
                return StandInServer.Reply.xml(searchUsers(call.user, call.query.getOrDefault("namePattern", "")));
            case "/CreateShareFolder":
                return StandInServer.Reply.xml(create(call.user, call.xml()));
            case "/UpdateSharedFolder":
                return StandInServer.Reply.xml(update(call.user, call.xml()));
            case "/DeleteSharedFolder":
                return StandInServer.Reply.xml(delete(call.user, call.xml()));
            case "/ExcludeUsersFromShareFolder":
                return StandInServer.Reply.xml(leave(call.user, call.xml()));
            case "/GetSharedFolders":
                return StandInServer.Reply.xml(list(call.user, call.xml()));
            case "/CommServ/ShortUrl":
                return StandInServer.Reply.text(shorten(call.body.trim()));
            case "/drive/share/operation/delete":
            case "/drive/share/operation/move":
                return StandInServer.Reply.xml(operation(call, call.xml(), rest.endsWith("move")));
            default:
                break;
        }
        if (rest.startsWith("/CommServ/LongUrl/")) {
            String longUrl = longUrls.get(rest.substring("/CommServ/LongUrl/".length()));
            return longUrl == null ? StandInServer.Reply.status(404) : StandInServer.Reply.text(longUrl);
        }
        if (rest.startsWith("/ShareFolderStatus/")) {
            return StandInServer.Reply.xml(status(call.user, parse(rest.substring("/ShareFolderStatus/".length()))));
        }
        if (rest.startsWith("/ShareFolder/") && rest.endsWith("/Token")) {
            return StandInServer.Reply.xml(token(parse(rest.substring("/ShareFolder/".length(), rest.length() - "/Token".length())), call.body));
        }
        if (rest.startsWith("/drive/share/") && rest.contains("/file/")) {
            return fileCall(call, rest);
        }
        if (path.equals("/service/Browse/SYNCFOLDER") && !Xml.attr(call.xml(), "shareFolderId").isEmpty()) {
            return StandInServer.Reply.xml(browse(call, call.xml()));
        }
        if (rest.equals("/Recall") && call.query.containsKey("shareId")) {
            Share share = shares.get(parse(call.query.get("shareId")));
            String guid = Drive.fromB64u(call.query.getOrDefault("op", ""));
            return access(share, call) < 0 || !inside(share, guid) ? StandInServer.Reply.status(403) : drive.recall(share.owner, call.query);
        }
        if (rest.startsWith("/GetDocThumbnail") && call.query.containsKey("shareid")) {
            Share share = shares.get(parse(call.query.get("shareid")));
            String guid = call.query.getOrDefault("docURL", "");
            return access(share, call) < 0 || !inside(share, guid) ? StandInServer.Reply.status(403) : drive.thumbnail(share.owner, guid);
        }
        if (rest.equals("/GetDocPreviewWithFields") && Xml.child(call.xml(), "shareFolder") != null) {
            Share share = shares.get(parse(Xml.attr(Xml.child(call.xml(), "shareFolder"), "syncWebFolderId")));
            return access(share, call) < 0 ? StandInServer.Reply.status(403)
                    : new StandInServer.Reply(200, "text/html; charset=utf-8", drive.preview(share.owner, call.xml()));
        }
        return null;
    }

    private static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Users of users.csv whose login holds the typed pattern, the searching user left out. */
    private String searchUsers(Accounts.User self, String pattern) {
        StringBuilder reply = new StringBuilder("<DM2ContentIndexing_CvEventUsers>");
        String wanted = pattern.trim().toLowerCase();
        for (Accounts.User user : accounts.users.values()) {
            if (user != self && !wanted.isEmpty() && user.login.toLowerCase().contains(wanted) && !user.state.equals("disabled")) {
                reply.append("<users entityType=\"").append(SEARCH_USER).append("\" displayName=\"").append(Xml.esc(user.login))
                        .append("\" loginName=\"").append(Xml.esc(user.login)).append("\"><userId>").append(user.aliasId).append("</userId></users>");
            }
        }
        return reply.append("</DM2ContentIndexing_CvEventUsers>").toString();
    }

    private static Accounts.User userById(Accounts accounts, int id) {
        for (Accounts.User user : accounts.users.values()) {
            if (user.aliasId == id) {
                return user;
            }
        }
        return null;
    }

    private static List<Recipient> recipients(Element shareInfo, Accounts.User sharer) {
        List<Recipient> found = new ArrayList<>();
        NodeList nodes = shareInfo.getElementsByTagName("sharedTo");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            Recipient recipient = new Recipient();
            recipient.permission = parse(node.getAttribute("permission"));
            recipient.userType = parse(node.getAttribute("userType"));
            recipient.email = node.getAttribute("email");
            recipient.sharedBy = sharer.aliasId;
            Element user = Xml.child(node, "user");
            Element group = Xml.child(node, "externalGroup");
            if (user != null) {
                recipient.id = parse(user.getAttribute("userId"));
                recipient.name = user.getAttribute("userName");
            } else if (group != null) {
                recipient.id = parse(group.getAttribute("groupId"));
                recipient.name = group.getAttribute("externalGroupName");
            } else {
                recipient.name = recipient.email;
            }
            found.add(recipient);
        }
        return found;
    }

    /** Settings a create or an update may carry: name, status, expiry, message and password. */
    private static void settings(Share share, Element shareInfo) {
        share.status = parse(shareInfo.getAttribute("status"));
        Element folder = Xml.child(shareInfo, "shareFolder");
        if (!Xml.attr(folder, "syncWebFolderName").isEmpty()) {
            share.name = Xml.attr(folder, "syncWebFolderName");
        }
        share.expiry = Math.max(0, Long.parseLong("0" + Xml.attr(Xml.child(shareInfo, "expirationTime"), "time").replaceAll("[^0-9]", "")));
        Element email = Xml.child(shareInfo, "emailInfo");
        if (email != null) {
            share.emailMessage = email.getAttribute("emailMessage");
        }
        Element password = Xml.child(shareInfo, "password");
        if (password != null) {
            if (!"1".equals(password.getAttribute("isSet"))) {
                share.password = null;
            } else if (!password.getAttribute("password").isEmpty()) {
                share.password = new String(Base64.getMimeDecoder().decode(password.getAttribute("password")), StandardCharsets.UTF_8);
            }
        }
        share.modified = System.currentTimeMillis() / 1000;
    }

    /** CreateShareFolder: a share of a drive item with recipients, or a link (no recipients). */
    private String create(Accounts.User user, Element request) throws Exception {
        Element shareInfo = Xml.child(request, "shareInfo");
        Element paths = Xml.child(shareInfo, "paths");
        Drive.Item item = resolve(user, Xml.attr(paths, "path"));
        if (shareInfo == null || item == null) {
            return created(2, "No such item", null);
        }
        int status = parse(shareInfo.getAttribute("status"));
        for (Share other : shares.values()) {
            if (other.owner == user && other.item == item && other.status == status) {
                return created(EXISTS, "The item is already shared", null);
            }
        }
        Share share = new Share();
        share.id = nextId++;
        share.owner = user;
        share.item = item;
        share.path = Xml.attr(paths, "path");
        share.name = item.name;
        settings(share, shareInfo);
        Element browseInfo = Xml.child(shareInfo, "browseInfo");
        share.cloudId = parse(Xml.attr(browseInfo, "cloudId"));
        share.edgeClient = parse(Xml.attr(browseInfo, "edgeClient"));
        Element client = Xml.child(shareInfo, "client");
        share.clientId = parse(Xml.attr(client, "clientId"));
        share.subclientId = parse(Xml.attr(client, "subclientId"));
        share.clientName = Xml.attr(client, "clientName");
        share.recipients.addAll(recipients(shareInfo, user));
        String longUrl = "/webconsole/browse/" + (share.edgeClient == 1 ? "MyDrive.do" : "fsBrowse.do") + "?shareFolderId=" + share.id
                + "&displayName=" + StandInServer.encode(share.name) + "&isDirectoryShareBrowse=" + item.folder;
        if (Xml.child(shareInfo, "emailInfo") == null) {
            // a link: the browse URL handed back is its short form
            share.browseUrl = "/webconsole/gtl.do?gid=" + shorten(longUrl + "&iP=PUBLIC");
        } else {
            share.browseUrl = longUrl;
        }
        shares.put(share.id, share);
        return created(0, "", share);
    }

    private static String created(int code, String message, Share share) {
        StringBuilder reply = new StringBuilder("<App_SharedFoldersResp><resp errorCode=\"").append(code).append("\" errorMessage=\"")
                .append(Xml.esc(message)).append("\"/>");
        if (share != null) {
            reply.append("<shareInfo><shareFolder syncWebFolderId=\"").append(share.id).append("\" syncWebFolderName=\"").append(Xml.esc(share.name))
                    .append("\"/><browseInfo><emailInfo browseUrl=\"").append(Xml.esc(share.browseUrl)).append("\"/></browseInfo></shareInfo>");
        }
        return reply.append("</App_SharedFoldersResp>").toString();
    }

    private Share owned(Accounts.User user, Element request) {
        Share share = shares.get(parse(Xml.attr(Xml.child(request, "shareFolder"), "syncWebFolderId")));
        return share != null && share.owner == user ? share : null;
    }

    /** UpdateSharedFolder: the owner changes the settings; recipients are added or replaced. */
    private String update(Accounts.User user, Element request) {
        Share share = owned(user, request);
        if (share == null) {
            return Drive.result(2, "No such share");
        }
        Element shareInfo = Xml.child(request, "shareInfo");
        settings(share, shareInfo);
        List<Recipient> sent = recipients(shareInfo, user);
        if (parse(shareInfo.getAttribute("sharedToOperationType")) != ADD) {
            share.recipients.clear();
        }
        for (Recipient recipient : sent) {
            share.recipients.removeIf(old -> old.userType == recipient.userType && old.id == recipient.id && old.email.equalsIgnoreCase(recipient.email));
            share.recipients.add(recipient);
        }
        return Drive.result(0, "");
    }

    /** DeleteSharedFolder: only the owner unshares. */
    private String delete(Accounts.User user, Element request) {
        Share share = owned(user, request);
        if (share == null) {
            return Drive.result(2, "No such share");
        }
        shares.remove(share.id);
        return Drive.result(0, "");
    }

    /** ExcludeUsersFromShareFolder: a recipient leaves the share. */
    private String leave(Accounts.User user, Element request) {
        Share share = shares.get(parse(Xml.attr(Xml.child(request, "shareFolder"), "syncWebFolderId")));
        if (share == null || !share.recipients.removeIf(recipient -> recipient.userType == USER && recipient.id == user.aliasId)) {
            return Drive.result(2, "Not a recipient of this share");
        }
        return Drive.result(0, "");
    }

    private static Recipient recipientOf(Share share, Accounts.User user) {
        for (Recipient recipient : share.recipients) {
            if (recipient.userType == USER && recipient.id == user.aliasId) {
                return recipient;
            }
        }
        return null;
    }

    /**
     * What the caller may do in the share: EDIT, another level (view), or -1 for no access. The
     * owner edits; a recipient has their permission until the share expires; anyone with a link
     * views it (or uploads with an upload link), giving its password as the share token where one
     * is set.
     */
    private int access(Share share, StandInServer.Call call) {
        if (share == null) {
            return -1;
        }
        if (share.owner == call.user) {
            return EDIT;
        }
        if (share.expired()) {
            return -1;
        }
        Recipient recipient = recipientOf(share, call.user);
        if (recipient != null) {
            return recipient.permission;
        }
        if (share.status == PRIVATE || !passwordGiven(share, call.shareToken)) {
            return -1;
        }
        return share.status == PUBLIC_UPLOAD ? EDIT : 0;
    }

    private static boolean passwordGiven(Share share, String token) {
        if (share.password == null) {
            return true;
        }
        try {
            return token != null && share.password.equals(new String(Base64.getMimeDecoder().decode(token.trim()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** GetSharedFolders: the caller's own shares and those shared with them (not expired); or one share. */
    private String list(Accounts.User user, Element request) {
        int only = parse(Xml.attr(Xml.child(request, "shareFolder"), "syncWebFolderId"));
        StringBuilder reply = new StringBuilder("<App_GetSharedFoldersResp>");
        for (Share share : shares.values()) {
            Recipient recipient = recipientOf(share, user);
            boolean mine = share.owner == user;
            if ((mine || (recipient != null && !share.expired())) && (only < 0 || only == share.id)) {
                reply.append("<shares description=\"\" canUserEdit=\"").append(mine || recipient.permission == EDIT ? 1 : 0)
                        .append("\" status=\"").append(share.status).append("\"")
                        .append(recipient != null ? " userPermission=\"" + recipient.permission + "\"" : "")
                        .append(" isVisible=\"1\"><lastModified timeValue=\"").append(share.modified).append("\"/>")
                        .append("<client clientId=\"").append(share.clientId).append("\" subclientId=\"").append(share.subclientId)
                        .append("\" applicationId=\"33\" instanceId=\"1\" backupsetId=\"0\" clientName=\"").append(Xml.esc(share.clientName)).append("\"/>")
                        .append("<owner userId=\"").append(share.owner.aliasId).append("\" userName=\"").append(Xml.esc(share.owner.login)).append("\"/>")
                        .append(folder(share)).append(browseInfo(share, true));
                for (Recipient to : share.recipients) {
                    reply.append("<sharedTo permission=\"").append(to.permission).append("\" userType=\"").append(to.userType)
                            .append("\" email=\"").append(Xml.esc(to.email)).append("\"><sharedBy userId=\"").append(to.sharedBy).append("\"/>");
                    if (to.userType == USER) {
                        reply.append("<user userId=\"").append(to.id).append("\" userName=\"").append(Xml.esc(to.name)).append("\"/>");
                    } else if (to.userType == GROUP) {
                        reply.append("<group userGroupId=\"").append(to.id).append("\" userGroupName=\"").append(Xml.esc(to.name)).append("\"/>");
                    } else if (to.userType == EXTERNAL_GROUP) {
                        reply.append("<externalGroup groupId=\"").append(to.id).append("\" externalGroupName=\"").append(Xml.esc(to.name)).append("\"/>");
                    }
                    reply.append("</sharedTo>");
                }
                reply.append("</shares>");
            }
        }
        return reply.append("</App_GetSharedFoldersResp>").toString();
    }

    private static String folder(Share share) {
        return "<shareFolder syncWebFolderId=\"" + share.id + "\" syncWebFolderName=\"" + Xml.esc(share.name) + "\"/>";
    }

    private static String browseInfo(Share share, boolean withEmail) {
        return "<browseInfo cloudId=\"" + share.cloudId + "\" edgeClient=\"" + share.edgeClient + "\"><expirationTime time=\"" + share.expiry
                + "\"/><password isSet=\"" + (share.password != null ? 1 : 0) + "\"/><paths directory=\"" + (share.item.folder ? 1 : 0)
                + "\" path=\"" + Xml.esc(share.path) + "\" displayPath=\"" + Xml.esc(share.item.displayPath()) + "\"/>"
                + (withEmail ? "<emailInfo dontSendEmail=\"0\" emailMessage=\"" + Xml.esc(share.emailMessage) + "\" browseUrl=\""
                + Xml.esc(share.browseUrl) + "\"/>" : "") + "</browseInfo>";
    }

    /** ShareFolderStatus/{id}: a link's settings, for anyone signed in; a private share's for its people. */
    private String status(Accounts.User user, int id) {
        Share share = shares.get(id);
        if (share == null || (share.status == PRIVATE && share.owner != user && recipientOf(share, user) == null)) {
            return "<App_ShareInfo><error errorCode=\"2\" errorMessage=\"No such share\"/></App_ShareInfo>";
        }
        return "<App_ShareInfo status=\"" + share.status + "\">" + folder(share) + browseInfo(share, false) + "</App_ShareInfo>";
    }

    /** ShareFolder/{id}/Token: the body is the Base64 of the password typed. */
    private String token(int id, String body) {
        Share share = shares.get(id);
        if (share == null || share.status == PRIVATE || share.expired()) {
            return Drive.result(2, "No such link");
        }
        return passwordGiven(share, body) ? Drive.result(0, "") : Drive.result(5, "Incorrect password");
    }

    /** CommServ/ShortUrl: the same long URL keeps its short id. */
    private String shorten(String longUrl) {
        for (Map.Entry<String, String> entry : longUrls.entrySet()) {
            if (entry.getValue().equals(longUrl)) {
                return entry.getKey();
            }
        }
        String id = Integer.toString(46656 + longUrls.size(), 36);
        longUrls.put(id, longUrl);
        return id;
    }

    /** A drive item of the user named by its GUID, its display path (\\Docs\\a.txt) or, failing those, its name. */
    private Drive.Item resolve(Accounts.User user, String path) throws Exception {
        Drive.Item item = drive.find(user, path);
        if (item == null && !path.isEmpty()) {
            Drive.Item root = drive.root(user);
            item = root;
            for (String part : path.split("\\\\")) {
                item = part.isEmpty() || item == null ? item : item.child(part);
            }
            List<Drive.Item> level = new ArrayList<>(root.children);
            while ((item == null || item == root) && !level.isEmpty()) {
                List<Drive.Item> next = new ArrayList<>();
                for (Drive.Item child : level) {
                    if (child.name.equalsIgnoreCase(path) && (item == null || item == root)) {
                        item = child;
                    }
                    next.addAll(child.children);
                }
                level = next;
            }
        }
        return item == null || item.parent == null ? null : item;
    }

    /** The item of the share named by a GUID, or by the shared path itself; null outside the share. */
    private Drive.Item item(Share share, String reference) throws Exception {
        if (share == null) {
            return null;
        }
        Drive.Item item = reference.equals(share.path) ? share.item : drive.find(share.owner, reference);
        return item != null && item.parent != null && item.within(share.item) ? item : null;
    }

    private boolean inside(Share share, String guid) throws Exception {
        return item(share, guid) != null;
    }

    /** The browse of a folder in a share (parentPath), or a search in it, paged, folders first. */
    private String browse(StandInServer.Call call, Element request) throws Exception {
        Share share = shares.get(parse(Xml.attr(request, "shareFolderId")));
        String path = Xml.attr(request, "parentPath");
        if (path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        if (access(share, call) < 0 || !inside(share, path)) {
            return "<databrowse_BrowseResponseWrapper><error errorMessage=\"No access to this share\"/></databrowse_BrowseResponseWrapper>";
        }
        Drive.Item at = item(share, path);
        List<Drive.Item> listed = new ArrayList<>();
        String keywords = Xml.attr(request, "searchKeywords").replace("filename:", "").replace("*", "").trim().toLowerCase();
        if ("true".equals(Xml.attr(request, "findQuery"))) {
            search(share.item, keywords, listed);
        } else if (at.folder) {
            listed.addAll(at.children);
        } else {
            listed.add(at);
        }
        listed.sort(Comparator.comparing((Drive.Item item) -> !item.folder).thenComparing(item -> item.name.toLowerCase()));
        int start = Math.max(0, parse(Xml.attr(request, "startIndex")));
        int size = parse(Xml.attr(request, "pageSize"));
        StringBuilder reply = new StringBuilder("<databrowse_BrowseResponseWrapper><error errorMessage=\"\"/><pagingMetaInfo actualTotalCount=\"")
                .append(listed.size()).append("\"/><browseResponse><browseResult>");
        for (int i = start; i < Math.min(listed.size(), start + (size > 0 ? size : 100)); i++) {
            reply.append(Drive.row(listed.get(i)));
        }
        return reply.append("</browseResult></browseResponse></databrowse_BrowseResponseWrapper>").toString();
    }

    private static void search(Drive.Item folder, String keywords, List<Drive.Item> found) {
        for (Drive.Item child : folder.children) {
            if (keywords.isEmpty() ? !child.folder : child.name.toLowerCase().contains(keywords)) {
                found.add(child);
            }
            if (child.folder) {
                search(child, keywords, found);
            }
        }
    }

    /** drive/share/{id}/file/{parent}: new folder (POST); .../file/{item}/action/rename (PUT). 409 for a taken name. */
    private StandInServer.Reply fileCall(StandInServer.Call call, String rest) throws Exception {
        String[] parts = rest.split("/");
        Share share = shares.get(parse(parts[3]));
        if (parts.length > 6 && (parts[6].equals("tags") || parts[6].equals("Discussion"))) {
            return null;
        }
        String guid = StandInServer.decode(parts[5]);
        if (access(share, call) != EDIT || !inside(share, guid)) {
            return StandInServer.Reply.xml(Drive.result(5, "No permission to change this share"));
        }
        Drive.Item item = item(share, guid);
        String name = Xml.attr(call.xml(), "name");
        if (call.method.equals("PUT") && rest.endsWith("/action/rename")) {
            if (item == share.item || name.isEmpty()) {
                return StandInServer.Reply.xml(Drive.result(2, "This item cannot be renamed here"));
            }
            Drive.Item clash = item.parent.child(name);
            if (clash != null && clash != item) {
                return StandInServer.Reply.status(409);
            }
            item.name = name;
            item.modified = System.currentTimeMillis() / 1000;
            return StandInServer.Reply.xml(Drive.result(0, ""));
        }
        if (!item.folder || name.isEmpty()) {
            return StandInServer.Reply.xml(Drive.result(2, "No such folder"));
        }
        if (item.child(name) != null) {
            return StandInServer.Reply.status(409);
        }
        drive.add(share.owner, item, name, true);
        return StandInServer.Reply.xml(Drive.result(0, ""));
    }

    /** drive/share/operation/delete and move: the drive's own delete and move, on items inside the share, for editors. */
    private String operation(StandInServer.Call call, Element request, boolean move) throws Exception {
        Share share = shares.get(parse(Xml.attr(Xml.child(request, "syncFolder"), "syncWebFolderId")));
        if (access(share, call) != EDIT) {
            return Drive.result(5, "No permission to change this share");
        }
        NodeList infos = request.getElementsByTagName("fileFolderInfo");
        for (int i = 0; i < infos.getLength(); i++) {
            String guid = ((Element) infos.item(i)).getAttribute("fileGUID");
            if (item(share, guid) == null || item(share, guid) == share.item) {
                return Drive.result(2, "The item is not inside the share");
            }
        }
        if (move) {
            Drive.Item target = item(share, Xml.attr(request, "newParentGuid"));
            if (target == null) {
                return Drive.result(2, "The folder is not inside the share");
            }
            request.setAttribute("newParentGuid", target.guid);
            return drive.move(share.owner, request);
        }
        return drive.delete(share.owner, request);
    }
}
