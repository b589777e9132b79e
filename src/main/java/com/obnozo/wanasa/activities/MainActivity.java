/*
 * Runs the signed-in user's four-tab main screen and ties its live data together. onCreate builds
 * the tab fragments, binds the views and registers Socket.IO listeners before it starts location
 * and profile loading. The listeners receive matches, chat messages and super-likes, store them in
 * ChatDatabase, acknowledge them through emitEvent, and then refresh whichever tab fragment is
 * showing or raise the newMatchView badge. Location fixes go from the fused location callback into
 * updateLocation, and its first success sets locationSent, which every later deck reload and
 * super-like step checks. Socket, task and broadcast callbacks all share the flags roomsLoaded,
 * matchesLoaded, deckReloaded and authRetried.
 */
package com.obnozo.wanasa.activities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.chat.store.ChatDatabase;
import app.common.AppPreferences;
import app.common.AppUtils;
import app.common.ImageLoaderHelper;
import app.dialog.ChatFragment;
import app.dialog.HomeFragment;
import app.dialog.MatchDialog;
import app.dialog.MessageActionDialog;
import app.dialog.ProfileFragment;
import app.dialog.SuperLikeDialog;
import app.dialog.SwipeTutorialDialog;
import app.dialog.TravelFragment;
import app.model.Catalog;
import app.model.ChatMessage;
import app.model.ChatRoom;
import app.model.User;
import app.net.task.LoadChatRoomsTask;
import app.net.task.MessagesTask;
import app.net.task.UnreceivedMatchesTask;
import app.net.task.UpdateLocationTask;
import app.net.task.UserProfileTask;
import app.ui.adapter.UserCardAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedList;

import org.codechimp.apprater.AppRater;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MainActivity extends LoadingActivity implements View.OnClickListener {

    public static Catalog cachedCatalog;

    /**
     * Fused location timing used by createLocationRequest: an update is asked for every 40 s,
     * accepted as often as every 20 s, and delivered only after the device has moved at least 1000
     * m.
     */
    private final static long LOCATION_INTERVAL_MS = 40000;
    private static final long FASTEST_INTERVAL_MS = 20000;
    private final static long SMALLEST_DISPLACEMENT_M = 1000;

    /**
     * Most recent fix. It is static, so it outlives one activity instance, and onDestroy clears
     * it. The location callback reads null as "no fix yet" and shows the loading overlay only for
     * that first upload.
     */
    public static Location lastLocation;

    RelativeLayout rootLayout, homeTab, chatTab, profileTab, travelTab;
    CustomTextView homeTabLabel, chatTabLabel, profileTabLabel, travelTabLabel;
    ImageView homeTabIcon, chatTabIcon, profileTabIcon, travelTabIcon;
    View newMatchView;
    Handler handler;
    AlertDialog appRaterDialog;
    UserProfileTask profileTask;
    LoadChatRoomsTask roomsTask;
    UnreceivedMatchesTask unreceivedMatchesTask;
    MessagesTask messagesTask;
    UpdateLocationTask updateLocationTask;

    /**
     * authRetried allows one token refresh per failing request. exitPending marks the two-second
     * back-press window. roomsLoaded and matchesLoaded stop repeat loads on reconnect, and
     * deckReloaded limits the once-per-session deck reload. locationSent turns true after a
     * location upload succeeds. permissionRequested stops repeated permission prompts until
     * onStop, and locationEnabled gates settings checks and stopLocationUpdates.
     */
    boolean authRetried, exitPending, roomsLoaded, deckReloaded,
            matchesLoaded, locationSent,
            permissionRequested, locationEnabled;
    /**
     * fromSignup comes from the launching intent. It holds back automatic deck loads and
     * empty-deck prompts until a user or settings update broadcast clears it. skipNextResume makes
     * exactly one onResume return early.
     */
    public boolean fromSignup, skipNextResume;

    public User currentUser;
    AppPreferences preferences;
    String fontPath;
    public Socket socket;

    /**
     * Each constant's index is its slot in fragments and its label is the fragment tag. The
     * indices must match the order in which initFragments adds the home, chat, travel and profile
     * fragments, because callbacks cast fragments.get(index) to that type.
     */
    public enum Tab {

        HOME(0, "Home"),
        CHAT(1, "Chat"),
        TRAVEL(2, "Travel"),
        PROFILE(3, "Profile");

        private int index;

        private String label;

        Tab(int index, String label) {
            this.index = index;
            this.label = label;
        }

        public int getIndex() {
            return index;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Selected tab. updateTabs styles the bar from it and shows its fragment, and most callbacks
     * check it before casting the fragment at its index.
     */
    Tab currentTab = Tab.HOME;
    int activeTabColor;
    int inactiveTabColor;
    /**
     * Filled once in initFragments and then reused, so each tab keeps one fragment instance across
     * switches, and callbacks can reach a tab's fragment even while it is not added.
     */
    ArrayList<Fragment> fragments;

    //region Location

    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationCallback locationCallback;
    /**
     * fusedLocationClient and settingsClient stay null unless initLocation ran, which needs a
     * signed-in user and available Play services. checkLocationSettings and stopLocationUpdates
     * test for null before using them.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    /**
     * The single snackbar kept by showSnackbar, so that dismissSnackbar and dismissSnackbarOnTouch
     * can close it.
     */
    Snackbar snackbar2;

    //endregion

    Runnable tabsEnabledRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 150 ms after each updateTabs call to turn the tab bar back on.
            setTabsEnabled(true);
        }
    };

    //region Socket

    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Runs on the first connect and on every reconnect. The work is posted to the UI
            // thread because it touches views and fragments.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rooms and matches load only until their success callbacks set these flags.
                    // app_in_background_broadcast clears the flags, so the next reconnect fetches
                    // them again.
                    if (!roomsLoaded) {
                        loadRooms();
                    }
                    if (!matchesLoaded) {
                        loadMatches();
                    }
                    try {
                        // Queued swipes are flushed first. The returned flag tells whether any
                        // were emitted, and the reload test below uses it.
                        boolean swiped = sendPendingActions();
                        if (currentTab.equals(Tab.HOME) &&
                                fragments.get(currentTab.getIndex()).isAdded()) {
                            HomeFragment homeFragment = (HomeFragment) fragments.get(currentTab.getIndex());
                            // Once the location was sent, the deck is reloaded after queued swipes
                            // were sent. It is also reloaded once per session when the user did
                            // not just sign up, and deckReloaded marks that one time.
                            if (locationSent && (swiped || (!deckReloaded && !fromSignup))) {
                                deckReloaded = true;
                                homeFragment.loadNearbyUsers();
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Socket.IO passes error details in args. Only Exception instances are logged;
                    // other objects are ignored. This one listener serves both connect errors and
                    // connect timeouts.
                    try {
                        for (Object object : args) {
                            if (object instanceof Exception) {
                                GlobalFunctions.printException((Exception) object);
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    private Emitter.Listener newMatchListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // args[0] must be a JSONObject. A wrong type or a parse failure ends in
                        // the catch below, and the event is dropped.
                        User user = User.fromJson((JSONObject) args[0]);

                        // The first image becomes the profile picture that the match dialog
                        // receives.
                        if (user.getImages().size() > 0) {
                            user.setProfile(user.getImages().get(0));
                        }
                        // With a non-empty id, the user is removed from the recent items and added
                        // to ChatDatabase.
                        if (!user.getId().isEmpty()) {
                            AppUtils.removeRecentItem(MainActivity.this, user.getId());
                            ChatDatabase.addUser(user.getId());
                        }
                        // The match is acknowledged to the server by user id. This happens before
                        // the isFinishing check, so it is sent even while the activity is closing.
                        JSONObject alteredPack = new JSONObject();
                        alteredPack.put("user", user.getId());
                        emitEvent("submitReceivedMatch", alteredPack);

                        if (!isFinishing()) {
                            // The badge is raised even when paused is true and the dialog below is
                            // skipped.
                            newMatchView.setVisibility(View.VISIBLE);

                            // Any open tutorial, match or super-like dialog is closed first, so
                            // the new match dialog is the only one showing. State loss is allowed
                            // because this can run after the activity state was saved.
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag");
                            if (fragment != null) {
                                if (fragment instanceof SwipeTutorialDialog) {
                                    ((SwipeTutorialDialog) fragment).dismissAllowingStateLoss();
                                }
                            }
                            Fragment matchFragment = getSupportFragmentManager().findFragmentByTag("match_frag");
                            if (matchFragment != null) {
                                if (matchFragment instanceof MatchDialog) {
                                    ((MatchDialog) matchFragment).dismissAllowingStateLoss();
                                }
                            }
                            Fragment superLikeFragment = getSupportFragmentManager().findFragmentByTag("super_likes_empty_frag");
                            if (superLikeFragment != null) {
                                if (superLikeFragment instanceof SuperLikeDialog) {
                                    ((SuperLikeDialog) superLikeFragment).dismissAllowingStateLoss();
                                }
                            }

                            if (!paused) {
                                // currentUser comes from loadUser. If it is still null, the
                                // exception is caught below and no dialog appears.
                                MatchDialog matchDialog = MatchDialog.newInstance(user, currentUser.getProfile());
                                matchDialog.show(getSupportFragmentManager(), "match_frag");
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    private Emitter.Listener userMatchListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same parsing and ChatDatabase steps as newMatchListener, but with no
                        // server acknowledgement and no dialog. The user is passed on through
                        // new_match_broadcast.
                        User user = User.fromJson((JSONObject) args[0]);

                        if (user.getImages().size() > 0) {
                            user.setProfile(user.getImages().get(0));
                        }
                        if (!user.getId().isEmpty()) {
                            AppUtils.removeRecentItem(MainActivity.this, user.getId());
                            ChatDatabase.addUser(user.getId());
                        }

                        if (!isFinishing()) {
                            Intent intent = new Intent("new_match_broadcast");
                            intent.putExtra("user_bundle", user);
                            sendBroadcast(intent);
                            newMatchView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    private Emitter.Listener roomCreatedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Runs on the socket thread, since it only emits. A missing or null roomName leaves
            // the empty default, and then no joinRoom is sent.
            try {
                JSONObject object = (JSONObject) args[0];
                String roomName = "";
                if (object.has("roomName") && !object.isNull("roomName")) {
                    roomName = object.getString("roomName");
                }
                if (!roomName.isEmpty()) {
                    JSONObject pack = new JSONObject();
                    pack.put("roomName", roomName);
                    emitEvent("joinRoom", pack);
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    };

    private Emitter.Listener newChatListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The type is forced to text. newImageListener parses the same payload
                        // shape and forces image instead.
                        ChatMessage chatMessage = ChatMessage.fromJson((JSONObject) args[0]);
                        chatMessage.setType("text");

                        // A message without an id is neither stored nor acknowledged.
                        if (!chatMessage.getMessageId().isEmpty()) {
                            String roomName = chatMessage.getRoomName();
                            // The body is decrypted using the room name padded to eight characters
                            // as the key. The target is the decrypted stored user id. Both are set
                            // before the row is inserted.
                            chatMessage.setMessage(GlobalFunctions.decryptData(chatMessage.getMessage(), AppUtils.padToEightChars(roomName)));
                            chatMessage.setTarget(GlobalFunctions.decryptData(preferences.getUserId()));

                            ChatDatabase.insertMessage(chatMessage);

                            JSONObject alteredPack = new JSONObject();
                            alteredPack.put("messageID", chatMessage.getMessageId());
                            // Delivery is acknowledged by messageID only after the local insert. A
                            // message that throws while parsing or storing is never acknowledged.
                            emitEvent("receivedMessage", alteredPack);

                            // A visible chat tab refreshes its room list in place. Otherwise the
                            // badge is raised.
                            if (currentTab.equals(Tab.CHAT) && fragments.get(currentTab.getIndex()).isAdded()) {
                                ((ChatFragment) fragments.get(currentTab.getIndex())).refreshRooms(true);
                            } else {
                                newMatchView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    private Emitter.Listener newImageListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same decrypt, store, acknowledge and refresh steps as newChatListener;
                        // only the stored type differs.
                        ChatMessage chatMessage = ChatMessage.fromJson((JSONObject) args[0]);
                        chatMessage.setType("image");

                        if (!chatMessage.getMessageId().isEmpty()) {
                            String roomName = chatMessage.getRoomName();
                            chatMessage.setMessage(GlobalFunctions.decryptData(chatMessage.getMessage(), AppUtils.padToEightChars(roomName)));
                            chatMessage.setTarget(GlobalFunctions.decryptData(preferences.getUserId()));

                            ChatDatabase.insertMessage(chatMessage);

                            JSONObject alteredPack = new JSONObject();
                            alteredPack.put("messageID", chatMessage.getMessageId());
                            emitEvent("receivedMessage", alteredPack);

                            if (currentTab.equals(Tab.CHAT) && fragments.get(currentTab.getIndex()).isAdded()) {
                                ((ChatFragment) fragments.get(currentTab.getIndex())).refreshRooms(true);
                            } else {
                                newMatchView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    private Emitter.Listener messageSentListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Runs on the socket thread. It writes the date from the server echo into ChatDatabase
            // and sends update_chats_broadcast, which handleBroadcast answers by refreshing a
            // visible chat tab.
            try {
                JSONObject object = (JSONObject) args[0];
                ChatMessage message = ChatMessage.fromJson(object);
                ChatDatabase.updateMessageDate(message);
                sendBroadcast(new Intent("update_chats_broadcast"));
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    };

    /**
     * Only once the location was sent. The super-liker goes on top of the remaining deck: the
     * adapter is rebuilt from the current position, the position is reset to 0 and undo is turned
     * off. If there is no deck yet, a fresh one is loaded when the home tab is showing.
     */
    private Emitter.Listener newSuperLikeListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (locationSent) {
                            User user = User.fromJson((JSONObject) args[0]);

                            JSONObject alteredPack = new JSONObject();
                            alteredPack.put("user", user.getId());
                            emitEvent("submitReceivedSuperLike", alteredPack);

                            // Queued swipes are emitted before the super-liker is added to the
                            // deck, the same as on connect.
                            sendPendingActions();

                            HomeFragment homeFragment = (HomeFragment) fragments.get(Tab.HOME.getIndex());
                            if (homeFragment.cardAdapter != null) {
                                // The user is inserted at index 0 of the cards from the current
                                // position, and cardPosition is reset. For example, three
                                // remaining cards become four, with the super-liker on top.
                                LinkedList<User> users = homeFragment.getCardsFromPosition();
                                users.add(0, user);
                                homeFragment.cardAdapter = new UserCardAdapter(MainActivity.this,
                                        R.layout.user_card_item, users);
                                homeFragment.cardPosition = 0;
                                homeFragment.setUndoEnabled(false);

                                // The rebuilt adapter is attached, and the block view and buttons
                                // are re-enabled because the deck now holds at least one card.
                                homeFragment.cardStack.setAdapter(homeFragment.cardAdapter);
                                homeFragment.blockView.setVisibility(View.GONE);
                                homeFragment.setButtonsEnabled(true);
                            } else {
                                // With no deck yet, a fresh load starts only while the home tab is
                                // showing, and deckReloaded is set.
                                if (currentTab.equals(Tab.HOME) && homeFragment.isAdded()) {
                                    deckReloaded = true;
                                    homeFragment.loadNearbyUsers();
                                }
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    /**
     * Only once the location was sent, and only when the payload carries a user. A missing
     * currentTime or nextSuperLikeDate is passed as an empty string.
     */
    private Emitter.Listener superLikeFailedListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (locationSent) {
                            JSONObject object = (JSONObject) args[0];
                            if (object.has("user") && !object.isNull("user")) {
                                User user = User.fromJson(object.getJSONObject("user"));
                                String currentTime = object.optString("currentTime", "");
                                String nextSuperLikeDate = object.optString("nextSuperLikeDate", "");

                                // Same dialog clean-up as newMatchListener. The super-like dialog
                                // is then shown under its own tag, so the next clean-up can find
                                // it.
                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("swipe_confirm_frag");
                                if (fragment != null) {
                                    if (fragment instanceof SwipeTutorialDialog) {
                                        ((SwipeTutorialDialog) fragment).dismissAllowingStateLoss();
                                    }
                                }
                                Fragment matchFragment = getSupportFragmentManager().findFragmentByTag("match_frag");
                                if (matchFragment != null) {
                                    if (matchFragment instanceof MatchDialog) {
                                        ((MatchDialog) matchFragment).dismissAllowingStateLoss();
                                    }
                                }
                                Fragment superLikeFragment = getSupportFragmentManager().findFragmentByTag("super_likes_empty_frag");
                                if (superLikeFragment != null) {
                                    if (superLikeFragment instanceof SuperLikeDialog) {
                                        ((SuperLikeDialog) superLikeFragment).dismissAllowingStateLoss();
                                    }
                                }

                                if (!paused) {
                                    // A paused activity drops the notice; no dialog is queued for
                                    // later.
                                    SuperLikeDialog dialog = SuperLikeDialog.newInstance(user, currentTime, nextSuperLikeDate);
                                    dialog.show(getSupportFragmentManager(), "super_likes_empty_frag");
                                }
                            }
                        }
                    } catch (Exception e) {
                        GlobalFunctions.printException(e);
                    }
                }
            });
        }
    };

    //endregion

    //region Override methods

    @Override
    public void onClick(View view) {
        // Each tab view id maps to switchTab. The loading overlay also uses this listener, matches
        // no case, and so its clicks are consumed without action.
        try {
            switch (view.getId()) {
                case R.id.rlChatTab:
                    switchTab(Tab.CHAT);
                    break;
                case R.id.rlHomeTab:
                    switchTab(Tab.HOME);
                    break;
                case R.id.rlProfileTab:
                    switchTab(Tab.PROFILE);
                    break;
                case R.id.rlTravelTab:
                    switchTab(Tab.TRAVEL);
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Font path used to style the rating dialog and the snackbar text.
        fontPath = "fonts/" + getString(R.string.regular_font);

        try {
            // A failure while building or styling the rating dialog is logged and does not stop
            // start-up.
            appRaterDialog = AppRater.app_launched(this);
            AppUtils.styleDialog(this, appRaterDialog, fontPath);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        // The order matters. updateTabs inside initViews reads fragments, so initFragments must
        // run first. connectSocket reads preferences, which initViews sets.
        initFragments();
        initViews();
        connectSocket();

        // A guest with an empty stored user id gets no location tracking and no profile load.
        if (!preferences.getUserId().isEmpty()) {
            if (AppUtils.isPlayServicesAvailable(this)) {
                initLocation();
            } else {
                AppUtils.showMessageDialog(this, getString(R.string.outdated_google_play_services),
                        getString(R.string.please_update_google_play_services), getString(R.string.update), getString(R.string.cancel),
                        new MessageActionDialog.ActionListener() {
                            @Override
                            public void onConfirm() {
                                // Opens the store page of Google Play services through the market
                                // scheme.
                                GlobalFunctions.openURLinBrowser(MainActivity.this, "market://details?id=com.google.android.gms");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
            // Mode 0 matches no case in UserLoadCallback, so the result only fills currentUser and
            // the stored profile picture.
            loadUser(0);
            runWithLoader(null);
        }
    }

    @Override
    protected void onDestroy() {

        // Slot 0 of fragments is HomeFragment. Its player is released and marked uninitialised.
        HomeFragment fragment = (HomeFragment) fragments.get(0);
        fragment.exoPlayer.release();
        fragment.playerInitialized = false;

        // Cleared so that the next instance treats its first fix as new and shows the overlay
        // while uploading it.
        lastLocation = null;

        if (appRaterDialog != null) {
            if (appRaterDialog.isShowing()) {
                appRaterDialog.dismiss();
            }
        }
        // Each outstanding network task is cancelled and then detached from this activity using
        // the task's own detach method.
        if (profileTask != null) {
            profileTask.cancel(true);
            profileTask.detach();
        }
        if (roomsTask != null) {
            roomsTask.cancel(true);
            roomsTask.detachActivity();
        }
        if (unreceivedMatchesTask != null) {
            unreceivedMatchesTask.cancel(true);
            unreceivedMatchesTask.detach();
        }
        if (messagesTask != null) {
            messagesTask.cancel(true);
            messagesTask.detach();
        }
        if (updateLocationTask != null) {
            updateLocationTask.cancel(true);
            updateLocationTask.detachActivity();
        }

        AppUtils.cancelRefresh();

        // Queued swipes are flushed while the socket is still set, then only this activity's
        // listeners are removed. The application object then disconnects the shared socket.
        if (socket != null) {
            sendPendingActions();
            disconnectSocket();
        }

        ((WanasahApp) getApplication()).disconnectSocket();

        GlobalFunctions.unbindDrawables(rootLayout, this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 117 is the request code that checkLocationSettings passes to
            // startResolutionForResult.
            case 117:
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        // If the user refuses the settings change, locationEnabled goes false.
                        // onResume then skips settings checks until onStop or a GPS status
                        // broadcast sets it back to true.
                        locationEnabled = false;
                        if (currentTab.equals(Tab.HOME) &&
                                fragments.get(currentTab.getIndex()).isAdded()) {
                            HomeFragment homeFragment = (HomeFragment) fragments.get(currentTab.getIndex());
                            if (homeFragment.cardAdapter == null || homeFragment.getCardsFromPosition().isEmpty()) {
                                if (!fromSignup) {
                                    homeFragment.showNoResult(true, getString(R.string.please_enable_location_in_settings), "",
                                            getString(R.string.enable), true, homeFragment.locationSettingsAction);
                                    homeFragment.setCardsVisible(false);
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back on any other tab returns to home. On home, a second press within 2000 ms exits, and
        // the first press only shows a toast and opens that window.
        if (!currentTab.equals(Tab.HOME)) {
            currentTab = Tab.HOME;
            updateTabs();
        } else {
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                GlobalFunctions.showToast(this, getString(R.string.click_once_to_exit));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while the activity is paused. onResume restarts them through
        // checkLocationSettings while locationEnabled is true.
        stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppUtils.REQUEST_LOCATION:
                // When the grant arrives and the home deck is empty, the deck area shows a status
                // chosen by GPS state and permission. The deck is hidden even when fromSignup is
                // true.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentTab.equals(Tab.HOME) &&
                            fragments.get(currentTab.getIndex()).isAdded()) {
                        HomeFragment homeFragment = (HomeFragment) fragments.get(currentTab.getIndex());
                        if (homeFragment.cardAdapter == null || homeFragment.getCardsFromPosition().isEmpty()) {
                            if (!fromSignup) {
                                if (GlobalFunctions.checkGpsEnabled(MainActivity.this)) {
                                    homeFragment.showNoResult(true, getString(R.string.fetching_location), "", "", false, null);
                                } else if (AppUtils.hasLocationPermission(MainActivity.this)) {
                                    homeFragment.showNoResult(true, getString(R.string.please_enable_location_in_settings), "",
                                            getString(R.string.enable), true, homeFragment.locationSettingsAction);
                                } else {
                                    homeFragment.showNoResult(true, getString(R.string.allow_location_permission), "",
                                            getString(R.string.enable), true, homeFragment.appSettingsAction);
                                }
                            }
                            homeFragment.setCardsVisible(false);
                        }
                    }
                } else {
                    // On denial, an indefinite snackbar links to the app settings. Its action
                    // clears permissionRequested, so the next onResume can ask again.
                    showSnackbar(R.string.allow_location_permission, R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionRequested = false;
                            GlobalFunctions.openAppSettings(MainActivity.this);
                        }
                    });
                }
                break;
        }
    }

    //endregion

    private void loadMessages() {
        // The overlay stays visible until the task reports back. Every path of both callbacks
        // hides it, except an UnAuthorized error that is waiting on a token refresh.
        loadingOverlay.setVisibility(View.VISIBLE);
        messagesTask = new MessagesTask(this, new MessagesTask.MessagesCallback() {
            @Override
            public void onSuccess(ArrayList<ChatMessage> newMessages) {
                authRetried = false;
                loadingOverlay.setVisibility(View.GONE);
                try {
                    if (newMessages.size() > 0) {
                        for (ChatMessage chatMessage : newMessages) {
                            // Same per-message decrypt and acknowledge steps as the socket chat
                            // listeners, applied to each message in the batch.
                            chatMessage.setMessage(GlobalFunctions.decryptData(chatMessage.getMessage(), AppUtils.padToEightChars(chatMessage.getRoomName())));
                            chatMessage.setTarget(GlobalFunctions.decryptData(preferences.getUserId()));
                            ChatDatabase.insertMessage(chatMessage);

                            JSONObject alteredPack = new JSONObject();
                            alteredPack.put("messageID", chatMessage.getMessageId());
                            emitEvent("receivedMessage", alteredPack);
                        }
                        // The badge is raised only when messages arrived and the chat tab is not
                        // showing. Both broadcasts then let open chat screens reload.
                        if (!currentTab.equals(Tab.CHAT)) {
                            newMatchView.setVisibility(View.VISIBLE);
                        }
                        sendBroadcast(new Intent("update_chats_broadcast"));
                        sendBroadcast(new Intent("update_current_chat_broadcast"));
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // First UnAuthorized: the token is refreshed and the call is retried with
                // authRetried set. A second UnAuthorized in a row shows session expired.
                // authRetried is shared with the other tasks, and any success or other error
                // resets it.
                if (errorMsg.equals("UnAuthorized")) {
                    if (authRetried) {
                        loadingOverlay.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(MainActivity.this);
                    } else {
                        AppUtils.refreshToken(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                authRetried = true;
                                loadMessages();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    authRetried = false;
                    loadingOverlay.setVisibility(View.GONE);
                    // An empty error shows the generic message and no_internet shows nothing. Any
                    // other text is shown as it is through show_info_msg_broadcast. The same rules
                    // are repeated in each loader below.
                    if (errorMsg.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    } else if (!errorMsg.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                    }
                }
            }
        });
        messagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadMatches() {
        loadingOverlay.setVisibility(View.VISIBLE);
        unreceivedMatchesTask = new UnreceivedMatchesTask(this, new UnreceivedMatchesTask.ResultCallback() {
            @Override
            public void onSuccess(ArrayList<User> result) {
                authRetried = false;
                loadingOverlay.setVisibility(View.GONE);
                // Set on success even when the list is empty, so later reconnects skip this call
                // until the flag is cleared.
                matchesLoaded = true;
                if (result.size() > 0) {
                    for (User user : result) {
                        ChatDatabase.addUser(user.getId());
                    }
                    // New matches raise the badge unless the chat tab is showing; in that case its
                    // room list refreshes.
                    if (!currentTab.equals(Tab.CHAT)) {
                        newMatchView.setVisibility(View.VISIBLE);
                    } else {
                        Fragment fragment = fragments.get(currentTab.getIndex());
                        if (fragment.isAdded()) {
                            ((ChatFragment) fragments.get(currentTab.getIndex())).refreshRooms(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (authRetried) {
                        loadingOverlay.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(MainActivity.this);
                    } else {
                        AppUtils.refreshToken(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                authRetried = true;
                                loadMatches();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    authRetried = false;
                    loadingOverlay.setVisibility(View.GONE);
                    if (errorMsg.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    } else if (!errorMsg.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                    }
                }
            }
        });
        unreceivedMatchesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadRooms() {
        loadingOverlay.setVisibility(View.VISIBLE);
        roomsTask = new LoadChatRoomsTask(this, new LoadChatRoomsTask.LoadChatRoomsListener() {
            @Override
            public void onSuccess(ArrayList<ChatRoom> result) {
                authRetried = false;
                loadingOverlay.setVisibility(View.GONE);
                roomsLoaded = true;
                if (result.size() > 0) {
                    // Joins every room over the socket. A failure on one room is logged, and the
                    // loop continues with the rest.
                    for (ChatRoom chatRoomModel : result) {
                        try {
                            JSONObject alteredPack = new JSONObject();
                            alteredPack.put("roomName", chatRoomModel.getRoomName());
                            emitEvent("joinRoom", alteredPack);
                        } catch (Exception e) {
                            GlobalFunctions.printException(e);
                        }
                    }
                    if (currentTab.equals(Tab.CHAT)) {
                        Fragment fragment = fragments.get(currentTab.getIndex());
                        if (fragment.isAdded()) {
                            ((ChatFragment) fragments.get(currentTab.getIndex())).refreshRooms(true);
                        }
                    }
                    // Messages are fetched only when at least one room exists, so an empty room
                    // list never calls loadMessages.
                    loadMessages();
                }
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (authRetried) {
                        loadingOverlay.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(MainActivity.this);
                    } else {
                        AppUtils.refreshToken(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                authRetried = true;
                                loadRooms();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    authRetried = false;
                    loadingOverlay.setVisibility(View.GONE);
                    if (errorMsg.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    } else if (!errorMsg.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                    }
                }
            }
        });
        roomsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void openProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("user_bundle", currentUser);
        startActivity(intent);
    }

    private void dismissSnackbar() {
        if (snackbar2 != null && snackbar2.isShown()) {
            snackbar2.dismiss();
        }
    }

    //region Init methods

    private void initFragments() {
        // The add order must match the Tab indices 0 to 3.
        fragments = new ArrayList<>(4);
        fragments.add(new HomeFragment());
        fragments.add(new ChatFragment());
        fragments.add(new TravelFragment());
        fragments.add(new ProfileFragment());
    }

    private void initLocation() {
        // Marked true so that onResume starts checking location settings.
        locationEnabled = true;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        // The callback and request must exist before buildLocationSettingsRequest reads
        // locationRequest.
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    private void connectSocket() {
        try {
            // Guests never attach listeners.
            if (preferences.getUserId().isEmpty()) {
                return;
            }

            // The socket belongs to the application object, so it can outlive this activity. Only
            // listeners are added here.
            socket = ((WanasahApp) getApplication()).getSocket();

            if (socket != null) {
                socket.on(Socket.EVENT_CONNECT, connectListener);
                socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
                socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
                socket.on(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
                socket.on("newMatch", newMatchListener);
                socket.on("userMatch", userMatchListener);
                socket.on("roomCreated", roomCreatedListener);
                socket.on("newChat", newChatListener);
                socket.on("newImage", newImageListener);
                socket.on("newSuperLike", newSuperLikeListener);
                socket.on("superLikeFailed", superLikeFailedListener);
                socket.on("messageSent", messageSentListener);

                // connect is called only when the socket is not already connected. An existing
                // connection keeps going, and connectListener does not fire for it.
                if (!socket.connected()) {
                    socket.connect();
                }
            }
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }

    private void initViews() {
        // Read before anything else so that later callbacks see whether the user came straight
        // from sign-up.
        fromSignup = getIntent().getBooleanExtra("from_signup_bundle", false);
        preferences = AppPreferences.getInstance(this);
        preferences.setShowVideo(true);

        handler = new Handler();
        // The database name adds the hashCode of the decrypted stored email, so each email address
        // opens its own database.
        ChatDatabase.open(getApplicationContext(), "wanasah_db_" +
                GlobalFunctions.decryptData(preferences.getEmail()).hashCode(), true);
        imageOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);

        cachedReportReasons = new ArrayList<>();
        cachedUnmatchReasons = new ArrayList<>();
        // From API level 23 on, the themed getColor overload is used; older levels use the plain
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeTabColor = getResources().getColor(R.color.tabColor, getTheme());
            inactiveTabColor = getResources().getColor(R.color.greyColor2, getTheme());
        } else {
            activeTabColor = getResources().getColor(R.color.tabColor);
            inactiveTabColor = getResources().getColor(R.color.greyColor2);
        }

        rootLayout = findViewById(R.id.rlMain);
        newMatchView = findViewById(R.id.vNewMatch);

        loadingOverlay = findViewById(R.id.progressBar);
        // The click listener makes the overlay consume taps while it is visible.
        loadingOverlay.setOnClickListener(this);

        homeTab = findViewById(R.id.rlHomeTab);
        homeTab.setOnClickListener(this);
        chatTab = findViewById(R.id.rlChatTab);
        chatTab.setOnClickListener(this);
        profileTab = findViewById(R.id.rlProfileTab);
        profileTab.setOnClickListener(this);
        travelTab = findViewById(R.id.rlTravelTab);
        travelTab.setOnClickListener(this);

        homeTabLabel = findViewById(R.id.tvHomeTab);
        chatTabLabel = findViewById(R.id.tvChatTab);
        profileTabLabel = findViewById(R.id.tvProfileTab);
        travelTabLabel = findViewById(R.id.tvTravelTab);

        homeTabIcon = findViewById(R.id.ivHomeTab);
        chatTabIcon = findViewById(R.id.ivChatTab);
        profileTabIcon = findViewById(R.id.ivProfileTab);
        travelTabIcon = findViewById(R.id.ivTravelTab);

        // Shows the HOME fragment first, since currentTab starts as HOME.
        updateTabs();
    }

    //endregion

    //region Override methods

    @Override
    protected void onResume() {
        super.onResume();
        // Guests skip all location work.
        if (preferences.getUserId().isEmpty()) {
            return;
        }

        // A one-shot skip: the flag is cleared and this resume does nothing more.
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }

        // With permission, settings are checked and updates start. Without it, the prompt appears
        // only once until onStop or the snackbar action clears permissionRequested.
        if (locationEnabled) {
            if (AppUtils.hasLocationPermission(this)) {
                checkLocationSettings();
            } else {
                if (!permissionRequested) {
                    permissionRequested = true;
                    AppUtils.requestLocationPermission(this);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets both flags so that the next start checks settings again and may prompt again.
        locationEnabled = true;
        permissionRequested = false;
    }

    //endregion

    //region Location methods

    @SuppressWarnings("MissingPermission")
    private void checkLocationSettings() {
        // settingsClient is null when initLocation never ran, and then nothing happens.
        if (settingsClient != null) {
            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse response) {
                            //noinspection MissingPermission
                            if (fusedLocationClient != null) {
                                if (currentTab.equals(Tab.HOME) &&
                                        fragments.get(currentTab.getIndex()).isAdded()) {
                                    HomeFragment homeFragment = (HomeFragment) fragments.get(currentTab.getIndex());
                                    // An empty home deck shows "fetching location" when GPS is on.
                                    // Otherwise it points to location settings or to app settings,
                                    // depending on permission.
                                    if (homeFragment.cardAdapter == null || homeFragment.getCardsFromPosition().isEmpty()) {
                                        if (!fromSignup) {
                                            if (GlobalFunctions.checkGpsEnabled(MainActivity.this)) {
                                                homeFragment.showNoResult(true, getString(R.string.fetching_location), "", "", false, null);
                                            } else if (AppUtils.hasLocationPermission(MainActivity.this)) {
                                                homeFragment.showNoResult(true, getString(R.string.please_enable_location_in_settings), "",
                                                        getString(R.string.enable), true, homeFragment.locationSettingsAction);
                                            } else {
                                                homeFragment.showNoResult(true, getString(R.string.allow_location_permission), "",
                                                        getString(R.string.enable), true, homeFragment.appSettingsAction);
                                            }
                                        }
                                    }
                                }
                                // Looper.myLooper() is the main looper here because success
                                // listeners added with an activity run on the main thread, so
                                // fixes reach locationCallback on the UI thread.
                                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The failure is cast to ApiException to read its status code; other
                            // codes fall through with no action.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // Opens the system dialog that can switch location on. Its result
                                // returns to onActivityResult with request code 117.
                                case CommonStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(MainActivity.this, 117);
                                    } catch (IntentSender.SendIntentException sie) {
                                        GlobalFunctions.printException(sie);
                                    }
                                    break;
                                // Settings cannot be fixed, so location is switched off for this
                                // session and an info message is broadcast.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    locationEnabled = false;
                                    sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", "Unable to get location."));
                                    break;
                            }
                        }
                    });
        }
    }

    private void stopLocationUpdates() {
        // Returns early when locationEnabled is false, for example after the user cancelled the
        // settings dialog.
        if (!locationEnabled) return;
        if (fusedLocationClient != null) {
            //noinspection MissingPermission
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    //endregion

    //region Helper methods

    private void disconnectSocket() {
        try {
            // Removes the same listener instances that connectSocket registered. The socket itself
            // stays connected.
            socket.off(Socket.EVENT_CONNECT, connectListener);
            socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.off(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            socket.off(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
            socket.off("newMatch", newMatchListener);
            socket.off("roomCreated", roomCreatedListener);
            socket.off("newChat", newChatListener);
            socket.off("userMatch", userMatchListener);
            socket.off("newImage", newImageListener);
            socket.off("newSuperLike", newSuperLikeListener);
            socket.off("superLikeFailed", superLikeFailedListener);
            socket.off("messageSent", messageSentListener);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    private void buildLocationSettingsRequest() {
        // Needs locationRequest from createLocationRequest, which initLocation calls first.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the last fix of a batch is kept. silent is true when a fix already existed,
                // so only the first upload in a session shows the overlay. For example, the first
                // batch with lastLocation null calls updateLocation(fix, false).
                boolean locationAlreadySet = lastLocation != null;
                for (Location location : locationResult.getLocations()) {
                    lastLocation = location;
                }
                updateLocation(lastLocation, locationAlreadySet);
            }
        };
    }

    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(LOCATION_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High accuracy combined with the 1000 m displacement means callbacks come only after the
        // device moves at least 1 km.
        locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_M);
    }

    public boolean isLocationSent() {
        return locationSent;
    }

    public boolean sendPendingActions() {
        try {
            // Runs only when the socket exists and is connected; otherwise the queue is kept and
            // false is returned.
            if (!(socket == null || !socket.connected())) {
                String swipeEvent, decryptedSwipes = GlobalFunctions.decryptData(preferences.getUserSwipes());
                if (!decryptedSwipes.isEmpty()) {
                    // The queue is a comma-separated list of entries, each made of a prefix and a
                    // user id joined by "_*_". For example, "D_*_a1,S_*_b2,L_*_c3" emits
                    // submitDislike for a1, submitSuperLike for b2 and submitLike for c3.
                    String[] swipeArray = decryptedSwipes.split(",");
                    for (String swipe : swipeArray) {
                        String[] swipeParts = swipe.split("_\\*_");
                        JSONObject pack = new JSONObject();
                        pack.put("user", swipeParts[1]);
                        // Any prefix other than D or S counts as a like.
                        if (swipeParts[0].equals("D")) {
                            swipeEvent = "submitDislike";
                        } else if (swipeParts[0].equals("S")) {
                            swipeEvent = "submitSuperLike";
                        } else {
                            swipeEvent = "submitLike";
                        }
                        emitEvent(swipeEvent, pack);
                    }
                    // The queue is cleared only after every entry was emitted. An entry without an
                    // id throws, and the whole queue then stays stored.
                    preferences.setUserSwipes("");
                    return true;
                }
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return false;
    }

    public void emitEvent(String event, Object args) {
        try {
            // With a null socket the event is dropped. The connection state is not checked here.
            if (socket != null) {
                socket.emit(event, args);
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    public void updateTabs() {

        // Every icon and label is reset to inactive, then only the current tab is highlighted.
        homeTabIcon.clearColorFilter();
        chatTabIcon.clearColorFilter();
        profileTabIcon.clearColorFilter();
        travelTabIcon.clearColorFilter();

        homeTabLabel.setTextColor(inactiveTabColor);
        chatTabLabel.setTextColor(inactiveTabColor);
        profileTabLabel.setTextColor(inactiveTabColor);
        travelTabLabel.setTextColor(inactiveTabColor);

        switch (currentTab) {
            case HOME:
                homeTabIcon.setColorFilter(activeTabColor, android.graphics.PorterDuff.Mode.SRC_IN);
                homeTabLabel.setTextColor(activeTabColor);
                break;
            case CHAT:
                chatTabIcon.setColorFilter(activeTabColor, android.graphics.PorterDuff.Mode.SRC_IN);
                chatTabLabel.setTextColor(activeTabColor);
                break;
            case PROFILE:
                profileTabIcon.setColorFilter(activeTabColor, android.graphics.PorterDuff.Mode.SRC_IN);
                profileTabLabel.setTextColor(activeTabColor);
                break;
            case TRAVEL:
                travelTabIcon.setColorFilter(activeTabColor, android.graphics.PorterDuff.Mode.SRC_IN);
                travelTabLabel.setTextColor(activeTabColor);
                break;
        }

        // The fragment is replaced even when the tab did not change, so choosing the same tab
        // again rebuilds its view.
        showFragment(fragments.get(currentTab.getIndex()), currentTab.getLabel());
        // The tabs ignore taps for 150 ms after each switch, until tabsEnabledRunnable runs.
        setTabsEnabled(false);
        handler.postDelayed(tabsEnabledRunnable, 150);
    }

    public void showFragment(Fragment fragment, String label) {
        // commit schedules the replace; it runs after this call returns, so isAdded stays false
        // until then.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, label)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    private void setTabsEnabled(boolean enabled) {
        homeTab.setEnabled(enabled);
        homeTab.setClickable(enabled);
        chatTab.setEnabled(enabled);
        chatTab.setClickable(enabled);
        profileTab.setEnabled(enabled);
        profileTab.setClickable(enabled);
        travelTab.setEnabled(enabled);
        travelTab.setClickable(enabled);
    }

    public void loadUser(final int option) {
        // Any earlier profile task is cancelled before the new one starts. mode 1 refreshes the
        // profile tab and 2 the travel tab; other values only store the user.
        loadingOverlay.setVisibility(View.VISIBLE);
        if (profileTask != null) {
            profileTask.cancel(true);
        }
        profileTask = new UserProfileTask(MainActivity.this, new UserLoadCallback(this, option));
        profileTask.execute();
    }

    private void updateLocation(Location location, final boolean silent) {
        // A silent update uploads without showing the overlay.
        if (!silent) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        updateLocationTask = new UpdateLocationTask(MainActivity.this, latitude, longitude, new UpdateLocationTask.UpdateLocationListener() {
            @Override
            public void onSuccess() {
                authRetried = false;
                loadingOverlay.setVisibility(View.GONE);
                // The first success turns on the deck reloads and super-like handling that test
                // locationSent.
                locationSent = true;
                if (socket != null) {
                    if (socket.connected()) {
                        // A reload needs a connected socket, the home tab showing, fromSignup
                        // false and an empty deck, and also either a silent fix or no reload yet
                        // this session. For example, the first non-silent fix reloads only if
                        // deckReloaded is still false.
                        if (silent || !deckReloaded) {
                            if (currentTab.equals(Tab.HOME) &&
                                    fragments.get(currentTab.getIndex()).isAdded()) {
                                if (!fromSignup) {
                                    HomeFragment homeFragment = (HomeFragment) fragments.get(currentTab.getIndex());
                                    if (homeFragment.cardAdapter == null || homeFragment.getCardsFromPosition().isEmpty()) {
                                        deckReloaded = true;
                                        homeFragment.loadNearbyUsers();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                if (errorMsg.equals("UnAuthorized")) {
                    if (authRetried) {
                        loadingOverlay.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(MainActivity.this);
                    } else {
                        AppUtils.refreshToken(MainActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                authRetried = true;
                                // After a token refresh, the upload is retried with the same fix
                                // and the same silent flag.
                                updateLocation(location, silent);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.setVisibility(View.GONE);
                            }
                        }, true);
                    }
                } else {
                    authRetried = false;
                    loadingOverlay.setVisibility(View.GONE);
                    if (errorMsg.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    } else if (!errorMsg.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", errorMsg));
                    }
                    // On an upload error, an empty home deck shows the no-one-around prompt when
                    // GPS is on, and otherwise the settings or permission prompt.
                    if (currentTab.equals(Tab.HOME)) {
                        if (fragments.get(currentTab.getIndex()).isAdded()) {
                            HomeFragment homeFragment = (HomeFragment) fragments.get(currentTab.getIndex());
                            if (homeFragment.cardAdapter == null || homeFragment.getCardsFromPosition().isEmpty()) {
                                if (!fromSignup) {
                                    if (GlobalFunctions.checkGpsEnabled(MainActivity.this)) {
                                        homeFragment.showNoResult(true, getString(R.string.there_s_no_one_new_around_you),
                                                getString(R.string.travel_and_expand_your_search), getString(R.string.travel_verb), true, null);
                                    } else if (AppUtils.hasLocationPermission(MainActivity.this)) {
                                        homeFragment.showNoResult(true, getString(R.string.please_enable_location_in_settings), "",
                                                getString(R.string.enable), true, homeFragment.locationSettingsAction);
                                    } else {
                                        homeFragment.showNoResult(true, getString(R.string.allow_location_permission), "",
                                                getString(R.string.enable), true, homeFragment.appSettingsAction);
                                    }
                                }
                                homeFragment.setCardsVisible(false);
                            }
                        }
                    }
                }
            }
        });
        updateLocationTask.execute();
    }

    public void switchTab(Tab tab) {
        // Guests get a login prompt instead of a tab. Accepting starts LoginActivity as a fresh
        // task.
        if (preferences.getUserId().isEmpty()) {
            GlobalFunctions.showDialog(this, getString(R.string.please_login_use_feature), getString(R.string.login), getString(R.string.cancel), new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // For Arabic the slide direction is mirrored.
                    boolean isArabic = preferences.getLanguage().equalsIgnoreCase("ar");
                    overridePendingTransition(isArabic ? R.anim.slide_in_right : R.anim.slide_in_left, isArabic ? R.anim.slide_out_left : R.anim.slide_out_right);
                }
            }, null);
            return;
        }
        // updateTabs runs even when the tab is already current.
        if (!currentTab.equals(tab)) {
            currentTab = tab;
        }
        updateTabs();
    }

    private void showSnackbar(int message, int action, View.OnClickListener listener) {
        // Any snackbar still shown is dismissed first, so at most one is on screen. The new one
        // stays until it is dismissed.
        dismissSnackbar();
        snackbar2 = Snackbar.make(findViewById(R.id.clMain), getString(message), Snackbar.LENGTH_INDEFINITE);
        snackbar2.setAction(getString(action), listener).show();
        try {
            GlobalFunctions.SetupTextView(snackbar2.getView(), this, fontPath);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    //endregion

    @Override
    public void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        if (intent != null) {
            try {
                User user;
                int action;
                boolean swiped;
                String unMatchRoomID, unMatchUserID;
                HomeFragment fragment;
                // A null action throws inside the switch and is caught and logged below.
                switch (intent.getAction()) {
                    case "gps_status_broadcast":
                        if (GlobalFunctions.checkGpsEnabled(this)) {
                            locationEnabled = true;
                            if (AppUtils.hasLocationPermission(this)) {
                                // Updates are removed first, then re-requested through the
                                // settings check, so that location restarts once GPS comes back
                                // on.
                                stopLocationUpdates();
                                checkLocationSettings();
                            } else {
                                permissionRequested = true;
                                AppUtils.requestLocationPermission(this);
                            }
                        }
                        break;
                    case "user_swipe_broadcast":
                        action = intent.getIntExtra("action_bundle", -1);
                        break;
                    case "update_chats_broadcast":
                        if (currentTab.equals(Tab.CHAT) &&
                                fragments.get(currentTab.getIndex()).isAdded()) {
                            ((ChatFragment) fragments.get(currentTab.getIndex())).refreshRooms(true);
                        }
                        break;
                    case "user_unmatched_broadcast":
                        unMatchRoomID = intent.getStringExtra("room_name_bundle");
                        unMatchUserID = intent.getStringExtra("user_id_bundle");
                        if (currentTab.equals(Tab.CHAT) &&
                                fragments.get(currentTab.getIndex()).isAdded()) {
                            ChatFragment chatFragment = (ChatFragment) fragments.get(currentTab.getIndex());
                            chatFragment.removeRoomAndUser(unMatchRoomID, unMatchUserID);
                            chatFragment.refreshRooms(true);
                        }
                        break;
                    case "undo_swipe_broadcast":
                        if (currentTab.equals(Tab.HOME) &&
                                fragments.get(Tab.HOME.getIndex()).isAdded()) {
                            fragment = (HomeFragment) fragments.get(Tab.HOME.getIndex());
                            // Brings the last swiped card back, but only while the home tab is
                            // showing.
                            fragment.cardStack.reverse();
                        }
                        break;
                    case "undo_super_like_broadcast":
                        // The restored super-like user goes back on top of the remaining cards,
                        // the same way as in newSuperLikeListener.
                        user = (User) intent.getSerializableExtra("user_bundle");
                        fragment = (HomeFragment) fragments.get(Tab.HOME.getIndex());
                        if (fragment.cardAdapter != null) {
                            LinkedList<User> users = fragment.getCardsFromPosition();
                            users.add(0, user);
                            fragment.cardAdapter = new UserCardAdapter(this,
                                    R.layout.user_card_item, users);
                            fragment.cardPosition = 0;
                            fragment.setUndoEnabled(false);

                            fragment.cardStack.setAdapter(fragment.cardAdapter);
                            fragment.blockView.setVisibility(View.GONE);
                            fragment.setButtonsEnabled(true);

                            // When the restored user is the only card left, more users are fetched
                            // with loadRemoteUsers.
                            if (users.size() == 1) {
                                fragment.loadRemoteUsers();
                            }
                        }
                        break;
                    case "go_to_chat_broadcast":
                        ChatFragment chatFragment = (ChatFragment) fragments.get(Tab.CHAT.getIndex());
                        // The target user id is set before the switch, so the chat fragment has it
                        // when it loads. A chat tab that is already showing reloads rooms and
                        // matches in place.
                        chatFragment.pendingChatUserId = intent.getStringExtra("user_id_bundle");
                        if (currentTab.equals(Tab.CHAT) && chatFragment.isAdded()) {
                            chatFragment.loadRoomsAndMatches(false);
                        } else {
                            switchTab(Tab.CHAT);
                        }
                        break;
                    case "app_in_background_broadcast":
                        // Cleared so the next socket connect fetches rooms and matches again and
                        // may reload the deck.
                        matchesLoaded = false;
                        roomsLoaded = false;
                        deckReloaded = false;
                        break;
                    case "update_user_broadcast":
                        fromSignup = false;
                        user = (User) intent.getSerializableExtra("user_bundle");
                        if (user != null) {
                            // currentUser is replaced, with its first image as the profile
                            // picture, and the stored profile picture is updated. A visible
                            // profile tab is refreshed.
                            currentUser = User.copy(user);
                            if (currentUser.getImages().size() > 0) {
                                currentUser.setProfile(currentUser.getImages().get(0));
                            }
                            preferences.setProfilePic(currentUser.getProfile());

                            if (currentTab.equals(Tab.PROFILE) &&
                                    fragments.get(Tab.PROFILE.getIndex()).isAdded()) {
                                ProfileFragment profileFragment = (ProfileFragment) fragments.get(Tab.PROFILE.getIndex());
                                profileFragment.setUser(currentUser);
                                profileFragment.updateUserInfo();
                            }
                        }
                        break;
                    case "update_user_settings_broadcast":
                        fromSignup = false;
                        swiped = sendPendingActions();
                        fragment = (HomeFragment) fragments.get(Tab.HOME.getIndex());
                        // A null adapter makes the deck count as empty. Once the location was
                        // sent, it is reloaded right away on the home tab.
                        fragment.cardAdapter = null;
                        if (locationSent) {
                            if (currentTab.equals(Tab.HOME) &&
                                    fragment.isAdded()) {
                                deckReloaded = true;
                                fragment.loadNearbyUsers();
                            }
                        }
                        break;
                    case "update_premium_packages_broadcast":
                        if (currentTab.equals(Tab.PROFILE) &&
                                fragments.get(currentTab.getIndex()).isAdded()) {
                            ((ProfileFragment) fragments.get(currentTab.getIndex())).showBenefits();
                        }
                        break;
                    // Listeners are removed and then registered again on the socket the
                    // application now returns, so none is attached twice.
                    case "token_refresh_broadcast":
                        disconnectSocket();
                        connectSocket();
                        break;
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    }

    @Override
    public void dismissSnackbarOnTouch(MotionEvent event) {
        // On a touch down outside the snackbar's hit rectangle, the snackbar is dismissed. The
        // base handler then sees the same event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (snackbar2 != null) {
                if (snackbar2.isShown()) {
                    Rect outRect = new Rect();
                    snackbar2.getView().getHitRect(outRect);
                    if (!outRect.contains((int) event.getX(), (int) event.getY())) {
                        snackbar2.dismiss();
                    }
                }
            }
        }
        super.dismissSnackbarOnTouch(event);
    }
}
