/*
 * Shows one user's profile: name with age, about text, distance from the last known location, and
 * an image pager with a page indicator. initViews reads the intent extras and binds the views,
 * then updateViews fills them from the user. updateViews runs again when an update_user_broadcast
 * carries a user. The own-profile flag shows an edit button and hides distance and swipe buttons,
 * and a chat opening also hides the swipe buttons. Otherwise the swipe buttons send the decision
 * and close the screen.
 */
package com.obnozo.wanasa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.User;
import app.ui.adapter.UserImagePagerAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class UserProfileActivity extends ConnectedActivity implements View.OnClickListener {

    User                user;
    boolean             fromProfile, fromChat;


    RelativeLayout rootLayout;
    RelativeLayout imagesLayout;
    LinearLayout aboutLayout, actionButtonsLayout;
    CustomTextView nameAgeText, distanceText, aboutText, aboutLabel, editButton;
    ViewPager profilePager;
    CircleIndicator pageIndicator;
    ImageView acceptButton, superLikeButton, declineButton;

    /**
     * Pixel sizes computed once in initViews and reused by every updateViews call.
     */
    int spacing, screenWidth, photoWidth;


    private void updateViews() {

    	// update name & age text
        String displayName = user.getFirstName();
        // The age is added only when the date string is non-empty, the computed age is positive
        // and hasDateOfBirth agrees, giving the first name followed by ", 29"; otherwise only the
        // first name shows.
        if(!user.getDateOfBirth().isEmpty()){
            int age = GlobalFunctions.getAge(GlobalFunctions.convertStringToDate(user.getDateOfBirth(), "yyyy-MM-dd'T'HH:mm:ss"));
            if(age > 0 && user.hasDateOfBirth()){
                displayName += ", " + age;
            }
        }
        nameAgeText.setText(displayName);

        aboutLayout.setVisibility(user.getAbout().isEmpty() ? View.GONE : View.VISIBLE);
    	aboutText.setText(user.getAbout());

        // update distance
        if(!fromProfile && user.hasLocation()) {
            if(MainActivity.lastLocation != null) {
                double dist = GlobalFunctions.haversineDistanceBetween(MainActivity.lastLocation.getLatitude(),
                    MainActivity.lastLocation.getLongitude(), user.getLatitude(), user.getLongitude());
                StringBuilder distString = new StringBuilder();
                DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
                // Rounded to the nearest whole number with a floor of 1, so 0.4 shows as 1 and 2.5
                // as 3; the US number format groups with commas, so 1234 shows as 1,234.
                int distance = (int)Math.round(dist);
                if(distance == 0){
                    distance = 1;
                }
                distString.append(String.format(getResources().getQuantityString(R.plurals.kilometers_away, distance), df.format(distance)));
                distanceText.setText(distString.toString());
            }
            else {
                distanceText.setVisibility(View.GONE);
            }
        }

        // update images view pager
        ArrayList<String> images = new ArrayList<>(user.getImages());
        if(images.size() == 0) {
            // user has no pics
            images.add("");
        }
        PagerAdapter pagerAdapter = new UserImagePagerAdapter(this, images);
        // configure page indicator
        int indicatorWidth = (int) ((float) photoWidth/images.size()) - (spacing * images.size());
        pageIndicator.configureIndicator(indicatorWidth, spacing, spacing, R.animator.no_anim, 0,
                R.drawable.white_rounded_bg, R.drawable.black50p_rounded_bg);
        profilePager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(profilePager);
        pagerAdapter.registerDataSetObserver(pageIndicator.getDataSetObserver());
    }

    private void initViews() {
        // spacing and the 30 margin pass through dip2pix, while screenWidth is used as it is;
        // photoWidth is the screen width less that margin.
        spacing = GlobalFunctions.dip2pix(5, this);
        screenWidth = GlobalFunctions.getScreenWidth(this);
        photoWidth = screenWidth - GlobalFunctions.dip2pix(30, this);

        // fromChat defaults to true when the extra is missing, so the swipe buttons appear only if
        // a caller explicitly passes false.
        fromChat = getIntent().getBooleanExtra("from_chat_bundle", true);
        fromProfile = getIntent().getBooleanExtra("from_profile_bundle", false);

        // A missing or unreadable user extra falls back to an empty User, so later code works on
        // an object rather than null.
        try {
            user = (User) getIntent().getSerializableExtra("user_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        if(user == null) {
            user = new User();
        }

        rootLayout = (RelativeLayout) findViewById(R.id.rlUserProfile);
        imagesLayout = (RelativeLayout) findViewById(R.id.rlProfileImgs);
        // Setting the images area as tall as the screen is wide makes the photo area square.
        imagesLayout.getLayoutParams().height = screenWidth;

        nameAgeText = (CustomTextView) findViewById(R.id.tvUserNameAge);
        distanceText = (CustomTextView) findViewById(R.id.tvUserDistance);
        distanceText.setVisibility(fromProfile ? View.GONE : View.VISIBLE);
        aboutText = (CustomTextView) findViewById(R.id.tvUserAbout);
        aboutLabel = (CustomTextView) findViewById(R.id.tvUserAboutLbl);

        editButton = (CustomTextView) findViewById(R.id.btnEditProfile);
        editButton.setOnClickListener(this);
        editButton.setVisibility(fromProfile ? View.VISIBLE : View.GONE);

        profilePager = (ViewPager) findViewById(R.id.vpProfile);
        pageIndicator = (CircleIndicator) findViewById(R.id.indicator);

        acceptButton = (ImageView) findViewById(R.id.ivAcceptMatch);
        acceptButton.setOnClickListener(this);

        superLikeButton = (ImageView) findViewById(R.id.ivSuperLike);
        superLikeButton.setOnClickListener(this);

        declineButton = (ImageView) findViewById(R.id.ivDeclineMatch);
        declineButton.setOnClickListener(this);

        aboutLayout = (LinearLayout) findViewById(R.id.llAbout);
        actionButtonsLayout = (LinearLayout) findViewById(R.id.llActionButtons);
        actionButtonsLayout.setVisibility((fromProfile || fromChat) ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnEditProfile: {

                Intent intent = new Intent(this, EditProfileActivity.class);
                intent.putExtra("user_bundle", user);
                startActivity(intent);
            }
            break;

            // swipes
            case R.id.ivDeclineMatch: {
                // Each swipe sends the same intent as a broadcast and as this screen's result,
                // with action_bundle 0 for decline, 1 for super like and 2 for accept, then closes
                // the screen.
                Intent swipeIntent = new Intent("user_swipe_broadcast");
                swipeIntent.putExtra("action_bundle", 0);
                sendBroadcast(swipeIntent);
                setResult(Activity.RESULT_OK, swipeIntent);
                finish();
            }
            break;

            case R.id.ivSuperLike: {
                Intent swipeIntent = new Intent("user_swipe_broadcast");
                swipeIntent.putExtra("action_bundle", 1);
                sendBroadcast(swipeIntent);
                setResult(Activity.RESULT_OK, swipeIntent);
                finish();
            }
            break;

            case R.id.ivAcceptMatch: {
                Intent swipeIntent = new Intent("user_swipe_broadcast");
                swipeIntent.putExtra("action_bundle", 2);
                sendBroadcast(swipeIntent);
                setResult(Activity.RESULT_OK, swipeIntent);
                finish();
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        // initViews must run first, because it sets the user, the flags and the views that
        // updateViews and the screen name read.
        initViews();

        updateViews();

        ((WanasahApp)getApplication()).trackScreen(this, (fromProfile ? "Android - Profile - Details" :
                (fromChat ? "Android - Chat - Details - User Profile" : "Android - Home - User Profile")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalFunctions.unbindDrawables(rootLayout, this);
    }

    @Override
    public void handleBroadcast(Intent intent) {
        // The base handler runs first for every broadcast, and only after it is a null intent
        // ignored.
        super.handleBroadcast(intent);
        if(intent == null){
            return;
        }
        try {
            String action = intent.getAction();
            // Any exception here, including a switch on a null action, is printed rather than
            // thrown.
            switch(action){
                case "update_user_broadcast":{
                    // A broadcast without a user_bundle, such as the one sent after a report,
                    // leaves the profile unchanged.
                    User responseUser = (User)intent.getSerializableExtra("user_bundle");
                    if(responseUser != null) {
                        // The copy replaces the shown user, and its first image becomes the
                        // profile picture before the views are rebuilt.
                        user = User.copy(responseUser);
                        if(user.getImages().size() > 0){
                            // update profile
                            user.setProfile(user.getImages().get(0));
                        }
                        updateViews();
                    }
                }
                break;
            }
        } catch (Exception ex) {
            GlobalFunctions.printException(ex);
        }
    }
}
