/*
 * Runs the home screen's swipeable profile card stack and the video pager above it. onCreateView
 * inflates the layout and then picks a path from the access token, the host's signup flag and any
 * adapter kept from an earlier view: show a prompt, load profiles, or rebuild the stack from the
 * cached position. Loading has two stages: loadNearbyUsers fetches pending super-like users, then
 * loadRemoteUsers fetches profiles and puts those users in front. Each swipe updates cardPosition
 * and canRewind, then either emits an event through the host activity's socket or stores it in
 * encrypted preferences. One ExoPlayer instance is shared by the video pages; bindCurrentVideo
 * attaches it to the current page's PlayerView, and setupPlayer rebuilds it after errors, detach
 * or resume.
 */
package app.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.common.AppPreferences;
import app.common.AppUtils;
import app.model.User;
import app.net.task.ProfilesTask;
import app.net.task.UnreceivedSuperLikesTask;
import app.ui.adapter.UserCardAdapter;
import app.ui.adapter.VideoPagerAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.InterestsActivity;
import com.obnozo.wanasa.activities.MainActivity;
import com.obnozo.wanasa.activities.UserProfileActivity;
import com.obnozo.wanasa.activities.VideoActivity;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.SwipeDirection;
import com.yuyakaido.android.cardstackview.internal.CardContainerView;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Fragment which represents the cards list within the home page
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    MediaPlayer audioPlayer;
    /**
     * Overlay shown while a card is dragged and for a short time after button swipes; it has its
     * own click listener, so taps on it don't reach the views below.
     */
    public View blockView;
    /**
     * Set true after bindCurrentVideo first calls setupPlayer, and false after onDetach releases
     * the player; it decides whether binding a page builds a new player or reuses exoPlayer.
     */
    public boolean playerInitialized = false;
    public UserCardAdapter cardAdapter;
    /**
     * Adapter index of the top card, taken from cardStack.getTopIndex after each swipe. It equals
     * the adapter count once every card is gone, and it is reset to 0 whenever a new adapter is
     * set.
     */
    public int cardPosition = 0;
    public MediaPlayer mediaPlayer;
    public CardStackView cardStack;
    /**
     * Actions for the no-result button: one opens location settings, the other opens this app's
     * settings page.
     */
    public Runnable locationSettingsAction;
    public Runnable appSettingsAction;
    public SimpleExoPlayer exoPlayer;
    View rootView;
    ViewPager videoPagerView;
    VideoPagerAdapter videoPager;
    ArrayList<String> videoLinks;
    /**
     * True when the video pager uses expandedHeight. initViews restores it from preferences and
     * setVideoExpanded writes it back.
     */
    boolean expanded = true;
    ImageView hideShowButton, fullScreenButton, swipeButton,
            superLikeButton, acceptButton, declineButton, undoButton;
    RelativeLayout progressBar, noResultLayout;
    CustomTextView noResultTitle, noResultSubtitle, noResultButton;
    PlayerView videoView;
    /**
     * Recomputed on each swipe and false when the swiped card was the only or last one. It decides
     * whether a Left/Right swipe is stored locally instead of emitted, and whether onCreateView
     * steps back one card. A reverse clears it.
     */
    boolean canRewind = false;
    ProfilesTask cardTask;
    /**
     * Pixel heights for the video pager, computed in initViews from dp values.
     */
    int expandedHeight, collapsedHeight;
    /**
     * Allows one token refresh per chain of failures. It is set true just before the retried load,
     * and any success or non-auth failure clears it.
     */
    boolean authRetried, isReady;
    AppPreferences prefs;
    Handler handler;
    Runnable travelAction, interestsAction;
    /**
     * Users returned by the super likes task. loadRemoteUsers puts them ahead of the fetched
     * profiles and then empties the list.
     */
    ArrayList<User> superLikeUsers;
    User currentUser;
    UnreceivedSuperLikesTask superLikesTask;
    boolean firstLoad;
    /**
     * True while onCreateView replays the last saved swipe on a rebuilt stack. The next
     * onCardSwiped sees it, skips saving, sending and prompts, and clears it.
     */
    boolean pendingReverse = false;
    /**
     * Selected page of the video pager; bindCurrentVideo uses it as the child index to find the
     * page's views.
     */
    int currentPage = 0;
    /**
     * Added to every player that setupPlayer builds; onPlayerError is the only callback with a
     * body.
     */
    Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        // Any playback error releases the failed player, builds a new one and attaches it to the
        // current view.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            exoPlayer.release();
            setupPlayer();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Call when activity first creates
     *
     * @param savedInstanceState bundle with last saved instance for this fragment
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create subviews
     *
     * @param inflater           inflater service instance
     * @param container          parent view group of this fragment's view
     * @param savedInstanceState latest instance state for this fragment
     * @return new view instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        // Deferred with post so it runs after the pager has been attached and has had a chance to
        // create its page views, which bindCurrentVideo reads through getChildAt.
        videoPagerView.post(new Runnable() {
            @Override
            public void run() {
                bindCurrentVideo();
                setVideoExpanded(expanded);
            }
        });
        // Undo starts greyed out and disabled until a swipe meets the rule in onCardSwiped.
        setUndoEnabled(false);
        // With no access token the no-result panel and the cards are both hidden.
        if (prefs.getAccessToken().isEmpty()) {
            showNoResult(false, "", "", "", false, null);
            setCardsVisible(false);
        } else if (((MainActivity) hostActivity).fromSignup) {//after signup
            showNoResult(true, getString(R.string.see_who_around_you_is_using_wanasah),
                    getString(R.string.create_profile_and_get_going), getString(R.string.edit_profile),
                    true, interestsAction);
            setCardsVisible(false);
        } else if (cardAdapter == null) {//first time only
            setCardsVisible(false);
            if (((MainActivity) hostActivity).isLocationSent()) {
                loadNearbyUsers();
            } else {
                showLocationPrompt();
            }
        } else {//cached on local adapter

            // Steps back one card so the last swiped card is rebuilt into the stack, for example
            // count 5 and cardPosition 3 gives a list from old index 2. The replayed swipe below
            // removes that card again, and onCardSwiped then enables undo for it.
            if (canRewind && cardAdapter.getCount() > 1 && cardPosition > 0) {
                pendingReverse = true;
                cardPosition -= 1;
            }

            // The new adapter holds only the cards from cardPosition on, so its index 0 is the old
            // cardPosition, and cardPosition starts again from 0.
            LinkedList<User> list = getCardsFromPosition();
            // Every cached card was already swiped, so the stack is refilled from the network or
            // replaced by the location prompt.
            if (list.isEmpty()) {
                setCardsVisible(false);
                if (((MainActivity) hostActivity).isLocationSent()) {
                    loadNearbyUsers();
                } else {
                    showLocationPrompt();
                }
            } else {
                setCardsVisible(true);
                cardAdapter = new UserCardAdapter(hostActivity, R.layout.user_card_item, list);
                cardStack.setAdapter(cardAdapter);
                cardPosition = 0;
                if (pendingReverse) {
                    // replay the last locally saved swipe so the stack is back where it was
                    try {
                        String unsaved = GlobalFunctions.decryptData(prefs.getUserSwipes());
                        if (!unsaved.isEmpty()) {
                            String swipes[] = unsaved.split(",");
                            if (swipes.length > 0) {
                                // Posted so the swipe runs after the stack has taken the new
                                // adapter.
                                cardStack.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Only the last comma-separated entry is replayed. Its
                                            // prefix before "_*_" picks the direction: D gives
                                            // Left, S gives Top, anything else gives Right.
                                            String dir = swipes[swipes.length - 1].split("_\\*_")[0];
                                            cardStack.swipe(dir.equals("D") ? SwipeDirection.Left : (dir.equals("S") ? SwipeDirection.Top : SwipeDirection.Right), new AnimatorSet());
                                        } catch (Exception e) {
                                            GlobalFunctions.printException(e);
                                        }
                                    }
                                });
                            } else {
                                pendingReverse = false;
                            }
                        } else {
                            // Nothing stored to replay, so the flag is cleared; left set, it would
                            // make onCardSwiped ignore the user's next real swipe.
                            pendingReverse = false;
                        }
                    } catch (Exception e) {
                        pendingReverse = false;
                        GlobalFunctions.printException(e);
                    }
                }

            }

        }
        ((WanasahApp) hostActivity.getApplication()).trackScreen(getActivity(), "Android - Home");
        return rootView;
    }

    /**
     * Initialize subviews and other variables
     */
    private void initViews() {
        // Must run after rootView is inflated, because it looks up this fragment's views;
        // progressBar is looked up on the host activity instead.
        prefs = AppPreferences.getInstance(hostActivity);
        // Collapsed height is 60dp. Expanded height is 240dp when there is no access token and
        // 180dp otherwise.
        collapsedHeight = GlobalFunctions.dip2pix(60, hostActivity);
        expandedHeight = GlobalFunctions.dip2pix(prefs.getAccessToken().isEmpty() ? 240 : 180, hostActivity);
        handler = new Handler();
        expanded = prefs.isShowVideo();
        firstLoad = true;
        // Falls back to an empty User so later reads such as getGender in interestsAction still
        // have an object to call.
        currentUser = ((MainActivity) hostActivity).currentUser;
        if(currentUser == null){
            currentUser =  new User();
        }
        // Built once per fragment instance and kept when the view is recreated; the pager adapter
        // gets this list of HLS playlist links.
        if (videoLinks == null) {

            videoLinks = new ArrayList<>();
            videoLinks.add("https://video.example/out/v1/home/index.m3u8");
        }

        if (superLikeUsers == null) {
            superLikeUsers = new ArrayList<>();
        }
        interestsAction = new Runnable() {
            @Override
            public void run() {
                try {
                    ((MainActivity) hostActivity).fromSignup = false;
                    Intent intent = new Intent(hostActivity, InterestsActivity.class);
                    intent.putExtra("gender_bundle", currentUser.getGender());
                    startActivity(intent);
                    // The location prompt is set 300 ms after starting InterestsActivity, so it is
                    // already in place when the user comes back.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLocationPrompt();
                        }
                    }, 300);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        };

        // Switches the host activity to its travel tab; used by every "no one new around you"
        // panel.
        travelAction = new Runnable() {

            @Override
            public void run() {
                try {
                    ((MainActivity) hostActivity).switchTab(MainActivity.Tab.TRAVEL);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        };
        locationSettingsAction = new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalFunctions.openLocationSettings(hostActivity);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        };

        appSettingsAction = new Runnable() {
            @Override
            public void run() {
                GlobalFunctions.openAppSettings(hostActivity);
            }
        };

        // Belongs to the host activity's layout and is shared with it, so onDetach hides it
        // explicitly.
        progressBar = (RelativeLayout) hostActivity.findViewById(R.id.progressBar);

        blockView = rootView.findViewById(R.id.blockView);
        blockView.setOnClickListener(this);
        videoPagerView = rootView.findViewById(R.id.vpHomeVideo);
        // Keeps up to three pages on each side of the current one attached to the pager.
        videoPagerView.setOffscreenPageLimit(3);
        videoPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the shared player to the newly selected page's PlayerView.
                try {
                    currentPage = position;
                    bindCurrentVideo();
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        videoPager = new VideoPagerAdapter(hostActivity, this, videoLinks);
        videoPagerView.setPageMargin(GlobalFunctions.dip2pix(5, hostActivity));
        videoPagerView.setAdapter(videoPager);
        // Restores the previously selected page without animation when the view is recreated.
        videoPagerView.setCurrentItem(currentPage, false);

        noResultLayout = (RelativeLayout) rootView.findViewById(R.id.rlNoResult);
        noResultTitle = (CustomTextView) rootView.findViewById(R.id.tvNoResultTitle);
        noResultSubtitle = (CustomTextView) rootView.findViewById(R.id.tvNoResultSubTitle);
        noResultButton = (CustomTextView) rootView.findViewById(R.id.btnNoResults);

        undoButton = (ImageView) rootView.findViewById(R.id.ivUndoMatch);
        undoButton.setOnClickListener(this);
        declineButton = (ImageView) rootView.findViewById(R.id.ivDeclineMatch);
        declineButton.setOnClickListener(this);
        acceptButton = (ImageView) rootView.findViewById(R.id.ivAcceptMatch);
        acceptButton.setOnClickListener(this);
        superLikeButton = (ImageView) rootView.findViewById(R.id.ivSuperLike);
        superLikeButton.setOnClickListener(this);
        cardStack = (CardStackView) rootView.findViewById(R.id.cardStack);
        cardStack.setCardEventListener(new CardStackView.CardEventListener() {

            @Override
            public void onCardDragging(float percentX, float percentY) {
                // Reacts only when both offsets are non-zero. Buttons are disabled and blockView
                // shown so nothing else can act mid-drag; onCardMovedToOrigin or onCardSwiped
                // undoes this.
                if (percentX != 0 && percentY != 0) {
                    setButtonsEnabled(false);
                    blockView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCardReversed() {
                canRewind = false;
                try {
                    // The card brought back sits just below cardPosition, so its id is removed
                    // from the recent items kept by AppUtils.
                    String id = cardAdapter.getItem(cardPosition > 0 ? cardPosition - 1 : 0).getId();
                    AppUtils.removeRecentItem(hostActivity, id);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
                // A reverse after the last card brings the stack back, so the cards are shown
                // again and the no-result panel hidden.
                if (cardPosition > 0) {
                    cardPosition -= 1;
                    setCardsVisible(true);
                    showNoResult(false, "", "", "", false, null);
                }
                // Only one step of undo is allowed; another swipe must enable it again.
                setUndoEnabled(false);
            }

            @Override
            public void onCardMovedToOrigin() {
                setButtonsEnabled(true);
                blockView.setVisibility(View.GONE);
            }

            @Override
            public void onCardClicked(int index) {
                try {
                    User remote = cardAdapter.getItem(index);
                    Intent profileIntent = new Intent(hostActivity, UserProfileActivity.class);
                    profileIntent.putExtra("user_bundle", remote);
                    profileIntent.putExtra("from_chat_bundle", false);
                    // The result comes back to onActivityResult under the same request code 118,
                    // which turns it into a swipe.
                    startActivityForResult(profileIntent, 118);
                    ((MainActivity) hostActivity).skipNextResume = true;
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }

            @Override
            public void onCardSwiped(final SwipeDirection direction) {
                try {
                    // Uses cardPosition before it is updated, so it tests the card just swiped.
                    // With count 4, cardPosition 3 gives false and cardPosition 1 gives true.
                    canRewind = cardAdapter.getCount() == 1 || cardPosition == cardAdapter.getCount() - 1 ? false : true;
                    // The swiped card is now at cardPosition - 1; the fallback to index 0 below
                    // covers cardPosition 0.
                    cardPosition = cardStack.getTopIndex();
                    if (!pendingReverse) {
                        setButtonsEnabled(true);
                        blockView.setVisibility(View.GONE);
                        User swipeUser = cardAdapter.getItem(cardPosition > 0 ? cardPosition - 1 : 0);

                        String remoteId = swipeUser.getId();
                        swipeUser.getFirstName();
                        // pending swipes are stored encrypted as "<D|L|S>_*_<user id>" entries separated by commas
                        String stackValue = GlobalFunctions.decryptData(prefs.getUserSwipes());

                        // While the socket is connected, the queued actions are sent first. Then
                        // this swipe is handled, unless its id is empty or already in the stored
                        // string.
                        if (((MainActivity) hostActivity).socket != null && ((MainActivity) hostActivity).socket.connected()) {

                            ((MainActivity) hostActivity).sendPendingActions();

                            if (!remoteId.isEmpty() && !stackValue.contains(remoteId)) {

                                // Stored when rewindable and Left/Right, or on a Top/Bottom swipe
                                // before the super-like tutorial is marked shown. Every other case
                                // is emitted.
                                if (canRewind && (direction.equals(SwipeDirection.Left) || direction.equals(SwipeDirection.Right) ||
                                        ((direction.equals(SwipeDirection.Top) || direction.equals(SwipeDirection.Bottom)) && !prefs.isSuperLikeTutorialShown()))) {
                                    //save the swipe locally instead of submitting it now
                                    String save = (direction.equals(SwipeDirection.Left) ? "D" : (direction.equals(SwipeDirection.Right) ? "L" : "S")) + "_*_" + remoteId;
                                    // Replaces the whole stored value with this one entry, so only
                                    // the latest such swipe is kept for onCreateView to replay. A
                                    // rewindable Right swipe on id 42 stores "L_*_42".
                                    prefs.setUserSwipes(GlobalFunctions.encryptData(save));
                                } else {
                                    // Event name by direction: Left sends submitDislike, Top or
                                    // Bottom sends submitSuperLike, anything else sends
                                    // submitLike.
                                    JSONObject args = new JSONObject();
                                    args.put("user", remoteId);
                                    ((MainActivity) hostActivity).emitEvent(direction.equals(SwipeDirection.Left) ? "submitDislike" : ((direction.equals(SwipeDirection.Top) || direction.equals(SwipeDirection.Bottom)) ? "submitSuperLike" : "submitLike"), args);
                                }
                            }
                        } else if (!remoteId.isEmpty()) {//no socket connection: queue the swipe locally
                            // Offline swipes are appended unless the id is already in the string.
                            // With "D_*_7" stored, a Right swipe on 9 gives "D_*_7,L_*_9", and a
                            // second swipe on 9 leaves it unchanged.
                            String saveValue = (direction.equals(SwipeDirection.Left) ? "D" : ((direction.equals(SwipeDirection.Top) || direction.equals(SwipeDirection.Bottom)) ? "S" : "L")) + "_*_" + remoteId;
                            stackValue = stackValue.isEmpty() ? saveValue :
                                    (stackValue.contains(remoteId) ? stackValue :
                                            stackValue + "," + saveValue);
                            prefs.setUserSwipes(GlobalFunctions.encryptData(stackValue));
                        }

                        // cardPosition reaches the count only after the last card is swiped, so
                        // the stack is replaced by the travel prompt.
                        if (cardPosition == cardAdapter.getCount()) {
                            showNoResult(true, getString(R.string.there_s_no_one_new_around_you), getString(R.string.travel_and_expand_your_search),
                                    getString(R.string.travel_verb), true, travelAction);
                            setCardsVisible(false);
                        }
                        // Shows the tutorial dialog for a direction while the matching preference
                        // flag is false.
                        if (direction.equals(SwipeDirection.Left) && !prefs.isDislikeTutorialShown()) {
                            showSwipeConfirm(swipeUser, SwipeTutorialDialog.SwipeDirection.LEFT);
                        } else if (direction.equals(SwipeDirection.Right) && !prefs.isLikeTutorialShown()) {
                            showSwipeConfirm(swipeUser, SwipeTutorialDialog.SwipeDirection.RIGHT);
                        } else if ((direction.equals(SwipeDirection.Top) || direction.equals(SwipeDirection.Bottom)) && !prefs.isSuperLikeTutorialShown()) {
                            showSwipeConfirm(swipeUser, SwipeTutorialDialog.SwipeDirection.TOP);
                        }
                    } else {
                        // Swipe replayed from onCreateView: nothing is saved or sent, and the flag
                        // is cleared so later swipes are handled normally.
                        pendingReverse = false;
                    }
                    // Undo is enabled only after a Left/Right swipe that leaves at least one card
                    // behind and more than one ahead. With count 5, positions 1 to 3 enable it and
                    // 4 disables it.
                    setUndoEnabled((direction.equals(SwipeDirection.Left) || direction.equals(SwipeDirection.Right)) && (cardPosition > 0 && cardPosition < cardAdapter.getCount() - 1) ? true : false);
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

    }

    /**
     * Shows or hides the action buttons and the stack together; the no-result panel is controlled
     * separately through showNoResult.
     */
    public void setCardsVisible(boolean enabled) {

        superLikeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        acceptButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        undoButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        cardStack.setVisibility(enabled ? View.VISIBLE : View.GONE);

    }


    /**
     * Initialize and configure video player
     */

    public void setupPlayer() {
        // Needs videoView set by bindCurrentVideo first. prepare resets the position but keeps
        // state, and playback is not started here.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(hostActivity);
        MediaSource mediaSource = buildMediaSource(Uri.parse("https://video.example/out/v1/home/index.m3u8"));
        exoPlayer.prepare(mediaSource, true, false);

        exoPlayer.addListener(playerEventListener);
        videoView.setPlayer(exoPlayer);
    }

    @Override
    public void onDetach() {
        // Hides the host's shared progress bar, then cancels and detaches both network tasks.
        super.onDetach();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (cardTask != null) {
            cardTask.cancel(true);
            cardTask.detach();
        }
        if (superLikesTask != null) {
            superLikesTask.cancel(true);
            superLikesTask.detach();
        }
        // The player is released; the next page bind builds a new one.
        if (exoPlayer != null) {
            exoPlayer.release();
            playerInitialized = false;
        }
    }

    public void refreshCardStack() {
        // From KitKat on this returns at once. Older versions force a redraw by toggling
        // visibility and notifying the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (cardAdapter != null && cardAdapter.getCount() > 0) {
            cardStack.destroyDrawingCache();
            cardStack.setVisibility(View.INVISIBLE);
            cardStack.setVisibility(View.VISIBLE);
            cardAdapter.notifyDataSetChanged();
        }
    }

    public void showLocationPrompt() {
        // Checks in order: location permission leads to app settings, then GPS leads to location
        // settings, and only with both available does the travel prompt show.
        if (!AppUtils.hasLocationPermission(hostActivity)) {
            showNoResult(true, getString(R.string.allow_location_permission), "", getString(R.string.enable), true, appSettingsAction);
        } else if (!GlobalFunctions.checkGpsEnabled(hostActivity)) {
            showNoResult(true, getString(R.string.please_enable_location_in_settings), "", getString(R.string.enable), true, locationSettingsAction);
        } else {
            showNoResult(true, getString(R.string.there_s_no_one_new_around_you), getString(R.string.travel_and_expand_your_search),
                    getString(R.string.travel_verb), true, travelAction);
        }
    }


    /**
     * Swipe top card left on button click
     */
    public void swipeLeft() {
        // Does nothing when no card is left above the stack's top index.
        if (getCardsFromTop().isEmpty()) {
            return;
        }
        CardContainerView target = cardStack.getTopView();
        // Rotates -10 degrees over 200 ms; after a 100 ms delay it slides 2000px left and 500px
        // down over 500 ms.
        ValueAnimator rotation = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("rotation", -10f));
        rotation.setDuration(200);
        ValueAnimator translateX = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationX", 0f, -2000f));
        ValueAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationY", 0f, 500f));
        translateX.setStartDelay(100);
        translateY.setStartDelay(100);
        translateX.setDuration(500);
        translateY.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotation, translateX, translateY);
        cardStack.swipe(SwipeDirection.Left, animatorSet);
    }

    /**
     * Swipe top card right on button click
     */
    public void swipeRight() {
        if (getCardsFromTop().isEmpty()) {
            return;
        }
        CardContainerView target = cardStack.getTopView();
        // Mirror of swipeLeft: +10 degrees and 2000px to the right.
        ValueAnimator rotation = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("rotation", 10f));
        rotation.setDuration(200);
        ValueAnimator translateX = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationX", 0f, 2000f));
        ValueAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationY", 0f, 500f));
        translateX.setStartDelay(100);
        translateY.setStartDelay(100);
        translateX.setDuration(500);
        translateY.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotation, translateX, translateY);
        cardStack.swipe(SwipeDirection.Right, animatorSet);
    }

    /**
     * Swipe top card up on button click
     */
    public void swipeUp() {
        if (getCardsFromTop().isEmpty()) {
            return;
        }
        CardContainerView target = cardStack.getTopView();
        // Slides the card straight up 2000px over 500 ms, with no rotation.
        ValueAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationY", 0f, -2000f));
        translateY.setStartDelay(100);
        translateY.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateY);
        cardStack.swipe(SwipeDirection.Top, animatorSet);
    }


    /**
     * Receive extras from {@link UserProfileActivity} and trigger swipe
     *
     * @param requestCode request code of activity which finished
     * @param resultCode  result code from the finished activity
     * @param data        intent extras carrying requested info
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the profile screen opened in onCardClicked, with RESULT_OK and
        // extras.
        if (requestCode == 118 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                final int action = data.getIntExtra("action_bundle", -1);
                // action 0 swipes left, 1 up and 2 right, run 300 ms later on the handler. The -1
                // default leaves the stack as is, and any other non-negative value only flashes
                // blockView.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (action) {
                            case 0:
                                swipeLeft();
                                break;
                            case 1:
                                swipeUp();
                                break;
                            case 2:
                                swipeRight();
                                break;
                        }
                        if (action >= 0) {
                            flashBlockView();
                        }
                    }
                }, 300);

            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    }

    /**
     * Implement subviews click's action
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.ivHideShow:
                    // Toggles the pager height; setVideoExpanded also saves the choice.
                    setVideoExpanded(expanded ? false : true);
                    break;
                case R.id.ivFullScreen:
                    Intent videoIntent = new Intent(hostActivity, VideoActivity.class);
                    videoIntent.putExtra("video_link_bundle", "https://video.example/out/v1/home/index.m3u8");
                    startActivity(videoIntent);
                    // Pauses the inline player while the full-screen activity plays the same
                    // playlist.
                    exoPlayer.setPlayWhenReady(false);
                    break;
                case R.id.ivDeclineMatch:
                    swipeLeft();
                    flashBlockView();
                    break;
                case R.id.ivSuperLike:
                    swipeUp();
                    flashBlockView();
                    break;
                case R.id.ivAcceptMatch:
                    swipeRight();
                    flashBlockView();
                    break;
                case R.id.ivUndoMatch:
                    // onCardReversed updates cardPosition, recent items and the undo state.
                    cardStack.reverse();
                    flashBlockView();
                    break;

            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * Blocks input and disables the buttons for 500 ms, covering most of a button swipe (100 ms
     * delay plus 500 ms slide).
     */
    private void flashBlockView() {
        blockView.setVisibility(View.VISIBLE);
        setButtonsEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blockView.setVisibility(View.GONE);
                setButtonsEnabled(true);
            }
        }, 500);
    }

    /**
     * Bind the current video page with the player.
     */

    private void bindCurrentVideo() {
        // The local videoView is the page root and hides the field of the same name; the field
        // gets the PlayerView inside it.
        View videoView = videoPagerView.getChildAt(currentPage);
        hideShowButton = (ImageView) videoView.findViewById(R.id.ivHideShow);
        hideShowButton.setImageResource(prefs.isShowVideo() ? R.drawable.ic_white_arrow_up : R.drawable.ic_white_arrow_down);
        fullScreenButton = (ImageView) videoView.findViewById(R.id.ivFullScreen);
        fullScreenButton.setVisibility(prefs.isShowVideo() ? View.VISIBLE : View.GONE);
        fullScreenButton.setOnClickListener(this);
        this.videoView = (PlayerView) videoView.findViewById(R.id.videoHome);
        // The first bind builds the player; later binds move the existing player to this page's
        // view.
        if (!playerInitialized) {
            setupPlayer();
            playerInitialized = true;
        } else if (exoPlayer != null) {
            this.videoView.setPlayer(exoPlayer);
        }
    }

    /**
     * Triggers on fragment resume
     */
    @Override
    public void onResume() {
        // When the playing flag is set, the player is rebuilt and started, then the flag is
        // cleared so this runs once.
        if (prefs.isVideoPlaying()) {
            exoPlayer.release();
            setupPlayer();
            exoPlayer.setPlayWhenReady(true);
            prefs.setVideoPlaying(false);
        }
        super.onResume();
    }

    /**
     * Enable or disable the undo button, greying it out when disabled
     *
     * @param enabled whether undo is enabled
     */
    public void setUndoEnabled(boolean enabled) {

        if(enabled){
            undoButton.clearColorFilter();
        }else {
            // Saturation 0 turns the icon grey while undo is disabled.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            undoButton.setColorFilter(filter);
        }
        undoButton.setClickable(enabled);
        undoButton.setEnabled(enabled);
    }

    public MediaSource buildMediaSource(Uri uri) {
        // Reads the HLS playlist through an HTTP data source; the string argument is the user
        // agent.
        return new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer-codelab")).
                createMediaSource(uri);
    }


    private void showSwipeConfirm(final User user, SwipeTutorialDialog.SwipeDirection direction) {
        try {
            final SwipeTutorialDialog dialog = SwipeTutorialDialog.newInstance(user, direction);
            // Shown through the host activity's support fragment manager; failures are logged, not
            // thrown.
            dialog.show(((FragmentActivity) hostActivity).getSupportFragmentManager(), "swipe_confirm_frag");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

    }

    public void loadRemoteUsers() {
        progressBar.setVisibility(View.VISIBLE);
        // A previous profiles request still running is cancelled, so only the newest result is
        // applied.
        if (cardTask != null) {
            cardTask.cancel(true);
        }
        showNoResult(false, "", "", "", false, null);
        setCardsVisible(false);
        cardStack.setVisibility(View.INVISIBLE);
        cardTask = new ProfilesTask(hostActivity, new ProfilesTask.ProfilesCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                try {
                    progressBar.setVisibility(View.GONE);
                    authRetried = false;
                    // Cards from the super likes task come first, followed by the remote profiles.
                    // superLikeUsers is then cleared so a later load does not show them again.
                    ArrayList<User> combinedList = new ArrayList<>();
                    // Super-like users come first: two of them and ten profiles give twelve cards,
                    // the first two from superLikeUsers.
                    combinedList.addAll(superLikeUsers);
                    combinedList.addAll(users);
                    superLikeUsers.clear();
                    blockView.setVisibility(View.GONE);
                    setUndoEnabled(false);
                    setButtonsEnabled(true);
                    // A fresh adapter starts at position 0 with nothing to replay or undo.
                    pendingReverse = false;
                    cardPosition = 0;
                    cardAdapter = new UserCardAdapter(hostActivity, R.layout.user_card_item, combinedList);
                    cardStack.setAdapter(cardAdapter);
                    if (combinedList.size() > 0) {
                        showNoResult(false, "", "", "", false, null);
                        setCardsVisible(true);
                        cardStack.setVisibility(View.VISIBLE);
                    } else {
                        showNoResult(true, getString(R.string.there_s_no_one_new_around_you), getString(R.string.travel_and_expand_your_search),
                                getString(R.string.travel_verb), true, travelAction);
                        cardStack.setVisibility(View.INVISIBLE);
                        setCardsVisible(false);
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }

            }

            @Override
            public void onFailure(String err) {
                try {
                    // Current cards stay visible unless none are left. With count 3 and
                    // cardPosition 3, 3 > 2 shows the travel prompt.
                    if (cardAdapter == null || cardAdapter.getCount() == 0 || cardPosition > cardAdapter.getCount() - 1) {
                        cardStack.setVisibility(View.INVISIBLE);
                        setCardsVisible(false);
                        showNoResult(true, getString(R.string.there_s_no_one_new_around_you), getString(R.string.travel_and_expand_your_search),
                                getString(R.string.travel_verb), true, travelAction);
                    }
                    // The first UnAuthorized failure refreshes the token and retries with
                    // authRetried set; a second one shows the session-expired screen.
                    if (err.equals("UnAuthorized")) {
                        if (authRetried) {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showSessionExpired(hostActivity);
                        } else {
                            AppUtils.refreshToken(hostActivity, new Runnable() {
                                @Override
                                public void run() {
                                    authRetried = true;
                                    loadRemoteUsers();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }, true);
                        }
                    } else {
                        authRetried = false;
                        progressBar.setVisibility(View.GONE);
                        // An empty error gets a generic message and no_internet shows nothing; any
                        // other error text is broadcast as it is.
                        if (err.isEmpty()) {
                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                        } else if (!err.equals("no_internet")) {
                            hostActivity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", err));
                        }
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        cardTask.execute();

    }

    public void setVideoExpanded(boolean enabled) {
        if (enabled) {
            // Heights are written straight into the pager's layout params; the icons are updated
            // only once bindCurrentVideo has found them.
            videoPagerView.getLayoutParams().height = expandedHeight;
            if (fullScreenButton != null) {
                fullScreenButton.setVisibility(View.VISIBLE);
            }
            if (hideShowButton != null) {
                hideShowButton.setImageResource(R.drawable.ic_white_arrow_up);
            }
        } else {
            videoPagerView.getLayoutParams().height = collapsedHeight;
            if (fullScreenButton != null) {
                fullScreenButton.setVisibility(View.GONE);
            }
            if (hideShowButton != null) {
                hideShowButton.setImageResource(R.drawable.ic_white_arrow_down);
            }
        }
        try {
            videoPagerView.getChildAt(currentPage-1).findViewById(R.id.ivFullScreen).setVisibility(enabled ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        // Runs before the preference is saved, so on older platforms the card stack is redrawn
        // after the video area changes size.
        refreshCardStack();
        expanded = enabled;
        prefs.setShowVideo(expanded);
    }

    private LinkedList<User> getCardsFromTop() {
        LinkedList<User> items = new LinkedList<>();
        if (cardAdapter != null) {
            // Starts at the stack's own top index, so the list is empty when the adapter is null
            // or every card is gone.
            for (int i = cardStack.getTopIndex(); i < cardAdapter.getCount(); i++) {
                items.add(cardAdapter.getItem(i));
            }
        }
        return items;
    }

    public LinkedList<User> getCardsFromPosition() {
        LinkedList<User> items = new LinkedList<>();
        // Uses cardPosition, not the stack's top index. cardAdapter must be set, which
        // onCreateView checks before calling this.
        for (int i = cardPosition; i < cardAdapter.getCount(); i++) {
            items.add(cardAdapter.getItem(i));
        }
        return items;
    }

    public void loadNearbyUsers() {
        progressBar.setVisibility(View.VISIBLE);
        if (superLikesTask != null) {
            superLikesTask.cancel(true);
        }
        superLikesTask = new UnreceivedSuperLikesTask(hostActivity, new UnreceivedSuperLikesTask.ResultCallback() {
            @Override
            public void onSuccess(final ArrayList<User> users) {
                authRetried = false;
                progressBar.setVisibility(View.GONE);
                // The progress bar is shown again at once by loadRemoteUsers, which then merges
                // these users.
                superLikeUsers = users;
                loadRemoteUsers();
            }

            @Override
            public void onFailure(String err) {
                try {
                    setCardsVisible(false);
                    // The travel prompt shows first and stays if nothing follows it.
                    showNoResult(true, getString(R.string.there_s_no_one_new_around_you), getString(R.string.travel_and_expand_your_search),
                            getString(R.string.travel_verb), true, travelAction);
                    // UnAuthorized gets one token refresh and retry, as in loadRemoteUsers.
                    if (err.equals("UnAuthorized")) {
                        if (authRetried) {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showSessionExpired(hostActivity);
                        } else {
                            AppUtils.refreshToken(hostActivity, new Runnable() {
                                @Override
                                public void run() {
                                    authRetried = true;
                                    loadNearbyUsers();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }, true);
                        }
                    } else {
                        authRetried = false;
                        progressBar.setVisibility(View.GONE);
                        // Other errors still go on to load profiles without super-like users; only
                        // no_internet stops there.
                        if (!err.equals("no_internet")) {
                            loadRemoteUsers();
                        }
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });
        superLikesTask.execute();
    }

    /**
     * Each call replaces the button's listener and posts onClick on the handler; a null onClick
     * makes the button do nothing.
     */
    public void showNoResult(boolean visible, String title, String subTitle, String buttonTitle, boolean buttonVisible, final Runnable onClick) {
        noResultLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        noResultTitle.setText(title);
        noResultSubtitle.setText(subTitle);
        noResultButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
        noResultButton.setText(buttonTitle);
        noResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (onClick != null) {
                        handler.post(onClick);
                    }
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }
        });

    }

    /**
     * Only accept, decline and super like are changed here; undo has its own rule in
     * setUndoEnabled.
     */
    public void setButtonsEnabled(boolean enabled) {
        acceptButton.setEnabled(enabled);
        acceptButton.setClickable(enabled);
        declineButton.setEnabled(enabled);
        declineButton.setClickable(enabled);
        superLikeButton.setEnabled(enabled);
        superLikeButton.setClickable(enabled);
    }
}
