/*
 * Shows a full-screen card for a destination, with a title, a subtitle, four remote images split
 * between a top and a bottom row, and two buttons that both just close it. onCreateView fills the
 * texts, sizes the card from the screen width and starts asynchronous image loads through
 * Universal Image Loader. A one-shot global-layout listener then splits the measured image area
 * into equal top and bottom rows. onCreateDialog sets up a title-less, transparent, full-screen
 * dialog, and onStart gives its window a dark translucent background without system dimming.
 * Unlike the swipe tutorial, this dialog stays cancellable by back and outside taps.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import app.common.ImageLoaderHelper;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TravelDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Created once in onCreateView and shared by all four displayImage calls.
     */
    ImageLoader imageLoader;
    DisplayImageOptions imageOptions;

    CustomTextView titleView;
    CustomTextView subtitleView;
    CustomTextView takeMeThereButton;
    CustomTextView backButton;

    ImageView image1View;
    ImageView image2View;
    ImageView image3View;
    ImageView image4View;

    CardView travelCard;
    RelativeLayout imagesLayout;
    LinearLayout topImagesLayout;
    LinearLayout bottomImagesLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnTakeMeThere:
                    dismiss();
                    break;
                case R.id.btnBack:
                    dismiss();
                    break;
            }
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Same window setup as the swipe tutorial, but with no setCancelable call, so back and
        // outside taps close this dialog.
        Dialog dialog = new Dialog(getActivity());
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travel_dialog, container, false);

        imageLoader = ImageLoaderHelper.getImageLoader(getActivity());
        imageOptions = ImageLoaderHelper.createDisplayOptions(R.drawable.default_picture);

        titleView = (CustomTextView) view.findViewById(R.id.tvTravelTitle);
        titleView.setText("Kuwait City");

        subtitleView = (CustomTextView) view.findViewById(R.id.tvTravelSubTitle);
        // The destination name fills the placeholder in the subtitle pattern.
        subtitleView.setText(String.format(getString(R.string.see_what_wanasah_users_are_up_to), "Kuwait City"));

        takeMeThereButton = (CustomTextView) view.findViewById(R.id.btnTakeMeThere);
        takeMeThereButton.setOnClickListener(this);

        backButton = (CustomTextView) view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        image1View = (ImageView) view.findViewById(R.id.ivImg1);
        image2View = (ImageView) view.findViewById(R.id.ivImg2);
        image3View = (ImageView) view.findViewById(R.id.ivImg3);
        image4View = (ImageView) view.findViewById(R.id.ivImg4);

        travelCard = (CardView) view.findViewById(R.id.cardTravel);
        imagesLayout = (RelativeLayout) view.findViewById(R.id.rlTravelImgs);
        topImagesLayout = (LinearLayout) view.findViewById(R.id.llImgsTop);
        bottomImagesLayout = (LinearLayout) view.findViewById(R.id.llImgsBottom);

        // Sets the card height before its first layout, so it takes effect without requestLayout:
        // screen width minus dip2pix(80), keeping the card just under square.
        travelCard.getLayoutParams().height = GlobalFunctions.getScreenWidth(getActivity()) - GlobalFunctions.dip2pix(80, getActivity());

        // Once measured, split the image area between the top and bottom rows
        travelCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the layout pass triggered by requestLayout below does not run
                // this again and loop.
                travelCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The measured height exists only after layout. Each row gets half of it minus
                // dip2pix(2); for example, 800 with dip2pix(2) at 6 gives 394 per row, and integer
                // division drops the odd pixel of 801.
                int imagesHeight = imagesLayout.getMeasuredHeight();
                topImagesLayout.getLayoutParams().height = (imagesHeight / 2) - GlobalFunctions.dip2pix(2, getActivity());
                bottomImagesLayout.getLayoutParams().height = (imagesHeight / 2) - GlobalFunctions.dip2pix(2, getActivity());
                // Editing LayoutParams in place does not schedule a layout on its own, so the new
                // row heights need this call to apply.
                imagesLayout.requestLayout();
            }
        });

        // Each call loads asynchronously into its ImageView using the shared display options; the
        // dialog returns its view without waiting for the images.
        imageLoader.displayImage("http://imgsv.imaging.nikon.com/lineup/lens/zoom/normalzoom/af-s_dx_18-300mmf_35-56g_ed_vr/img/sample/sample4_l.jpg", image1View, imageOptions);
        imageLoader.displayImage("http://imgsvv.imaging.nikon.com/lineup/lens/zoom/normalzoom/af-s_dx_18-140mmf_35-56g_ed_vr/img/sample/sample1_l.jpg", image2View, imageOptions);
        imageLoader.displayImage("http://research.example/~user/AdaptiveManifolds/Application_Examples/Non-Local_Means_Denoising/kodim23-noise-std51.png", image3View, imageOptions);
        imageLoader.displayImage("http://personal-site.example/magic/small-up-cubic.png", image4View, imageOptions);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Same treatment as the swipe tutorial: black at alpha 220 with the system dim
                // turned off, applied after the view is attached.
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
}
