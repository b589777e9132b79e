/*
 * Shows premium packages in a swipeable pager with a dot indicator, taking them from the catalog
 * cached in MainActivity.cachedCatalog. If that cache holds at least one package, onCreate shows
 * it at once. Otherwise loadOffers runs a PackagesTask, and on success stores the catalog in the
 * cache, shows it and broadcasts that the premium packages were updated. An UnAuthorized error
 * triggers one token refresh and a reload, tracked by the retried flag, and a second UnAuthorized
 * shows the session-expired screen. onDestroy cancels and detaches any task that is still loading.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.model.Catalog;
import app.net.task.PackagesTask;
import app.ui.adapter.PremiumPagerAdapter;
import app.common.AppUtils;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.eurisko.corelib.customs.ZoomPageTransformer;
import com.eurisko.corelib.utils.GlobalFunctions;

import me.relex.circleindicator.CircleIndicator;

public class PremiumOffersActivity extends ConnectedActivity implements View.OnClickListener {

    RelativeLayout offersLayout, progressLayout;
    ViewPager offersPager;
    CircleIndicator pageIndicator;
    PackagesTask loadTask;
    /**
     * Set to true just before the reload that follows a token refresh, so a second UnAuthorized
     * ends in session-expired instead of another refresh. It is reset on success and on any other
     * error.
     */
    boolean retried = false;

    private void bindViews() {
        offersLayout = findViewById(R.id.rlPremiumOffers);
        offersPager = findViewById(R.id.vpPremiumOffers);
        progressLayout = findViewById(R.id.progressBar);
        // Making the progress overlay clickable lets it take the touches while loading, so views
        // beneath it do not receive them. onClick itself does nothing.
        progressLayout.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_offers);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_anim);
        bindViews();
        // Both a null cache and a catalog with no packages lead to a network load.
        if (MainActivity.cachedCatalog != null && MainActivity.cachedCatalog.getPackages().size() > 0)
            showOffers();
        else
            loadOffers();
        ((WanasahApp) getApplication()).trackScreen(this, "Android - Premium Offers");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled and detached here so its callbacks are not left pointing at this
        // destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.detach();
        }
        GlobalFunctions.unbindDrawables(offersLayout, this);
    }

    @Override
    public void onClick(View v) {
    }

    private void loadOffers() {
        progressLayout.setVisibility(View.VISIBLE);
        // A reload replaces the previous task, and that earlier task is cancelled first.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new PackagesTask(PremiumOffersActivity.this, new PackagesTask.PackagesCallback() {
            @Override
            public void onSuccess(Catalog catalog) {
                retried = false;
                progressLayout.setVisibility(View.GONE);
                // Updating the shared cache lets later openings of this screen skip the network
                // load.
                MainActivity.cachedCatalog = catalog;
                showOffers();
                sendBroadcast(new Intent("update_premium_packages_broadcast"));
            }

            @Override
            public void onError(String message) {
                // The else further down pairs with this UnAuthorized check, not with the retried
                // check.
                if (message.equals("UnAuthorized"))
                    if (retried) {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(PremiumOffersActivity.this);
                    } else
                        AppUtils.refreshToken(PremiumOffersActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                retried = true;
                                loadOffers();
                            }
                        }, new Runnable() {

                            @Override
                            public void run() {
                                progressLayout.setVisibility(View.GONE);
                            }
                        }, true);
                else {
                    retried = false;
                    progressLayout.setVisibility(View.GONE);
                    // An empty message is replaced by a generic error text, "no_internet" shows
                    // nothing here, and any other text is shown as given.
                    if (message.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast")
                                .putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    } else if (!message.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast")
                                .putExtra("msg_bundle", message));
                    }
                }
            }
        });
        loadTask.execute();
    }

    private void showOffers() {
        // This relies on cachedCatalog being non-null, which both callers ensure.
        PremiumPagerAdapter pagerAdapter = new PremiumPagerAdapter(PremiumOffersActivity.this, MainActivity.cachedCatalog.getPackages());
        offersPager.setAdapter(pagerAdapter);
        offersPager.setPageTransformer(false, new ZoomPageTransformer(false));
        // The indicator is bound after the adapter is set so that it picks up the package count.
        pageIndicator = findViewById(R.id.indPremiumPackages);
        pageIndicator.setViewPager(offersPager);
    }
}
