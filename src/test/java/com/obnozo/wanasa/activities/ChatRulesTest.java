/*
 * Robolectric tests of the chat rules. Each test creates members with ChatTestBase's Peer and
 * matches them over the backend. The peer then usually sends a text over its socket, and the user
 * signs in through the app and drives the Chat tab or one chat room. Assertions check the app side
 * (the local ChatDatabase, views, info messages, started activities) and the server side (the
 * server log, the peer's received list, its rooms). Before reading rows, tests wait for loaded()
 * as well as the counts, so the values they read come after the tab's last load has finished.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import app.chat.store.ChatDatabase;
import app.common.AppPreferences;
import app.dialog.ChatFragment;
import app.dialog.ReportUserDialog;

/** Rules, branches and error paths the chat jobs rest on. */
public class ChatRulesTest extends ChatTestBase {

    @Test
    public void picturesAreForPayingMembersOthersAreLedToTheOffers() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        // match() closes the sockets it opened, so the peer reconnects before sending. say()
        // returns only once the server acknowledges the text, so the room holds one message on the
        // server before the app signs in.
        bob.connect().say(room, me, "hey");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        ChatActivity screen = openOnlyRoom(main, chat);
        // This member never subscribed. The picture button therefore shows no dialog and starts
        // PremiumOffersActivity instead.
        click(screen, R.id.ivSendImage);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(next(screen, PremiumOffersActivity.class));
    }

    @Test
    public void blankOrOfflineTextsAreNotSent() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "hey");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        ChatActivity screen = openOnlyRoom(main, chat);
        // Waiting for the one shown message makes the stored count of 1 the settled baseline that
        // the blank send is compared against.
        waitUntil("messages", () -> shownMessages(screen).size() == 1);

        // blank text: nothing happens
        type(screen, R.id.etChat, "   ");
        // A text of spaces only must leave the stored messages at the single received one.
        click(screen, R.id.ivSend);
        settle(500);
        assertEquals(1, ChatDatabase.getMessagesByChatroom(room).size());

        // no connection to the chat server: the user is told, nothing is stored or relayed
        ((WanasahApp) screen.getApplication()).getSocket().disconnect();
        // Waiting until connected() turns false makes the next send take the offline branch,
        // rather than racing the disconnect.
        waitUntil("socket down", () -> !((WanasahApp) screen.getApplication()).getSocket().connected());
        type(screen, R.id.etChat, "are you there?");
        click(screen, R.id.ivSend);
        settle(300);
        // The peer's socket has been up since the start, so an empty received list shows the text
        // was not relayed. The typed text also stays in the field for a retry.
        assertTrue(infoMessages().contains(str(R.string.check_internet)));
        assertEquals("are you there?", text(screen, R.id.etChat));
        assertEquals(1, ChatDatabase.getMessagesByChatroom(room).size());
        assertTrue(bob.received.isEmpty());
    }

    @Test
    public void reportFromTheRoomSwipeActionRefusesAnEmptyOtherReason() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "hey");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        // roomRow builds its row from the adapter's current data, so the test waits for the one
        // room and for all loads to finish first.
        waitUntil("the room", () -> roomCount(chat) == 1 && loaded(chat));
        // The row comes straight from the adapter, and is not laid out by the list. Clicking its
        // report area still reaches the adapter's handler.
        roomRow(chat, 0).findViewById(R.id.rlReport).performClick();
        ReportUserDialog dialog = ChatJobsTest.reasonDialog(main);
        assertTrue(rowText(dialog.getView(), R.id.tvReportSubTitle).contains("Bob"));

        // "Other" with no text is refused and the dialog stays
        ChatJobsTest.reasonRow(dialog, "Other").performClick();
        dialog.getView().findViewById(R.id.tvSubmit).performClick();
        settle(300);
        assertTrue(infoMessages().contains(str(R.string.reason_required_msg)));
        // The dialog is still added, and the server log holds no report line from this member, so
        // the refused submit sent nothing.
        assertTrue(dialog.isAdded());
        assertFalse(serverLog().contains("[report] " + me.email));

        // a listed reason is sent at once
        dialog.dismiss();
        // The first dialog is dismissed before the swipe action is used again. settle gives the
        // new dialog time to be added before reasonDialog looks for it.
        roomRow(chat, 0).findViewById(R.id.rlReport).performClick();
        settle(300);
        ReportUserDialog again = ChatJobsTest.reasonDialog(main);
        ChatJobsTest.reasonRow(again, "Fake profile").performClick();
        waitUntil("confirmation", () -> infoMessages().contains(str(R.string.user_reported_successfully)));
        // The expected log line reads "[report] <reporter email> reported <reported email>:
        // <reason>".
        assertTrue(serverLog().contains("[report] " + me.email + " reported " + bob.email + ": Fake profile"));
    }

    /** Each time the server stops taking the access token, the Chat tab's refresh renews it. */
    @Test
    public void aTokenRejectedAgainLaterIsRefreshedAgain() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        match(me, bob);
        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        waitUntil("Bob among the new matches", () -> newMatchCount(chat) == 1 && loaded(chat));
        AppPreferences prefs = AppPreferences.getInstance(main);
        // Two rounds check that a token renewed once is renewed again when it goes stale later.
        // The stale value is stored encrypted, as the preferences hold it and as the wait at the
        // next lines decrypts it.
        for (int i = 0; i < 2; i++) {
            prefs.setAccessToken(GlobalFunctions.encryptData("stale-access-token"));
            ChatJobsTest.pullToRefresh(chat);
            waitUntil("the refreshed tab", () -> loaded(chat)
                    && !"stale-access-token".equals(GlobalFunctions.decryptData(prefs.getAccessToken())));
            // After each round the token must not be empty and the main screen must not be
            // finishing.
            assertFalse(prefs.getAccessToken().isEmpty());
            assertFalse(main.isFinishing());
        }
        // The single new match is still listed after both refreshes.
        assertEquals(1, newMatchCount(chat));
    }

    @Test
    public void unmatchFromTheRoomSwipeActionKeepsTheRoomWhenCancelled() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "hey");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        // The stored message count is part of the wait, so the later check against 1 compares with
        // a settled value.
        waitUntil("the room", () -> roomCount(chat) == 1 && ChatDatabase.getMessagesByChatroom(room).size() == 1
                && loaded(chat));
        roomRow(chat, 0).findViewById(R.id.rlUnMatch).performClick();
        // Cancel on the reason dialog must leave the match untouched. The refresh that follows
        // then reloads from the server to confirm it.
        ChatJobsTest.reasonDialog(main).getView().findViewById(R.id.tvDiagCancel).performClick();
        ChatJobsTest.pullToRefresh(chat);
        waitUntil("the refreshed tab", () -> loaded(chat));
        assertEquals(1, ChatDatabase.getMessagesByChatroom(room).size());
        assertEquals(1, roomCount(chat));
        // The match has a room with a message, so it stays in the rooms list and not among the new
        // matches.
        assertEquals(0, newMatchCount(chat));

        // a picked reason unmatches on both sides
        roomRow(chat, 0).findViewById(R.id.rlUnMatch).performClick();
        // Picking a reason unmatches at once. The local messages go, and the peer's own room list
        // on the server becomes empty.
        ChatJobsTest.reasonRow(ChatJobsTest.reasonDialog(main), "Met in person").performClick();
        waitUntil("room gone", () -> roomCount(chat) == 0 && newMatchCount(chat) == 0);
        assertEquals(0, ChatDatabase.getMessagesByChatroom(room).size());
        assertEquals(0, bob.rooms().length());
    }

    @Test
    public void readSwipeActionClearsTheBadgeAndANewMessageCountsAgain() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "one");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        waitUntil("the unread room", () -> loaded(chat) && roomCount(chat) == 1
                && rowText(roomRow(chat, 0), R.id.tvUnreadCount).equals("1"));
        // The read swipe action hides the unread badge and sets the stored unread count of the
        // room to 0.
        roomRow(chat, 0).findViewById(R.id.rlRead).performClick();
        assertEquals(View.GONE, roomRow(chat, 0).findViewById(R.id.rlUnreadMsgs).getVisibility());
        assertEquals(0, ChatDatabase.getChatRoom(room).getUnreadCount());
        Intent started;
        // Drains every activity started since sign-in and checks that none is ChatActivity, so
        // marking a room read did not open it. A null component is compared as an empty class
        // name.
        while ((started = shadowOf(main).getNextStartedActivity()) != null)
            assertFalse(ChatActivity.class.getName().equals(started.getComponent() == null ? "" : started.getComponent().getClassName()));

        // a new message in a room not on screen counts as unread again
        bob.say(room, me, "two");
        // The badge shows "1" and not "2", because the earlier read action reset the count before
        // this new message arrived.
        waitUntil("unread again", () -> rowText(roomRow(chat, 0), R.id.tvUnreadCount).equals("1"));
    }

    @Test
    public void aRoomTheOtherSideUnmatchedIsPurgedAtTheNextLoad() throws Exception {
        // Only the first peer sends a message. The second stays a new match without a room, which
        // gives the empty-rooms view a match to point to.
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male"), carl = new Peer("Carl", "Male");
        String room = match(me, bob);
        match(me, carl);
        bob.connect().say(room, me, "bye soon");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        waitUntil("the room and Carl", () -> roomCount(chat) == 1 && newMatchCount(chat) == 1 && loaded(chat));

        // The first peer unmatches through the HTTP API, passing the room name and a reason. The
        // app learns of it only at the refresh that follows.
        JSONObject r = call("PUT", "/user/matches/unMatch", bob.token,
                new JSONObject().put("user", me.id).put("roomName", room).put("reason", "Met in person").toString(), false);
        assertEquals(200, r.getInt("status"));
        ChatJobsTest.pullToRefresh(chat);
        waitUntil("room gone", () -> roomCount(chat) == 0);
        assertEquals(0, ChatDatabase.getMessagesByChatroom(room).size());
        // After the purge the new-matches strip holds only the second peer, and the empty-rooms
        // view invites the user to say hi.
        assertEquals(Collections.singletonList("Carl"), newMatchNames(chat));
        View empty = chat.getView().findViewById(R.id.rlNoChatrooms);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(str(R.string.say_hi_to_one_of_your_new_matches), rowText(chat.getView(), R.id.tvNoChatrooms));

        // with neither rooms nor matches the tab asks to swipe right
        call("PUT", "/user/matches/unMatch", carl.token, new JSONObject().put("user", me.id).toString(), false);
        ChatJobsTest.pullToRefresh(chat);
        waitUntil("empty tab", () -> str(R.string.swipe_right_more).equals(rowText(chat.getView(), R.id.tvNoChatrooms)));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
