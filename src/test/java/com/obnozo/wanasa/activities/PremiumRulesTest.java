package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import com.android.billingclient.api.b_2;
import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.common.AppPreferences;

public class PremiumRulesTest extends PremiumTestBase {

    /**
     * A receipt that did not reach the server (no network while it was sent) is kept and nothing
     * changes; at the next sign-in (the app relaunched with "keep me logged in") it is sent first,
     * and the Plus member is now Premium.
     */
    @Test
    public void receiptNotTakenIsKeptAndSentAtNextSignIn() throws Exception {
        JSONObject user = account("prem3", "plus");
        MainActivity main = signInInBeirut(user);  // "keep me logged in" is ticked by default
        AppPreferences prefs = AppPreferences.getInstance(main);
        assertTrue("plus", prefs.isPlus());
        assertTrue("keep login", prefs.isKeepLogin());

        SubscribePremiumActivity subscribe = upgrade(openOffersFromProfile(main), 1);
        pricesPager(subscribe).setCurrentItem(2);
        b_2.setPurchaseForTest("wanasah.premium.6months", "subs");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(subscribe, R.id.btnGetPremium);
        waitUntil("offline answer", () -> infoMessages().contains(str(R.string.check_internet)));
        settle(200);
        assertTrue(prefs.isPlus());
        assertFalse(prefs.isPremium());
        assertFalse(subscribe.findViewById(R.id.progressBar).isShown());
        JSONObject kept = prefs.getPurchases();
        assertEquals("premium", kept.getString("type"));
        assertEquals("premium-6", kept.getString("packageID"));
        assertFalse(serverUser(user).getBoolean("premium"));
        subscribe.finish();
        main.finish();

        shadowOf(cm).setActiveNetworkInfo(network);
        forgetStartedActivities();
        LoginActivity relaunched = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        followToMain(relaunched);
        assertTrue(prefs.isPremium());
        assertFalse(prefs.isPlus());
        assertEquals(0, prefs.getPurchases().length());
        assertTrue(serverUser(user).getBoolean("premium"));
    }

    /** A free member's privacy switch leads to the offers and stays as it was. */
    @Test
    public void freeMembersPrivacySwitchLeadsToTheOffers() throws Exception {
        JSONObject user = account("prem4", null);
        MainActivity main = signInInBeirut(user);
        EditProfileActivity edit = openEditProfile(main);
        CompoundButton hideAge = edit.findViewById(R.id.switchHideAge);
        boolean before = hideAge.isChecked();
        click(edit, R.id.rlHideAge);
        next(edit, PremiumOffersActivity.class);
        assertEquals(before, hideAge.isChecked());
    }
}
