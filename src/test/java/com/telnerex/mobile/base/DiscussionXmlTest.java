/*
 * Checks how DiscussionService turns server XML into Record and TreeNode objects and how it writes
 * a new comment as XML, using ReplyServer. Each test queues one XML answer, makes one service
 * call, then inspects both the parsed result and the request ReplyServer recorded. signedIn puts a
 * session straight into CurrentUserCache instead of logging in, so the service sends its requests
 * to the ReplyServer's host as user 101. The answer has to be queued before the call, because
 * ReplyServer answers with an empty body once its queue is empty.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnerex.mobile.base.browse.DiscussionService;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.tree.NodeBinding;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The discussion model as DiscussionService builds it for the server and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionXmlTest {

    private ReplyServer server;
    private final BackupItem file = new BackupItem();

    @Before
    public void signedIn() throws Exception {
        server = new ReplyServer();
        ViewOptions session = new ViewOptions();
        session.setCategory(server.host());
        // The count set here, 101, is the user id the service writes as the owner of a new
        // comment, as the reply test asserts.
        session.setCount(101);
        session.setUrl("QSDK test");
        session.setActive(true);
        CurrentUserCache.setCurrentUser(session);
        file.setStarred(true);
        file.label = "file-guid";
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aDiscussionIsReadAsCommentsInTimeOrderWithTheirReplies() {
        // The server lists comment 2 before comment 1 and reply 4 before reply 3; the assertions
        // below show the service puts both in creation-time order, oldest first.
        server.reply("<Api_DiscussionOperationResp><error errorCode=\"0\"/>"
                + "<discussion discussionId=\"9\" entityGUID=\"file-guid\" created=\"100\" modified=\"300\" nbComments=\"2\" status=\"1\"><owner userId=\"101\"/>"
                + "<comments commentId=\"2\" created=\"200\" modified=\"200\" content=\"second\" discussionId=\"9\" depth=\"0\" nbReplies=\"0\"><owner userId=\"102\" newName=\"Bob\"/></comments>"
                + "<comments commentId=\"1\" created=\"100\" modified=\"150\" content=\"first &amp; best\" discussionId=\"9\" depth=\"0\" nbReplies=\"2\"><owner userId=\"101\" newName=\"Alice\"/>"
                + "<replies commentId=\"4\" created=\"260\" modified=\"260\" content=\"later\" discussionId=\"9\" depth=\"1\" nbReplies=\"0\"><owner userId=\"101\" newName=\"Alice\"/><parentComment commentId=\"1\"/></replies>"
                + "<replies commentId=\"3\" created=\"250\" modified=\"250\" content=\"re\" discussionId=\"9\" depth=\"1\" nbReplies=\"0\"><owner userId=\"102\" newName=\"Bob\"/><parentComment commentId=\"1\"/></replies>"
                + "</comments></discussion></Api_DiscussionOperationResp>");

        Record discussion = new DiscussionService(RuntimeEnvironment.getApplication()).getDiscussion(file, null, 9).getRecord();

        // With a null share the request goes to the file's own Discussion path under drive/file,
        // asking for depth 1.
        assertEquals("/webconsole/RestServlet/drive/file/file-guid/Discussion?depth=1", server.requests.get(0).path);
        assertEquals(9, discussion.getState());
        // getFlags carries the nbComments value, 2.
        assertEquals(2, discussion.getFlags());
        List<TreeNode> comments = discussion.getChildren();
        assertEquals(2, comments.size());
        TreeNode first = comments.get(0);
        // The &amp; entity comes back as a plain ampersand.
        assertEquals("first & best", first.getName());
        // The owner's newName and userId land on the comment's resource as its icon and its count.
        assertEquals("Alice", first.getResource().getIcon());
        assertEquals(101, first.getResource().getCount());
        assertEquals("second", comments.get(1).getName());
        assertEquals(2, first.getChildren().size());
        // Reply 3, created at 250, comes before reply 4, created at 260, and keeps the
        // parentComment id 1 as its parent.
        assertEquals("re", first.getChildren().get(0).getName());
        assertEquals(1, first.getChildren().get(0).getParent().getCommentId());
        // Each reply's level holds the discussion id, 9.
        assertEquals(9, first.getChildren().get(1).getLevel());
    }

    @Test
    public void aReplyIsSentEscapedWithItsAuthorParentAndDiscussion() throws Exception {
        // The answer echoes the saved comment with its new id 5 and escaped content; the service's
        // result is checked against it below.
        server.reply("<Api_CommentOperationResp><error errorCode=\"0\"/><comment commentId=\"5\" created=\"400\" modified=\"400\" content=\"a &lt;b&gt; &amp; c\" discussionId=\"9\" depth=\"1\" nbReplies=\"0\"><owner userId=\"101\"/><parentComment commentId=\"1\"/></comment></Api_CommentOperationResp>");
        TreeNode parent = new TreeNode();
        parent.setCommentId(1);
        TreeNode reply = new TreeNode();
        reply.setName("a <b> & c");
        reply.setParent(parent);
        // Level 9 is the discussion id; both the request path and the discussion element of the
        // body carry it.
        reply.setLevel(9);

        NodeBinding saved = new DiscussionService(RuntimeEnvironment.getApplication()).addComment(9, null, file, reply);

        ReplyServer.Request sent = server.requests.get(0);
        assertEquals("POST", sent.method);
        assertTrue(sent.path.startsWith("/webconsole/RestServlet/drive/file/file-guid/Discussion/9/Comment"));
        // Parsing the body with dom4j requires well-formed XML, and the content attribute reading
        // back unchanged shows the <, > and & in the text were escaped.
        Element body = new SAXReader().read(new StringReader(sent.body)).getRootElement();
        assertEquals("a <b> & c", body.attributeValue("content"));
        assertEquals("101", body.element("owner").attributeValue("userId"));
        assertEquals("1", body.element("parentComment").attributeValue("commentId"));
        assertEquals("9", body.element("discussion").attributeValue("discussionId"));
        assertEquals(5, saved.getItem().getCommentId());
        assertEquals("a <b> & c", saved.getItem().getName());
        // Index 0 here matches errorCode 0 in the answer.
        assertEquals(0, saved.getOwner().getIndex());
    }
}
