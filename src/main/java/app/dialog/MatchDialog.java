/*
 * Full-screen dialog announcing a match. It shows the matched user's picture beside a second
 * picture passed in as a URL, with a subtitle built from the matched user's first name. The user
 * and URL travel in the fragment arguments and are read back in onCreate before the view is built.
 * Start chatting sends a go_to_chat_broadcast carrying the matched user's id and closes the
 * dialog; continue swiping only closes it.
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
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.ImageLoaderHelper;
import app.model.User;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.application.WanasahApp;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MatchDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    private static final String IMAGE_ARG = "user_img_arg";
    private static final String USER_ARG = "user_arg";

    CustomTextView titleText, subtitleText, continueSwipingButton, startChatButton;
    ImageView matchImage, userImage;

    DisplayImageOptions imageOptions;
    ImageLoader imageLoader;

    String userImageUrl;
    User matchUser;

    /**
     * Stores the user as a Serializable and the image URL as a string in the arguments, which the
     * framework keeps if the dialog is recreated.
     */
    public static MatchDialog newInstance(User user, String userImage) {
        MatchDialog dialog = new MatchDialog();
        Bundle args = new Bundle();
        args.putSerializable(USER_ARG, user);
        args.putString(IMAGE_ARG, userImage);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        try {
            // Both buttons share this listener and are told apart by view id; any other id is
            // ignored.
            switch (v.getId()) {
                case R.id.btnContinueSwiping:
                    dismiss();
                    break;
                case R.id.btnStartChatting:
                    Intent chatIntent = new Intent("go_to_chat_broadcast");
                    chatIntent.putExtra("user_id_bundle", matchUser.getId());
                    getActivity().sendBroadcast(chatIntent);
                    dismiss();
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing image argument becomes an empty string, which selects the fallback picture
            // in onCreateView. A missing user becomes an empty User.
            userImageUrl = getArguments().getString(IMAGE_ARG, "");
            matchUser = (User) getArguments().getSerializable(USER_ARG);

            if (matchUser == null) {
                matchUser = new User();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());

        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent background and full-screen size are set here; onStart later replaces
            // the background with a dark translucent one.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_match_dialog, container, false);

        imageLoader = ImageLoaderHelper.getImageLoader(getActivity());
        // Shared options for both images: fade-in display with default_picture as placeholder,
        // given 10 dp converted to pixels.
        imageOptions = ImageLoaderHelper.createFadeDisplayOptions(R.drawable.default_picture, GlobalFunctions.dip2pix(10, getActivity()));

        titleText = (CustomTextView) contentView.findViewById(R.id.tvMatchTitle);
        subtitleText = (CustomTextView) contentView.findViewById(R.id.tvMatchSubTitle);
        // The string resource is a format pattern that receives the matched user's first name.
        subtitleText.setText(String.format(getString(R.string.user_has_liked_you_back_you_have_a_lot_in_common), matchUser.getFirstName()));
        startChatButton = (CustomTextView) contentView.findViewById(R.id.btnStartChatting);
        startChatButton.setOnClickListener(this);
        continueSwipingButton = (CustomTextView) contentView.findViewById(R.id.btnContinueSwiping);
        continueSwipingButton.setOnClickListener(this);
        userImage = (ImageView) contentView.findViewById(R.id.ivUserImg);
        matchImage = (ImageView) contentView.findViewById(R.id.ivUserMatch);

        // fall back to the bundled default picture when no image URL is set
        if (!matchUser.getProfile().isEmpty()) {
            imageLoader.displayImage(matchUser.getProfile(), matchImage, imageOptions);
        } else {
            imageLoader.displayImage("drawable://2131230873", matchImage, imageOptions);
        }

        // userImageUrl is the string passed to newInstance and gets the same empty-string fallback
        // as the match image.
        if (!this.userImageUrl.isEmpty()) {
            imageLoader.displayImage(this.userImageUrl, userImage, imageOptions);
        } else {
            imageLoader.displayImage("drawable://2131230873", userImage, imageOptions);
        }

        ((WanasahApp) getActivity().getApplication()).trackScreen(getActivity(), "Android - User Match View");

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                // This runs after the view is attached. The window gets a black background at
                // alpha 220 of 255. dimAmount 0 turns off the system dim behind it, so this
                // background alone darkens the screen. The full-screen size is set again here.
                window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.dimAmount = 0;
                window.setAttributes(windowParams);
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }
}
