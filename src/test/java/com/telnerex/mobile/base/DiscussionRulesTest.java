/*
 * Exercises DiscussionService against a server started through StandInAccess, with every test
 * signing a user in through as(), opening a discussion on one shared file with create(), and then
 * adding, reading, editing and deleting comments while checking the status codes and lists that
 * come back. A test switches users by calling as() again, and each later call on the returned
 * service acts for the user signed in last. The share and file fields name the same item in every
 * discussion call and are filled in before each test.
 */
package com.telnerex.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnerex.mobile.base.browse.DiscussionService;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.tree.Record;
import com.telnerex.mobile.base.tree.TreeNode;
import com.telnerex.mobile.base.util.CurrentUserCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of discussions between DiscussionService and the stand-in: paging, owners, replies. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionRulesTest {

    private com.telnerex.mobile.edge.StandInAccess server;
    private final Context context = RuntimeEnvironment.getApplication();
    /** A file in a share that alice and bob both reach. */
    private final ShareRequest share = new ShareRequest();
    private final BackupItem file = new BackupItem();

    @Before
    public void startServer() throws Exception {
        // Started anew before each test and stopped after it, so each test begins with its own
        // server instance.
        server = com.telnerex.mobile.edge.StandInAccess.start();
        // Every discussion call below passes these two objects, so the version 7 and the label set
        // here pick out the same file in all of them.
        share.version = 7;
        file.label = "shared-file-guid";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the user in and gives a service acting for them. */
    private DiscussionService as(String login) {
        // Clearing the cached user before each login is what lets a test switch from one login to
        // another partway through.
        CurrentUserCache.clearCurrentUser();
        NodeInfo request = new NodeInfo();
        request.setName(login);
        // The password is the login followed by "-pass", and the label carries the server's host
        // and port.
        request.setPath(login + "-pass");
        request.setLabel(server.host());
        request.setSelected(true);
        request.setDescription("device-1");
        // Fails the test at once if the login result is not enabled, instead of letting the later
        // service calls fail with less clear errors.
        assertTrue(LoginHandler.login(context, request, false).isEnabled());
        return new DiscussionService(context);
    }

    /**
     * Builds an unsaved comment for the given discussion: its level holds the discussion's state,
     * the same id passed first to addComment, and a non-null parent makes it a reply to that
     * comment.
     */
    private static TreeNode comment(String text, Record discussion, TreeNode parent) {
        TreeNode comment = new TreeNode();
        comment.setName(text);
        comment.setLevel(discussion.getState());
        comment.setParent(parent);
        return comment;
    }

    /**
     * Opens a discussion on the shared file with one first comment and returns the record read
     * back, whose children start with that comment.
     */
    private Record create(DiscussionService service, String text) {
        TreeNode first = new TreeNode();
        first.setName(text);
        return service.createDiscussion(file, share, Collections.singletonList(first)).getRecord();
    }

    private static List<String> texts(List<TreeNode> comments) {
        List<String> texts = new ArrayList<>();
        for (TreeNode comment : comments) {
            texts.add(comment.getName());
        }
        return texts;
    }

    @Test
    public void theNewestCommentsComeFirstAndOlderOnesPageByPage() {
        DiscussionService alice = as("alice");
        Record discussion = create(alice, "c1");
        // Adds c2 through c7, so the discussion holds seven comments in all, each add expected to
        // return status index 0.
        for (int i = 2; i <= 7; i++) {
            assertEquals(0, alice.addComment(discussion.getState(), share, file, comment("c" + i, discussion, null)).getOwner().getIndex());
        }
        // Integer.MAX_VALUE as the last argument asks for the newest page: it holds five comments,
        // c3 to c7 in time order, while getFlags reports the total, 7.
        Record newest = alice.getDiscussion(file, share, Integer.MAX_VALUE).getRecord();
        assertEquals(Arrays.asList("c3", "c4", "c5", "c6", "c7"), texts(newest.getChildren()));
        assertEquals(7, newest.getFlags());
        // Passing the id of the oldest comment shown, c3, returns the comments before it, here the
        // remaining two, c1 and c2.
        Record older = alice.getDiscussion(file, share, newest.getChildren().get(0).getCommentId()).getRecord();
        assertEquals(Arrays.asList("c1", "c2"), texts(older.getChildren()));
    }

    @Test
    public void onlyTheOwnerEditsOrDeletesAComment() {
        Record discussion = create(as("alice"), "mine");
        // The first comment, owned by alice; this same object is later edited and deleted by both
        // users.
        TreeNode mine = discussion.getChildren().get(0);

        DiscussionService bob = as("bob");
        // As bob reads it, the comment's getResource().getColor() carries its owner's login.
        assertEquals("alice", bob.getDiscussion(file, share, Integer.MAX_VALUE).getRecord().getChildren().get(0).getResource().getColor());
        mine.setName("bob's words");
        // Both the edit and the delete by a user who does not own the comment must come back with
        // a positive status index.
        assertTrue(bob.editComment(discussion.getState(), share, file, mine).getOwner().getIndex() > 0);
        assertTrue(bob.deleteComment(mine, share, file).getIndex() > 0);

        DiscussionService alice = as("alice");
        // The text is unchanged after bob's attempts, showing that neither the edit nor the delete
        // reached the comment.
        assertEquals(Arrays.asList("mine"), texts(alice.getDiscussion(file, share, Integer.MAX_VALUE).getRecord().getChildren()));
        mine.setName("mine, edited");
        // For the owner the edit succeeds and the new text comes back in the returned item.
        assertEquals("mine, edited", alice.editComment(discussion.getState(), share, file, mine).getItem().getName());
        assertEquals(0, alice.deleteComment(mine, share, file).getIndex());
        // After the owner's delete the discussion has no comments left.
        assertEquals(0, alice.getDiscussion(file, share, Integer.MAX_VALUE).getRecord().getChildren().size());
    }

    @Test
    public void repliesAreCountedOnTheirCommentAndGoWithIt() {
        Record discussion = create(as("alice"), "question");
        TreeNode question = discussion.getChildren().get(0);

        DiscussionService bob = as("bob");
        // Both answers name the question as their parent, so they become its replies instead of
        // top-level comments.
        TreeNode first = bob.addComment(discussion.getState(), share, file, comment("answer 1", discussion, question)).getItem();
        TreeNode second = bob.addComment(discussion.getState(), share, file, comment("answer 2", discussion, question)).getItem();
        TreeNode shown = bob.getDiscussion(file, share, Integer.MAX_VALUE).getRecord().getChildren().get(0);
        // getOrder on the shown comment counts its replies, two here, and its children hold them
        // oldest first.
        assertEquals(2, shown.getOrder());
        assertEquals(Arrays.asList("answer 1", "answer 2"), texts(shown.getChildren()));
        // the replies before the oldest one shown
        assertEquals(Arrays.asList("answer 1"), texts(bob.getReplies(share, file, discussion.getState(), question.getCommentId(), second.getCommentId()).getComments()));

        // Deleting one reply drops the count on the question from 2 to 1.
        assertEquals(0, bob.deleteComment(first, share, file).getIndex());
        assertEquals(1, bob.getDiscussion(file, share, Integer.MAX_VALUE).getRecord().getChildren().get(0).getOrder());

        DiscussionService alice = as("alice");
        // Deleting the question takes its replies with it: asking for its replies afterwards
        // returns none.
        assertEquals(0, alice.deleteComment(question, share, file).getIndex());
        assertEquals(0, alice.getReplies(share, file, discussion.getState(), question.getCommentId(), Integer.MAX_VALUE).getComments().size());
    }
}
