/*
 * Explains what a swipe in one direction means and lets the user keep or undo that swipe, in a
 * full-screen dialog that cannot be dismissed by back or outside taps. The profile and direction
 * travel in the fragment arguments built by newInstance and are read back in onCreate, so
 * onCreateView relies on onCreate having run first. onCreateView picks the title, message and
 * button text from the direction, wires the two buttons and records through AppPreferences that
 * this direction's tutorial was shown. Confirm only dismisses, while cancel broadcasts an undo
 * intent and then dismisses. onStart then darkens the window behind the content.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.AppPreferences;
import app.model.User;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

public class SwipeTutorialDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String USER_KEY = "user_arg";
    private static final String SWIPE_DIRECTION_KEY = "swipe_direction_arg";

    AppPreferences tutorialPrefs;
    CustomTextView confirmButton;
    CustomTextView cancelButton;
    CustomTextView titleView;
    CustomTextView subtitleView;

    /**
     * Read by both onCreateView and markTutorialSeen to choose texts and the preference flag.
     */
    SwipeDirection direction;
    User user;

    /**
     * Passing the values as serializable arguments rather than fields lets Android restore them
     * when it re-creates the fragment.
     */
    public static SwipeTutorialDialog newInstance(User user, SwipeDirection direction) {
        SwipeTutorialDialog fragment = new SwipeTutorialDialog();
        Bundle bundle = new Bundle();

        bundle.putSerializable(USER_KEY, user);
        bundle.putSerializable(SWIPE_DIRECTION_KEY, direction);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable(USER_KEY);
            // A missing user is replaced with an empty User so the later getGender and
            // getFirstName calls have an object to call.
            if (user == null) {
                user = new User();
            }
            direction = (SwipeDirection) getArguments().getSerializable(SWIPE_DIRECTION_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No title bar, a transparent background and a full-screen size, with back and outside
        // taps disabled so only the two buttons close it; if a window call throws, the error is
        // logged and the dialog is still returned.
        Dialog dialog = new Dialog(getActivity());
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_action_dialog, container, false);
        // DialogFragment applies its own cancelable flag to the dialog, so this is needed for the
        // setCancelable(false) in onCreateDialog to hold.
        setCancelable(false);

        tutorialPrefs = AppPreferences.getInstance(getActivity());

        titleView = (CustomTextView) view.findViewById(R.id.tvDiagTitle);
        subtitleView = (CustomTextView) view.findViewById(R.id.tvDiagSubTitle);
        cancelButton = (CustomTextView) view.findViewById(R.id.tvDiagCancel);
        confirmButton = (CustomTextView) view.findViewById(R.id.tvDiagConfirm);

        String titleText = "";
        String subTitleText = "";
        String buttonText = "";


        // TOP and BOTTOM share the super-like texts; only a gender equal to "male" ignoring case,
        // such as "Male", gets the _m message, and any other value gets _f.
        switch (direction) {
            case TOP:
            case BOTTOM:
                titleText = getString(R.string.super_like_q);
                subTitleText = user.getGender().toLowerCase().equals("male") ? getString(R.string.super_like_tutorial_msg_m) : getString(R.string.super_like_tutorial_msg_f);
                buttonText = getString(R.string.super_like);
                break;
            case RIGHT:
                titleText = getString(R.string.like_q);
                subTitleText = getString(R.string.dragging_a_picture_to_the_right_indicates_you_liked);
                buttonText = getString(R.string.like);
                break;
            case LEFT:
                titleText = getString(R.string.not_interested_q);
                subTitleText = getString(R.string.dragging_a_picture_to_the_left_indicates_you_re_not_interested_in);
                buttonText = getString(R.string.not_interested);
                break; }

        titleView.setText(titleText);
        // The subtitle is a format pattern with the first name as its argument; a pattern with no
        // placeholder ignores the extra argument.
        subtitleView.setText(String.format(subTitleText, user.getFirstName()));
        confirmButton.setText(buttonText);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming keeps the swipe, so it only closes the dialog.
                dismiss();
            }
        });

        // Cancelling asks the swipe screen to undo the swipe that opened this dialog
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The action string must match the one the receiving screen registers for. A
                    // failure here, for example with no activity attached, is logged and the
                    // dialog is still dismissed.
                    getActivity().sendBroadcast(new Intent("undo_swipe_broadcast"));
                } catch (Exception e) {
                    GlobalFunctions.printException(e);
                }
                dismiss();
            }
        });

        // Runs when the view is built, so the tutorial counts as seen whichever button is later
        // pressed.
        markTutorialSeen();

        return view;
    }

    /**
     * Uses the same grouping as the text switch: TOP and BOTTOM both set the super-like flag.
     */
    private void markTutorialSeen() {
        switch (direction) {
            case TOP:
            case BOTTOM:
                tutorialPrefs.setSuperLikeTutorialShown(true);
                break;
            case RIGHT:
                tutorialPrefs.setLikeTutorialShown(true);
                break;
            case LEFT:
                tutorialPrefs.setDislikeTutorialShown(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Replaces the transparent background with black at alpha 220 of 255. With
                // dimAmount set to 0 below, all the darkening comes from this background and not
                // from the system dim.
                window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0;
                window.setAttributes(params);
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    /**
     * TOP and BOTTOM behave identically in every switch in this dialog.
     */
    public enum SwipeDirection {
        RIGHT, LEFT, TOP, BOTTOM
    }
}
