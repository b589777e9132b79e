/*
 * Shows a user's first name, with the age added when one can be computed, above a pager of rounded
 * photos and a dot indicator sized to the image width. onCreate calls initViews, which reads the
 * User from the user_bundle extra (or uses an empty User), sizes the images block from the screen
 * width and binds the views. populateProfile then fills the name, the pager and the indicator. The
 * edit icon opens EditProfileActivity with the same user. An update_user_broadcast that carries a
 * user replaces the shown user and calls populateProfile again.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.User;
import app.ui.adapter.UserRoundedImagePagerAdapter;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import me.relex.circleindicator.CircleIndicator;

public class ProfileActivity extends ConnectedActivity implements View.OnClickListener {

    RelativeLayout profileLayout, imagesLayout;
    CoordinatorLayout coordinatorLayout;
    ViewPager photosPager, morePhotosPager;
    CircleIndicator photosIndicator, morePhotosIndicator;
    CustomTextView profileText;
    /**
     * These pixel values are set in initViews: imageWidth is the screen width minus 60dp, and
     * margin is 5dp. populateProfile uses both to size the indicator dots.
     */
    int screenWidth, imageWidth, margin;
    ImageView editButton;
    User user;

    private void populateProfile() {
        String name = user.getFirstName();
        // The age is appended only when a birth-date string is present and the computed age is
        // greater than zero.
        if (!user.getDateOfBirth().isEmpty()) {
            int age = GlobalFunctions.getAge(GlobalFunctions.convertStringToDate(user.getDateOfBirth(), "yyyy-MM-dd'T'HH:mm:ss"));
            if (age > 0)
                name += ", " + age;
        }
        profileText.setText(name);
        PagerAdapter pagerAdapter = new UserRoundedImagePagerAdapter(ProfileActivity.this, user.getImages());
        photosPager.setAdapter(pagerAdapter);
        // Each dot's width is imageWidth / count - margin × count, rounded down after the float
        // division. For example, with imageWidth 1000 px, 4 images and margin 10 px, the width is
        // 250 - 40 = 210 px. With no images this sizing is skipped.
        if (user.getImages().size() > 0)
            photosIndicator.configureIndicator(
                    (int) ((float) imageWidth / user.getImages().size()) - margin * user.getImages().size(),
                    margin, margin, R.animator.no_anim,
                    0, R.drawable.white_rounded_bg, R.drawable.black50p_rounded_bg);
        photosIndicator.setViewPager(photosPager);
        // Registering the indicator's observer lets it follow changes in the adapter's page count.
        pagerAdapter.registerDataSetObserver(photosIndicator.getDataSetObserver());
        // Fit the coordinator layout to the name text plus the images block
        profileText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the height is set only on the
                        // first layout pass after each populateProfile call.
                        profileText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // By this point both children have been measured, so the coordinator
                        // layout's height becomes exactly the name text plus the images block.
                        coordinatorLayout.getLayoutParams().height = profileText.getMeasuredHeight()
                                + imagesLayout.getMeasuredHeight();
                        coordinatorLayout.requestLayout();
                    }
                });
    }

    private void initViews() {
        margin = GlobalFunctions.dip2pix(5, ProfileActivity.this);
        screenWidth = GlobalFunctions.getScreenWidth(ProfileActivity.this);
        imageWidth = screenWidth - GlobalFunctions.dip2pix(60, ProfileActivity.this);
        // A failed cast is logged and leaves user null, and an empty User then takes its place
        // below.
        try {
            user = (User) getIntent().getSerializableExtra("user_bundle");
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        if (user == null)
            user = new User();
        profileLayout = findViewById(R.id.rlUserProfile);
        imagesLayout = findViewById(R.id.rlProfileImgs);
        // The images block's height is set to the screen width minus 30dp.
        imagesLayout.getLayoutParams().height = screenWidth - GlobalFunctions.dip2pix(30, ProfileActivity.this);
        coordinatorLayout = findViewById(R.id.clProfile);
        profileText = findViewById(R.id.tvUserProfile);
        photosPager = findViewById(R.id.vpProfile);
        photosIndicator = findViewById(R.id.indicator);
        morePhotosPager = findViewById(R.id.vpProfilePlus);
        morePhotosIndicator = findViewById(R.id.indicatorPlus);
        editButton = findViewById(R.id.ivEditProfile);
        editButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivEditProfile) {
            Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
            // The user is sent under the same user_bundle key that this screen reads.
            intent.putExtra("user_bundle", user);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initViews();
        populateProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalFunctions.unbindDrawables(profileLayout, this);
    }

    @Override
    public void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        if (intent != null) {
            try {
                // A null action makes the switch on a string throw, and the catch below logs that
                // exception.
                switch (intent.getAction()) {
                    case "update_user_broadcast":
                        User edittedUser = (User) intent.getSerializableExtra("user_bundle");
                        if (edittedUser != null) {
                            // The screen works on a copy of the edited user and makes its first
                            // image the profile picture before redrawing.
                            user = User.copy(edittedUser);
                            if (user.getImages().size() > 0)
                                user.setProfile(user.getImages().get(0));
                            populateProfile();
                        }
                        break;
                }
            } catch (Exception e) {
                GlobalFunctions.printException(e);
            }
        }
    }
}
