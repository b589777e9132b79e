/*
 * Runs the chat features end to end, signing in as one Peer while other Peer objects act as remote
 * users who connect, send messages and record what they receive. Peers are matched first to get a
 * room name. Outgoing payloads are checked by decrypting them with that room name padded by
 * AppUtils.padToEightChars. Results are checked on several levels: the Chat tab and chat screen,
 * the local ChatDatabase, the server's pending queue and log, and the job scheduler. Most steps
 * use waitUntil because socket deliveries, list loads and server replies arrive asynchronously.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.firebase.jobdispatcher.JobParameters;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.obnozo.wanasa.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import app.chat.store.ChatDatabase;
import app.common.AppPreferences;
import app.common.AppUtils;
import app.common.DbBackupJobService;
import app.dialog.ChatFragment;
import app.dialog.ReportUserDialog;
import app.model.ChatRoomSummary;

/** The chat jobs of issue 10, each run as a user runs it through the app's screens. */
public class ChatJobsTest extends ChatTestBase {

    @Test
    public void chatTabListsRoomsAndNewMatchesAndPullToRefreshReloads() throws Exception {
        // Bob is matched and has written, Carl is matched but silent, and Dan is matched only
        // after the tab has loaded.
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male"), carl = new Peer("Carl", "Male"),
                dan = new Peer("Dan", "Male");
        String bobPicture = bob.addPicture();
        String room = match(me, bob);
        match(me, carl);
        bob.connect().say(room, me, "Hi Maya");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        // Only Bob's match has a message, so it is the one room. Carl appears only in the
        // new-matches strip.
        waitUntil("the room with Bob and the new match Carl", () -> roomCount(chat) == 1 && newMatchCount(chat) == 1 && loaded(chat));

        View row = roomRow(chat, 0);
        assertEquals("Bob", rowText(row, R.id.tvChatroomTitle));
        assertEquals("Hi Maya", rowText(row, R.id.tvChatroomBody));
        assertEquals("1", rowText(row, R.id.tvUnreadCount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlUnreadMsgs).getVisibility());
        // The date cell is expected as two-digit hours and minutes, a space, then further text.
        assertTrue(rowText(row, R.id.tvDate), rowText(row, R.id.tvDate).matches("\\d\\d:\\d\\d .+"));
        assertEquals(bobPicture, ((ChatRoomSummary) roomList(chat).getAdapter().getItem(0)).getProfile().getProfile());
        assertEquals(Collections.singletonList("Carl"), newMatchNames(chat));
        // the message was fetched at the connection and acknowledged
        waitUntil("acknowledged", () -> pendingFor(me) == 0);

        // a match made meanwhile shows once the list is pulled to refresh
        match(me, dan);
        // After a pause the strip still lists only Carl, so a new match appears only on reload.
        // The pull to refresh must add Dan and end with the spinner off.
        settle(500);
        assertEquals(Collections.singletonList("Carl"), newMatchNames(chat));
        pullToRefresh(chat);
        waitUntil("Dan in the new matches", () -> newMatchNames(chat).contains("Dan")
                && !((SwipeRefreshLayout) chat.getView().findViewById(R.id.swipeChatrooms)).isRefreshing());
        assertEquals(1, roomCount(chat));
    }

    @Test
    public void sendAndReceiveTextsEncryptedWithTheRoomKey() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect();

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        waitUntil("Bob among the new matches", () -> newMatchCount(chat) == 1 && loaded(chat));
        // The chat is opened from the new-matches strip, whose first row must be laid out before
        // it can be clicked.
        RecyclerView strip = newMatches(chat);
        waitUntil("Bob's row laid out", () -> strip.findViewHolderForAdapterPosition(0) != null);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatActivity screen = next(main, ChatActivity.class);
        assertEquals("Bob", text(screen, R.id.tvTitleUser));

        type(screen, R.id.etChat, "Hello Bob");
        click(screen, R.id.ivSend);
        waitUntil("Bob receives the text", () -> bob.received.size() == 1);
        JSONObject got = bob.received.get(0);
        // The peer receives ciphertext; decrypting it with the padded room name gives back the
        // typed text.
        assertNotEquals("Hello Bob", got.getString("message"));
        assertEquals("Hello Bob", GlobalFunctions.decryptData(got.getString("message"), AppUtils.padToEightChars(room)));
        assertEquals(room, got.getString("roomName"));
        assertEquals("", text(screen, R.id.etChat));
        waitUntil("the text on screen", () -> shownMessages(screen).contains("Hello Bob"));
        // the sender's copy takes the server's date
        String id = got.getString("messageID"), serverDate = got.getString("date");
        waitUntil("server date on the stored copy", () -> ChatDatabase.getMessage(id).getDate().equals(serverDate));

        bob.say(room, me, "Hi there");
        // The list keeps the order sent then received.
        waitUntil("Bob's answer on screen", () -> shownMessages(screen).equals(Arrays.asList("Hello Bob", "Hi there")));
        waitUntil("acknowledged", () -> pendingFor(me) == 0);
    }

    @Test
    public void premiumUserSendsAPictureThroughTheCropperAndOpensIt() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        // The picture flow is run for a premium user.
        me.subscribePremium();
        String room = match(me, bob);
        // Only Bob has written in the room yet: the picture is relayed all the same
        bob.connect().say(room, me, "hey");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        ChatActivity screen = openOnlyRoom(main, chat);
        waitUntil("messages", () -> shownMessages(screen).equals(Collections.singletonList("hey")));

        // The read permission is granted up front, so tapping the picture button goes straight to
        // the source dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, R.id.ivSendImage);
        ListView sources = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Row 1 of the source dialog starts an ACTION_PICK request.
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A PNG is written to the cache and returned as the pick result. The app then opens the
        // cropper, whose result is answered.
        File picture = new File(screen.getCacheDir(), "gallery.png");
        Files.write(picture.toPath(), png());
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        CropImageActivity crop = next(screen, CropImageActivity.class);
        answer(screen, crop);

        waitUntil("Bob receives the picture", () -> bob.received.size() == 1);
        JSONObject got = bob.received.get(0);
        assertEquals("image", got.getString("type"));
        // The payload decrypts with the room key to a base64 body that decodes to an image.
        String body = GlobalFunctions.decryptData(got.getString("message"), AppUtils.padToEightChars(room));
        assertNotNull(GlobalFunctions.decodeBase64Image(body));

        waitUntil("the picture on screen", () -> messageCount(screen) == 3);
        RecyclerView.ViewHolder row = messageRow(screen, 2);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.ivMyMsg).getVisibility());
        row.itemView.findViewById(R.id.flMyMsg).performClick();
        PhotoDisplayerActivity photo = next(screen, PhotoDisplayerActivity.class);
        assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.photoToDisplay)).getDrawable());
        // The photo screen's message_id_bundle extra names the stored message whose body equals
        // the decrypted payload.
        assertEquals(body, ChatDatabase.getMessage(photo.getIntent().getStringExtra("message_id_bundle")).getMessage());
    }

    @Test
    public void readingARoomMarksItReadAndALongPressDeletesAMessage() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "first");
        bob.say(room, me, "second");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        waitUntil("the room with 2 unread", () -> loaded(chat) && roomCount(chat) == 1
                && rowText(roomRow(chat, 0), R.id.tvUnreadCount).equals("2"));
        roomRow(chat, 0).findViewById(R.id.rlChatroomContent).performClick();
        ChatActivity screen = next(main, ChatActivity.class);
        // Opening the room sets its unread count to zero in the database and hides the badge on
        // the tab's row.
        assertEquals(0, ChatDatabase.getChatRoom(room).getUnreadCount());
        waitUntil("messages", () -> shownMessages(screen).equals(Arrays.asList("first", "second")));
        assertEquals(View.GONE, roomRow(chat, 0).findViewById(R.id.rlUnreadMsgs).getVisibility());

        // long press, then "no" keeps it and "yes" deletes it
        messageRow(screen, 1).itemView.findViewById(R.id.flUserMsg).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.are_you_sure_delete_message), shadowOf(confirm).getMessage().toString());
        // Declining the delete confirmation keeps both messages on screen.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertEquals(2, shownMessages(screen).size());
        messageRow(screen, 1).itemView.findViewById(R.id.flUserMsg).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("first deleted", () -> shownMessages(screen).equals(Collections.singletonList("second")));
        // Confirming the deletion removes the row from the database as well as from the screen.
        assertEquals(1, ChatDatabase.getMessagesByChatroom(room).size());
    }

    @Test
    public void reportAUserFromTheChatMenuWithOtherReason() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "hello");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        ChatActivity screen = openOnlyRoom(main, chat);

        click(screen, R.id.ivMore);
        // Item 0 of the chat menu opens the reason dialog titled "Report". Picking "Other" reveals
        // a free-text field.
        pickMenu(0);
        ReportUserDialog dialog = reasonDialog(screen);
        View root = dialog.getView();
        assertEquals(str(R.string.report), rowText(root, R.id.tvReportTitle));
        assertEquals(Arrays.asList("Inappropriate photos", "Inappropriate messages", "Fake profile", "Spam", "Other"), reasonTexts(dialog));
        reasonRow(dialog, "Other").performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.etOtherReason).getVisibility());
        ((android.widget.TextView) root.findViewById(R.id.etOtherReason)).setText("  Asked for money  ");
        root.findViewById(R.id.tvSubmit).performClick();
        waitUntil("confirmation", () -> infoMessages().contains(str(R.string.user_reported_successfully)));
        // The backend log must show the trimmed reason. Either the lower-cased addresses or the
        // addresses as typed are accepted.
        assertTrue(serverLog().contains("[report] " + me.email.toLowerCase() + " reported " + bob.email.toLowerCase() + ": Asked for money")
                || serverLog().contains("[report] " + me.email + " reported " + bob.email + ": Asked for money"));
    }

    @Test
    public void unmatchRemovesTheRoomOnBothSidesAndClosesTheChat() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "hello");

        MainActivity main = signIn(me.email, PASSWORD);
        ChatFragment chat = openChatTab(main);
        ChatActivity screen = openOnlyRoom(main, chat);
        waitUntil("message", () -> shownMessages(screen).size() == 1);

        click(screen, R.id.ivMore);
        // Item 1 of the menu opens the same reason dialog with the "are you sure" title; picking a
        // reason unmatches at once.
        pickMenu(1);
        ReportUserDialog dialog = reasonDialog(screen);
        assertEquals(str(R.string.are_you_sure), rowText(dialog.getView(), R.id.tvReportTitle));
        reasonRow(dialog, "Met in person").performClick();
        waitUntil("the chat closes", screen::isFinishing);
        // Unmatching clears the room's local messages and leaves no room on either peer's server
        // side.
        assertEquals(0, ChatDatabase.getMessagesByChatroom(room).size());
        assertEquals(0, bob.rooms().length());
        assertEquals(0, me.rooms().length());
        // the Chat tab no longer lists the room nor the match
        waitUntil("room gone from the list", () -> roomCount(chat) == 0 && newMatchCount(chat) == 0);
    }

    @Test
    public void chatBackupGoesToTheDriveAppFolderAndIsRestoredOnANewDevice() throws Exception {
        Peer me = new Peer("Maya", "Female"), bob = new Peer("Bob", "Male");
        String room = match(me, bob);
        bob.connect().say(room, me, "keep me");
        // The write permission is granted so the backup can run without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = signIn(me.email, PASSWORD);
        waitUntil("message stored", () -> ChatDatabase.getMessagesByChatroom(room).size() == 1);
        click(main, R.id.rlProfileTab);
        waitUntil("settings button", () -> main.findViewById(R.id.tvSettings) != null);
        click(main, R.id.tvSettings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, R.id.rlChatBackup);
        // Turning on chat backup goes through the Google sign-in screen. Once it is answered, the
        // switch and the preference are both on.
        SignInHubActivity google = next(settings, SignInHubActivity.class);
        answer(settings, google);
        assertTrue(((androidx.appcompat.widget.SwitchCompat) settings.findViewById(R.id.switchChatBackup)).isChecked());
        assertTrue(AppPreferences.getInstance(settings).isChatBackup());

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        // The loop keeps the last pending job, and the checks expect it to be the periodic backup
        // job.
        for (JobInfo info : scheduler.getAllPendingJobs()) job = info;
        assertNotNull("backup job scheduled", job);
        // The job's extras name DbBackupJobService under the jobdispatcher service key.
        assertEquals(DbBackupJobService.class.getName(), job.getExtras().getString("com.firebase.jobdispatcher.SERVICE"));
        assertTrue(job.isPeriodic());

        // the system runs the job
        DbBackupJobService service = Robolectric.setupService(DbBackupJobService.class);
        final String tag = job.getExtras().getString("com.firebase.jobdispatcher.TAG");
        // The scheduler is not left to run the job; the service is started directly with
        // parameters that carry the scheduled tag.
        assertTrue(service.onStartJob(new JobParameters() {
            public String getTag() { return tag; }
            public String getService() { return DbBackupJobService.class.getName(); }
        }));
        File folder = new File(new File(settings.getFilesDir(), "drive-appfolder"),
                GoogleSignIn.getLastSignedInAccount(settings).getEmail().toLowerCase().replaceAll("[^a-z0-9@._-]", "_"));
        waitUntil("backup in the app folder", () -> driveHolds(folder, "backup_wanasah_db_" + me.email.hashCode()));

        // a device without the database: signing in offers the restore, which puts it back
        settings.finish();
        main.finish();
        ChatDatabase.close();
        File db = settings.getDatabasePath("wanasah_db_" + me.email.hashCode());
        assertTrue(db.delete());
        LoginActivity login = launch();
        type(login, R.id.etEmail, me.email);
        type(login, R.id.etPassword, PASSWORD);
        click(login, R.id.btnSignin);
        // Signing in without the database offers a restore through Google sign-in. After it is
        // answered, the file exists again.
        SignInHubActivity restore = next(login, SignInHubActivity.class);
        answer(login, restore);
        MainActivity again = next(login, MainActivity.class);
        assertTrue(db.exists());
        ChatFragment chat = openChatTab(again);
        waitUntil("the restored room", () -> roomCount(chat) == 1 && loaded(chat));
        assertEquals("keep me", rowText(roomRow(chat, 0), R.id.tvChatroomBody));
        // The restored room shows the old message, and nothing was queued again on the server for
        // this user.
        assertEquals(0, pendingFor(me));
    }

    // ---- helpers

    static boolean driveHolds(File folder, String title) {
        // listFiles returns null when the folder does not exist yet, which counts as no backup.
        File[] files = folder.listFiles();
        if (files == null) return false;
        for (File f : files) {
            try {
                // A backup counts only when a .json entry mentions the title and the .bin file of
                // the same base name is non-empty. Files that cannot be read are skipped.
                if (f.getName().endsWith(".json") && new String(Files.readAllBytes(f.toPath())).contains(title)
                        && new File(folder, f.getName().replace(".json", ".bin")).length() > 0)
                    return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    static int pendingFor(Peer p) {
        try {
            // Adds up the messages arrays of every pending room. Errors are rethrown unchecked so
            // the test can use this inside waitUntil lambdas.
            JSONArray rooms = p.pending();
            int n = 0;
            for (int i = 0; i < rooms.length(); i++) n += rooms.getJSONObject(i).getJSONArray("messages").length();
            return n;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void pullToRefresh(ChatFragment chat) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.getView().findViewById(R.id.swipeChatrooms);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called as a real pull would call it. The spinner is set first so the later wait can see
        // it turn off.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    static void pickMenu(int index) {
        // Clicks the given row of the list in the most recent AlertDialog, such as the chat
        // screen's overflow menu.
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    static ReportUserDialog reasonDialog(androidx.fragment.app.FragmentActivity host) {
        ReportUserDialog[] d = new ReportUserDialog[1];
        // Waits until the dialog tagged "reason_frag" exists and has a view.
        waitUntil("reason dialog", () -> (d[0] = (ReportUserDialog) host.getSupportFragmentManager()
                .findFragmentByTag("reason_frag")) != null && d[0].getView() != null);
        return d[0];
    }

    static android.view.ViewGroup reasons(ReportUserDialog dialog) {
        return (android.view.ViewGroup) dialog.getView().findViewById(R.id.llReasons);
    }

    static java.util.List<String> reasonTexts(ReportUserDialog dialog) {
        java.util.List<String> out = new java.util.ArrayList<>();
        android.view.ViewGroup g = reasons(dialog);
        // Texts are collected in the children's on-screen order, so the list comparison also
        // checks the order of the reasons.
        for (int i = 0; i < g.getChildCount(); i++) out.add(rowText(g.getChildAt(i), R.id.tvReason));
        return out;
    }

    static View reasonRow(ReportUserDialog dialog, String text) {
        android.view.ViewGroup g = reasons(dialog);
        // Returns the first reason row whose text matches exactly, and fails the test if none
        // does.
        for (int i = 0; i < g.getChildCount(); i++)
            if (rowText(g.getChildAt(i), R.id.tvReason).equals(text)) return g.getChildAt(i);
        throw new AssertionError("no reason " + text);
    }
}
