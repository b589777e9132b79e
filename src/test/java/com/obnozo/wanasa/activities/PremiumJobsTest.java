package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;

import com.android.billingclient.api.b_2;
import com.obnozo.wanasa.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import app.common.AppPreferences;

public class PremiumJobsTest extends PremiumTestBase {

    /**
     * Job 1: the offers show the server's plans with their benefits; a plan's upgrade opens the
     * subscription screen with its prices and the plan's name on the button, enabled once billing is ready.
     */
    @Test
    public void offersShowPlansAndUpgradeOpensTheirPrices() throws Exception {
        JSONObject user = account("prem1", null);
        MainActivity main = signInInBeirut(user);
        PremiumOffersActivity offers = openOffersFromProfile(main);

        assertEquals(2, offersPager(offers).getAdapter().getCount());
        assertEquals(Arrays.asList("Travel", "Privacy"), benefits(offerPage(offers, 0)));
        assertEquals(Arrays.asList("Travel", "Privacy", "Super Likes"), benefits(offerPage(offers, 1)));

        SubscribePremiumActivity subscribe = upgrade(offers, 1);
        assertEquals("Wanasah Premium", text(subscribe, R.id.btnGetPremium));
        assertEquals(Arrays.asList("USD 20|1 Month", "USD 50|3 Months", "USD 84|6 Months"), prices(subscribe));
        assertEquals(1, pricesPager(subscribe).getCurrentItem());
        assertTrue(subscribe.findViewById(R.id.btnGetPremium).isEnabled());
    }

    /**
     * Job 2: the store answers unpaid, so buying ends cancelled and nothing changes; once the
     * store holds the purchase the receipt goes to the server, the session is refreshed and the
     * member is Plus: the Travel tab's "add location" now opens the map.
     */
    @Test
    public void buyingCancelledThenPaidMakesThePlusMember() throws Exception {
        JSONObject user = account("prem2", null);
        MainActivity main = signInInBeirut(user);
        SubscribePremiumActivity subscribe = upgrade(openOffersFromProfile(main), 0);
        pricesPager(subscribe).setCurrentItem(0);

        click(subscribe, R.id.btnGetPremium);
        settle(300);
        assertFalse(subscribe.findViewById(R.id.progressBar).isShown());
        AppPreferences prefs = AppPreferences.getInstance(main);
        assertFalse(prefs.isPlus() || prefs.isPremium());
        assertFalse(serverUser(user).getBoolean("plus"));
        assertEquals(0, prefs.getPurchases().length());

        b_2.setPurchaseForTest("wanasah.plus.1month", "subs");
        click(subscribe, R.id.btnGetPremium);
        waitUntil("member is Plus", () -> prefs.isPlus() && !subscribe.findViewById(R.id.progressBar).isShown());
        assertFalse(prefs.isPremium());
        assertEquals(0, prefs.getPurchases().length());
        JSONObject me = serverUser(user);
        assertTrue(me.getBoolean("plus"));
        assertFalse(me.getBoolean("premium"));
        subscribe.finish();

        openTravel(main);
        click(main, R.id.btnAddLocation);
        nextMaps(main).finish();

        // and the privacy switches: a tap flips the switch instead of leading to the offers
        EditProfileActivity edit = openEditProfile(main);
        CompoundButton hideAge = edit.findViewById(R.id.switchHideAge);
        boolean before = hideAge.isChecked();
        click(edit, R.id.rlHideAge);
        assertEquals(!before, hideAge.isChecked());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }
}
