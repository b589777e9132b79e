package com.obnozo.wanasa.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnozo.wanasa.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers of the premium tests: the offers reached from the Profile tab, their pages, the
 * subscription screen's prices, and the account as the server sees it.
 */
public abstract class PremiumTestBase extends TravelTestBase {

    /** Profile tab, "upgrade": the offers screen with the server's plans. */
    protected static PremiumOffersActivity openOffersFromProfile(MainActivity main) {
        settle(300);
        click(main, R.id.rlProfileTab);
        waitUntil("upgrade button", () -> main.findViewById(R.id.btnUpgradeProfile) != null
                && main.findViewById(R.id.btnUpgradeProfile).getVisibility() == View.VISIBLE);
        click(main, R.id.btnUpgradeProfile);
        PremiumOffersActivity offers = next(main, PremiumOffersActivity.class);
        waitUntil("plans", () -> offersPager(offers).getAdapter() != null
                && offers.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return offers;
    }

    protected static ViewPager offersPager(PremiumOffersActivity offers) {
        return offers.findViewById(R.id.vpPremiumOffers);
    }

    protected static ViewPager pricesPager(SubscribePremiumActivity subscribe) {
        return subscribe.findViewById(R.id.vpSubscriptions);
    }

    /** The pages a pager holds, left to right. */
    protected static List<View> pages(ViewPager pager) {
        settle(100);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        pages.sort(Comparator.comparingInt(View::getLeft));
        return pages;
    }

    /** Swipes the offers to a plan's page and returns it. */
    protected static View offerPage(PremiumOffersActivity offers, int index) {
        ViewPager pager = offersPager(offers);
        pager.setCurrentItem(index, false);
        settle(100);
        for (View page : pages(pager)) {
            if (page.findViewById(R.id.btnUpgrade).getTag() == MainActivity.cachedCatalog.getPackages().get(index)) return page;
        }
        throw new AssertionError("no page " + index);
    }

    /** The benefit titles of an offers page. */
    protected static List<String> benefits(View page) {
        LinearLayout rows = page.findViewById(R.id.llPremiumOffers);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvPremiumTitle)).getText().toString());
        }
        return out;
    }

    /** Taps a plan's upgrade and returns the subscription screen it opens. */
    protected static SubscribePremiumActivity upgrade(PremiumOffersActivity offers, int index) {
        offerPage(offers, index).findViewById(R.id.btnUpgrade).performClick();
        SubscribePremiumActivity subscribe = next(offers, SubscribePremiumActivity.class);
        settle(200);
        return subscribe;
    }

    /** The price pages of the subscription screen as "price|duration". */
    protected static List<String> prices(SubscribePremiumActivity subscribe) {
        List<String> out = new ArrayList<>();
        for (View page : pages(pricesPager(subscribe))) {
            out.add(((TextView) page.findViewById(R.id.tvSubscriptionPrice)).getText() + "|"
                    + ((TextView) page.findViewById(R.id.tvSubscriptionPeriod)).getText());
        }
        return out;
    }

    /** Profile tab, "edit profile". */
    protected static EditProfileActivity openEditProfile(MainActivity main) {
        settle(300);
        click(main, R.id.rlProfileTab);
        waitUntil("profile", () -> main.findViewById(R.id.tvEditProfile) != null);
        click(main, R.id.tvEditProfile);
        EditProfileActivity edit = next(main, EditProfileActivity.class);
        settle(300);
        return edit;
    }

    /** The account as the server sees it. */
    protected static JSONObject serverUser(JSONObject user) throws Exception {
        return new JSONObject(call("GET", "/user", user.getString("access_token"), null, false).getString("body"));
    }
}
