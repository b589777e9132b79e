/*
 * Drives MainActivity and InterestsActivity under Robolectric against the live backend to check
 * the discover rules end to end. Each test makes its own people at a fresh random spot from
 * newSpot, placed a few kilometres apart with east, so the deck holds the people the test sets up.
 * Other people's likes go over their own sockets through swipe, which returns only once the server
 * has stored them, before the device user signs in. What the screen shows is then checked against
 * what the backend reports over HTTP, polled with waitServer. waitStarted and waitFor are polling
 * helpers shared with the other discover tests.
 */
package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eurisko.corelib.utils.GlobalFunctions;
import com.obnozo.wanasa.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.common.AppPreferences;

/**
 * The rules and branches the discover jobs rest on: location prompts, the empty deck, undo and
 * short drags, swipes kept while the socket is down, the other side of a match, a premium user
 * out of super-likes, leaving the filter.
 */
public class DiscoverRulesTest extends DiscoverTestBase {

    /** Without the permission, then with location off: the Home tab's prompt leads to the settings. */
    @Test
    public void locationPromptsLeadToSettings() throws Exception {
        double[] spot = newSpot();
        Person me = person("Jad", "Male", "1990-01-01", east(spot, 0));

        // No deviceAt call comes before this sign-in, so the location permission has not been
        // granted and the Home tab asks for it and shows the permission text.
        MainActivity main = signIn(me.email, PASSWORD);
        waitUntil("permission prompt", () -> main.getString(R.string.allow_location_permission).equals(text(main, R.id.tvNoResultTitle)));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        click(main, R.id.btnNoResults);
        // The prompt's button opens the app's details screen, where the permission can be granted
        // by hand.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, waitStarted(main).getAction());

        // The permission is granted but location services are switched off, so the second sign-in
        // takes the location-off branch instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        MainActivity off = signIn(me.email, PASSWORD);
        waitUntil("location-off prompt", () -> off.getString(R.string.please_enable_location_in_settings).equals(text(off, R.id.tvNoResultTitle)));
        click(off, R.id.btnNoResults);
        // waitStarted consumes intents in the order they were started, so the loop throws away any
        // earlier intent until the location-source settings one shows up.
        Intent settings;
        do {
            settings = waitStarted(off);
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));
    }

    /** No one around: the empty message with the travel action, which opens the Travel tab. */
    @Test
    public void emptyDeckOffersTravel() throws Exception {
        double[] spot = newSpot();
        // Only the device user exists at this spot, so the deck comes back empty.
        Person me = person("Tarek", "Male", "1990-01-01", east(spot, 0));
        MainActivity main = signInAt(me, spot);
        assertEquals(main.getString(R.string.there_s_no_one_new_around_you), text(main, R.id.tvNoResultTitle));
        assertEquals(main.getString(R.string.travel_verb), text(main, R.id.btnNoResults));
        // With no card on the deck, the accept button is not shown.
        assertFalse(main.findViewById(R.id.ivAcceptMatch).isShown());
        click(main, R.id.btnNoResults);
        waitUntil("Travel tab", () -> main.getSupportFragmentManager().findFragmentByTag("Travel") != null);
    }

    /**
     * A drag short of the threshold puts the card back; undo brings back the last liked card and
     * drops its held swipe, so it never reaches the server.
     */
    @Test
    public void shortDragAndUndoKeepTheCard() throws Exception {
        double[] spot = newSpot();
        Person me = person("Walid", "Male", "1990-01-01", east(spot, 0));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 2));
        person("Cyra", "Female", "1995-05-05", east(spot, 4));
        person("Dima", "Female", "1995-05-05", east(spot, 6));
        // Bana's like is stored before sign-in, so a like from Walid would make a match.
        swipe(b, "submitLike", me);
        seenTutorials();
        MainActivity main = signInAt(me, spot);
        // Undo stays disabled until a swipe has been made.
        assertFalse(main.findViewById(R.id.ivUndoMatch).isEnabled());

        // The drag is a tenth of the stack's width; with a 1080 px stack that is 108 px, which
        // stays under the swipe threshold, so all three cards should remain.
        drag(main, home(main).cardStack.getWidth() / 10f, 0);
        settle(600);
        assertEquals(Arrays.asList("Bana", "Cyra", "Dima"), deck(main));

        click(main, R.id.ivAcceptMatch);
        waitTop(main, "Cyra");
        assertTrue(main.findViewById(R.id.ivUndoMatch).isEnabled());
        click(main, R.id.ivUndoMatch);
        waitTop(main, "Bana");
        assertFalse(main.findViewById(R.id.ivUndoMatch).isEnabled());
        // The like on Bana was held as an encrypted entry in the preferences; after undo the
        // decrypted store is empty, so nothing is left to send.
        assertEquals("", GlobalFunctions.decryptData(AppPreferences.getInstance(main).getUserSwipes()));

        // A full-width drag to the left dislikes Bana this time.
        drag(main, -home(main).cardStack.getWidth(), 0);
        waitTop(main, "Cyra");
        click(main, R.id.ivDeclineMatch);
        waitTop(main, "Dima");
        // Bana leaves Walid's candidates once the dislike is stored; her earlier like then makes
        // no match, as the next check shows.
        waitServer("Bana's dislike stored", () -> !ids(get("/user/profiles", me.token)).contains(b.id));
        assertTrue(ids(get("/user/matches", me.token)).isEmpty());
    }

    /** After an undo, leaving the Home tab and coming back, twice, keeps the same cards. */
    @Test
    public void leavingHomeTwiceAfterUndoKeepsTheCards() throws Exception {
        double[] spot = newSpot();
        Person me = person("Fadi", "Male", "1990-01-01", east(spot, 0));
        person("Hala", "Female", "1995-05-05", east(spot, 2));
        person("Jana", "Female", "1995-05-05", east(spot, 4));
        person("Lina", "Female", "1995-05-05", east(spot, 6));
        seenTutorials();
        MainActivity main = signInAt(me, spot);
        // Hala is liked, Jana disliked, then undo brings Jana back while Hala stays gone.
        click(main, R.id.ivAcceptMatch);
        waitTop(main, "Jana");
        click(main, R.id.ivDeclineMatch);
        waitTop(main, "Lina");
        click(main, R.id.ivUndoMatch);
        waitTop(main, "Jana");
        for (int i = 0; i < 2; i++) {
            click(main, R.id.rlChatTab);
            click(main, R.id.rlHomeTab);
            waitUntil("Home again", () -> home(main).isResumed());
            waitTop(main, "Jana");
        }
        // Hala is not in the deck because her like was never undone.
        assertEquals(Arrays.asList("Jana", "Lina"), deck(main));
    }

    /** Swipes made while the socket is down are kept, then sent when it connects. */
    @Test
    public void swipesWhileOfflineAreSentOnConnect() throws Exception {
        double[] spot = newSpot();
        Person me = person("Samer", "Male", "1990-01-01", east(spot, 0));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 2));
        Person c = person("Cyra", "Female", "1995-05-05", east(spot, 4));
        person("Dima", "Female", "1995-05-05", east(spot, 6));
        swipe(b, "submitLike", me);
        swipe(c, "submitLike", me);
        seenTutorials();
        MainActivity main = signInAt(me, spot);

        // With the socket down, swipes cannot be sent and are queued in the preferences.
        main.socket.disconnect();
        waitUntil("socket down", () -> !main.socket.connected());
        drag(main, -home(main).cardStack.getWidth(), 0);
        waitTop(main, "Cyra");
        click(main, R.id.ivAcceptMatch);
        waitTop(main, "Dima");
        // The queue holds the swipes in order, separated by commas: D marks the dislike of Bana
        // and L the like of Cyra, each followed by "_*_" and the target's id.
        assertEquals("D_*_" + b.id + ",L_*_" + c.id, GlobalFunctions.decryptData(AppPreferences.getInstance(main).getUserSwipes()));
        // Nothing has reached the server yet, so Bana, Cyra and Dima are still all listed.
        assertEquals(3, get("/user/profiles", me.token).length());

        main.socket.connect();
        // Cyra liked Samer first, so the queued like, once sent, makes her his only match.
        waitServer("queued swipes sent", () -> ids(get("/user/matches", me.token)).equals(Arrays.asList(c.id)));
        assertFalse(ids(get("/user/profiles", me.token)).contains(b.id));
        // After sending, the raw stored value is empty, not just its decrypted form.
        assertEquals("", AppPreferences.getInstance(main).getUserSwipes());
    }

    /**
     * "Continue" closes the match dialog; a match the other one completes shows the top message
     * (and the other one hears of it).
     */
    @Test
    public void matchDialogContinueAndOtherSideMessage() throws Exception {
        double[] spot = newSpot();
        Person me = person("Nadim", "Male", "1990-01-01", east(spot, 0));
        Person c = person("Cyra", "Female", "1995-05-05", east(spot, 2));
        Person b = person("Bana", "Female", "1995-05-05", east(spot, 4));
        swipe(b, "submitLike", me);
        seenTutorials();
        MainActivity main = signInAt(me, spot);
        assertEquals(Arrays.asList("Cyra", "Bana"), deck(main));

        // Cyra has not liked Nadim, so this like makes no match; the next like on Bana does, and
        // it opens the match dialog.
        click(main, R.id.ivAcceptMatch);
        waitTop(main, "Bana");
        click(main, R.id.ivAcceptMatch);
        DialogFragment match = waitDialog(main, "match_frag");
        match.getView().findViewById(R.id.btnContinueSwiping).performClick();
        waitUntil("match dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("match_frag") == null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Home"));

        // Socket callbacks add to this list from the socket's threads, which is why heardList
        // hands back a copy-on-write list.
        List<String> heard = heardList();
        // Cyra completes the match from her side, so the app learns of it over its socket rather
        // than from a swipe of its own.
        socketOf(c, heard).emit("submitLike", new org.json.JSONObject().put("user", me.id));
        waitUntil("top message", () -> main.snackbar != null && main.snackbar.isShown()
                && main.getString(R.string.congrats_you_matched_with, "Cyra").equals(
                ((TextView) main.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString()));
        // Cyra's socket records "newMatch:" plus the id it receives, which should be Nadim's.
        waitUntil("Cyra hears of the match", () -> heard.contains("newMatch:" + me.id));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.vNewMatch).getVisibility());
    }

    /**
     * A premium user who used today's five super-likes gets the super-like dialog without the
     * upgrade button; waiting puts the card back.
     */
    @Test
    public void premiumOutOfSuperLikesHasNoUpgrade() throws Exception {
        double[] spot = newSpot();
        Person me = person("Karim", "Male", "1990-01-01", east(spot, 0));
        TravelTestBase.subscribeThroughBackend(me.token, "premium");
        // Each of the five super-likes is stored before the next one is sent, which uses up
        // today's allowance; those five people also leave the deck.
        for (int i = 1; i <= 5; i++) swipe(me, "submitSuperLike", person("Lina" + i, "Female", "1995-05-05", east(spot, i)));
        Person f = person("Fay", "Female", "1995-05-05", east(spot, 7));
        person("Gia", "Female", "1995-05-05", east(spot, 8));
        seenTutorials();
        MainActivity main = signInAt(me, spot);
        assertEquals(Arrays.asList("Fay", "Gia"), deck(main));

        click(main, R.id.ivSuperLike);
        DialogFragment out = waitDialog(main, "super_likes_empty_frag");
        // For a premium user the dialog's upgrade button is gone.
        assertEquals(android.view.View.GONE, out.getView().findViewById(R.id.tvDiagConfirm).getVisibility());
        out.getView().findViewById(R.id.tvDiagCancel).performClick();
        waitTop(main, "Fay");
        // Cancelling sent nothing, so Fay has no unreceived super-like from Karim.
        assertFalse(ids(get("/user/superLikes/unreceived", f.token)).contains(me.id));
    }

    /**
     * The filter keeps one gender at least; leaving with changes asks, and "no" leaves without
     * saving.
     */
    @Test
    public void filterKeepsOneGenderAndAsksBeforeLeaving() throws Exception {
        double[] spot = newSpot();
        Person me = person("Fouad", "Male", "1990-01-01", east(spot, 0));
        // A sign-up sign-in lands on the prompt whose button opens the filter.
        MainActivity main = signInFromSignUpAt(me, spot);
        InterestsActivity interests = openInterests(main);

        // The saved filter is women only, as the server check at the end shows; unchecking the
        // only gender moves the choice to men instead of leaving none.
        click(interests, R.id.llCheckWomen);
        assertTrue(((CheckBox) interests.findViewById(R.id.checkMen)).isChecked());
        assertFalse(((CheckBox) interests.findViewById(R.id.checkWomen)).isChecked());
        assertEquals(interests.getString(R.string.men), text(interests, R.id.tvGenderInterest));

        interests.onBackPressed();
        DialogFragment ask = waitFor(interests, "message_action_dialog");
        assertEquals(interests.getString(R.string.happy_with_your_changes),
                ((TextView) ask.getView().findViewById(R.id.tvDiagTitle)).getText().toString());
        // Cancel is the "no" answer: the activity finishes and the change is not saved.
        ask.getView().findViewById(R.id.tvDiagCancel).performClick();
        waitUntil("left", interests::isFinishing);
        org.json.JSONObject settings = getObject("/user/settings", me.token);
        // The server still holds the original women-only filter.
        assertFalse(settings.getBoolean("men"));
        assertTrue(settings.getBoolean("women"));
    }

    static Intent waitStarted(android.app.Activity a) {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity.
        waitUntil("a started activity", () -> (found[0] = shadowOf(a).getNextStartedActivity()) != null);
        return found[0];
    }

    static DialogFragment waitFor(androidx.fragment.app.FragmentActivity a, String tag) {
        // Unlike waitDialog, this works on any FragmentActivity, such as InterestsActivity. It
        // also waits for the dialog's view so that callers can look up its children.
        waitUntil("dialog " + tag, () -> a.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
