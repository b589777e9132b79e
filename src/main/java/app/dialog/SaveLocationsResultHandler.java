/*
 * Receives the outcome of one travel-locations save and applies it to a TravelFragment's list,
 * settings and progress overlay. It keeps the fragment and the exact list that was sent, so the
 * retry runnable can resend it after a token refresh. On success the fragment's places are
 * replaced and the list adapter is rebuilt. Errors are sorted by their message string.
 */
package app.dialog;

import android.content.Intent;
import android.view.View;

import app.common.AppUtils;
import app.model.Place;
import app.net.task.UpdateTravelLocationsTask;
import app.ui.adapter.TravelLocationsAdapter;

import com.obnozo.wanasa.R;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;

class SaveLocationsResultHandler implements UpdateTravelLocationsTask.TravelLocationsCallback {

    final TravelFragment fragment;
    /**
     * The list that was sent to the server, kept only so that a retry after a token refresh can
     * send it again.
     */
    final ArrayList<Place> locations;

    SaveLocationsResultHandler(TravelFragment fragment, ArrayList<Place> locations) {
        this.fragment = fragment;
        this.locations = locations;
    }

    @Override
    public void onSuccess(ArrayList<Place> places) {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.retryingAuth = false;
        fragment.allLocations = places;
        TravelLocationsAdapter locationsAdapter = new TravelLocationsAdapter(fragment.hostActivity,
                fragment, fragment.userSettings, fragment.allLocations);
        fragment.lstAllLocations.setAdapter(locationsAdapter);

        // When no saved places are left, default-location use is switched on, its icon is
        // refreshed and the setting is sent through updateSettings.
        if (places.size() == 0) {
            fragment.userSettings.setUseDefaultLocation(true);
            fragment.updateLocationIcon();
            fragment.updateSettings(fragment.userSettings.useDefaultLocation());
        }
        fragment.hostActivity.sendBroadcast(new Intent("update_user_settings_broadcast"));
    }

    @Override
    public void onError(String msg) {
        try {
            if (msg.equals("UnAuthorized")) {
                // If retryingAuth is true, this call was already the retry after a refresh, so a
                // second UnAuthorized shows session expiry instead of refreshing again.
                if (fragment.retryingAuth) {
                    // The overlay is shared with the fragment's loads, so it stays up while any of
                    // them is still running.
                    if (!fragment.isLoading()) {
                        fragment.progressBar.setVisibility(View.GONE);
                    }
                    AppUtils.showSessionExpired(fragment.hostActivity);
                } else {
                    AppUtils.refreshToken(fragment.hostActivity, new RetryLocationsSaveRunnable(this),
                            new HideLocationsProgressRunnable(this), true);
                }
            } else {
                fragment.retryingAuth = false;
                if (!fragment.isLoading()) {
                    fragment.progressBar.setVisibility(View.GONE);
                }
                // An empty message shows the generic error text. Forbidden opens premium offers
                // unless the activity is finishing. no_internet shows nothing. Any other message
                // is shown as sent.
                if (msg.isEmpty()) {
                    fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", fragment.getString(R.string.message_error_occured)));
                } else if (msg.equals("Forbidden")) {
                    if (!fragment.hostActivity.isFinishing()) {
                        fragment.openPremiumOffers();
                    }
                } else if (!msg.equals("no_internet")) {
                    fragment.hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast")
                            .putExtra("msg_bundle", msg));
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }
}
