/*
 * Shows the price options of one Plan passed in the intent as swipeable pages and buys the
 * selected page's product through BillingManager. The buy button starts disabled and is enabled
 * when the billing listener reports that setup has finished; a tap also requires a setup response
 * code of 0. When purchases come back, the first one that would change the stored tier triggers a
 * token refresh, after which the premium and plus flags are set from the plan's type. The header
 * image is sized from the screen width before it loads and again from the bitmap's proportions
 * after it loads.
 */
package com.obnozo.wanasa.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.common.ImageLoaderHelper;
import app.billing.BillingManager;
import app.model.Plan;
import app.model.PlanPrice;
import app.ui.adapter.SubscriptionPagerAdapter;

import com.android.billingclient.api.i;
import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.ZoomPageTransformer;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class SubscribePremiumActivity extends ConnectedActivity implements View.OnClickListener {

    //UI references
    RelativeLayout rootLayout, progressBar;
    CustomTextView getPremiumButton;
    /**
     * Never null after initViews: an empty Plan is used when the extra is missing or cannot be
     * read.
     */
    Plan premiumPackage;
    ViewPager packagesPager;
    ImageView headerImage;

    //Images
    com.nostra13.universalimageloader.core.ImageLoader headerImageLoader;
    DisplayImageOptions displayOptions;

    //Billing
    BillingManager billingManager;
    PremiumBillingListener billingListener;
    AppPreferences prefs;

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {

                case R.id.btnGetPremium:
                    if (premiumPackage.getPackages().size() > 0) {
                        // The pager's current index picks the PlanPrice; this lines up because the
                        // same list feeds the pager adapter.
                        PlanPrice pack = (PlanPrice) premiumPackage.getPackages().get(packagesPager.getCurrentItem());
                        // Without a billing manager or with a setup code other than 0, the tap
                        // does nothing.
                        if (billingManager != null && billingManager.getSetupResponseCode() == 0) {
                            billingManager.setPlan(pack);
                            billingManager.setPurchaseType(premiumPackage.getType());
                            // Stores the plan and its type on the manager first, then buys the
                            // getAndroidPurchase product as a "subs" subscription.
                            billingManager.purchaseSku(pack.getAndroidPurchase(), "subs");
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_premium);
        initViews();
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Premium Offers - Packages");
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            // Billing is torn down before the layout is unbound and super.onDestroy runs.
            billingManager.destroy();
        }
        GlobalFunctions.unbindDrawables(rootLayout, this);
        super.onDestroy();
    }

    private void initViews() {
        try {
            premiumPackage = (Plan) getIntent().getSerializableExtra("premium_package_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        if (premiumPackage == null) {
            premiumPackage = new Plan();
        }
        prefs = AppPreferences.getInstance(this);
        // Initialize image receiver
        headerImageLoader = ImageLoaderHelper.getImageLoader(this);
        displayOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.transparent_bg);
        billingListener = new PremiumBillingListener();
        billingManager = new BillingManager(this, billingListener);

        //Main layout
        rootLayout = findViewById(R.id.rlSubscribePremium);

        //Progress bar
        progressBar = findViewById(R.id.progressBar);
        progressBar.setOnClickListener(this);
        // BillingManager receives the overlay so it can show it during its own work.
        billingManager.setLoadingView(progressBar);

        //Packages pager
        packagesPager = findViewById(R.id.vpSubscriptions);
        packagesPager.setAdapter(new SubscriptionPagerAdapter(this, premiumPackage.getPackages()));
        // The negative margin makes neighbouring pages overlap the centre one; for example, a 1080
        // px width and a dip2pix(30) result of 90 give -(360 + 90) = -450.
        packagesPager.setPageMargin(-(int) (GlobalFunctions.getScreenWidth(this) / 3f + GlobalFunctions.dip2pix(30, this)));
        packagesPager.setPageTransformer(false, new ZoomPageTransformer(true));
        // With two or more packages the pager opens on the second one; otherwise it stays on the
        // first.
        if (premiumPackage.getPackages().size() > 1) {
            packagesPager.setCurrentItem(1);
        }

        //Header image
        headerImage = findViewById(R.id.ivPremiumHeader);
        // Height before loading is a fixed fraction of screen width, e.g. 1080 × 0.42142856 ≈ 455
        // px after truncation.
        headerImage.getLayoutParams().height = (int) (GlobalFunctions.getScreenWidth(this) * 0.42142856f);

        //CTA Button
        getPremiumButton = findViewById(R.id.btnGetPremium);
        // Stays disabled until PremiumBillingListener.onSetupFinished runs.
        setPurchaseButtonEnabled(false);
        getPremiumButton.setOnClickListener(this);
        // The inherited rtl flag picks the Arabic or the English plan name.
        getPremiumButton.setText(rtl ? premiumPackage.getName().getArabic() : premiumPackage.getName().getEnglish());


        headerImageLoader.displayImage(premiumPackage.getImage(), headerImage, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed load falls back to the bundled header drawable.
                headerImage.setImageResource(R.drawable.default_premium_header);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Resizes the height to match the bitmap's proportions, e.g. an 800 × 400 bitmap
                // on a 1080 px screen gives 1080 × 0.5 = 540 px.
                view.getLayoutParams().height = (int) (GlobalFunctions.getScreenWidth(SubscribePremiumActivity.this) * ((float) bitmap.getHeight() / bitmap.getWidth()));
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // A cancelled load uses the same fallback drawable as a failure.
                headerImage.setImageResource(R.drawable.default_premium_header);
            }
        });
    }

    private void setPurchaseButtonEnabled(boolean enabled) {
        // Dimmed to half opacity and made non-clickable while disabled.
        getPremiumButton.setAlpha(enabled ? 1f : 0.5f);
        getPremiumButton.setClickable(enabled);
        getPremiumButton.setEnabled(enabled);
    }

    private class PremiumBillingListener implements BillingManager.BillingListener {

        @Override
        public void onSetupFinished() {
            setPurchaseButtonEnabled(true);
        }

        @Override
        public void onPurchasesUpdated2(List<i> purchases) {

            // An empty list leaves everything unchanged.
            if (purchases.size() > 0) {
                for (i purchase : purchases) {
                    String sku = purchase.g().toLowerCase();
                    // Refreshes unless the user is already premium and either already plus or the
                    // lowercased g() value lacks "plus"; e.g. premium true, plus false and
                    // "x_plus" give !((false || false) && true) = true, so a refresh runs.
                    if (!((prefs.isPlus() || !sku.contains("plus")) && prefs.isPremium())) {
                        // reload user in the background
                        progressBar.setVisibility(View.VISIBLE);
                        AppUtils.refreshToken(SubscribePremiumActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // The flags follow the plan type shown on this screen, not the
                                // individual purchase.
                                if (premiumPackage.getType().equalsIgnoreCase("plus")) {
                                    prefs.setPremium(false);
                                    prefs.setPlus(true);
                                } else {
                                    prefs.setPremium(true);
                                    prefs.setPlus(false);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        }, true);
                        // Stops after the first purchase that starts a refresh, so only one
                        // refresh runs per update.
                        break;
                    }
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {

        }
    }


}
