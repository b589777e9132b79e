/*
 * Lets the user edit search interests (genders, a distance and an age range), loading the stored
 * values through SettingsTask on creation and saving through UpdateSettingsTask with a
 * SaveCallback. initViews sets defaults: men checked when the intent's gender is "female" and
 * women otherwise, 80 km, and ages 18 to 30. loadInterests then replaces these with the stored
 * filter and keeps it in savedInterests, so back can offer to save unsaved edits. An
 * "UnAuthorized" reply triggers one token refresh and retry; the authRetried flag, shared with
 * SaveCallback and RetryRunnable, turns a second one into a session-expired notice.
 */
package com.obnozo.wanasa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.common.AppUtils;
import app.dialog.MessageActionDialog;
import app.model.SearchFilter;
import app.net.task.SettingsTask;
import app.net.task.UpdateSettingsTask;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.customs.RangeSeekBar;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.Locale;

public class InterestsActivity extends ConnectedActivity implements View.OnClickListener {

    /**
     * Both boxes are disabled and unclickable; they change only through clicks on their row
     * layouts and through code.
     */
    AppCompatCheckBox menCheckBox, womenCheckBox;
    CustomTextView genderInterestText, distanceText, maxAgeText, minAgeText;
    SeekBar distanceSeekBar;
    RangeSeekBar<Integer> ageRangeSeekBar;
    RelativeLayout progressLayout, confirmButton, ageLayout;
    View interestsLayout;
    /**
     * Lower-cased gender from the intent, defaulting to "male"; it is only ever compared against
     * "female".
     */
    String gender;
    /**
     * Distance in km, last set by the seek bar listener or by applySavedInterests; this is the
     * value saved and compared.
     */
    int distanceKm;

    LinearLayout menLayout, womenLayout;

    /**
     * Values last loaded or saved; this stays null until the first load succeeds, and while it is
     * null hasChanges reports no changes.
     */
    SearchFilter savedInterests;
    SettingsTask loadInterestsTask;
    UpdateSettingsTask saveTask;

    private void initViews() {

        try {
            // A missing extra makes toLowerCase throw; the catch logs it, gender stays null, and
            // the check below falls back to "male".
            gender = getIntent().getStringExtra("gender_bundle").toLowerCase();
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        if (gender == null) {
            gender = "male";
        }

        distanceKm = 80;

        progressLayout = findViewById(R.id.progressBar);
        interestsLayout = findViewById(R.id.rlInterests);
        genderInterestText = findViewById(R.id.tvGenderInterest);
        distanceText = findViewById(R.id.tvDistance);
        maxAgeText = findViewById(R.id.tvMaxAge);
        minAgeText = findViewById(R.id.tvMinAge);
        menCheckBox = (AppCompatCheckBox) findViewById(R.id.checkMen);
        menCheckBox.setClickable(false);
        menCheckBox.setEnabled(false);
        womenCheckBox = findViewById(R.id.checkWomen);
        womenCheckBox.setClickable(false);
        womenCheckBox.setEnabled(false);

        if (gender != null && !gender.isEmpty()) {
            // True when the gender is "female": then men is checked and women is not; otherwise
            // the reverse.
            boolean maleGender = gender.toLowerCase().equals("female");
            menCheckBox.setChecked(maleGender);
            womenCheckBox.setChecked(!maleGender);
            genderInterestText.setText(getString(maleGender ? R.string.men : R.string.women));
        }

        menLayout = (LinearLayout) findViewById(R.id.llCheckMen);
        menLayout.setOnClickListener(this);

        womenLayout = (LinearLayout) findViewById(R.id.llCheckWomen);
        womenLayout.setOnClickListener(this);

        distanceSeekBar = findViewById(R.id.seekDistance);

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for user drags and for setProgress calls that change the value, updating
            // distanceKm and its label each time; for example progress 50 gives (int)(50 * 1.6) =
            // 80 km and progress 99 gives 158.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0..100 maps to 1..160 km
                distanceKm = (progress == 0) ? 1 : (progress == 100) ? 160 : (int) (progress * 1.6);

                distanceText.setText(String.format(Locale.US, getString(R.string.x_km), distanceKm));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Puts the bar in the middle, which the listener maps to 80 km, the same as the default
        // above.
        distanceSeekBar.setProgress(50);

        ageLayout = findViewById(R.id.rlAge);
        // Create the seek bar
        ageRangeSeekBar = new RangeSeekBar<Integer>(18, 99, this);
        // The range bar is built in code for ages 18 to 99; its layout params exist only after
        // addView, so the rule and margins are set afterwards.
        ageLayout.addView(ageRangeSeekBar);

        RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) ageRangeSeekBar.getLayoutParams();
        seekBarParams.addRule(RelativeLayout.BELOW, R.id.flAge);
        int margin = GlobalFunctions.dip2pix(10, this);
        int marginTop = GlobalFunctions.dip2pix(15, this);

        seekBarParams.setMargins(margin, marginTop, margin, margin);

        ageRangeSeekBar.setNotifyWhileDragging(true);

        ageRangeSeekBar.setSelectedMinValue(18);
        ageRangeSeekBar.setSelectedMaxValue(30);

        // Rotating by 180 degrees mirrors the bar for right-to-left layouts; the age labels are
        // separate views and are not rotated.
        if (rtl) {
            ageRangeSeekBar.setRotation(180);
        }

        minAgeText.setText("18");
        maxAgeText.setText("30");

        // hasChanges and both save paths read the ages from these labels, not from the bar, so the
        // labels must follow every change.
        ageRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minAgeText.setText(String.valueOf(bar.getSelectedMinValue()));
                maxAgeText.setText(String.valueOf(bar.getSelectedMaxValue()));
            }
        });

        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Builds the age text in the same "min - max" form used when saving, so after a load or save
     * of "18 - 30" an untouched range compares equal. A null savedInterests returns false, which
     * lets back close the screen without asking.
     */
    private boolean hasChanges() {
        String selectedAges = minAgeText.getText().toString() + " - " + maxAgeText.getText().toString();
        return savedInterests != null && (
                menCheckBox.isChecked() != savedInterests.isMen() ||
                        womenCheckBox.isChecked() != savedInterests.isWomen() ||
                        distanceKm != savedInterests.getDistance() ||
                        !selectedAges.equals(savedInterests.getAge()));
    }

    /**
     * Yes saves the current values, and the screen closes through SaveCallback once the save
     * succeeds; No closes the screen without saving.
     */
    private void confirmDiscard() {
        AppUtils.showMessageDialog(this, getString(R.string.happy_with_your_changes), getString(R.string.save_them),
                getString(R.string.yes), getString(R.string.no), new MessageActionDialog.ActionListener() {
                    @Override
                    public void onConfirm() {
                        saveInterests(menCheckBox.isChecked(), womenCheckBox.isChecked(), distanceKm, minAgeText.getText().toString() + " - " + maxAgeText.getText().toString());
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        if (hasChanges()) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping a row toggles its box and passes which box changed, so updateGenderLabel can
            // re-check the other box if both end up empty.
            case R.id.llCheckMen:
                menCheckBox.setChecked(!menCheckBox.isChecked());
                updateGenderLabel(true);

                break;

            case R.id.llCheckWomen:
                womenCheckBox.setChecked(!womenCheckBox.isChecked());
                updateGenderLabel(false);
                break;

            case R.id.btnConfirm:
                saveInterests(menCheckBox.isChecked(), womenCheckBox.isChecked(), distanceKm, minAgeText.getText().toString() + " - " + maxAgeText.getText().toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interests);

        initViews();
        // Loading starts after initViews because applySavedInterests writes into the views that
        // initViews binds.
        loadInterests();

        ((WanasahApp) getApplication()).trackScreen(this, "Android - Home - Interests");
    }

    @Override
    protected void onDestroy() {
        // Task fields stay null until their request starts; a started task is cancelled and
        // detached before the drawables are unbound.
        if (loadInterestsTask != null) {
            loadInterestsTask.cancel(true);
            loadInterestsTask.detach();
        }
        if(saveTask != null) {
            saveTask.cancel(true);
            saveTask.detachActivity();
        }
        GlobalFunctions.unbindDrawables(interestsLayout, this);
        super.onDestroy();
    }

    /**
     * Replaces the defaults with the loaded filter. An age such as "25 - 40" splits on "-" into
     * "25 " and " 40", which are trimmed and parsed; a value that does not parse, or has no second
     * part, is logged and leaves the bar and labels as they were.
     */
    private void applySavedInterests() {
        if (savedInterests != null) {
            if (!savedInterests.getAge().isEmpty()) {
                try {
                    String[] ages = savedInterests.getAge().split("-");
                    ageRangeSeekBar.setSelectedMinValue(Integer.parseInt(ages[0].trim()));
                    ageRangeSeekBar.setSelectedMaxValue(Integer.parseInt(ages[1].trim()));

                    minAgeText.setText(String.valueOf(ageRangeSeekBar.getSelectedMinValue()));
                    maxAgeText.setText(String.valueOf(ageRangeSeekBar.getSelectedMaxValue()));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
            }

            if (savedInterests.getDistance() > 0) {
                // This is the inverse of the seek bar mapping. For example, 25 km gives
                // round(15.625) = 16, which the listener turns back into 25 km. A distance the
                // mapping cannot reach (10 km gives 9) is then held and labelled as saved.
                distanceSeekBar.setProgress((int) Math.round(savedInterests.getDistance() / 1.6));
                // setProgress has already run the listener, which wrote the mapped distance into
                // distanceKm and the label; these lines replace both with the saved value, so
                // hasChanges sees no distance change.
                distanceKm = savedInterests.getDistance();
                distanceText.setText(String.format(Locale.US, getString(R.string.x_km), savedInterests.getDistance()));

            }

            menCheckBox.setChecked(savedInterests.isMen());
            womenCheckBox.setChecked(savedInterests.isWomen());
            // If the filter has neither gender, this passes false, so men ends up checked and
            // labelled.
            updateGenderLabel(menCheckBox.isChecked());
        }
    }

    /**
     * Sets the label from the boxes: both checked gives "both", and a single box gives its own
     * label. If neither is checked, the box other than the one just toggled is checked; for
     * example, unticking men when it was the only choice switches the selection to women.
     */
    private void updateGenderLabel(boolean currentIsMen) {
        if (menCheckBox.isChecked() && womenCheckBox.isChecked()) {
            genderInterestText.setText(getString(R.string.both));
        } else if (womenCheckBox.isChecked()) {
            genderInterestText.setText(getString(R.string.women));
        } else if (menCheckBox.isChecked()) {
            genderInterestText.setText(getString(R.string.men));
        } else {
            // Keep at least one gender selected
            if (currentIsMen) {
                womenCheckBox.setChecked(true);
                genderInterestText.setText(getString(R.string.women));
            } else {
                menCheckBox.setChecked(true);
                genderInterestText.setText(getString(R.string.men));
            }
        }
    }

    /**
     * Shared with SaveCallback and RetryRunnable. It is set once a refresh-and-retry has happened,
     * so a second "UnAuthorized" shows session expired instead of refreshing again; a non-auth
     * failure or a successful save resets it.
     */
    boolean authRetried = false;

    private void loadInterests() {
        progressLayout.setVisibility(View.VISIBLE);

        this.loadInterestsTask = new SettingsTask(this, new SettingsTask.SettingsCallback() {
            @Override
            public void onSuccess(final SearchFilter filter) {
                progressLayout.setVisibility(View.GONE);

                savedInterests = filter;
                applySavedInterests();
            }

            @Override
            public void onFailure(final String error) {
                // The first "UnAuthorized" refreshes the token and, if that works, marks the retry
                // and reloads; if the refresh fails, only the progress overlay is hidden.
                if (error.equals("UnAuthorized")) {
                    if (!authRetried) {
                        AppUtils.refreshToken(InterestsActivity.this,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        authRetried = true;
                                        loadInterests();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                }, true);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        AppUtils.showSessionExpired(InterestsActivity.this);
                    }
                } else {
                    // An empty error shows the generic message, "no_internet" shows nothing here,
                    // and any other text is shown as received.
                    authRetried = false;

                    progressLayout.setVisibility(View.GONE);

                    if (error.isEmpty()) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", getString(R.string.message_error_occured)));
                    } else if (!error.equals("no_internet")) {
                        sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", error));
                    }
                }
            }
        });
        loadInterestsTask.execute();
    }

    /**
     * Package-private so RetryRunnable can call it again; the SaveCallback holds these exact
     * values, so a retry after a token refresh resends them unchanged.
     */
    final void saveInterests(final boolean men, final boolean women, final int distance, final String ageRange) {
        progressLayout.setVisibility(View.VISIBLE);

        saveTask = new UpdateSettingsTask(this, men, women, distance, ageRange, new SaveCallback(this, men, women, distance, ageRange));
        saveTask.execute();
    }
}
