/*
 * End-to-end tests of the Home tab's discover features. Each test places people at distances east
 * of a fresh spot with person() and east(), signs the user in at that spot, and then works the
 * deck, its buttons, dialogs and child activities. It checks both the views and the backend's
 * records over HTTP. Other people's swipes are sent over their sockets with swipe() or socketOf(),
 * before sign-in or during the test. Jobs 4 to 6 call seenTutorials() before signing in, while job
 * 3 skips it and answers a tutorial after the first swipe of each kind.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.obnozo.wanasa.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import app.dialog.HomeFragment;


/**
 * The discover jobs as a user does them: signed in through LoginActivity, on the Home tab, against
 * stubs/backend with other people in it.
 */
public class DiscoverJobsTest extends DiscoverTestBase {

    /** Job 1: with the permission and a device location, the app sends the location to the server. */
    @Test
    public void job1_deviceLocationReachesServer() throws Exception {
        double[] spot = newSpot();
        // The user is created 60 away from the spot but signs in at the spot itself. Matching both
        // coordinates to within 1e-6 shows that the device location replaced the stored one.
        Person me = person("Sami", "Male", "1990-03-04", east(spot, 60));
        signInAt(me, spot);
        waitServer("the device location on the server", () -> {
            JSONArray loc = getObject("/user", me.token).getJSONArray("location");
            return Math.abs(loc.getDouble(0) - spot[0]) < 1e-6 && Math.abs(loc.getDouble(1) - spot[1]) < 1e-6;
        });
    }

    /**
     * Job 2: the deck holds the people within the user's distance, genders and ages, the one who
     * super-liked the user first, nearest next.
     */
    @Test
    public void job2_deckFromServerFilteredWithSuperLikersFirst() throws Exception {
        double[] spot = newSpot();
        Person me = person("Karim", "Male", "1990-01-01", east(spot, 0));
        // With the default search (women only, 80 km, ages up to 60, as job 7 reads back), the one
        // 200 away, the man and the one born long ago are all left out. The super-liker, 30 away,
        // still comes before the one 5 away.
        person("Near", "Female", "1995-05-05", east(spot, 5));
        Person liker = person("Liker", "Female", "1993-02-02", east(spot, 30));
        person("Far", "Female", "1995-05-05", east(spot, 200));
        person("Man", "Male", "1995-05-05", east(spot, 3));
        person("Old", "Female", "1950-05-05", east(spot, 4));
        swipe(liker, "submitSuperLike", me);

        MainActivity main = signInAt(me, spot);
        assertEquals(Arrays.asList("Liker", "Near"), deck(main));
        assertTrue(home(main).cardStack.isShown());
        assertTrue(main.findViewById(R.id.ivAcceptMatch).isShown());
    }

    /**
     * Job 3: dislike by drag, like and super-like by the buttons reach the server over the socket;
     * the first swipe of each kind shows its tutorial, whose cancel puts the card back.
     */
    @Test
    public void job3_swipesByDragAndButtonsReachServer() throws Exception {
        double[] spot = newSpot();
        Person me = person("Omar", "Male", "1990-01-01", east(spot, 0));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 2));
        Person c = person("Cyra", "Female", "1995-05-05", east(spot, 4));
        Person d = person("Dima", "Female", "1995-05-05", east(spot, 6));
        Person e = person("Ella", "Female", "1995-05-05", east(spot, 8));
        // Three of the four have liked the user beforehand; the one at 4 has not. The deck comes
        // in distance order: 2, 4, 6, 8.
        swipe(b, "submitLike", me);
        swipe(d, "submitLike", me);
        swipe(e, "submitLike", me);

        MainActivity main = signInAt(me, spot);
        assertEquals(Arrays.asList("Bana", "Cyra", "Dima", "Ella"), deck(main));

        // Dragging left by the full card width dislikes the first card. Confirming its tutorial
        // keeps the dislike.
        drag(main, -home(main).cardStack.getWidth(), 0);
        waitTop(main, "Cyra");
        answerTutorial(main, R.string.not_interested_q, true);

        click(main, R.id.ivAcceptMatch);
        waitUntil("Cyra swiped", () -> deck(main).get(0).equals("Dima"));
        // Cancelling the like tutorial puts the card back on top, so that like never reaches the
        // server. Only the later super-like of the same person does.
        answerTutorial(main, R.string.like_q, false);
        waitTop(main, "Cyra");

        click(main, R.id.ivSuperLike);
        waitTop(main, "Dima");
        answerTutorial(main, R.string.super_like_q, true);

        click(main, R.id.ivAcceptMatch);
        waitTop(main, "Ella");
        // The like tutorial does not appear again after it was cancelled once. The last card is
        // then liked by dragging right, which empties the deck.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag"));
        drag(main, home(main).cardStack.getWidth(), 0);
        waitUntil("no one new", () -> text(main, R.id.tvNoResultTitle).equals(main.getString(R.string.there_s_no_one_new_around_you)));

        // Only the two who had liked the user first become matches. The disliked one does not, and
        // no profiles are left to show.
        waitServer("likes matched Dima and Ella, not Bana", () -> {
            List<String> matched = ids(get("/user/matches", me.token));
            return matched.size() == 2 && matched.contains(d.id) && matched.contains(e.id);
        });
        waitServer("Cyra super-liked", () -> ids(get("/user/superLikes/unreceived", c.token)).contains(me.id));
        assertTrue(ids(get("/user/profiles", me.token)).isEmpty());
        assertFalse(ids(get("/user/matches", me.token)).contains(b.id));
    }


    /**
     * Job 4: a like on someone who liked the user back opens the match dialog on the swiping side
     * (the other side hears of it); "start chatting" opens the chat with that user, listed in the
     * Chat tab.
     */
    @Test
    public void job4_mutualLikeShowsMatchAndStartsChat() throws Exception {
        double[] spot = newSpot();
        Person me = person("Rami", "Male", "1990-01-01", east(spot, 0));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 2));
        swipe(b, "submitLike", me);
        // socketOf() connects the other side and records what its socket hears into heard. The
        // match event shows up there as "userMatch:" followed by the user's id.
        List<String> heard = heardList();
        socketOf(b, heard);
        seenTutorials();

        MainActivity main = signInAt(me, spot);
        click(main, R.id.ivAcceptMatch);
        DialogFragment match = waitDialog(main, "match_frag");
        assertEquals(main.getString(R.string.user_has_liked_you_back_you_have_a_lot_in_common, "Bana"),
                ((TextView) match.getView().findViewById(R.id.tvMatchSubTitle)).getText().toString());
        waitUntil("Bana hears of the match", () -> heard.contains("userMatch:" + me.id));

        // Start chatting passes the matched user in the user_bundle extra, adds the Chat fragment,
        // and lists the match in the new-matches strip.
        match.getView().findViewById(R.id.btnStartChatting).performClick();
        Intent chat = nextIntent(main, ChatActivity.class);
        assertEquals(b.id, ((app.model.User) chat.getSerializableExtra("user_bundle")).getId());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Chat"));
        RecyclerView matches = main.findViewById(R.id.rvNewMatches);
        waitUntil("Bana in the Chat tab", () -> matches.getAdapter() != null && matches.getAdapter().getItemCount() == 1);
    }

    /**
     * Job 5: someone (even from beyond the distance) super-liking the user lands on top of the deck at once; a user out of
     * super-likes gets the super-like dialog, whose upgrade leads to the offers and puts the card
     * back.
     */
    @Test
    public void job5_superLikerOnTopAndOutOfSuperLikesDialog() throws Exception {
        double[] spot = newSpot();
        Person me = person("Nabil", "Male", "1990-01-01", east(spot, 0));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 2));
        person("Cyra", "Female", "1995-05-05", east(spot, 4));
        // At 120 away this person is beyond the default 80 km, so the deck starts with only the
        // two near ones.
        Person d = person("Dima", "Female", "1995-05-05", east(spot, 120));
        seenTutorials();
        MainActivity main = signInAt(me, spot);
        assertEquals(Arrays.asList("Bana", "Cyra"), deck(main));

        // A live super-like from beyond the distance is put on top of the deck at once, ahead of
        // the cards already there.
        socketOf(d, heardList()).emit("submitSuperLike", new org.json.JSONObject().put("user", me.id));
        waitTop(main, "Dima");
        assertEquals(Arrays.asList("Dima", "Bana", "Cyra"), deck(main));

        click(main, R.id.ivDeclineMatch);
        waitTop(main, "Bana");
        click(main, R.id.ivSuperLike);
        waitTop(main, "Cyra");
        waitServer("Bana super-liked", () -> ids(get("/user/superLikes/unreceived", b.token)).contains(me.id));

        // Here the second super-like of the session opens the out-of-super-likes dialog. Its
        // upgrade opens the offers, and the card goes back on top.
        click(main, R.id.ivSuperLike);
        DialogFragment out = waitDialog(main, "super_likes_empty_frag");
        assertEquals(main.getString(R.string.oops), ((TextView) out.getView().findViewById(R.id.tvDiagTitle)).getText().toString());
        View upgrade = out.getView().findViewById(R.id.tvDiagConfirm);
        assertTrue(upgrade.isShown());
        upgrade.performClick();
        nextIntent(main, PremiumOffersActivity.class);
        waitTop(main, "Cyra");
    }

    /**
     * Job 6: tapping a card opens UserProfileActivity with name, age, distance, about and the
     * photos; its like button swipes the card on the deck.
     */
    @Test
    public void job6_cardDetailsAndSwipeFromProfile() throws Exception {
        double[] spot = newSpot();
        Person me = person("Fadi", "Male", "1990-01-01", east(spot, 0));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 2));
        // Sets the about text, then uploads the same Base64 image into slots 0 and 1, which gives
        // the profile's pager two pages.
        call("PUT", "/user", b.token, "{\"about\":\"Hiking and coffee\"}", false);
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        call("PUT", "/user/image", b.token, "{\"action\":\"update\",\"images\":[{\"index\":0,\"data\":\"" + png
                + "\"},{\"index\":1,\"data\":\"" + png + "\"}]}", false);
        swipe(b, "submitLike", me);
        seenTutorials();
        MainActivity main = signInAt(me, spot);

        tap(home(main).cardStack.getTopView());
        // nextIntent captures the request that main starts, and start() builds the profile
        // activity from that same intent.
        Intent request = nextIntent(main, UserProfileActivity.class);
        UserProfileActivity profile = start(UserProfileActivity.class, request);
        // Computes the age from the birth date up to today, so the assertion holds on any run
        // date.
        int age = java.time.Period.between(java.time.LocalDate.of(1995, 5, 5), java.time.LocalDate.now()).getYears();
        assertEquals("Bana, " + age, text(profile, R.id.tvUserNameAge));
        // The distance text comes from the person being placed 2 east of the spot.
        assertEquals("2 kilometers away", text(profile, R.id.tvUserDistance));
        assertEquals("Hiking and coffee", text(profile, R.id.tvUserAbout));
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.vpProfile)).getAdapter().getCount());
        assertTrue(profile.findViewById(R.id.llActionButtons).isShown());

        click(profile, R.id.ivAcceptMatch);
        assertTrue(profile.isFinishing());
        // Liking from the profile finishes it. Its result goes back to main under the original
        // request with RESULT_OK, and because the other side had already liked the user, the match
        // dialog follows.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        waitDialog(main, "match_frag");
        assertTrue(ids(get("/user/matches", me.token)).contains(b.id));
    }

    /**
     * Job 7: InterestsActivity (from the Home tab after sign-up) loads the search settings, saves
     * men, women, distance and ages, and the deck reloads with them.
     */
    @Test
    public void job7_filterSavedAndDeckReloads() throws Exception {
        double[] spot = newSpot();
        Person me = person("Hadi", "Male", "1990-01-01", east(spot, 0));
        person("Wafa", "Female", "1996-05-05", east(spot, 5));
        person("Majd", "Male", "1996-05-05", east(spot, 3));
        person("Lina", "Female", "1996-05-05", east(spot, 150));
        person("Nour", "Female", "1981-05-05", east(spot, 10));
        MainActivity main = signInFromSignUpAt(me, spot);
        InterestsActivity interests = openInterests(main);
        // The defaults read back from the server are women only, 80 km and a maximum age of 60.
        assertFalse(((CheckBox) interests.findViewById(R.id.checkMen)).isChecked());
        assertTrue(((CheckBox) interests.findViewById(R.id.checkWomen)).isChecked());
        assertEquals("80 km", text(interests, R.id.tvDistance));
        assertEquals("60", text(interests, R.id.tvMaxAge));

        click(interests, R.id.llCheckMen);
        assertEquals(interests.getString(R.string.both), text(interests, R.id.tvGenderInterest));
        ((SeekBar) interests.findViewById(R.id.seekDistance)).setProgress(100);
        dragMaxAge(interests, 40);
        assertEquals("40", text(interests, R.id.tvMaxAge));
        click(interests, R.id.btnConfirm);
        waitUntil("saved", interests::isFinishing);

        org.json.JSONObject settings = getObject("/user/settings", me.token);
        assertTrue(settings.getBoolean("men"));
        assertTrue(settings.getBoolean("women"));
        assertEquals(160, settings.getInt("distance"));
        assertEquals("[18,40]", settings.getJSONArray("age").toString());
        waitUntil("deck with the new filter", () -> home(main).cardAdapter != null && deck(main).equals(Arrays.asList("Majd", "Wafa", "Lina")));
    }

    /**
     * Job 8: the video header collapses and expands (kept across tabs), plays full screen in
     * VideoActivity and is shared.
     */
    @Test
    public void job8_videoHeader() throws Exception {
        double[] spot = newSpot();
        Person me = person("Ziad", "Male", "1990-01-01", east(spot, 0));
        MainActivity main = signInAt(me, spot);
        float density = main.getResources().getDisplayMetrics().density;

        click(videoPage(main), R.id.ivHideShow);
        // Collapsed, the header is 60dp high, rounded to pixels for the device density, and the
        // full-screen button is hidden.
        assertEquals(Math.round(60 * density), main.findViewById(R.id.vpHomeVideo).getLayoutParams().height);
        assertFalse(videoPage(main).findViewById(R.id.ivFullScreen).isShown());

        // a playback error replaces the player; leaving the tab releases it, coming back builds one
        SimpleExoPlayer failed = home(main).exoPlayer;
        // The private player listener is reached by reflection and given a null error. The failed
        // player must be released and replaced.
        java.lang.reflect.Field listener = HomeFragment.class.getDeclaredField("playerEventListener");
        listener.setAccessible(true);
        ((Player.EventListener) listener.get(home(main))).onPlayerError(null);
        assertTrue(released(failed));
        SimpleExoPlayer shown = home(main).exoPlayer;
        // Leaving for the Chat tab releases the player. Coming back builds a new one, and the
        // header stays collapsed.
        click(main, R.id.rlChatTab);
        assertTrue(released(shown));
        click(main, R.id.rlHomeTab);
        waitUntil("Home again", () -> home(main).isResumed());
        settle(200);
        assertFalse(released(home(main).exoPlayer));
        assertEquals(Math.round(60 * density), main.findViewById(R.id.vpHomeVideo).getLayoutParams().height);

        click(videoPage(main), R.id.ivHideShow);
        // Expanded, the header is 180dp high and the full-screen button shows.
        assertEquals(Math.round(180 * density), main.findViewById(R.id.vpHomeVideo).getLayoutParams().height);
        View full = videoPage(main).findViewById(R.id.ivFullScreen);
        assertTrue(full.isShown());

        full.performClick();
        Intent videoIntent = nextIntent(main, VideoActivity.class);
        String link = videoIntent.getStringExtra("video_link_bundle");
        assertTrue(link.startsWith("https://"));
        VideoActivity video = start(VideoActivity.class, videoIntent);
        // VideoActivity plays at once, and after an error it builds a new player that also plays.
        assertTrue(video.player.getPlayWhenReady());
        SimpleExoPlayer broken = video.player;
        video.playerListener.onPlayerError(null);
        assertTrue(released(broken));
        assertTrue(video.player.getPlayWhenReady());
        // a screen left otherwise than by back (turned, or closed by the system) releases its player
        ActivityController<VideoActivity> turned = Robolectric.buildActivity(VideoActivity.class, videoIntent).setup();
        SimpleExoPlayer left = turned.get().player;
        turned.pause().stop().destroy();
        assertTrue(released(left));
        video.onBackPressed();
        // Leaving the full-screen video by back leaves the video-playing preference set to true.
        assertTrue(app.common.AppPreferences.getInstance(main).isVideoPlaying());

        click(videoPage(main), R.id.ivShare);
        // Share opens a chooser that wraps an ACTION_SEND intent carrying the same video link as
        // text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static void answerTutorial(MainActivity main, int title, boolean confirm) {
        // Waits until the tutorial dialog is added and has a view, checks its title, and clicks
        // confirm or cancel. It then waits until the dialog is gone, so the next step sees the
        // deck settled.
        waitUntil("tutorial", () -> main.getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag") != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag")).getView() != null);
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag");
        View v = f.getView();
        assertEquals(main.getString(title), ((android.widget.TextView) v.findViewById(R.id.tvDiagTitle)).getText().toString());
        v.findViewById(confirm ? R.id.tvDiagConfirm : R.id.tvDiagCancel).performClick();
        waitUntil("tutorial closed", () -> main.getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag") == null);
    }

    /**
     * Used by job 3. JUnit's assertNull is not among the file's static imports, so this delegates
     * to it.
     */
    static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }
}
