/*
 * Part of the server stand-in (stubs/server): discussions (comments and their replies) on drive
 * files, backed-up files, shares and files in shares, kept in memory. A discussion is keyed by the
 * route it is reached by; comments and replies have owners (the users of users.csv) and times in
 * epoch seconds. Reads are paged by the PAGE-SIZE, LAST-COMMENT-ID and NBREPLIES headers, newest
 * first; only a comment's owner may edit or delete it.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Discussions implements StandInServer.Routes {

    /** Error codes of the replies (the app only tells zero from positive). */
    static final int NOT_FOUND = 2;
    static final int NOT_OWNER = 3;
    static final int BAD_REQUEST = 4;

    static final class Comment {
        int id;
        Discussion discussion;
        Accounts.User owner;
        String content;
        long created;
        long modified;
        /** The comment a reply answers; null for a comment. */
        Comment parent;
        /** Replies, oldest first. */
        final List<Comment> replies = new ArrayList<>();
    }

    static final class Discussion {
        int id;
        String entityGuid;
        int entityType;
        Accounts.User owner;
        long created;
        long modified;
        /** Top-level comments, oldest first. */
        final List<Comment> comments = new ArrayList<>();
    }

    /** RestServlet/<route>/Discussion[/{d}/Comment[/{c}[/Replies]]] */
    private static final Pattern PATH = Pattern.compile("/RestServlet/(drive/file/([^/]+)|SubClient/(\\d+)/file/([^/]+)"
            + "|ShareFolder/([^/]+)(?:/file/([^/]+))?|drive/share/([^/]+)/file/([^/]+))/Discussion(?:/(\\d+)/Comment(?:/(\\d+)(/Replies)?)?)?");

    private final Drive drive;
    private final Map<String, Discussion> byRoute = new LinkedHashMap<>();
    private final Map<Integer, Comment> commentsById = new LinkedHashMap<>();
    private int lastDiscussionId;
    private int lastCommentId;

    Discussions(Drive drive) {
        this.drive = drive;
    }

    @Override
    public StandInServer.Reply route(StandInServer.Call call) throws Exception {
        if (call.path.equals("/RestServlet/Discussion/Enabled")) {
            return StandInServer.Reply.text("true");
        }
        Matcher m = PATH.matcher(call.path);
        if (!m.matches()) {
            return null;
        }
        String key;
        if (m.group(2) != null) {
            String guid = StandInServer.decode(m.group(2));
            if (drive.find(call.user, guid) == null) {
                return StandInServer.Reply.xml(error(call, NOT_FOUND, "No such file"));
            }
            key = "drive/" + guid;
        } else if (m.group(3) != null) {
            key = "subclient/" + m.group(3) + "/" + StandInServer.decode(m.group(4));
        } else if (m.group(5) != null) {
            // a file in a share is one discussion whichever of the two share routes reaches it
            key = "share/" + StandInServer.decode(m.group(5)) + (m.group(6) == null ? "" : "/" + StandInServer.decode(m.group(6)));
        } else {
            key = "share/" + StandInServer.decode(m.group(7)) + "/" + StandInServer.decode(m.group(8));
        }
        synchronized (this) {
            if (m.group(9) == null) {
                if (call.method.equals("POST")) {
                    return StandInServer.Reply.xml(create(call, key));
                }
                return StandInServer.Reply.xml(discussion(call, byRoute.get(key)));
            }
            Discussion discussion = byRoute.get(key);
            if (discussion == null || discussion.id != Integer.parseInt(m.group(9))) {
                return StandInServer.Reply.xml(error(call, NOT_FOUND, "No such discussion"));
            }
            if (m.group(10) == null) {
                return StandInServer.Reply.xml(add(call, discussion));
            }
            Comment comment = commentsById.get(Integer.parseInt(m.group(10)));
            if (comment == null || comment.discussion != discussion) {
                return StandInServer.Reply.xml(error(call, NOT_FOUND, "No such comment"));
            }
            if (m.group(11) != null) {
                return StandInServer.Reply.xml(replies(call, comment));
            }
            if (call.method.equals("PUT")) {
                return StandInServer.Reply.xml(edit(call, comment));
            }
            if (call.method.equals("DELETE")) {
                return StandInServer.Reply.xml(delete(call, comment));
            }
            return StandInServer.Reply.status(405);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Creates the route's discussion (or adds to the one it has) with the comments of the body. */
    private String create(StandInServer.Call call, String key) {
        Element request = call.xml();
        Discussion discussion = byRoute.get(key);
        if (discussion == null) {
            discussion = new Discussion();
            discussion.id = ++lastDiscussionId;
            discussion.entityGuid = Xml.attr(request, "entityGUID");
            discussion.entityType = parse(Xml.attr(request, "entityType"), 0);
            discussion.owner = call.user;
            discussion.created = now();
            discussion.modified = discussion.created;
            byRoute.put(key, discussion);
        }
        NodeList comments = request == null ? null : request.getElementsByTagName("comments");
        for (int i = 0; comments != null && i < comments.getLength(); i++) {
            String content = ((Element) comments.item(i)).getAttribute("content");
            if (!content.trim().isEmpty()) {
                newComment(call.user, discussion, null, content);
            }
        }
        return discussion(call, discussion);
    }

    private Comment newComment(Accounts.User owner, Discussion discussion, Comment parent, String content) {
        Comment comment = new Comment();
        comment.id = ++lastCommentId;
        comment.discussion = discussion;
        comment.owner = owner;
        comment.content = content;
        comment.created = now();
        comment.modified = comment.created;
        comment.parent = parent;
        (parent == null ? discussion.comments : parent.replies).add(comment);
        commentsById.put(comment.id, comment);
        discussion.modified = comment.created;
        return comment;
    }

    /** A comment, or a reply where the body names a parent comment of this discussion. */
    private String add(StandInServer.Call call, Discussion discussion) {
        Element request = call.xml();
        String content = Xml.attr(request, "content");
        if (content.trim().isEmpty()) {
            return error(call, BAD_REQUEST, "A comment needs some text");
        }
        Comment parent = null;
        int parentId = parse(Xml.attr(Xml.child(request, "parentComment"), "commentId"), 0);
        if (parentId > 0) {
            parent = commentsById.get(parentId);
            if (parent == null || parent.discussion != discussion) {
                return error(call, NOT_FOUND, "No such comment");
            }
            if (parent.parent != null) {
                return error(call, BAD_REQUEST, "A reply cannot be replied to");
            }
        }
        return single(newComment(call.user, discussion, parent, content));
    }

    private String edit(StandInServer.Call call, Comment comment) {
        if (comment.owner != call.user) {
            return error(call, NOT_OWNER, "Only the comment's owner can edit it");
        }
        String content = Xml.attr(call.xml(), "content");
        if (content.trim().isEmpty()) {
            return error(call, BAD_REQUEST, "A comment needs some text");
        }
        comment.content = content;
        comment.modified = now();
        return single(comment);
    }

    /** Deletes the caller's own comment with its replies, or own reply. */
    private String delete(StandInServer.Call call, Comment comment) {
        if (comment.owner != call.user) {
            return error(call, NOT_OWNER, "Only the comment's owner can delete it");
        }
        (comment.parent == null ? comment.discussion.comments : comment.parent.replies).remove(comment);
        commentsById.remove(comment.id);
        for (Comment reply : comment.replies) {
            commentsById.remove(reply.id);
        }
        return "<Api_CommentOperationResp><error errorCode=\"0\"/></Api_CommentOperationResp>";
    }

    /** The discussion with one page of its comments, each with its newest replies (depth 1). */
    private String discussion(StandInServer.Call call, Discussion discussion) {
        StringBuilder out = new StringBuilder("<Api_DiscussionOperationResp><error errorCode=\"0\"/>");
        if (discussion != null) {
            out.append("<discussion discussionId=\"").append(discussion.id).append("\" entityGUID=\"").append(Xml.esc(discussion.entityGuid))
                    .append("\" entityType=\"").append(discussion.entityType).append("\" created=\"").append(discussion.created)
                    .append("\" modified=\"").append(discussion.modified).append("\" nbComments=\"").append(discussion.comments.size())
                    .append("\" status=\"1\">").append(owner(discussion.owner));
            boolean withReplies = parse(call.query.get("depth"), 0) >= 1;
            int nbReplies = header(call, "NBREPLIES");
            for (Comment comment : page(call, discussion.comments)) {
                out.append(comment("comments", comment, false));
                if (withReplies) {
                    List<Comment> replies = comment.replies.subList(Math.max(0, comment.replies.size() - nbReplies), comment.replies.size());
                    for (Comment reply : replies) {
                        out.append(comment("replies", reply, true));
                    }
                }
                out.append("</comments>");
            }
            out.append("</discussion>");
        }
        return out.append("</Api_DiscussionOperationResp>").toString();
    }

    private String replies(StandInServer.Call call, Comment comment) {
        StringBuilder out = new StringBuilder("<Api_CommentsOperationResp><error errorCode=\"0\"/>");
        for (Comment reply : page(call, comment.replies)) {
            out.append(comment("comments", reply, true));
        }
        return out.append("</Api_CommentsOperationResp>").toString();
    }

    /**
     * One page of a list kept oldest first: SORT-DIRECTION 0 takes the PAGE-SIZE newest before
     * LAST-COMMENT-ID, 1 the oldest after it; the page is given oldest first either way.
     */
    private static List<Comment> page(StandInServer.Call call, List<Comment> all) {
        int size = header(call, "PAGE-SIZE");
        int last = header(call, "LAST-COMMENT-ID");
        boolean ascending = parse(call.headers.getFirst("SORT-DIRECTION"), 0) == 1;
        List<Comment> picked = new ArrayList<>();
        for (Comment comment : all) {
            if (ascending ? comment.id > (last == Integer.MAX_VALUE ? 0 : last) : comment.id < last) {
                picked.add(comment);
            }
        }
        return ascending ? picked.subList(0, Math.min(size, picked.size()))
                : picked.subList(Math.max(0, picked.size() - size), picked.size());
    }

    /** A paging header's value; without it there is no limit. */
    private static int header(StandInServer.Call call, String name) {
        int value = parse(call.headers.getFirst(name), Integer.MAX_VALUE);
        return value <= 0 ? Integer.MAX_VALUE : value;
    }

    private String single(Comment comment) {
        return "<Api_CommentOperationResp><error errorCode=\"0\"/>" + comment("comment", comment, true) + "</Api_CommentOperationResp>";
    }

    /** A comment's element; closed here when close is set, otherwise the caller adds replies and closes it. */
    private static String comment(String element, Comment comment, boolean close) {
        return "<" + element + " commentId=\"" + comment.id + "\" created=\"" + comment.created + "\" modified=\"" + comment.modified
                + "\" content=\"" + Xml.esc(comment.content) + "\" discussionId=\"" + comment.discussion.id + "\" depth=\""
                + (comment.parent == null ? 0 : 1) + "\" nbReplies=\"" + comment.replies.size() + "\">" + owner(comment.owner)
                + "<parentComment commentId=\"" + (comment.parent == null ? 0 : comment.parent.id) + "\"/>"
                + (close ? "</" + element + ">" : "");
    }

    private static String owner(Accounts.User user) {
        return "<owner userId=\"" + user.aliasId + "\" newName=\"" + Xml.esc(user.login) + "\"/>";
    }

    /** An error under the root element the call's reply is read from. */
    private static String error(StandInServer.Call call, int code, String message) {
        String root = call.path.endsWith("/Discussion") ? "Api_DiscussionOperationResp"
                : call.path.endsWith("/Replies") ? "Api_CommentsOperationResp" : "Api_CommentOperationResp";
        return "<" + root + "><error errorCode=\"" + code + "\" errorMessage=\"" + Xml.esc(message) + "\"/></" + root + ">";
    }

    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
